/*
 * Tests DroneInfoSmoother's reporting without Robolectric. A delegate set before each test records
 * the change mask of every reported update. Each input comes from info, which sets only latitude,
 * flying state and an empty camera orientation. All tolerances are raised to their maximum and
 * then one setting is lowered, so each test exercises a single field.
 */
package com.torrorio.android.torrorio.drones;

import static org.junit.Assert.assertEquals;

import com.torrorio.android.torrorio.drones.nano.DroneInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DroneInfoSmootherTest {

    private final DroneInfoSmoother smoother = new DroneInfoSmoother();
    private final List<Integer> reported = new ArrayList<>();

    @Before
    public void listen() {
        smoother.setDelegate(new DroneInfoSmoother.Delegate() {
            @Override
            public void onDroneInfoUpdated(DroneInfo newDroneInfo, int changes) {
                reported.add(changes);
            }
        });
    }

    @Test
    public void slowDriftIsReportedOnceItExceedsTheToleranceFromTheLastReport() {
        smoother.setAllTolerancesToMaximum();
        smoother.setPositionTolerance(1);

        smoother.processDroneInfo(info(0, false));
        smoother.processDroneInfo(info(0.6, false));
        smoother.processDroneInfo(info(1.2, false));
        smoother.processDroneInfo(info(1.8, false));

        assertEquals(2, reported.size());
        assertEquals(DroneInfoSmoother.ALL_CHANGED, (int) reported.get(0));
        assertEquals(DroneInfoSmoother.POSITION_CHANGED, (int) reported.get(1));
    }

    @Test
    public void flyingStateChangesOnlyAfterHoldingForTheStabilizationTime() throws InterruptedException {
        smoother.setAllTolerancesToMaximum();
        // Both durations are 100, which the 150 ms sleeps exceed.
        smoother.setIsFlyingStabilizationDurations(100, 100);
        smoother.processDroneInfo(info(0, false));

        smoother.processDroneInfo(info(0, true));
        Thread.sleep(150);
        // A false sample after 150 ms of true breaks the hold, and the next true starts a new one,
        // so only the first report exists so far.
        smoother.processDroneInfo(info(0, false));
        smoother.processDroneInfo(info(0, true));
        assertEquals(1, reported.size());

        Thread.sleep(150);
        // True has now held past the duration since the last sample, so this sample is reported
        // with only IS_FLYING_CHANGED.
        smoother.processDroneInfo(info(0, true));
        assertEquals(2, reported.size());
        assertEquals(DroneInfoSmoother.IS_FLYING_CHANGED, (int) reported.get(1));
    }

    /**
     * cameraOrientation is set to a non-null instance; all other fields keep their defaults.
     */
    private static DroneInfo info(double latitude, boolean flying) {
        DroneInfo info = new DroneInfo();
        info.latitude = latitude;
        info.isFlying = flying;
        info.cameraOrientation = new DroneInfo.Orientation();
        return info;
    }
}
