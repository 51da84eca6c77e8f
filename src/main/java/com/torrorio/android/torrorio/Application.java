/*
 * Process-wide application object that wires up the app's singletons at startup and offers shared
 * UI and error-reporting helpers. onCreate creates Config, Data, Client and LocalNetwork, starts
 * PushRegistrationService, and configures Rollbar from Config properties. The UI helpers show
 * alert dialogs that are skipped for finishing activities, toasts with chosen text size and
 * gravity, progress dialogs with a circular spinner, a reference-counted blocking wait dialog, and
 * a profile photo chooser. Rollbar reporting also writes each report to the local debug log.
 * Callers reach the object through getInstance, which holds null until onCreate has assigned it.
 */
package com.torrorio.android.torrorio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.LocalNetwork;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.ui.notification.PushRegistrationService;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiConnectionManager;
import com.mapbox.mapboxsdk.MapboxAccountManager;
import com.rollbar.android.Rollbar;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.io.File;

public class Application extends MultiDexApplication {

    private static final String TAG = "Application";

    /**
     * Set once in onCreate; any static access before that sees null.
     */
    private static Application instance = null;

    public final static int REQUEST_PICK_FROM_GALLERY = 1;
    private ProgressDialog progressDialog;
    /**
     * Nesting depth of startWait calls not yet matched by endWait; the wait dialog is tied to the
     * transition between 0 and 1.
     */
    private int serverWaitCount;
    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread whatever
     * thread posts them.
     */
    private Handler delayHandler = new Handler(Looper.getMainLooper());

    public static Application getInstance() {
        return instance;
    }

    public Application() {
        super();
        serverWaitCount = 0;
    }

    /**
     * Static so that each call to toastAtLocation can cancel the previous toast, even across
     * callers.
     */
    static private Toast hudToast;

    @Override
    public void onCreate() {
        super.onCreate();

        DjiConnectionManager.getInstance().init(this);

        // Assigned after the DjiConnectionManager init call, so getInstance still returns null
        // during that call.
        instance = this;
        // Config must exist before setUpRollbar, which reads the token, environment, endpoint and
        // user id from it.
        Config config = Config.makeInstance(this);
        Data.makeInstance(this);
        Client.makeInstance(this);
        LocalNetwork.makeInstance(this);
        startService(new Intent(this, PushRegistrationService.class));

        setUpRollbar(config);

        MapboxAccountManager.start(this,"YOUR_MAPBOX_ACCESS_TOKEN");

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in the secondary dex files
        // can be loaded.
        MultiDex.install(this);
    }

    private void setUpRollbar(Config config) {
        Rollbar.init(this, config.getProperty("rollbarToken"),
                config.getProperty("rollbarEnvironment"));
        Rollbar.setEndpoint(config.getProperty("rollbarEndpoint"));

        Rollbar.setIncludeLogcat(true);
        Rollbar.setPersonData(config.getUserId(), "", "");
    }

    public Handler getDelayHandler() {
        return delayHandler;
    }

