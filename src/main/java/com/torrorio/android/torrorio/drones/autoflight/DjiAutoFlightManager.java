/*
 * Turns app flight missions into DJI SDK missions and runs them through the shared
 * DJIMissionManager singleton. startMission builds the SDK mission with the nested visitor, asks
 * the manager to prepare it, and requests execution only after preparation succeeds. Orbital
 * missions become hot-point missions and Hivemaggle missions become waypoint missions with turn
 * directions and recording actions. The executing mission is held in currentMission from a
 * successful start until a successful stop. Listeners registered through addListener hear about
 * every start and stop, while the listener passed to each start or stop call hears only about that
 * call.
 */
package com.torrorio.android.torrorio.drones.autoflight;

import com.torrorio.android.torrorio.data.hivemaggle.HivemaggleQuadrant;
import com.torrorio.android.torrorio.utils.DistanceUnit;
import com.torrorio.hive.Location;
import com.torrorio.hive.Location3D;

import dji.sdk.MissionManager.DJIHotPointMission;
import dji.sdk.MissionManager.DJIMission;
import dji.sdk.MissionManager.DJIMissionManager;
import dji.sdk.MissionManager.DJIWaypoint;
import dji.sdk.MissionManager.DJIWaypointMission;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIError;

import java.util.ArrayList;
import java.util.List;

public class DjiAutoFlightManager implements AutoFlightManager {

    private static final String TAG = "DjiAutoFlightManager";

    private final DJIMissionManager djiMissionManager;
    /**
     * Registered listeners receive start and stop events from every call, in addition to the
     * per-call listener passed to startMission or stopMission.
     */
    private ListenerCollection listenerCollection = new ListenerCollection();
    /**
     * Set only inside the execution-start success callback and cleared only inside the stop
     * success callback, so it stays null while a mission is still being prepared.
     */
    private FlightMission currentMission;

