/*
 * Drives DjiHudActivity under Robolectric against the StandInDrone aircraft, from the fly button
 * of WaypointActivity to the telemetry panel, readiness panel, shutter, camera and drone settings
 * and side-map marker. Views change only after the aircraft answers, so tests poll with waitFor
 * instead of asserting at once. openHud holds each test back until the first DroneInfo frame has
 * arrived. Settings are checked by asking the aircraft itself through Answer callbacks and await,
 * not by reading the views. connectDrone runs before every test, and closeHud tears down the
 * activity and restores the battery, satellite count and max height that tests change.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.setting.DjiSettingEntryImageRatio;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.setting.DjiSettingEntryLostSignal;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.setting.DjiSettingEntryMaxAltitude;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.setting.DjiSettingEntryReturnHomeAltitude;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import dji.sdk.Camera.DJICameraSettingsDef;
import dji.sdk.FlightController.DJIFlightControllerDataType;
import dji.sdk.SDKManager.DJISDKManager;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIError;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The drone's flight screen, from the Fly button of the home map to the HUD's panels, flying the
 * DJI stand-in aircraft.
 */
@RunWith(RobolectricTestRunner.class)
public class DjiHudActivityTest {

    /**
     * Set by openHud or by the fly-button test so that closeHud can destroy the activity. It stays
     * null in the test that expects the HUD to finish on its own.
     */
    private ActivityController<DjiHudActivity> hudController;

    @Before
    public void connectDrone() {
        // Every test starts with a connected product. hudClosesWithMessageWithoutDrone disconnects
        // it and relies on its finally block to reconnect.
        StandInDrone.connect();
    }

    @After
    public void closeHud() {
        if (hudController != null) {
            // Pausing, stopping and destroying the HUD keeps one test's activity from still
            // running into the next.
            hudController.pause().stop().destroy();
        }
        // Puts back the values that the telemetry, readiness and max-altitude tests set on the
        // shared aircraft, so the next test does not inherit them.
        StandInDrone.aircraft().getBattery().setEnergyRemainingPercent(95);
        StandInDrone.aircraft().getFlightController().setSatelliteCount(12);
        StandInDrone.aircraft().getFlightController().getFlightLimitation().setMaxFlightHeight(120f, null);
    }

