package com.torrorio.android.torrorio.data.elevation;

import com.torrorio.hive.api.nano.Elevation;

/**
 * A class to store elevation for a single tile.
 */
public class HMElevationTileStore {

    private final static String TAG = "HMElevationTileStore";

    /**
     * A tile is 256x256 cells. Tile x covers cells 256*x to 256*x+255, so tileX 3 covers
     * 768..1023.
     */
    private static int CELL_COUNT = 256;
    private float[] grounds;
    private float[] landCovers;
    private int[] classifications;

    private int[] xRange = new int[2];
    private int[] yRange = new int[2];
    private int tileX;
    private int tileY;
    /**
     * An empty store allocates no arrays.
     */
    private boolean empty;

    /**
     * Constructs an elevation store for the given tile. An empty store holds no cell data.
     */
    public HMElevationTileStore(int tileX, int tileY, boolean empty) {

        this.tileX = tileX;
        this.tileY = tileY;
        xRange[0] = CELL_COUNT * tileX;
        xRange[1] = xRange[0] + CELL_COUNT - 1;
        yRange[0] = CELL_COUNT * tileY;
        yRange[1] = yRange[0] + CELL_COUNT - 1;
        this.empty = empty;
        if (!empty) {
            classifications = new int[CELL_COUNT * CELL_COUNT];
            grounds = new float[CELL_COUNT * CELL_COUNT];
            landCovers = new float[CELL_COUNT * CELL_COUNT];
        }
    }

    /**
     * Must not be called on an empty store, since it has no arrays. Coordinates outside the tile
     * are ignored.
     */
    public void store(int x, int y, float ground, float landCover, int classification) {
        if (isInTile(x, y)) {
            int cellX = x - xRange[0];
            int cellY = y - yRange[0];
            // The index is x-major. Cell (769, 1025) in tile (3, 4) gives cellX 1 and cellY 1, so
            // the index is 1*256+1 = 257.
            int index = cellX * CELL_COUNT + cellY;
            grounds[index] = ground;
            landCovers[index] = landCover;
            classifications[index] = classification;
        }
    }


    /**
     * Copies the elevation data for the given cell coordinates. It returns
     * false if the cell doesn't belong to the tile.
     *
     * @return true if required cell belongs to the tile, false otherwise
     */
    public boolean populateElevation(Elevation elevation, int cellX, int cellY) {

        boolean result = false;
        if (isInTile(cellX, cellY)) {
            // An empty store still returns true but leaves the elevation unchanged.
            if (!empty) {
                int x = cellX - xRange[0];
                int y = cellY - yRange[0];
                int index = x * CELL_COUNT + y;
                elevation.ground = grounds[index];
                elevation.cover = landCovers[index];
                elevation.classification = classifications[index];
            }
            result = true;
        }
        return result;
    }


    public boolean isInTile(int cellX, int cellY) {

        return cellX >= xRange[0] && cellX <= xRange[1] && cellY >= yRange[0] && cellY <= yRange[1];
    }

    public int getTileX() {

        return tileX;
    }

    public int getTileY() {

        return tileY;
    }

}