    public File getLargeFilesDir() {
        // Prefers app-specific external storage when it is mounted, otherwise falls back to
        // internal files storage.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? getExternalFilesDir(null)
                : Application.getInstance().getFilesDir());
    }

    public void startWait(Activity activity) {
        // Only the first of nested calls shows the dialog, e.g. start, start, end, end shows it
        // once and dismisses it on the last end; a finishing activity gets no dialog but the count
        // still rises.
        if (serverWaitCount++ == 0) {
            if (!activity.isFinishing()) {
                try {
                    this.progressDialog = ProgressDialog.show(activity, null, null, true, false);
                    // The dialog is shown with no title or message and its content is then
                    // replaced by the progress layout.
                    this.progressDialog.setContentView(R.layout.progress);
                }
                catch (Exception e) {
                    Log.d(TAG, "exception show progress dialog", e);
                }
            }
            else {
                this.progressDialog = null;
            }
        }
    }

    public void endWait() {
        // The dialog is dismissed only when the count drops back to 0; a dismiss failure is logged
        // and the reference is cleared anyway.
        if (--serverWaitCount == 0) {
            if (null != this.progressDialog) {
                try {
                    this.progressDialog.dismiss();
                }
                catch (Exception e) {
                    Log.d(TAG, "exception dismissing progress dialog", e);
                }
                this.progressDialog = null;
            }
        }
    }

    public AlertDialog alert(int titleResource, int textResource, Context context) {
        return (alert(titleResource, textResource, context, null));
    }

    public AlertDialog alert(int titleResource, String textString, Context context) {
        return (alert(titleResource, textString, context, null));
    }

    public AlertDialog alert(String titleString, String textString, Context context) {
        return (alert(titleString, textString, context, null));
    }

    /*
     * Alerts
     */
    public AlertDialog alert(int titleResource,
                             int textResource,
                             Context context,
                             DialogInterface.OnClickListener clickListener) {

        AlertDialog alertDialog = null;

        boolean showDialog = true;

        // A finishing Activity cannot host a dialog, so nothing is shown and null is returned; a
        // non-Activity context is always tried.
        if (Activity.class.isInstance(context)) {
            if (((Activity)context).isFinishing()) {
                showDialog = false;
            }
        }

        if (showDialog) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setTitle(titleResource);
            alert.setMessage(textResource);
            alert.setPositiveButton(R.string.ok, clickListener);

            alertDialog = alert.show();
        }

        return alertDialog;

    }

    public AlertDialog alert(int titleResource,
                             String textString,
                             Context context,
                             DialogInterface.OnClickListener clickListener) {

        AlertDialog alertDialog = null;

        boolean showDialog = true;

        if (Activity.class.isInstance(context)) {
            if (((Activity)context).isFinishing()) {
                showDialog = false;
            }
        }

        if (showDialog) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setTitle(titleResource);
            alert.setMessage(textString);
            alert.setPositiveButton(R.string.ok, clickListener);

            alertDialog = alert.show();
        }

        return alertDialog;

    }

    public AlertDialog alert(String titleString,
                             String textString,
                             Context context,
                             DialogInterface.OnClickListener clickListener) {

        AlertDialog alertDialog = null;

        boolean showDialog = true;

        if (Activity.class.isInstance(context)) {
            if (((Activity)context).isFinishing()) {
                showDialog = false;
            }
        }

        if (showDialog) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setTitle(titleString);
            alert.setMessage(textString);
            alert.setPositiveButton(R.string.ok, clickListener);

            alertDialog = alert.show();
        }

        return alertDialog;

    }

    public AlertDialog alert(int titleResource,
                             int textResource,
                             int okResource,
                             int cancelResource,
                             Context context,
                             DialogInterface.OnClickListener okClickListener,
                             DialogInterface.OnClickListener cancelClickListener) {

        AlertDialog alertDialog = null;

        boolean showDialog = true;

        if (Activity.class.isInstance(context)) {
            if (((Activity)context).isFinishing()) {
                showDialog = false;
            }
        }

        if (showDialog) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setTitle(titleResource);
            alert.setMessage(textResource);
            // A resource id of 0 or less omits that button, which is how the shorter overloads
            // drop the cancel button.
            if (okResource > 0) {
                alert.setPositiveButton(okResource, okClickListener);
            }
            if (cancelResource > 0) {
                alert.setNegativeButton(cancelResource, cancelClickListener);
            }

            alertDialog = alert.show();
        }

        return alertDialog;
    }

    public AlertDialog alert(int titleResource,
                             int textResource,
                             int okResource,
                             int cancelResource,
                             Context context) {

        return (alert(titleResource, textResource, okResource, cancelResource, context, null, null));

    }

    public AlertDialog alert(int titleResource,
                             int textResource,
                             int okResource,
                             Context context,
                             DialogInterface.OnClickListener okClickListener) {

        // Passes 0 as the cancel resource, so the dialog has only the positive button.
        return (alert(titleResource, textResource, okResource, 0, context, okClickListener, null));

    }

    public AlertDialog alert(int titleResource,
                             String textString,
                             int okResource,
                             int cancelResource,
                             Context context,
                             DialogInterface.OnClickListener okClickListener,
                             DialogInterface.OnClickListener cancelClickListener) {

        AlertDialog alertDialog = null;

        boolean showDialog = true;

        if (Activity.class.isInstance(context)) {
            if (((Activity)context).isFinishing()) {
                showDialog = false;
            }
        }

        if (showDialog) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setTitle(titleResource);
            alert.setMessage(textString);
            if (okResource > 0) {
                alert.setPositiveButton(okResource, okClickListener);
            }
            if (cancelResource > 0) {
                alert.setNegativeButton(cancelResource, cancelClickListener);
            }

            alertDialog = alert.show();
        }

        return alertDialog;
    }

    /*
     * Toasts
     */
    public void toast(int toastResource) {
        // Length 0 equals Toast.LENGTH_SHORT; the other overloads default to 18 sp text centered
        // on screen.
        this.toast(toastResource, 0);
    }

    public void toast(int toastResource, int length) {
        this.toast(toastResource, length, 18, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    public void toast(String text, int length) {
        this.toast(text, length, 18, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    public void toast(int toastResource, int length, float textSize) {
        this.toast(toastResource, length, textSize, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    public void toast(int toastResource, int length, float textSize, int gravity) {
        String text = getString(toastResource);
        this.toast(text, length, textSize, gravity);
    }

    public void toast(String text, int length, float textSize, int gravity) {
        Toast toast = Toast.makeText(this, text, length);

        // A text size of 0 or less keeps the toast's default size.
        if (textSize > 0) {
            ViewGroup toastLayout;
            View view = toast.getView();
            // The size is applied only when the toast view is a ViewGroup, whose first child is
            // cast to TextView.
            if (view instanceof ViewGroup) {
                toastLayout = (ViewGroup)view;
                TextView toastTV = (TextView)toastLayout.getChildAt(0);
                toastTV.setTextSize(textSize);
            }
        }

        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public void toast(String toastString) {
        this.toast(toastString, 0);
    }

    public void toast(String toastString, int length, float textSize) {
        this.toast(toastString, length, textSize, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    public void toastAtLocation(String toastString, int gravity, int x, int y) {
        // Cancelling first makes rapid calls replace the visible toast instead of queueing behind
        // it.
        if (hudToast != null) {
            hudToast.cancel();
        }

        hudToast = Toast.makeText(this, toastString, Toast.LENGTH_SHORT);
        // Unlike toast, this casts the view to LinearLayout unconditionally and forces 14 sp text,
        // with x and y as offsets from the gravity anchor.
        LinearLayout toastLayout = (LinearLayout) hudToast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextSize(14);
        hudToast.setGravity(gravity, x, y);
        hudToast.show();
    }

    public ProgressDialog progressDialog(Context context, int progressTitle, int progressText) {
        return progressDialog(context, progressTitle, progressText, false, false);
    }

    public ProgressDialog progressDialog(Context context, String progressTitle, String progressText) {
        return progressDialog(context, progressTitle, progressText, false, false);
    }

    public ProgressDialog progressDialog(Context context,
                                         int progressTitleResource,
                                         int progressTextResource,
                                         boolean indeterminate,
                                         boolean cancelable) {

        // Resource ids of 0 or less become a null title or message rather than a resource lookup.
        return progressDialog(context,
                progressTitleResource > 0 ? getString(progressTitleResource) : null,
                progressTextResource > 0 ? getString(progressTextResource) : null,
                indeterminate, cancelable);
    }

    public ProgressDialog progressDialog(Context context,
                                         String progressTitle,
                                         String progressText,
                                         boolean indeterminate,
                                         boolean cancelable) {
        CircularProgressDrawable.Builder builder = new CircularProgressDrawable.Builder(context);
        CircularProgressDrawable indeterminateDrawable = builder.build();

        ProgressDialog progressDialog = ProgressDialog.show(context, progressTitle,
                progressText, indeterminate, cancelable);

        // The default spinner is swapped for a circular drawable after show, which only has a
        // visible effect when the dialog is indeterminate.
        progressDialog.setIndeterminateDrawable(indeterminateDrawable);

        return progressDialog;
    }

    public static void rollbarError(String tag, String message) {
        rollbarReport(tag, "error", message, null);
    }

    public static void rollbarError(String tag, String message, Throwable throwable) {
        rollbarReport(tag, "error", message, throwable);
    }

    public static void rollbarReport(String tag, String level, String message, Throwable throwable) {
        // A null or empty level becomes "info".
        if (TextUtils.isEmpty(level)) {
            level = "info";
        }
        if (throwable != null) {
            HMDebugLog.e(tag, level + ": " + message, throwable, false);
            // With a throwable, the level and the tag-prefixed message go to Rollbar along with
            // the exception.
            Rollbar.reportException(throwable, level, tag + ": " + message);
        } else {
            HMDebugLog.e(tag, level + ": " + message, null, false);
            // Without a throwable, only the tag-prefixed message is sent; the level then appears
            // only in the local log line.
            Rollbar.reportMessage(tag + ": " + message);
        }
    }

    public static AlertDialog showProfilePhotoDialog(final Context context,
            final DialogInterface.OnClickListener listener) {
        // The listener receives the clicked index: 0 for the gallery-icon entry, 1 for the
        // camera-icon entry.
        final Item[] items = {
                new Item(getInstance().getString(R.string.avatar_selection_option_1), R.drawable.ic_profile_photo_gallery_icon),
                new Item(getInstance().getString(R.string.avatar_selection_option_2), R.drawable.ic_profile_photo_camera_icon)
        };

        ListAdapter adapter = new ArrayAdapter<Item>(
                context,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The ArrayAdapter fills the text from Item.toString; this override adds the
                // item's icon to the left of that text.
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                // Converts 5 dp to pixels, rounded to nearest, e.g. density 2.0 gives 10.5
                // truncated to 10 and density 1.5 gives 8.
                int dp5 = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);
                return v;
            }
        };

        return new AlertDialog.Builder(context).setAdapter(adapter, listener).show();
    }

    public static class Item {
        public final String text;
        public final int icon;
        /**
         * The Integer icon is unboxed on assignment, so passing null throws NullPointerException.
         */
        public Item(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }
        @Override
        public String toString() {
            // Returns the label that ArrayAdapter displays for this item.
            return text;
        }
    }
}
