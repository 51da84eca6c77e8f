/*
 * Eagerly created singleton that supplies the waypoint cell fetcher, serializer and "waypointCell"
 * type name to the shared provider factory.
 */
package com.torrorio.android.torrorio.data.waypoint;

import com.torrorio.android.torrorio.data.MapTileDataFetcher;
import com.torrorio.android.torrorio.data.TileDataProviderFactory;
import com.torrorio.android.torrorio.data.nano.WaypointCell;
import com.torrorio.hive.TileDataProvider;
import com.torrorio.hive.cache.TileDataSerializer;

public class WaypointCellTileDataProviderFactory extends TileDataProviderFactory<WaypointCell> {

    private static final WaypointCellTileDataProviderFactory instance = new WaypointCellTileDataProviderFactory();

    public static WaypointCellTileDataProviderFactory getInstance() {
        return instance;
    }

    @Override
    protected TileDataProvider<WaypointCell> getTileDataFetcher() {
        // Each call builds a new fetcher, while every fetcher shares the one URLDownloader
        // instance.
        return new WaypointCellTileDataFetcher(
                MapTileDataFetcher.URLDownloader.getInstance());
    }

    @Override
    protected TileDataSerializer<WaypointCell> getTileDataSerializer() {
        // The serializer has no fields, so a new instance per call carries no state between calls.
        return new WaypointCellTileDataSerializer();
    }

    @Override
    protected String getDataTypeName() {
        return "waypointCell";
    }

}
