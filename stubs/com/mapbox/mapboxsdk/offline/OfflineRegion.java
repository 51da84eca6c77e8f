// Stand-in for the Mapbox Android SDK 4.x offline API (its offline database is native and can't load on a JVM): a region kept in memory whose download completes at once, with nothing stored.
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        /**
         * Never called here, while the SDK calls it when a region needs more tiles than the tile
         * count limit allows.
         */
        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    private final OfflineManager offlineManager;
    private final Handler handler;
    private final long id;
    private final OfflineRegionDefinition definition;
    private final byte[] metadata;

    private OfflineRegionObserver observer;
    private int downloadState = STATE_INACTIVE;
    private boolean isDeleted;

    OfflineRegion(OfflineManager offlineManager, Handler handler, long id, OfflineRegionDefinition definition, byte[] metadata) {
        this.offlineManager = offlineManager;
        this.handler = handler;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
    }

    public long getID() {
        return id;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        synchronized (this) {
            this.observer = observer;
        }
    }

    /**
     * Going active reports, on the main thread, every required resource as completed with no
     * bytes stored, unless the region went inactive or was deleted in between.
     */
    public void setDownloadState(int state) {
        synchronized (this) {
            downloadState = state;
        }
        if (state == STATE_ACTIVE) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    OfflineRegionObserver observer;
                    synchronized (OfflineRegion.this) {
                        if (downloadState != STATE_ACTIVE || isDeleted) {
                            return;
                        }
                        observer = OfflineRegion.this.observer;
                    }
                    long required = getRequiredResourceCount();
                    if (observer != null) {
                        observer.onStatusChanged(new OfflineRegionStatus(STATE_ACTIVE, required, 0, required));
                    }
                }
            });
        }
    }

    public void delete(final OfflineRegionDeleteCallback callback) {
        synchronized (this) {
            isDeleted = true;
            downloadState = STATE_INACTIVE;
        }
        offlineManager.remove(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDelete();
            }
        });
    }

    /**
     * One resource for the style plus the map tiles covering the bounds at each whole zoom of the
     * range.
     */
    private long getRequiredResourceCount() {
        long count = 1;
        if (definition instanceof OfflineTilePyramidRegionDefinition) {
            OfflineTilePyramidRegionDefinition pyramid = (OfflineTilePyramidRegionDefinition) definition;
            LatLngBounds bounds = pyramid.getBounds();
            for (int zoom = (int) Math.floor(pyramid.getMinZoom()); zoom <= (int) Math.ceil(pyramid.getMaxZoom()); ++zoom) {
                long xCount = tileX(bounds.getLonEast(), zoom) - tileX(bounds.getLonWest(), zoom) + 1;
                long yCount = tileY(bounds.getLatSouth(), zoom) - tileY(bounds.getLatNorth(), zoom) + 1;
                count += xCount * yCount;
            }
        }
        return count;
    }

    private static long tileX(double longitude, int zoom) {
        return (long) Math.floor((longitude + 180.0) / 360.0 * (1 << zoom));
    }

    private static long tileY(double latitude, int zoom) {
        double latitudeRadians = Math.toRadians(latitude);
        return (long) Math.floor((1.0 - Math.log(Math.tan(latitudeRadians) + 1.0 / Math.cos(latitudeRadians)) / Math.PI) / 2.0 * (1 << zoom));
    }
}
