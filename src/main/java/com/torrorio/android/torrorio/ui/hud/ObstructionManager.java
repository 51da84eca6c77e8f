/*
 * Estimates the nearest obstruction around a drone from elevation tiles, merges it with the
 * drone's own sensor reports, and passes the result to a listener. Each setMostRecentDroneInfo
 * call drops any queued check and posts detectObstructions to a handler, so only the newest sample
 * waits there. A run loads an elevation tile around the drone. It then scans ahead along the
 * velocity heading, or, when the drone is nearly still, checks the cell under it and then rings of
 * growing radius. The listener is called after every run, with null when nothing is found.
 * getDroneMovement is a separate synchronous helper that splits velocity into per-axis MotionInfo
 * entries.
 */
package com.torrorio.android.torrorio.ui.hud;

import android.os.Handler;

import com.torrorio.android.torrorio.data.elevation.ElevationTileDataProviderFactory;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;
import com.torrorio.android.torrorio.utils.LocationUtils;
import com.torrorio.android.torrorio.utils.ThreadUtils;
import com.torrorio.android.torrorio.utils.TileUtils;
import com.torrorio.hive.Area;
import com.torrorio.hive.Location;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.TileDataProvider;
import com.torrorio.hive.api.nano.Elevation;

public class ObstructionManager {
    /**
     * Added to an obstruction's height before it is compared with altitude; at 0 the test is
     * simply height >= altitude.
     */
    private static final float DATA_MARGIN_OF_ERROR = 0;
    /**
     * In the forward scan, an obstruction nearer than this many metres is reported whatever the
     * speed.
     */
    private static final float WARNING_DISTANCE = 4;
    /**
     * In the forward scan, a time to impact (distance divided by groundSpeed) below this is also
     * reported. For example, 30 m at speed 3 gives 10, which is reported.
     */
    private static final float WARNING_IMPACT_TIME = 15;
    /**
     * Written on the caller's thread and read once at the start of each run on the handler.
     */
    private DroneInfo mostRecentDroneInfo;
    /**
     * Snapshot taken at the start of a run. The distance and direction helpers measure against
     * this sample, so a newer sample arriving mid-run does not mix into the run.
     */
    private DroneInfo detectingDroneInfo;
    /**
     * The surrounding search tries rings of 1, 2 and 3 tile resolutions out, in that order.
     */
    private static final int MAX_RADIUS_INTERVAL = 3;

    /**
     * Replaced on every run and read by all the detection helpers of that run.
     */
    private TileData<Elevation> elevationData;
    /**
     * Every detection run is posted here rather than run on the caller's thread.
     */
    private Handler obstructionUpdateHandler = ThreadUtils.createHandler("obstructionUpdate");

    /**
     * Taken once from the factory singleton and reused for every run.
     */
    private TileDataProvider<Elevation> elevationTileDataProvider;

    private ObstructionWarningListener mObstructionWarningListener;

    public ObstructionManager() {
        this.elevationTileDataProvider = ElevationTileDataProviderFactory
                .getInstance().getTileDataProvider();
    }

    /**
     * A null sample is ignored, so mostRecentDroneInfo is never null once a run is posted.
     * Removing pending callbacks collapses a burst of samples into one waiting run, while a run
     * already executing still finishes.
     */
    public void setMostRecentDroneInfo(DroneInfo droneInfo) {
        if (droneInfo != null) {
            mostRecentDroneInfo = droneInfo;
            obstructionUpdateHandler.removeCallbacksAndMessages(null);
            obstructionUpdateHandler.post(new Runnable() {
                @Override
                public void run() {
                    detectObstructions();
                }
            });
        }
    }

    public void setObstructionWarningListener(ObstructionWarningListener obstructionWarningListener) {
        this.mObstructionWarningListener = obstructionWarningListener;
    }

