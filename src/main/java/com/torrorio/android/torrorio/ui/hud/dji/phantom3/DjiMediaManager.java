/*
 * Keeps a persisted list of photo records (camera serial, drone telemetry, file name) and uses it
 * to pull matching photos off the connected camera for later upload. When the camera reports a new
 * JPG and telemetry shows enough satellites, a record is added and the whole list is rewritten to
 * a serialized MediaSet file. A sync switches the camera to download mode, fetches its media list,
 * pairs pending records with camera files by name, then downloads them one at a time through
 * chained callbacks, correcting location from EXIF and marking each record downloaded. Upload
 * callers then read downloaded records and remove each one, deleting its file, once uploaded. The
 * record list is guarded by its own lock, while the single active sync forwarder is guarded by
 * this object's monitor so UI listeners can detach and reattach mid-sync.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import android.location.Location;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.io.Files;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.drones.MediaInfoJSONSerializer;
import com.torrorio.android.torrorio.drones.MediaInfoUtil;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;
import com.torrorio.android.torrorio.drones.nano.MediaInfo;
import com.torrorio.android.torrorio.drones.nano.MediaSet;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.utils.HMDebugUtils;
import com.torrorio.android.torrorio.utils.LocationUtils;

import dji.sdk.Camera.DJICamera;
import dji.sdk.Camera.DJICameraParameters;
import dji.sdk.Camera.DJICameraSettingsDef;
import dji.sdk.Camera.DJIMedia;
import dji.sdk.Camera.DJIMediaManager;
import dji.sdk.RemoteController.DJIRemoteController;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Registers itself with the connection manager in the constructor; of the listener callbacks, only
 * the new-media one does any work.
 */
public class DjiMediaManager implements DjiConnectionManager.Listener {
    private static final String TAG = "DjiMediaManager";

    /**
     * Delegate used for querying and triggering actions
     */
    public interface Delegate {
        /**
         * Used by DjiMediaManager to hook up {@link DroneInfo} to captured photos
         *
         * @return most recent {@link DroneInfo} or null if not available
         */
        DroneInfo mediaManagerGetMostRecentDroneInfo();

        /**
         * {@link DjiMediaManager} detected a photo captured without enough satellite fix.
         */
        void mediaManagerTooFewSatellitesForCapture();
    }

    /**
     * Returns singleton instance of {@link DjiMediaManager}
     */
    public static DjiMediaManager getInstance() {
        // Lazily created on first call and bound to the connection manager singleton; the
        // constructor loads the persisted records from disk, so the first call performs file I/O.
        if (null == instance) {
            instance = new DjiMediaManager(DjiConnectionManager.getInstance());
        }
        return instance;
    }

    private static DjiMediaManager instance;

    /**
     * Source of the camera, its serial number and connection state, and the target of listener
     * registration.
     */
    private final DjiConnectionManager connectionManager;
    /**
     * In-memory photo records; every read or write locks on the list itself, and each change is
     * followed by rewriting the whole list to the media set file.
     */
    private final ArrayList<MediaInfo> mediaInfos;

