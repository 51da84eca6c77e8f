/*
 * Uploads the photos and surveys selected under a list of headers, one item at a time, and turns
 * each into server records through Data. The constructor sorts selected entries into a media queue
 * and a survey queue and totals the progress units. upload() prunes unselected pending items and
 * starts a chain: each step uploads the head of a queue through ImageUploader. Its success
 * callback then creates records, removes the head and calls uploadNextEntry again, so photos go
 * first, then surveys, and an item starts only after the previous one succeeds. cancel() only sets
 * a flag that the callbacks check; a failure goes to the delegate and ends the chain.
 */
package com.torrorio.android.torrorio.ui.waypoint.create;

import android.content.ContentValues;
import android.text.TextUtils;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.ImageUploader;
import com.torrorio.android.torrorio.data.loaders.HMIdReference;
import com.torrorio.android.torrorio.drones.MediaInfoUtil;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;
import com.torrorio.android.torrorio.drones.nano.MediaInfo;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiMediaManager;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiTelemetryPanel;
import com.torrorio.android.torrorio.ui.hud.gameplay.CapturedPlaceUtil;
import com.torrorio.android.torrorio.ui.hud.gameplay.CapturedTileUtil;
import com.torrorio.android.torrorio.ui.hud.gameplay.GameplayManager;
import com.torrorio.android.torrorio.ui.hud.gameplay.nano.CapturedPlace;
import com.torrorio.android.torrorio.ui.hud.gameplay.nano.CapturedTile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DronePhotoListUploader
{
    /**
     * Receives the results of a run. totalCount and completedCount count progress units, one per
     * photo and one per visible tile of each survey. progressMaximum and progressValue describe
     * the image group being sent and are reset to 1 and 0 whenever a unit starts.
     */
    public interface Delegate
    {
        void onUploaderProgress(DronePhotoListUploader uploader, int totalCount, int completedCount, int progressMaximum, int progressValue);
        void onUploaderSucceeded(DronePhotoListUploader uploader);
        void onUploaderFailed(DronePhotoListUploader uploader, ImageUploader.FailureCode code);
    }

    /**
     * Base callback for photo and tile uploads. Its progress math reads the outer
     * currentUploadImageIndex and currentUploadImageCount, so a group of tiles shows as one bar;
     * subclasses call super.onSuccess to advance that index.
     */
    private class EntryImageUploadCallback implements ImageUploader.ImageUploaderCallBack
    {
        /**
         * Set by initUpload and divided by in progressChanged, so initUpload has to come first.
         */
        private int fileSize;

        @Override
        public void initUpload(int fileSize)
        {
            this.fileSize = fileSize;
        }

        @Override
        public void progressChanged(int progress)
        {
            double upload = (double)progress / (double)fileSize;

            // Example: for a group of 3 tiles with the second tile (index 1) half sent, this
            // reports 1500 of 3000.
            int progressValueMaximum = currentUploadImageCount * 1000;
            int progressValue = currentUploadImageIndex * 1000 + (int)(upload * 1000);

            if (!cancelled) {
                delegate.onUploaderProgress(DronePhotoListUploader.this, uploadCount, uploadProgress, progressValueMaximum, progressValue);
            }
        }

        @Override
        public void onSuccess(String key) {
            // Moves the bar to the next image of the group; the index goes back to 0 when a new
            // unit starts.
            currentUploadImageIndex++;
        }

        @Override
        public void onFailure(ImageUploader.FailureCode failureCode) {
            // Reported even after cancel. No further upload is scheduled, so the chain ends here.
            uploadFailed(failureCode);
        }
    }

    private final Delegate delegate;

    /**
     * One place reference per tagged header. It is seeded in the constructor for headers that
     * already have a placeId and filled by getPlaceIdReference for the rest, so each header yields
     * at most one place.
     */
    private final HashMap<DronePhotoListHeader, HMIdReference> headerPlaceIdReferences = new HashMap<>();
    /**
     * Lets an entry find its header. Only selected entries are added.
     */
    private final HashMap<DronePhotoListEntry, DronePhotoListHeader> entryHeaders = new HashMap<>();

    /**
     * Work queues: the head is the item in progress and is removed only after its records exist.
     */
    private final ArrayList<DronePhotoListMediaEntry> mediaEntries = new ArrayList<>();
    private final ArrayList<DronePhotoListSurveyEntry> surveyEntries = new ArrayList<>();

    /**
     * Created at most once per run, by getLaunchPointIdReference.
     */
    private HMIdReference launchPointIdReference = null;

    /**
     * Total progress units and units started so far. uploadProgress rises when a unit begins, not
     * when it ends.
     */
    private int uploadCount = 0;
    private int uploadProgress = 0;

    /**
     * Written to Config only when the whole run succeeds.
     */
    private int uploadPhotoCount = 0;
    private int uploadTileCount = 0;

    /**
     * -1 means no tile group has started for the current survey. A change in visible tile index
     * marks the start of a new group.
     */
    private int lastVisibleTileIndex = -1;
    private int currentUploadImageCount = 0;
    private int currentUploadImageIndex = 0;

    private boolean cancelled = false;
    /**
     * Sorted working copy of the current survey's tiles, consumed from the front.
     */
    private List<CapturedTile> currentCapturedTiles;

    public DronePhotoListUploader(List<DronePhotoListHeader> headers, Delegate delegate)
    {
        this.delegate = delegate;

        for (DronePhotoListHeader header : headers) {
            // A tagged header that has a placeId reuses that place; a tagged header without one
            // gets a place created for its first uploaded photo.
            if (header.isTagged && header.placeId != null) {
                headerPlaceIdReferences.put(header, new HMIdReference(header.placeId));
            }

            for (DronePhotoListEntry entry : header.entries) {
                // Unselected entries affect neither the queues nor the counts.
                if (entry.getSelected()) {
                    entryHeaders.put(entry, header);

                    if (entry instanceof DronePhotoListMediaEntry) {
                        mediaEntries.add((DronePhotoListMediaEntry)entry);

                        ++uploadCount;
                        ++uploadPhotoCount;
                    } else if (entry instanceof DronePhotoListSurveyEntry) {
                        DronePhotoListSurveyEntry surveyEntry = (DronePhotoListSurveyEntry)entry;
                        surveyEntries.add(surveyEntry);

                        // A survey adds units by visible tile rather than by captured tile,
                        // because uploadNextCapturedTile increments progress once per distinct
                        // visible tile index.
                        int entryCount = CapturedPlaceUtil.getVisibleCapturedTileCount(surveyEntry.capturedPlace);
                        uploadCount += entryCount;
                        uploadTileCount += entryCount;
                    }
                }
            }
        }
    }

    public boolean hasMediaEntries() {
        return mediaEntries.size() > 0;
    }

    public boolean hasSurveyEntries() {
        return surveyEntries.size() > 0;
    }

    /**
     * Prunes pending items that were not selected, logs the start and begins the chain. If both
     * queues are empty, onUploaderSucceeded is called before this returns.
     */
    public void upload()
    {
        // Discard the photos and surveys not selected
        ArrayList<MediaInfo> uploadingMediaInfos = new ArrayList<MediaInfo>();
        for (DronePhotoListMediaEntry mediaEntry : mediaEntries) {
            uploadingMediaInfos.add(mediaEntry.mediaInfo);
        }
        DjiMediaManager.getInstance().clearPendingUploadsExcept(uploadingMediaInfos);

        ArrayList<CapturedPlace> uploadingCapturedPlaces = new ArrayList<CapturedPlace>();
        for (DronePhotoListSurveyEntry surveyEntry : surveyEntries) {
            uploadingCapturedPlaces.add(surveyEntry.capturedPlace);
        }
        GameplayManager.getInstance().clearCapturesExcept(uploadingCapturedPlaces);

        JSONObject properties = new JSONObject();
        try {
            properties.put("Photos", mediaEntries.size());
            properties.put("Surveys", surveyEntries.size());
        } catch (Exception e) {
        }
        Mixpanel.getInstance().recordEvent("Event: Upload Photo Start");
        uploadNextEntry();
    }

    /**
     * Does not stop an image already being sent. The next success callback then creates no records
     * and starts nothing, and progress and success are no longer reported; failures still are.
     */
    public void cancel()
    {
        cancelled = true;
        Mixpanel.getInstance().recordEvent("Event: Upload Photo Cancel");
    }

    /**
     * Starts a new progress unit and resets the delegate's per-image bar to 0 of 1.
     */
    private void incrementUploadProgress()
    {
        ++uploadProgress;
        if (!cancelled) {
            delegate.onUploaderProgress(this, uploadCount, uploadProgress, 1, 0);
        }
    }

    /**
     * Internal upload methods
     */
    private void uploadNextEntry()
    {
        // After cancel, neither the next upload nor the success report happens.
        if (!cancelled) {

            if (mediaEntries.size() > 0) {
                uploadNextMediaEntry();
            } else if (surveyEntries.size() > 0) {
                uploadNextSurveyEntry();
            } else {
                onUploadTerminating();
                // These counts were fixed in the constructor, so they cover everything that was
                // selected.
                Config.getInstance().setMediaRecentlyUploadedPhotoCount(uploadPhotoCount);
                Config.getInstance().setMediaRecentlyUploadedTileCount(uploadTileCount);
                delegate.onUploaderSucceeded(this);

                JSONObject properties = new JSONObject();
                try {
                    properties.put("Photos", mediaEntries.size());
                    properties.put("Surveys", surveyEntries.size());
                } catch (Exception e) {
                }
                Mixpanel.getInstance().recordEvent("Event: Upload Photo End");
            }
        }
    }

    private void uploadFailed(ImageUploader.FailureCode imageUploaderFailureCode)
    {
        delegate.onUploaderFailed(this, imageUploaderFailureCode);
    }

    private void onUploadTerminating()
    {
    }

    private void uploadNextMediaEntry()
    {
        // The head stays in the queue until its records are created, so getLaunchPointIdReference
        // can still use it.
        final DronePhotoListMediaEntry mediaEntry = mediaEntries.get(0);

        incrementUploadProgress();

        // A photo is a single image, so the bar runs from 0 to 1000.
        currentUploadImageIndex = 0;
        currentUploadImageCount = 1;

        String filePath = MediaInfoUtil.getMediaFile(mediaEntry.mediaInfo).getAbsolutePath();

        ImageUploader.upload(filePath, new EntryImageUploadCallback() {
            @Override
            public void onSuccess(String key) {
                if (!cancelled) {
                    // Everything below runs only if not cancelled. A cancelled photo stays at the
                    // head of the queue and creates no records.
                    super.onSuccess(key);

                    // The capture time becomes created_at for both the waypoint and the comment.
                    String photoCreatedAt = Data.dateToHMDate(new Date(mediaEntry.mediaInfo.droneInfo.cameraCaptureTime));

                    ContentValues waypointValues = new ContentValues();
                    waypointValues.put("location_latitude", Double.valueOf(mediaEntry.mediaInfo.droneInfo.latitude));
                    waypointValues.put("location_longitude", Double.valueOf(mediaEntry.mediaInfo.droneInfo.longitude));
                    waypointValues.put("location_altitude", Double.valueOf(mediaEntry.mediaInfo.droneInfo.altitudeFromTakeoff));
                    waypointValues.put("gps_satellite_count", Double.valueOf(mediaEntry.mediaInfo.droneInfo.gpsSatelliteCount));
                    // The launch point is created once, on the first photo that reaches this line,
                    // and shared by every waypoint of this run. Without a valid home position the
                    // waypoint is saved without one.
                    HMIdReference launchPoint = getLaunchPointIdReference();
                    if (launchPoint != null) {
                        waypointValues.put("launch_point", launchPoint.getId());
                    }
                    waypointValues.put("created_at", photoCreatedAt);

                    // The waypoint is created before the comment because the comment refers to its
                    // id, and the place link then refers to both.
                    HMIdReference waypointIdReference = Data.getInstance().createWaypoint(waypointValues);

                    ContentValues commentValues = new ContentValues();
                    commentValues.put("waypoint", waypointIdReference.getId());
                    commentValues.put("top", Integer.valueOf(1));
                    commentValues.put("image", key);
                    commentValues.put("heading", Double.valueOf(mediaEntry.mediaInfo.droneInfo.cameraOrientation.yaw));
                    commentValues.put("pitch", Double.valueOf(mediaEntry.mediaInfo.droneInfo.cameraOrientation.pitch));
                    commentValues.put("roll", Double.valueOf(mediaEntry.mediaInfo.droneInfo.cameraOrientation.roll));
                    commentValues.put("created_at", photoCreatedAt);

                    HMIdReference commentIdReference = Data.getInstance().createComment(commentValues);

                    // Null for untagged headers, in which case no place link is made.
                    HMIdReference placeIdReference = getPlaceIdReference(mediaEntry);
                    if (placeIdReference != null) {
                        ContentValues placeCommentValues = new ContentValues();
                        placeCommentValues.put("place", placeIdReference.getId());
                        placeCommentValues.put("comment", commentIdReference.getId());
                        placeCommentValues.put("waypoint", waypointIdReference.getId());

                        Data.getInstance().createPlaceComment(placeCommentValues);
                    }

                    // The photo is marked and dequeued only after all its records exist, and then
                    // the chain moves on.
                    DjiMediaManager.getInstance().markMediaInfoUploaded(mediaEntry.mediaInfo);
                    mediaEntries.remove(0);

                    uploadNextEntry();
                }
            }
        });
    }

    private void uploadNextSurveyEntry()
    {
        DronePhotoListSurveyEntry surveyEntry = surveyEntries.get(0);
        // Copied so tiles can be consumed while capturedPlace.capturedTiles stays whole for the
        // survey record.
        currentCapturedTiles = new ArrayList<CapturedTile>(Arrays.asList(surveyEntry.capturedPlace.capturedTiles));
        lastVisibleTileIndex = -1;

        // Sorting puts tiles that share a visible tile index next to each other, which the group
        // count below relies on. Example: indices 2, 0, 2 become 0, 2, 2.
        Collections.sort(currentCapturedTiles, new Comparator<CapturedTile>() {
            @Override
            public int compare(CapturedTile lhs, CapturedTile rhs) {
                int lhsVisibleTileIndex = CapturedTileUtil.getVisibleTileIndex(lhs);
                int rhsVisibleTileIndex = CapturedTileUtil.getVisibleTileIndex(rhs);

                return lhsVisibleTileIndex < rhsVisibleTileIndex ? -1 : (lhsVisibleTileIndex > rhsVisibleTileIndex ? 1 : 0);
            }
        });

        uploadNextCapturedTile();
    }

    private void uploadNextCapturedTile()
    {
        // All tiles of this survey are handled, so the survey record can be built.
        if (currentCapturedTiles.size() == 0) {
            final DronePhotoListSurveyEntry surveyEntry = surveyEntries.get(0);

            // Prepare the survey data
            ContentValues surveyValues = new ContentValues();
            surveyValues.put("target_type", "place");
            surveyValues.put("target_id", surveyEntry.capturedPlace.placeId);

            ArrayList<ContentValues> surveyImagesValues = new ArrayList<ContentValues>();

            // Walks the full original array, so the record includes tiles that were skipped
            // because they already had an uploadUrl.
            for (CapturedTile capturedTile : surveyEntry.capturedPlace.capturedTiles) {
                ContentValues surveyImageValues = new ContentValues();
                surveyImageValues.put("slice", Integer.valueOf(capturedTile.index));
                surveyImageValues.put("pitch", Double.valueOf(capturedTile.droneInfo.cameraOrientation.pitch));
                surveyImageValues.put("heading", Double.valueOf(capturedTile.droneInfo.cameraOrientation.yaw));
                surveyImageValues.put("acquired_at", capturedTile.timeAcquired);
                surveyImageValues.put("location_latitude", Double.valueOf(capturedTile.droneInfo.latitude));
                surveyImageValues.put("location_longitude", Double.valueOf(capturedTile.droneInfo.longitude));

                double locationAltitude;

                // Example: with a takeoff altitude of 120 and 50 above takeoff, this stores 170.
                // If the takeoff altitude is unknown or loading, it stores -50, the negated
                // relative height.
                if (capturedTile.droneInfo.takeoffAltitude != DjiTelemetryPanel.NO_DATA_VALUE && capturedTile.droneInfo.takeoffAltitude != DjiTelemetryPanel.LOADING_VALUE) {
                    locationAltitude = (capturedTile.droneInfo.altitudeFromTakeoff + capturedTile.droneInfo.takeoffAltitude);
                } else {
                    locationAltitude = -1.0 * capturedTile.droneInfo.altitudeFromTakeoff;
                }

                surveyImageValues.put("location_altitude", Double.valueOf(locationAltitude));
                surveyImageValues.put("url", capturedTile.uploadUrl);

                surveyImagesValues.add(surveyImageValues);
            }

            // The survey is created before the entry is dequeued and its place is marked uploaded.
            Data.getInstance().createSurvey(surveyValues, surveyImagesValues.toArray(new ContentValues[surveyImagesValues.size()]));

            surveyEntries.remove(0);

            GameplayManager.getInstance().markCapturedPlaceUploaded(surveyEntry.capturedPlace);

            uploadNextEntry();

        } else {
            final CapturedTile capturedTile = currentCapturedTiles.get(0);

            int capturedTileVisibleTileIndex = CapturedTileUtil.getVisibleTileIndex(capturedTile);
            // First tile of a new visible tile: count one unit and size the group. Example: for
            // sorted indices 0, 2, 2, reaching the first 2 gives a group of 2.
            if (lastVisibleTileIndex != capturedTileVisibleTileIndex) {
                lastVisibleTileIndex = capturedTileVisibleTileIndex;

                incrementUploadProgress();
                currentUploadImageIndex = 0;
                currentUploadImageCount = 1;

                // Count the following tiles that share this visible tile
                for (int i = 1; i < currentCapturedTiles.size(); ++i) {
                    if (CapturedTileUtil.getVisibleTileIndex(currentCapturedTiles.get(i)) != lastVisibleTileIndex) {
                        break;
                    }

                    ++currentUploadImageCount;
                }
            }

            // A tile that already has an uploadUrl is not sent again. The code moves on
            // synchronously, so a run of such tiles is consumed within one call.
            if (!TextUtils.isEmpty(capturedTile.uploadUrl)) {
                onCapturedTileUploadSuccess();
            } else {
                ImageUploader.upload(capturedTile.imageFilePath, new EntryImageUploadCallback() {
                    @Override
                    public void onSuccess(String key) {
                        if (!cancelled) {
                            super.onSuccess(key);
                            // The tile is marked with its new key before the next tile starts.
                            GameplayManager.getInstance().markCapturedTileUploaded(capturedTile, key);
                            onCapturedTileUploadSuccess();
                        }
                    }
                });
            }
        }
    }

    private void onCapturedTileUploadSuccess()
    {
        // Drops the finished head and continues with the next tile, or with the survey record once
        // the list is empty.
        currentCapturedTiles.remove(0);
        uploadNextCapturedTile();
    }

    /**
     * Lazily creates the launch point from the first queued photo whose home position lies
     * strictly inside latitude (-90, 90) and longitude (-180, 180); a latitude of exactly 90 is
     * rejected. If no photo qualifies, it returns null and scans again on the next call. Photos
     * already finished have been removed and are not scanned.
     */
    private HMIdReference getLaunchPointIdReference()
    {
        if (launchPointIdReference == null) {
            for (DronePhotoListMediaEntry mediaEntry : mediaEntries) {
                DroneInfo droneInfo = mediaEntry.mediaInfo.droneInfo;
                if (droneInfo.homeLatitude < 90 && droneInfo.homeLatitude > -90 && droneInfo.homeLongitude < 180 && droneInfo.homeLongitude > -180) {
                    ContentValues launchPointValues = new ContentValues();
                    launchPointValues.put("location_latitude", Double.valueOf(droneInfo.homeLatitude));
                    launchPointValues.put("location_longitude", Double.valueOf(droneInfo.homeLongitude));
                    // The launch point is dated with the capture time of the photo that supplied
                    // the home position.
                    launchPointValues.put("created_at", Data.dateToHMDate(new Date(droneInfo.cameraCaptureTime)));

                    launchPointIdReference = Data.getInstance().createLaunchPoint(launchPointValues);
                    break;
                }
            }
        }

        return launchPointIdReference;
    }

    private HMIdReference getPlaceIdReference(DronePhotoListEntry entry)
    {
        // The entry must have been registered in the constructor, because the header found here is
        // used without a null check.
        DronePhotoListHeader header = entryHeaders.get(entry);
        if (!header.isTagged) {
            return null;
        }

        HMIdReference placeIdReference = headerPlaceIdReferences.get(header);
        if (placeIdReference == null) {
            ContentValues values = new ContentValues();
            values.put("name", header.placeName);
            values.put("location_latitude", Double.valueOf(header.lat));
            values.put("location_longitude", Double.valueOf(header.lon));

            // google_place_id is sent only when it is not empty.
            if (!TextUtils.isEmpty(header.googlePlaceId)) {
                values.put("google_place_id", header.googlePlaceId);
            }

            placeIdReference = Data.getInstance().createPlace(values);

            // Cached so later photos under the same header link to this same place.
            headerPlaceIdReferences.put(header, placeIdReference);
        }

        return placeIdReference;
    }
}
