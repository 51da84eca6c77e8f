/*
 * Holds one value per cell of a tile in a flat array and answers point lookups by computing the
 * cell index from the point's meter offsets within the tile.
 */
package com.torrorio.hive;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class HardTileData<DataType> extends TileData<DataType> {
    private final Tile tile;
    private final DataType[] denseData;

    public HardTileData(Tile tile, DataType[] denseData) {
        this.tile = tile;
        this.denseData = denseData;
    }

    @Override
    public Tile getTile() {
        return this.tile;
    }

    @Override
    public DataType getData(Location location) {
        double length = this.tile.getArea().getLength();

        double horizontalDeltaMeters = this.tile.getArea().getHorizontalDeltaInMetersToLocation(location);
        // Points outside the half-open square give null, matching Area.isInside.
        if (horizontalDeltaMeters < 0 || horizontalDeltaMeters >= length) {
            return null;
        }

        double verticalDeltaMeters = this.tile.getArea().getVerticalDeltaInMetersToLocation(location);
        if (verticalDeltaMeters < 0 || verticalDeltaMeters >= length) {
            return null;
        }

        // Truncation picks the cell containing the point: at 1.8 m resolution, 4.0 m east and 2.0
        // m north give x 2 and y 1, so index is one row of getAreaLengthInCells entries plus 2.
        int x = (int)(horizontalDeltaMeters / this.tile.getResolutionInMeters());
        int y = (int)(verticalDeltaMeters / this.tile.getResolutionInMeters());

        int index = (y * this.tile.getAreaLengthInCells()) + x;
        return this.denseData[index];
    }

    @Override
    public List<DataType> getAllData() {
        return Arrays.asList(this.denseData);
    }

    @Override
    public Iterator<DataType> iterator() {
        return Arrays.asList(this.denseData).iterator();
    }

    @Override
    public DataType[] getDenseData(Class<DataType> dataTypeClass) {
        return this.denseData;
    }
}