    /**
     * May be null; every use checks it first, and without it no new photo is ever recorded because
     * no telemetry can be obtained.
     */
    private Delegate delegate;
    /**
     * Forwarder for the one sync currently allowed to reach UI listeners and run cleanup, or null
     * when none; every read and write happens under this object's monitor.
     */
    private PhotoSyncForwardingListener activeSyncListener;

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }



    /**
     * Registers as a listener before the stored records are loaded, so the load runs on whichever
     * thread first calls getInstance.
     */
    private DjiMediaManager(DjiConnectionManager connectionManager) {
        connectionManager.addListener(this);
        this.connectionManager = connectionManager;
        this.mediaInfos = new ArrayList<>();
        loadMediaInfos();
    }

    // region - DjiConnectionManager.Listener

    @Override
    public void onDjiCameraChanged() {
    }

    /**
     * This and the other camera and remote-controller callbacks up to the new-media one are empty.
     */
    @Override
    public void onDjiCameraModeChanged(DJICameraSettingsDef.CameraMode mode) {
    }

    @Override
    public void onDjiCameraIsShootingSinglePhoto() {
    }

    @Override
    public void onDjiCameraStartedStoringPhoto() {
    }

    @Override
    public void onDjiCameraFinishedStoringPhoto() {
    }

    @Override
    public void onDjiCameraStartRecording() {
    }

    @Override
    public void onDjiCameraIsRecording(int recordTimeInSeconds) {
    }

    @Override
    public void onDjiCameraEndRecording() {
    }

    @Override
    public void onDjiCameraSupportedResolutionAndFpsChanged(DJICameraParameters.VideoResolutionFps[] resolutionFpsArray) {
    }

    @Override
    public void onDjiCameraExposureParametersChanged(DJICamera.DJICameraExposureParameters exp) {
    }

    @Override
    public void onDjiRemoteControllerHardwareStateChanged(DJIRemoteController.DJIRCHardwareState rcHardwareState) {
    }

    @Override
    public void onDjiCameraSDCardStateChanged(DJICamera.CameraSDCardState state) {
    }

    @Override
    public void onDjiGeneratedNewMediaFileCallback(DJIMedia media) {
        // Logs the file name and type before any filtering.
        Log.v(TAG, "Sid: DJIMedia Filename = " + media.getFileName() + " FileType = " + media.getMediaType().name());
        DJIMedia.MediaType type = media.getMediaType();
        // Only JPG files produce records, so videos and other media types are never synced.
        if (type == DJIMedia.MediaType.JPG) {
            String cameraSerialNumber = connectionManager.getCurrentCameraSerialNumber();
            // Without a known camera serial the photo is not recorded, since records are later
            // matched to a camera by that serial.
            if (null != cameraSerialNumber) {
                DroneInfo droneInfo = null;
                if (null != delegate) {
                    droneInfo = delegate.mediaManagerGetMostRecentDroneInfo();
                }

                // With no telemetry available the photo is silently skipped, without the
                // too-few-satellites notification.
                if (null != droneInfo) {
                    // Fewer than six satellites reports the problem to the delegate and records
                    // nothing; e.g. a count of 5 notifies, a count of 6 builds a record.
                    if (droneInfo.gpsSatelliteCount < 6.0) {
                        if (null != delegate) {
                            delegate.mediaManagerTooFewSatellitesForCapture();
                        }
                    } else {
                        // The downloaded flag is not set here, so getPendingDownloadMediaInfos
                        // treats the new record as pending download.
                        MediaInfo mediaInfo = new MediaInfo();
                        mediaInfo.cameraSerialNumber = cameraSerialNumber;
                        mediaInfo.droneInfo = droneInfo;
                        mediaInfo.name = media.getFileName();
                        synchronized (mediaInfos) {
                            mediaInfos.add(mediaInfo);
                        }
                        // Persists outside the list lock; writeMediaInfos takes its own snapshot
                        // under that lock.
                        saveMediaInfos();
                    }
                }
            }
        }
    }




    /**
     * Completion callback for initiating a photo capture via
     * {@link #initiatePhotoCapture(InitiatePhotoCaptureListener)}
     */
    public interface InitiatePhotoCaptureListener {
        /**
         * Called after the photo capture process has been initiated
         *
         * @param error   error on failure, or null if not available
         * @param success true if the photo capture was successfully initiated
         */
        void onPhotoCaptureInitiated(DJIError error, boolean success);
    }

    /**
     * Initiates a photo capture (shutter trigger), actual photo data may not be available yet upon return;
     * Photo capture could fail due to upstream connection issues.
     *
     * @param listener {@link InitiatePhotoCaptureListener} for detecting capture initiation
     */
    public void initiatePhotoCapture(final InitiatePhotoCaptureListener listener) {
        // When disconnected the listener is called at once on the calling thread with a null
        // error.
        if (!connectionManager.isCameraConnected()) {
            listener.onPhotoCaptureInitiated(null, false);
        } else {
            final DJICamera camera = connectionManager.getCurrentCamera();
            // Shared by both shooting paths: any error is reported to Rollbar and passed on with
            // success false, otherwise success is true.
            final DJIBaseComponent.DJICompletionCallback photoCaptureCallback = new DJIBaseComponent.DJICompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    boolean success = true;
                    if (djiError != null) {
                        Application.rollbarError(TAG, djiError.getDescription(), new Throwable(djiError.getDescription()));
                        success = false;
                    }
                    listener.onPhotoCaptureInitiated(djiError, success);
                }
            };

            // The current mode is read first because a single shot is only started in ShootPhoto
            // mode; other modes are switched before shooting.
            camera.getCameraMode(new DJIBaseComponent.DJICompletionCallbackWith<DJICameraSettingsDef.CameraMode>() {
                @Override
                public void onSuccess(DJICameraSettingsDef.CameraMode cameraMode) {
                    if (cameraMode == DJICameraSettingsDef.CameraMode.ShootPhoto) {
                        camera.startShootPhoto(DJICameraSettingsDef.CameraShootPhotoMode.Single, photoCaptureCallback);
                    } else {
                        // A failed mode switch reports the error and skips the shot, so the
                        // listener still gets exactly one call.
                        camera.setCameraMode(DJICameraSettingsDef.CameraMode.ShootPhoto,
                                new DJIBaseComponent.DJICompletionCallback() {
                                    @Override
                                    public void onResult(DJIError djiError) {
                                        if (null == djiError) {
                                            camera.startShootPhoto(DJICameraSettingsDef.CameraShootPhotoMode.Single,
                                                    photoCaptureCallback);
                                        } else {
                                            listener.onPhotoCaptureInitiated(djiError, false);
                                            Application.rollbarError(TAG, djiError.getDescription(), new Throwable(djiError.getDescription()));
                                        }
                                    }
                                });
                    }
                }

                @Override
                public void onFailure(DJIError djiError) {
                    // Failure to read the mode ends the attempt without shooting.
                    listener.onPhotoCaptureInitiated(djiError, false);
                    Application.rollbarError(TAG, djiError.getDescription(), new Throwable(djiError.getDescription()));
                }
            });
        }
    }




    /**
     * Stops active photo downloading
     */
    public void stopSyncPhoto() {
        // Detaching first means callbacks still pending from the stopped sync reach a forwarder
        // with no listener, and their cleanup calls no longer match activeSyncListener and do
        // nothing.
        clearActiveSyncListener();
        final DJICamera camera = connectionManager.getCurrentCamera();
        // Without a camera only the listener is cleared; the exit call and the cancel event need
        // the camera's media manager.
        if (camera != null) {
            final DJIMediaManager mediaManager = camera.getMediaManager();
            mediaManager.exitMediaDownloading();
            Mixpanel.getInstance().recordEvent("Drone: Download Photo Cancel");
        }
    }

    /**
     * Sync callback for {@link #attachToActivePhotoSync(PhotoSyncListener)} and
     * {@link #startSyncPhoto(PhotoSyncListener)}
     */
    public interface PhotoSyncListener {
        /**
         * Called in the photo sync process, when photo download is ready to start.
         */
        void onStart();

        /**
         * Called during downloading.
         *
         * @param currentProgress Download precent complete (0-100%)
         * @param mediaIndex downloaded media at index: 0 to total, or -1 if not downloading multiple media
         * @param total total number of media files being downloaded, or -1 if not downloading multiple media
         */
        void onProgress(long currentProgress, int mediaIndex, int total);

        /**
         * Called on successful photo sync download completion.
         */
        void onSuccess();

        /**
         * Called on failure anywhere in the download process
         *
         * @param error error on failure, or null if not available
         */
        void onFailure(DJIError error);
    }




    /**
     * {@link com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiMediaManager.PhotoSyncListener} used internally
     * to be able to detect and manage a single photo sync download, and attach/detach delegate listeners.
     */
    private static class PhotoSyncForwardingListener implements PhotoSyncListener {

        /**
         * The current UI listener, or null while detached; written and read under this forwarder's
         * own monitor.
         */
        private PhotoSyncListener listener;

        /**
         * Set by onStart so a listener attached before any progress can be told the sync has
         * started.
         */
        private boolean started = false;
        /**
         * Set by the first onProgress; from then on a reattached listener gets the last progress
         * instead of onStart.
         */
        private boolean inProgress = false;
        /**
         * Last progress arguments, kept only to replay to a newly attached listener.
         */
        private long lastProgress;
        private int lastDownloaded;
        private int lastTotal;

        private PhotoSyncListener getListener() {
            // Locked so the callback thread sees a listener set from another thread.
            synchronized (this) {
                return listener;
            }
        }

        /**
         * Attaches a new listener, totally replacing (and unregistering) the last, if applicable.  Called to both
         * initially attach and later when syncing is already in progress.
         *
         * @param l listener to attach
         */
        public void setListener(PhotoSyncListener l) {
            // The listener is swapped under the lock, but the replay below runs outside it.
            synchronized (this) {
                this.listener = l;
            }

            if (null != l) {
                // Catch-up for a listener joining mid-sync: e.g. detached at 40% of media 2 of 5,
                // reattaching gets onProgress(40, 2, 5). Success and failure are not replayed.
                if (inProgress) {
                    l.onProgress(lastProgress, lastDownloaded, lastTotal);
                } else if (started) {
                    l.onStart();
                }
            }
        }

        // region - PhotoSyncListener (forwarding methods)

        @Override
        public void onStart() {
            // Recorded before forwarding so the state is right even while no listener is attached.
            started = true;
            PhotoSyncListener l = getListener();
            if (null != l) {
                l.onStart();
            }
        }

        @Override
        public void onProgress(long currentProgress, int mediaIndex, int total) {
            // The latest arguments are stored even when detached, so the replay reflects the most
            // recent update.
            inProgress = true;
            lastProgress = currentProgress;
            lastDownloaded = mediaIndex;
            lastTotal = total;
            PhotoSyncListener l = getListener();
            if (null != l) {
                l.onProgress(currentProgress, mediaIndex, total);
            }
        }

        @Override
        public void onSuccess() {
            // Completion is only forwarded, never stored; a listener attached afterwards hears
            // nothing about it.
            PhotoSyncListener l = getListener();
            if (null != l) {
                l.onSuccess();
            }
        }

        @Override
        public void onFailure(DJIError error) {
            PhotoSyncListener l = getListener();
            if (null != l) {
                l.onFailure(error);
            }
        }

        // end

    }

    /**
     * Attaches a {@link PhotoSyncListener} to an actively downloading (synchronizing) photo sync, if available.
     *
     * @param listener listener to attach to active downloading
     * @return true if a photo sync is actively in progress (and listener attached), or false if no photo sync in progress
     */
    public synchronized boolean attachToActivePhotoSync(PhotoSyncListener listener) {
        // Returns true only when a sync forwarder exists, and the given listener replaces whatever
        // listener it had.
        boolean ret = false;
        if (null != activeSyncListener) {
            activeSyncListener.setListener(listener);
            ret = true;
        }
        return ret;
    }

    /**
     * Detaches a {@link PhotoSyncListener}, called via
     * {@link #attachToActivePhotoSync(PhotoSyncListener)}.
     */
    public synchronized void detachFromActivePhotoSync() {
        // Detaching leaves the sync running; the forwarder keeps recording progress for a later
        // attach.
        if (null != activeSyncListener) {
            activeSyncListener.setListener(null);
        }
    }

    /**
     * Instigates photo synchronization with the currently connected camera.  The active {@link PhotoSyncListener}
     * will receive synchronization status and progress updates.  To cancel photo
     * syncing, see {@link #stopSyncPhoto()}.
     *
     * @param listener Live listener for photo sync status updates.  This listener may be detached (but not canceled)
     *                 during sync, and reattached later.
     */
    public void startSyncPhoto(PhotoSyncListener listener) {
        // When disconnected the listener fails with a null error and no forwarder is created, so
        // attachToActivePhotoSync keeps returning false.
        if (!connectionManager.isCameraConnected()) {
            listener.onFailure(null);
        } else {
            final DJICamera camera = connectionManager.getCurrentCamera();

            final PhotoSyncListener syncListener;
            // Any earlier sync's forwarder is detached and dropped under the monitor, so its later
            // callbacks reach nobody and its cleanup does nothing, before the new forwarder
            // becomes active.
            synchronized (this) {
                clearActiveSyncListener();
                activeSyncListener = new PhotoSyncForwardingListener();
                activeSyncListener.setListener(listener);

                // Callbacks below use this captured forwarder, so they stay tied to this sync even
                // after activeSyncListener changes.
                syncListener = activeSyncListener;
            }
            // Captured once at start and used to select which stored records this sync may
            // download.
            final String cameraSerialNumber = connectionManager.getCurrentCameraSerialNumber();

            final DJIMediaManager mediaManager = camera.getMediaManager();
            // The camera must enter media download mode before its media list can be fetched; a
            // failure here ends the sync.
            mediaManager.setCameraModeMediaDownload(new DJIBaseComponent.DJICompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        mediaManager.fetchMediaList(new DJIMediaManager.CameraDownloadListener<ArrayList<DJIMedia>>() {
                            @Override
                            public void onStart() {
                                HMDebugLog.d("HM-DJI", "fetchMediaList onStart");
                                syncListener.onStart();
                            }

                            @Override
                            public void onRateUpdate(long total, long current, long persize) {

                            }

                            @Override
                            public void onProgress(long total, long current) {
                                // Percentage of the list fetch: e.g. 3 of 12 gives 0.25 × 100 =
                                // 25; index and total are -1 because no single file is being
                                // downloaded yet.
                                long currentProgress = Math.round(((double) current / total) * 100);
                                syncListener.onProgress(currentProgress, -1, -1);
                            }

                            @Override
                            public void onSuccess(ArrayList<DJIMedia> djiMedias) {
                                HMDebugLog.d("HM-DJI", "fetchMediaList onSuccess");
                                // The count goes to Mixpanel; a failure to build the properties is
                                // ignored and the event is sent with whatever was added.
                                JSONObject properties = new JSONObject();
                                try {
                                    properties.put("Number of Downloads", djiMedias.size());
                                } catch (Exception e) {
                                }
                                Mixpanel.getInstance().recordEvent("Drone: Download Photo Start", properties);
                                // Reversed in place before matching; findDjiMedia takes the first
                                // name match, so with duplicate names this order decides which
                                // camera file is used.
                                Collections.reverse(djiMedias);
                                startPhotoDownload(djiMedias, cameraSerialNumber, syncListener);
                            }

                            @Override
                            public void onFailure(DJIError djiCameraError) {
                                // Reports the user id and error to Rollbar, then fails and cleans
                                // up only if this sync is still the active one.
                                Application.rollbarError("HM-DJI", Config.getInstance().getUserId() + " fetchMediaList onFailure:\n" + djiCameraError.getDescription(), new Throwable(djiCameraError.getDescription()));
                                syncListener.onFailure(djiCameraError);
                                photoSyncCleanUp(syncListener);
                            }
                        });
                    } else {
                        // Mode switch failed, so nothing was fetched; the same fail-and-clean-up
                        // path applies.
                        syncListener.onFailure(djiError);
                        photoSyncCleanUp(syncListener);
                    }
                }
            });

        }
    }

    /**
     * Pairs this camera's pending records with files on the camera, then starts the chained
     * download.
     */
    private void startPhotoDownload(final ArrayList<DJIMedia> djiMedias, final String cameraSerialNumber, final PhotoSyncListener syncListener) {
        final List<MediaInfo> pendingDownloadMediaInfo = getPendingDownloadMediaInfos(cameraSerialNumber);
        // No camera files or no pending records ends the sync as a failure with a null error
        // rather than a success.
        if (djiMedias.size() == 0 || pendingDownloadMediaInfo == null || pendingDownloadMediaInfo.size() == 0) {
            syncListener.onFailure(null);
            photoSyncCleanUp(syncListener);
        } else {
            final ArrayList<AbstractMap.SimpleEntry<DJIMedia, MediaInfo>> downloadList = new ArrayList<>();

            // A copy so matched files can be removed without changing the caller's list; each
            // camera file is paired with at most one record.
            final ArrayList<DJIMedia> tempList = new ArrayList<>(djiMedias);
            // Walks the pending records from last to first, so later-stored records come first in
            // downloadList; records without a matching file are skipped and stay pending.
            for (int i = pendingDownloadMediaInfo.size() -1; i >= 0; i--) {
                MediaInfo info = pendingDownloadMediaInfo.get(i);

                final DJIMedia djiMedia = findDjiMedia(tempList, info);
                if (djiMedia != null) {
                    tempList.remove(djiMedia);
                    // update info with correct djimedia filename
                    info.name = djiMedia.getFileName();
                    final AbstractMap.SimpleEntry<DJIMedia, MediaInfo> mediaMediaInfoSimpleEntry = new AbstractMap.SimpleEntry<>(djiMedia, info);
                    downloadList.add(mediaMediaInfoSimpleEntry);
                }
            }

            // Records are saved before the first download begins.
            saveMediaInfos();
            // Starts the chain at index 0; each success recurses with the next index.
            downloadFile(downloadList, 0, cameraSerialNumber, syncListener);
        }
    }

    /**
     * Downloads entry downloadCount, then on success calls itself for the next one, so at most one
     * file downloads at a time and the chain ends at the first failure.
     */
    private void downloadFile(final ArrayList<AbstractMap.SimpleEntry<DJIMedia, MediaInfo>> downloadList, final int downloadCount, final String cameraSerialNumber, final PhotoSyncListener syncListener) {
        // Past the last entry the sync succeeds: e.g. 3 entries are downloaded at indexes 0, 1 and
        // 2, and the call with 3 reports success with a count of 3. An empty list succeeds at once
        // with 0.
        if (downloadCount >= downloadList.size()) {
            syncListener.onSuccess();
            photoSyncCleanUp(syncListener);
            JSONObject properties = new JSONObject();
            try {
                properties.put("Number of Downloads", downloadCount);
            } catch (Exception e) {
            }
            Mixpanel.getInstance().recordEvent("Drone: Download Photo End", properties);
        } else {
            final AbstractMap.SimpleEntry<DJIMedia, MediaInfo> djiMediaMediaInfoSimpleEntry = downloadList.get(downloadCount);
            final int totalDownload = downloadList.size();

            final DJIMedia media = djiMediaMediaInfoSimpleEntry.getKey();
            final MediaInfo info = djiMediaMediaInfoSimpleEntry.getValue();

            // Strip the extension off the file name before downloading the file.
            String fileNameWithoutExtension = media.getFileName();
            // Requiring the separator after position 0 keeps names that start with a dot whole;
            // e.g. "DJI_0001.JPG" becomes "DJI_0001".
            int sep = fileNameWithoutExtension.lastIndexOf(".");
            if (sep > 0) {
                fileNameWithoutExtension = fileNameWithoutExtension.substring(0,sep);
            }

            media.fetchMediaData(MediaInfoUtil.getDownloadDirectory(), fileNameWithoutExtension, new DJIMediaManager.CameraDownloadListener<String>() {

                @Override
                public void onStart() {
                }

                @Override
                public void onRateUpdate(long total, long current, long persize) {

                }

                @Override
                public void onProgress(long total, long current) {
                    // Per-file percentage, reported with this file's index and the list size.
                    long currentProgress = Math.round(((double) current / total) * 100);
                    syncListener.onProgress(currentProgress, downloadCount, totalDownload);
                }

                @Override
                public void onSuccess(String filePath) {
                    HMDebugLog.d("HM-DJI", "Download onSuccess " + (downloadCount + 1));
                    double imageLatitude = 0;
                    double imageLongitude = 0;
                    boolean exifRead = false;
                    try {
                        // EXIF is read from the file MediaInfoUtil maps the record to, not from
                        // the path passed in; an IOException leaves exifRead false and the stored
                        // telemetry unchanged.
                        ExifInterface attributes = new ExifInterface(MediaInfoUtil.getMediaFile(info).getAbsolutePath());
                        String attrLATITUDE = attributes.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                        String attrLATITUDE_REF = attributes.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                        String attrLONGITUDE = attributes.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                        String attrLONGITUDE_REF = attributes.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

                        imageLatitude = LocationUtils.convertToDegree(attrLATITUDE, attrLATITUDE_REF);
                        imageLongitude = LocationUtils.convertToDegree(attrLONGITUDE, attrLONGITUDE_REF);
                        exifRead = true;
                    } catch (IOException e) {
                        HMDebugLog.e(TAG, "Exception", e, false);
                    }

                    // compare info.latitude - exif.latitude and info.longitude - exif.longitude
                    if (exifRead) {
                        // distanceBetween puts the distance in metres in results[0].
                        float[] results = new float[3];
                        Location.distanceBetween(imageLatitude, imageLongitude, info.droneInfo.latitude, info.droneInfo.longitude, results);

                        // More than 40 m between the photo's EXIF position and the telemetry
                        // replaces the telemetry coordinates and flags the mismatch; e.g. 55 m is
                        // replaced, 30 m is kept.
                        if (results[0] > 40) {
                            // use the exif info
                            info.droneInfo.latitude = imageLatitude;
                            info.droneInfo.longitude = imageLongitude;
                            info.droneInfo.droneInfoMismatch = true;
                        }
                    }

                    // Each file is marked and saved before the next starts, so if a later download
                    // fails the files already fetched stay marked and are not fetched again.
                    info.downloaded = true;
                    saveMediaInfos();
                    // Forces 100% for this file before moving on, since the last progress callback
                    // may have reported less.
                    syncListener.onProgress(100, downloadCount, totalDownload);
                    downloadFile(downloadList, downloadCount + 1, cameraSerialNumber, syncListener);

                }

                @Override
                public void onFailure(DJIError djiCameraError) {
                    // Stops the chain: remaining entries keep their downloaded flag false and are
                    // picked up by the next sync.
                    Application.rollbarError("HM-DJI", Config.getInstance().getUserId() + " fetchMediaData onFailure:\n" + djiCameraError.getDescription(), new Throwable(djiCameraError.getDescription()));

                    syncListener.onFailure(djiCameraError);
                    photoSyncCleanUp(syncListener);
                }
            });
        }
    }

    /**
     * Detaches the UI listener and drops the forwarder, so a new sync can start and stale
     * callbacks find nothing.
     */
    private synchronized void clearActiveSyncListener() {
        if (null != activeSyncListener) {
            activeSyncListener.setListener(null);
            activeSyncListener = null;
        }
    }

    /**
     * Ends a sync: drops the forwarder and puts the camera back in ShootPhoto mode without waiting
     * for the result.
     */
    private void photoSyncCleanUp() {
        clearActiveSyncListener();
        final DJICamera camera = connectionManager.getCurrentCamera();
        if (camera != null) {
            camera.setCameraMode(DJICameraSettingsDef.CameraMode.ShootPhoto,
                    null);
        }
    }

    /**
     * Acts only when the given forwarder is still the active one, so a stopped or superseded sync
     * never clears a newer sync or changes the camera mode under it.
     */
    private synchronized void photoSyncCleanUp(PhotoSyncListener syncListener) {
        if (syncListener == activeSyncListener) {
            photoSyncCleanUp();
        }
    }

    /**
     * Returns the first file whose name equals the record's name, or null; a record with a null or
     * empty name never matches.
     */
    private DJIMedia findDjiMedia(ArrayList<DJIMedia> mediaList, MediaInfo info) {
        if (!TextUtils.isEmpty(info.name)) {
            for (DJIMedia media : mediaList) {
                if (TextUtils.equals(media.getFileName(), info.name)) {
                    return media;
                }
            }
        }

        return null;
    }

    // region - internal media info access

    private ArrayList<MediaInfo> getMediaInfos() {
        // A snapshot taken under the lock, so callers can iterate while other threads change the
        // list.
        synchronized (mediaInfos) {
            return new ArrayList<>(mediaInfos);
        }
    }

    /**
     * A null serial matches every record, which is how the "all cameras" queries work.
     */
    private boolean mediaInfoCameraMatch(MediaInfo mediaInfo, String cameraSerialNumber) {
        return (null == cameraSerialNumber) || TextUtils.equals(mediaInfo.cameraSerialNumber, cameraSerialNumber);
    }

    /**
     * Pending uploads across all cameras.
     */
    public List<MediaInfo> getPendingUploadMediaInfos() {
        return getPendingUploadMediaInfos(null);
    }

    private List<MediaInfo> getPendingUploadMediaInfos(String cameraSerialNumber) {
        ArrayList<MediaInfo> ret = new ArrayList<>();
        for (MediaInfo mediaInfo : getMediaInfos()) {
            if (mediaInfoCameraMatch(mediaInfo, cameraSerialNumber)) {
                File f = MediaInfoUtil.getMediaFile(mediaInfo);
                // Pending upload means downloaded and the file still exists; a downloaded record
                // whose file is gone is neither pending upload nor pending download.
                if (mediaInfo.downloaded && (null != f) && f.exists()) {
                    ret.add(mediaInfo);
                }
            }
        }
        return ret;
    }

    /**
     * An uploaded record is dropped and its local file deleted.
     */
    public void markMediaInfoUploaded(MediaInfo mediaInfo) {
        removeMediaInfo(mediaInfo);
    }

    /**
     * Drops every pending-upload record not in the ignored list, compared with equals, then
     * deletes their files after the list is saved.
     */
    public void clearPendingUploadsExcept(List<MediaInfo> ignoredMediaInfos) {
        List<MediaInfo> pendingUploadInfos = getPendingUploadMediaInfos();
        if (null != ignoredMediaInfos) {
            pendingUploadInfos.removeAll(ignoredMediaInfos);
        }

        if (pendingUploadInfos.size() > 0) {
            synchronized (mediaInfos) {
                mediaInfos.removeAll(pendingUploadInfos);
            }
            saveMediaInfos();
            for (MediaInfo mediaInfo : pendingUploadInfos) {
                MediaInfoUtil.getMediaFile(mediaInfo).delete();
            }
        }
    }

    /**
     * Drops every pending upload and its file.
     */
    public void clearPendingUploads() {
        clearPendingUploadsExcept(null);
    }

    /**
     * File deletion and saving happen only if the record was present, so a repeated call for the
     * same record does nothing.
     */
    private void removeMediaInfo(MediaInfo mediaInfo) {
        boolean removed = false;
        synchronized (mediaInfos) {
            removed = mediaInfos.remove(mediaInfo);
        }
        if (removed) {
            MediaInfoUtil.getMediaFile(mediaInfo).delete();
            saveMediaInfos();
        }
    }


    /**
     * Returns -1 when no camera is connected, distinct from 0 pending.
     */
    public int getCurrentCameraPendingDownloadCount() {
        return connectionManager.isCameraConnected()
                ? getPendingDownloadMediaInfos(connectionManager.getCurrentCameraSerialNumber()).size() : -1;
    }

    /**
     * Counts records not yet downloaded for every camera.
     */
    public int getAllCameraPendingDownloadCount() {
        return getPendingDownloadMediaInfos(null).size();
    }

    /**
     * Pending download means the downloaded flag is false for a matching camera.
     */
    private List<MediaInfo> getPendingDownloadMediaInfos(String cameraSerialNumber) {
        ArrayList<MediaInfo> ret = new ArrayList<>();
        for (MediaInfo mediaInfo : getMediaInfos()) {
            if (mediaInfoCameraMatch(mediaInfo, cameraSerialNumber) && !mediaInfo.downloaded) {
                ret.add(mediaInfo);
            }
        }
        return ret;
    }

    /**
     * Clears all pending downloads for current camera (when not connected, clears all downloads)
     */
    public void clearPendingDownloads() {
        // When disconnected the serial stays null, which matches every record.
        String cameraSerialNumber = null;
        if (connectionManager.isCameraConnected()) {
            cameraSerialNumber = connectionManager.getCurrentCameraSerialNumber();
        }
        clearPendingDownloads(cameraSerialNumber);
    }

    private void clearPendingDownloads(String cameraSerialNumber) {
        // The pending list is built inside the lock; getMediaInfos locks the same list again,
        // which the reentrant monitor allows.
        synchronized (mediaInfos) {
            mediaInfos.removeAll(getPendingDownloadMediaInfos(cameraSerialNumber));
        }
        saveMediaInfos();
    }

    private File getMediaSetFile() {
        // One file in the app's files directory, named from the package name.
        return new File(Application.getInstance().getFilesDir(), Application.getInstance().getPackageName() + "_media_set");
    }

    private void loadMediaInfos() {
        // Starts from an empty list; only the constructor calls this.
        mediaInfos.clear();

        // Migrate media infos from the old per-file JSON cache into the media set file
        File oldJSONCacheDir = new File(Application.getInstance().getFilesDir(), Application.getInstance().getPackageName() + "_media_info");
        // When the old per-file directory exists the media set file is not read; the migrated
        // records are written over it instead.
        if (oldJSONCacheDir.exists()) {
            File[] cacheFiles = oldJSONCacheDir.listFiles();
            if (cacheFiles != null && cacheFiles.length > 0) {
                // Each non-empty line of each old file is one JSON record.
                for (File cacheFile : cacheFiles) {
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile)));
                        String line;
                        while ((line = br.readLine()) != null) {
                            if (!TextUtils.isEmpty(line)) {
                                MediaInfo info = MediaInfoJSONSerializer.fromJSONString(line);
                                mediaInfos.add(info);
                            }
                        }
                    } catch (IOException e) {
                        // A read error skips the rest of that file; records already read from it
                        // are kept.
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
                }

                // If writing the new file fails, the old files are left in place so migration runs
                // again on the next load.
                if (!writeMediaInfos()) {
                    return;
                }

                // Old files are deleted only after the new media set has been written.
                for (File cacheFile : cacheFiles) {
                    cacheFile.delete();
                }
            }
            // Removes the old directory; if the files could not be read or deleted, it stays until
            // a later load.
            oldJSONCacheDir.delete();
        } else {
            try {
                File mediaSetFile = getMediaSetFile();
                if (mediaSetFile.exists()) {
                    // The whole file is read and parsed at once; a read failure is logged and
                    // reported, leaving the list as loaded so far.
                    MediaSet mediaSet = MediaSet.parseFrom(Files.toByteArray(mediaSetFile));
                    for (MediaInfo mediaInfo : mediaSet.mediaInfos) {
                        mediaInfos.add(mediaInfo);
                    }
                }
            } catch (IOException e) {
                HMDebugLog.e(this, "Failed to read media set", e, false);
                Application.rollbarError(getClass().getName(), "Failed to read media set", e);
            }
        }
    }

    /**
     * The write result is ignored here; only the migration checks it.
     */
    private void saveMediaInfos() {
        writeMediaInfos();
    }

    /**
     * Snapshots the records into an array under the lock, then rewrites the whole file outside it;
     * returns false after logging and reporting an IOException.
     */
    private boolean writeMediaInfos() {
        try {
            File mediaSetFile = getMediaSetFile();
            MediaSet mediaSet = new MediaSet();
            synchronized (mediaInfos) {
                mediaSet.mediaInfos = mediaInfos.toArray(new MediaInfo[mediaInfos.size()]);
            }
            Files.write(MediaSet.toByteArray(mediaSet), mediaSetFile);
            return true;
        } catch (IOException e) {
            HMDebugLog.e(this, "Failed to write media set", e, false);
            Application.rollbarError(getClass().getName(), "Failed to write media set", e);
            return false;
        }
    }

    // endregion
}
