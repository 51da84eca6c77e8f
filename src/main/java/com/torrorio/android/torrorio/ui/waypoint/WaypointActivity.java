/*
 * Drives the main map screen: it hosts a map controller built in code, a search panel holding a
 * media transfer view, a side menu and a fly button that leads to the drone HUD. Lifecycle calls
 * are forwarded to the map controller, the media transfer view and the offline view controller,
 * which is built after setUpUI because it needs the map controller. Notification intents are
 * looked up in the local data store and routed to a waypoint detail screen or the inbox, with
 * delayed retries while the row is not yet found. As a DjiConnectionManager listener it refreshes
 * the fly button, connect message and media transfer view on camera events, posting that work to
 * the UI thread.
 */
package com.torrorio.android.torrorio.ui.waypoint;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.animation.FlipAnimation;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.loaders.FavoriteLoader;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiConnectionManager;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiHudActivity;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiModuleVerificationUtil;
import com.torrorio.android.torrorio.ui.notification.InboxActivity;
import com.torrorio.android.torrorio.ui.offline.OfflineViewController;
import com.torrorio.android.torrorio.ui.views.HMSideMenu;
import com.torrorio.android.torrorio.utils.ExceptionHandler;
import com.torrorio.android.torrorio.utils.HMNetworkUtils;
import com.torrorio.android.torrorio.utils.HMRollbarLog;

import dji.sdk.Camera.DJICamera;
import dji.sdk.Camera.DJICameraParameters;
import dji.sdk.Camera.DJICameraSettingsDef;
import dji.sdk.Camera.DJIMedia;
import dji.sdk.RemoteController.DJIRemoteController;
import dji.sdk.SDKManager.DJISDKManager;

public class WaypointActivity extends HMActivity implements DjiConnectionManager.Listener {

    public static final String NEW_ISSUE_KEY = "newIssues";
    /**
     * Delay in milliseconds before the first retry of a notification lookup; a second retry waits
     * NOTIFICATION_WAIT_SECOND_TIME more, so the last attempt happens about 7000 ms after the
     * first.
     */
    private static final int NOTIFICATION_WAIT_TIME = 3000;
    private static final int NOTIFICATION_WAIT_SECOND_TIME = 4000;
    /**
     * Bundle key set to true only when state is saved during a configuration change.
     */
    private static final String ROTATE_KEY = "rotate";
    /**
     * Loader id passed to restartLoader; reusing the same id replaces any earlier favorite loader
     * instead of adding a second one.
     */
    private static final int FAVORITE_LOADER_ID = 1;

    private HMMapSearchView searchPanel;
    private HMSideMenu sideMenu;
    private HMMapboxMapController mapController;
    private LinearLayout infoPanel;
    private View flyButton;
    private ProgressDialog droneConnectingDialog;
    private HMMediaTransferView mediaTransferView;
    private View connectDroneTextView;
    private ProgressDialog droneConnectionProgress;
    private OfflineViewController offlineViewController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The instanceof check keeps the handler from being wrapped again each time the activity
        // is recreated, so there is at most one ExceptionHandler layer around the previous
        // default.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waypoint_waypoint);
        // setUpUI assigns mapController, so it must run before the map controller and the offline
        // view controller below are used.
        setUpUI();
        mapController.onActivityCreate(savedInstanceState);

        this.offlineViewController = new OfflineViewController(this, mapController);
        this.offlineViewController.onCreate(savedInstanceState);

        // A notification in the launch intent is handled only on first creation; after recreation,
        // such as a rotation, the intent is the same and would otherwise open the detail screen
        // again.
        if (savedInstanceState == null) {
            checkForNotifications(getIntent());
        }

