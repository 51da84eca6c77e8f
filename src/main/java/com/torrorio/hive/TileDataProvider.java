/*
 * Maps a Tile to the TileData holding its per-location values.
 */
package com.torrorio.hive;

public interface TileDataProvider<T> {

    TileData<T> provideTileData(Tile tile);
}
