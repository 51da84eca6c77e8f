// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.MissionManager;

import dji.sdk.FlightController.DJIFlightController;
import dji.sdk.FlightController.DJIFlightControllerDataType;
import dji.sdk.Products.DJIAircraft;
import dji.sdk.base.DJIError;

/**
 * An orbit around a point (radius 5..500 m, altitude 5..500 m). The aircraft first flies to the
 * nearest point of the circle at the orbit's altitude, then circles until the mission is stopped.
 */
public class DJIHotPointMission extends DJIMission {

    public enum DJIHotPointHeading {
        TowardsHotPoint, AwayFromHotPoint, AlongCircleLookingForwards, AlongCircleLookingBackwards,
        ControlledByRemoteController, UsingInitialHeading
    }

    /**
     * Only Nearest exists in this stub, while the SDK's start-point enum also offers North, South,
     * West and East; fly always enters the circle at the point nearest the aircraft, so startPoint
     * has no effect here.
     */
    public enum DJIHotPointStartPoint {
        Nearest
    }

    public enum DJIHotPointMissionExecutionState {
        Initializing, Moving
    }

    public static class DJIHotPointMissionStatus extends DJIMissionProgressStatus {
        private final DJIHotPointMissionExecutionState executionState;

        DJIHotPointMissionStatus(DJIHotPointMissionExecutionState executionState) {
            super(false);
            this.executionState = executionState;
        }

        public DJIHotPointMissionExecutionState getExecutionState() {
            return executionState;
        }
    }

    private static final double MIN_RADIUS = 5;
    private static final double MAX_RADIUS = 500;
    private static final double MIN_ALTITUDE = 5;
    private static final double MAX_ALTITUDE = 500;
    private static final double MAX_SPEED = 10;
    private static final double MAX_ANGULAR_VELOCITY = 30;
    private static final double APPROACH_SPEED = 10;

    /** Metres above the take-off point. */
    public double altitude;
    /** Degrees per second along the circle. */
    public float angularVelocity;
    public DJIHotPointHeading heading = DJIHotPointHeading.TowardsHotPoint;
    public boolean isClockwise = true;
    /** Metres. */
    public double radius;
    public DJIHotPointStartPoint startPoint = DJIHotPointStartPoint.Nearest;

    private final double latitude;
    private final double longitude;
    private boolean circling;
    private double bearing;
    private double initialYaw = Double.NaN;

    public DJIHotPointMission(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** Fastest orbit, in degrees per second, for a radius: 10 m/s along the circle, at most 30 deg/s. */
    public static float maxAngularVelocityForRadius(double radius) {
        return (float) Math.min(MAX_ANGULAR_VELOCITY, Math.toDegrees(MAX_SPEED / radius));
    }

    @Override
    DJIError check() {
        boolean valid = radius >= MIN_RADIUS && radius <= MAX_RADIUS
                && altitude >= MIN_ALTITUDE && altitude <= MAX_ALTITUDE
                && angularVelocity > 0 && angularVelocity <= maxAngularVelocityForRadius(radius) + 1e-4
                && heading != null && startPoint != null
                && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
        return valid ? null : DJIError.COMMON_PARAM_INVALID;
    }

    @Override
    int uploadParts() {
        return 1;
    }

    @Override
    void reset() {
        circling = false;
        initialYaw = Double.NaN;
    }

    @Override
    DJIMissionProgressStatus fly(DJIAircraft aircraft, double seconds) {
        DJIFlightController flightController = aircraft.getFlightController();
        DJIFlightControllerDataType.DJIFlightControllerCurrentState state = flightController.getCurrentState();
        DJIFlightControllerDataType.DJILocationCoordinate3D position = state.getAircraftLocation();
        if (Double.isNaN(initialYaw)) {
            initialYaw = state.getAttitude().yaw;
        }
        if (!circling) {
            double[] offset = offsetMeters(latitude, longitude, position.getLatitude(), position.getLongitude());
            bearing = Math.hypot(offset[0], offset[1]) < 0.1 ? 0 : Math.toDegrees(Math.atan2(offset[1], offset[0]));
            double[] entry = moveMeters(latitude, longitude, radius, bearing);
            double[] toEntry = offsetMeters(position.getLatitude(), position.getLongitude(), entry[0], entry[1]);
            if (Math.hypot(toEntry[0], toEntry[1]) < 1.0 && Math.abs(position.getAltitude() - altitude) < 0.5) {
                circling = true;
            } else {
                flightController.goTo(entry[0], entry[1], altitude, APPROACH_SPEED, Double.NaN);
                return new DJIHotPointMissionStatus(DJIHotPointMissionExecutionState.Initializing);
            }
        }
        bearing += (isClockwise ? 1 : -1) * angularVelocity * seconds;
        double[] next = moveMeters(latitude, longitude, radius, bearing);
        double speed = radius * Math.toRadians(angularVelocity) * 1.2 + 0.5;
        flightController.goTo(next[0], next[1], altitude, speed, yaw(state));
        return new DJIHotPointMissionStatus(DJIHotPointMissionExecutionState.Moving);
    }

    private double yaw(DJIFlightControllerDataType.DJIFlightControllerCurrentState state) {
        double forwards = bearing + (isClockwise ? 90 : -90);
        switch (heading) {
            case TowardsHotPoint:
                return bearing + 180;
            case AwayFromHotPoint:
                return bearing;
            case AlongCircleLookingForwards:
                return forwards;
            case AlongCircleLookingBackwards:
                return forwards + 180;
            case UsingInitialHeading:
                return initialYaw;
            default:
                // Nobody holds the remote controller: the heading stays as it is.
                return state.getAttitude().yaw;
        }
    }
}
