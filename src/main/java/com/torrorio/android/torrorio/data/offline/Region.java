/*
 * Models a map area chosen for offline use: its bounds, an optional name, the Mapbox offline
 * regions that hold its map data and a download session. The session tracks each part of the
 * download under its own string key: name, thumbnail, tiles and one key per Mapbox region.
 * download, cancel and delete pass the region to the OfflineManager. toMetadata and fromMetadata
 * convert the region to and from a saved form. Only part of each status survives that round trip.
 * The status map is locked on every access because statuses may be read and added from more than
 * one thread.
 */
package com.torrorio.android.torrorio.data.offline;

import android.os.Handler;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.data.offline.nano.OfflineMetadata;
import com.torrorio.android.torrorio.data.tiles.nano.Coordinate;
import com.torrorio.android.torrorio.utils.ThreadUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class Region {

    /**
     * State of one download part. isDownloading means a download is running now. isInProgress is
     * set on start and cleared only on finish, so after an error or cancel it still marks an
     * unfinished download.
     */
    public static class DownloadStatus {
        private boolean isDownloading;
        private boolean isInProgress;
        private boolean hasError;
        private long bytesUsed;
        private Date lastUpdated;

        private int progress;
        private int total;

        private static final int RETRY_COUNT = 5;
        private int retries = 0;

        public boolean isDownloading() {
            return isDownloading;
        }

        public boolean isInProgress() {
            return isInProgress;
        }

        public boolean hasError() {
            return hasError;
        }

        public int getProgress() {
            return progress;
        }

        /**
         * Returns true only when the value actually changes, so a caller can tell whether anything
         * changed.
         */
        boolean setProgress(int progress) {
            boolean changed = false;
            if (this.progress != progress) {
                this.progress = progress;
                changed = true;
            }

            return changed;
        }

        public int getTotal() {
            return total;
        }

        void setTotal(int total) {
            this.total = total;
        }

        public long getBytesUsed() {
            return bytesUsed;
        }

        void setBytesUsed(long bytesUsed) {
            this.bytesUsed = bytesUsed;
        }

        public Date getLastUpdated() {
            return lastUpdated;
        }

        void downloadStarted() {
            isDownloading = true;
            isInProgress = true;
            hasError = false;
        }

        /**
         * lastUpdated is set here and nowhere else, so it records the last successful finish.
         */
        void downloadFinished() {
            isDownloading = false;
            isInProgress = false;
            lastUpdated = new Date();
        }

        /**
         * isInProgress stays true so the part still counts as unfinished.
         */
        void downloadErrored() {
            isDownloading = false;
            hasError = true;
        }

        /**
         * Only stops the download; isInProgress stays set.
         */
        void cancel() {
            isDownloading = false;
        }

        public void resetRetries() {
            retries = 0;
        }

        /**
         * Allows RETRY_COUNT (5) retries: calls one to five return true and count up, later calls
         * return false until resetRetries.
         */
        public boolean downloadRetry() {
            boolean canRetry = retries < RETRY_COUNT;
            if (canRetry) {
                ++retries;
            }

            return canRetry;
        }
    }

    static class DownloadSession {
        /**
         * Fixed part keys; Mapbox parts use getMapboxKey instead.
         */
        static final String NAME = "NAME";
        static final String THUMBNAIL = "THUMBNAIL";
        static final String TILE = "TILE";
        private static final String MAPBOX = "MAPBOX";

        /**
         * For example, id 42 gives "MAPBOX42".
         */
        static String getMapboxKey(long id) {
            return MAPBOX + id;
        }

        /**
         * Creates and stores a status for an unknown key, and returns that same object on every
         * later call. Callers update the stored status in place.
         */
        public DownloadStatus getStatus(String key) {
            synchronized (statuses) {
                DownloadStatus status = statuses.get(key);
                if (status == null) {
                    status = new DownloadStatus();
                    statuses.put(key, status);
                }
                return status;
            }
        }

        /**
         * Works on a snapshot: flags are ORed and counts summed. An empty session yields all
         * false, zeros and a null lastUpdated.
         */
        public DownloadStatus getOverallStatus() {
            HashMap<String, DownloadStatus> statuses = getStatuses();
            DownloadStatus overallStatus = new DownloadStatus();
            boolean statusHasNeverDownloaded = false;

            for (DownloadStatus status : statuses.values()) {
                overallStatus.isDownloading = overallStatus.isDownloading || status.isDownloading;
                overallStatus.isInProgress = overallStatus.isInProgress || status.isInProgress;
                overallStatus.hasError = overallStatus.hasError || status.hasError;

                overallStatus.progress += status.progress;
                overallStatus.total += status.total;
                overallStatus.bytesUsed += status.bytesUsed;

                // The overall last update is the oldest one, or null if any part was never downloaded
                if (!statusHasNeverDownloaded) {
                    if (status.lastUpdated == null) {
                        statusHasNeverDownloaded = true;
                        overallStatus.lastUpdated = null;
                    }
                    else if (overallStatus.lastUpdated == null || status.lastUpdated.compareTo(overallStatus.lastUpdated) < 0) {
                        overallStatus.lastUpdated = status.lastUpdated;
                    }
                }
            }

            return overallStatus;
        }

        /**
         * Iterates over a copy so the lock is not held while each status changes.
         */
        void cancel() {
            for (DownloadStatus status : getStatuses().values()) {
                status.cancel();
            }
        }

        void resetRetries() {
            for (DownloadStatus status : getStatuses().values()) {
                status.resetRetries();
            }
        }

        /**
         * Copies only the map under the lock; the DownloadStatus objects in it are still the
         * shared ones.
         */
        private HashMap<String, DownloadStatus> getStatuses() {
            synchronized (statuses) {
                return new HashMap<>(statuses);
            }
        }

        private HashMap<String, DownloadStatus> statuses = new HashMap<>();
    }

    public Region(OfflineManager offlineManager, LatLngBounds bounds) {
        this.offlineManager = offlineManager;
        this.bounds = bounds;
        downloadSession = new DownloadSession();
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public static File getThumbnailsDirectory() {
        // Shared by every region; files inside are told apart by getThumbnailFile.
        return new File(Application.getInstance().getLargeFilesDir(), Application.getInstance().getPackageName() + "_offline_thumbnails");
    }

    public File getThumbnailFile() {
        LatLng center = getBounds().getCenter();
        // For example, a center of 47.5, 8.25 gives "47.5_8.25"; regions with the same center
        // share one thumbnail file.
        String filename = center.getLatitude() + "_" + center.getLongitude();
        return new File(getThumbnailsDirectory(), filename);
    }

    public DownloadStatus getDownloadStatus() {
        // Returns a fresh combined object on each call; changing it does not touch the session.
        return downloadSession.getOverallStatus();
    }

    public void download() {
        offlineManager.downloadRegion(this);
    }

    public void cancelDownload() {
        offlineManager.cancelDownloadRegion(this);
    }

    public void delete() {
        offlineManager.deleteRegion(this);
    }

    public void resetDownloadSession() {
        // Cancels first, then clears every part's retry count so a new download starts with a full
        // set of retries.
        cancelDownload();
        downloadSession.resetRetries();
    }

    DownloadSession getDownloadSession() {
        return downloadSession;
    }

    void addMapboxOfflineRegion(OfflineRegion mapboxRegion) {
        mapboxOfflineRegions.add(mapboxRegion);
    }

    List<OfflineRegion> getMapboxOfflineRegions() {
        // Returns a copy, so callers cannot add or remove regions through it.
        return new ArrayList<>(mapboxOfflineRegions);
    }

    Handler getDownloadHandler() {
        // Made on first use and reused by later calls.
        if (downloadHandler == null) {
            downloadHandler = ThreadUtils.createHandler("offlineRegionDownload");
        }
        return downloadHandler;
    }

    OfflineMetadata.RegionMetadata toMetadata() {
        OfflineMetadata.RegionMetadata metadata = new OfflineMetadata.RegionMetadata();

        LatLng[] llBounds = bounds.toLatLngs();
        Coordinate[] cBounds = new Coordinate[llBounds.length];
        for (int i = 0; i < llBounds.length; ++i) {
            LatLng ll = llBounds[i];
            Coordinate c = new Coordinate();
            c.latitude = ll.getLatitude();
            c.longitude = ll.getLongitude();
            cBounds[i] = c;
        }
        metadata.boundingCoordinates = cBounds;

        // A null name is saved as "", and fromMetadata restores it as "", not null.
        metadata.name = name == null ? "" : name;

        metadata.mapboxRegionIDs = new long[mapboxOfflineRegions.size()];
        for (int i = 0; i < metadata.mapboxRegionIDs.length; ++i) {
            metadata.mapboxRegionIDs[i] = mapboxOfflineRegions.get(i).getID();
        }

        // Entries follow HashMap iteration order, so their order in the array is not fixed.
        int i = 0;
        HashMap<String, DownloadStatus> downloadStatuses = downloadSession.getStatuses();
        metadata.downloadMetadatas = new OfflineMetadata.RegionMetadata.DownloadMetadata[downloadStatuses.size()];
        for (Map.Entry<String, DownloadStatus> downloadEntry : downloadStatuses.entrySet()) {
            DownloadStatus downloadStatus = downloadEntry.getValue();
            OfflineMetadata.RegionMetadata.DownloadMetadata downloadMetadata = new OfflineMetadata.RegionMetadata.DownloadMetadata();
            downloadMetadata.key = downloadEntry.getKey();
            downloadMetadata.bytesUsed = downloadStatus.bytesUsed;
            // 0 stands for "never finished"; fromMetadata turns 0 back into null. isDownloading,
            // progress, total and retries are not saved.
            downloadMetadata.lastUpdated = downloadStatus.lastUpdated == null ? 0 : downloadStatus.lastUpdated.getTime();
            downloadMetadata.isInProgress = downloadStatus.isInProgress;
            downloadMetadata.hasError = downloadStatus.hasError;
            metadata.downloadMetadatas[i++] = downloadMetadata;
        }

        return metadata;
    }

    static Region fromMetadata(OfflineMetadata.RegionMetadata metadata, OfflineRegion[] mapboxRegions, OfflineManager offlineManager) {
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (Coordinate c : metadata.boundingCoordinates) {
            b.include(new LatLng(c.latitude, c.longitude));
        }

        Region region = new Region(offlineManager, b.build());
        region.setName(metadata.name);

        // Attaches only the Mapbox regions whose IDs are listed. Listed IDs with no matching
        // region are dropped.
        for (OfflineRegion mapboxRegion : mapboxRegions) {
            long id = mapboxRegion.getID();
            for (long requiredId : metadata.mapboxRegionIDs) {
                if (requiredId == id) {
                    region.addMapboxOfflineRegion(mapboxRegion);
                    break;
                }
            }
        }

        // Known keys; saved entries under any other key are skipped when statuses are restored.
        HashSet<String> statusKeys = new HashSet<>();
        statusKeys.add(DownloadSession.NAME);
        statusKeys.add(DownloadSession.THUMBNAIL);
        statusKeys.add(DownloadSession.TILE);
        for (long id : metadata.mapboxRegionIDs) {
            statusKeys.add(DownloadSession.getMapboxKey(id));
        }

        for (OfflineMetadata.RegionMetadata.DownloadMetadata downloadMetadata : metadata.downloadMetadatas) {
            if (statusKeys.contains(downloadMetadata.key)) {
                // getStatus creates the status, so only parts found in the metadata gain an entry.
                DownloadStatus status = region.downloadSession.getStatus(downloadMetadata.key);
                status.bytesUsed = downloadMetadata.bytesUsed;
                status.lastUpdated = downloadMetadata.lastUpdated == 0 ? null : new Date(downloadMetadata.lastUpdated);
                status.isInProgress = downloadMetadata.isInProgress;
                status.hasError = downloadMetadata.hasError;
            }
        }

        return region;
    }

    private final OfflineManager offlineManager;
    private final LatLngBounds bounds;
    private final DownloadSession downloadSession;
    private final ArrayList<OfflineRegion> mapboxOfflineRegions = new ArrayList<>();
    private String name;
    private Handler downloadHandler;
}
