/*
 * Turns geographic sprite positions (latitude, longitude, height) and drone telemetry into local
 * east/up/north coordinates for the AugmentationEngine. setHudObjectArray ranks and trims the
 * place sprites, adds buildings and a home marker, projects them around a load location and hands
 * them to the engine. Drone updates pass through updateDroneState into the DroneInfoSmoother,
 * which calls back onDroneInfoUpdated; that callback places the camera in the same local frame.
 * Two coordinate systems alternate: each load writes its origin into one slot and flips
 * coordinateSystemToggle, while every drone update computes the camera position for both slots.
 * Selection state is kept by sprite id across loads and reported to registered touch listeners.
 */
package com.torrorio.android.torrorio.ui.hud;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.HMLogger;
import com.torrorio.android.torrorio.data.nano.Building;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.drones.DroneInfoSmoother;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;
import com.torrorio.android.torrorio.ui.hud.data.BuildingSpriteData;
import com.torrorio.android.torrorio.ui.hud.data.PlaceSpriteData;
import com.torrorio.android.torrorio.ui.hud.data.SpriteData;
import com.torrorio.android.torrorio.ui.hud.data.WaypointSpriteData;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiTelemetryPanel;
import com.torrorio.android.torrorio.ui.hud.opengl_hud.AE_Sprite;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The SpriteManager class manages a collection of SpriteData objects. The manager coordinates
 * the conversion of lat/long/alt coordinates into local space coordinates to be consumed by the AugmentationEngine
 */
public class SpriteManager implements DroneInfoSmoother.Delegate {
    private static final String TAG = "SpriteManager";

    //The maximum number of tagged places in the CameraView
    private static final int MAX_VISIBLE_SPRITES = 50;

    private static final double BUILDING_VISIBILITY_RADIUS = 50;

    private static final double P3P_SENSOR_WIDTH = 36.0;
    private static final double P3P_SENSOR_HEIGHT = 20.25;
    private static final double P3P_FOCAL_LENGTH = 20.0;

    private static final int RADAR_ADDITION = 2;
    private static final float U_TEXTURE_SCALER = 0.33333334f;
    private static final float V_TEXTURE_SCLAER = 0.125f;


    /**
     * Id to sprite data of the most recent load only; replaced as a whole at the end of
     * setHudObjectArray, so touchSprite can resolve only ids the engine was just given.
     */
    private Map<String, SpriteData> spriteIdToData;

    private DecimalFormat df;

    /**
     * HideEverything listeners.
     */
    public interface HideEverythingListener {
        /**
         * Receives the same flag passed to hideEverything, after the engine's sprite visibility
         * has been set to its opposite.
         */
        void onHideEverything(boolean hide);
    }

    /**
     * The listener interface for receiving sprite touch events.
     * Listeners are registered with addSpriteTouchListener and are invoked
     * whenever the selected sprite changes.
     */
    public interface SpriteTouchListener {
        void onSpriteTouch(SpriteData hitEntity);
    }

    /**
     * Kept across loads by id: each setHudObjectArray swaps it for the matching object in the new
     * array, or clears it to null when the id is absent.
     */
    private SpriteData selectedSprite;

    /**
     * Guarded by locking on the list itself; notification iterates a copy, so listeners may add or
     * remove themselves during a callback.
     */
    private ArrayList<SpriteTouchListener> spriteTouchListeners = new ArrayList<SpriteTouchListener>();

    //The most recent drone info payload capture from the drone
    private DroneInfo mostRecentDroneInfo;
    /**
     * Drone updates go through this smoother first; it calls back onDroneInfoUpdated with the
     * smoothed info and a change bit mask.
     */
    private DroneInfoSmoother droneInfoSmoother = new DroneInfoSmoother();

    //reference to the AugmentationEngine
    private AugmentationEngine localAugEngInstance;

