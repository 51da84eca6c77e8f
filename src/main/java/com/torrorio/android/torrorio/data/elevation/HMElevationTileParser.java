/*
 * Decodes downloaded tile bytes into an HMElevationTileStore for tile x/y. Two FlatBuffers layouts
 * are handled: parse reads ElevationCellTile and parseHive reads HiveElevationCellTile. Each
 * method checks the buffer's file identifier, walks every cell, raises cover to at least ground
 * and stores it. A wrong identifier or any exception is reported through Application.rollbarError,
 * and the method then returns null, which the caller treats as a failed fetch.
 */
package com.torrorio.android.torrorio.data.elevation;

import com.torrorio.android.torrorio.Application;

import java.nio.ByteBuffer;

public class HMElevationTileParser {

    public HMElevationTileStore parse(byte[] data, final int tileX, final int tileY) {

        ByteBuffer buffer = ByteBuffer.wrap(data);
        if (ElevationCellTile.ElevationCellTileBufferHasIdentifier(buffer)) {
            try {
                HMElevationTileStore store = new HMElevationTileStore(tileX, tileY, false);

                ElevationCellTile elevationCellTile = ElevationCellTile.getRootAsElevationCellTile(buffer);
                int cellsSize = elevationCellTile.cellsLength();
                // One cell object is reinitialized for each index instead of allocating one per
                // cell.
                ElevationCell reusableCell = new ElevationCell();
                for (int i = 0; i < cellsSize; i++) {
                    ElevationCell cell = elevationCellTile.cells(reusableCell, i);
                    int classification = cell.classification();
                    float ground = cell.ground();
                    long x = cell.x();
                    long y = cell.y();
                    // Only the first land cover entry of the cell is used.
                    float cover = cell.landCover(0);
                    // Cover is never below ground; for example, ground 120.5 with cover 118 stores
                    // 120.5 for both.
                    if (cover < ground) {
                        cover = ground;
                    }

                    // X and y are unsigned 32-bit values narrowed to int; the store ignores any
                    // cell outside this tile's range, including values that wrap to negative.
                    store.store((int) x, (int) y,
                            ground, cover, classification);
                }

                return store;

            } catch (Exception ex) {
                // Any exception while reading cells discards the store built so far and returns
                // null.
                Application.rollbarError("HMElevation", "Elevation file parsing fail: "
                        + tileX + ", " + tileY + "\n\n\n" + ex);
            }

        } else {
            Application.rollbarError("HMElevation", "Wrong file schema: " + tileX + ", " + tileY);
        }

        return null;
    }

    public HMElevationTileStore parseHive(byte[] data, final int tileX, final int tileY) {

        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Checks for the identifier that finishHiveElevationCellTileBuffer writes.
        if (HiveElevationCellTile.HiveElevationCellTileBufferHasIdentifier(buffer)) {
            try {
                HMElevationTileStore store = new HMElevationTileStore(tileX, tileY, false);

                HiveElevationCellTile elevationCellTile = HiveElevationCellTile.getRootAsHiveElevationCellTile(buffer);
                int cellsSize = elevationCellTile.cellsLength();
                HiveElevationCell reusableCell = new HiveElevationCell();
                for (int i = 0; i < cellsSize; i++) {
                    HiveElevationCell cell = elevationCellTile.cells(reusableCell, i);
                    int classification = cell.classification();
                    float ground = cell.ground();
                    long x = cell.x();
                    long y = cell.y();
                    // Unlike parse, the hive layout has one land cover value per cell, not a
                    // vector.
                    float cover = cell.landCover();
                    if (cover < ground) {
                        cover = ground;
                    }

                    store.store((int) x, (int) y,
                            ground, cover, classification);
                }

                return store;

            } catch (Exception ex) {
                Application.rollbarError("HMElevation", "Elevation file parsing fail: "
                        + tileX + ", " + tileY + "\n\n\n" + ex);
            }

        } else {
            Application.rollbarError("HMElevation", "Wrong file schema: " + tileX + ", " + tileY);
        }

        return null;
    }
}
