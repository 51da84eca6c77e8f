/*
 * Presents a tile-shaped view of an arbitrary area stitched from several backing tile datas of one
 * resolution, such as the grid tiles a normalizer produced. Point lookups ask each backing tile in
 * array order and return the first non-null value. Iteration walks backing tiles in order and,
 * within each, the cell centres a Tile.CellCenterLocationsIterator yields for that backing tile
 * and this view's area, reading each value from that backing tile.
 */
package com.torrorio.hive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SoftTileData<DataType> extends TileData<DataType> {
    /**
     * Keeps hasNext one step ahead: after each next it moves on to the next backing tile whose
     * location iterator still has elements, skipping backing tiles that yield none.
     */
    private static class DataIterator<DataType> implements Iterator<DataType> {
        private final SoftTileData<DataType> tileData;
        private int backingTileDataIndex;
        private TileData<DataType> currentBackingTileData;
        private Iterator<Location> currentBackingDataLocationsIterator;
        boolean hasNext;

        public DataIterator(SoftTileData<DataType> tileData) {
            this.tileData = tileData;
            // Starts at -1 so the first calculateHasNext moves to backing tile 0.
            this.backingTileDataIndex = -1;

            this.calculateHasNext();
        }

        @Override
        public boolean hasNext() {
            return this.hasNext;
        }

        @Override
        public DataType next() {
            DataType next = this.currentBackingTileData.getData(this.currentBackingDataLocationsIterator.next());

            this.calculateHasNext();

            return next;
        }

        @Override
        public void remove() {
            throw new RuntimeException("remove is not implemented");
        }

        private void calculateHasNext() {
            this.hasNext = true;
            // A null iterator means no backing tile has been opened yet.
            while (this.currentBackingDataLocationsIterator == null || !this.currentBackingDataLocationsIterator.hasNext()) {
                this.backingTileDataIndex++;

                if (this.backingTileDataIndex >= this.tileData.backingTileDatas.length) {
                    this.hasNext = false;
                    break;
                } else {
                    this.currentBackingTileData = this.tileData.backingTileDatas[this.backingTileDataIndex];
                    this.currentBackingDataLocationsIterator = new Tile.CellCenterLocationsIterator(this.currentBackingTileData.getTile(), this.tileData.getTile().getArea());
                }
            }
        }
    }

    private final Tile tile;
    private final TileData<DataType>[] backingTileDatas;

    public SoftTileData(Area area, TileData<DataType>[] backingTileDatas) throws IllegalArgumentException {
        if (backingTileDatas == null || backingTileDatas.length == 0) {
            throw new IllegalArgumentException("backingTileDatas must have at least one element");
        }

        // Resolutions must match exactly as doubles; the view's tile takes the first one, and at
        // least one backing tile is required to read it.
        double resolution = backingTileDatas[0].getTile().getResolutionInMeters();
        for (int i = 1; i < backingTileDatas.length; i++) {
            if (resolution != backingTileDatas[i].getTile().getResolutionInMeters()) {
                throw new IllegalArgumentException("All backing TileDatas must have the same resolution");
            }
        }

        this.tile = new Tile(area, resolution);
        this.backingTileDatas = backingTileDatas;
    }

    @Override
    public Tile getTile() {
        return this.tile;
    }

    @Override
    public DataType getData(Location location) {
        if (!this.tile.getArea().isInside(location)) {
            return null;
        }

        // Overlapping backing tiles resolve by array order.
        for (TileData<DataType> backingTileData : this.backingTileDatas) {
            DataType data = backingTileData.getData(location);
            if (data != null) {
                return data;
            }
        }

        return null;
    }

    @Override
    public List<DataType> getAllData() {
        ArrayList<DataType> allData = new ArrayList<>();
        // Goes through the iterator, so values come in backing-tile order and include whatever
        // nulls the backing tiles return.
        for (DataType data : this) {
            allData.add(data);
        }

        return allData;
    }

    TileData<DataType>[] getBackingTileDatas() {
        return this.backingTileDatas;
    }

    @Override
    public Iterator<DataType> iterator() {
        return new SoftTileData.DataIterator<>(this);
    }
}
