/*
 * Builds per-cell elevation data for a map tile. It finds the inclusive range of zoom-16 elevation
 * tiles that cover the tile's area and fetches each one. Each fetch checks the memory cache first;
 * concurrent requests for the same tile share one download, which tries the hive source before the
 * fallback downloader. The fetched tiles are merged into one HMElevationStore, which fills an
 * Elevation for each cell center. The last merged store and its tile index range are shared state
 * under the instance lock, reused when the next tile covers the same range.
 */
package com.torrorio.android.torrorio.data.elevation;

import android.text.format.DateUtils;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.data.HMTileDownloader;
import com.torrorio.android.torrorio.data.HMTileUtils;
import com.torrorio.android.torrorio.data.TileRequest;
import com.torrorio.android.torrorio.data.TileRequestParameters;
import com.torrorio.android.torrorio.utils.ExpiringLRUCache;
import com.torrorio.android.torrorio.utils.FileUtils;
import com.torrorio.hive.Area;
import com.torrorio.hive.HardTileData;
import com.torrorio.hive.Location;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.TileDataProvider;
import com.torrorio.hive.api.nano.Elevation;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class HMElevationTileDataFetcher implements TileDataProvider<Elevation> {

    /**
     * Used both to turn the area corners into tile numbers and as the zoom argument of every
     * download, so the two always agree.
     */
    private final static int ZOOM_LEVEL = 16;
    private static final String OBJECT_TYPE = "elevation";

    /**
     * Fifteen minutes, which is 900000 ms.
     */
    public final static long DEFAULT_CACHE_EXPIRATION_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 15;

    /**
     * Fallback source, used whenever the hive source is disabled or returns null or no bytes.
     */
    private final HMTileDownloader tileDownloader;
    private final HMTileDownloader hiveTileDownloader;
    private final HMElevationTileParser tileParser;
    /**
     * Parsed tile stores keyed by tile x/y, created with a size argument of 4 and the expiration
     * interval; only non-null results are put here.
     */
    private final ExpiringLRUCache<TileRequestParameters, HMElevationTileStore> memCache;
    /**
     * Downloads in flight, keyed by tile x/y; every access synchronizes on this map.
     */
    private final HashMap<TileRequestParameters, TileRequest<HMElevationTileStore>> requests = new HashMap<>();
    /**
     * These three fields are read and written together under the instance lock, so a store is
     * never paired with another range's indices.
     */
    private HMElevationStore lastElevationStore;
    private int[] lastFarLeftTileIndices;
    private int[] lastNearRightIndcies;

    public HMElevationTileDataFetcher(HMTileDownloader tileDownloader,
                                      HMTileDownloader hiveTileDownloader,
                                      long cacheExpirationInterval) {

        this.tileDownloader = tileDownloader;
        this.hiveTileDownloader = hiveTileDownloader;
        tileParser = new HMElevationTileParser();
        memCache = new ExpiringLRUCache<>(4, cacheExpirationInterval);
        //delete old elevation cache
        File oldCacheDir = new File(Application.getInstance()
                .getFilesDir(), Application.getInstance().getPackageName() + "_elevation_tile_data_fetcher");
        // Runs on every construction; it removes a directory under the app files dir named after
        // the package plus a fixed suffix.
        FileUtils.recursiveDelete(oldCacheDir);
    }

    /**
     * Uses both downloader singletons and the fifteen-minute default expiry.
     */
    public HMElevationTileDataFetcher() {
        this(HMElevationTileDownloader.getInstance(),
                HMHiveElevationTileDownloader.getInstance(),
                DEFAULT_CACHE_EXPIRATION_INTERVAL);
    }

    @Override
    public TileData<Elevation> provideTileData(Tile tile) {

        HardTileData<Elevation> result;
        HMElevationStore mergedStore = getElevationStore(tile);
        // A null merged store means some covering elevation tile could not be fetched, so no
        // partial tile data is returned.
        if (mergedStore == null) {
            result = null;
        } else {
            // One Elevation per cell; if the iterator runs out early, the remaining cells keep a
            // newly constructed Elevation that nothing has populated.
            int nrOfCells = tile.getNumberOfCells();
            Elevation[] elevations = new Elevation[nrOfCells];

            // Reused for every cell; getCellNumbers writes the cell x/y into it in place.
            int[] cellNumbers = new int[2];
            Iterator<Location> it = tile.getCellCenterLocationsIterator();
            for (int i = 0; i < nrOfCells; i++) {
                Elevation elevation = new Elevation();
                elevations[i] = elevation;
                if (it.hasNext()) {
                    Location cellLocation = it.next();
                    HMTileUtils.getCellNumbers(cellLocation.getLatitude(),
                            cellLocation.getLongitude(), cellNumbers);
                    mergedStore.populateElevation(elevation, cellNumbers[0], cellNumbers[1]);
                }
            }
            result = new HardTileData<>(tile, elevations);
        }
        return result;
    }

    private HMElevationStore getElevationStore(Tile tile) {

        Area area = tile.getArea();
        Location sw = area.getSouthwestCorner();
        Location ne = area.getNortheastCorner();
        // The north-west corner gives the first tile indices and the south-east corner the last;
        // the loops below walk both axes inclusively from the first to the last. For example,
        // first (100, 200) and last (101, 201) fetch four tiles.
        int[] farLeftTileIndices = HMTileUtils.getTileNumbers(ne
                .getLatitude(), sw.getLongitude(), ZOOM_LEVEL);
        int[] nearRightIndcies = HMTileUtils.getTileNumbers(sw.getLatitude(),
                ne.getLongitude(), ZOOM_LEVEL);

        HMElevationStore mergedStore = null;
        // Reuse the last merged store when the requested tile covers the
        // same range of elevation tiles as the previous request.
        synchronized (this) {
            // Arrays.equals compares contents, which is needed because new index arrays are built
            // on every call.
            if (lastElevationStore != null
                    && Arrays.equals(farLeftTileIndices, lastFarLeftTileIndices)
                    && Arrays.equals(nearRightIndcies, lastNearRightIndcies)) {
                mergedStore = lastElevationStore;
            }
        }
        // The merged store is built outside the lock so slow downloads don't block other callers;
        // two threads may build the same range at once, and the later assignment wins.
        if (mergedStore == null) {
            mergedStore = new HMElevationStore();
            for (int x = farLeftTileIndices[0]; x <= nearRightIndcies[0]; x++) {
                for (int y = farLeftTileIndices[1]; y <= nearRightIndcies[1]; y++) {
                    HMElevationTileStore store = synchronizedFetchElevationTileStore(new TileRequestParameters(
                            x, y));
                    if (store == null) {
                        // A missing elevation tile makes the whole merged store unusable.
                        return null;
                    }
                    mergedStore.addTile(store);
                }
            }
            synchronized (this) {
                lastElevationStore = mergedStore;
                lastFarLeftTileIndices = farLeftTileIndices;
                lastNearRightIndcies = nearRightIndcies;
            }
        }

        return mergedStore;
    }

    /**
     * This method ensures that concurrent requests for the same tile only fetch it once.
     */
    private HMElevationTileStore synchronizedFetchElevationTileStore(final TileRequestParameters requestParameters) {

        TileRequest<HMElevationTileStore> hmElevationTileRequest;
        boolean makeTileRequest = false;
        synchronized (requests) {
            hmElevationTileRequest = requests.get(requestParameters);
            if (hmElevationTileRequest == null) {
                makeTileRequest = true;
                hmElevationTileRequest = new TileRequest<>();
                requests.put(requestParameters, hmElevationTileRequest);
            } else {
                hmElevationTileRequest.additionalCallCount++;
            }
        }

        if (makeTileRequest) {
            hmElevationTileRequest.result = fetchElevationTileStore(requestParameters);
            synchronized (requests) {
                requests.remove(requestParameters);
            }
            // The entry was removed from the map under the lock first, so no caller can raise the
            // count after this point; the count is final. For example, with two waiting callers
            // the count is 2 and both are released. Waiters receive the same result, including
            // null.
            hmElevationTileRequest.semaphore.release(hmElevationTileRequest.additionalCallCount);
        } else {
            // Keep waiting through interrupts to make sure to return the fetched piece of the map;
            // the interrupt status stays set on return.
            hmElevationTileRequest.semaphore.acquireUninterruptibly();
        }
        return hmElevationTileRequest.result;
    }

    private HMElevationTileStore fetchElevationTileStore(TileRequestParameters requestParameters) {

        // A cache hit skips both downloads, so an expired or evicted entry is the only way to
        // refetch a tile.
        HMElevationTileStore result = memCache.get(requestParameters);
        if (result == null) {
            byte[] tileData = null;

            int x = requestParameters.x;
            int y = requestParameters.y;

            // The hive source is only tried while the config feature flag is on.
            if (Config.getInstance().isFeatureNewElevationTilesEnabled()) {
                tileData = hiveTileDownloader.download(OBJECT_TYPE, ZOOM_LEVEL, x, y, 0, 0, 0);
            }

            // Only a non-empty hive download is parsed here; null or zero bytes fall through to
            // the other source. A null from parseHive does not trigger the fallback.
            if (tileData != null && tileData.length > 0) {
                //try hive tile first
                result = tileParser.parseHive(tileData, x, y);
            } else {
                tileData = tileDownloader.download(OBJECT_TYPE, ZOOM_LEVEL, x, y, 0, 0, 3);
                if (tileData != null) {
                    if (tileData.length > 0) {
                        result = tileParser.parse(tileData, x, y);
                    } else {
                        // A zero-length body from the fallback source counts as a valid tile with
                        // no cell data, and it is cached like any other result.
                        result = new HMElevationTileStore(x, y, true);
                    }
                }
            }

            // Failures are not cached, so the next request for that tile downloads again.
            if (result != null) {
                memCache.put(requestParameters, result);
            }
        }
        return result;
    }
}
