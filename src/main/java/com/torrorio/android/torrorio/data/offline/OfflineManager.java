package com.torrorio.android.torrorio.data.offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;

import com.google.common.io.Files;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.data.TileNormalizerFactory;
import com.torrorio.android.torrorio.data.building.BuildingCellTileDataProviderFactory;
import com.torrorio.android.torrorio.data.elevation.ElevationTileDataProviderFactory;
import com.torrorio.android.torrorio.data.nano.Building;
import com.torrorio.android.torrorio.data.nano.BuildingCell;
import com.torrorio.android.torrorio.data.offline.nano.OfflineMetadata;
import com.torrorio.android.torrorio.data.place.PlaceCellTileDataProviderFactory;
import com.torrorio.android.torrorio.data.tiles.nano.Coordinate;
import com.torrorio.android.torrorio.data.waypoint.WaypointCellTileDataProviderFactory;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.utils.TileUtils;
import com.torrorio.hive.Location;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the offline regions, persists them in one OfflineMetadata file under the files dir, and
 * downloads each region's parts:
 * NAME, the address of the region's center;
 * TILE, the elevation, building, place and waypoint tiles covering the region, into each factory's
 * offline store;
 * THUMBNAIL, a picture of the region's building outlines drawn from those tiles;
 * one "MAPBOX" + id part per Mapbox offline region, one for each map style the app shows.
 *
 * NAME, TILE and THUMBNAIL run in that order on the region's download thread; the Mapbox regions
 * download on their own meanwhile. Listeners are called on whichever thread made the change.
 *
 * Regions are read back when the manager is built, once Mapbox has listed its regions, and each
 * is announced through offlineRegionAdded. Nothing here needs the network to be built.
 */
public class OfflineManager {

    public interface Listener {
        void offlineRegionAdded(Region region);

        void offlineRegionRemoved(Region region);

        void offlineRegionChanged(Region region);
    }

    /**
     * Mapbox zoom range kept offline. At zoom 12 a tile spans several kilometres, more than the
     * 3500 m a region may measure, and 18 is street level.
     */
    private static final double MAPBOX_MIN_ZOOM = 12;
    private static final double MAPBOX_MAX_ZOOM = 18;

    /**
     * Tiles stored less than an hour ago are kept as they are, so retrying a cancelled or failed
     * download goes on from where it stopped.
     */
    private static final long TILE_REFRESH_AGE = 3600000L;

    private static final long RETRY_DELAY = 1000L;

    private static final int THUMBNAIL_SIZE = 256;
    private static final int THUMBNAIL_BACKGROUND_COLOR = 0xFFE9E5DC;
    private static final int THUMBNAIL_BUILDING_COLOR = 0xFF9E9A94;

    private static OfflineManager instance;

    public static synchronized OfflineManager getInstance() {
        if (instance == null) {
            instance = new OfflineManager();
        }
        return instance;
    }

    private final com.mapbox.mapboxsdk.offline.OfflineManager mapboxOfflineManager;
    private final File metadataFile;
    private final Object saveLock = new Object();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Guarded by regions, like downloads and isLoaded.
     */
    private final ArrayList<Region> regions = new ArrayList<>();
    /**
     * The token of each region's current download. A step or callback of an earlier download, or
     * of a cancelled one, finds another token (or none) here and stops.
     */
    private final HashMap<Region, Object> downloads = new HashMap<>();
    private boolean isLoaded;

