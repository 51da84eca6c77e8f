// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.FlightController;

import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIError;

/**
 * The flight controller, which also flies the stand-in aircraft. It starts landed at the home point
 * (37.592127, -122.366913, the app's default location) with 12 GPS satellites. On each tick it
 * moves the aircraft toward its current target (take-off, climb, cruise, turn, land) and reports the
 * new state to the system-state callback.
 */
public class DJIFlightController extends DJIBaseComponent {

    private static final double HOME_LATITUDE = 37.592127;
    private static final double HOME_LONGITUDE = -122.366913;
    private static final double METERS_PER_DEGREE = 111320.0;
    private static final double CLIMB_SPEED = 5.0;
    private static final double DESCENT_SPEED = 3.0;
    private static final double TURN_RATE = 90.0;
    private static final double GO_HOME_SPEED = 10.0;
    private static final float MIN_GO_HOME_ALTITUDE = 20f;

    private final DJIFlightLimitation flightLimitation = new DJIFlightLimitation();
    private final DJIIntelligentFlightAssistant intelligentFlightAssistant = new DJIIntelligentFlightAssistant();
    private final DJICompass compass = new DJICompass();
    private volatile DJIFlightControllerDelegate.FlightControllerUpdateSystemStateCallback systemStateCallback;

    // Flight state, guarded by this.
    private int satelliteCount = 12;
    private double latitude = HOME_LATITUDE;
    private double longitude = HOME_LONGITUDE;
    private double altitude;
    private double yaw;
    private double pitch;
    private double roll;
    private double velocityNorth;
    private double velocityEast;
    private double velocityDown;
    private boolean flying;
    private boolean hasTarget;
    private double targetLatitude;
    private double targetLongitude;
    private double targetAltitude;
    private double targetSpeed;
    private double targetYaw = Double.NaN;
    private boolean goingHome;
    private double goHomeCruiseAltitude;
    private float goHomeAltitude = 30f;
    private DJIFlightControllerDataType.DJIFlightFailsafeOperation failsafeOperation =
            DJIFlightControllerDataType.DJIFlightFailsafeOperation.GoHome;

    /** Stand-in: made by the aircraft. */
    public DJIFlightController() {
    }

    public void setUpdateSystemStateCallback(DJIFlightControllerDelegate.FlightControllerUpdateSystemStateCallback callback) {
        systemStateCallback = callback;
    }

    public DJIIntelligentFlightAssistant getIntelligentFlightAssistant() {
        return intelligentFlightAssistant;
    }

    public DJICompass getCompass() {
        return compass;
    }

    public DJIFlightLimitation getFlightLimitation() {
        return flightLimitation;
    }

    public void getGoHomeAltitude(DJICompletionCallbackWith<Float> callback) {
        float value;
        synchronized (this) {
            value = goHomeAltitude;
        }
        respond(callback, value, null);
    }

    /** Accepts 20 m up to the maximum flight height. */
    public void setGoHomeAltitude(float altitude, DJICompletionCallback callback) {
        DJIError error = null;
        synchronized (this) {
            if (altitude >= MIN_GO_HOME_ALTITUDE && altitude <= flightLimitation.maxFlightHeight()) {
                goHomeAltitude = altitude;
            } else {
                error = DJIError.COMMON_PARAM_INVALID;
            }
        }
        respond(callback, error);
    }

    public void getFlightFailsafeOperation(DJICompletionCallbackWith<DJIFlightControllerDataType.DJIFlightFailsafeOperation> callback) {
        DJIFlightControllerDataType.DJIFlightFailsafeOperation value;
        synchronized (this) {
            value = failsafeOperation;
        }
        respond(callback, value, null);
    }

    public void setFlightFailsafeOperation(DJIFlightControllerDataType.DJIFlightFailsafeOperation operation, DJICompletionCallback callback) {
        if (operation == null) {
            respond(callback, DJIError.COMMON_PARAM_INVALID);
            return;
        }
        synchronized (this) {
            failsafeOperation = operation;
        }
        respond(callback, null);
    }

    // Stand-in (not SDK API): used by the other stand-in components and by the mission manager.

    /** The current state, as the system-state callback reports it. */
    public synchronized DJIFlightControllerDataType.DJIFlightControllerCurrentState getCurrentState() {
        return new DJIFlightControllerDataType.DJIFlightControllerCurrentState(
                new DJIFlightControllerDataType.DJILocationCoordinate3D(latitude, longitude, (float) altitude),
                new DJIFlightControllerDataType.DJILocationCoordinate2D(HOME_LATITUDE, HOME_LONGITUDE),
                new DJIFlightControllerDataType.DJIAttitude(pitch, roll, yaw),
                (float) velocityNorth, (float) velocityEast, (float) velocityDown,
                satelliteCount, flying, goingHome,
                flying && altitude >= flightLimitation.maxFlightHeight() - 0.5,
                Math.round(goHomeAltitude));
    }

    /** Stand-in (not SDK API): the number of GPS satellites in view, 12 at first. */
    public synchronized void setSatelliteCount(int count) {
        satelliteCount = count;
    }

