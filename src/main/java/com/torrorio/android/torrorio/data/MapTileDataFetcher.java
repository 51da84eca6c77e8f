/*
 * Turns downloaded map tiles into sparse per-cell data for one tile of the grid. provideTileData
 * works out the range of map tiles that covers the tile's area and fetches each one through
 * synchronizedFetchData. That method shares the shared `requests` map and a semaphore per tile
 * between threads, so concurrent calls for the same coordinate cause one download and the others
 * wait for its result. fetchData first checks a small expiring memory cache and otherwise
 * downloads and parses the tile. The parsed objects are then grouped by the cell they fall in, and
 * subclasses supply each object's location and how a group becomes a cell value.
 */
package com.torrorio.android.torrorio.data;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.utils.ExpiringLRUCache;
import com.torrorio.android.torrorio.utils.FileUtils;
import com.torrorio.hive.Area;
import com.torrorio.hive.Location;
import com.torrorio.hive.SparseTileData;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.TileDataProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MapTileDataFetcher<CellDataType, DataType> implements TileDataProvider<CellDataType> {

    public static class URLDownloader extends HMURLTileDownloader {

        /**
         * Shared instance built with the shared URL signer.
         */
        private static URLDownloader instance = new URLDownloader(HMURLSigner.getInstance());

        /**
         * Maps the object type passed to getDownloadURL to the path segment put into the URL; only
         * "building" is renamed, to "building-full". A type not listed here makes get return null.
         */
        private final static HashMap<String, String> urlTypeMapping = new HashMap();

        static {

            urlTypeMapping.put("building", "building-full");
            urlTypeMapping.put("waypoint", "waypoint");
            urlTypeMapping.put("launchPoint", "launchPoint");
            urlTypeMapping.put("issue", "issue");
            urlTypeMapping.put("antenna", "antenna");
            urlTypeMapping.put("place", "place");
            urlTypeMapping.put("region", "region");
            urlTypeMapping.put("obstruction", "obstruction");

        }

        public static URLDownloader getInstance() {
            return instance;
        }

        /**
         * Read once per instance; getDownloadURL fills it with the mapped type, zoom, tile x and
         * tile y, in that order.
         */
        private final String tileUrlFormat = Config.getInstance().getMapTileUrl();
        private final HMURLSigner urlSigner;

        public URLDownloader(HMURLSigner urlSigner) {
            this.urlSigner = urlSigner;
        }


        @Override
        protected String getDownloadURL(String objectType, int zoom, int tileX, int tileY) {
            String urlString = String.format(tileUrlFormat, urlTypeMapping.get(objectType), zoom, tileX, tileY);
            // Only building URLs go through the signer; every other type is returned as formatted.
            if ("building".equals(objectType)) {
                urlString = urlSigner.signUrl(urlString);
            }
            return urlString;
        }

    }

    private static final long DEFAULT_CACHE_EXPIRATION_INTERVAL = 900000L;
    private final HMTileDownloader tileDownloader;
    private final ExpiringLRUCache<TileRequestParameters, List<DataType>> memCache;
    private final String objectType;
    private final int  zoom;
    private final MapTileParser<DataType> mapTileParser;
    /**
     * Holds the in-flight fetch for each tile coordinate, guarded by synchronizing on the map
     * itself; an entry exists only while its first caller is fetching.
     */
    private final HashMap<TileRequestParameters, TileRequest<List<DataType>>> requests = new HashMap<>();

    protected MapTileDataFetcher(HMTileDownloader tileDownloader, String objectType, int zoom, MapTileParser<DataType> mapTileParser) {
        this.tileDownloader = tileDownloader;
        this.objectType = objectType;
        this.zoom = zoom;
        this.mapTileParser = mapTileParser;
        // Caches parsed lists per tile coordinate, created with size argument 4 and the expiration
        // interval above.
        memCache = new ExpiringLRUCache<>(4, DEFAULT_CACHE_EXPIRATION_INTERVAL);
        // Deletes any directory named for this object type under the large-files directory, so
        // each new fetcher starts without files left there.
        File cacheDirectory = new File(Application.getInstance().getLargeFilesDir(), Application.getInstance().getPackageName() + "_" + objectType + "_tile_data_fetcher");
        FileUtils.recursiveDelete(cacheDirectory);
    }

    protected abstract Location getLocationForDatum(DataType datum);
    protected abstract CellDataType[] createCellDatas(List<DataType>[] datums);


    @Override
    public TileData<CellDataType> provideTileData(Tile tile) {
        Area area = tile.getArea();
        Location southwestCorner = area.getSouthwestCorner();
        Location northeastCorner = area.getNortheastCorner();

        // The loops below count upward from this tile to nearRightTile, so they assume the
        // north-west corner gives the smaller x and y; e.g. (10,20) to (11,21) fetches four tiles.
        int[] farLeftTile = HMTileUtils.getTileNumbers(northeastCorner.getLatitude(), southwestCorner.getLongitude(), zoom);
        int[] nearRightTile = HMTileUtils.getTileNumbers(southwestCorner.getLatitude(), northeastCorner.getLongitude(), zoom);

        List<DataType> allData = new java.util.ArrayList<>();

        for (int x = farLeftTile[0]; x <= nearRightTile[0]; ++x) {
            for (int y = farLeftTile[1]; y <= nearRightTile[1]; ++y) {
                TileRequestParameters requestParameters = new TileRequestParameters(x, y);
                List<DataType> requestResults = synchronizedFetchData(requestParameters);
                // One failed tile makes the whole result null, and data already gathered from
                // other tiles is dropped.
                if (requestResults == null) return null;
                allData.addAll(requestResults);
            }
        }

        HashMap<Area, List<DataType>> composedDatasMap = new HashMap<>();
        for (DataType datum : allData) {
            Location location = getLocationForDatum(datum);
            Area cell = tile.getCell(location);
            // Objects outside every cell of this tile are dropped.
            if (cell == null) continue;
            List<DataType> composedDatas = composedDatasMap.get(cell);
            if (composedDatas == null) {
                composedDatas = new ArrayList<>();
                composedDatasMap.put(cell, composedDatas);
            }
            composedDatas.add(datum);
        }
        @SuppressWarnings("unchecked")
        List<DataType>[] composedDatas = new List[composedDatasMap.size()];
        Location[] locations = new Location[composedDatasMap.size()];
        int index = 0;
        for (Map.Entry<Area, List<DataType>> entry : composedDatasMap.entrySet()) {
            locations[index] = entry.getKey().getCenter();
            composedDatas[index] = entry.getValue();
            ++index;
        }

        return new SparseTileData<>(tile, createCellDatas(composedDatas), locations);
    }

    /**
     * The first caller for a coordinate registers a TileRequest and fetches outside the lock;
     * later callers bump additionalCallCount under the lock and block on the semaphore. The entry
     * is removed before the release, so no caller can join after the count is read. Callers
     * arriving later start a new fetch instead of waiting on a semaphore that is never released
     * again. With three threads on one tile, the first fetches, the count reaches 2, release(2)
     * wakes both waiters, and all three return the same list.
     */
    private List<DataType> synchronizedFetchData(TileRequestParameters requestParameters) {
        boolean isFirst = false;
        TileRequest<List<DataType>> request;
        synchronized (requests) {
            request = requests.get(requestParameters);
            if (request == null) {
                isFirst = true;
                request = new TileRequest<>();
                requests.put(requestParameters, request);
            }
            else {
                ++request.additionalCallCount;
            }
        }
        if (isFirst) {
            try {
                // If fetchData throws, result stays null: the waiters return null while the
                // exception reaches the first caller.
                request.result = fetchData(requestParameters);
            } finally {
                synchronized (requests) {
                    requests.remove(requestParameters);
                }
                request.semaphore.release(request.additionalCallCount);
            }
        }
        else {
            // Waits for the result through interrupts; the interrupt status stays set on return.
            request.semaphore.acquireUninterruptibly();
        }

        return request.result;
    }

    /**
     * Returns the cached list on a hit. On a miss it downloads and parses the tile, and caches
     * only a non-null result, so a failed download or parse returns null and the next call tries
     * again.
     */
    private List<DataType> fetchData(TileRequestParameters requestParameters) {
        List<DataType> objects = memCache.get(requestParameters);
        if (objects == null) {
            int x = requestParameters.x;
            int y = requestParameters.y;
            byte[] bytes = tileDownloader.download(objectType, zoom, x, y, 0L, 0L, 3);
            if (bytes != null) {
                objects = mapTileParser.parse(bytes);
                if (objects != null) {
                    memCache.put(requestParameters, objects);
                }
            }
        }
        return objects;
    }
}