    private void detectObstructions() {
        DroneInfo.ObstructionInfo info = null;
        // Local copy, so a sample written during this run does not change the values it reads.
        DroneInfo droneInfo = mostRecentDroneInfo;
        detectingDroneInfo = droneInfo;
        Location dronePosition = new Location(droneInfo.latitude, droneInfo.longitude);
        //TODO: Currently we're relying on predetermined data coverage to determine the size
        //      of the elevation data used for obstruction detection. Should calculate a minimum
        //      necessary coverage based upon speed and other factors.
        double dataArea = 3 * TileUtils.getDefaultTileResolution() * 2 + 1;
        // dataArea spans three tile resolutions each way plus one. For a resolution of 5 that is
        // 3*5*2+1 = 31. The Area is built from the drone position with offsets of minus half that
        // size on both axes.
        Tile tileData = new Tile(new Area(dronePosition, dataArea, -dataArea / 2, -dataArea / 2),
                TileUtils.getDefaultTileResolution());
        // Loaded before any check, because every helper below samples elevationData.
        this.elevationData = elevationTileDataProvider.provideTileData(tileData);

        // A latitude or longitude of exactly 0 skips all searching, so the listener receives null.
        if (droneInfo != null && droneInfo.latitude != 0 && droneInfo.longitude != 0) {
            double droneHeading = getDroneHeading(droneInfo);

            // A NaN heading means both velocity components are below 2 in magnitude, so the drone
            // is treated as hovering.
            if (!Double.isNaN(droneHeading)) {
                info = detectObstructionByDirection(droneHeading, droneInfo);
            } else {
                //Check if hovering over an obstruction.
                info = detectCurrentLocationObstruction(droneInfo);
                if (info == null) {
                    //Check if surrounded by obstructions.
                    for (int rad = 1; rad <= MAX_RADIUS_INTERVAL; rad++) {
                        // Stops at the first ring with any result, so a hit on ring 1 wins even if
                        // ring 2 holds a nearer sensor report.
                        info = detectSurroundingObstruction(droneInfo, rad);
                        if (info != null) {
                            break;
                        }
                    }
                }
            }
        }

        // Also called with null, which reports that no obstruction was found.
        if (mObstructionWarningListener != null) {
            mObstructionWarningListener.onObstructionDetected(info);
        }
    }

    /**
     * Returns NaN unless either velocity component has magnitude of at least 2. For example, (1.5,
     * -1.9) gives NaN, and (2, 0) gives heading 0.
     */
    private double getDroneHeading(DroneInfo droneInfo) {
        double heading = Double.NaN;
        double absXV = Math.abs(droneInfo.velocityX);
        double absYV = Math.abs(droneInfo.velocityY);
        if (absXV >= 2 || absYV >= 2) {
            heading = calculateDroneHeading(droneInfo.velocityX, droneInfo.velocityY);
        }
        return heading;
    }

    /**
     * Gives the angle from the positive X velocity axis toward positive Y, in [0, 360). For
     * example, dx=-3 and dy=3 give atan(-1) = -45, plus 180 = 135; dx=3 and dy=-3 give 360-45 =
     * 315.
     */
    private double calculateDroneHeading(double dxV, double dyV) {
        double heading;

        if (dxV > 0 && dyV > 0) {
            // if X velocity is positive and  Y velocity is positive, then heading is between
            // 0 and 90 degrees
            heading = Math.toDegrees(Math.atan(dyV / dxV));
        } else if (dxV < 0 && dyV > 0) {
            // if X velocity is negative and  Y velocity is positive, then heading is between
            // 90 and 180 degrees
            heading = 180 + Math.toDegrees(Math.atan(dyV / dxV)) ;
        } else if (dxV > 0 && dyV < 0) {
            // if X velocity is positive and  Y velocity is negative, then heading is between
            // 270 and 360 degrees
            heading = 360 + Math.toDegrees(Math.atan(dyV / dxV));
        } else if (dxV < 0 && dyV < 0) {
            // if X velocity is negative and  Y velocity is negative, then heading is between
            // 180 and 270 degrees
            heading = 180 + Math.toDegrees(Math.atan(dyV / dxV));
        } else if (dxV > 0) {
            // From here on, one component is exactly zero, and the sign of the other picks 0, 180,
            // 90 or 270.
            heading = 0;
        } else if (dxV < 0) {
            heading = 180;
        } else if (dyV > 0) {
            heading = 90;
        } else if (dyV < 0) {
            heading = 270;
        } else {
            // Both are zero. getDroneHeading never reaches this, because it requires one component
            // of at least 2.
            heading = 0;
        }
        return heading;
    }

