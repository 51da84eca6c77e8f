// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.MissionManager;

import dji.sdk.Camera.DJICamera;
import dji.sdk.Camera.DJICameraSettingsDef;
import dji.sdk.FlightController.DJIFlightController;
import dji.sdk.FlightController.DJIFlightControllerDataType;
import dji.sdk.Products.DJIAircraft;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIError;

import java.util.ArrayList;
import java.util.List;

/**
 * A flight through 2..99 waypoints (repeated repeatNum more times), doing each waypoint's actions on
 * arrival, then going home and landing. The first waypoint is approached safely: the aircraft
 * climbs (or descends) to its altitude before flying there.
 */
public class DJIWaypointMission extends DJIMission {

    public enum DJIWaypointMissionFinishedAction {
        /**
         * Only GoHome exists in this stub, and fly sends the aircraft home after the last pass
         * whatever finishedAction holds; the SDK also offers NoAction, AutoLand and
         * GoFirstWaypoint.
         */
        GoHome
    }

    public enum DJIWaypointMissionFlightPathMode {
        /**
         * Only Normal exists here; the SDK also has Curved, and this stub's fly never reads
         * flightPathMode.
         */
        Normal
    }

    public enum DJIWaypointMissionGotoWaypointMode {
        /**
         * Only Safely exists here; the SDK also has PointToPoint. Fly always climbs or descends to
         * the first waypoint's altitude, whatever goFirstWaypointMode holds.
         */
        Safely
    }

    public enum DJIWaypointMissionHeadingMode {
        Auto, ControlByRemoteController, TowardPointOfInterest, UsingInitialDirection, UsingWaypointHeading
    }

    public enum DJIWaypointMissionExecState {
        Initializing, Moving, DoingAction, ReturningHome, Finished
    }

    public static class DJIWaypointMissionStatus extends DJIMissionProgressStatus {
        private final DJIWaypointMissionExecState execState;

        DJIWaypointMissionStatus(DJIWaypointMissionExecState execState) {
            super(execState == DJIWaypointMissionExecState.Finished);
            this.execState = execState;
        }

        public DJIWaypointMissionExecState getExecState() {
            return execState;
        }
    }

    private static final int MIN_WAYPOINTS = 2;
    private static final int MAX_WAYPOINTS = 99;
    private static final float MAX_SPEED = 15f;
    private static final double MIN_SPACING = 0.5;
    private static final double ARRIVAL_METERS = 1.0;

    /** m/s. */
    public float autoFlightSpeed = 8f;
    public DJIWaypointMissionFinishedAction finishedAction = DJIWaypointMissionFinishedAction.GoHome;
    public DJIWaypointMissionFlightPathMode flightPathMode = DJIWaypointMissionFlightPathMode.Normal;
    public DJIWaypointMissionGotoWaypointMode goFirstWaypointMode = DJIWaypointMissionGotoWaypointMode.Safely;
    public DJIWaypointMissionHeadingMode headingMode = DJIWaypointMissionHeadingMode.Auto;
    /** m/s, up to 15. */
    public float maxFlightSpeed = MAX_SPEED;
    /** The stand-in's remote controller never loses its signal. */
    public boolean needExitMissionOnRCSignalLost;
    public boolean needRotateGimbalPitch;
    public int repeatNum;

    private final List<DJIWaypoint> waypoints = new ArrayList<>();
    private int target;
    private int pass;
    private boolean atFirstAltitude;
    private boolean doingActions;
    private int actionIndex;
    private int actionRound;
    private double stayLeft;
    private boolean goingHome;
    private double initialYaw = Double.NaN;

    public DJIWaypointMission() {
    }

    public void addWaypoints(List<DJIWaypoint> list) {
        waypoints.addAll(list);
    }

    @Override
    DJIError check() {
        if (waypoints.size() < MIN_WAYPOINTS || waypoints.size() > MAX_WAYPOINTS
                || maxFlightSpeed <= 0 || maxFlightSpeed > MAX_SPEED
                || autoFlightSpeed <= 0 || autoFlightSpeed > maxFlightSpeed
                || finishedAction == null || headingMode == null || repeatNum < 0) {
            return DJIError.COMMON_PARAM_INVALID;
        }
        for (int i = 0; i < waypoints.size(); i++) {
            DJIWaypoint waypoint = waypoints.get(i);
            if (waypoint.altitude < -200 || waypoint.altitude > 500) {
                return DJIError.COMMON_PARAM_INVALID;
            }
            if (i > 0) {
                DJIWaypoint previous = waypoints.get(i - 1);
                double[] leg = offsetMeters(previous.latitude, previous.longitude, waypoint.latitude, waypoint.longitude);
                if (Math.hypot(leg[0], leg[1]) < MIN_SPACING) {
                    return DJIError.COMMON_PARAM_INVALID;
                }
            }
        }
        return null;
    }

