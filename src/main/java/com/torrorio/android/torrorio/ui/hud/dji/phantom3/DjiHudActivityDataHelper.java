/*
 * Turns live drone telemetry into terrain-aware HUD data. refreshData keeps a running average of
 * velocity, projects where the drone will be after one averaging interval, and starts two
 * background loads for that point once it is more than DATA_REFRESH_DISTANCE from the last one:
 * sprites into the activity's sprite manager and an elevation tile into elevationTileData.
 * updateAltitudeInfo reads that tile to fix the take-off elevation and then writes height above
 * ground, height above cover and take-off data back into the DroneInfo. The loading flags and the
 * static takeOffLocation are shared by these paths, so results show LOADING_VALUE or NO_DATA_VALUE
 * until a tile is available.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.HMLogger;
import com.torrorio.android.torrorio.data.elevation.ElevationTileDataProviderFactory;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.drones.HMFlightSimulator;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.hud.data.SpriteData;
import com.torrorio.android.torrorio.ui.hud.data.SpriteDataManager;
import com.torrorio.android.torrorio.utils.LocationUtils;
import com.torrorio.android.torrorio.utils.ThreadUtils;
import com.torrorio.android.torrorio.utils.TileUtils;
import com.torrorio.hive.Area;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.TileDataProvider;
import com.torrorio.hive.api.nano.Elevation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class DjiHudActivityDataHelper implements DjiHudActivity.Helper {

    private static final String TAG = "DjiHudActivityDataHelper";
    private static final String REFRESH_DATA_TIMER_TAG = "Refresh Data Timer";

    /**
     * Distance in metres, as returned by Location.distanceTo, that the drone must move from the
     * last reload point before HUD data is fetched again.
     */
    public static final float DATA_REFRESH_DISTANCE = 200;

    /**
     * Averaging window in nanoseconds: 10e9 ns is 10 seconds.
     */
    private static final long AVERAGE_DRONESTATE_INTERVAL_LENGTH = (long) 10e9;

    /**
     * Shared {latitude, longitude} of take-off; {0, 0} means not yet known. Because it is static,
     * it keeps its value across helper instances.
     */
    public static double[] takeOffLocation = {0, 0};
    /**
     * Stays LOADING_VALUE until an elevation tile gives a value; NO_DATA_VALUE once lookups have
     * found nothing.
     */
    private double takeOffElevation = DjiTelemetryPanel.LOADING_VALUE;

    private DjiHudActivity activity;
    private final TileDataProvider<Elevation> elevationTileDataProvider;
    private TileData<Elevation> elevationTileData;

    private final Handler dataFetchHandler;

    private final SpriteDataManager spriteDataManager;

    private boolean loadHudDataEnabled = false;
    /**
     * Set true while the elevation job runs on the fetch thread; altitude readers use it to choose
     * LOADING_VALUE over NO_DATA_VALUE.
     */
    private boolean elevationDataLoading = false;
    private boolean elevationDataLoaded = false;

    /**
     * Cumulative moving averages over the current window, rebuilt by
     * updateAverageVelocityOverInterval.
     */
    private double cmaVel_X;
    private double cmaVel_Y;
    private double cmaHeading;
    private int cmaCounter;

    private long currentIntervalStart;

    private Date launchTime = null;

    public DjiHudActivityDataHelper(DjiHudActivity activity) {
        this.activity = activity;
        this.elevationTileDataProvider = ElevationTileDataProviderFactory.getInstance().getTileDataProvider();
        this.dataFetchHandler = ThreadUtils.createHandler("dataFetch");

        this.loadHudDataEnabled = Config.getInstance().isFeatureLoadHudDataEnabled();

        spriteDataManager = new SpriteDataManager();

    }

    /**
     * Holds the projected point the last fetch was made for, not the drone's position at that
     * time, so the distance check is measured from that point.
     */
    private Location lastDataReloadLocation;
    public void refreshData(DroneInfo droneInfo, FlightStatusData flightStatusData) {
        // A zero latitude or longitude is treated as no position fix, and the whole refresh is
        // skipped.
        if (droneInfo.latitude != 0 && droneInfo.longitude != 0) {
            updateAverageVelocityOverInterval(droneInfo, AVERAGE_DRONESTATE_INTERVAL_LENGTH);
            // use location to reload if distance exceeds specified amount
            final Location location = new Location("droneLocation");
            location.setLatitude(droneInfo.latitude);
            location.setLongitude(droneInfo.longitude);
            if(lastDataReloadLocation == null || lastDataReloadLocation.distanceTo(location) > DATA_REFRESH_DISTANCE) {
                HMLogger.startTimer(REFRESH_DATA_TIMER_TAG);
                // project the location the drone will reach over one averaging interval
                double totalDist, vx, vy;
                // Integer division gives 10e9 / 1000000000 = 10, so vx and vy are the average
                // velocity times 10 seconds.
                vx = cmaVel_X * (AVERAGE_DRONESTATE_INTERVAL_LENGTH / 1000000000);
                vy = cmaVel_Y * (AVERAGE_DRONESTATE_INTERVAL_LENGTH / 1000000000);
                double heading = 0;

                // Heading is the angle of (vx, vy) from the +x axis, turning toward +y, in the
                // range 0 to 360. For example, vx = -1, vy = 1 gives 180 + atan(-1) = 135, and vx
                // = 1, vy = -1 gives 360 - 45 = 315; zero velocity leaves heading 0.
                if (vx > 0 && vy > 0) {
                    double headingRad = Math.atan(vy / vx);
                    heading = Math.toDegrees(headingRad);
                } else if (vx < 0 && vy > 0) {
                    heading = 180 + Math.toDegrees(Math.atan(vy / vx));
                } else if (vx > 0 && vy < 0) {
                    heading = 360 + Math.toDegrees(Math.atan(vy / vx));
                } else if (vx < 0 && vy < 0) {
                    heading = 180 + Math.toDegrees(Math.atan(vy / vx));
                } else if (vx > 0) {
                    heading = 0;
                } else if (vx < 0) {
                    heading = 180;
                } else if (vy > 0) {
                    heading = 90;
                } else if (vy < 0) {
                    heading = 270;
                }
                // With zero velocity, totalDist is 0 and the fetch point is the current location.
                totalDist = Math.sqrt(vx * vx + vy * vy);
                HMLogger.writeStringToLog(TAG, "RefreshData totalDist = " + totalDist + " heading = " + heading + " location = " + location);
                lastDataReloadLocation = LocationUtils.destGivenDistanceAndBearingFromStartLatLon(location, totalDist, heading);
                // A null end time marks a reload in progress until updateDataLoadingTime fills it.
                flightStatusData.dataReloadStartTime = new Date();
                flightStatusData.dataReloadEndTime = null;
                startFetchData(lastDataReloadLocation, flightStatusData);
            }
        }
    }

    // Fetch both elevation and sprites data asynchronously
    public void startFetchData(final Location location, final FlightStatusData flightStatusData) {
        if (loadHudDataEnabled) {
            // A one-element array lets both anonymous callbacks decrement the same counter. Load
            // times are recorded only when the second of the two fetches finishes.
            final int[] remainingCallbacks = new int[]{2};

            // Sprite Data
            com.torrorio.hive.Location origin = new com.torrorio.hive.Location(location.getLatitude(), location.getLongitude());
            spriteDataManager.fetchSpriteData(origin, new SpriteDataManager.FetchCallback() {
                @Override
                public void onSpriteDataFetched(SpriteData[] hudObjectArray) {
                    activity.spriteManager.setHudObjectArray(hudObjectArray, location);
                    if(--remainingCallbacks[0] <= 0){
                        updateDataLoadingTime(flightStatusData);
                    }
                }
            });

            // Elevation Data
            dataFetchHandler.removeCallbacksAndMessages(null);
            dataFetchHandler.post(new Runnable() {
                @Override
                public void run() {
                    elevationDataLoading = true;
                    // get current tile based on drone location
                    final double tileDimension = 128 * TileUtils.getDefaultTileResolution();
                    com.torrorio.hive.Location origin = new com.torrorio.hive.Location(location.getLatitude(), location.getLongitude());
                    final Tile tile = new Tile(new Area(origin, 2 * tileDimension, -tileDimension, -tileDimension),
                            TileUtils.getDefaultTileResolution());
                    // A null result leaves elevationTileData null while elevationDataLoaded
                    // becomes true, which isElevationDataOffline reports.
                    elevationTileData = elevationTileDataProvider.provideTileData(tile);
                    elevationDataLoading = false;
                    elevationDataLoaded = true;
                    if (--remainingCallbacks[0] <= 0) {
                        updateDataLoadingTime(flightStatusData);
                    }
                }
            });
        }
    }

    /**
     * True only after a load has finished and produced no tile; before the first load it is false.
     */
    public boolean isElevationDataOffline() {
        return elevationDataLoaded && elevationTileData == null;
    }

    private void updateDataLoadingTime(FlightStatusData flightStatusData) {
        final Date date = new Date();
        flightStatusData.dataReloadEndTime = date;
        flightStatusData.lastDataLoadTime = date;
        // Asks the UI helper to redraw the flight status with the new load times.
        activity.djiHudActivityUIHelper.updateFlightStatus(true);
    }

    /**
     * The window restarts when more than INTERVAL nanoseconds have passed since its start, seeding
     * the averages with the current sample. Otherwise each value moves toward the new sample by
     * 1/n. For example, velocityX samples 2, 4, 6 give averages 2, 3, 4.
     */
    private void updateAverageVelocityOverInterval(DroneInfo droneInfo, long INTERVAL) {
        final long currentTime = System.nanoTime();
        if (currentTime - currentIntervalStart > INTERVAL) {
            currentIntervalStart = currentTime;
            cmaVel_X = droneInfo.velocityX;
            cmaVel_Y = droneInfo.velocityY;
            cmaHeading = droneInfo.orientation.yaw;
            cmaCounter = 1;
        } else {
            cmaCounter += 1;
            cmaVel_X += (droneInfo.velocityX - cmaVel_X) / cmaCounter;
            cmaVel_Y += (droneInfo.velocityY - cmaVel_Y) / cmaCounter;
            cmaHeading += (droneInfo.orientation.yaw - cmaHeading) / cmaCounter;
        }
    }

    /**
     * Returns true when takeOffLocation changed, which makes updateTakeOffElevation look the
     * elevation up again. Also records the launch time the first time the drone is seen flying.
     */
    private boolean updateTakeOffLocation(DroneInfo droneInfo) {
        if (droneInfo != null) {
            final double aircraftLatitude = droneInfo.latitude;
            final double aircraftLongitude = droneInfo.longitude;
            final boolean isFlying = droneInfo.isFlying;
            final double approximateLatitude = droneInfo.approximateLatitude;
            final double approximateLongitude = droneInfo.approximateLongitude;
            if (isFlying && launchTime == null) {
                updateLaunchTime();
            }
            // On the ground with a fix, the approximate coordinates replace the take-off point
            // whenever they differ.
            if (!isFlying && (aircraftLatitude != 0 && aircraftLongitude != 0)) {
                if (takeOffLocation[0] != approximateLatitude || takeOffLocation[1] != approximateLongitude) {
                    takeOffLocation[0] = approximateLatitude;
                    takeOffLocation[1] = approximateLongitude;

                    HMFlightSimulator.getInstance().recordFlightData("#Updating take off location: " + takeOffLocation[0] + ", " + takeOffLocation[1]);
                    return true;
                }
            } else if (isFlying && takeOffLocation[0] == 0 && takeOffLocation[1] == 0){
                takeOffLocation[0] = droneInfo.homeLatitude;
                takeOffLocation[1] = droneInfo.homeLongitude;

                HMFlightSimulator.getInstance().recordFlightData("#Updating take off location (MID FLIGHT): " + takeOffLocation[0] + ", " + takeOffLocation[1]);
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the first moment flight was detected, which onStop uses for the flight duration. It
     * also sends a flight-start tracking event with the formatted time and increments the user's
     * flight count.
     */
    private void updateLaunchTime() {
        launchTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a (MMMM d, yyyy)", Locale.getDefault());
        JSONObject props = new JSONObject();
        try {
            props.put("Flight Start Time", formatter.format(launchTime));
        } catch (Exception e) {
        }
        Mixpanel.getInstance().recordEvent("Drone: Flight Start", props);
        Mixpanel.getInstance().incrementUserProperty("Flight", 1.0);
    }
    
    /**
     * Runs only when the take-off point changed or no elevation is known yet, and only if a tile
     * is loaded. It uses the tile sample at the take-off point when one exists; otherwise it
     * averages rings of radius 1, 2 and then 3 cells until one has data.
     */
    private void updateTakeOffElevation(DroneInfo droneInfo) {
        if (droneInfo != null) {
            if (updateTakeOffLocation(droneInfo) || DjiTelemetryPanel.LOADING_VALUE == takeOffElevation) {
                final TileData<Elevation> tileData = elevationTileData;
                if (tileData != null) {
                    final double latitude = takeOffLocation[0];
                    final double longitude = takeOffLocation[1];

                    final Location location = new Location("location");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    final Elevation elevation = tileData.getData(new com.torrorio.hive.Location(latitude, longitude));

                    if (elevation == null) {
                        takeOffElevation = getAverageElevation(location, 1);
                        if (takeOffElevation == DjiTelemetryPanel.NO_DATA_VALUE)
                            takeOffElevation = getAverageElevation(location, 2);
                        if (takeOffElevation == DjiTelemetryPanel.NO_DATA_VALUE)
                            takeOffElevation = getAverageElevation(location, 3);
                    } else {
                        // Classifications 6 and 0x14 take the cover height; all others take the
                        // ground height.
                        final boolean isBuilding = elevation.classification == 6 || elevation.classification == 0x14;
                        takeOffElevation = (isBuilding) ? elevation.cover : elevation.ground;
                    }
                }
            }
            // A miss while a tile is still loading reverts to LOADING_VALUE, so the next call
            // tries the lookup again.
            if (takeOffElevation == DjiTelemetryPanel.NO_DATA_VALUE && elevationDataLoading) {
                takeOffElevation = DjiTelemetryPanel.LOADING_VALUE;
            }
        }
    }

    /**
     * Both outputs start at LOADING_VALUE and stay there when no tile or fix is available. With
     * take-off elevation 100, altitudeFromTakeoff 30, ground 120 and cover 125, height above
     * ground is max(10, 0) = 10 and height above obstruction is 5.
     */
    public void updateAltitudeInfo(DroneInfo droneInfo){
        double altitudeFromGround = DjiTelemetryPanel.LOADING_VALUE;
        double altitudeFromObstruction = DjiTelemetryPanel.LOADING_VALUE;

        updateTakeOffElevation(droneInfo);
        final TileData<Elevation> tileData = elevationTileData;
        if (tileData != null && droneInfo.latitude != 0 && droneInfo.longitude != 0) {
            if (DjiTelemetryPanel.isValidData(takeOffElevation)) {
                final Location location = new Location("droneLocation");
                location.setLatitude(droneInfo.latitude);
                location.setLongitude(droneInfo.longitude);

                final Elevation elevation = tileData.getData(new com.torrorio.hive.Location(droneInfo.latitude, droneInfo.longitude));

                if (elevation != null) {
                    altitudeFromGround = Math.max((takeOffElevation + droneInfo.altitudeFromTakeoff - elevation.ground), 0);
                    if (elevation.classification == (byte) 100) {
                        altitudeFromObstruction = DjiTelemetryPanel.NO_DATA_VALUE;
                    } else {
                        // Height above obstruction is not clamped, so it goes negative when the
                        // cover is higher than the drone.
                        altitudeFromObstruction = takeOffElevation + droneInfo.altitudeFromTakeoff - elevation.cover;
                    }
                } else {
                    if (!elevationDataLoading) {
                        altitudeFromGround = DjiTelemetryPanel.NO_DATA_VALUE;
                        altitudeFromObstruction = DjiTelemetryPanel.NO_DATA_VALUE;
                    } else {
                        altitudeFromGround = DjiTelemetryPanel.LOADING_VALUE;
                        altitudeFromObstruction = DjiTelemetryPanel.LOADING_VALUE;
                    }
                }
            } else {
                if (takeOffElevation == DjiTelemetryPanel.NO_DATA_VALUE) {
                    altitudeFromGround = DjiTelemetryPanel.NO_DATA_VALUE;
                    altitudeFromObstruction = DjiTelemetryPanel.NO_DATA_VALUE;
                }
            }
        }
        // The DroneInfo passed in is updated in place; the caller reads the results from it.
        droneInfo.altitudeFromGround = altitudeFromGround;
        droneInfo.altitudeFromObstruction = altitudeFromObstruction;
        droneInfo.takeoffAltitude = this.takeOffElevation;
        droneInfo.takeoffLatitude = takeOffLocation[0];
        droneInfo.takeoffLongitude = takeOffLocation[1];
    }

    /**
     * Returns the largest cover height sampled at distance depth × resolution, or 0 when no sample
     * has data or none exceeds 0.
     */
    private double getMaxElevation(final Location location, final int depth) {
        double max = 0;
        for (int i = 0; i < 360; i++) {
            final Location newLocation = LocationUtils.destGivenDistanceAndBearingFromStartLatLon(location,
                    depth * TileUtils.getDefaultTileResolution(), 0);
            final Elevation elevation = elevationTileData.getData(new com.torrorio.hive.Location(newLocation.getLatitude(), newLocation.getLongitude()));
            if (elevation != null && elevation.cover > max) {
                max = elevation.cover;
            }
        }
        return max;
    }

    /**
     * Samples 360 points, one per degree, on a circle of radius depth × resolution. Returns
     * NO_DATA_VALUE if no sample has data or no elevation tile data is loaded.
     */
    private double getAverageElevation(final Location location, final int depth) {
        double avg = 0;
        int count = 0;
        final TileData<Elevation> tileData = elevationTileData;
        if (tileData == null) {
            return DjiTelemetryPanel.NO_DATA_VALUE;
        }
        for (int i = 0; i < 360; i++) {
            final Location newLocation = LocationUtils.destGivenDistanceAndBearingFromStartLatLon(location,
                    depth * TileUtils.getDefaultTileResolution(), i);
            final Elevation elevation = tileData.getData(new com.torrorio.hive.Location(newLocation.getLatitude(), newLocation.getLongitude()));
            if (elevation != null) {
                final boolean isBuilding = (elevation.classification == 6 || elevation.classification == 0x14);
                avg += (isBuilding) ? elevation.cover : elevation.ground;
                count++;
            }
        }
        // For example, 300 samples with data summing to 30000 give 100; if no sample has data the
        // result is NO_DATA_VALUE.
        return count == 0 ? DjiTelemetryPanel.NO_DATA_VALUE : avg / count;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onStop() {
        // Sends a flight-end event only if a launch was detected, with the duration in whole
        // seconds (125000 ms gives 125).
        if (launchTime != null) {
            final Date now = new Date();
            long flightTime = now.getTime() - launchTime.getTime();
            SimpleDateFormat formatter = new SimpleDateFormat("h:mm a (MMMM d, yyyy)", Locale.getDefault());
            JSONObject props = new JSONObject();
            try {
                props.put("Flight Time", flightTime / 1000);
                props.put("Flight End Time", "" + formatter.format(now));
            } catch (Exception e) {
            }
            Mixpanel.getInstance().recordEvent("Drone: Flight End", props);
        }
    }

    @Override
    public void onResume() {
        HMDebugLog.d(DjiHudActivity.class, "Helper onResume");
    }

    @Override
    public void onPause() {
        HMDebugLog.d(DjiHudActivity.class, "Helper onPause");
    }

    @Override
    public void onDestroy() {
        spriteDataManager.clearPending();
        dataFetchHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onReceivedDroneInfo(DroneInfo droneInfo) {

    }

    @Override
    public boolean canDisplayGLSurface() {
        return true;
    }


}
