/*
 * Runs DjiHudActivity against the replacement server and the StandInDrone aircraft. The server
 * starts once for the class, with zero elevation around home and the seeded building. Before each
 * test the aircraft is connected and the HUD set up, then awaited until it has loaded data,
 * received drone info and shows zero altitude. One test starts an orbit from the building's card
 * and stops it, expecting a hover. The other flies beside the wall and expects the top warning.
 * After each test the HUD is destroyed, any mission stopped and the aircraft replaced.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.drones.autoflight.AutoFlightManagerFactory;

import dji.sdk.FlightController.DJIFlightControllerDataType;
import dji.sdk.MissionManager.DJIMissionManager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.ReplacementServer;
import server.Store;

/**
 * Flying the stand-in aircraft by a 20 m building 30 to 50 m north of its take-off point, with the
 * server's building and elevation tiles: the orbit auto-flight picked on the building's card, and
 * the obstruction warning when the aircraft hovers by its wall.
 */
@RunWith(RobolectricTestRunner.class)
public class DjiFlightNearBuildingTest {

    private static final double HOME_LATITUDE = 37.592127;
    private static final double HOME_LONGITUDE = -122.366913;
    /**
     * One degree of latitude is taken as 111320 m.
     */
    private static final double DEGREES_PER_METRE = 1 / 111320.0;

    /**
     * Static, so the class-level setup can pass the seeded id to the tests.
     */
    private static String buildingId;

    private ActivityController<DjiHudActivity> hudController;

    @BeforeClass
    public static void startServer() {
        ReplacementServer.start();
        // A 0.01-degree square of ground and cover 0 around home, so the building is the only
        // thing above the ground there.
        Store.seedElevation(HOME_LATITUDE - 0.005, HOME_LONGITUDE - 0.005, HOME_LATITUDE + 0.005, HOME_LONGITUDE + 0.005, 0, 0);
        // A 20 by 20 m footprint, 30 to 50 m north and 10 m either side of home, 20 high.
        buildingId = Store.seedBuilding("Pier Tower", 20, corner(30, -10), corner(30, 10), corner(50, 10), corner(50, -10));
    }

    @AfterClass
    public static void stopServer() {
        ReplacementServer.stop();
    }

