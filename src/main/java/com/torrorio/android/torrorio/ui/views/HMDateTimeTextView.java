/*
 * Shows how long ago a timestamp was as a compact count such as 45s, 3m, 5h, 2d or 4w, and keeps
 * it current. setTime parses the date and restarts a self-rescheduling Runnable on the
 * application's shared delay handler. Each run calls updateText, which renders the label and
 * returns the wait until the displayed number next changes. Detaching removes the pending callback
 * and clears the runnable field, which the runnable checks before doing anything.
 */
package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;

import java.util.Date;

public class HMDateTimeTextView extends TextView {

    private static final String TAG = "DateTimeTextView";

    /**
     * Start time in epoch milliseconds; 0 means unset, so updateText leaves the number empty and
     * returns -1, which stops the loop.
     */
    protected long time = 0;
    protected Context context;

    private OnTimeUpdateListener onTimeUpdateListener;
    private Runnable runnable = null;
    /**
     * When non-empty, this is used as a String.format pattern whose %s receives the time string,
     * and the result is parsed as HTML.
     */
    private CharSequence textFormat = "";
    private boolean showAgo = false;

    public HMDateTimeTextView(Context context) {
        super(context, null);
        this.context = context;
    }

    public HMDateTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public HMDateTimeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setShowAgo(boolean flag) {
        this.showAgo = flag;
    }

    public void setTextFormat(CharSequence format) {
        textFormat = format;
    }

    public void setTime(String time) {
        this.time = Data.hmDateToMilliseconds(time);
        startUpdateTextLoop();
    }

    public void setOnTimeUpdateListener(OnTimeUpdateListener listener) {
        onTimeUpdateListener = listener;
    }

    public interface OnTimeUpdateListener {
        void onTimeUpdate(long time);
    };

    public long updateText() {
        long delay = -1;
        String timeString = "";
        String agoText = " " + context.getString(R.string.ago);

        if(time != 0) {
            long current = new Date().getTime();
            long seconds = (current - time) / 1000;

            // Zero or negative elapsed time, such as a future timestamp, reads as the now string
            // without the suffix and is rechecked about every second.
            if(seconds <= 0) {
                timeString = context.getString(R.string.now);
                delay = nextTimeModulo(current, 1000) - current;
                agoText = "";
            }
            else if (seconds < 60) {
                timeString = seconds + "s";
                delay = nextTimeModulo(current, 1000) - current;
            }
            else if (seconds < 60 * 60) {
                timeString = seconds / 60 + "m";
                delay = nextTimeModulo(current, 1000 * 60) - current;
            }
            else if (seconds < 24 * 60 * 60) {
                timeString = seconds / (60 * 60) + "h";
                delay = nextTimeModulo(current, 1000 * 60 * 60) - current;
            }
            else if (seconds < 7 * 24 * 60 * 60) {
                timeString = seconds / (24 * 60 * 60) + "d";
                delay = nextTimeModulo(current, 1000 * 24 * 60 * 60) - current;
            }
            else {
                timeString = seconds / (7 * 24 * 60 * 60) + "w";
                delay = nextTimeModulo(current, 1000 * 7 * 24 * 60 * 60) - current;
            }
        }

        // When time is 0 the suffix is still appended, so the text is just the suffix.
        if(showAgo) {
            timeString += agoText;
        }

        if(TextUtils.isEmpty(textFormat)) {
            setText(timeString);
        }
        else {
            setText(Html.fromHtml(String.format(textFormat.toString(), timeString)));
        }

        if(onTimeUpdateListener != null) {
            // On every refresh the listener receives the stored start time, not the elapsed time.
            onTimeUpdateListener.onTimeUpdate(time);
        }

        return delay;
    }

    protected void startUpdateTextLoop() {
        updateText();

        Handler delayHandler = Application.getInstance().getDelayHandler();

        if(runnable != null) {
            // Drops the previous loop, so repeated setTime calls never leave two loops running.
            delayHandler.removeCallbacks(runnable);
        }

        runnable = new Runnable() {

            @Override
            public void run() {
                if(runnable != null) {
                    long delay = updateText();
                    if(delay >= 0) {
                        Application.getInstance().getDelayHandler().postDelayed(runnable, delay);
                    }
                }
            }
        };


        // The first posted run calls updateText again and schedules the next run; a negative delay
        // ends the loop.
        delayHandler.post(runnable);
    }

    /**
     * Returns the next instant at which the elapsed time since time reaches a multiple of ms.
     * Example: at 125 s elapsed with one-minute ms, the remainder is 5000, so the next update is
     * 55000 ms away, when 2m becomes 3m. Java's remainder keeps the sign of the dividend, so -300
     * ms elapsed gives a delay of 1300.
     */
    private long nextTimeModulo(long current, long ms) {
        return current + ms - (current - time) % ms;
    }

    @Override
    protected void onDetachedFromWindow() {
        if(runnable != null) {
            Application.getInstance().getDelayHandler().removeCallbacks(runnable);
            runnable = null;
        }
        runnable = null;

        super.onDetachedFromWindow();
    }


}
