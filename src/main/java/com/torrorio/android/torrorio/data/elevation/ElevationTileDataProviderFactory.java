/*
 * Singleton factory that gives the base TileDataProviderFactory the elevation pieces: a fetcher,
 * ElevationTileDataSerializer, and the name "elevation". The fetcher checks Config's hive-data
 * feature flag on every tile request. When the flag is on it sends the request to a gRPC-based
 * ElevationTileDataFetcher; when it is off it uses HMElevationTileDataFetcher. Each of the two
 * fetchers is created the first time it is needed and then kept.
 */
package com.torrorio.android.torrorio.data.elevation;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.data.TileDataProviderFactory;
import com.torrorio.hive.ElevationTileDataFetcher;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.TileDataProvider;
import com.torrorio.hive.api.nano.Elevation;
import com.torrorio.hive.cache.ElevationTileDataSerializer;
import com.torrorio.hive.cache.TileDataSerializer;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

public class ElevationTileDataProviderFactory extends TileDataProviderFactory<Elevation> {

    private static final ElevationTileDataProviderFactory instance = new ElevationTileDataProviderFactory();

    public static ElevationTileDataProviderFactory getInstance() {
        return instance;
    }

    @Override
    protected TileDataProvider<Elevation> getTileDataFetcher() {
        return new ToggleableElevationTileDataFetcher();
    }

    @Override
    protected TileDataSerializer<Elevation> getTileDataSerializer() {
        return new ElevationTileDataSerializer();
    }

    @Override
    protected String getDataTypeName() {
        return "elevation";
    }

    /**
     * Keeps both fetchers as fields, so switching the flag back and forth reuses the one already
     * built instead of making a new one.
     */
    private static class ToggleableElevationTileDataFetcher implements TileDataProvider<Elevation> {

        private HMElevationTileDataFetcher oldFetcher;
        private ElevationTileDataFetcher hiveFetcher;

        @Override
        public TileData<Elevation> provideTileData(Tile tile) {
            // The flag is read anew on each request, so a change takes effect from the next tile.
            return getFetcher().provideTileData(tile);
        }

        private TileDataProvider<Elevation> getFetcher() {
            TileDataProvider<Elevation> result;
            if (Config.getInstance().isFeatureHiveDataEnabled()) {
                if (hiveFetcher == null) {
                    // Host and port come from the "elevationServiceHost" and
                    // "elevationServicePort" config properties. The port must parse as an integer,
                    // or Integer.parseInt throws NumberFormatException. The channel uses plaintext
                    // and is built once, then shared by every later hive request.
                    ManagedChannel channel = ManagedChannelBuilder.forAddress(Config.getInstance().getProperty("elevationServiceHost"), Integer.parseInt(Config.getInstance().getProperty("elevationServicePort"))).usePlaintext(true).build();
                    hiveFetcher = new ElevationTileDataFetcher(channel);
                }
                result = hiveFetcher;
            } else {
                if (oldFetcher == null) {
                    oldFetcher = new HMElevationTileDataFetcher();
                }
                result = oldFetcher;
            }
            return result;
        }
    }
}
