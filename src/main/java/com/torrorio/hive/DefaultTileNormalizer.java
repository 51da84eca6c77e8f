/*
 * Snaps a tile onto a fixed grid anchored at a shared origin and returns every grid square the
 * tile overlaps. Squares are cellsPerSide cells on a side at the tile's own resolution, so nearby
 * tiles of one resolution yield areas with the same origin and matching offsets.
 */
package com.torrorio.hive;

public class DefaultTileNormalizer implements TileNormalizer {
    private final Location origin;
    private final int cellsPerSide;

    public DefaultTileNormalizer(Location origin) {
        this(origin, 32);
    }

    public DefaultTileNormalizer(Location origin, int cellsPerSide) {
        this.origin = origin;
        this.cellsPerSide = cellsPerSide;
    }

    @Override
    public Tile[] getNormalizedTiles(Tile tile) {
        double normalizedLength = tile.getResolutionInMeters() * this.cellsPerSide;

        double horizontalDelta = tile.getArea().getHorizontalDeltaInMetersFromLocation(this.origin);
        // Example with 1.8 m resolution and 32 cells: squares are 57.6 m, and a tile spanning 100
        // to 150 m east of the origin gets start index 1 and end index ceil(150/57.6)-1 = 2, two
        // columns.
        int horizontalTileStartIndex = (int) Math.floor(horizontalDelta / normalizedLength);
        int horizontalTileEndIndex = (int) Math.ceil((tile.getArea().getLength() + horizontalDelta) / normalizedLength) - 1;
        int horizontalTileLength = horizontalTileEndIndex - horizontalTileStartIndex + 1;

        double verticalDelta = tile.getArea().getVerticalDeltaInMetersFromLocation(this.origin);
        int verticalTileStartIndex = (int) Math.floor(verticalDelta / normalizedLength);
        int verticalTileEndIndex = (int) Math.ceil((tile.getArea().getLength() + verticalDelta) / normalizedLength) - 1;
        int verticalTileLength = verticalTileEndIndex - verticalTileStartIndex + 1;

        Tile[] normalizedTiles = new Tile[horizontalTileLength * verticalTileLength];

        // Results are stored row by row from the southern row, x running east.
        for (int y = 0; y < verticalTileLength; y++) {
            for (int x = 0; x < horizontalTileLength; x++) {
                Area area = new Area(this.origin, normalizedLength, (x + horizontalTileStartIndex) * normalizedLength, (y + verticalTileStartIndex) * normalizedLength);
                normalizedTiles[y * horizontalTileLength + x] = new Tile(area, tile.getResolutionInMeters());
            }
        }

        return normalizedTiles;
    }
}
