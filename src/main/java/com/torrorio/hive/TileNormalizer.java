/*
 * Maps one Tile to an array of Tiles; implementations define how.
 */
package com.torrorio.hive;

public interface TileNormalizer {

  Tile[] getNormalizedTiles(Tile originalTile);
}
