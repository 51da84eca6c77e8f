/*
 * Turns a map bounding box into the set of grid-aligned tiles needed to cover it. The box is first
 * spanned by a row or column of square tiles whose side equals its shorter dimension, laid out
 * from the southwest corner along the longer dimension. Each of those goes through a
 * TileNormalizer, and the results are gathered in a set so a tile shared by neighbours appears
 * once.
 */
package com.torrorio.android.torrorio.utils;

import com.torrorio.android.torrorio.Config;
import com.torrorio.hive.Area;
import com.torrorio.hive.Location;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileNormalizer;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class TileUtils {

    private TileUtils() {
        // Restrict access to this class utils methods only
    }

    private static final double OLD_DEFAULT_TILE_RESOLUTION = 1.8;
    private static final double HIVE_DEFAULT_TILE_RESOLUTION = 1.8;

    public static double getDefaultTileResolution() {
        if (Config.getInstance().isFeatureHiveDataEnabled()) {
            return OLD_DEFAULT_TILE_RESOLUTION;
        } else {
            return OLD_DEFAULT_TILE_RESOLUTION;
        }
    }

    public static Collection<Tile> getNormalizedCoverageTiles(LatLngBounds bounds, TileNormalizer tileNormalizer) {
        return getNormalizedCoverageTiles(bounds, tileNormalizer, getDefaultTileResolution());
    }

    private static Collection<Tile> getNormalizedCoverageTiles(LatLngBounds bounds, TileNormalizer tileNormalizer, double resolution) {

        // Get the side lengths of the bounding rectangle of the area.
        double side1;
        double side2;

        Location sw = new Location(bounds.getLatSouth(), bounds.getLonWest());
        Location ne = new Location(bounds.getLatNorth(), bounds.getLonEast());

        // Longitude meters depend on the latitude of the measuring point, so the width measured
        // from the south corner and from the north corner differ; the larger is kept.
        double horizWidth = Math.max(Math.abs(sw.getHorizontalDeltaInMeters(ne)), Math.abs(ne.getHorizontalDeltaInMeters(sw)));
        double vertWidth = Math.abs(sw.getVerticalDeltaInMeters(ne));


        double side1HorizDelta = 0;
        double side1VertDelta = 0;

        if (horizWidth < vertWidth) {

            side1 = horizWidth;
            side2 = vertWidth;

            side1VertDelta = side1;
        } else {

            side1 = vertWidth;
            side2 = horizWidth;

            side1HorizDelta = side1;
        }

        double currentHorizDelta = 0;
        double currentVertDelta = 0;

        // Add tiles as needed to cover distance in the longest dimension.
        ArrayList<Tile> regionTiles = new ArrayList<Tile>();
        // Example: a box 100 m wide and 350 m tall gives side1 100 and side2 350, so tiles start
        // at vertical offsets 0, 100, 200 and 300 and cover 400 m. A box with zero long side adds
        // no tiles and yields an empty set.
        for (double d = 0; d < side2; d += side1) {

            regionTiles.add(new Tile(new Area(sw, side1, currentHorizDelta, currentVertDelta), resolution));

            currentHorizDelta += side1HorizDelta;
            currentVertDelta += side1VertDelta;
        }

        // Normalize tiles
        HashSet<Tile> normalizedRegionTiles = new HashSet<>();
        for (Tile tile : regionTiles) {
            normalizedRegionTiles.addAll(Arrays.asList(tileNormalizer.getNormalizedTiles(tile)));
        }

        return normalizedRegionTiles;
    }
}
