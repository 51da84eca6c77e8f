/*
 * Serves tiles of any placement by normalizing them to grid tiles, fetching each from a backing
 * provider, and combining several into a SoftTileData over the requested area.
 */
package com.torrorio.hive;

import java.util.ArrayList;

public class SoftTileDataProvider<DataType> implements TileDataProvider<DataType> {
    private final TileNormalizer tileNormalizer;
    private final TileDataProvider<DataType> backingTileDataProvider;

    public SoftTileDataProvider(TileNormalizer tileNormalizer, TileDataProvider<DataType> backingTileDataProvider) {
        this.tileNormalizer = tileNormalizer;
        this.backingTileDataProvider = backingTileDataProvider;
    }

    @Override
    public TileData<DataType> provideTileData(Tile tile) {
        Tile[] normalizedTiles = this.tileNormalizer.getNormalizedTiles(tile);
        TileData<DataType> data = null;

        int normalizedTileCount = normalizedTiles.length;
        // With one grid tile its data is returned as is, so the result's tile is the grid tile,
        // not the requested one.
        if (normalizedTileCount == 1) {
            data = this.backingTileDataProvider.provideTileData(normalizedTiles[0]);
        } else {
            ArrayList<TileData<DataType>> backingTileDatas = new ArrayList<>(normalizedTileCount);
            for (int i = 0; i < normalizedTileCount; i++) {
                TileData<DataType> backingTileData = this.backingTileDataProvider.provideTileData(normalizedTiles[i]);
                // Failed fetches are dropped; if none succeed, or the normalizer returns no tiles,
                // null is returned.
                if (backingTileData != null) {
                    backingTileDatas.add(backingTileData);
                }
            }

            if (!backingTileDatas.isEmpty()) {
                data = new SoftTileData<>(tile.getArea(), backingTileDatas.toArray(new TileData[backingTileDatas.size()]));
            }
        }

        return data;
    }
}