    /**
     * Obstruction height is cover minus ground at the drone's own cell. It is reported only if
     * positive and at least the altitude above ground; for example, cover 12 and ground 2 give 10,
     * which is reported at altitude 8. Distance is set to one tile resolution rather than
     * measured, and direction is NONE.
     */
    private DroneInfo.ObstructionInfo detectCurrentLocationObstruction(DroneInfo droneInfo) {
        DroneInfo.ObstructionInfo info = null;
        Location dronePosition = new Location(droneInfo.latitude, droneInfo.longitude);
        Elevation sample = elevationData.getData(dronePosition);
        if (sample != null) {
            float elevation = sample.cover - sample.ground;
            float marginError = elevation + DATA_MARGIN_OF_ERROR;
            if (elevation > 0 && marginError >= droneInfo.altitudeFromGround) {
                float distance = (float) TileUtils.getDefaultTileResolution();
                info = new DroneInfo.ObstructionInfo();
                info.height = elevation;
                info.distance = distance;
                info.direction = Direction.NONE.dronesRelativeDirection3D;
                // A groundSpeed of zero or less gives NaN instead of dividing by zero.
                info.timeToImpact = droneInfo.groundSpeed > 0 ?
                        distance / (float) droneInfo.groundSpeed : Float.NaN;
            }
        }

        return info;
    }

    /**
     * Samples a circle of radius times the tile resolution. The number of samples is 2*PI*radius
     * divided by the resolution, and the bearing step is 360 divided by that count. With radius 1
     * and resolution 5, that is about 1.26 samples, a step of about 286.5 degrees, and probes at 0
     * and 286.5 only.
     */
    private DroneInfo.ObstructionInfo detectSurroundingObstruction(DroneInfo droneInfo, int radius) {
        DroneInfo.ObstructionInfo info = null;
        android.location.Location currentLocation = new android.location.Location("DroneLocation");
        currentLocation.setLatitude(droneInfo.latitude);
        currentLocation.setLongitude(droneInfo.longitude);
        double alt = droneInfo.altitudeFromGround;
        double circumference = 2 * radius * Math.PI;
        double totalSamples = circumference / TileUtils.getDefaultTileResolution();
        double interval = 360 / totalSamples;

        for (double az = 0; az < 360; az += interval) {
            android.location.Location currentPosition = LocationUtils.destGivenDistanceAndBearingFromStartLatLon(
                    currentLocation, radius * TileUtils.getDefaultTileResolution(), az);
            Location dronePosition = new Location(currentPosition.getLatitude(), currentPosition.getLongitude());
            Elevation sample = elevationData.getData(dronePosition);
            if (sample != null) {
                float elevation = sample.cover - sample.ground;
                float marginError = elevation + DATA_MARGIN_OF_ERROR;
                if (elevation > 0 && marginError >= alt) {
                    float distance = findDistanceFromDrone(currentPosition);
                    // The first hit starts at Float.MAX_VALUE, so it always fills the record;
                    // later hits replace it only when nearer.
                    if (info == null) {
                        info = new DroneInfo.ObstructionInfo();
                        info.distance = Float.MAX_VALUE;
                    }
                    if (info.distance > distance) {
                        Direction direction = findDirectionFromDrone(currentPosition);
                        info.height = elevation;
                        info.distance = distance;
                        info.direction = direction.dronesRelativeDirection3D;
                        info.timeToImpact = droneInfo.groundSpeed > 0 ?
                                distance / (float) droneInfo.groundSpeed : Float.NaN;
                    }
                }
            }
        }

        // When info is non-null, the sensor merge returns that same object, possibly with a
        // shorter sensor distance, so the comparison below keeps it. When info is null, a
        // sensor-only result within 4 is used instead.
        DroneInfo.ObstructionInfo sensorInfo = detectObstructionFromSensor(info, droneInfo);
        if (info != null && sensorInfo != null) {
            if (!(info.distance < sensorInfo.distance)) {
                info = sensorInfo;
            }
        } else if (info == null) {
            info = sensorInfo;
        }

        return info;
    }

