package com.torrorio.hive.cache;

import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.TileDataProvider;

/**
 * Wrap a fallback {@link TileDataProvider} among a linked list of caches
 * allowing composition of tile data providers.
 */
abstract class TileDataCache<DataType> implements TileDataProvider<DataType> {

  /**
   * Fall back to a data provider in case the cache cannot be read from.
   */
  protected TileDataProvider<DataType> fallbackDataProvider;

  /**
   * Cache constructor, with a fallback data provider.
   *
   * @param fallbackDataProvider The fallback {@link TileDataProvider} in
   *                             case the cache cannot be read from.
   */
  public TileDataCache(TileDataProvider<DataType> fallbackDataProvider) {
    this.fallbackDataProvider = fallbackDataProvider;
  }

  /**
   * The cache is tried first; on a miss the fallback is asked, and a non-null result is stored so
   * the next request hits. With no fallback a miss returns null.
   */
  public TileData<DataType> provideTileData(Tile requestedTile) {

    TileData<DataType> tileData = provideCachedTileData(requestedTile);
    if (tileData == null && fallbackDataProvider != null) {
      tileData = fallbackDataProvider.provideTileData(requestedTile);
      // Null results are not cached, so the fallback is asked again on every request for that
      // tile.
      if (tileData != null) {
        updateCachedTileData(requestedTile, tileData);
      }
    }

    return tileData;
  }

  /**
   * Returning null signals a miss.
   */
  protected abstract TileData<DataType> provideCachedTileData(Tile requestedTile);

  protected abstract void updateCachedTileData(Tile requestedTile, TileData<DataType> tileData);

}