    @Before
    public void openHud() {
        // Every media source gets a 500 ms duration and no preparation delay under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The aircraft is connected before the activity is built.
        StandInDrone.connect();
        hudController = Robolectric.buildActivity(DjiHudActivity.class).setup();
        final DjiHudActivity hud = hudController.get();
        waitFor("the HUD's buildings and elevation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The HUD is ready once it has a data load time and drone info, and its altitude
                // field shows the text for a distance of 0.
                return hud.flightStatusData.lastDataLoadTime != null && hud.mostRecentDroneInfo != null
                        && Config.getInstance().distanceText(0).equals(
                        ((TextView) hud.findViewById(R.id.dji_telemetry_panel_altitude2)).getText().toString());
            }
        });
    }

    @After
    public void landDrone() {
        // The activity is torn down before the mission is stopped and the aircraft replaced.
        hudController.pause().stop().destroy();
        // The aircraft is left in the air: a new one, landed at home, takes its place.
        DJIMissionManager.getInstance().stopMissionExecution(null);
        StandInDrone.replace();
    }

    @Test
    public void orbitFromBuildingCardFliesHotPointMissionUntilStop() throws InterruptedException {
        final DjiHudActivity hud = hudController.get();

        // Touching the sprite by the seeded building id opens that building's card.
        hud.spriteManager.touchSprite(buildingId);
        waitForShown(hud, R.id.hud_panel_sprite_panel, "the building's card");
        assertEquals("Pier Tower", ((TextView) hud.findViewById(R.id.hud_panel_sprite_panel_title)).getText().toString());
        hud.findViewById(R.id.hud_panel_sprite_panel_autofly_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The Start button is looked up in the latest alert dialog, the auto-flight setup.
        final Button start = (Button) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.auto_flight_setup_panel_start_flight);
        waitFor("the flight path checked clear of the building", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Start counts as ready only when it is enabled and shows the auto_flight_start
                // text.
                return start.isEnabled() && start.getText().toString().equals(hud.getString(R.string.auto_flight_start));
            }
        });
        start.performClick();
        // The confirmation dialog opened by Start is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the aircraft flying the orbit", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A mission must be executing and the aircraft flying more than 10 m above
                // take-off.
                return AutoFlightManagerFactory.getInstance().getAutoFlightManager().getExecutingFlightMission() != null
                        && hud.mostRecentDroneInfo.isFlying && hud.mostRecentDroneInfo.altitudeFromTakeoff > 10;
            }
        });
        waitForShown(hud, R.id.hud_panel_autofly_panel, "the auto-flight card");

        // This button on the auto-flight card stops the mission.
        hud.findViewById(R.id.hud_panel_autofly_panel_button).performClick();

        waitFor("the mission to stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AutoFlightManagerFactory.getInstance().getAutoFlightManager().getExecutingFlightMission() == null;
            }
        });
        waitForShown(hud, R.id.hud_panel_sprite_panel, "the building's card back");
        // Two states 1 s apart must agree within 0.5 m of altitude and 1e-5 degrees, about 1.1 m
        // of latitude, showing the aircraft hovers rather than landing or flying on.
        DJIFlightControllerDataType.DJIFlightControllerCurrentState stopped = aircraftState();
        Thread.sleep(1000);
        DJIFlightControllerDataType.DJIFlightControllerCurrentState hovering = aircraftState();
        assertTrue(hovering.isFlying());
        assertEquals(stopped.getAircraftLocation().getAltitude(), hovering.getAircraftLocation().getAltitude(), 0.5);
        assertEquals(stopped.getAircraftLocation().getLatitude(), hovering.getAircraftLocation().getLatitude(), 1e-5);
        assertEquals(stopped.getAircraftLocation().getLongitude(), hovering.getAircraftLocation().getLongitude(), 1e-5);
    }

    @Test
    public void hoveringByTheWallWarnsOfTheObstructionAhead() throws InterruptedException {
        final DjiHudActivity hud = hudController.get();
        final View topWarning = hud.findViewById(R.id.top_warning);
        // The warning must be hidden before the aircraft moves.
        assertEquals(View.GONE, topWarning.getVisibility());

        // The pilot flies north and stops 3 m short of the wall, 10 m up.
        double[] byTheWall = corner(27, 0);
        // byTheWall is 27 m north, 3 m short of the footprint's south edge at 30 m.
        StandInDrone.aircraft().getFlightController().goTo(byTheWall[0], byTheWall[1], 10, 5, Double.NaN);
        waitFor("the aircraft hovering by the wall", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DJIFlightControllerDataType.DJIFlightControllerCurrentState state = aircraftState();
                // Arrival is taken as zero X velocity at more than 9.9 m.
                return state.getVelocityX() == 0 && state.getAircraftLocation().getAltitude() > 9.9;
            }
        });
        // The aircraft holds by the wall for half a second before the warning is awaited.
        Thread.sleep(500);

        waitFor("the obstruction warning ahead", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return topWarning.getVisibility() == View.VISIBLE;
            }
        });
    }

    private static DJIFlightControllerDataType.DJIFlightControllerCurrentState aircraftState() {
        return StandInDrone.aircraft().getFlightController().getCurrentState();
    }

    /** Lets the HUD's animations run until the view is shown. */
    private static void waitForShown(final DjiHudActivity hud, final int id, String what) {
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll moves the main looper's clock on by 100 ms so animations advance. A
                // panel alpha of 1 means the fade has finished.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return hud.findViewById(id).getVisibility() == View.VISIBLE && hud.findViewById(R.id.hud_panel).getAlpha() == 1;
            }
        });
    }

    /** {latitude, longitude} of a point the given metres north and east of the take-off point. */
    private static double[] corner(double north, double east) {
        // Longitude degrees are divided by cos(latitude) because meridians converge. For example,
        // 30 m north adds 30 / 111320 ≈ 0.000269 degrees, and 10 m east adds 10 / 111320 /
        // cos(37.59°) ≈ 0.0000898 / 0.7925 ≈ 0.000113 degrees.
        return new double[] {HOME_LATITUDE + north * DEGREES_PER_METRE,
                HOME_LONGITUDE + east * DEGREES_PER_METRE / Math.cos(Math.toRadians(HOME_LATITUDE))};
    }
}
