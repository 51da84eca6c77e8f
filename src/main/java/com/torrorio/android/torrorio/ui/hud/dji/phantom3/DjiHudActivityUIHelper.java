/*
 * Drives the heads-up display of a DJI Phantom 3 flight screen: it binds panels from the
 * activity's layout, passes raw drone telemetry to the telemetry and capture panels and to error
 * toasts, and routes it through a DroneInfoSmoother whose callback updates the home location and
 * the post-landing media transfer view. The activity's lifecycle calls set things up in order:
 * onCreate binds the views, onResume creates the sound players and registers the obstruction,
 * sprite and health listeners, and onPause releases and unregisters them. Many view changes made
 * from listener callbacks are posted to the application's delay handler rather than applied in
 * place. Error toasts are cached per error key, so repeated reports of the same error reuse one
 * toast.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.drones.DroneInfoSmoother;
import com.torrorio.android.torrorio.drones.dji.HealthInfo;
import com.torrorio.android.torrorio.drones.dji.HealthMonitor;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.hud.ObstructionManager;
import com.torrorio.android.torrorio.ui.hud.SpriteManager;
import com.torrorio.android.torrorio.ui.hud.data.SpriteData;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.setting.DjiCaptureAndSettingsPanel;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.setting.DjiSettingPanel;
import com.torrorio.android.torrorio.ui.views.HMOverlayProgressPanel;
import com.torrorio.android.torrorio.ui.views.frenchtoast.FrenchToast;
import com.torrorio.android.torrorio.ui.views.obstruction.HMObstructionBottomWarning;
import com.torrorio.android.torrorio.ui.views.obstruction.HMObstructionLeftWarning;
import com.torrorio.android.torrorio.ui.views.obstruction.HMObstructionRightWarning;
import com.torrorio.android.torrorio.ui.views.obstruction.HMObstructionTopWarning;
import com.torrorio.android.torrorio.ui.waypoint.HMMediaTransferView;
import com.torrorio.hive.Location;

import dji.sdk.Battery.DJIBattery;
import dji.sdk.FlightController.DJIFlightControllerDataType;
import dji.sdk.base.DJIDiagnostics;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DjiHudActivityUIHelper implements HMMediaTransferView.Delegate, DroneInfoSmoother.Delegate, DjiHudActivity.Helper, SpriteManager.SpriteTouchListener {
    private DjiHudActivity activity;
    private DroneInfoSmoother droneInfoSmoother;
    /**
     * Integer.MIN_VALUE means no direction has sounded yet; a real direction code always differs
     * from it, so the first obstruction report plays the warning.
     */
    private int oldObstructionDirection = Integer.MIN_VALUE;
    /**
     * The four warning views stay null until onCreate looks them up; toggleObstructionWarnings
     * needs all of them.
     */
    private HMObstructionTopWarning topWarning = null;
    private HMObstructionBottomWarning bottomWarning = null;
    private HMObstructionLeftWarning leftWarning = null;
    private HMObstructionRightWarning rightWarning = null;

    public DjiTelemetryPanel telemetryPanel;
    public DjiHudPanel hudPanel;
    private HMMediaTransferView mediaTransferView;
    private DjiFlightStatusPanel flightStatusPanel;
    /**
     * Time of the last throttled flight-status refresh; null until the first one, which then runs
     * unconditionally.
     */
    private Date lastFlightStatusUpdateTime;
    private boolean isFlying = false;
    /**
     * True only right after a flying-to-landed transition; it decides whether the media transfer
     * view is visible.
     */
    private boolean hasLanded = false;
    public DjiCaptureAndSettingsPanel captureAndSettingsPanel;
    private DjiSettingPanel settingPanel;
    private MediaPlayer warningPlayer;
    private MediaPlayer photoCaptureSound;
    private MediaPlayer videoCaptureSound;
    /**
     * Keyed by a DroneError name or by "Diagnostic: " plus a code. Entries are never removed, so a
     * key keeps the message of the toast first created for it.
     */
    HashMap<String, FrenchToast> errorToasts = new HashMap<String, FrenchToast>();
    /**
     * Created in the constructor; every issue it reports is forwarded to showError(HealthInfo).
     */
    HealthMonitor droneHealthMonitor = null;

    /**
     * The constant names serve as the keys of errorToasts, so each error kind gets at most one
     * cached toast.
     */
    private enum DroneError {
        RETURN_HOME,
        MAX_ALTITUDE,
        NO_FLY_CANNOT_TAKE_OFF,
        NO_FLY_AUTO_LANDING,
        NO_FLY_ALTITUDE_LIMIT,
        NO_FLY_DISTANCE_LIMIT,
        IMU,
        IMU_CALIBRATION,
        COMPASS,
        NO_GPS_LOCK,
        BATTERY_LOW,
        BATTERY_LOW_TEMPERATURE,
        BATTERY_OVER_HEAT,
        BATTERY_SHORT_CIRCUIT,
        BATTERY_CURRENT_OVERLOAD
    };

    /**
     * Only the health monitor is built here; views are bound in onCreate and monitoring starts in
     * onResume.
     */
    public DjiHudActivityUIHelper(DjiHudActivity activity) {
        this.activity = activity;

        droneHealthMonitor = new HealthMonitor(new HealthMonitor.HealthListener() {
            @Override
            public void onIssue(HealthInfo healthInfo) {
                DjiHudActivityUIHelper.this.showError(healthInfo);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        droneInfoSmoother = new DroneInfoSmoother();
        // Every tolerance is set to its maximum except the home position, which is set to 0, so
        // any change in home coordinates is reported with bit 0x2.
        droneInfoSmoother.setAllTolerancesToMaximum();
        droneInfoSmoother.setHomePositionTolerance(0);
        // The smoother's isFlying stabilization durations are passed as 500 and 2000.
        droneInfoSmoother.setIsFlyingStabilizationDurations(500, 2000);
        droneInfoSmoother.setDelegate(this);

        // UI element ids passed to the GL renderer: 0 telemetry bar, 1 capture panel, 2 side map
        telemetryPanel = (DjiTelemetryPanel) activity.findViewById(R.id.hud_telemetry_panel);
        // The bar inside the telemetry panel, not the panel itself, is what the renderer receives
        // as element 0.
        addInitialElementLayoutObserver(0, activity.findViewById(R.id.dji_telemetry_panel_bar));
        hudPanel = (DjiHudPanel) activity.findViewById(R.id.hud_panel_container);

        settingPanel = (DjiSettingPanel) activity.findViewById(R.id.hud_setting_panel);

        captureAndSettingsPanel = (DjiCaptureAndSettingsPanel) activity.findViewById(R.id.hud_capture_and_settings_panel);
        // The toggle is posted to the delay handler rather than run inside the click callback.
        captureAndSettingsPanel.setCameraSettingOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.getInstance().getDelayHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        settingPanel.toggleCameraSetting();
                    }
                });
            }
        });

        captureAndSettingsPanel.setDroneSettingOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.getInstance().getDelayHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        settingPanel.toggleDroneSetting();
                    }
                });
            }
        });
        // Element ids 1 and 2 must match the ids the GL renderer expects for the capture panel and
        // side map.
        addInitialElementLayoutObserver(1, captureAndSettingsPanel);
        addInitialElementLayoutObserver(2, activity.findViewById(R.id.hud_sidemap_container));

        topWarning = (HMObstructionTopWarning) activity.findViewById(R.id.top_warning);
        bottomWarning= (HMObstructionBottomWarning) activity.findViewById(R.id.bottom_warning);
        leftWarning = (HMObstructionLeftWarning) activity.findViewById(R.id.left_warning);
        rightWarning = (HMObstructionRightWarning) activity.findViewById(R.id.right_warning);
        // Must run after telemetryPanel is assigned, because it sets a click listener on that
        // panel.
        setupFlightStatusPanel();

        mediaTransferView = (HMMediaTransferView) activity.findViewById(R.id.hud_media_transfer_view);
        mediaTransferView.setDelegate(this);
        mediaTransferView.setDownloadProgressPanel((HMOverlayProgressPanel) activity.findViewById(R.id.hud_download_progress));
        mediaTransferView.setDoesShowMinimizedPanel(false);
        // The transfer view is laid out for the orientation current at creation.
        mediaTransferView.updateForOrientation(activity.getResources().getConfiguration().orientation);
    }

    /**
     * Reports a view's geometry to the GL renderer once, on its first global layout, then removes
     * the listener so later layouts are not reported. API 16 renamed the removal method, so both
     * spellings are used.
     */
    private void addInitialElementLayoutObserver(final int elementID, final View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                activity.getGLRenderer().updateUIElement(elementID, view);
                if (Build.VERSION.SDK_INT >= 16) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Raw info is shown and checked for errors at once; the smoother receives it last and may call
     * back onDroneInfoUpdated from within processDroneInfo.
     */
    @Override
    public void onReceivedDroneInfo(DroneInfo droneInfo) {
        telemetryPanel.update(droneInfo);
        showError(droneInfo);
        captureAndSettingsPanel.setDroneInfo(droneInfo);
        droneInfoSmoother.processDroneInfo(droneInfo);
    }

    @Override
    public void onDroneInfoUpdated(DroneInfo smoothedDroneInfo, int changes) {
        // 0x2: home position changed
        if ((changes & 2) > 0) {
            Location latestHomePosition = new Location(smoothedDroneInfo.homeLatitude, smoothedDroneInfo.homeLongitude);
            hudPanel.setHomeLocation(latestHomePosition);
            telemetryPanel.setHomeLocation(latestHomePosition);
        }

        // 0x40: flying status changed
        if ((changes & 0x40) > 0) {
            boolean wasFlying = this.isFlying;
            this.isFlying = smoothedDroneInfo.isFlying;
            if (this.isFlying) {
                // Taking off clears both the download-later and upload-later flags.
                Config.getInstance().setWillDownloadMediaLater(false);
                Config.getInstance().setWillUploadMediaLater(false);
            }

            // Example: wasFlying true and the new isFlying false gives true and shows the transfer
            // view; a change to flying, or any report while already grounded, hides it.
            this.hasLanded = (wasFlying && !this.isFlying);
            mediaTransferView.setVisibility(hasLanded ? View.VISIBLE: View.GONE);
            mediaTransferView.updateUI();
        }
    }

    @Override
    public void onResume() {
        // Each listener registered here is removed again in onPause.
        activity.spriteManager.addSpriteTouchListener(this);
        if (activity.djiHudActivitySideMapHelper != null) {
            activity.djiHudActivitySideMapHelper.setSidemapSizeUpdateListener(new DjiHudActivitySideMapHelper.SidemapSizeUpdateListener() {
                @Override
                public void onSizeChanged(int width, int height) {
                    hudPanel.updateWidth(width);
                }
            });
        }
        // Exceptions from prepare are only logged; the player is still used by the obstruction
        // listener.
        warningPlayer = MediaPlayer.create(activity, R.raw.obstruction_warn);
        try {
            warningPlayer.prepare();
        } catch (Exception e) {
            HMDebugLog.d(this, "Warning Player Error " + e);
        }
        // Registered after warningPlayer is created, because the listener calls
        // warningPlayer.isPlaying.
        setUpObstructionDetection();

        photoCaptureSound = MediaPlayer.create(activity, R.raw.camera_shutter);
        videoCaptureSound = MediaPlayer.create(activity, R.raw.video_capture);
        // Both prepares share one try, so if the photo player throws, the video player's prepare
        // is skipped.
        try {
            photoCaptureSound.prepare();
            videoCaptureSound.prepare();
        } catch (Exception e) {
            HMDebugLog.d(this, "Shutter Sound Player Error " + e);
        }
        setUpMediaCaptureListener();

        // From here on, health issues reach showError(HealthInfo) as toasts.
        droneHealthMonitor.startMonitoring();
 
        activity.gameplayManager.onResume();
        float scale = activity.getResources().getDisplayMetrics().density;
        // 45 dp converted to pixels; at a density of 2.0 the toasts get a 90 px top margin, which
        // onPause resets to 0.
        int toastMarginTop = Math.round((45 * scale));
        FrenchToast.setMargins(0, toastMarginTop, 0, 0);

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onPause() {

        // Players are released and nulled, so the capture callbacks, which check for null, do
        // nothing until onResume creates new ones.
        if (warningPlayer != null) {
            warningPlayer.stop();
            warningPlayer.release();
            warningPlayer = null;
        }

        if (photoCaptureSound != null) {
            photoCaptureSound.stop();
            photoCaptureSound.release();
            photoCaptureSound = null;
        }

        if (videoCaptureSound != null) {
            videoCaptureSound.stop();
            videoCaptureSound.release();
            videoCaptureSound = null;
        }

        // Detaches the listeners that onResume attached.
        if (activity.djiHudActivitySideMapHelper != null) {
            activity.djiHudActivitySideMapHelper.setSidemapSizeUpdateListener(null);
        }
        if (activity.obstructionManager != null) {
            activity.obstructionManager.setObstructionWarningListener(null);
        }

        // The gameplay manager is told whether the activity is finishing, not just pausing.
        activity.gameplayManager.onPause(activity.isFinishing());
        activity.spriteManager.onPause();
        activity.spriteManager.removeSpriteTouchListener(this);

        droneHealthMonitor.stopMonitoring();

        FrenchToast.clear();
        FrenchToast.setMargins(0, 0, 0, 0);
    }

    @Override
    public void onStop() {
        activity.spriteManager.onStop();
        activity.gameplayManager.onStop();
    }

    @Override
    public void onDestroy() {
        if (mediaTransferView != null) {
            mediaTransferView.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }



    @Override
    public boolean canDisplayGLSurface() {
        return flightStatusPanel.getVisibility() != View.VISIBLE && !isDisplayingMediaTransferView();
    }

    @Override
    public void onSpriteTouch(final SpriteData touchedSprite) {
        // Selection and analytics run on the delay handler; a null sprite is still passed to
        // hudPanel but records no event.
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                hudPanel.setSelectedSprite(touchedSprite);
                if (touchedSprite != null) {
                    JSONObject info = new JSONObject();

                    // A failing put is ignored, and the event is recorded with whatever keys were
                    // added.
                    try {
                        info.put("Sprite ID", touchedSprite.id);
                        if (!TextUtils.isEmpty(touchedSprite.name)) {
                            info.put("Sprite Name", touchedSprite.name);
                        }
                    } catch (Exception e) {
                    }
                    Mixpanel.getInstance().recordEvent("Tap: Sprite", info);
                }
            }
        });
    }

    /**
     * Resets the sound sentinel so the next obstruction in any direction sounds again, then hides
     * all warnings on the delay handler.
     */
    public void clearObstructions() {
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                oldObstructionDirection = Integer.MIN_VALUE;
                toggleObstructionWarnings(null);
            }
        });
    }

    private void setUpObstructionDetection() {
        if (activity.obstructionManager != null) {
            activity.obstructionManager.setObstructionWarningListener(new ObstructionManager.ObstructionWarningListener() {
                @Override
                public void onObstructionDetected(final DroneInfo.ObstructionInfo obstructionInfo) {

                    // The warning sound plays only when the direction differs from the last one
                    // that sounded. A null report resets oldObstructionDirection, so the same
                    // direction coming back after a clear sounds again.
                    if (obstructionInfo != null) {
                        if (obstructionInfo.direction != oldObstructionDirection) {
                            // The direction is recorded even when the sound was already playing,
                            // so a skipped sound for that direction is not retried.
                            if (!warningPlayer.isPlaying()) {
                                warningPlayer.start();
                            }
                            oldObstructionDirection = obstructionInfo.direction;
                        }
                    } else {
                        oldObstructionDirection = Integer.MIN_VALUE;
                    }


                    // The sound decision is made on the calling thread; only the view changes are
                    // posted.
                    Application.getInstance().getDelayHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            toggleObstructionWarnings(obstructionInfo);
                        }
                    });
                }
            });
        }
    }

    /**
     * Video start and video stop both play the same sound; any cue is skipped while that player is
     * already playing or after onPause nulled it.
     */
    private void setUpMediaCaptureListener() {
        captureAndSettingsPanel.setMediaCaptureListener(new DjiCaptureAndSettingsPanel.MediaCaptureListener() {

            @Override
            public void onPhotoCaptureStart() {
                if (photoCaptureSound != null && !photoCaptureSound.isPlaying()) {
                    photoCaptureSound.start();
                }
            }

            @Override
            public void onVideoCaptureStart() {
                if (videoCaptureSound != null && !videoCaptureSound.isPlaying()) {
                    videoCaptureSound.start();
                }
            }

            @Override
            public void onVideoCaptureStop() {
                if (videoCaptureSound != null && !videoCaptureSound.isPlaying()) {
                    videoCaptureSound.start();
                }
            }
        });

    }

    /**
     * All warnings are hidden first, then at most one is shown; null leaves all hidden with the
     * telemetry panel visible. Direction 3 maps to top, 1 to left, 2 to right, and any other code
     * to bottom.
     */
    private void toggleObstructionWarnings(DroneInfo.ObstructionInfo obstructionInfo) {
        topWarning.setVisibility(View.GONE);
        bottomWarning.setVisibility(View.GONE);
        leftWarning.setVisibility(View.GONE);
        rightWarning.setVisibility(View.GONE);
        telemetryPanel.setVisibility(View.VISIBLE);

        if (obstructionInfo != null) {
            if (obstructionInfo.direction == 3) {
                topWarning.updateUI(obstructionInfo);
                topWarning.setVisibility(View.VISIBLE);
                // Only a top obstruction can hide the telemetry panel: a distance of 3.0 hides it,
                // 4.0 keeps it shown.
                if (obstructionInfo.distance < 3.6) {
                    telemetryPanel.setVisibility(View.GONE);
                }
            } else if (obstructionInfo.direction == 1) {
                leftWarning.updateUI(obstructionInfo);
                leftWarning.setVisibility(View.VISIBLE);
            } else if (obstructionInfo.direction == 2) {
                rightWarning.updateUI(obstructionInfo);
                rightWarning.setVisibility(View.VISIBLE);
            } else {
                // any other direction
                bottomWarning.updateUI(obstructionInfo);
                bottomWarning.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupFlightStatusPanel() {
        flightStatusPanel = (DjiFlightStatusPanel) activity.findViewById(R.id.hud_flight_status_panel);
        telemetryPanel.setStatusIndicatorOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status indicator flips the panel: shown if currently not visible, hidden
                // otherwise.
                toggleFlightStatusPanel(flightStatusPanel.getVisibility() != View.VISIBLE);
            }
        });
    }

    /**
     * Does nothing until drone info has been received. The GL surface is re-evaluated after the
     * visibility change because canDisplayGLSurface reads it; showing also forces a refresh and
     * then posts one more updateInformation.
     */
    private void toggleFlightStatusPanel(boolean showInfo) {
        if (activity.mostRecentDroneInfo != null) {
            flightStatusPanel.setVisibility(showInfo ? View.VISIBLE : View.GONE);
            activity.updateGLSurfaceVisibility();
            if (showInfo) {
                updateFlightStatus(true);
                activity.flightStatusData.droneInfo = activity.mostRecentDroneInfo;
                Application.getInstance().getDelayHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        flightStatusPanel.updateInformation(activity.flightStatusData);
                    }
                });
            }
        }
    }

    /**
     * Refreshes at most once per 5000 ms unless forced: with the last refresh at t, a call at
     * t+4999 is skipped and one at t+5000 runs. The drone info is stored even when skipped, and
     * the timestamp is taken when the refresh is posted, not when it runs.
     */
    public void updateFlightStatus(boolean force) {
        if (activity.mostRecentDroneInfo != null) {

            final long currentTimestamp = new Date().getTime();
            final DroneInfo di = activity.mostRecentDroneInfo;
            activity.flightStatusData.droneInfo = di;

            if (force || (lastFlightStatusUpdateTime == null) || ((currentTimestamp - lastFlightStatusUpdateTime.getTime()) >= 5000)) {
                Application.getInstance().getDelayHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The result of flightStatusPanel.updateInformation is passed on to the
                        // telemetry panel's status.
                        telemetryPanel.updateFlightStatus(flightStatusPanel.updateInformation(activity.flightStatusData));
                    }
                });
                lastFlightStatusUpdateTime = new Date();
            }
        }
    }

    /**
     * Battery checks are chained, so only the first match per report is shown, in this order:
     * overheating, low temperature, current overload, short circuit. Each diagnostic code gets its
     * own toast key.
     */
    private void showError(HealthInfo healthInfo) {

        DJIBattery.DJIBatteryWarningInformation batteryWarningInfo = healthInfo.getBatteryWarningInfo();
        List<DJIDiagnostics> diagnostics = healthInfo.getDiagnosticInfo();

        if (null != batteryWarningInfo) {

            if (batteryWarningInfo.isDischargeDueToOverHeating())
            {

                showErrorToast(DroneError.BATTERY_OVER_HEAT.name(), R.string.drone_error_battery_over_heat, R.drawable.toast_background_error_critical);
            }
            else if (batteryWarningInfo.isDischargeDueToLowTemperature())
                showErrorToast(DroneError.BATTERY_LOW_TEMPERATURE.name(), R.string.drone_error_battery_low_temperature, R.drawable.toast_background_error_critical);
            else if (batteryWarningInfo.isDischargeDueToCurrentOverload())
                showErrorToast(DroneError.BATTERY_CURRENT_OVERLOAD.name(), R.string.drone_error_battery_current_overload, R.drawable.toast_background_error_critical);
            else if (batteryWarningInfo.isDischargeDueToShortCircuit())
                showErrorToast(DroneError.BATTERY_SHORT_CIRCUIT.name(), R.string.drone_error_battery_short_circuit, R.drawable.toast_background_error_critical);

        }

        if (null != diagnostics && diagnostics.size() > 0)
        {
            for (DJIDiagnostics key : diagnostics) {
                // The toast is built from the reason of the first report with this code; later
                // reasons for the same code are not shown.
                showErrorToast("Diagnostic: " + Integer.toString(key.getCode()), key.getReason(), R.drawable.toast_background_error_caution);
            }
        }

    }
    /**
     * No-fly statuses exclude one another, but the remaining checks are independent, so one report
     * can show several toasts.
     */
    private void showError(DroneInfo droneInfo) {
        int noFlyStatus = droneInfo.noFlyStatus;

        if (DJIFlightControllerDataType.DJIFlightControllerNoFlyStatus.TakeOffProhibited.value() == noFlyStatus) {
            showErrorToast(DroneError.NO_FLY_CANNOT_TAKE_OFF.name(), R.string.drone_error_no_fly_cannot_take_off, R.drawable.toast_background_error_caution);
        } else if (DJIFlightControllerDataType.DJIFlightControllerNoFlyStatus.ForceAutoLanding.value() == noFlyStatus) {
            showErrorToast(DroneError.NO_FLY_AUTO_LANDING.name(), R.string.drone_error_no_fly_auto_landing, R.drawable.toast_background_error_critical);
        } else if (DJIFlightControllerDataType.DJIFlightControllerNoFlyStatus.ReachMaxFlyingHeight.value() == noFlyStatus) {
            showErrorToast(DroneError.NO_FLY_ALTITUDE_LIMIT.name(), R.string.drone_error_no_fly_altitude_limit, R.drawable.toast_background_error_caution);
        } else if (DJIFlightControllerDataType.DJIFlightControllerNoFlyStatus.ReachMaxFlyingDistance.value() == noFlyStatus) {
            showErrorToast(DroneError.NO_FLY_DISTANCE_LIMIT.name(), R.string.drone_error_no_fly_distance_limit, R.drawable.toast_background_error_caution);
        }

        if (droneInfo.isIMUReady == false) {
            showErrorToast(DroneError.IMU.name(), R.string.drone_error_imu_not_ready, R.drawable.toast_background_error_critical);
        }

        // Fewer than 6 satellites counts as no GPS lock.
        if (droneInfo.gpsSatelliteCount < 6.0) {
            showErrorToast(DroneError.NO_GPS_LOCK.name(), R.string.drone_error_gps_lock, R.drawable.toast_background_error_caution);
        }
        if (droneInfo.isFlyingHome) {
            showErrorToast(DroneError.RETURN_HOME.name(), R.string.drone_error_return_home, R.drawable.toast_background_error_normal);
        }
        // Zero is excluded: a level of 24 warns, while 0 and 25 do not.
        if (droneInfo.batteryLevel > 0 && droneInfo.batteryLevel < 25) {
            showErrorToast(DroneError.BATTERY_LOW.name(), R.string.drone_error_battery_low, R.drawable.toast_background_error_critical);
        }
        if (droneInfo.isMaxHeightReached) {
            showErrorToast(DroneError.MAX_ALTITUDE.name(), R.string.drone_error_max_altitude, R.drawable.toast_background_error_caution);
        }
    }


    /**
     * Resolves the string resource, then uses the cached-toast path.
     */
    private void showErrorToast(String errorID, int messageID, int backgroundID) {
        showErrorToast(errorID, activity.getString(messageID), backgroundID);
    }
    /**
     * The toast is created only the first time a key is seen; every call, repeated or not, shows
     * it again.
     */
    private void showErrorToast(String errorID, String msg, int backgroundID) {
        FrenchToast toast = errorToasts.get(errorID);
        if (toast == null) {
            toast = createToast(msg, backgroundID);
            errorToasts.put(errorID, toast);
        }

        toast.show();
    }


    /**
     * Padding is 10 dp by 5 dp in pixels; at a density of 3.0 that is 30 px and 15 px. The 5
     * passed to make is kept as given.
     */
    private FrenchToast createToast(String msg, int backgroundID) {

        float scale = activity.getResources().getDisplayMetrics().density;
        FrenchToast toast = FrenchToast.make(activity, msg, 5);
        int paddingPX_LR = Math.round(10 * scale);
        int paddingPX_TB = Math.round(5 * scale);
        toast.setPadding(paddingPX_LR, paddingPX_TB, paddingPX_LR, paddingPX_TB);
        toast.setBackgroundResource(backgroundID);
        toast.setTextColor(ContextCompat.getColor(activity, R.color.action_button_text));
        toast.setTextSize(15);
        return toast;
    }

    /**
     * The view must be visible and its panels shown; visibility alone does not count.
     */
    private boolean isDisplayingMediaTransferView() {
        return mediaTransferView.getVisibility() == View.VISIBLE && mediaTransferView.arePanelsVisible();
    }

    /**
     * While the transfer panels are showing, the telemetry and capture panels are hidden, and the
     * GL surface is re-evaluated because canDisplayGLSurface depends on the same check.
     */
    @Override
    public void onMediaTransferViewPanelsChanged() {
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                int visibility = View.VISIBLE;
                if (isDisplayingMediaTransferView()) {
                    visibility = View.GONE;
                }

                telemetryPanel.setVisibility(visibility);
                captureAndSettingsPanel.setVisibility(visibility);
                activity.updateGLSurfaceVisibility();
            }
        });
    }
}
