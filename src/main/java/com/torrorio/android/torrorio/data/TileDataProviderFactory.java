/*
 * Builds, once per data type, a chain of tile data providers from three subclass hooks. A request
 * enters the SoftTileDataProvider, which wraps a SynchronizingTileDataProvider, which wraps a
 * memory cache over the offline provider. The offline provider is given the disk cache and the
 * subclass's fetcher. The hooks run inside this constructor, before any subclass field
 * initializers, so their implementations must not rely on subclass instance state.
 */
package com.torrorio.android.torrorio.data;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.data.offline.OfflineTileDataProvider;
import com.torrorio.hive.SoftTileDataProvider;
import com.torrorio.hive.SynchronizingTileDataProvider;
import com.torrorio.hive.TileDataProvider;
import com.torrorio.hive.cache.TileDataDiskCache;
import com.torrorio.hive.cache.TileDataMemoryCache;
import com.torrorio.hive.cache.TileDataSerializer;

import java.io.File;

public abstract class TileDataProviderFactory<DataType> {

    private final TileDataProvider<DataType> tileDataProvider;
    private final OfflineTileDataProvider<DataType> offlineTileDataProvider;
    private final TileDataDiskCache<DataType> tileDataDiskCache;
    private final TileDataMemoryCache<DataType> tileDataMemoryCache;

    protected TileDataProviderFactory() {
        TileDataProvider<DataType> dataFetcher = getTileDataFetcher();
        TileDataSerializer<DataType> serializer = getTileDataSerializer();
        tileDataDiskCache = new TileDataDiskCache<>(serializer, dataFetcher, getCacheDirectory());
        offlineTileDataProvider = new OfflineTileDataProvider<>(serializer, dataFetcher, tileDataDiskCache, getOfflineDirectory());
        // Memory cache created with arguments 6 and 3600000L, sitting above the offline provider.
        tileDataMemoryCache = new TileDataMemoryCache<>(offlineTileDataProvider, 6, 3600000L);
        SynchronizingTileDataProvider<DataType> synchronizingTileDataProvider = new SynchronizingTileDataProvider<>(tileDataMemoryCache);
        // Uses the shared normalizer, so every data type is cut into the same cell grid.
        TileDataProvider<DataType> softTileDatasProvider = new SoftTileDataProvider<>(TileNormalizerFactory.getInstance().getTileNormalizer(), synchronizingTileDataProvider);
        tileDataProvider = softTileDatasProvider;
    }

    protected abstract String getDataTypeName();
    protected abstract TileDataProvider<DataType> getTileDataFetcher();
    protected abstract TileDataSerializer<DataType> getTileDataSerializer();

    private File getCacheDirectory() {
        // Resolves to <largeFilesDir>/<package>_tile_cache/<data type name>, one subdirectory per
        // data type.
        return new File(new File(Application.getInstance().getLargeFilesDir(), Application.getInstance().getPackageName() + "_tile_cache"), getDataTypeName());
    }

    private File getOfflineDirectory() {
        return new File(new File(Application.getInstance().getLargeFilesDir(), Application.getInstance().getPackageName() + "_tile_offline"), getDataTypeName());
    }

    public TileDataProvider<DataType> getTileDataProvider() {
        return tileDataProvider;
    }

    public OfflineTileDataProvider<DataType> getOfflineTileDataProvider() {
        return offlineTileDataProvider;
    }

    /**
     * Clears the memory cache first and then the disk cache; the offline provider and its
     * directory are left as they are.
     */
    public void clearCache() {
        tileDataMemoryCache.clearCache();
        tileDataDiskCache.clearCache();
    }

}
