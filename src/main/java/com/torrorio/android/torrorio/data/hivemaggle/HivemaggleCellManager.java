/*
 * Builds a fixed 9 by 14 grid of HivemaggleCell objects stepped out from a fixed northwest origin,
 * once for the process, and shares it through a singleton. Cells are stored row-major and named by
 * column letter and row number. getCellCenteredAtLocation builds a separate one-off cell of the
 * same size around any point.
 */
package com.torrorio.android.torrorio.data.hivemaggle;

import com.torrorio.hive.Location;

public class HivemaggleCellManager {

    /**
     * Width is the per-column offset passed as the first argument of getLocationWithOffset, and
     * height is the per-row offset passed as the second, in whatever units that method uses.
     */
    private static final int NUM_ROWS = 9;
    private static final int NUM_COLUMNS = 14;
    private static final double CELL_WIDTH = 1000;
    private static final double CELL_HEIGHT = 1342;


    /**
     * This is created eagerly when the class loads, so the whole grid is built before getInstance
     * first returns.
     */
    private static final HivemaggleCellManager instance = new HivemaggleCellManager();

    public static HivemaggleCellManager getInstance() {
        return instance;
    }

    private final HivemaggleCell[] cells;

    private HivemaggleCellManager() {
        cells = new HivemaggleCell[NUM_ROWS * NUM_COLUMNS];

        // Origin of HiveMaggle grid
        Location northwestCorner = new Location(37.812293, -122.515);
        for (int i = 0; i < NUM_ROWS; i++) {
            for (int j = 0; j < NUM_COLUMNS; j++) {

                // Rows are labeled from north to south with numbers
                // starting with 1.
                Location cellSouthwestCorner = northwestCorner
                        .getLocationWithOffset(
                                CELL_WIDTH * j,
                                -CELL_HEIGHT * (i + 1));
                Location cellNortheastCorner = northwestCorner
                        .getLocationWithOffset(
                                CELL_WIDTH * (j + 1),
                                -CELL_HEIGHT * i);

                // Columns are labeled from west to east with letters
                // starting with A
                String cellId = "" + ((char)('A' + j)) + (i + 1);

                // The index is row-major: "C2" (i=1, j=2) lands at 1*14+2 = 16.
                cells[i * NUM_COLUMNS + j] = new HivemaggleCell(cellId, cellSouthwestCorner, cellNortheastCorner);
            }
        }

    }

    /**
     * Returns the singleton's own array, so a caller that writes into it changes the grid that
     * every other caller sees.
     */
    public HivemaggleCell[] getCells() {
        return cells;
    }

    /**
     * Starts from the northwest corner, half a width west and half a height north of the given
     * center. It then steps a full height south for the southwest corner and a full width east for
     * the northeast corner. The cell is not aligned to the grid, its identifier is always "A1",
     * and the result is a one-element array.
     */
    public HivemaggleCell[] getCellCenteredAtLocation(Location cellCenter) {
        Location cellSouthwestCorner = cellCenter
                .getLocationWithOffset(-CELL_WIDTH / 2, CELL_HEIGHT / 2)
                .getLocationWithOffset(0, -CELL_HEIGHT);
        Location cellNortheastCorner = cellCenter
                .getLocationWithOffset(-CELL_WIDTH / 2, CELL_HEIGHT / 2)
                .getLocationWithOffset(CELL_WIDTH, 0);

        return new HivemaggleCell[]{
                new HivemaggleCell(
                        "" + 'A' + 1,
                        cellSouthwestCorner,
                        cellNortheastCorner
                )
        };
    }

}
