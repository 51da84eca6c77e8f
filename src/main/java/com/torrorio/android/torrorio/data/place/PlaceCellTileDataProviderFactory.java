/*
 * Eagerly created singleton that supplies the place cell fetcher, serializer and "placeCell" type
 * name to the shared provider factory.
 */
package com.torrorio.android.torrorio.data.place;

import com.torrorio.android.torrorio.data.MapTileDataFetcher;
import com.torrorio.android.torrorio.data.TileDataProviderFactory;
import com.torrorio.android.torrorio.data.nano.PlaceCell;
import com.torrorio.hive.TileDataProvider;
import com.torrorio.hive.cache.TileDataSerializer;

public class PlaceCellTileDataProviderFactory extends TileDataProviderFactory<PlaceCell> {

    private static final PlaceCellTileDataProviderFactory instance = new PlaceCellTileDataProviderFactory();

    public static PlaceCellTileDataProviderFactory getInstance() {
        return instance;
    }

    @Override
    protected TileDataProvider<PlaceCell> getTileDataFetcher() {
        // Each call builds a new fetcher, but every fetcher shares the one URLDownloader instance.
        return new PlaceCellTileDataFetcher(
                MapTileDataFetcher.URLDownloader.getInstance());
    }

    @Override
    protected TileDataSerializer<PlaceCell> getTileDataSerializer() {
        // The serializer has no fields, so a new instance per call carries no state between calls.
        return new PlaceCellTileDataSerializer();
    }

    @Override
    protected String getDataTypeName() {
        return "placeCell";
    }

}