        // Must be paired with removeListener in onDestroy, or the connection manager keeps calling
        // this destroyed activity.
        DjiConnectionManager.getInstance().addListener(this);
        startFavoriteLoader();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Syncs the fly button and connect message with the drone state without animation whenever
        // focus changes, for example when returning from the HUD.
        updateFlyViews(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HMRollbarLog.sendReport(HMRollbarLog.Reports.HMLOGGER);
        HMRollbarLog.sendReport(HMRollbarLog.Reports.DOWNLOAD);
        Mixpanel.getInstance().recordEvent("View: Map");
        mapController.onActivityResume();
        mapController.centerOnMyLocation();
        mediaTransferView.updateUI();
        // Any video recording still running on a connected camera is stopped each time the map
        // comes back to the foreground.
        turnOffVideoRecording();
    }

    @Override
    protected void onPause() {
        mapController.onActivityPause();
        // The connecting dialog shown by gotoHUD is dismissed here and the fly button re-enabled,
        // so coming back from the HUD leaves a usable button and no stale dialog.
        if (droneConnectingDialog != null) {
            droneConnectingDialog.dismiss();
            droneConnectingDialog = null;
        }
        flyButton.setEnabled(true);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Null checks let teardown proceed even if onCreate stopped before these fields were
        // assigned.
        if (mapController != null) {
            mapController.onActivityDestroy();
        }
        if (mediaTransferView != null) {
            mediaTransferView.onDestroy();
        }
        if (offlineViewController != null) {
            offlineViewController.onDestroy();
        }
        DjiConnectionManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkForNotifications(intent);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Without a configuration change the key is simply absent from the bundle, not stored as
        // false.
        if (isChangingConfigurations()) {
            outState.putBoolean(ROTATE_KEY, true);
        }
        mapController.onActivitySaveInstanceState(outState);
        if (this.offlineViewController != null) {
            this.offlineViewController.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open info panel, then gives the offline view controller a chance to
        // consume the press, and only then falls back to the default behavior.
        if (infoPanel.getVisibility() == View.VISIBLE) {
            unselectMap();
        } else if (this.offlineViewController == null || !this.offlineViewController.onBackPressed()){
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mediaTransferView.updateForOrientation(newConfig.orientation);

    }

    /**
     * Intents without a notificationId extra are ignored; the special id "*" goes straight to the
     * inbox without any lookup.
     */
    private void checkForNotifications(Intent incoming) {
        if (incoming.hasExtra("notificationId")) {
            final String notificationId = incoming.getStringExtra("notificationId");
            HMDebugLog.d(this, "notificationId " + notificationId);
            if (TextUtils.equals(notificationId, "*")) {
                HMDebugLog.d(this, "notification redirect to inbox");
                gotoInbox();
            } else {
                // The first lookup is immediate; if the row is not there yet, a wait is started
                // and the lookup is retried after 3000 ms, and if it still fails while a client
                // socket exists, once more after another 4000 ms. With no socket the wait ends
                // after the first retry and nothing is opened.
                if (!handleNotification(notificationId)) {
                    HMDebugLog.d(this, "delay waiting for notifications");
                    Application.getInstance().startWait(this);
                    Application.getInstance().getDelayHandler()
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (handleNotification(notificationId)) {
                                        Application.getInstance().endWait();
                                    } else {
                                        HMDebugLog.d(this, "delay two waiting for notifications");
                                        if (Client.getInstance().getSocket() == null) {
                                            Application.getInstance().endWait();
                                        } else {
                                            Application.getInstance().getDelayHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The wait is ended before the last attempt, and
                                                    // that attempt's result is ignored, so a
                                                    // notification still missing after about 7000 ms
                                                    // opens nothing.
                                                    Application.getInstance().endWait();
                                                    handleNotification(notificationId);
                                                }
                                            }, NOTIFICATION_WAIT_SECOND_TIME);
                                        }
                                    }
                                }
                            }, NOTIFICATION_WAIT_TIME);
                }
            }
        }
    }

    /**
     * Returns true whenever the notification row exists, even if the comment it points to is
     * missing, so callers stop retrying once the notification itself is found. Kinds route to the
     * waypoint detail screen, to that screen with a comment id, or otherwise to the inbox.
     */
    private boolean handleNotification(String notificationId) {
        Cursor cursor = Data.getInstance().getNotification(notificationId);
        if (cursor.moveToFirst()) {
            String kind = Data.getStringIfPresent(cursor, "kind");
            String targetId = Data.getStringIfPresent(cursor, "target_id");
            if (waypointRelatedNotification(kind)) {
                HMDebugLog.d(this, "waypoint notification");
                Intent intent = new Intent(this, WaypointDetailActivity.class);
                intent.putExtra("waypointId", targetId);
                startActivity(intent);
            } else if (commentRelatedNotification(kind)) {
                HMDebugLog.d(this, "comment notification");
                // A comment notification's target id is a comment id, so the comment row is read
                // to find the waypoint it belongs to before opening the detail screen.
                Cursor comment = Data.getInstance().getComment(targetId);
                if (comment.moveToFirst()) {
                    Intent intent = new Intent(this, WaypointDetailActivity.class);
                    String waypointId = Data.getStringIfPresent(comment, "waypoint");
                    intent.putExtra("waypointId", waypointId);
                    intent.putExtra("commentId", targetId);
                    startActivity(intent);
                } else {
                    HMDebugLog.d(this, "bogus comment ID for notification: " + targetId);
                }
                comment.close();
            } else {
                HMDebugLog.d(this, "other notification");
                gotoInbox();
            }
            // Both return paths close the notification cursor; the comment cursor is closed
            // separately inside its own branch.
            cursor.close();
            return  true;
        }
        cursor.close();
        return false;
    }

    private void gotoInbox() {
        Intent intent = new Intent(this, InboxActivity.class);
        startActivity(intent);
    }

    private boolean waypointRelatedNotification(String kind) {
        return (TextUtils.equals(kind, "newNearbyWaypoint"));
    }

    private boolean commentRelatedNotification(String kind) {
        return (TextUtils.equals(kind, "newCommentOnCreatedWaypoint") ||
                TextUtils.equals(kind, "newCommentOnCommentedWaypoint"));
    }

    private void setUpUI() {
        searchPanel = (HMMapSearchView) findViewById(R.id.waypoint_waypoint_search_panel);
        searchPanel.setMenuOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sideMenu.showMenu(true);
            }
        });
        searchPanel.setLocateMeOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LocationManager locationManager
                        = (LocationManager)getSystemService(LOCATION_SERVICE);
                // Centering only happens when the GPS provider is enabled; otherwise the user gets
                // a toast and the camera stays put.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    mapController.centerOnMyLocation();
                } else {
                    Application.getInstance().toast(R.string.please_enable_location_services);
                }
            }
        });
        searchPanel.setSearchActionListener(new HMMapSearchView.SearchActionListener() {
            @Override
            public void onResultClick(ContentValues data) {
                // Results lacking either coordinate are ignored; valid ones move the camera to
                // zoom 17.0 and drop a search marker there.
                if (data.containsKey("latitude")
                        && data.containsKey("longitude")) {
                    double latitude = data.getAsDouble("latitude");
                    double longitude = data.getAsDouble("longitude");
                    mapController.moveCamera(latitude, longitude, 17.0);
                    mapController.showSearchMarker(latitude, longitude);
                }
            }

            @Override
            public void onFocus() {
                // Focusing the search field clears any selected map item and the previous search
                // marker so a new search starts from a clean map.
                unselectMap();
                mapController.hideSearchMarker();
            }

            @Override
            public void onBlur() {

            }
        });
        // The media transfer view is looked up inside the search panel, not the activity root, and
        // is sized for the current orientation right away.
        mediaTransferView = (HMMediaTransferView) searchPanel.findViewById(R.id.waypoint_media_transfer_view);
        mediaTransferView.updateUI();
        mediaTransferView.updateForOrientation(getResources().getConfiguration().orientation);
        mediaTransferView.setVisibility(View.VISIBLE);
        sideMenu = (HMSideMenu) findViewById(R.id.waypoint_waypoint_side_menu);
        // The map view is created in code and added to the container filling it in both
        // directions; mapController is assigned only after the view is attached.
        HMMapboxMapController controller = new HMMapboxMapController(this);
        View view = controller.getView();
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout container = (FrameLayout) findViewById(R.id.waypoint_map_container);
        container.addView(view);
        mapController = controller;
        flyButton = findViewById(R.id.waypoint_waypoint_fly_button);
        flyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectToDrone();
                Mixpanel.getInstance().recordEvent("Tap: Fly Button");
            }
        });
        connectDroneTextView = findViewById(R.id.waypoint_waypoint_connect_drone_text);
        infoPanel = (LinearLayout) findViewById(R.id.waypoint_waypoint_info_panel);
    }

    private void turnOffVideoRecording() {
        if (DjiModuleVerificationUtil.isProductModuleConnected()) {
            DJICamera camera = DJISDKManager.getInstance().getDJIProduct().getCamera();
            if (camera != null) {
                // A null callback means the outcome of the stop request is not reported back here.
                camera.stopRecordVideo(null);
            }
        }
    }

    /**
     * Animation is used only when asked for and the offline view is not showing; in every other
     * case both views jump straight to their final state.
     */
    private void updateFlyViews(boolean animate) {
        boolean isConnected = DjiModuleVerificationUtil.isProductModuleConnected();
        if (animate && (offlineViewController == null || !offlineViewController.isVisible())) {
            animate = true;
        } else {
            animate = false;
        }
        updateFlyButton(isConnected, animate);
        updateConnectMessage(isConnected, animate);
    }

    private void updateFlyButton(boolean isConnected, boolean animate) {
        // Nothing happens when the selected state already matches the connection, so repeated
        // calls with the same state never restart the flip.
        if (this.flyButton.isSelected() != isConnected) {
            this.flyButton.setSelected(isConnected);
            if (animate) {
                // The flip pivots on the button's center, e.g. a 120 by 80 px button turns around
                // (60, 40); connecting turns +360 degrees and disconnecting -360, each over 1000
                // ms with acceleration.
                final float centerX = flyButton.getWidth() / 2f;
                final float centerY = flyButton.getHeight() / 2f;
                float rotateDegrees;
                if (isConnected) {
                    rotateDegrees = 360;
                } else {
                    rotateDegrees = -360;
                }
                FlipAnimation rotation
                        = new FlipAnimation(0, rotateDegrees, centerX, centerY);
                rotation.setDuration(1000);
                rotation.setFillAfter(true);
                rotation.setInterpolator(new AccelerateInterpolator());
                rotation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clearing the animation at the end drops the fill-after transform,
                        // leaving the button drawn in its plain state.
                        flyButton.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Clearing first stops a flip still in progress so the new one starts from 0
                // degrees.
                flyButton.clearAnimation();
                flyButton.startAnimation(rotation);
            }
        }
    }

    private void updateConnectMessage(boolean isConnected, boolean animate) {
        float fromY;
        // When connected the message is shifted down by its own height, and when not connected it
        // sits at 0. For a 48 px tall view, a new connection with animation jumps to 0 and then
        // slides to 48 over 1000 ms.
        if (isConnected) {
            fromY = 0;
        } else {
            fromY = connectDroneTextView.getHeight();
        }
        float toY;
        if (isConnected) {
            toY = connectDroneTextView.getHeight();
        } else {
            toY = 0;
        }
        // Acting only when the current offset differs from the target keeps repeated calls from
        // restarting the slide.
        if (connectDroneTextView.getTranslationY() != toY) {
            if (!animate) {
                connectDroneTextView.setTranslationY(toY);
            } else {
                connectDroneTextView.setTranslationY(fromY);
                connectDroneTextView
                        .animate()
                        .setDuration(1000)
                        .translationY(toY);
            }
        }
    }

    /**
     * Empties and hides the info panel and clears the map's selection, used both by the back key
     * and when the search field gains focus.
     */
    private void unselectMap() {
        clearInfoWindow();
        mapController.deselect();
    }

    private void startFavoriteLoader() {
        // restartLoader discards an existing loader with the same id, so each call starts a fresh
        // query for the current user id from Config; onLoadFinished and onLoaderReset take no
        // action on the result.
        getLoaderManager().restartLoader(
                FAVORITE_LOADER_ID, null,
                new LoaderManager.LoaderCallbacks<Cursor>() {

                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        return new FavoriteLoader(getApplicationContext(),
                                Config.getInstance().getUserId());
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> loader) {

                    }
                });
    }

    private void clearInfoWindow() {
        infoPanel.removeAllViews();
        infoPanel.setVisibility(View.GONE);
    }

    private void connectToDrone() {
        // Without a connected drone product only a toast is shown. With one, a missing network
        // brings up an alert whose button still opens the HUD, while an available network opens it
        // at once.
        if (DjiModuleVerificationUtil.isProductModuleConnected()) {
            if (!HMNetworkUtils.isNetworkAvailable()) {
                Application.getInstance().alert("", getString(R.string.waypoint_waypoint_network_error), this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoHUD();
                    }
                });
            } else {
                gotoHUD();
            }
        } else {
            Application.getInstance().toast(R.string.waypoint_waypoint_drone_connection_error);
        }
    }

    private void gotoHUD() {
        // The button stays disabled until onPause, which blocks repeated taps from starting
        // several HUD screens during the 500 ms delay.
        flyButton.setEnabled(false);
        droneConnectingDialog = Application.getInstance().progressDialog(this, 0, R.string.waypoint_waypoint_drone_connecting_text, true, false);
        droneConnectingDialog.show();
        Application.getInstance().getDelayHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(WaypointActivity.this, DjiHudActivity.class);
                startActivity(intent);
            }
        }, 500);
    }

    @Override
    public void onDjiCameraChanged() {
        // Listener callbacks are posted to the UI thread because the views updated here may only
        // be changed there; this is the only callback that animates the fly views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaTransferView.updateUI();
                updateFlyViews(true);
            }
        });
    }

    /**
     * The remaining camera and remote controller callbacks are no-ops here; only a camera change
     * and a finished photo store update the screen.
     */
    @Override
    public void onDjiCameraModeChanged(DJICameraSettingsDef.CameraMode cameraMode) {

    }

    @Override
    public void onDjiCameraIsShootingSinglePhoto() {

    }

    @Override
    public void onDjiCameraStartedStoringPhoto() {

    }

    @Override
    public void onDjiCameraFinishedStoringPhoto() {
        // After a photo is stored the media transfer view is refreshed on the UI thread; the fly
        // views are left as they are.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaTransferView.updateUI();
            }
        });
    }

    @Override
    public void onDjiCameraStartRecording() {

    }

    @Override
    public void onDjiCameraIsRecording(int timeInSeconds) {

    }

    @Override
    public void onDjiCameraEndRecording() {

    }

    @Override
    public void onDjiCameraSupportedResolutionAndFpsChanged(DJICameraParameters.VideoResolutionFps[] videoResolutionFpsArray) {

    }

    @Override
    public void onDjiCameraExposureParametersChanged(DJICamera.DJICameraExposureParameters cameraExposureParameters) {

    }

    @Override
    public void onDjiRemoteControllerHardwareStateChanged(DJIRemoteController.DJIRCHardwareState djircHardwareState) {

    }

    @Override
    public void onDjiCameraSDCardStateChanged(DJICamera.CameraSDCardState sdCardState) {

    }

    @Override
    public void onDjiGeneratedNewMediaFileCallback(DJIMedia djiMedia) {

    }
}