    //Reference to the location passed into setHudObjectArray for each coordinate system
    private Location lastLoadLocation_1;
    /**
     * Slot for coordinate system #2. When only one slot has been loaded, onDroneInfoUpdated copies
     * it into the other so both camera positions can be computed.
     */
    private Location lastLoadLocation_2;

    //Reference to the SpriteData array that was sent into setHudObjectArray last
    @SuppressWarnings("SuspiciousNameCombination")
    private SpriteData[] currentSpriteDataArray;

    /**
     * Optional; hideEverything reports an error when it is unset.
     */
    private HideEverythingListener mHideEverythingListener;

    //If TRUE use coordinate system #1 (lastLoadLocation_1)
    private boolean coordinateSystemToggle = true;
    /**
     * Recomputed on every load and also read by onDroneInfoUpdated, so sprite heights and camera
     * height are always taken in the same reference (takeoff-relative or absolute).
     */
    private boolean useAbsoluteHeight = false;

    /**
     * Running mean of the drone update interval in milliseconds, logged on pause.
     */
    private double avgUpdateInterval = 0;
    private long droneUpdateInterval;
    /**
     * Timestamps in units of 100 microseconds (nanoTime / 100000); 0 means no previous sample.
     */
    private long updateTime_t1;
    private long updateTime;
    private long updateCounter = 0;


