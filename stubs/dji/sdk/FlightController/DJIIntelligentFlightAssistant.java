// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.FlightController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The forward vision system. The stand-in flies in open air: each of its four sectors reads the
 * sensor's range, i.e. no obstacle in sight.
 */
public class DJIIntelligentFlightAssistant {

    public interface VisionDetectionStateUpdatedCallback {
        void onStateUpdated(DJIVisionDetectionState state);
    }

    public static class DJIVisionDetectionState {
        private final List<DJIVisionDetectionSector> detectionSectors;

        DJIVisionDetectionState(List<DJIVisionDetectionSector> detectionSectors) {
            this.detectionSectors = Collections.unmodifiableList(detectionSectors);
        }

        public List<DJIVisionDetectionSector> getDetectionSectors() {
            return detectionSectors;
        }
    }

    public static class DJIVisionDetectionSector {
        private final float obstacleDistanceInMeters;

        DJIVisionDetectionSector(float obstacleDistanceInMeters) {
            this.obstacleDistanceInMeters = obstacleDistanceInMeters;
        }

        public float getObstacleDistanceInMeters() {
            return obstacleDistanceInMeters;
        }
    }

    private static final int SECTOR_COUNT = 4;
    private static final float SENSOR_RANGE_METERS = 15f;

    private volatile VisionDetectionStateUpdatedCallback callback;

    DJIIntelligentFlightAssistant() {
    }

    public void setVisionDetectionStateUpdatedCallback(VisionDetectionStateUpdatedCallback callback) {
        this.callback = callback;
    }

    /** Called by the flight controller on each tick. */
    void onTick() {
        VisionDetectionStateUpdatedCallback current = callback;
        if (current != null) {
            List<DJIVisionDetectionSector> sectors = new ArrayList<>();
            for (int i = 0; i < SECTOR_COUNT; i++) {
                sectors.add(new DJIVisionDetectionSector(SENSOR_RANGE_METERS));
            }
            current.onStateUpdated(new DJIVisionDetectionState(sectors));
        }
    }
}
