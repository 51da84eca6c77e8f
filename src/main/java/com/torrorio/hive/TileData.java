/*
 * Supplies one value per location for a Tile and builds batch lookups on the single-location
 * getData. The batches cover an array of locations, the cells covering an area, or every cell
 * center in the tile's row order.
 */
package com.torrorio.hive;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public abstract class TileData<T> implements Iterable<T> {

    public abstract Tile getTile();

    public abstract T getData(Location location);

    public List<T> getData(Location[] locations) {
        int length = locations.length;
        ArrayList<T> result = new ArrayList<>(length);
        for (int i = 0; i < length; ++i) {
            result.add(getData(locations[i]));
        }
        return result;
    }

    public List<T> getData(Area area) {
        Tile.CellCenterLocationsIterator cellCenterLocationsIterator =
                new Tile.CellCenterLocationsIterator(getTile(), area);
        List<T> result = new ArrayList<>(cellCenterLocationsIterator.size());
        while (cellCenterLocationsIterator.hasNext()) {
            Location location = cellCenterLocationsIterator.next();
            result.add(getData(location));
        }
        return result;
    }

    public abstract List<T> getAllData();

    public T[] getDenseData(Class<T> classInfo) {
        List<T> data = getData(getTile().getCellCenterLocations());
        // Array.newInstance makes a real T[] of the given class, since Java cannot create a
        // generic array directly.
        T[] dataArray = (T[]) Array.newInstance(classInfo, data.size());
        return data.toArray(dataArray);
    }
}