    /**
     * Real display size in pixels, swapped so width is the larger side; -1 when it could not be
     * read.
     */
    private int cameraFrameHeight;
    private int cameraFrameWidth;
    /**
     * Reads the physical display size through getRealMetrics on API 17 and later, or through the
     * getRawWidth/getRawHeight methods looked up by reflection on older releases; any reflection
     * failure is reported and leaves -1 in place.
     */
    public SpriteManager(Context context) {
        // The smoother must have its delegate before the first updateDroneState call, or smoothed
        // values would not reach onDroneInfoUpdated.
        droneInfoSmoother.setDelegate(this);
        droneInfoSmoother.setPitchTolerance(0);
        droneInfoSmoother.setBearingTolerance(0);

        if(context != null) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display dsp = wm.getDefaultDisplay();
            DisplayMetrics intrinsicMetrics = new DisplayMetrics();
            // Preset so a failed read below leaves a known -1 rather than 0.
            cameraFrameHeight = -1;
            cameraFrameWidth = -1;

            try {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    dsp.getRealMetrics(intrinsicMetrics);
                    cameraFrameWidth = intrinsicMetrics.widthPixels;
                    cameraFrameHeight = intrinsicMetrics.heightPixels;
                }
                else {
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    try {
                        cameraFrameWidth = (Integer) mGetRawW.invoke(dsp);
                        cameraFrameHeight = (Integer) mGetRawH.invoke(dsp);
                    } catch (IllegalArgumentException e) {
                        Application.rollbarError("SpriteManager", Log.getStackTraceString(e));
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        Application.rollbarError("SpriteManager", Log.getStackTraceString(e));
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        Application.rollbarError("SpriteManager", Log.getStackTraceString(e));
                        e.printStackTrace();
                    }
                }
            }
            catch(NoSuchMethodException nse) {
                Application.rollbarError("SpriteManager", Log.getStackTraceString(nse));
                nse.printStackTrace();
            }
        }else{
            cameraFrameWidth = -1;
            cameraFrameHeight = -1;
            HMLogger.writeStringToLog("SpriteManager", "Context was returned as null. App will crash.");
        }

        //ASSUMING Phone is ALWAYS in portrait orientation modify camera metrics
        if(cameraFrameHeight > cameraFrameWidth)
        {
            // Example: a portrait 1080x1920 screen becomes width 1920, height 1080; a landscape
            // reading is left as it is.
            int temp = cameraFrameHeight;
            cameraFrameHeight = cameraFrameWidth;
            cameraFrameWidth = temp;
        }


        // Uses context unconditionally, so the constructor needs a non-null Context to finish.
        Resources r = context.getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();


        HMLogger.writeStringToLog("SpriteManager", "Display Metrics = " + displayMetrics.toString());

        // Starts empty so touchSprite returns a null selection until the first load.
        spriteIdToData = new HashMap<String, SpriteData>();
        df= new DecimalFormat();
        df.setMaximumFractionDigits(0);
    }


    /**
     * On pause.
     */
    public void onPause() {
        // Resetting the timestamps makes the first update after resume record a time only, so the
        // paused gap is not counted as an interval.
        HMLogger.writeStringToLog("SpriteManager", "Average DroneUpdateInterval = " + avgUpdateInterval + " ms");
        updateTime_t1 = 0;
        updateTime = 0;
    }

    /**
     * On resume.
     */
    public void onResume() {
    }

    /**
     * Sets aug eng instance.
     *
     * @param augEngInstance the aug eng instance
     */
    public void setAugEngInstance(AugmentationEngine augEngInstance)
    {
        // Re-projecting right away pushes already loaded sprites into a newly attached engine; a
        // null engine only detaches it.
        this.localAugEngInstance = augEngInstance;
        if(localAugEngInstance != null){
            reloadHudObjectArray();
        }
    }

    /**
     * On stop.
     */
    public void onStop(){
    }


    /**
     * On destroy.
     */
    public void onDestroy(){
    }


    /**
     * Update drone state.
     *
     * @param droneInfo the drone info
     */
    public void updateDroneState(DroneInfo droneInfo){
        // Measures the time between calls before smoothing. Example: timestamps 50000 and 50200
        // give an interval of 200 units, i.e. 20.0 ms.
        updateTime_t1 = updateTime;
        updateTime = System.nanoTime()/100000;
        if(updateTime_t1 != 0){
            droneUpdateInterval = (updateTime-updateTime_t1);
            double droneUpdateInterval_ms = (double)(droneUpdateInterval)/10.0;
            // Incremental mean: with updateCounter = n previous calls, avg += (x - avg) / n. The
            // first measured interval arrives when updateCounter is 1, so avg becomes that
            // interval exactly and the division never sees 0.
            avgUpdateInterval += (droneUpdateInterval_ms-avgUpdateInterval)/updateCounter;
        }
        updateCounter++;

        // Processing continues asynchronously through the smoother's delegate callback rather than
        // here.
        droneInfoSmoother.processDroneInfo(droneInfo);
    }

    //reloads the sprites from the current sprite data using the load location of the active coordinate system
    private void reloadHudObjectArray()
    {
        // Picks the slot that the next load would overwrite, because setHudObjectArray flips the
        // toggle after each load; if that slot has no location yet, nothing is reloaded.
        Location currentLoadLocation;
        if(coordinateSystemToggle) {
            currentLoadLocation = lastLoadLocation_1;
        }
        else{
            currentLoadLocation = lastLoadLocation_2;
        }
        if(currentLoadLocation != null) {
            setHudObjectArray(currentSpriteDataArray, currentLoadLocation);
        }
    }

    /**
     * Smoother callback: reloads sprites when needed, then computes the camera position in both
     * coordinate systems and passes both to the engine with the same yaw and pitch.
     */
    @Override
    public void onDroneInfoUpdated(DroneInfo droneInfo, int change) {
        // reload the sprites once the drone reports its takeoff altitude
        if (mostRecentDroneInfo != null && mostRecentDroneInfo.takeoffAltitude == DjiTelemetryPanel.LOADING_VALUE && droneInfo.takeoffAltitude != DjiTelemetryPanel.LOADING_VALUE) {
            // Stored before reloading so setHudObjectArray can use the newly known takeoff
            // altitude to fill absolute building heights.
            mostRecentDroneInfo = droneInfo;
            reloadHudObjectArray();
        }
        mostRecentDroneInfo = droneInfo;

        if(currentSpriteDataArray != null) {
            // Bit 2 of the change mask triggers a full re-projection, but only once some sprite
            // array has been loaded.
            if ((change & 2) > 0){
                reloadHudObjectArray();
            }
        }

        // No load has happened yet, so there is no origin to place the camera against.
        if(lastLoadLocation_1 == null && lastLoadLocation_2 == null) return;
        if(lastLoadLocation_1 != null && lastLoadLocation_2 == null) lastLoadLocation_2 = lastLoadLocation_1;
        if(lastLoadLocation_2 != null && lastLoadLocation_1 == null) lastLoadLocation_1 = lastLoadLocation_2;

        // Uses the same height rule as the sprites: takeoff-relative by default, or takeoff
        // altitude added when absolute heights are in use.
        double in_lat = droneInfo.latitude;
        double in_lon = droneInfo.longitude;
        double in_alt = 0;

        if (useAbsoluteHeight) {
            in_alt = droneInfo.altitudeFromTakeoff + droneInfo.takeoffAltitude;
        }else{
            in_alt = droneInfo.altitudeFromTakeoff;
        }

        double origin_lat = lastLoadLocation_1.getLatitude();
        double origin_lon = lastLoadLocation_1.getLongitude();
        double origin_alt = 0.0;  //Might be ground PROBLEM!

        // The origin altitude is ignored by the projection, so the camera's y is the drone height
        // as chosen above.
        final float[] cameraPosition_1 = calculateXYZLocationGivenOriginAndInput(origin_lat, origin_lon, origin_alt, in_lat, in_lon, in_alt);

        origin_lat = lastLoadLocation_2.getLatitude();
        origin_lon = lastLoadLocation_2.getLongitude();
        origin_alt = 0;  //Might be ground PROBLEM!

        final float[] cameraPosition_2 = calculateXYZLocationGivenOriginAndInput(origin_lat, origin_lon, origin_alt, in_lat, in_lon, in_alt);

        // Only the active system is logged; both positions are sent to the engine regardless.
        if(coordinateSystemToggle) {
            Log.v("SpriteManager", "Camera x = " + cameraPosition_1[0] + " y = " + cameraPosition_1[1] + " z = " + cameraPosition_1[2] + " yaw = " + droneInfo.orientation.yaw + " pitch = " + droneInfo.cameraOrientation.pitch);
        }else{
            Log.v("SpriteManager", "Camera x = " + cameraPosition_2[0] + " y = " + cameraPosition_2[1] + " z = " + cameraPosition_2[2] + " yaw = " + droneInfo.orientation.yaw + " pitch = " + droneInfo.cameraOrientation.pitch);
        }


        if(localAugEngInstance != null){
                localAugEngInstance.setSpriteCamera(cameraPosition_1[0], cameraPosition_1[1], cameraPosition_1[2], (float) droneInfo.orientation.yaw, (float) droneInfo.cameraOrientation.pitch, cameraPosition_2[0], cameraPosition_2[1], cameraPosition_2[2], (float) droneInfo.orientation.yaw, (float) droneInfo.cameraOrientation.pitch);
        }


    }


    /**
     * Sets hide everything listener.
     *
     * @param listener the listener
     */
    public void setHideEverythingListener(HideEverythingListener listener) {
        // Replaces any previous listener; only one is kept.
        this.mHideEverythingListener = listener;
    }

    /**
     * Hide everything.
     *
     * @param hide the hide
     */
    public void hideEverything(boolean hide) {
        // hide = true sets engine visibility to false, and the reverse.
        if(localAugEngInstance != null){
            localAugEngInstance.setSpriteVisibility(!hide);
        }

        if (mHideEverythingListener != null) mHideEverythingListener.onHideEverything(hide);
        else    Application.rollbarError(TAG, "Hide Everything Listener is Null!");
    }



    /**
     * Responsible for converting the global positions of the sprites into local x,y,z values
     * relative to the load location, and handing them to the AugmentationEngine.
     * Points north are treated as the +z direction,
     * Points east are treated as the +x direction,
     * +y is always up
     * <p>
     * The magnitudes of positions are determined by the distance of the load location from the target
     */
    public void setHudObjectArray(SpriteData[] spriteDataArray, Location loadLocation)
    {
        // A null array is only logged; sprites, selection, load locations and the toggle stay
        // unchanged.
        if(spriteDataArray != null) {

            // Kept so reloadHudObjectArray can re-project the same data later, e.g. after the
            // takeoff altitude becomes known.
            currentSpriteDataArray = spriteDataArray;


            // Built fresh and swapped in at the end, so spriteIdToData never holds a half-built
            // mix of old and new sprites.
            Map<String, SpriteData> local_spriteIdToData = new HashMap<>();

            // Absolute heights are used only when drone info exists and the drone
            // reports a height above ground.
            useAbsoluteHeight = mostRecentDroneInfo != null && mostRecentDroneInfo.altitudeFromGround != DjiTelemetryPanel.NO_DATA_VALUE;


            // Splits the input by type. Waypoints go into their own map and are not projected
            // below; places and buildings are.
            List<PlaceSpriteData> rankedPlaceSprites = new ArrayList<>();
            List<BuildingSpriteData> buildingSprites = new ArrayList<>();
            HashMap<String, SpriteData> waypointIdToWaypointData = new HashMap<>();

            SpriteData local_selectedSprite = null;
            for (SpriteData spriteData : spriteDataArray) {
                if (spriteData instanceof WaypointSpriteData) {
                    waypointIdToWaypointData.put(spriteData.id, spriteData);
                } else if(spriteData instanceof BuildingSpriteData){
                    BuildingSpriteData buildingSpriteData = (BuildingSpriteData) spriteData;
                    buildingSprites.add(buildingSpriteData);
                }

                // The selection is matched by id, so the new object for the same id replaces the
                // old selection.
                if (selectedSprite != null && TextUtils.equals(selectedSprite.id, spriteData.id)) {
                    local_selectedSprite = spriteData;
                }

                if(spriteData instanceof PlaceSpriteData){
                    PlaceSpriteData placeSpriteData = ((PlaceSpriteData) spriteData);
                    rankedPlaceSprites.add(placeSpriteData);
                }
            }


            Collections.sort(rankedPlaceSprites, new Comparator<PlaceSpriteData>() {
                @Override
                public int compare(PlaceSpriteData lhs, PlaceSpriteData rhs) {
                    // Sorts by combinedRanking, highest first; equal rankings compare as 0 and
                    // keep their input order.
                    return rhs.combinedRanking > lhs.combinedRanking ? 1 : (lhs.combinedRanking > rhs.combinedRanking ) ? -1 : 0;
                }
            });

            // Becomes null when no sprite in the new array has the selected id.
            selectedSprite = local_selectedSprite;

            // The load location's altitude is not used; every y value comes from the input
            // heights.
            double origin_lat = loadLocation.getLatitude();
            double origin_lon = loadLocation.getLongitude();
            double origin_alt = 0.0;  //Might be ground PROBLEM!

            ArrayList<AE_Sprite> aeSpriteArrayList = new ArrayList<>();

            List<PlaceSpriteData> topNPlaceSprites = rankedPlaceSprites;
            List<PlaceSpriteData> topPlaceSprites = new ArrayList<>();

            Map<String, PlaceSpriteData> includedPlaceSprites = new HashMap<>();

            // Keeps at most MAX_VISIBLE_SPRITES of the best-ranked places. Example: 120 places
            // keep the top 50; 30 places keep all 30.
            for(int i = 0; i < topNPlaceSprites.size() && i != MAX_VISIBLE_SPRITES; i++){

                includedPlaceSprites.put(topNPlaceSprites.get(i).id, topNPlaceSprites.get(i));

                topPlaceSprites.add(topNPlaceSprites.get(i));
            }

            topNPlaceSprites = topPlaceSprites;

            // Re-sorts the kept places by distanceFromLoadLocation, farthest first. Both distances
            // are cut to int before subtracting, so 12.9 and 12.1 compare as equal.
            Collections.sort(topNPlaceSprites, new Comparator<SpriteData>() {
                @Override
                public int compare(SpriteData obj1, SpriteData obj2) {
                    // The truncated difference decides the order: distances 300 and 80 give 80 -
                    // 300 < 0 for obj1 = 300, placing the farther one first.
                    return (int) obj2.distanceFromLoadLocation - (int) obj1.distanceFromLoadLocation;
                }
            });

            //Dropping buildings that share their id with an included place sprite
            Iterator<BuildingSpriteData> iterator = buildingSprites.iterator();
            // Uses the iterator's remove so the list can shrink during the walk without a
            // ConcurrentModificationException.
            while(iterator.hasNext()) {
               BuildingSpriteData spriteData = iterator.next();
             if(includedPlaceSprites.get(spriteData.id) != null){
                    iterator.remove();
                }
            }

            // Places come first, farthest first, then buildings in input order; the engine
            // receives them in this order with the home sprite last.
            List<SpriteData> sprites = new ArrayList<>();

            sprites.addAll(topNPlaceSprites);
            sprites.addAll(buildingSprites);
            for(int i = 0; i < sprites.size(); i++) {
                AE_Sprite aeSprite = new AE_Sprite();
                SpriteData spriteData = sprites.get(i);

                double in_lat = spriteData.latitude;
                double in_lon = spriteData.longitude;
                double in_alt = spriteData.altitude;

                Building buildingObj;

                if (spriteData instanceof BuildingSpriteData) {
                    BuildingSpriteData buildingSpriteData = ((BuildingSpriteData) spriteData);
                    buildingObj = buildingSpriteData.building;
                    aeSprite.type = AE_Sprite.BUILDING;
                } else if (spriteData instanceof PlaceSpriteData) {
                    PlaceSpriteData placeSpriteData = ((PlaceSpriteData) spriteData);
                    buildingObj = placeSpriteData.containerBuilding;
                    if(placeSpriteData.ownedById == null){
                        aeSprite.type = AE_Sprite.UNOWNED_PLACE;
                    }else{
                        aeSprite.type = AE_Sprite.OWNED_PLACE;
                    }
                } else {
                    HMDebugLog.e("SpriteData was not Place or Building id = " + spriteData.id + " name = " + spriteData.name);
                    continue;
                }

                // A place without a container building is projected with an empty Building, so its
                // height fields all start from their defaults.
                if(buildingObj == null){
                    buildingObj = new Building();
                }

                // Missing maximum or typical heights fall back to the building's plain height.
                // These writes change the Building held by the sprite data, so they persist into
                // later reloads.
                if(buildingObj.heightMax == 0){
                    buildingObj.heightMax = buildingObj.height;
                }

                if(buildingObj.heightMode == 0){
                    buildingObj.heightMode = buildingObj.height;
                }

                // Absolute heights are filled only when missing and when a real takeoff altitude
                // is known (neither LOADING_VALUE nor NO_DATA_VALUE).
                if(buildingObj.absoluteHeightMode <= 0 && mostRecentDroneInfo != null && !(mostRecentDroneInfo.takeoffAltitude == DjiTelemetryPanel.LOADING_VALUE || mostRecentDroneInfo.takeoffAltitude == DjiTelemetryPanel.NO_DATA_VALUE))
                {
                    buildingObj.absoluteHeightMode = buildingObj.height + mostRecentDroneInfo.takeoffAltitude;
                }

                if(buildingObj.absoluteHeightMax <= 0 && mostRecentDroneInfo != null && !(mostRecentDroneInfo.takeoffAltitude == DjiTelemetryPanel.LOADING_VALUE || mostRecentDroneInfo.takeoffAltitude == DjiTelemetryPanel.NO_DATA_VALUE))
                {
                    buildingObj.absoluteHeightMax = buildingObj.height + mostRecentDroneInfo.takeoffAltitude;
                }

                double in_alt1 = 0;

                // Places the sprite at the vertical middle of the building. Example: height 40 and
                // takeoff altitude 100 give heightMode 40 and absoluteHeightMode 140, so absolute
                // mode yields 140 - 20 = 120 and relative mode yields 20.
                if (useAbsoluteHeight) {
                    in_alt1 = buildingObj.absoluteHeightMode - buildingObj.heightMode / 2.0;
                } else {
                    in_alt1 = buildingObj.heightMode / 2.0;
                }

                // The sprite's own altitude field is not used; the y value comes from the building
                // height chosen above.
                final float[] aeSpriteLocation = calculateXYZLocationGivenOriginAndInput(origin_lat, origin_lon, origin_alt, in_lat, in_lon, in_alt1);

                aeSprite.x = aeSpriteLocation[0];
                aeSprite.y = aeSpriteLocation[1];
                aeSprite.z = aeSpriteLocation[2];
                aeSprite.id = spriteData.id;
                aeSprite.childSprites = null;

                aeSpriteArrayList.add(aeSprite);

                // Only sprites actually sent to the engine become touchable by id.
                local_spriteIdToData.put(spriteData.id, spriteData);

            }


            // A home marker is always added; without drone info it keeps AE_Sprite's initial
            // coordinates.
            AE_Sprite homeSprite = new AE_Sprite();

            homeSprite.id = "HOME";
            homeSprite.type = AE_Sprite.HOME;
            homeSprite.childSprites = null;

            if (mostRecentDroneInfo != null) {

                double in_alt1 = 0;

                // Home sits at the takeoff altitude in absolute mode and at 0 in takeoff-relative
                // mode, matching the camera's height reference.
                if (useAbsoluteHeight) {
                    in_alt1 = mostRecentDroneInfo.takeoffAltitude;
                } else {
                    in_alt1 = 0;
                }

                final float[] aeSpriteLocation = calculateXYZLocationGivenOriginAndInput(origin_lat, origin_lon, origin_alt, mostRecentDroneInfo.homeLatitude, mostRecentDroneInfo.homeLongitude, in_alt1);

                homeSprite.x = aeSpriteLocation[0];
                homeSprite.y = aeSpriteLocation[1];
                homeSprite.z = aeSpriteLocation[2];
            }

            aeSpriteArrayList.add(homeSprite);

            // The origin is stored in the slot of the active system, matching the flag passed to
            // onLoadSprites below.
            if (coordinateSystemToggle) {
                lastLoadLocation_1 = loadLocation;
            } else {
                lastLoadLocation_2 = loadLocation;
            }

            // Without an engine the projection is discarded, but the load location, id map and
            // toggle are still updated.
            if (localAugEngInstance != null) {

                localAugEngInstance.onLoadSprites(aeSpriteArrayList.toArray(new AE_Sprite[aeSpriteArrayList.size()]), coordinateSystemToggle);


                // Restores the highlight in the engine for the selection kept by id.
                if (selectedSprite != null) {
                    localAugEngInstance.setSelectedSprite(selectedSprite.id);
                }
            }

            spriteIdToData = local_spriteIdToData;

            // Flipping after the load makes the next load use the other system, so the engine
            // holds the previous and the new projection in separate systems.
            coordinateSystemToggle = !coordinateSystemToggle;
        } else{
            Log.e("SpriteManager", "SetHudObjectArray with a NULL Array");
        }
    }


    /**
     * Sets camera mode and ratio.
     *
     * @param is16to9     the is 16 to 9
     * @param isPhotoMode the is photo mode
     */
    public void setCameraModeAndRatio(boolean is16to9, boolean isPhotoMode){
        // Video mode always uses ratio mode 1; photo mode uses 1 for 16:9 and 2 otherwise. Nothing
        // happens without an engine.
        if(localAugEngInstance != null){
            if(!isPhotoMode){
                localAugEngInstance.setFPVRatioMode(1);
            }else{
                localAugEngInstance.setFPVRatioMode(is16to9 ? 1 : 2);
            }
        }
    }

    /**
     * Has no null check, so it requires setAugEngInstance to have been called with a non-null
     * engine.
     */
    public void setSpriteVisibility(boolean visibility){
        localAugEngInstance.setSpriteVisibility(visibility);
    }

    /**
     * Add sprite touch listener.
     *
     * @param spriteTouchListener the sprite touch listener
     */
    public void addSpriteTouchListener(SpriteTouchListener spriteTouchListener) {
        // Duplicates are allowed; the same listener added twice is notified twice.
        synchronized (spriteTouchListeners) {
            spriteTouchListeners.add(spriteTouchListener);
        }
    }

    /**
     * Remove sprite touch listener.
     *
     * @param spriteTouchListener the sprite touch listener
     */
    public void removeSpriteTouchListener(SpriteTouchListener spriteTouchListener) {
        synchronized (spriteTouchListeners) {
            spriteTouchListeners.remove(spriteTouchListener);
        }
    }

    /**
     * Touch sprite.
     *
     * @param objectId the object id
     */
    public void touchSprite(String objectId) {
        // An id missing from the latest load resolves to null, which clears the selection and is
        // still reported to listeners.
        setSelectedSprite(spriteIdToData.get(objectId), true);
    }

    /**
     * Sets the selected sprite, clears the selection in the aug eng and notifies the touch listeners.
     *
     * @param selectedSprite a new SpriteData object to mark as selected
     */
    public void setSelectedSprite(SpriteData selectedSprite) {
        setSelectedSprite(selectedSprite, false);
    }

    /**
     * Shared by touch and programmatic selection; only programmatic selection clears the engine's
     * highlight.
     */
    private void setSelectedSprite(SpriteData selectedSprite, boolean fromTouch) {

        this.selectedSprite = selectedSprite;

        if (!fromTouch && localAugEngInstance != null) {
            localAugEngInstance.setSelectedSprite(null);
        }

        // The copy is taken under the lock, and callbacks run outside it so a listener cannot
        // deadlock by registering or unregistering.
        ArrayList<SpriteTouchListener> listeners;
        synchronized (spriteTouchListeners) {
            listeners = new ArrayList<>(spriteTouchListeners);
        }
        for (SpriteTouchListener listener : listeners) {
            listener.onSpriteTouch(selectedSprite);
        }
    }


    /**
     * Projects a point onto a flat east/up/north frame around the origin using Android's ellipsoid
     * distance and initial bearing; origin_alt is unused and y is input_alt as given.
     */
    private float[] calculateXYZLocationGivenOriginAndInput(double origin_lat, double origin_lon, double origin_alt, double input_lat, double input_lon, double input_alt){
        Location inputLocation = new Location("Input Location");
        inputLocation.setLatitude(input_lat);
        inputLocation.setLongitude(input_lon);
        Location originLocation = new Location("Origin");
        originLocation.setLatitude(origin_lat);
        originLocation.setLongitude(origin_lon);


        // bearingTo returns degrees east of true north in the range -180 to 180; sin and cos
        // handle negative values directly.
        double hyp = (double) originLocation.distanceTo(inputLocation);
        double theta = (double) originLocation.bearingTo(inputLocation);
        double theta_rad = Math.toRadians(theta);

        // Example: distance 100 m at bearing 90 gives x = 100, z ≈ 0; bearing -90 gives x = -100
        // (west); bearing 0 gives x ≈ 0, z = 100 (north).
        float output_x = (float)(Math.sin(theta_rad) * hyp);
        float output_y = (float) input_alt;
        float output_z = (float)(Math.cos(theta_rad) * hyp);

        return new float[]{output_x, output_y, output_z};
    }

}