    /**
     * Probes terrain at distances 1 to 19 along the heading and stops at the first one that
     * triggers a warning. Obstructions that reach altitude but are neither close nor soon to be
     * hit do not stop the scan.
     */
    private DroneInfo.ObstructionInfo detectObstructionByDirection(double heading, DroneInfo droneInfo) {
        DroneInfo.ObstructionInfo info = null;
        android.location.Location currentPosition = new android.location.Location("DroneLocation");
        currentPosition.setLatitude(droneInfo.latitude);
        currentPosition.setLongitude(droneInfo.longitude);
        for (int i = 1; i < 20; i++) {
            double altitude = droneInfo.altitudeFromGround;
            android.location.Location futurePosition = LocationUtils.destGivenDistanceAndBearingFromStartLatLon(
                    currentPosition, i, heading);
            Location dronePosition = new Location(futurePosition.getLatitude(), futurePosition.getLongitude());
            Elevation sample = elevationData.getData(dronePosition);
            if (sample != null) {
                float elevation = sample.cover - sample.ground;
                float marginError = elevation + DATA_MARGIN_OF_ERROR;
                // Unlike the hovering checks, there is no elevation > 0 test here, so a zero cover
                // height counts when the altitude is 0 or less.
                if (marginError >= altitude) {
                    float distance = findDistanceFromDrone(futurePosition);
                    float impactTime = droneInfo.groundSpeed > 0 ? distance / (float) droneInfo.groundSpeed : Float.NaN;
                    // The && binds tighter than ||. For example, a distance of 10 at speed 1 gives
                    // 10 s and is reported, while at speed 0.5 it gives 20 s and is not, unless
                    // the distance is under 4.
                    if (distance < WARNING_DISTANCE || !Float.isNaN(impactTime) && impactTime < WARNING_IMPACT_TIME) {
                        Direction direction = findDirectionFromDrone(futurePosition);
                        // Without a listener, the record is not built, but the scan still stops.
                        if (mObstructionWarningListener != null) {
                            info = new DroneInfo.ObstructionInfo();
                            info.height = elevation;
                            info.distance = distance;
                            info.timeToImpact = impactTime;
                            info.direction = direction.dronesRelativeDirection3D;
                        }
                        break;
                    }
                }
            }
        }

        // The terrain result, or null, goes through the sensor merge before it is returned.
        return detectObstructionFromSensor(info, droneInfo);
    }

    /**
     * With a terrain result, any sensor report carrying the same direction code and a shorter
     * distance overwrites that distance in place and marks the source as sensor; height and
     * timeToImpact keep the terrain values. Without one, it returns the nearest sensor report at 4
     * or less, for example 3 out of reports at 3 and 6. That report object from droneInfo gets its
     * timeToImpact overwritten.
     */
    private DroneInfo.ObstructionInfo detectObstructionFromSensor(DroneInfo.ObstructionInfo dataObstruction, DroneInfo droneInfo) {
        DroneInfo.ObstructionInfo info = dataObstruction;
        if (info != null && droneInfo.sensorObstructionInfos != null) {
            // Integrate sensor data, if appropriate.
            for (final DroneInfo.ObstructionInfo sensorObstruction : droneInfo.sensorObstructionInfos) {
                if (sensorObstruction.direction == info.direction) {
                    if (sensorObstruction.distance < info.distance) {
                        info.distance = sensorObstruction.distance;
                        // Mark the distance as coming from the drone's sensors.
                        info.source = DroneInfo.ObstructionInfo.Source_SENSOR;
                    }
                }
            }
        } else if (info == null && droneInfo.sensorObstructionInfos != null) {
            for (final DroneInfo.ObstructionInfo sensorObstruction : droneInfo.sensorObstructionInfos) {
                if (sensorObstruction.distance <= 4 &&
                        (info == null || info.distance > sensorObstruction.distance)) {
                    info = sensorObstruction;
                    info.timeToImpact = droneInfo.groundSpeed > 0.0f ? sensorObstruction.distance / (float) droneInfo.groundSpeed : Float.NaN;
                }
            }
        }
        return info;
    }