    @Override
    int uploadParts() {
        return waypoints.size();
    }

    @Override
    void reset() {
        target = 0;
        pass = 0;
        atFirstAltitude = false;
        doingActions = false;
        goingHome = false;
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
        if (goingHome) {
            return new DJIWaypointMissionStatus(state.isFlying()
                    ? DJIWaypointMissionExecState.ReturningHome : DJIWaypointMissionExecState.Finished);
        }

        DJIWaypoint waypoint = waypoints.get(target);
        if (doingActions) {
            return doActions(aircraft, waypoint, seconds);
        }
        if (needRotateGimbalPitch) {
            aircraft.getGimbal().rotateToPitch(waypoint.gimbalPitch);
        }
        // In the SDK, UsingWaypointHeading and TowardPointOfInterest turn the aircraft toward a
        // waypoint heading or a point of interest. In this stub, every mode except Auto and
        // UsingInitialDirection keeps the current yaw, and no waypoint's turnMode is read.
        double yaw = headingMode == DJIWaypointMissionHeadingMode.Auto ? Double.NaN
                : headingMode == DJIWaypointMissionHeadingMode.UsingInitialDirection ? initialYaw
                : state.getAttitude().yaw;
        if (target == 0 && pass == 0 && !atFirstAltitude) {
            if (Math.abs(position.getAltitude() - waypoint.altitude) > 0.3) {
                flightController.goTo(position.getLatitude(), position.getLongitude(), waypoint.altitude, autoFlightSpeed, yaw);
                return new DJIWaypointMissionStatus(DJIWaypointMissionExecState.Initializing);
            }
            atFirstAltitude = true;
        }
        flightController.goTo(waypoint.latitude, waypoint.longitude, waypoint.altitude, autoFlightSpeed, yaw);
        double[] away = offsetMeters(position.getLatitude(), position.getLongitude(), waypoint.latitude, waypoint.longitude);
        if (Math.hypot(away[0], away[1]) < ARRIVAL_METERS && Math.abs(position.getAltitude() - waypoint.altitude) < 0.3) {
            doingActions = true;
            actionIndex = 0;
            actionRound = 0;
            stayLeft = -1;
        }
        return new DJIWaypointMissionStatus(DJIWaypointMissionExecState.Moving);
    }

    private DJIMissionProgressStatus doActions(DJIAircraft aircraft, DJIWaypoint waypoint, double seconds) {
        if (waypoint.hasAction && actionIndex >= waypoint.actions.size() && ++actionRound < waypoint.actionRepeatTimes) {
            actionIndex = 0;
        }
        if (!waypoint.hasAction || actionIndex >= waypoint.actions.size()) {
            doingActions = false;
            return nextWaypoint(aircraft);
        }
        DJIWaypoint.DJIWaypointAction action = waypoint.actions.get(actionIndex);
        final DJICamera camera = aircraft.getCamera();
        switch (action.actionType) {
            case StartRecord:
                camera.setCameraMode(DJICameraSettingsDef.CameraMode.RecordVideo, new DJIBaseComponent.DJICompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        camera.startRecordVideo(null);
                    }
                });
                actionIndex++;
                break;
            case StopRecord:
                camera.stopRecordVideo(null);
                actionIndex++;
                break;
            case Stay:
                stayLeft = stayLeft < 0 ? action.actionParam / 1000.0 : stayLeft - seconds;
                if (stayLeft <= 0) {
                    stayLeft = -1;
                    actionIndex++;
                }
                break;
        }
        return new DJIWaypointMissionStatus(DJIWaypointMissionExecState.DoingAction);
    }

    private DJIMissionProgressStatus nextWaypoint(DJIAircraft aircraft) {
        target++;
        if (target < waypoints.size()) {
            return new DJIWaypointMissionStatus(DJIWaypointMissionExecState.Moving);
        }
        if (++pass <= repeatNum) {
            target = 0;
            return new DJIWaypointMissionStatus(DJIWaypointMissionExecState.Moving);
        }
        target = waypoints.size() - 1;
        goingHome = true;
        aircraft.getFlightController().goHome(null);
        return new DJIWaypointMissionStatus(DJIWaypointMissionExecState.ReturningHome);
    }
}
