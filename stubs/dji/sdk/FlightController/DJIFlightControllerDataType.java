// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.FlightController;

/**
 * Data types of the flight controller.
 */
public class DJIFlightControllerDataType {

    private DJIFlightControllerDataType() {
    }

    public enum DJIFlightControllerNoFlyStatus {
        FlyNormally(0),
        TakeOffProhibited(1),
        ForceAutoLanding(2),
        ReachMaxFlyingHeight(3),
        ReachMaxFlyingDistance(4);

        private final int value;

        DJIFlightControllerNoFlyStatus(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /** What the aircraft does when it loses the remote controller's signal. */
    public enum DJIFlightFailsafeOperation {
        Hover,
        Landing,
        GoHome
    }

    public static class DJILocationCoordinate2D {
        private final double latitude;
        private final double longitude;

        DJILocationCoordinate2D(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    /** Latitude and longitude in degrees, altitude in metres above the take-off point. */
    public static class DJILocationCoordinate3D extends DJILocationCoordinate2D {
        private final float altitude;

        DJILocationCoordinate3D(double latitude, double longitude, float altitude) {
            super(latitude, longitude);
            this.altitude = altitude;
        }

        public float getAltitude() {
            return altitude;
        }
    }

    /** Aircraft attitude in degrees; yaw is the heading from north, -180..180. */
    public static class DJIAttitude {
        public final double pitch;
        public final double roll;
        public final double yaw;

        DJIAttitude(double pitch, double roll, double yaw) {
            this.pitch = pitch;
            this.roll = roll;
            this.yaw = yaw;
        }
    }

    /**
     * One snapshot of the flight controller. Velocities are in m/s in the north-east-down frame
     * (X north, Y east, Z down).
     */
    public static class DJIFlightControllerCurrentState {
        private final DJILocationCoordinate3D aircraftLocation;
        private final DJILocationCoordinate2D homeLocation;
        private final DJIAttitude attitude;
        private final float velocityX;
        private final float velocityY;
        private final float velocityZ;
        private final int satelliteCount;
        private final boolean flying;
        private final boolean goingHome;
        private final boolean reachLimitedHeight;
        private final int goHomeHeight;

        DJIFlightControllerCurrentState(DJILocationCoordinate3D aircraftLocation, DJILocationCoordinate2D homeLocation,
                                        DJIAttitude attitude, float velocityX, float velocityY, float velocityZ,
                                        int satelliteCount, boolean flying, boolean goingHome,
                                        boolean reachLimitedHeight, int goHomeHeight) {
            this.aircraftLocation = aircraftLocation;
            this.homeLocation = homeLocation;
            this.attitude = attitude;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            this.velocityZ = velocityZ;
            this.satelliteCount = satelliteCount;
            this.flying = flying;
            this.goingHome = goingHome;
            this.reachLimitedHeight = reachLimitedHeight;
            this.goHomeHeight = goHomeHeight;
        }

        public DJILocationCoordinate3D getAircraftLocation() {
            return aircraftLocation;
        }

        /** The stand-in flies far from any no-fly zone. */
        public DJIFlightControllerNoFlyStatus getNoFlyStatus() {
            return DJIFlightControllerNoFlyStatus.FlyNormally;
        }

        public DJIAttitude getAttitude() {
            return attitude;
        }

        public float getVelocityX() {
            return velocityX;
        }

        public float getVelocityY() {
            return velocityY;
        }

        public float getVelocityZ() {
            return velocityZ;
        }

        public DJILocationCoordinate2D getHomeLocation() {
            return homeLocation;
        }

        /** The home point is the take-off point, the zero of the aircraft's altitude. */
        public float getHomePointAltitude() {
            return 0f;
        }

        public int getSatelliteCount() {
            return satelliteCount;
        }

        public boolean isFlying() {
            return flying;
        }

        public boolean isFailsafe() {
            return false;
        }

        public boolean isReachLimitedHeight() {
            return reachLimitedHeight;
        }

        public boolean isIMUPreheating() {
            return false;
        }

        public boolean isGoingHome() {
            return goingHome;
        }

        public int getGoHomeHeight() {
            return goHomeHeight;
        }
    }
}