    /**
     * Maps an angle relative to the nose to a quadrant. For example, 30 gives FORWARD, 100 gives
     * RIGHT, -100 gives LEFT, and 150 or -180 give BACKWARD. UP, DOWN and NONE are never returned.
     */
    private Direction directionFromAngle(double angle) {
        Direction value;
        if (angle >= -45 && angle < 45) {
            value = Direction.FORWARD;
        } else if (angle >= 45 && angle < 135) {
            value = Direction.RIGHT;
        } else if (angle >= -135 && angle < -45) {
            value = Direction.LEFT;
        } else {
            value = Direction.BACKWARD;
        }

        return value;
    }

    /**
     * Returns three entries: [0] for X velocity, [1] for Y velocity and [2] for vertical velocity.
     * Yaw picks one of four quadrants that decide whether X and Y are labelled forward, backward,
     * left or right. For example, with yaw 90, a positive dxV is LEFT and a positive dyV is
     * FORWARD.
     */
    public MotionInfo[] getDroneMovement(DroneInfo droneInfo) {
        MotionInfo[] info = new MotionInfo[3];

        double dxV = droneInfo.velocityX;
        double dyV = droneInfo.velocityY;
        double dzV = droneInfo.velocityZ;
        double droneHeading = droneInfo.orientation.yaw;

        // Math.round rounds halves up, so 2.5 gives 3 and 0.4 gives 0, while the direction still
        // comes from the unrounded sign.
        int dxVMag = (int) Math.round(Math.abs(dxV));
        int dyVMag = (int) Math.round(Math.abs(dyV));
        int dzVMag = (int) Math.round(Math.abs(dzV));

        Direction horizontalDirection = Direction.NONE;
        Direction verticalDirection = Direction.NONE;

        if (dzV > 0) {
            verticalDirection = Direction.UP;
        } else if (dzV < 0) {
            verticalDirection = Direction.DOWN;
        }
        info[2] = new MotionInfo(verticalDirection, dzV, dzVMag);

        //Utilize drone heading to decide the directions of the X velocity and Y velocity.
        if (droneHeading >= -45 && droneHeading < 45) {
            if (dxV > 0) {
                horizontalDirection = Direction.FORWARD;
            } else if (dxV < 0) {
                horizontalDirection = Direction.BACKWARD;
            }

            info[0] = new MotionInfo(horizontalDirection, dxV, dxVMag);
            // The reset keeps a zero Y velocity from inheriting the X label, and each quadrant
            // branch repeats it.
            horizontalDirection = Direction.NONE;

            if (dyV > 0) {
                horizontalDirection = Direction.RIGHT;
            } else if (dyV < 0) {
                horizontalDirection = Direction.LEFT;
            }

            info[1] = new MotionInfo(horizontalDirection, dyV, dyVMag);

        } else if (droneHeading >= 45 && droneHeading < 135) {
            horizontalDirection = Direction.NONE;

            if (dxV > 0) {
                horizontalDirection = Direction.LEFT;
            } else if (dxV < 0) {
                horizontalDirection = Direction.RIGHT;
            }

            info[0] = new MotionInfo(horizontalDirection, dxV, dxVMag);
            horizontalDirection = Direction.NONE;

            if (dyV > 0) {
                horizontalDirection = Direction.FORWARD;
            } else if (dyV < 0) {
                horizontalDirection = Direction.BACKWARD;
            }

            info[1] = new MotionInfo(horizontalDirection, dyV, dyVMag);

        } else if (droneHeading >= -135 && droneHeading < -45) {
            horizontalDirection = Direction.NONE;

            if (dxV > 0) {
                horizontalDirection = Direction.RIGHT;
            } else if (dxV < 0) {
                horizontalDirection = Direction.LEFT;
            }

            info[0] = new MotionInfo(horizontalDirection, dxV, dxVMag);
            horizontalDirection = Direction.NONE;

            if (dyV > 0) {
                horizontalDirection = Direction.BACKWARD;
            } else if (dyV < 0) {
                horizontalDirection = Direction.FORWARD;
            }

            info[1] = new MotionInfo(horizontalDirection, dyV, dyVMag);

        } else {
            // Reached for yaw of 135 or more, below -135, or NaN, since every comparison with NaN
            // is false.
            horizontalDirection = Direction.NONE;

            if (dxV > 0) {
                horizontalDirection = Direction.BACKWARD;
            } else if (dxV < 0) {
                horizontalDirection = Direction.FORWARD;
            }

            info[0] = new MotionInfo(horizontalDirection, dxV, dxVMag);
            horizontalDirection = Direction.NONE;

            if (dyV > 0) {
                horizontalDirection = Direction.LEFT;
            } else if (dyV < 0) {
                horizontalDirection = Direction.RIGHT;
            }

            info[1] = new MotionInfo(horizontalDirection, dyV, dyVMag);
        }

        return info;
    }

