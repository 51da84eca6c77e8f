/*
 * Keeps a single, process-wide store of captured places and runs a guided photo session around one
 * building from drone telemetry. Places live in memory keyed by placeId and are saved as one
 * binary file per place under the app's files directory, with a one-time import from an older JSON
 * file. Telemetry enters through updateDroneState, which keeps the latest fix and passes it to the
 * active OwnPlaceGameplay. That session places the drone in building-centred coordinates and picks
 * the angular tile it faces. It shows a blinking hint on the direction panel until distance,
 * height, heading and pitch all fit, then marks the tile and saves a video frame as a JPEG.
 * setGameplayDirectionPanel, setAugEngInstance, setVideoSurface and at least one drone update with
 * a fix must come before startGameplay, because the session reads those fields.
 */
package com.torrorio.android.torrorio.ui.hud.gameplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.io.Files;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.HMLogger;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.tiles.nano.Coordinate;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.hud.AugmentationEngine;
import com.torrorio.android.torrorio.ui.hud.data.BuildingObstructionData;
import com.torrorio.android.torrorio.ui.hud.data.BuildingSpriteData;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiTelemetryPanel;
import com.torrorio.android.torrorio.ui.hud.gameplay.nano.CapturedPlace;
import com.torrorio.android.torrorio.ui.hud.gameplay.nano.CapturedTile;
import com.torrorio.android.torrorio.utils.HMDebugUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameplayManager {
    private static final String TAG = "GameplayManager";


    /**
     * Called with the number of visible tiles captured so far, the total number of visible tiles
     * (the length of visibleTileCaptured, 16 after a reset) and the minimum needed (4); the
     * session calls it once at start and again after every captured frame.
     */
    public interface TileCaptureListener {
        void onCapturedTile(int capturedTiles, int totalTiles, int requiredTiles);
    }


    /**
     * Created lazily by getInstance; because the field is public, code can also read or replace it
     * directly.
     */
    public static GameplayManager instance;

    private static final String CAPTURED_PLACE_FILE = "captured_places";
    private static int BUILDING_LOADER_ID =1;

    /**
     * In-memory mirror of the files in the places directory, keyed by placeId; createCapturedPlace
     * adds entries that reach disk only when saveCapture or saveCaptures runs.
     */
    private Map<String, CapturedPlace> capturedPlaces;


    /**
     * Last update whose latitude and longitude were not both zero; grabFrame stores it in each
     * tile, and the session constructor reads its takeoffAltitude.
     */
    private DroneInfo mostRecentDroneInfo;

    /**
     * Drawing target for the session: it receives the tile ring, the tile selection, the capture
     * state and the camera pose.
     */
    private AugmentationEngine localAugEngInstance;

    /**
     * Non-null only between startGameplay and endGameplay; updateDroneState forwards telemetry
     * only while it is set.
     */
    private OwnPlaceGameplay gameplay;
    private RelativeLayout gameplayDirectionPanel;
    private TextView gameplayDirectionText;
    private ImageView gameplayDirectionImage;
    private Context mContext;


    private Animation fadeIn;
    private Animation fadeOut;

    /**
     * The first call builds the manager, which reads every stored capture from disk on the calling
     * thread.
     */
    public static GameplayManager getInstance() {
        if(instance == null) {
            instance = new GameplayManager();
        }
        return instance;
    }

    private GameplayManager() {
        loadCaptures();
    }

    /**
     * Stores the context and the panel views that the session later uses; the session constructor
     * gets the Vibrator from mContext, so this must run before startGameplay. Both fades last 150
     * ms and keep their final alpha because of setFillAfter.
     */
    public void setGameplayDirectionPanel(Context context, RelativeLayout panel, ImageView panelImage, TextView panelText){
        mContext = context;
        gameplayDirectionPanel = panel;
        gameplayDirectionImage = panelImage;
        gameplayDirectionImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.hud_gamification_direction_panel_background));
        gameplayDirectionText = panelText;

        fadeIn = new AlphaAnimation(0.0f,1.0f);
        fadeIn.setDuration(150);
        fadeIn.setFillAfter(true);
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(150);
        fadeOut.setFillAfter(true);
    }

    /**
     * A place counts as valid once at least 4 of its visible tiles are captured, for example 4 of
     * 16.
     */
    private boolean isCaptureValid(CapturedPlace capturedPlace){
        return (CapturedPlaceUtil.getVisibleCapturedTileCount(capturedPlace)
                >= OwnPlaceGameplay.MIN_CAPTURED_VISIBLE_TILE_COUNT);
    }

    /**
     * Builds a new list on each call; its order follows HashMap iteration, so it can differ
     * between calls.
     */
    public ArrayList<CapturedPlace> getValidCaptures() {
        ArrayList<CapturedPlace> validCaptures = new ArrayList<CapturedPlace>();
        for(CapturedPlace capturedPlace : capturedPlaces.values()) {
            if(isCaptureValid(capturedPlace)) {
                validCaptures.add(capturedPlace);
            }
        }
        return validCaptures;
    }

    /**
     * An uploaded place is dropped from memory, and its place file and every tile image file are
     * deleted.
     */
    public void markCapturedPlaceUploaded(CapturedPlace capturedPlace) {
        removeCapture(capturedPlace);
    }

    /**
     * Searches every place for a tile equal to the given one and stops at the first match after
     * rewriting that place's file. If nothing matches, only an error is logged and nothing is
     * saved.
     */
    public void markCapturedTileUploaded(CapturedTile capturedTile, String uploadUrl) {
        for(CapturedPlace capturedPlace : capturedPlaces.values()) {
            for(CapturedTile existingCapturedTile : capturedPlace.capturedTiles) {
                if(existingCapturedTile.equals(capturedTile)) {
                    capturedTile.uploadUrl = uploadUrl;
                    saveCapture(capturedPlace);
                    return;
                }
            }
        }
        HMDebugLog.e(this, "Captured tile not found: " + capturedTile);
    }

    public void clearCaptures() {
        // Passing null means there are no exceptions, so every place and all its files are
        // removed.
        clearCapturesExcept(null);
    }

    public void clearCapturesExcept(List<CapturedPlace> exceptions) {
        // Loops over a copy because removeCapture removes entries from capturedPlaces, and
        // changing the map during a direct loop over its values would throw
        // ConcurrentModificationException.
        for(CapturedPlace capturedPlace : new ArrayList<CapturedPlace>(capturedPlaces.values())) {
            // contains relies on CapturedPlace.equals to match exceptions.
            if(exceptions != null && exceptions.contains(capturedPlace)) {
                continue;
            }
            removeCapture(capturedPlace);
        }
    }


    public void onResume(){
    }

    public void setAugEngInstance(AugmentationEngine augEng){
        localAugEngInstance=augEng;
    }

    /**
     * Ends the running gameplay and saves the captures.
     *
     * @param finishing whether this activity is finishing.
     */
    public void onPause(boolean finishing){
        // The session is ended before saving, so the files written by saveCaptures hold its final
        // tile state.
        endGameplay();
        saveCaptures();
    }



    public void onStop(){
    }

    public void onDestroy(){
    }

    /**
     * mkdirs runs on every call so the directory exists before it is used; the path is returned
     * either way.
     */
    private File getGameplayManagerDirectory() {
        File path = new File(Application.getInstance().getFilesDir(), "GameplayManager");
        path.mkdirs();
        return path;
    }

    private File getGameplayManagerPlacesDirectory() {
        File path = new File(getGameplayManagerDirectory(), "places");
        path.mkdirs();
        return path;
    }

    private File getGameplayManagerMediaDirectory() {
        // Frame JPEGs written by grabFrame go here, and removeCapture deletes them by their stored
        // paths.
        File path = new File(getGameplayManagerDirectory(), "VideoFrameGrab");
        path.mkdirs();
        return path;
    }

    /**
     * Reads one of two formats. If the legacy captures.json exists, its JSON array is imported,
     * rewritten as per-place files, and the JSON file is deleted; the method then returns without
     * reading the places directory, which saveCaptures has just rebuilt.
     */
    private void loadCaptures() {
        capturedPlaces = new HashMap<String, CapturedPlace>();

        // load legacy captures file
        File jsonFile = new File(getGameplayManagerDirectory(), "captures.json");
        if(jsonFile.exists()) {
            // Read text from file
            String text = "";
            BufferedReader br = null;

            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(jsonFile)));

                String line;

                while ((line = br.readLine()) != null) {
                    text += line;
                }
            }
            catch (IOException e) {
                HMDebugLog.d(this, HMDebugUtils.getStackTrace(e));
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        HMDebugLog.d(this, HMDebugUtils.getStackTrace(e));
                    }
                }
            }

            // If reading failed, text is empty or partial and the parse throws. Places parsed
            // before the error stay in the map: with three objects and a broken third one, the
            // first two are kept.
            try {
                JSONArray jsonCapturedPlaces = new JSONArray(text);
                for(int i = 0; i < jsonCapturedPlaces.length(); i++) {
                    CapturedPlace capturedPlace = CapturedPlaceJSONSerializer.fromJSON(jsonCapturedPlaces.getJSONObject(i));
                    capturedPlaces.put(capturedPlace.placeId, capturedPlace);
                }
            } catch (JSONException e) {
                HMDebugLog.d(this, HMDebugUtils.getStackTrace(e));
            }

            // switch over to new storage system
            saveCaptures();

            // The file is deleted whether or not parsing succeeded, so from here on the per-place
            // files are the only store.
            jsonFile.delete();
            return;
        }

        // Each file is parsed as a binary CapturedPlace and stored under the placeId found inside
        // it, not under the file name. Files that fail to parse are logged and skipped.
        for(File file : getGameplayManagerPlacesDirectory().listFiles()) {
            try {
                CapturedPlace capturedPlace = CapturedPlace.parseFrom(Files.toByteArray(file));
                capturedPlaces.put(capturedPlace.placeId, capturedPlace);
            } catch (IOException e) {
                HMDebugLog.d(this, HMDebugUtils.getStackTrace(e));
                continue;
            }
        }
    }

    /**
     * Deletes every file in the places directory first and then writes each place in the map, so
     * files for places no longer in memory disappear. Between the two loops the directory is
     * empty.
     */
    private void saveCaptures() {
        for(File file : getGameplayManagerPlacesDirectory().listFiles()) {
            file.delete();
        }

        for(CapturedPlace capturedPlace : capturedPlaces.values()) {
            saveCapture(capturedPlace);
        }
    }

    /**
     * The file name comes only from placeId, so two places with the same id share one file.
     */
    private File getCaptureFile(CapturedPlace capturedPlace) {
        return new File(getGameplayManagerPlacesDirectory(), "capturedPlace_" + capturedPlace.placeId);
    }

    /**
     * Serialises the whole place and overwrites its file; an IO failure is only logged, and the
     * caller is not told.
     */
    private void saveCapture(CapturedPlace capturedPlace) {
        try {
            Files.write(CapturedPlace.toByteArray(capturedPlace), getCaptureFile(capturedPlace));
        } catch (IOException e) {
            HMDebugLog.d(this, HMDebugUtils.getStackTrace(e));
        }
    }

    /**
     * Removes the map entry, the place file and each tile's image; the results of the deletes are
     * not checked.
     */
    private void removeCapture(CapturedPlace capturedPlace) {
        capturedPlaces.remove(capturedPlace.placeId);
        getCaptureFile(capturedPlace).delete();

        for(CapturedTile capturedTile : capturedPlace.capturedTiles) {
            new File(capturedTile.imageFilePath).delete();
        }
    }

    public void updateDroneState(DroneInfo droneInfo) {
        // A position of exactly 0,0 is treated as having no fix: the update is neither stored nor
        // forwarded.
        if (droneInfo.latitude == 0 && droneInfo.longitude == 0) {
            Log.e("AE", "Update drone state lat lon == 0");
            return;
        } else {
            mostRecentDroneInfo = droneInfo;
        }
        if (gameplay != null) {
            gameplay.updateDroneState(droneInfo);
        }
    }

    /**
     * Source of the bitmaps saved by grabFrame; it must be set before the first capture.
     */
    private TextureView mVideoSurface;

    public void setVideoSurface(TextureView videoSurface) {
        mVideoSurface = videoSurface;
    }

    public void customButton1Press() {
        // default implementation does nothing
    }

    public void customButton2Press() {
        // default implementation does nothing
    }

    /**
     * Saves the current video frame and the latest telemetry as a new tile, but only when external
     * storage reports MEDIA_MOUNTED.
     */
    private void grabFrame(CapturedPlace capturedPlace, int captureSliceIndex) {
        DroneInfo frameGrabDroneInfo = mostRecentDroneInfo;
        Bitmap frameGrab = mVideoSurface.getBitmap();
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File mediaStorageDir = getGameplayManagerMediaDirectory();

            CapturedTile capturedTile = new CapturedTile();
            capturedTile.droneInfo = frameGrabDroneInfo;
            capturedTile.index = captureSliceIndex;
            Date timeStamp = new Date();
            capturedTile.timeAcquired = Data.dateToHMDate(timeStamp);

            // The name has the form IMG_placeId_index_yyyyMMdd_HHmmss.jpg, so two grabs of the
            // same place and index within one second share one file name.
            File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + capturedPlace.placeId + "_" + captureSliceIndex
                    + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(timeStamp)
                    + ".jpg");
            capturedTile.imageFilePath = mediaFile.getAbsolutePath();

            try {
                FileOutputStream mediaFos = new FileOutputStream(mediaFile);
                // JPEG quality 100. On a write error the method returns before the tile is added,
                // so the place does not gain this tile.
                frameGrab.compress(Bitmap.CompressFormat.JPEG, 100, mediaFos);
                mediaFos.close();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File Not Found: " + e.getMessage(), e);
                return;
            } catch (IOException e) {
                Log.e(TAG, "Error accessing file: " + e.getMessage(), e);
                return;
            }

            // Appends by copying into an array one longer: with 3 tiles the copy has length 4 and
            // the new tile goes to index 3. The place file is then rewritten.
            int capturedTileIndex = capturedPlace.capturedTiles.length;
            capturedPlace.capturedTiles = Arrays.copyOf(capturedPlace.capturedTiles, capturedTileIndex + 1);
            capturedPlace.capturedTiles[capturedTileIndex] = capturedTile;
            saveCapture(capturedPlace);
        } else {
            // With storage unmounted nothing is written or added; the failure is only logged.
            Log.e(TAG,"External Storage Not Mounted");
        }
    }

    public void startGameplay(CapturedPlace capturedPlace, BuildingSpriteData spriteData, TileCaptureListener tileCaptureListener) {
        // The OwnPlaceGameplay constructor already resets the tile arrays if needed, saves the
        // place, calls the listener and builds the tile ring, all synchronously within this call.
        gameplay = new OwnPlaceGameplay(capturedPlace, spriteData, tileCaptureListener);
        Mixpanel.getInstance().recordEvent("Event: Start Survey");
    }


    /**
     * With no active session this only clears the field. Otherwise the tile count is read before
     * the field is nulled, so the analytics event reports how many visible tiles the session ended
     * with.
     */
    public void endGameplay() {
        if(gameplay != null) {
            gameplay.endGameplay();

            int capturedTiles = CapturedPlaceUtil.getVisibleCapturedTileCount(gameplay.mCapturedPlace);

            JSONObject props = new JSONObject();
            try {
                props.put("Tiles", capturedTiles);
            } catch(Exception e) {
            }

            Mixpanel.getInstance().recordEvent("Event: End Survey", props);
        }

        gameplay = null;
    }

    public CapturedPlace getCapturedPlace(String placeId) {
        // Returns null for an unknown id.
        return capturedPlaces.get(placeId);
    }

    /**
     * Replaces any existing entry with the same id. The new place stays in memory only until
     * something saves it.
     */
    public CapturedPlace createCapturedPlace(String placeId) {
        CapturedPlace capturedPlace = new CapturedPlace();
        capturedPlace.placeId = placeId;
        capturedPlaces.put(placeId, capturedPlace);
        return capturedPlace;
    }

    /**
     * One capture session around one building. As an inner class it uses the manager's panel
     * views, augmentation engine, latest telemetry and its saveCapture and grabFrame methods.
     */
    private class OwnPlaceGameplay {
        private static final String TAG = "GameplayEngine";


        /**
         * Angles are in degrees: 48 capture tiles of 7.5 degrees and 16 visible tiles of 22.5
         * degrees each cover a full 360, and one visible tile spans the width of three capture
         * tiles.
         */
        public static final double CAPTURE_GAMEPLAY_TILE_SIZE = 7.5;
        public static final double VISIBLE_GAMEPLAY_TILE_SIZE = 22.5;

        public static final int NUMBER_OF_CAPTURE_GAMEPLAY_TILES = 48;
        public static final int NUMBER_OF_VISIBLE_GAMEPLAY_TILES = 16;
        /**
         * Both getValidCaptures and the listener use this threshold.
         */
        public static final int MIN_CAPTURED_VISIBLE_TILE_COUNT = 4;

        /**
         * The tile ring is drawn at 0.6 times the building radius: a 20 m radius gives a 12 m
         * ring.
         */
        private final static double TILE_RADIUS_MULTIPLIER = .60;

        /**
         * Capture needs a ground distance between 1.25 and 3.25 times the building radius; for a
         * 20 m radius that is 25 m to 65 m from the centre.
         */
        private final static double MIN_CAPTURE_DISTANCE_MULTIPLIER = 1.25;
        private final static double MAX_CAPTURE_DISTANCE_MULTIPLIER = 3.25;



        /**
         * Vibrates for 100 ms when the selected tile changes and for 400 ms when a visible tile is
         * captured for the first time.
         */
        private Vibrator phoneVibrate;


        /**
         * Fades from 1 to 0 over 500 ms, reverses and repeats forever, so the panel blinks until
         * clearAnimation is called.
         */
        private Animation blinkAnimation;

        private TileCaptureListener mTileCaptureListener;
        private CapturedPlace mCapturedPlace;
        /**
         * System.nanoTime stamps of the previous and current update; the newest one is passed to
         * setCamera.
         */
        private long oldDroneUpdateTime;
        private long droneUpdateTime;


        /**
         * Set once the tiles have been created
         */
        private boolean tileCreationComplete = false;

        /**
         * Determines what the gameplaydirectionpanel currently shows
         * 0 = nothing
         * 1 = "you've captured this tile"
         * 2 = "back up"
         * 3 = "go closer"
         * 4 = "go higher"
         * 5 = "pitch down"
         * 6 = "pitch up"
         * 8 = "turn left"
         * 9 = "turn right"
         * 11 = visible tile already captured
         */
        private int mostRecentPanelState = 0;

        /**
         * Keeps track of the tile that the user is currently pointing to
         */
        private int prevSelectedTile = -1;

        /**
         * Set once in the constructor. When true, heights are absolute (takeoff altitude plus
         * height above takeoff, compared with absoluteHeightMax); when false, they are height
         * above takeoff compared with heightMax.
         */
        private boolean elevationDataReady = true;
        /**
         * Keeps track of the current building that we are over
         */
        private BuildingObstructionData currentBuilding = null;

        /**
         *
         * @param capturedPlace
         * The capturedPlace data structure for this building.
         * Input this in order to pull data from a captured place
         */
        public OwnPlaceGameplay(CapturedPlace capturedPlace, BuildingSpriteData spriteData, TileCaptureListener tileCaptureListener) {
            mTileCaptureListener = tileCaptureListener;

            blinkAnimation = new AlphaAnimation(1.0f,0.0f);
            blinkAnimation.setDuration(500);
            blinkAnimation.setInterpolator(new LinearInterpolator());
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            blinkAnimation.setRepeatMode(Animation.REVERSE);


            phoneVibrate = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

            mCapturedPlace = capturedPlace;

            markPreviouslyCapturedTiles();

            saveCapture(mCapturedPlace); // we might have cleared out old captures so save immediately

            // With 2 of 16 visible tiles captured this calls onCapturedTile(2, 16, 4).
            mTileCaptureListener.onCapturedTile(CapturedPlaceUtil.getVisibleCapturedTileCount(mCapturedPlace), mCapturedPlace.visibleTileCaptured.length, MIN_CAPTURED_VISIBLE_TILE_COUNT);

            BuildingObstructionData building = new BuildingObstructionData();
            building.id = mCapturedPlace.buildingId;
            building.name = mCapturedPlace.placeName;
            building.heightMax = mCapturedPlace.heightMax;
            building.absoluteHeightMax = mCapturedPlace.absoluteHeightMax;
            building.centerPoint = spriteData.getLocation();
            building.boundaryPolygon = spriteData.building.polygon.coordinates;
            currentBuilding = building;
            elevationDataReady = DjiTelemetryPanel.isValidData(mostRecentDroneInfo.takeoffAltitude);
            createTiles(currentBuilding);


        }


        /**
         * !!!!!!!BE VERY CAREFUL WITH THIS METHOD It is called for every drone update and it needs to be fast
         * @param inputValue
         *
         *                   This method is called every time we receive information from the drone
         */
        public void updateDroneState(DroneInfo inputValue){
            if (currentBuilding == null && tileCreationComplete){
                HMLogger.writeStringToLog(TAG, "UpdateDroneState: CurrentBuilding is null. It shouldn't be null.");
                Log.e("AE", "current building is null");
            }
            else if (currentBuilding != null) {
                //Make coordinates relative to the center of the building
                float droneX, droneY, droneZ;
                float droneHeading;

                // Only latitude and longitude are set, so distanceTo and bearingTo below measure
                // ground distance and horizontal bearing.
                Location droneLocation = new Location("Drone Location");
                droneLocation.setLatitude(inputValue.latitude);
                droneLocation.setLongitude(inputValue.longitude);

                // bearingTo returns degrees east of true north in the range -180 to 180, measured
                // from the building centre to the drone.
                double hyp = currentBuilding.centerPoint.distanceTo(droneLocation);
                double theta = currentBuilding.centerPoint.bearingTo(droneLocation);
                double theta_rad = Math.toRadians(theta);

                double droneToBuildingBearing = droneLocation.bearingTo(currentBuilding.centerPoint);


                // x points east and z points north: a drone 100 m due east has theta 90, so x is
                // 100 and z is about 0.
                droneX = (float) (Math.sin(theta_rad)*hyp);
                if (elevationDataReady){
                    droneY = (float) (inputValue.takeoffAltitude+inputValue.altitudeFromTakeoff);
                } else {
                    droneY = (float) (inputValue.altitudeFromTakeoff);
                }
                droneZ = (float) (Math.cos(theta_rad)*hyp);
                droneHeading = (float) inputValue.cameraOrientation.yaw;

                float dronePitch = (float) inputValue.cameraOrientation.pitch;

                // Brings theta into 0 to 360 so the tile index below is never negative.
                theta = (theta<0)?theta+360:theta;
                theta = (theta>360)?theta-360:theta;

                // Adding half a tile centres tile i on i times 7.5 degrees: theta 10 gives (10 +
                // 3.75) / 7.5 = 1.83, so tile 1, and theta 358 gives 48.23, which becomes 48 and
                // wraps to tile 0 through the modulo.
                int captureTileIndex = (int) (((theta+(CAPTURE_GAMEPLAY_TILE_SIZE/2)) / CAPTURE_GAMEPLAY_TILE_SIZE) % NUMBER_OF_CAPTURE_GAMEPLAY_TILES);

                // Maps the capture tile to the visible tile that contains it.
                int visibleTileIndex = captureTileIndex/CapturedTileUtil.NUMBER_OF_CAPTURE_TILES_PER_VISIBLE_TILE;

                // prevSelectedTile starts at -1, so the first update after tile creation always
                // selects a tile and vibrates; later it happens only when the visible tile
                // changes.
                if (tileCreationComplete && visibleTileIndex != prevSelectedTile) {
                    phoneVibrate.vibrate(100);
                    prevSelectedTile = visibleTileIndex;
                    localAugEngInstance.selectedTile(visibleTileIndex);
                }


                double capturePitch;

                // Elevation angle from the drone to the building's mid-height: with 60 m above
                // takeoff, heightMax 40 and a 40 m distance, atan((60 - 20) / 40) gives 45
                // degrees.
                if (elevationDataReady){
                    capturePitch = Math.toDegrees(Math.atan((inputValue.takeoffAltitude+inputValue.altitudeFromTakeoff-(mCapturedPlace.absoluteHeightMax - mCapturedPlace.heightMax/2))/hyp));
                } else {
                    capturePitch = Math.toDegrees(Math.atan((inputValue.altitudeFromTakeoff-(mCapturedPlace.heightMax/2))/hyp));
                }

                // Brings heading and bearing into 0 to 360 before they are compared.
                droneHeading = droneHeading<0 ? droneHeading+360:droneHeading;
                droneHeading = droneHeading>360 ? droneHeading-360:droneHeading;
                droneToBuildingBearing =droneToBuildingBearing<0 ? droneToBuildingBearing+360:droneToBuildingBearing;
                droneToBuildingBearing =droneToBuildingBearing>360 ? droneToBuildingBearing-360:droneToBuildingBearing;

                //If we're looking other than straight at the building
                if (!tileCreationComplete || droneHeading >= droneToBuildingBearing+20 || droneHeading <= droneToBuildingBearing-20){
                    // Turn hints are shown only while the current visible tile is still
                    // uncaptured; over a captured tile, state 11 is recorded and the panel is left
                    // as it is.
                    if (mCapturedPlace.visibleTileCaptured[visibleTileIndex] < 1.0f) {
                        // A result above 180 means the building lies to the left: bearing 30 and
                        // heading 100 give 290, so turn left; bearing 100 and heading 30 give 70,
                        // so turn right.
                        double angleToBuilding = ((droneToBuildingBearing - droneHeading)+360)%360;
                        if (angleToBuilding > 180){
                                // The state check posts a UI change only when the hint changes,
                                // not on every tick. The views are touched only inside runnables
                                // posted to the application's delay handler.
                                if (mostRecentPanelState!= 8) {
                                    mostRecentPanelState = 8;
                                    Application.getInstance().getDelayHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            gameplayDirectionImage.setImageResource(R.drawable.gameplay_turn_left);
                                            gameplayDirectionText.setText(R.string.hud_gamification_directions_turn_left);
                                            gameplayDirectionPanel.startAnimation(blinkAnimation);
                                            gameplayDirectionPanel.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                        } else {
                                if (mostRecentPanelState!= 9) {
                                    mostRecentPanelState = 9;
                                    Application.getInstance().getDelayHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            gameplayDirectionImage.setImageResource(R.drawable.gameplay_turn_right);
                                            gameplayDirectionText.setText(R.string.hud_gamification_directions_turn_right);
                                            gameplayDirectionPanel.startAnimation(blinkAnimation);
                                            gameplayDirectionPanel.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                        }
                    }  else if(mCapturedPlace.visibleTileCaptured[visibleTileIndex] >= 1.0f) {
                        mostRecentPanelState = 11;
                    }
                } else {


                    // Once this capture tile is done, the panel is hidden and no further frame is
                    // taken for it.
                    if (mCapturedPlace.captureTileCaptured[captureTileIndex]) {
                        if(mostRecentPanelState!= 1){
                            mostRecentPanelState = 1;
                            Application.getInstance().getDelayHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    gameplayDirectionPanel.clearAnimation();
                                    gameplayDirectionPanel.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    } else {
                        // The checks run in order (too close, too far, too low, pitch off), and
                        // only the first one that fails shows a hint; when all pass, a frame is
                        // captured.
                        if (hyp < (currentBuilding.radius*MIN_CAPTURE_DISTANCE_MULTIPLIER)) {
                            if (mostRecentPanelState != 2){
                                mostRecentPanelState = 2;
                                Application.getInstance().getDelayHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        gameplayDirectionImage.setImageResource(R.drawable.gameplay_back_up);
                                        gameplayDirectionText.setText(R.string.hud_gamification_directions_back_up);
                                        gameplayDirectionPanel.startAnimation(blinkAnimation);
                                        gameplayDirectionPanel.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                        } else if(hyp > (currentBuilding.radius*MAX_CAPTURE_DISTANCE_MULTIPLIER)){
                            if(mostRecentPanelState != 3){
                                mostRecentPanelState = 3;
                                Application.getInstance().getDelayHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        gameplayDirectionImage.setImageResource(R.drawable.gameplay_go_closer);
                                        gameplayDirectionText.setText(R.string.hud_gamification_directions_go_closer);
                                        gameplayDirectionPanel.startAnimation(blinkAnimation);
                                        gameplayDirectionPanel.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        } else if (( elevationDataReady && (inputValue.takeoffAltitude+inputValue.altitudeFromTakeoff) < currentBuilding.absoluteHeightMax+(currentBuilding.heightMax*.25) ) ||
                                ( !elevationDataReady && inputValue.altitudeFromTakeoff < currentBuilding.heightMax*1.25 )){
                            if (mostRecentPanelState!=4){
                                mostRecentPanelState=4;
                                Application.getInstance().getDelayHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        gameplayDirectionImage.setImageResource(R.drawable.gameplay_go_higher);
                                        gameplayDirectionText.setText(R.string.hud_gamification_directions_go_higher);
                                        gameplayDirectionPanel.startAnimation(blinkAnimation);
                                        gameplayDirectionPanel.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        } else if (dronePitch < (capturePitch-10)){
                            if (mostRecentPanelState != 5){
                                mostRecentPanelState = 5;
                                Application.getInstance().getDelayHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        gameplayDirectionImage.setImageResource(R.drawable.gameplay_pitch_down);
                                        gameplayDirectionText.setText(R.string.hud_gamification_directions_pitch_down);
                                        gameplayDirectionPanel.startAnimation(blinkAnimation);
                                        gameplayDirectionPanel.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        } else if (dronePitch > (capturePitch+10)) {
                            if (mostRecentPanelState != 6){
                                mostRecentPanelState = 6;
                                Application.getInstance().getDelayHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        gameplayDirectionImage.setImageResource(R.drawable.gameplay_pitch_up);
                                        gameplayDirectionText.setText(R.string.hud_gamification_directions_pitch_up);
                                        gameplayDirectionPanel.startAnimation(blinkAnimation);
                                        gameplayDirectionPanel.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        } else {
                            // captureFrame sets this capture tile's flag, so on the next tick the
                            // already-captured branch hides the panel instead of grabbing again.
                            captureFrame(captureTileIndex, visibleTileIndex);
                            Application.getInstance().getDelayHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    gameplayDirectionPanel.clearAnimation();
                                    gameplayDirectionPanel.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
                }

                oldDroneUpdateTime = droneUpdateTime;
                droneUpdateTime = System.nanoTime();
                double updateIntervalMicros = (droneUpdateTime-oldDroneUpdateTime)/1000d;

                // The camera gets the building-relative position, the normalised heading, the raw
                // camera pitch and the nanoTime stamp.
                localAugEngInstance.setCamera(droneX,droneY,droneZ,droneHeading,dronePitch,droneUpdateTime);
            }
        }

        /**
         *
         * @param building
         * BuildingObstructionData input
         *
         * This function creates the individual tiles for the building
         */
        private void createTiles(BuildingObstructionData building){

            double maxLength = 0;
            for (Coordinate vertex: building.boundaryPolygon) {
                Location vertLoc = new Location("vertex");
                vertLoc.setLatitude(vertex.latitude);
                vertLoc.setLongitude(vertex.longitude);
                double distanceToVertex = building.centerPoint.distanceTo(vertLoc);
                if (distanceToVertex > maxLength) maxLength = distanceToVertex;
            }
            building.radius = maxLength;

            // Uses the same height threshold as the go-higher check: 1.25 times heightMax above
            // takeoff, or the absolute top plus a quarter of heightMax.
            double tileHeight = building.heightMax*1.25;
            if (elevationDataReady) tileHeight = building.absoluteHeightMax+(building.heightMax*.25);
            localAugEngInstance.createTiles((float)(building.radius*TILE_RADIUS_MULTIPLIER), (float)tileHeight, NUMBER_OF_VISIBLE_GAMEPLAY_TILES);
            localAugEngInstance.updateTiles(mCapturedPlace.visibleTileCaptured);
            // Set last, so updateDroneState starts selecting tiles only after the ring exists.
            tileCreationComplete = true;


        }


        /**
         *
         * @param captureTileIndex
         * integer
         *
         * @param visibleTileIndex
         * integer
         *
         * This function adds a snapshot to the list of snapshots that we see
         */
        public void captureFrame(int captureTileIndex, int visibleTileIndex){
            if (mCapturedPlace == null){
                HMLogger.writeStringToLog(TAG,"CaptureFrame: mCapturedPlace is null. It should not be null");
            }
            else {
                mCapturedPlace.captureTileCaptured[captureTileIndex]=true;
                if (mCapturedPlace.visibleTileCaptured[visibleTileIndex] < 1.0f){
                    mCapturedPlace.visibleTileCaptured[visibleTileIndex] = 1.0f;
                    phoneVibrate.vibrate(400);
                }
                localAugEngInstance.updateTiles(mCapturedPlace.visibleTileCaptured);
                grabFrame(mCapturedPlace, captureTileIndex);
                mTileCaptureListener.onCapturedTile(CapturedPlaceUtil.getVisibleCapturedTileCount(mCapturedPlace),
                        mCapturedPlace.visibleTileCaptured.length,
                        MIN_CAPTURED_VISIBLE_TILE_COUNT);
            }
        }

        /**
         *
         * Resets the tile arrays if they are missing or have the wrong size.
         */
        private void markPreviouslyCapturedTiles() {
            if (mCapturedPlace == null){
                HMLogger.writeStringToLog(TAG, "OwnPlaceGameplay: markPreviouslyCapturedTiles called with mCapturedPlace == null");
            } else {
                if (mCapturedPlace.captureTileCaptured == null || mCapturedPlace.visibleTileCaptured == null ||
                        mCapturedPlace.captureTileCaptured.length!=NUMBER_OF_CAPTURE_GAMEPLAY_TILES || mCapturedPlace.visibleTileCaptured.length!=NUMBER_OF_VISIBLE_GAMEPLAY_TILES){
                    mCapturedPlace.captureTileCaptured = new boolean[NUMBER_OF_CAPTURE_GAMEPLAY_TILES];
                    mCapturedPlace.visibleTileCaptured = new float[NUMBER_OF_VISIBLE_GAMEPLAY_TILES];
                }
            }
        }

        /**
         * Removes the tiles and hides the panel with GONE after stopping its blinking; it does not
         * save, so the outer onPause saves afterwards.
         */
        public void endGameplay() {
            localAugEngInstance.clearTiles();
            gameplayDirectionPanel.clearAnimation();
            gameplayDirectionPanel.setVisibility(View.GONE);


            if (mCapturedPlace == null){
                HMLogger.writeStringToLog(TAG, "EndGameplay: mCapturedPlace is null. It should not be null.");
            }
        }


    }


}
