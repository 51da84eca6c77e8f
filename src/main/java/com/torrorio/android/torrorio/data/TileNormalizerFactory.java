/*
 * Single shared holder of one DefaultTileNormalizer anchored at latitude 0, longitude 0 with 128
 * cells per side, which every TileDataProviderFactory passes to its SoftTileDataProvider.
 */
package com.torrorio.android.torrorio.data;

import com.torrorio.hive.DefaultTileNormalizer;
import com.torrorio.hive.Location;
import com.torrorio.hive.TileNormalizer;

public class TileNormalizerFactory {

    private static final int CELLS_PER_SIDE = 128;

    private static final TileNormalizerFactory instance = new TileNormalizerFactory();
    private TileNormalizer tileNormalizer =  new DefaultTileNormalizer(new Location(0.0, 0.0), CELLS_PER_SIDE);

    public static TileNormalizerFactory getInstance() {
        return instance;
    }

    private TileNormalizerFactory() {}

    public TileNormalizer getTileNormalizer() {
        return tileNormalizer;
    }

}