    /**
     * Reads the DroneInfo sampled when the current detection started and uses latitude/longitude.
     * findDistanceFromDrone uses approximateLatitude/approximateLongitude.
     */
    private Direction findDirectionFromDrone(android.location.Location position) {
        // The direction is relative to the drone's yaw, so the result is measured from the nose
        // rather than from north.
        DroneInfo droneInfo = detectingDroneInfo;
        android.location.Location dronePosition = new android.location.Location("D");
        dronePosition.setLatitude(droneInfo.latitude);
        dronePosition.setLongitude(droneInfo.longitude);
        // For example, a bearing of 90 with yaw 60 gives 30, which is FORWARD.
        double relativeAngle = getAngleBetweenLocations(droneInfo.orientation.yaw, dronePosition, position);
        return directionFromAngle(relativeAngle);
    }

    private float findDistanceFromDrone(android.location.Location position) {
        DroneInfo droneInfo = detectingDroneInfo;
        android.location.Location dronePosition = new android.location.Location("D");
        dronePosition.setLatitude(droneInfo.approximateLatitude);
        dronePosition.setLongitude(droneInfo.approximateLongitude);
        // Location.distanceTo returns metres, so WARNING_DISTANCE and the impact times are in
        // terms of metres.
        return dronePosition.distanceTo(position);
    }

    private double getAngleBetweenLocations(double droneAngle, android.location.Location droneLocation, android.location.Location folLocation) {
        // bearingTo gives degrees east of true north. The loops below wrap the difference into
        // [-180, 180]; for example, a bearing of -170 with yaw 30 gives -200, plus 360 = 160,
        // which is BACKWARD.
        double bearingFromNorth = droneLocation.bearingTo(folLocation);
        double relDroneAngle = bearingFromNorth - droneAngle;
        while (relDroneAngle > 180) {
            relDroneAngle -= 360;
        }
        while (relDroneAngle < -180) {
            relDroneAngle += 360;
        }
        return relDroneAngle;
    }

    public interface ObstructionWarningListener {
        /**
         * Runs on the obstructionUpdateHandler's thread after every detection, with null when
         * nothing was found.
         */
        void onObstructionDetected(DroneInfo.ObstructionInfo info);
    }
}