    public DjiAutoFlightManager() {
        djiMissionManager = DJIMissionManager.getInstance();
        // The mission manager is a singleton, so this callback receives status for whatever
        // mission it runs; the status object is told apart by its hot-point or waypoint status
        // type.
        djiMissionManager.setMissionProgressStatusCallback(new DJIMissionManager.MissionProgressStatusCallback() {
            @Override
            public void missionProgressStatus(DJIMission.DJIMissionProgressStatus djiMissionProgressStatus) {
                // Check which type of mission is currently executing:
                if (djiMissionProgressStatus instanceof DJIHotPointMission.DJIHotPointMissionStatus) {
                    DJIHotPointMission.DJIHotPointMissionStatus hotPointStatus =
                            (DJIHotPointMission.DJIHotPointMissionStatus) djiMissionProgressStatus;

                    switch (hotPointStatus.getExecutionState()) {
                        default:
                            break;
                    }
                } else if (djiMissionProgressStatus instanceof DJIWaypointMission.DJIWaypointMissionStatus) {
                    DJIWaypointMission.DJIWaypointMissionStatus waypointStatus =
                            (DJIWaypointMission.DJIWaypointMissionStatus) djiMissionProgressStatus;

                    switch (waypointStatus.getExecState()) {
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    public double getMaxAutoFlightSpeed() {
        // Waypoint missions built below also write 15 into maxFlightSpeed, so the two values
        // should be changed together.
        return 15;
    }

    /**
     * {@inheritDoc}
     */
    public double getSkywardGimbalPitchMax() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public double getGroundwardGimbalPitchMax() {
        // Together with getSkywardGimbalPitchMax this gives a pitch range running from 0 down to
        // -90.
        return -90;
    }

    /**
     * {@inheritDoc}
     */
    public double getMinimumTimeToOrbit(OrbitalFlightPath orbitalFlightPath) {
        // A full orbit is 360 degrees at the highest rate the SDK allows for this radius; for
        // example, a rate of 20 gives 18, and a zero rate gives positive infinity in double
        // arithmetic.
        final double maxAngularVelocity = DJIHotPointMission.maxAngularVelocityForRadius(orbitalFlightPath.getRadius());
        return 360 / maxAngularVelocity;
    }

    /**
     * {@inheritDoc}
     */
    public double getOrbitalMinimumRadius() {
        // Together with getOrbitalMaximumRadius this gives an orbit radius range from 5 to 500.
        return 5;
    }

    /**
     * {@inheritDoc}
     */
    public double getOrbitalMaximumRadius() {
        return 500;
    }

    /**
     * {@inheritDoc}
     */
    public void startMission(final FlightMission flightMission, final StartMissionListener listener) {
        // When the manager is disconnected, the error reaches the listener right away and the SDK
        // is never called.
        if (!djiMissionManager.isConnected()) {
            listener.onAutoFlightManagerStartMissionError("Mission Manager is not connected.");
        } else {
            // Builds a fresh SDK mission on each call, either a hot-point or a waypoint mission
            // depending on the FlightMission subtype.
            DjiMissionConstructor djiMissionConstructor = new DjiMissionConstructor(flightMission);
            DJIMission djiMission = djiMissionConstructor.construct();
            djiMissionManager.prepareMission(djiMission, new DJIMission.DJIMissionProgressHandler() {
                @Override
                public void onProgress(DJIMission.DJIProgressType djiProgressType, float v) {
                    // The SDK reports a fraction from 0 to 1, which is scaled and truncated to a
                    // count out of 100; for example, 0.456 becomes 45.
                    long progress = (long) (100 * v);
                    listener.onAutoFlightManagerStartMissionPreparationProgress(progress, 100);
                }
            }, new DJIBaseComponent.DJICompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    // Preparation completion is reported and execution starts only when djiError
                    // is null.
                    if (djiError != null) {
                        // Returning here means execution is never requested for a mission that
                        // failed to prepare.
                        listener.onAutoFlightManagerStartMissionError("Unable to prepare mission.");
                        return;
                    }
                    // Preparation completion is reported before execution is requested, so the
                    // listener hears it even if the start step fails afterwards.
                    listener.onAutoFlightManagerStartMissionPreparationComplete();
                    djiMissionManager.startMissionExecution(new DJIBaseComponent.DJICompletionCallback() {
                        @Override
                        public void onResult(DJIError djiError) {
                            if (djiError != null) {
                                listener.onAutoFlightManagerStartMissionError("Unable to start mission execution.");
                            } else {
                                // currentMission is assigned before any listener is told, so a
                                // listener that calls getExecutingFlightMission during the
                                // callback already sees the new mission.
                                currentMission = flightMission;
                                listener.onAutoFlightManagerMissionStarted();
                                listenerCollection.onAutoFlightManagerStartedExecutingMission(flightMission);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    public FlightMission getExecutingFlightMission() {
        // Returns null before the first successful start, during preparation, and after a
        // successful stop.
        return currentMission;
    }

    /**
     * {@inheritDoc}
     */
    public void stopMission(final StopMissionListener listener) {
        if (!djiMissionManager.isConnected()) {
            listener.onAutoFlightManagerStopMissionError("Mission Manager is not connected.");
        } else {
            // If the stop fails, currentMission is left unchanged and registered listeners are not
            // told.
            djiMissionManager.stopMissionExecution(new DJIBaseComponent.DJICompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError != null) {
                        listener.onAutoFlightManagerStopMissionError("Unable to stop mission.");
                    } else {
                        // The mission is copied before the field is cleared so that registered
                        // listeners still receive the mission that was stopped.
                        FlightMission mission = currentMission;
                        currentMission = null;
                        listener.onAutoFlightManagerMissionStopped();
                        listenerCollection.onAutoFlightManagerStoppedExecutingMission(mission);
                    }
                }
            });
        }

    }

    /**
     * {@inheritDoc}
     */
    public void addListener(Listener listener) {
        listenerCollection.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void removeListener(Listener listener) {
        listenerCollection.remove(listener);
    }

    /**
     * A one-shot visitor: construct makes the mission dispatch to the matching visit method, and
     * that method leaves the built SDK mission in djiMission.
     */
    private static class DjiMissionConstructor implements FlightMissionVisitor {

        private final FlightMission flightMission;
        private DJIMission djiMission;

        public DjiMissionConstructor(FlightMission flightMission) {
            this.flightMission = flightMission;
        }

        /**
         * Returns null if acceptVisitor calls neither visit method, since djiMission is only ever
         * assigned inside them.
         */
        public DJIMission construct() {
            flightMission.acceptVisitor(this);
            return djiMission;
        }

        @Override
        public void visitFlightMission(OrbitalFlightMission orbitalFlightMission) {

            final OrbitalFlightPath orbitalFlightPath = orbitalFlightMission.getOrbitalFlightPath();

            Location centerLocation = orbitalFlightPath.getCenter();
            DJIHotPointMission djiHotPointMission = new DJIHotPointMission(
                    centerLocation.getLatitude(),
                    centerLocation.getLongitude());

            djiHotPointMission.altitude = orbitalFlightPath.getAltitude();
            // The requested rate is capped at the SDK maximum for the radius; for example, a
            // maximum of 10 and a request of 15 give 10.
            djiHotPointMission.angularVelocity = (float) Math.min(
                    DJIHotPointMission.maxAngularVelocityForRadius(orbitalFlightPath.getRadius()),
                    orbitalFlightMission.getDegreesPerSecond());
            djiHotPointMission.heading = getDjiOrbitHeading(orbitalFlightMission.getHeading());
            djiHotPointMission.isClockwise = orbitalFlightMission.getIsClockwiseDirection();
            djiHotPointMission.radius = orbitalFlightPath.getRadius();
            djiHotPointMission.startPoint = DJIHotPointMission.DJIHotPointStartPoint.Nearest;
            djiMission = djiHotPointMission;

        }

        @Override
        public void visitFlightMission(HivemaggleFlightMission hivemaggleFlightMission) {

            // Elevation-corrected coordinates take precedence; the raw path coordinates are used
            // only when the corrected ones are null.
            final HivemaggleFlightPath hivemaggleFlightPath = hivemaggleFlightMission.getHivemaggleFlightPath();
            Location3D[] path = hivemaggleFlightMission.getElevationCorrectedCoordinates();
            if (path == null) {
                path = hivemaggleFlightPath.getPathCoordinates();
            }

            DJIWaypointMission waypointMission = new DJIWaypointMission();
            // The cast binds to the converted distance, and the division by 3600 turns per hour
            // into per second; for example, if 10 miles converts to 16093.44 meters, the speed is
            // about 4.47.
            waypointMission.autoFlightSpeed = (float) DistanceUnit.convert(hivemaggleFlightMission.getSpeedMph(), DistanceUnit.MILE, DistanceUnit.METER) / 3600;
            waypointMission.finishedAction = DJIWaypointMission.DJIWaypointMissionFinishedAction.GoHome;
            waypointMission.flightPathMode = DJIWaypointMission.DJIWaypointMissionFlightPathMode.Normal;
            waypointMission.goFirstWaypointMode = DJIWaypointMission.DJIWaypointMissionGotoWaypointMode.Safely;
            waypointMission.headingMode = getDjiWaypointHeading(hivemaggleFlightMission.getHeading());
            // This is the same 15 that getMaxAutoFlightSpeed returns.
            waypointMission.maxFlightSpeed =15;
            waypointMission.needExitMissionOnRCSignalLost = false;
            waypointMission.needRotateGimbalPitch = true;
            waypointMission.repeatNum = 0;

            // Paths in the NORTHEAST and SOUTHWEST quadrants count as right-hand paths; this flips
            // every turn direction chosen below.
            final boolean isRightHandPath = (hivemaggleFlightPath.getCellQuadrant().getQuadrant() == HivemaggleQuadrant.NORTHEAST)
                    || (hivemaggleFlightPath.getCellQuadrant().getQuadrant() == HivemaggleQuadrant.SOUTHWEST);

            List<DJIWaypoint> waypointList = new ArrayList<DJIWaypoint>();
            for (int i = 0; i < path.length; i++) {

                DJIWaypoint waypoint = new DJIWaypoint(
                        path[i].getLatitude(),
                        path[i].getLongitude(),
                        (float) path[i].getAltitude());

                waypoint.hasAction = false;
                waypoint.gimbalPitch = (float) hivemaggleFlightMission.getGimbalPitch();

                // Interior turns alternate in pairs. On a right-hand path, indices 1 and 2 turn
                // Clockwise, 3 and 4 turn CounterClockwise, 5 and 6 turn Clockwise again, and so
                // on. The first waypoint takes the same direction as indices 1 and 2.
                if (i > 0 && i < (path.length - 1)) {
                    if ((i % 4) == 1 || (i % 4) == 2) {
                        waypoint.turnMode = isRightHandPath ? DJIWaypoint.DJIWaypointTurnMode.Clockwise : DJIWaypoint.DJIWaypointTurnMode.CounterClockwise;
                    } else {
                        waypoint.turnMode = isRightHandPath ? DJIWaypoint.DJIWaypointTurnMode.CounterClockwise : DJIWaypoint.DJIWaypointTurnMode.Clockwise;
                    }
                } else {
                    if (i == 0) {
                        waypoint.turnMode = isRightHandPath ? DJIWaypoint.DJIWaypointTurnMode.Clockwise : DJIWaypoint.DJIWaypointTurnMode.CounterClockwise;
                    } else {
                        // The last waypoint turns Clockwise whatever the quadrant.
                        waypoint.turnMode = DJIWaypoint.DJIWaypointTurnMode.Clockwise;
                    }
                }
                // Every fourth waypoint (except the last) starts a new recording.
                if (((i % 4) == 0) && i != path.length - 1) {

                    // With 9 waypoints, index 0 starts recording, index 4 stops, stays and starts
                    // again, and index 8, being last, takes the stop-and-stay branch below.
                    waypoint.hasAction = true;
                    waypoint.actionRepeatTimes = 1;
                    waypoint.actionTimeoutInSeconds = 60;
                    // Not the first waypoint: stop the previous recording and pause first.
                    if (i != 0) {
                        waypoint.addAction(new DJIWaypoint.DJIWaypointAction(DJIWaypoint.DJIWaypointActionType.StopRecord, 0));
                        waypoint.addAction(new DJIWaypoint.DJIWaypointAction(DJIWaypoint.DJIWaypointActionType.Stay, 3000));
                    }
                    waypoint.addAction(new DJIWaypoint.DJIWaypointAction(DJIWaypoint.DJIWaypointActionType.StartRecord, 0));
                } else if (i == path.length - 1) {

                    // Ends the final recording. With a single waypoint, index 0 is also the last,
                    // so it gets only this stop and stay and never starts a recording.
                    waypoint.hasAction = true;
                    waypoint.actionRepeatTimes = 1;
                    waypoint.actionTimeoutInSeconds = 60;
                    waypoint.addAction(new DJIWaypoint.DJIWaypointAction(DJIWaypoint.DJIWaypointActionType.StopRecord, 0));
                    waypoint.addAction(new DJIWaypoint.DJIWaypointAction(DJIWaypoint.DJIWaypointActionType.Stay, 3000));
                }
                waypointList.add(waypoint);
            }

            // An empty path produces an empty waypoint list.
            waypointMission.addWaypoints(waypointList);
            djiMission = waypointMission;
        }

        /**
         * Switching on an enum throws NullPointerException when heading is null; any constant
         * without its own case maps to Auto.
         */
        private static DJIWaypointMission.DJIWaypointMissionHeadingMode getDjiWaypointHeading(HivemaggleFlightMission.Heading heading) {
            switch (heading) {
                case FlightDirection:
                    return DJIWaypointMission.DJIWaypointMissionHeadingMode.Auto;
                case ControlledByRemoteController:
                    return DJIWaypointMission.DJIWaypointMissionHeadingMode.ControlByRemoteController;
                case TowardPointOfInterest:
                    return DJIWaypointMission.DJIWaypointMissionHeadingMode.TowardPointOfInterest;
                case UsingInitialHeading:
                    return DJIWaypointMission.DJIWaypointMissionHeadingMode.UsingInitialDirection;
                case PreviousWaypointsHeading:
                    return DJIWaypointMission.DJIWaypointMissionHeadingMode.UsingWaypointHeading;
                default:
                    return DJIWaypointMission.DJIWaypointMissionHeadingMode.Auto;
            }
        }

        /**
         * A null heading throws NullPointerException, and any constant without its own case maps
         * to TowardsHotPoint.
         */
        private static DJIHotPointMission.DJIHotPointHeading getDjiOrbitHeading(OrbitalFlightMission.Heading heading) {
            switch (heading) {
                case FacingCenter:
                    return DJIHotPointMission.DJIHotPointHeading.TowardsHotPoint;
                case FacingOutward:
                    return DJIHotPointMission.DJIHotPointHeading.AwayFromHotPoint;
                case LookingBackwardsAlongCircle:
                    return DJIHotPointMission.DJIHotPointHeading.AlongCircleLookingBackwards;
                case LookingForwardsAlongCircle:
                    return DJIHotPointMission.DJIHotPointHeading.AlongCircleLookingForwards;
                case ControlledByRemoteController:
                    return DJIHotPointMission.DJIHotPointHeading.ControlledByRemoteController;
                case UsingInitialHeading:
                    return DJIHotPointMission.DJIHotPointHeading.UsingInitialHeading;
                default:
                    return DJIHotPointMission.DJIHotPointHeading.TowardsHotPoint;
            }
        }
    }
}