    @Test
    public void flyButtonOpensHudForConnectedDrone() {
        ActivityController<WaypointActivity> waypointController = Robolectric.buildActivity(WaypointActivity.class).setup();
        WaypointActivity waypoint = waypointController.get();

        waypoint.findViewById(R.id.waypoint_waypoint_fly_button).performClick();
        // Advances the main looper by half a second so that the click's posted or delayed work can
        // start the next activity before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The HUD is built from the exact intent the fly button fired, so any extras it carries
        // reach the activity as they would in the app.
        Intent hudIntent = shadowOf(waypoint).getNextStartedActivity();
        assertEquals(DjiHudActivity.class.getName(), hudIntent.getComponent().getClassName());
        hudController = Robolectric.buildActivity(DjiHudActivity.class, hudIntent).setup();
        final DjiHudActivity hud = hudController.get();
        // A HUD that finds no connected drone finishes at once, as the next test shows. Not
        // finishing here means the connection was seen.
        assertFalse(hud.isFinishing());
        waitFor("the drone's first frame", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hud.mostRecentDroneInfo != null;
            }
        });
        waypointController.pause().stop().destroy();
    }

    @Test
    public void hudClosesWithMessageWithoutDrone() {
        // Without a product the HUD should close during setup and show the disconnected toast.
        DJISDKManager.getInstance().disconnectProduct();
        try {
            DjiHudActivity hud = Robolectric.buildActivity(DjiHudActivity.class).setup().get();

            assertTrue(hud.isFinishing());
            assertEquals(hud.getString(R.string.dji_hud_drone_disconnected_error_text), ShadowToast.getTextOfLatestToast());
        } finally {
            // Reconnects even when an assertion fails, because later tests assume a connected
            // product.
            StandInDrone.connect();
        }
    }

    @Test
    public void telemetryShowsDroneStateAndWarnsOfLowBatteryAndWeakGps() {
        // At 20% battery and 4 satellites the HUD is expected to show both the low-battery and the
        // GPS-lock warnings.
        StandInDrone.aircraft().getBattery().setEnergyRemainingPercent(20);
        StandInDrone.aircraft().getFlightController().setSatelliteCount(4);
        final DjiHudActivity hud = openHud();

        waitFor("battery and satellites on the telemetry panel", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "20%".equals(text(hud, R.id.dji_telemetry_panel_battery_text))
                        && "4".equals(text(hud, R.id.dji_telemetry_panel_satellite_text));
            }
        });
        Config config = Config.getInstance();
        // With the aircraft still on the ground, speed, altitude and distance are expected as
        // zero, formatted by Config in whatever units it uses.
        assertEquals(config.speedText(0), text(hud, R.id.dji_telemetry_panel_speed));
        assertEquals(config.distanceText(0), text(hud, R.id.dji_telemetry_panel_altitude1));
        assertEquals(config.distanceText(0), text(hud, R.id.dji_telemetry_panel_distance));
        assertTrue(isShown(hud.getWindow().getDecorView(), hud.getString(R.string.drone_error_battery_low)));
        assertTrue(isShown(hud.getWindow().getDecorView(), hud.getString(R.string.drone_error_gps_lock)));
    }

    @Test
    public void readinessPanelShowsCautionForWeakGps() {
        StandInDrone.aircraft().getFlightController().setSatelliteCount(4);
        final DjiHudActivity hud = openHud();

        // Tapping the status indicator opens the flight status panel. idle() runs the posted UI
        // work before the panel is inspected.
        hud.findViewById(R.id.dji_telemetry_panel_flight_status_indicator).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View statusPanel = hud.findViewById(R.id.hud_flight_status_panel);
        assertEquals(View.VISIBLE, statusPanel.getVisibility());
        // The satellite line is built from a plural resource with count 4. It must appear under
        // the caution container and not under the normal one.
        String satellites = hud.getResources().getQuantityString(R.plurals.dji_flight_status_panel_satellite_name, 4, 4);
        assertTrue(isShown(statusPanel.findViewById(R.id.caution_container), satellites));
        assertFalse(isShown(statusPanel.findViewById(R.id.normal_container), satellites));
        ImageView indicator = (ImageView) hud.findViewById(R.id.dji_telemetry_panel_flight_status_indicator);
        // The indicator itself must switch to the caution drawable, checked through the resource
        // id it was created from.
        assertEquals(R.drawable.hud_flight_status_indicator_caution, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shutterInPhotoModeRecordsNewPhotoForDownload() {
        final DjiHudActivity hud = openHud();
        switchCaptureMode(hud, DJICameraSettingsDef.CameraMode.ShootPhoto);
        // The count is read before the click, because other tests in the same JVM may already have
        // left photos pending.
        final int pendingBefore = DjiMediaManager.getInstance().getCurrentCameraPendingDownloadCount();

        hud.findViewById(R.id.dji_capture_and_settings_capture_button).performClick();

        waitFor("the new photo to be recorded for download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DjiMediaManager.getInstance().getCurrentCameraPendingDownloadCount() == pendingBefore + 1;
            }
        });
    }

    @Test
    public void shutterInVideoModeRecordsVideoAndItsFlightLog() {
        final DjiHudActivity hud = openHud();
        switchCaptureMode(hud, DJICameraSettingsDef.CameraMode.RecordVideo);
        final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final View shutter = hud.findViewById(R.id.dji_capture_and_settings_capture_button);
        final TextView timer = (TextView) hud.findViewById(R.id.dji_capture_and_settings_video_timer);

        shutter.performClick();
        // Waiting for "00:01" with the shutter enabled again gives the recording one second of
        // length before the second click stops it.
        waitFor("the recording timer at one second", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return timer.getVisibility() == View.VISIBLE && "00:01".equals(timer.getText().toString())
                        && shutter.isEnabled();
            }
        });
        shutter.performClick();

        waitFor("the recording's flight log", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                File[] logs = downloads.listFiles();
                // The timer must be hidden, meaning recording has stopped, before any log counts.
                // listFiles returns null while the directory is missing.
                if (timer.getVisibility() == View.VISIBLE || logs == null) {
                    return false;
                }
                for (File log : logs) {
                    // A video counts as logged only once a non-empty file named video_log_*.csv
                    // sits in the public Downloads directory.
                    if (log.getName().startsWith("video_log_") && log.getName().endsWith(".csv") && log.length() > 0) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Leaves the camera in photo mode for the tests that follow.
        switchCaptureMode(hud, DJICameraSettingsDef.CameraMode.ShootPhoto);
    }

    @Test
    public void cameraSettingReadsCameraAndChangesIt() {
        final DjiHudActivity hud = openHud();
        final View cameraSettings = hud.findViewById(R.id.camera_setting_panel);
        final Spinner ratio = (Spinner) row(cameraSettings, DjiSettingEntryImageRatio.class).findViewById(R.id.spinner);
        // The ratio is set on the camera before the panel opens, so the panel must read it from
        // the camera. 16:9 sits at spinner position 1 and 4:3 at position 0.
        StandInDrone.aircraft().getCamera().setPhotoRatio(DJICameraSettingsDef.CameraPhotoAspectRatio.AspectRatio_16_9, null);

        hud.findViewById(R.id.dji_capture_and_settings_camera_settings_button).performClick();
        waitFor("16:9 read from the camera", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cameraSettings.getVisibility() == View.VISIBLE && ratio.getSelectedItemPosition() == 1;
            }
        });
        // Choosing position 0 must be written back to the camera as 4:3. photoRatio asks the
        // camera, not the spinner.
        ratio.setSelection(0);

        waitFor("the camera to take 4:3", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photoRatio() == DJICameraSettingsDef.CameraPhotoAspectRatio.AspectRatio_4_3;
            }
        });
    }

    @Test
    public void droneSettingsChangeFlightController() {
        final DjiHudActivity hud = openHud();
        View droneSettings = hud.findViewById(R.id.drone_setting_panel);

        hud.findViewById(R.id.dji_capture_and_settings_drone_settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, droneSettings.getVisibility());
        // The panel takes feet: 150 ft is 45.72 m, read back as 46, and 400 ft is 121.92 m, read
        // back as 122.
        enter(row(droneSettings, DjiSettingEntryReturnHomeAltitude.class), "150");
        enter(row(droneSettings, DjiSettingEntryMaxAltitude.class), "400");
        ((Spinner) row(droneSettings, DjiSettingEntryLostSignal.class).findViewById(R.id.spinner)).setSelection(1);

        waitFor("return-home altitude 46 m, max altitude 122 m and hover on lost signal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Float.valueOf(46f).equals(goHomeAltitude()) && Float.valueOf(122f).equals(maxFlightHeight())
                        && failsafeOperation() == DJIFlightControllerDataType.DJIFlightFailsafeOperation.Hover;
            }
        });
    }

    @Test
    public void aMaxAltitudeInFeetIsComparedWithTheDronesInMeters() {
        final DjiHudActivity hud = openHud();
        View droneSettings = hud.findViewById(R.id.drone_setting_panel);
        hud.findViewById(R.id.dji_capture_and_settings_drone_settings_button).performClick();
        final EditText maxAltitude = (EditText) row(droneSettings, DjiSettingEntryMaxAltitude.class).findViewById(R.id.input);
        waitFor("the drone's 120 m shown in feet", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The drone's 120 m is 393.7 ft, which the field shows as 393, the whole feet
                // without the fraction.
                return "393".equals(maxAltitude.getText().toString());
            }
        });

        // Entering 120 ft is 36.576 m, which the aircraft should hold as 37. This checks that the
        // feet value is converted and not sent as metres.
        enter(row(droneSettings, DjiSettingEntryMaxAltitude.class), "120");
        waitFor("max altitude 120 ft, 37 m", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Float.valueOf(37f).equals(maxFlightHeight());
            }
        });
    }

    @Test
    public void droneMarkerGrowsAHaloWhenTelemetryStops() {
        final DjiHudActivity hud = openHud();
        // The drone icon's intrinsic width is the baseline. Any marker wider than it is taken as
        // the drone drawn with its halo.
        final int droneWidth = hud.getResources().getDrawable(R.drawable.sidemap_drone).getIntrinsicWidth();
        final AtomicReference<MapboxMap> sideMap = new AtomicReference<>();
        ViewGroup container = (ViewGroup) hud.findViewById(R.id.hud_sidemap_container);
        ((MapView) container.getChildAt(0)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap map) {
                sideMap.set(map);
            }
        });

        // Removing the flight controller's system-state callback stops state reaching the HUD,
        // which should then mark the drone with a halo.
        StandInDrone.aircraft().getFlightController().setUpdateSystemStateCallback(null);

        waitFor("a halo wider than the drone around its marker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The map may not be ready on the first polls, so those count as not yet.
                if (sideMap.get() == null) {
                    return false;
                }
                for (Marker marker : sideMap.get().getMarkers()) {
                    if (marker.getIcon().getBitmap().getWidth() > droneWidth) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Builds the HUD without an intent and returns once the first DroneInfo frame has arrived, so
     * panels already hold drone data. The controller is kept for closeHud.
     */
    private DjiHudActivity openHud() {
        hudController = Robolectric.buildActivity(DjiHudActivity.class).setup();
        final DjiHudActivity hud = hudController.get();
        waitFor("the drone's first frame", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hud.mostRecentDroneInfo != null;
            }
        });
        return hud;
    }

    /**
     * The toggle flips between the two modes, so it is clicked only when the camera is not already
     * in the wanted one. Clicking regardless would flip it away again.
     */
    private static void switchCaptureMode(DjiHudActivity hud, final DJICameraSettingsDef.CameraMode mode) {
        View toggle = hud.findViewById(R.id.dji_capture_and_settings_toggle);
        final ImageView shutter = (ImageView) hud.findViewById(R.id.dji_capture_and_settings_capture_button);
        // In photo mode the shutter should show the photo drawable. In video mode it should show
        // the active video drawable.
        final int shutterImage = mode == DJICameraSettingsDef.CameraMode.ShootPhoto
                ? R.drawable.hud_camera_shutter_photo : R.drawable.hud_camera_shutter_video_active;
        if (cameraMode() != mode) {
            toggle.findViewById(R.id.toggle_button_container).performClick();
        }
        // Done only when the camera reports the mode, the shutter is enabled and its image
        // matches. A change in just one of them is not enough.
        waitFor("the camera and the capture panel in " + mode, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cameraMode() == mode && shutter.isEnabled()
                        && shadowOf(shutter.getDrawable()).getCreatedFromResId() == shutterImage;
            }
        });
    }

    /**
     * Returns the first child of the panel's list that is an instance of the given setting-entry
     * class. It throws an AssertionError if there is none, which fails the test.
     */
    private static View row(View settingPanel, Class<?> type) {
        ViewGroup rows = (ViewGroup) settingPanel.findViewById(R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (type.isInstance(rows.getChildAt(i))) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Acts like a user editing the row's field: focus the field, set the text, then let focus
     * leave it.
     */
    private static void enter(View settingRow, String text) {
        EditText input = (EditText) settingRow.findViewById(R.id.input);
        input.requestFocus();
        input.setText(text);
        input.clearFocus();
    }

    /**
     * Asks the aircraft's camera for its mode and blocks through await. It returns null if the
     * camera answers with a failure or not within two seconds.
     */
    private static DJICameraSettingsDef.CameraMode cameraMode() {
        final AtomicReference<DJICameraSettingsDef.CameraMode> mode = new AtomicReference<>();
        StandInDrone.aircraft().getCamera().getCameraMode(new Answer<DJICameraSettingsDef.CameraMode>(mode));
        return await(mode);
    }

    private static DJICameraSettingsDef.CameraPhotoAspectRatio photoRatio() {
        final AtomicReference<DJICameraSettingsDef.CameraPhotoAspectRatio> ratio = new AtomicReference<>();
        StandInDrone.aircraft().getCamera().getPhotoRatio(new Answer<DJICameraSettingsDef.CameraPhotoAspectRatio>(ratio));
        return await(ratio);
    }

    private static Float goHomeAltitude() {
        final AtomicReference<Float> value = new AtomicReference<>();
        StandInDrone.aircraft().getFlightController().getGoHomeAltitude(new Answer<Float>(value));
        return await(value);
    }

    private static Float maxFlightHeight() {
        final AtomicReference<Float> value = new AtomicReference<>();
        StandInDrone.aircraft().getFlightController().getFlightLimitation().getMaxFlightHeight(new Answer<Float>(value));
        return await(value);
    }

    private static DJIFlightControllerDataType.DJIFlightFailsafeOperation failsafeOperation() {
        final AtomicReference<DJIFlightControllerDataType.DJIFlightFailsafeOperation> value = new AtomicReference<>();
        StandInDrone.aircraft().getFlightController().getFlightFailsafeOperation(
                new Answer<DJIFlightControllerDataType.DJIFlightFailsafeOperation>(value));
        return await(value);
    }

    /**
     * Spins with Thread.yield for up to 2000 ms until an Answer fills the reference. A value that
     * never comes returns null, so waitFor conditions simply stay false.
     */
    private static <T> T await(AtomicReference<T> value) {
        long end = System.currentTimeMillis() + 2000;
        while (value.get() == null && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        return value.get();
    }

    private static String text(DjiHudActivity hud, int id) {
        return ((TextView) hud.findViewById(id)).getText().toString();
    }

    /**
     * Walks the tree depth-first looking for a visible TextView with exactly this text. A hidden
     * ViewGroup hides all of its descendants too.
     */
    private static boolean isShown(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (isShown(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Keeps what the stand-in answers on its SDK thread. */
    private static class Answer<T> implements DJIBaseComponent.DJICompletionCallbackWith<T> {
        /**
         * Filled by onSuccess on whatever thread the aircraft calls back on. The AtomicReference
         * makes the value visible to the thread spinning in await.
         */
        private final AtomicReference<T> value;

        Answer(AtomicReference<T> value) {
            this.value = value;
        }

        @Override
        public void onSuccess(T t) {
            value.set(t);
        }

        /**
         * A failure leaves the reference null, so await reports null after its two-second limit.
         */
        @Override
        public void onFailure(DJIError djiError) {
        }
    }
}