    private OfflineManager() {
        Application application = Application.getInstance();
        metadataFile = new File(application.getFilesDir(), application.getPackageName() + "_offline_metadata");
        mapboxOfflineManager = com.mapbox.mapboxsdk.offline.OfflineManager.getInstance(application);
        load();
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * A copy, in creation order; later changes do not show in it.
     */
    public List<Region> getRegions() {
        synchronized (regions) {
            return new ArrayList<>(regions);
        }
    }

    /**
     * Adds a region for the bounds and starts downloading it.
     */
    public void createRegion(LatLngBounds bounds) {
        Region region = new Region(this, bounds);
        synchronized (regions) {
            regions.add(region);
        }
        saveMetadata();
        fireRegionAdded(region);
        region.download();
    }

    /**
     * Does nothing while the region is still downloading or after it was deleted.
     */
    void downloadRegion(final Region region) {
        final Object token = new Object();
        Region.DownloadSession session = region.getDownloadSession();
        synchronized (regions) {
            if (!regions.contains(region) || session.getOverallStatus().isDownloading()) {
                return;
            }
            downloads.put(region, token);
        }

        final Collection<Tile> tiles = TileUtils.getNormalizedCoverageTiles(region.getBounds(), TileNormalizerFactory.getInstance().getTileNormalizer());

        // Every part is marked started before any of them runs, so the region reads as
        // downloading from now until its last part ends.
        startStatus(session.getStatus(Region.DownloadSession.NAME), 1);
        startStatus(session.getStatus(Region.DownloadSession.THUMBNAIL), 1);
        // The tile total is set on the download thread, where the tile stores are first opened.
        startStatus(session.getStatus(Region.DownloadSession.TILE), 0);
        for (OfflineRegion mapboxRegion : region.getMapboxOfflineRegions()) {
            Region.DownloadStatus status = session.getStatus(Region.DownloadSession.getMapboxKey(mapboxRegion.getID()));
            startStatus(status, status.getTotal());
        }
        fireRegionChanged(region);

        downloadMapbox(region, token);

        region.getDownloadHandler().post(new Runnable() {
            @Override
            public void run() {
                downloadName(region, token);
                downloadTiles(region, token, tiles);
                downloadThumbnail(region, token, tiles);
            }
        });
    }

    /**
     * Stops every part. Parts that had not ended stay in progress, which shows as cancelled.
     */
    void cancelDownloadRegion(Region region) {
        synchronized (regions) {
            downloads.remove(region);
        }
        region.getDownloadSession().cancel();
        for (OfflineRegion mapboxRegion : region.getMapboxOfflineRegions()) {
            mapboxRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
        }
        saveMetadata();
        fireRegionChanged(region);
    }

    /**
     * Removes the region with its Mapbox regions, its thumbnail and the stored tiles no other
     * region covers.
     */
    void deleteRegion(final Region region) {
        synchronized (regions) {
            if (!regions.remove(region)) {
                return;
            }
            downloads.remove(region);
        }
        region.getDownloadSession().cancel();
        for (OfflineRegion mapboxRegion : region.getMapboxOfflineRegions()) {
            mapboxRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
            deleteMapboxRegion(mapboxRegion);
        }
        saveMetadata();
        fireRegionRemoved(region);

        // Runs on the region's own thread, after any step of its download there has stopped, and
        // then ends that thread.
        final Handler handler = region.getDownloadHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                deleteRegionFiles(region);
                handler.getLooper().quit();
            }
        });
    }

    // region Loading and saving

    private void load() {
        final OfflineMetadata metadata = readMetadata();
        mapboxOfflineManager.listOfflineRegions(new com.mapbox.mapboxsdk.offline.OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                restoreRegions(metadata, offlineRegions);
            }

            @Override
            public void onError(String error) {
                HMDebugLog.e(OfflineManager.this, "Unable to list Mapbox offline regions: " + error);
                restoreRegions(metadata, new OfflineRegion[0]);
            }
        });
    }

    private OfflineMetadata readMetadata() {
        OfflineMetadata metadata = new OfflineMetadata();
        if (metadataFile.exists()) {
            try {
                metadata = OfflineMetadata.parseFrom(Files.toByteArray(metadataFile));
            } catch (IOException e) {
                HMDebugLog.e(this, "Unable to read offline metadata", e, false);
            }
        }
        return metadata;
    }

    private void restoreRegions(OfflineMetadata metadata, OfflineRegion[] mapboxRegions) {
        HashSet<Long> existingMapboxIds = new HashSet<>();
        for (OfflineRegion mapboxRegion : mapboxRegions) {
            existingMapboxIds.add(mapboxRegion.getID());
        }

        ArrayList<Region> restoredRegions = new ArrayList<>();
        for (OfflineMetadata.RegionMetadata regionMetadata : metadata.regionMetadatas) {
            dropMissingMapboxRegions(regionMetadata, existingMapboxIds);
            try {
                restoredRegions.add(Region.fromMetadata(regionMetadata, mapboxRegions, this));
            } catch (RuntimeException e) {
                HMDebugLog.e(this, "Skipping unreadable offline region", e, false);
            }
        }

        boolean createdWhileLoading;
        HashSet<Long> usedMapboxIds = new HashSet<>();
        synchronized (regions) {
            createdWhileLoading = !regions.isEmpty();
            regions.addAll(0, restoredRegions);
            isLoaded = true;
            for (Region region : regions) {
                for (OfflineRegion mapboxRegion : region.getMapboxOfflineRegions()) {
                    usedMapboxIds.add(mapboxRegion.getID());
                }
            }
        }
        // Saving waits for the load, so regions created meanwhile are written only now.
        if (createdWhileLoading) {
            saveMetadata();
        }

        // Mapbox regions no region lists, e.g. made just before the app stopped, only take space.
        for (OfflineRegion mapboxRegion : mapboxRegions) {
            if (!usedMapboxIds.contains(mapboxRegion.getID())) {
                deleteMapboxRegion(mapboxRegion);
            }
        }

        for (Region region : restoredRegions) {
            fireRegionAdded(region);
        }
    }

    /**
     * Forgets the Mapbox regions that Mapbox no longer has, with their download records, so no
     * part is left that nothing will download again. The next download makes new ones.
     */
    private static void dropMissingMapboxRegions(OfflineMetadata.RegionMetadata regionMetadata, HashSet<Long> existingMapboxIds) {
        ArrayList<Long> keptIds = new ArrayList<>();
        HashSet<String> droppedKeys = new HashSet<>();
        for (long id : regionMetadata.mapboxRegionIDs) {
            if (existingMapboxIds.contains(id)) {
                keptIds.add(id);
            } else {
                droppedKeys.add(Region.DownloadSession.getMapboxKey(id));
            }
        }
        if (droppedKeys.isEmpty()) {
            return;
        }

        regionMetadata.mapboxRegionIDs = new long[keptIds.size()];
        for (int i = 0; i < keptIds.size(); ++i) {
            regionMetadata.mapboxRegionIDs[i] = keptIds.get(i);
        }

        ArrayList<OfflineMetadata.RegionMetadata.DownloadMetadata> keptDownloads = new ArrayList<>();
        for (OfflineMetadata.RegionMetadata.DownloadMetadata downloadMetadata : regionMetadata.downloadMetadatas) {
            if (!droppedKeys.contains(downloadMetadata.key)) {
                keptDownloads.add(downloadMetadata);
            }
        }
        regionMetadata.downloadMetadatas = keptDownloads.toArray(new OfflineMetadata.RegionMetadata.DownloadMetadata[keptDownloads.size()]);
    }

    /**
     * Writes every region, replacing the file through a rename so a reader never sees half of
     * it. Does nothing until the stored regions are loaded.
     */
    private void saveMetadata() {
        synchronized (saveLock) {
            OfflineMetadata metadata = new OfflineMetadata();
            synchronized (regions) {
                if (!isLoaded) {
                    return;
                }
                metadata.regionMetadatas = new OfflineMetadata.RegionMetadata[regions.size()];
                for (int i = 0; i < regions.size(); ++i) {
                    metadata.regionMetadatas[i] = regions.get(i).toMetadata();
                }
            }

            File tempFile = new File(metadataFile.getPath() + ".tmp");
            try {
                Files.write(OfflineMetadata.toByteArray(metadata), tempFile);
                if (!tempFile.renameTo(metadataFile)) {
                    throw new IOException("Unable to rename " + tempFile);
                }
            } catch (IOException e) {
                HMDebugLog.e(this, "Unable to write offline metadata", e, false);
                tempFile.delete();
            }
        }
    }

    // endregion

    // region Download parts

    private boolean isCurrentDownload(Region region, Object token) {
        synchronized (regions) {
            return downloads.get(region) == token;
        }
    }

    private static void startStatus(Region.DownloadStatus status, int total) {
        status.setTotal(total);
        status.setProgress(0);
        status.downloadStarted();
    }

    /**
     * Ends a part of the current download, then saves and tells the listeners. A part of a
     * download that was cancelled or replaced is left as it is.
     */
    private void endStatus(Region region, Object token, Region.DownloadStatus status, boolean succeeded) {
        if (!isCurrentDownload(region, token)) {
            return;
        }
        if (succeeded) {
            status.downloadFinished();
        } else {
            status.downloadErrored();
        }
        saveMetadata();
        fireRegionChanged(region);
    }

    /**
     * Whether a failed step of the current download may run again; if so, waits a moment first.
     */
    private boolean retry(Region region, Object token, Region.DownloadStatus status) {
        if (!isCurrentDownload(region, token) || !status.downloadRetry()) {
            return false;
        }
        try {
            Thread.sleep(RETRY_DELAY);
        } catch (InterruptedException e) {
            return false;
        }
        return isCurrentDownload(region, token);
    }

    private void downloadName(Region region, Object token) {
        Region.DownloadStatus status = region.getDownloadSession().getStatus(Region.DownloadSession.NAME);
        LatLng center = region.getBounds().getCenter();
        String name = null;
        while (isCurrentDownload(region, token)) {
            try {
                name = lookUpName(center);
                break;
            } catch (IOException e) {
                HMDebugLog.e(this, "Unable to look up the region name", e, false);
                if (!retry(region, token, status)) {
                    break;
                }
            }
        }

        if (name != null) {
            region.setName(name);
            status.setProgress(1);
        }
        endStatus(region, token, status, name != null);
    }

    /**
     * The address lines of the center, joined by ", ", e.g. "1 Main St, Springfield, USA". Where
     * there is no address, the center's coordinates.
     */
    private static String lookUpName(LatLng center) throws IOException {
        if (Geocoder.isPresent()) {
            Geocoder geocoder = new Geocoder(Application.getInstance(), Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(center.getLatitude(), center.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                StringBuilder name = new StringBuilder();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); ++i) {
                    String line = address.getAddressLine(i);
                    if (line != null && !line.isEmpty()) {
                        if (name.length() > 0) {
                            name.append(", ");
                        }
                        name.append(line);
                    }
                }
                if (name.length() > 0) {
                    return name.toString();
                }
            }
        }
        return String.format(Locale.US, "%.5f %.5f", center.getLatitude(), center.getLongitude());
    }

    private static OfflineTileDataProvider<?>[] getOfflineTileDataProviders() {
        return new OfflineTileDataProvider<?>[]{
                ElevationTileDataProviderFactory.getInstance().getOfflineTileDataProvider(),
                BuildingCellTileDataProviderFactory.getInstance().getOfflineTileDataProvider(),
                PlaceCellTileDataProviderFactory.getInstance().getOfflineTileDataProvider(),
                WaypointCellTileDataProviderFactory.getInstance().getOfflineTileDataProvider()
        };
    }

    /**
     * Stores every data type for every tile covering the region. The part fails at the first tile
     * that still fails once the session's retries are spent.
     */
    private void downloadTiles(Region region, Object token, Collection<Tile> tiles) {
        Region.DownloadStatus status = region.getDownloadSession().getStatus(Region.DownloadSession.TILE);
        OfflineTileDataProvider<?>[] providers = getOfflineTileDataProviders();
        status.setTotal(tiles.size() * providers.length);
        fireRegionChanged(region);

        int progress = 0;
        long bytesUsed = 0;
        boolean succeeded = true;
        download:
        for (Tile tile : tiles) {
            for (OfflineTileDataProvider<?> provider : providers) {
                if (!isCurrentDownload(region, token)) {
                    return;
                }

                long age = provider.getTileDataAge(tile);
                boolean stored = age != OfflineTileDataProvider.TILE_DATA_DOES_NOT_EXIST && age < TILE_REFRESH_AGE;
                while (!stored) {
                    stored = provider.downloadTileData(tile);
                    if (!stored && !retry(region, token, status)) {
                        break;
                    }
                }
                if (!stored) {
                    succeeded = false;
                    break download;
                }

                bytesUsed += provider.getTileDataSize(tile);
                if (!isCurrentDownload(region, token)) {
                    return;
                }
                status.setBytesUsed(bytesUsed);
                if (status.setProgress(++progress)) {
                    fireRegionChanged(region);
                }
            }
        }
        endStatus(region, token, status, succeeded);
    }

    private void downloadThumbnail(Region region, Object token, Collection<Tile> tiles) {
        if (!isCurrentDownload(region, token)) {
            return;
        }
        Region.DownloadStatus status = region.getDownloadSession().getStatus(Region.DownloadSession.THUMBNAIL);
        File thumbnailFile = region.getThumbnailFile();
        boolean succeeded = false;
        while (isCurrentDownload(region, token)) {
            try {
                writeThumbnail(region.getBounds(), tiles, thumbnailFile);
                succeeded = true;
                break;
            } catch (IOException e) {
                HMDebugLog.e(this, "Unable to write the region thumbnail", e, false);
                if (!retry(region, token, status)) {
                    break;
                }
            }
        }

        if (succeeded) {
            status.setBytesUsed(thumbnailFile.length());
            status.setProgress(1);
        }
        endStatus(region, token, status, succeeded);
    }

    /**
     * Draws the outlines of the stored buildings over the bounds, fitted in a square PNG at one
     * scale for both directions, north up.
     */
    private static void writeThumbnail(LatLngBounds bounds, Collection<Tile> tiles, File thumbnailFile) throws IOException {
        Location southWest = new Location(bounds.getLatSouth(), bounds.getLonWest());
        Location northEast = new Location(bounds.getLatNorth(), bounds.getLonEast());
        double width = Math.abs(southWest.getHorizontalDeltaInMeters(northEast));
        double height = Math.abs(southWest.getVerticalDeltaInMeters(northEast));
        double scale = THUMBNAIL_SIZE / Math.max(Math.max(width, height), 1.0);
        double left = (THUMBNAIL_SIZE - width * scale) / 2;
        double bottom = (THUMBNAIL_SIZE + height * scale) / 2;

        Bitmap bitmap = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(THUMBNAIL_BACKGROUND_COLOR);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(THUMBNAIL_BUILDING_COLOR);

        OfflineTileDataProvider<BuildingCell> provider = BuildingCellTileDataProviderFactory.getInstance().getOfflineTileDataProvider();
        for (Tile tile : tiles) {
            // Only stored tiles: asking for a missing one would go to the network.
            if (provider.getTileDataAge(tile) == OfflineTileDataProvider.TILE_DATA_DOES_NOT_EXIST) {
                continue;
            }
            TileData<BuildingCell> tileData = provider.provideTileData(tile);
            if (tileData == null) {
                continue;
            }
            for (BuildingCell cell : tileData.getAllData()) {
                if (cell == null) {
                    continue;
                }
                for (Building building : cell.buildings) {
                    if (building.polygon == null || building.polygon.coordinates.length < 3) {
                        continue;
                    }
                    Path path = new Path();
                    Coordinate[] coordinates = building.polygon.coordinates;
                    for (int i = 0; i < coordinates.length; ++i) {
                        Location vertex = new Location(coordinates[i].latitude, coordinates[i].longitude);
                        float x = (float) (left + southWest.getHorizontalDeltaInMeters(vertex) * scale);
                        float y = (float) (bottom - southWest.getVerticalDeltaInMeters(vertex) * scale);
                        if (i == 0) {
                            path.moveTo(x, y);
                        } else {
                            path.lineTo(x, y);
                        }
                    }
                    path.close();
                    canvas.drawPath(path, paint);
                }
            }
        }

        File directory = thumbnailFile.getParentFile();
        directory.mkdirs();
        // Written aside and renamed, so the list never decodes half a file.
        File tempFile = new File(directory, thumbnailFile.getName() + ".tmp");
        FileOutputStream out = new FileOutputStream(tempFile);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Unable to encode " + thumbnailFile);
            }
        } finally {
            out.close();
            bitmap.recycle();
        }
        if (!tempFile.renameTo(thumbnailFile)) {
            tempFile.delete();
            throw new IOException("Unable to rename " + tempFile);
        }
    }

    /**
     * Downloads the region's Mapbox regions, first making one for each map style that has none.
     */
    private void downloadMapbox(Region region, Object token) {
        HashSet<String> styleUrls = new HashSet<>();
        styleUrls.add(Config.getInstance().getMapboxMainmapStyleUrl());
        styleUrls.add(Config.getInstance().getMapboxSidemapStyleUrl());

        for (OfflineRegion mapboxRegion : region.getMapboxOfflineRegions()) {
            if (mapboxRegion.getDefinition() instanceof OfflineTilePyramidRegionDefinition) {
                styleUrls.remove(((OfflineTilePyramidRegionDefinition) mapboxRegion.getDefinition()).getStyleURL());
            }
            startMapboxDownload(region, token, mapboxRegion);
        }

        for (String styleUrl : styleUrls) {
            createMapboxRegion(region, token, styleUrl);
        }
    }

    /**
     * A Mapbox region that fails to be made leaves no part behind; the next download tries again.
     */
    private void createMapboxRegion(final Region region, final Object token, String styleUrl) {
        float pixelRatio = Application.getInstance().getResources().getDisplayMetrics().density;
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                styleUrl, region.getBounds(), MAPBOX_MIN_ZOOM, MAPBOX_MAX_ZOOM, pixelRatio);

        mapboxOfflineManager.createOfflineRegion(definition, new byte[0], new com.mapbox.mapboxsdk.offline.OfflineManager.CreateOfflineRegionCallback() {
            @Override
            public void onCreate(OfflineRegion mapboxRegion) {
                boolean regionExists;
                synchronized (regions) {
                    regionExists = regions.contains(region);
                }
                if (!regionExists) {
                    deleteMapboxRegion(mapboxRegion);
                    return;
                }

                region.addMapboxOfflineRegion(mapboxRegion);
                if (isCurrentDownload(region, token)) {
                    Region.DownloadStatus status = region.getDownloadSession().getStatus(Region.DownloadSession.getMapboxKey(mapboxRegion.getID()));
                    startStatus(status, 0);
                    startMapboxDownload(region, token, mapboxRegion);
                }
                saveMetadata();
                fireRegionChanged(region);
            }

            @Override
            public void onError(String error) {
                HMDebugLog.e(OfflineManager.this, "Unable to create Mapbox offline region: " + error);
            }
        });
    }

    private void startMapboxDownload(final Region region, final Object token, final OfflineRegion mapboxRegion) {
        final Region.DownloadStatus status = region.getDownloadSession().getStatus(Region.DownloadSession.getMapboxKey(mapboxRegion.getID()));
        mapboxRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
            @Override
            public void onStatusChanged(OfflineRegionStatus mapboxStatus) {
                if (!isCurrentDownload(region, token)) {
                    return;
                }
                status.setTotal((int) mapboxStatus.getRequiredResourceCount());
                status.setBytesUsed(mapboxStatus.getCompletedResourceSize());
                boolean changed = status.setProgress((int) mapboxStatus.getCompletedResourceCount());
                if (mapboxStatus.isComplete()) {
                    mapboxRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
                    endStatus(region, token, status, true);
                } else if (changed) {
                    fireRegionChanged(region);
                }
            }

            @Override
            public void onError(OfflineRegionError error) {
                // Mapbox keeps retrying by itself; the download gives up once the session's
                // retries are spent.
                HMDebugLog.e(OfflineManager.this, "Mapbox offline download error: " + error.getReason() + " " + error.getMessage());
                if (isCurrentDownload(region, token) && !status.downloadRetry()) {
                    mapboxRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
                    endStatus(region, token, status, false);
                }
            }

            @Override
            public void mapboxTileCountLimitExceeded(long limit) {
                HMDebugLog.e(OfflineManager.this, "Mapbox offline tile count limit exceeded: " + limit);
                mapboxRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
                endStatus(region, token, status, false);
            }
        });
        mapboxRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
    }

    // endregion

    /**
     * Deletes the region's thumbnail and the stored tiles outside every remaining region, unless
     * a remaining region has the same center and so the same thumbnail.
     */
    private void deleteRegionFiles(Region region) {
        List<Region> remainingRegions = getRegions();

        HashSet<Tile> tilesToKeep = new HashSet<>();
        boolean isThumbnailShared = false;
        for (Region remainingRegion : remainingRegions) {
            tilesToKeep.addAll(TileUtils.getNormalizedCoverageTiles(remainingRegion.getBounds(), TileNormalizerFactory.getInstance().getTileNormalizer()));
            isThumbnailShared = isThumbnailShared || remainingRegion.getThumbnailFile().equals(region.getThumbnailFile());
        }

        if (!isThumbnailShared) {
            region.getThumbnailFile().delete();
        }
        for (OfflineTileDataProvider<?> provider : getOfflineTileDataProviders()) {
            provider.clearExceptFor(tilesToKeep);
        }
    }

    private void fireRegionAdded(Region region) {
        for (Listener listener : listeners) {
            listener.offlineRegionAdded(region);
        }
    }

    private void fireRegionRemoved(Region region) {
        for (Listener listener : listeners) {
            listener.offlineRegionRemoved(region);
        }
    }

    private void fireRegionChanged(Region region) {
        for (Listener listener : listeners) {
            listener.offlineRegionChanged(region);
        }
    }

    private void deleteMapboxRegion(OfflineRegion mapboxRegion) {
        mapboxRegion.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
            @Override
            public void onDelete() {
            }

            @Override
            public void onError(String error) {
                HMDebugLog.e(OfflineManager.this, "Unable to delete Mapbox offline region: " + error);
            }
        });
    }
}
