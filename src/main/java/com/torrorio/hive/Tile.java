/*
 * Splits an area into a grid of cells whose side equals the resolution, using one length for both
 * axes, and answers which cell holds a location and where cell centers lie. Center locations come
 * from the nested iterator, which walks a rectangle of cell indices row by row with the horizontal
 * index changing fastest; getCellCenterLocations and TileData both rely on it. Equality, hashing
 * and the string descriptor see the resolution only to three decimals, through the scaled value
 * fixed in the constructor.
 */
package com.torrorio.hive;

import java.util.Iterator;

public class Tile {

    // Number of decimal digits of the resolution kept for comparisons.
    private static final int PRECISION = 3;
    // The area that ths tile refers to.
    private final Area area;
    // The resolution in meters for this tile.
    private final double resolutionInMeters;
    // The resolution scaled by 10^PRECISION and truncated, used for equality and hashing.
    private final long preciseResolutionInMeters;

    public Tile(Area area, double resolutionInMeters) {
        this.area = area;
        this.resolutionInMeters = resolutionInMeters;

        // Scales by 1000 and truncates toward zero: 0.5 m becomes 500, and 1.0004 m becomes 1000,
        // the same as 1.0 m.
        double precisionScale = Math.pow(10, PRECISION);
        this.preciseResolutionInMeters = (long)(resolutionInMeters * precisionScale);
    }

    public Area getArea() {
        return area;
    }

    public double getResolutionInMeters() {
        return resolutionInMeters;
    }

    /**
     * Rounds up so a partial cell at the far edge still counts: 100 m at 30 m resolution gives
     * ceil(3.33) = 4.
     */
    public int getAreaLengthInCells() {
        return (int)Math.ceil(area.getLength() / resolutionInMeters);
    }

    public int getNumberOfCells() {
        int size = getAreaLengthInCells();
        return size * size;
    }

    /**
     * Returns null when either delta the area reports for the location lies outside [0, length).
     * Each index truncates delta over resolution, so at 30 m a horizontal delta of 65 m gives
     * index 2 and a cell offset 60 m past the area's own offset. The cell keeps the area's origin
     * and is one resolution long.
     */
    public Area getCell(Location location) {
        double areaHorizontalDeltaInMeters = this.area.getHorizontalDeltaInMetersToLocation(location);
        double areaLength = this.area.getLength();
        if (areaHorizontalDeltaInMeters < 0
                || areaHorizontalDeltaInMeters >= areaLength) {
            return null;
        }

        double areaVerticalDeltaInMeters = this.area.getVerticalDeltaInMetersToLocation(location);
        if (areaVerticalDeltaInMeters < 0
                || areaVerticalDeltaInMeters >= areaLength) {
            return null;
        }

        int cellHorizontalIndex = (int) (areaHorizontalDeltaInMeters / resolutionInMeters);
        int cellVerticalIndex = (int) (areaVerticalDeltaInMeters / resolutionInMeters);
        return new Area(this.area.getOrigin(), resolutionInMeters, this.area.getHorizontalOffset() + resolutionInMeters * cellHorizontalIndex, this.area.getVerticalOffset() + resolutionInMeters * cellVerticalIndex);
    }

    public Location[] getCellCenterLocations() {
        CellCenterLocationsIterator cellsIterator = new CellCenterLocationsIterator(this, this.area);
        Location[] locations = new Location[cellsIterator.size()];
        int i = 0;
        while (cellsIterator.hasNext()) {
            locations[i++] = cellsIterator.next();
        }
        return locations;
    }

    public Iterator<Location> getCellCenterLocationsIterator() {
        return new CellCenterLocationsIterator(this, this.area);
    }

    public String getUniqueStringDescriptor() {
        return area.getUniqueStringDescriptor() + "_" + preciseResolutionInMeters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tile tile = (Tile) o;

        // Resolutions that agree to three decimals count as equal here.
        if (preciseResolutionInMeters != tile.preciseResolutionInMeters) return false;
        return area.equals(tile.area);
    }

    @Override
    public int hashCode() {
        int result = area.hashCode();
        // XOR of the long's two 32-bit halves, as Long.hashCode does, so tiles that are equal also
        // hash alike.
        result = 31 * result + (int) (preciseResolutionInMeters ^ (preciseResolutionInMeters >>> 32));
        return result;
    }

    static class CellCenterLocationsIterator implements Iterator<Location> {

        private final Tile tile;
        private final int startX, startY, endX, endY;
        private int x, y;

        public CellCenterLocationsIterator(Tile tile, Area area) {
            this.tile = tile;
            int areaLengthInCells = tile.getAreaLengthInCells();
            // The tile's own area covers every cell; any other area gets an index range from its
            // offsets relative to the tile's area.
            if (tile.area.equals(area)) {
                startX = 0;
                startY = 0;
                endX = areaLengthInCells;
                endY = areaLengthInCells;
            } else {
                double horizontalDeltaToArea = tile.area.getHorizontalDeltaInMetersToArea(area);
                double verticalDeltaToArea = tile.area.getVerticalDeltaInMetersToArea(area);

                // Start indices round down and end indices round up so partly covered cells are
                // included, then each is clamped to [0, cells per side]. At 10 m resolution, an
                // area 25 m in and 30 m long gives start 2 and end ceil(5.5) = 6, which covers
                // cells 2 to 5.
                startX = Math.max(0, Math.min(areaLengthInCells, (int) Math.floor(horizontalDeltaToArea / tile.resolutionInMeters)));
                startY = Math.max(0, Math.min(areaLengthInCells, (int) Math.floor(verticalDeltaToArea / tile.resolutionInMeters)));
                endX = Math.max(0, Math.min(areaLengthInCells, (int)Math.ceil((area.getLength() + horizontalDeltaToArea) / tile.resolutionInMeters)));
                endY = Math.max(0, Math.min(areaLengthInCells, (int)Math.ceil((area.getLength() + verticalDeltaToArea) / tile.resolutionInMeters)));
            }

            this.x = startX;
            this.y = startY;
        }

        public int size() {
            return (endX - startX) * (endY - startY);
        }

        @Override
        public boolean hasNext() {
            // The startX check matters: with an empty column range, next would never see x equal
            // endX, so y would never advance.
            return y < endY && startX < endX;
        }

        @Override
        public Location next() {
            // Centers sit half a cell in and are measured from the tile area's offsets, even when
            // iterating a sub-area, so index 2 at 10 m lies 25 m along. next does not check
            // hasNext, so callers must.
            double xDiff = tile.resolutionInMeters * (x + 0.5);
            double yDiff = tile.resolutionInMeters * (y + 0.5);
            Location current = tile.area.getOrigin().getLocationWithOffset(tile.area.getHorizontalOffset() + xDiff, tile.area.getVerticalOffset() + yDiff);
            x += 1;
            if (x == endX) {
                x = startX;
                y += 1;
            }
            return current;
        }

        @Override
        public void remove() {
            throw new RuntimeException("remove is not implemented");
        }
    }
}
