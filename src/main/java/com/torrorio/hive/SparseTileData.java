/*
 * Stores values only at scattered locations and answers a point lookup with the value of the first
 * stored location lying in the same tile cell as the point.
 */
package com.torrorio.hive;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SparseTileData<DataType> extends TileData<DataType> {
    private final Tile tile;
    private final DataType[] sparseData;
    private final Location[] locations;
    private final int sparseDataLength;

    public SparseTileData(Tile tile, DataType[] sparseData, Location[] locations) {
        this.tile = tile;
        this.sparseData = sparseData;
        this.locations = locations;

        // A null array counts as length zero, so both may be null; the arrays are parallel, with
        // entry i of sparseData sitting at locations[i].
        this.sparseDataLength = this.sparseData == null ? 0 : this.sparseData.length;
        int locationsLength = this.locations == null ? 0 : this.locations.length;

        if (this.sparseDataLength != locationsLength) {
            throw new IllegalArgumentException("sparseData and locations must have the same length");
        }
    }

    @Override
    public Tile getTile() {
        return this.tile;
    }

    @Override
    public DataType getData(Location location) {
        DataType data = null;

        if (this.sparseData != null && this.tile.getArea().isInside(location)) {
            Area cell = this.tile.getCell(location);
            // Linear scan in array order, so when two stored locations share a cell the earlier
            // one wins.
            for (int i = 0; i < this.sparseDataLength; i++) {
                if (cell.isInside(this.locations[i])) {
                    return this.sparseData[i];
                }
            }
        }

        return data;
    }

    @Override
    public List<DataType> getAllData() {
        return this.sparseData == null ? Collections.<DataType>emptyList() : Arrays.asList(this.sparseData);
    }

    @Override
    public Iterator<DataType> iterator() {
        return this.getAllData().iterator();
    }
}
