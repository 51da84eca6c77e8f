package com.torrorio.android.torrorio.ui.views.frenchtoast;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A toast drawn inside the activity instead of by the system, so it sits over the activity's own
 * views and can be styled. Shown toasts are stacked at the top centre of the activity's content, in
 * the order they were shown, inside the margins set with setMargins. Each one hides itself after
 * its duration; showing it again while it is up restarts that time.
 *
 * Every call may come from any thread: the views are only touched on the main thread.
 */
public class FrenchToast {

    private static final String TAG = "FrenchToast";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Toasts that are on screen, oldest first. Touched only on the main thread. */
    private static final List<FrenchToast> shownToasts = new ArrayList<FrenchToast>();

    /** The column that holds the shown toasts, in the content view of the activity that shows them. */
    private static LinearLayout container;

    private static int marginLeft = 0;
    private static int marginTop = 0;
    private static int marginRight = 0;
    private static int marginBottom = 0;

    private final Context context;
    private final String text;
    private final long durationMillis;

    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    private int backgroundResource = 0;
    private Integer textColor = null;
    private Float textSize = null;

    /** Created on the main thread when the toast is first shown. */
    private TextView view;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private FrenchToast(Context context, String text, long durationMillis) {
        this.context = context;
        this.text = text;
        this.durationMillis = durationMillis;
    }

    /**
     * The context must belong to an activity, whose content view holds the toast. The duration is
     * in seconds.
     */
    public static FrenchToast make(Context context, String text, int durationSeconds) {
        return new FrenchToast(context, text, durationSeconds * 1000L);
    }

    public void setPadding(final int left, final int top, final int right, final int bottom) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                paddingLeft = left;
                paddingTop = top;
                paddingRight = right;
                paddingBottom = bottom;
                if (view != null) {
                    view.setPadding(left, top, right, bottom);
                }
            }
        });
    }

    public void setBackgroundResource(final int resId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                backgroundResource = resId;
                if (view != null) {
                    view.setBackgroundResource(resId);
                }
            }
        });
    }

    /**
     * A color value, not a resource id.
     */
    public void setTextColor(final int color) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                textColor = color;
                if (view != null) {
                    view.setTextColor(color);
                }
            }
        });
    }

    /**
     * In scaled pixels (sp), as TextView.setTextSize(float).
     */
    public void setTextSize(final float size) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                textSize = size;
                if (view != null) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                }
            }
        });
    }

    /**
     * Margins in pixels around the column of toasts, for every toast. A column that is up moves at
     * once.
     */
    public static void setMargins(final int left, final int top, final int right, final int bottom) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                marginLeft = left;
                marginTop = top;
                marginRight = right;
                marginBottom = bottom;
                if (container != null) {
                    container.setLayoutParams(containerLayoutParams());
                }
            }
        });
    }

    /**
     * Shows the toast below those already up, or, if it is up, keeps it where it is and restarts
     * its time.
     */
    public void show() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                showOnMainThread();
            }
        });
    }

    /**
     * Hides every shown toast at once and lets go of the activity that showed them. The toasts can
     * be shown again later.
     */
    public static void clear() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // hide() removes from the list, so a copy is walked.
                for (FrenchToast toast : new ArrayList<FrenchToast>(shownToasts)) {
                    toast.hide();
                }
                if (container != null && container.getParent() instanceof ViewGroup) {
                    ((ViewGroup) container.getParent()).removeView(container);
                }
                container = null;
            }
        });
    }

    private void showOnMainThread() {
        mainHandler.removeCallbacks(hideRunnable);

        if (!shownToasts.contains(this)) {
            LinearLayout column = containerFor(context);
            if (column == null) {
                Log.w(TAG, "No activity content to show the toast in: " + text);
                return;
            }
            TextView toastView = getView();
            if (toastView.getParent() instanceof ViewGroup) {
                ((ViewGroup) toastView.getParent()).removeView(toastView);
            }
            column.addView(toastView);
            shownToasts.add(this);
        }

        mainHandler.postDelayed(hideRunnable, durationMillis);
    }

    private void hide() {
        mainHandler.removeCallbacks(hideRunnable);
        shownToasts.remove(this);
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private TextView getView() {
        if (view == null) {
            view = new TextView(context);
            view.setText(text);
            view.setGravity(Gravity.CENTER);
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            if (backgroundResource != 0) {
                view.setBackgroundResource(backgroundResource);
            }
            if (textColor != null) {
                view.setTextColor(textColor);
            }
            if (textSize != null) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            view.setLayoutParams(params);
        }
        return view;
    }

    /**
     * Returns the column in the activity's content view, adding it if the activity has none yet.
     */
    private static LinearLayout containerFor(Context context) {
        Activity activity = findActivity(context);
        if (activity == null) {
            return null;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return null;
        }

        if (container == null || container.getParent() != content) {
            // A column left in an earlier activity is dropped with the toasts in it.
            for (FrenchToast toast : new ArrayList<FrenchToast>(shownToasts)) {
                toast.hide();
            }
            if (container != null && container.getParent() instanceof ViewGroup) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
            container = new LinearLayout(activity);
            container.setOrientation(LinearLayout.VERTICAL);
            content.addView(container, containerLayoutParams());
        }
        // Drawn over the activity's views.
        container.bringToFront();
        return container;
    }

    private static FrameLayout.LayoutParams containerLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        return params;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
