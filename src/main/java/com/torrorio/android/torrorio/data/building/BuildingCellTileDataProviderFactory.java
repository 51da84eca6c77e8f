/*
 * Singleton factory that gives the base TileDataProviderFactory the building-cell pieces: a
 * fetcher over the shared URL downloader, a protobuf serializer, and the data type name.
 */
package com.torrorio.android.torrorio.data.building;

import com.torrorio.android.torrorio.data.MapTileDataFetcher;
import com.torrorio.android.torrorio.data.TileDataProviderFactory;
import com.torrorio.android.torrorio.data.nano.BuildingCell;
import com.torrorio.hive.TileDataProvider;
import com.torrorio.hive.cache.TileDataSerializer;

public class BuildingCellTileDataProviderFactory extends TileDataProviderFactory<BuildingCell> {

    /**
     * Built eagerly when the class loads, so getInstance never returns null.
     */
    private static final BuildingCellTileDataProviderFactory instance = new BuildingCellTileDataProviderFactory();

    public static BuildingCellTileDataProviderFactory getInstance() {
        return instance;
    }

    @Override
    protected TileDataProvider<BuildingCell> getTileDataFetcher() {
        // Each call builds a new fetcher, but every one shares the single URLDownloader instance.
        return new BuildingCellTileDataFetcher(MapTileDataFetcher.URLDownloader.getInstance());
    }

    @Override
    protected TileDataSerializer<BuildingCell> getTileDataSerializer() {
        return new BuildingCellTileDataSerializer();
    }

    @Override
    protected String getDataTypeName() {
        // This name, "buildingCell", differs from the "building" layer name the fetcher downloads.
        return "buildingCell";
    }
}
