// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.MissionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * One waypoint of a waypoint mission, with the actions done on reaching it (when hasAction).
 */
public class DJIWaypoint {

    public enum DJIWaypointTurnMode {
        Clockwise, CounterClockwise
    }

    public enum DJIWaypointActionType {
        /** Switches the camera to video and starts recording. */
        StartRecord,
        StopRecord,
        /** Hovers for actionParam milliseconds. */
        Stay
    }

    public static class DJIWaypointAction {
        final DJIWaypointActionType actionType;
        final int actionParam;

        public DJIWaypointAction(DJIWaypointActionType actionType, int actionParam) {
            this.actionType = actionType;
            this.actionParam = actionParam;
        }
    }

    public boolean hasAction;
    /** Camera pitch at this waypoint, degrees (-90 = straight down); see needRotateGimbalPitch. */
    public float gimbalPitch;
    /** Which way the aircraft turns toward its next heading; the stand-in turns the shorter way. */
    public DJIWaypointTurnMode turnMode = DJIWaypointTurnMode.Clockwise;
    /** How many times the action list runs. */
    public int actionRepeatTimes = 1;
    public int actionTimeoutInSeconds = 60;

    final double latitude;
    final double longitude;
    /** Metres above the take-off point. */
    final float altitude;
    final List<DJIWaypointAction> actions = new ArrayList<>();

    public DJIWaypoint(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public boolean addAction(DJIWaypointAction action) {
        return action != null && actions.add(action);
    }
}