    /**
     * Flies to a point (altitude above the take-off point, capped at the maximum height) at up to
     * speed m/s and holds there; takes off first when landed and the altitude is above ground.
     * A NaN yaw turns the aircraft along its track. Cancels going home.
     */
    public synchronized void goTo(double latitude, double longitude, double altitude, double speed, double yaw) {
        goingHome = false;
        setTarget(latitude, longitude, altitude, speed, yaw);
    }

    /** Climbs to the go-home altitude, flies home and lands there. Fails when not flying. */
    public void goHome(DJICompletionCallback callback) {
        DJIError error = null;
        synchronized (this) {
            if (!flying) {
                error = DJIError.COMMON_EXECUTION_FAILED;
            } else {
                goingHome = true;
                goHomeCruiseAltitude = Math.min(Math.max(altitude, goHomeAltitude), flightLimitation.maxFlightHeight());
            }
        }
        respond(callback, error);
    }

    @Override
    protected void onTick(double seconds) {
        DJIFlightControllerDataType.DJIFlightControllerCurrentState state;
        synchronized (this) {
            step(seconds);
            state = getCurrentState();
        }
        DJIFlightControllerDelegate.FlightControllerUpdateSystemStateCallback callback = systemStateCallback;
        if (callback != null) {
            callback.onResult(state);
        }
        intelligentFlightAssistant.onTick();
    }

    private void setTarget(double latitude, double longitude, double altitude, double speed, double yaw) {
        hasTarget = true;
        targetLatitude = latitude;
        targetLongitude = longitude;
        targetAltitude = Math.max(0, altitude);
        targetSpeed = Math.max(0, speed);
        targetYaw = yaw;
    }

    private void step(double dt) {
        if (goingHome) {
            double distanceHome = horizontalDistance(HOME_LATITUDE, HOME_LONGITUDE);
            if (distanceHome > 1.0 && altitude < goHomeCruiseAltitude - 0.5) {
                setTarget(latitude, longitude, goHomeCruiseAltitude, GO_HOME_SPEED, Double.NaN);
            } else if (distanceHome > 1.0) {
                setTarget(HOME_LATITUDE, HOME_LONGITUDE, goHomeCruiseAltitude, GO_HOME_SPEED, Double.NaN);
            } else {
                setTarget(HOME_LATITUDE, HOME_LONGITUDE, 0, GO_HOME_SPEED, Double.NaN);
            }
        }

        double north = 0;
        double east = 0;
        double up = 0;
        if (hasTarget) {
            double goalAltitude = Math.min(targetAltitude, flightLimitation.maxFlightHeight());
            if (!flying && goalAltitude > 0.3) {
                flying = true;
            }
            if (flying) {
                up = clamp((goalAltitude - altitude) / dt, -DESCENT_SPEED, CLIMB_SPEED);
                // Leaves the ground vertically before moving off.
                if (altitude >= Math.min(goalAltitude, 2.0) - 0.1) {
                    double cosLatitude = Math.cos(Math.toRadians(latitude));
                    double dNorth = (targetLatitude - latitude) * METERS_PER_DEGREE;
                    double dEast = (targetLongitude - longitude) * METERS_PER_DEGREE * cosLatitude;
                    double distance = Math.hypot(dNorth, dEast);
                    if (distance > 0.01) {
                        double speed = Math.min(targetSpeed, distance / dt);
                        north = dNorth / distance * speed;
                        east = dEast / distance * speed;
                    }
                }
                double desiredYaw = !Double.isNaN(targetYaw) ? targetYaw
                        : Math.hypot(north, east) > 0.5 ? Math.toDegrees(Math.atan2(east, north)) : yaw;
                yaw = normalizeDegrees(yaw + clamp(normalizeDegrees(desiredYaw - yaw), -TURN_RATE * dt, TURN_RATE * dt));
            }
        }

        altitude = Math.max(0, altitude + up * dt);
        latitude += north * dt / METERS_PER_DEGREE;
        longitude += east * dt / (METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude)));
        if (flying && hasTarget && altitude <= 0 && targetAltitude <= 0) {
            // Touched down: motors stop.
            flying = false;
            hasTarget = false;
            goingHome = false;
            up = 0;
        }

        velocityNorth = north;
        velocityEast = east;
        velocityDown = -up;
        double yawRadians = Math.toRadians(yaw);
        double forward = north * Math.cos(yawRadians) + east * Math.sin(yawRadians);
        double right = -north * Math.sin(yawRadians) + east * Math.cos(yawRadians);
        pitch = clamp(-2.0 * forward, -25, 25);
        roll = clamp(2.0 * right, -25, 25);
    }

    private double horizontalDistance(double toLatitude, double toLongitude) {
        double dNorth = (toLatitude - latitude) * METERS_PER_DEGREE;
        double dEast = (toLongitude - longitude) * METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude));
        return Math.hypot(dNorth, dEast);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double normalizeDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d > 180) {
            d -= 360;
        } else if (d < -180) {
            d += 360;
        }
        return d;
    }
}
