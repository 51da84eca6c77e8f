// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.MissionManager;

import dji.sdk.Products.DJIAircraft;
import dji.sdk.base.DJIError;

/**
 * A mission that the mission manager uploads to the aircraft and then flies, tick by tick.
 */
public abstract class DJIMission {

    public interface DJIMissionProgressHandler {
        void onProgress(DJIProgressType type, float progress);
    }

    public enum DJIProgressType {
        Upload
    }

    /** Base of the progress statuses that the mission manager reports while a mission flies. */
    public static class DJIMissionProgressStatus {
        private final boolean finished;

        DJIMissionProgressStatus(boolean finished) {
            this.finished = finished;
        }

        boolean isFinished() {
            return finished;
        }
    }

    private static final double METERS_PER_DEGREE = 111320.0;

    DJIMission() {
    }

    /** Null when the mission is within the SDK's limits, else why not. */
    abstract DJIError check();

    /** Number of parts uploaded one by one (waypoints, or the whole mission). */
    abstract int uploadParts();

    /** Gets ready to fly from the start. */
    abstract void reset();

    /** Flies the aircraft for one tick and tells how the mission stands. */
    abstract DJIMissionProgressStatus fly(DJIAircraft aircraft, double seconds);

    /** Metres north and east from one point to another (flat earth, fine over a few km). */
    static double[] offsetMeters(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        return new double[] {
                (toLatitude - fromLatitude) * METERS_PER_DEGREE,
                (toLongitude - fromLongitude) * METERS_PER_DEGREE * Math.cos(Math.toRadians(fromLatitude))};
    }

    /** The point at a distance and bearing (degrees clockwise from north) from another: {lat, lon}. */
    static double[] moveMeters(double latitude, double longitude, double distance, double bearing) {
        double north = distance * Math.cos(Math.toRadians(bearing));
        double east = distance * Math.sin(Math.toRadians(bearing));
        return new double[] {
                latitude + north / METERS_PER_DEGREE,
                longitude + east / (METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude)))};
    }
}
