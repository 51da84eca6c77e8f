/*
 * Runs a full-screen HUD for a DJI drone. onCreate measures the screen in landscape, builds two
 * scaling matrices for the camera feed, and creates the GL renderer, the helpers, the sprite and
 * gameplay managers, and a DjiPhantom3Pro whose listener receives DroneInfo updates. Each update
 * goes through the debug, data and UI helpers in turn. It is then posted to two handlers for
 * gameplay and sprite work, offered to the obstruction manager, and delivered to every helper on
 * the UI thread. Lifecycle callbacks are passed to the helpers in list order, and the isPausing
 * flag blocks the listener from onPause until the next successful onResume.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.HMLogger;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.hud.ObstructionManager;
import com.torrorio.android.torrorio.ui.hud.SpriteManager;
import com.torrorio.android.torrorio.ui.hud.gameplay.GameplayManager;
import com.torrorio.android.torrorio.ui.hud.opengl_hud.GLRenderer;
import com.torrorio.android.torrorio.ui.hud.opengl_hud.GLSurf;
import com.torrorio.android.torrorio.utils.ThreadUtils;

import dji.sdk.Camera.DJICamera;
import dji.sdk.Camera.DJICameraParameters;
import dji.sdk.Camera.DJICameraSettingsDef;
import dji.sdk.Camera.DJIMedia;
import dji.sdk.RemoteController.DJIRemoteController;
import dji.sdk.SDKManager.DJISDKManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DjiHudActivity extends HMActivity
implements DjiConnectionManager.Listener,
DjiMediaManager.Delegate,
DjiTelemetryPanel.Delegate {

    /**
     * Log tag for HMLogger and Log calls in this activity.
     */
    private final static String TAG = "DjiHudActivity";

    /**
     * Flight simulator trajectory file to use
     * (eg. temp/some_file.csv)
     */
    private final static String FLIGHT_SIM_FILE = null;


    /**
     * Helper classes are an independent component
     * of the Dji Hud Activity
     * - They process different aspects of the DroneInfo data stream.
     * - They contain specific behavior as much as possible (instead of the Activity)
     * - These are listed in priority / hierarchy order (more important Helper first)
     */
    public interface Helper {
        /**
         * Called once per helper, in list order, only after all listed helpers have been
         * constructed.
         */
        void onCreate(Bundle savedInstanceState);
        /**
         * If any helper returns false, updateGLSurfaceVisibility hides the GL surface.
         */
        boolean canDisplayGLSurface();
        /**
         * Invoked on the UI thread for each DroneInfo, after the data and UI helpers have already
         * been updated with it.
         */
        void onReceivedDroneInfo(DroneInfo droneInfo);

        /**
         * These lifecycle hooks mirror the activity's own and are called in list order from the
         * matching activity method.
         */
        void onResume();
        void onPause();
        void onStop();
        void onDestroy();
        void onSaveInstanceState(Bundle outState);

        /**
         * Forwarded from the activity's onLowMemory; after onDestroy clears the list, no helper
         * receives it.
         */
        void onLowMemory();
    }

    /** Max memory used by VMHeap */
    private double maxAllocatedVMMem = 0;

    /**
     * Built in onCreate with spriteManager and handed to glSurf; getGLRenderer exposes it.
     */
    private GLRenderer glRenderer;
    private GLSurf glSurf;

    /**
     * Shows the drone camera feed; its transform is set through scaleDroneFPV.
     */
    public TextureView textureView;
    public DjiPhantom3Pro djiPhantom3Pro;
    public SpriteManager spriteManager;
    public GameplayManager gameplayManager;
    /**
     * Each handler holds at most one pending update, because the listener removes queued work
     * before posting a new frame.
     */
    private Handler gameplayUpdateHandler, spriteUpdateHandler;
    /**
     * Landscape screen size in dp, where width is always the longer side.
     */
    public Float screenWidthDp, screenHeightDp;
    /**
     * Both matrices are computed once in onCreate from the real screen size and pivot on the
     * screen centre.
     */
    public Matrix transformMatrix16_9;
    public Matrix transformMatrix4_3;

    /**
     * Its reload start time is set in onCreate, and the data helper refreshes it on every
     * DroneInfo.
     */
    public FlightStatusData flightStatusData = new FlightStatusData();

    /**
     * Set at the start of onPause and cleared in onResume only after the connection check passes.
     */
    private boolean isPausing = false;

    /**
     * The side map helper stays null when that feature is off, and the debug helper is never added
     * to helpers.
     */
    public DjiHudActivityDataHelper djiHudActivityDataHelper;
    public DjiHudActivityUIHelper djiHudActivityUIHelper;
    public DjiHudActivitySideMapHelper djiHudActivitySideMapHelper;
    public DjiHudActivityDebugHelper djiHudActivityDebugHelper;

    /**
     * The order here is the order of every helper callback: data helper first, then UI, then the
     * optional side map.
     */
    private ArrayList<Helper> helpers = new ArrayList<Helper>();
    /**
     * Assigned at the end of each listener callback; stays null until the first DroneInfo arrives
     * and is read by the media manager.
     */
    public DroneInfo mostRecentDroneInfo;

    /**
     * System module for sending notifications about detected
     * obstruction events
     */
    public ObstructionManager obstructionManager;


    /**
     * The setup order matters: the content view must be set before findViewById, and spriteManager
     * must exist before the renderer and the drone are built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get current screen width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics reports the full display, including the area taken by system bars, which
        // matches the immersive layout.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(displayMetrics);

        /**
         * Portrait screen dimensions are switched
         */
        float screenWidth = displayMetrics.widthPixels, screenHeight = displayMetrics.heightPixels;
        // Swaps the sides so width is the longer one; for example, a portrait 1080x1920 reading
        // becomes 1920x1080.
        if (screenWidth < screenHeight) {
            screenWidth = displayMetrics.heightPixels;
            screenHeight = displayMetrics.widthPixels;
        }

        // Converts pixels to dp; for example, 1920 px at density 3.0 gives 640 dp.
        screenWidthDp = screenWidth / displayMetrics.density;
        screenHeightDp = screenHeight / displayMetrics.density;

        /**
         * We want to transform the 16:9 camera input image to be displayed correctly
         * on an arbitrary android retina/non-retina screen
         */
        {
            // On a 2560x1600 screen, screenComposition is 0.625, so the Y scale is 0.5625 / 0.625
            // = 0.9 and the feed is squeezed vertically. On a 16:9 screen the scale is 1.
            float composition16_9 = 9f / 16f;
            float screenComposition = screenHeight / screenWidth;
            float scaleFix16_9Y = composition16_9 / screenComposition;

            transformMatrix16_9 = new Matrix();
            transformMatrix16_9.setScale(1f, scaleFix16_9Y, screenWidth / 2f, screenHeight / 2f);
        }

        /**
         * 4:3 transform
         */
        {
            // The X scale is (16/9) divided by width/height; on 2560x1600 that is 1.778 / 1.6 ≈
            // 1.111, a horizontal stretch about the centre.
            float composition4_3_inverse = 16f / 9f;
            float screenComposition = screenWidth / screenHeight;
            float scaleFix4_3X = composition4_3_inverse / screenComposition;

            transformMatrix4_3 = new Matrix();
            transformMatrix4_3.setScale(scaleFix4_3X, 1f, screenWidth / 2f, screenHeight / 2f);
        }

        // Two separate handlers keep gameplay and sprite updates from queueing behind each other.
        this.gameplayUpdateHandler = ThreadUtils.createHandler("gameplayUpdate");
        this.spriteUpdateHandler = ThreadUtils.createHandler("spriteUpdate");
        this.spriteManager = new SpriteManager(this);

        this.setupFullScreen();
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The logger is created here so the OpenGL check below can write to it.
        HMLogger.makeInstance(this);
        HMLogger.startSession();

        //Check if OpenGL ES 2.0 is supported on the device
        final ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0. A
        // lower version is only logged, and setup continues.
        final boolean supportsEs2 = configInfo.reqGlEsVersion >= 0x20000;
        if (!supportsEs2) {
            HMLogger.writeStringToLog(TAG, "OpenGL ES 2.0 NOT Supported!");
        }

        this.flightStatusData.dataReloadStartTime = new Date();
        this.setContentView(R.layout.hud_base);
        this.mixpanelSetup();
        this.textureView = (TextureView)this.findViewById(R.id.hud_textureview);
        this.textureView.setOpaque(true);
        // The feed starts with the 16:9 correction applied.
        this.scaleDroneFPV(transformMatrix16_9);

        // Renderer / Surface
        this.glRenderer = new GLRenderer(this, this.spriteManager);
        this.glSurf = (GLSurf)this.findViewById(R.id.hud_glSurf);
        this.glSurf.setGLRenderer(this.glRenderer);

        // Data warehouse
        this.djiHudActivityDataHelper = new DjiHudActivityDataHelper(this);
        // The data helper is added first so it comes first in every helper loop.
        helpers.add(this.djiHudActivityDataHelper);

        // UI
        this.djiHudActivityUIHelper = new DjiHudActivityUIHelper(this);
        helpers.add(this.djiHudActivityUIHelper);

        // Side Map helper
        if(Config.getInstance().isFeatureSidemapEnabled()) {
            this.djiHudActivitySideMapHelper = new DjiHudActivitySideMapHelper(this);
            helpers.add(this.djiHudActivitySideMapHelper);
        }

        // Debug parse stream
        this.djiHudActivityDebugHelper = new DjiHudActivityDebugHelper(this);

        // The debug helper is created above but is not in the list, so it gets no lifecycle calls
        // here.
        for (Helper helper : helpers) {
            helper.onCreate(savedInstanceState);
        }

        // obstructionManager stays null when the feature is off, and the listener checks for that.
        if (Config.getInstance().isFeatureObstructionAlertsEnabled()) {
            this.obstructionManager = new ObstructionManager();
        }

        // GameplayManager is a shared singleton; it is wired to this activity's direction views
        // and released in onDestroy.
        this.gameplayManager = GameplayManager.getInstance();
        this.gameplayManager.setGameplayDirectionPanel(
                this,
                (RelativeLayout)this.findViewById(R.id.gameplay_direction_panel),
                (ImageView)this.findViewById(R.id.gameplay_direction_image),
                (TextView)this.findViewById(R.id.gameplay_direction_text));

        // The drone is created last because its listener uses the helpers, handlers and managers
        // built above.
        this.djiPhantom3Pro = new DjiPhantom3Pro(this, this.textureView, this.createDjiPhantomListener(), this.spriteManager);

        // The delegate is cleared in onDestroy.
        DjiMediaManager.getInstance().setDelegate(this);

        final DjiTelemetryPanel telemetryPanel = (DjiTelemetryPanel)this.findViewById(R.id.hud_telemetry_panel);
        telemetryPanel.setDelegate(this);
        telemetryPanel.setSpriteManager(spriteManager);
    }

    // region Helpers

    public void updateGLSurfaceVisibility() {
        // A single veto from any helper hides the surface; GONE also removes it from layout.
        boolean isGLHidden = false;
        for (Helper helper : helpers) {
            if (!helper.canDisplayGLSurface()) {
                isGLHidden = true;
                break;
            }
        }

        // glSurf is set to null in onDestroy, so a late call does nothing.
        if (this.glSurf != null){
            this.glSurf.setVisibility(isGLHidden ? View.GONE : View.VISIBLE);
        }
    }

    // endregion

    // region OS Specifics

    /**
     * Make this activity full screen for the HUD
     */
    private void setupFullScreen() {
        // Immersive sticky mode needs API 19 or higher; older devices keep the default system UI.
        if (Build.VERSION.SDK_INT >= 19) {
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            this.getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = this.getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // If the system bars return (the fullscreen bit is cleared), the same
                            // flags are applied again to hide them.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    // endregion

    // region DJI

    private DjiPhantom3Pro.DroneStateListener createDjiPhantomListener() {
        // Handles one DroneInfo frame: debug processing, data and UI refresh, background updates,
        // obstruction handling, then helper notification.
        return new DjiPhantom3Pro.DroneStateListener() {
            @Override
            public void onChanged(final DroneInfo droneInfo) {

                // if the activity is no longer visible, stop binding the data to the UI
                if (isPausing) {
                    return;
                }

                /**
                 * Drone info contains many tidbits of information that are coming from different sources.
                 */
                DroneInfo currentDroneInfo = droneInfo;
                // The debug helper may return a different DroneInfo, and every later step uses
                // that result.
                currentDroneInfo = djiHudActivityDebugHelper.processDroneInfo(currentDroneInfo);

                // update and refresh UI
                djiHudActivityDataHelper.updateAltitudeInfo(currentDroneInfo);
                djiHudActivityDataHelper.refreshData(currentDroneInfo, flightStatusData);
                djiHudActivityUIHelper.updateFlightStatus(false);

                final DroneInfo finalDroneInfo = currentDroneInfo;

                // Game update
                gameplayUpdateHandler.removeCallbacksAndMessages(null);
                gameplayUpdateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        gameplayManager.updateDroneState(finalDroneInfo);
                    }
                });

                // Sprite update
                spriteUpdateHandler.removeCallbacksAndMessages(null);
                spriteUpdateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        spriteManager.updateDroneState(finalDroneInfo);
                    }
                });

                /**
                 * Send drone state to obstruction manager
                 * - if the drone is flying normally (has valid AGL data)
                 * - if the drone is on the ground, clear all obstructions
                 */
                if (obstructionManager != null) {
                    // Flying with valid AGL sends the frame on. Flying without valid AGL does
                    // nothing. Being on the ground clears the displayed obstructions.
                    if (currentDroneInfo.isFlying && DjiTelemetryPanel.isValidData(currentDroneInfo.altitudeFromGround)) {
                        // send for processing
                        obstructionManager.setMostRecentDroneInfo(currentDroneInfo);
                    } else if (!currentDroneInfo.isFlying) {
                        // remove all items while on the ground
                        djiHudActivityUIHelper.clearObstructions();
                    }
                }

                // Let helpers know a new frame of data is available
                DjiHudActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This runs later on the UI thread, so the helpers may see the frame after
                        // mostRecentDroneInfo has already been set below.
                        for (Helper helper : helpers) {
                            helper.onReceivedDroneInfo(finalDroneInfo);
                        }
                    }
                });

                DjiHudActivity.this.mostRecentDroneInfo = currentDroneInfo;
            }
        };
    }

    public GLRenderer getGLRenderer() {
        return this.glRenderer;
    }

    /**
     * This 'scales' the drone's FPV to get the correct aspect ratio
     * on devices with different resolutions / ratios.
     */
    public void scaleDroneFPV(final Matrix matrix) {
        // The transform is posted to the application's delay handler rather than set inline, so it
        // applies when that handler runs.
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                textureView.setTransform(matrix);
            }
        });
    }

    // endregion

    // region Lifecycle

    private void mixpanelSetup() {
        // The model name is added only when a product is connected. A JSONException is ignored,
        // and the event is still recorded without it.
        JSONObject params = new JSONObject();
        if (DjiModuleVerificationUtil.isProductModuleConnected()) {
            try {
                params.put("Model", DJISDKManager.getInstance().getDJIProduct().getModel().getDisplayName());
            } catch (JSONException e) {

            }
        }
        Mixpanel.getInstance().recordEvent("View: HUD", params);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starting the drone here, before onResume, lets onPause and onStop pair with it
        // symmetrically.
        this.djiPhantom3Pro.startPhantom3Pro();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A flight session starts before the connection check, using the simulator trajectory
        // constant.
        djiHudActivityDebugHelper.startFlightSession(FLIGHT_SIM_FILE);

        // Without a connected product, the activity closes and returns early, so nothing is
        // resumed and isPausing keeps its previous value.
        if (!DjiModuleVerificationUtil.isProductModuleConnected()) {
            Application.getInstance().toast(R.string.dji_hud_drone_disconnected_error_text);
            this.finish();
            return;
        }

        // Cleared before resuming the drone so that incoming frames are processed again.
        this.isPausing = false;

        if (this.djiPhantom3Pro != null) {
            this.djiPhantom3Pro.resumePhantom3Pro();
        }

        if (this.glSurf != null) {
            this.glSurf.onResume();
        }

        for (Helper helper : helpers) {
            helper.onResume();
        }

        // Registered only while resumed; the listener is removed again in onPause.
        DjiConnectionManager.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        Log.v(TAG, "Sid: DJIHudActivity onPause()");

        // Set first so the listener drops frames before the drone, surface and helpers pause.
        this.isPausing = true;

        if (this.djiPhantom3Pro != null) {
            this.djiPhantom3Pro.pausePhantom3Pro();
        }

        if (this.glSurf != null) {
            this.glSurf.onPause();
        }

        for (Helper helper : helpers) {
            helper.onPause();
        }

        DjiConnectionManager.getInstance().removeListener(this);

        super.onPause();
    }

    @Override
    public void onStop() {
        // The drone is stopped before the helpers, mirroring onStart.
        this.djiPhantom3Pro.stopPhantom3Pro();

        for (Helper helper : helpers) {
            helper.onStop();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Sid: DjiHudActivity onDestroy Called");

        // The drone is destroyed first so no more frames arrive while the managers and helpers are
        // torn down.
        this.djiPhantom3Pro.destroyPhantom3Pro();
        this.spriteManager.onDestroy();
        this.gameplayManager.onDestroy();

        for (Helper helper : helpers) {
            helper.onDestroy();
        }
        // After clearing, helper loops such as onLowMemory and updateGLSurfaceVisibility have
        // nothing to iterate.
        helpers.clear();

        glSurf = null;

        // Stops the shared media manager from calling back into this destroyed activity.
        DjiMediaManager.getInstance().setDelegate(null);

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // The call is only fanned out to the helpers; the superclass implementation is not
        // invoked.
        for (Helper helper : helpers) {
            helper.onLowMemory();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Helpers write their state after the superclass, into the same Bundle they receive later
        // in onCreate.
        for (Helper helper : helpers) {
            helper.onSaveInstanceState(outState);
        }
    }

    // endregion

    // region DjiConnectionManager.Listener

    @Override
    public void onDjiCameraChanged() {

    }

    /**
     * These connection callbacks are received between onResume and onPause but do nothing in this
     * activity.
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

    // endregion

    // region DjiMediaManager.Delegate

    @Override
    public DroneInfo mediaManagerGetMostRecentDroneInfo() {
        // Returns null until the first unpaused DroneInfo frame has been processed.
        return this.mostRecentDroneInfo;
    }

    @Override
    public void mediaManagerTooFewSatellitesForCapture() {
        // The toast is posted to the application's delay handler instead of being shown from the
        // calling thread.
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                Application.getInstance().toast(R.string.dji_hud_geolocation_error_text);
            }
        });
    }

    // endregion

    // region DjiTelemetryPanel.Delegate

    @Override
    public boolean telemetryPanelIsElevationDataOffline() {
        // The answer comes from the data helper, which holds the elevation data state.
        return this.djiHudActivityDataHelper.isElevationDataOffline();
    }

    // endregion

}
