/*
 * Converts waypoint cell tile data to and from the WaypointCellTileData protobuf. Writing packs
 * every cell into one message. Reading drops cells with no waypoints, gives each kept cell the
 * location of its first waypoint, and yields a SparseTileData.
 */
package com.torrorio.android.torrorio.data.waypoint;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.torrorio.android.torrorio.data.nano.Waypoint;
import com.torrorio.android.torrorio.data.nano.WaypointCell;
import com.torrorio.android.torrorio.data.nano.WaypointCellTileData;
import com.torrorio.hive.Location;
import com.torrorio.hive.SparseTileData;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.cache.TileDataSerializer;

import java.io.IOException;
import java.util.List;

public class WaypointCellTileDataSerializer implements TileDataSerializer<WaypointCell> {

    @Override
    public byte[] serialize(TileData<WaypointCell> tileData) {
        WaypointCellTileData waypointCellTileData = new WaypointCellTileData();

        List<WaypointCell> waypointCells = tileData.getAllData();
        waypointCellTileData.waypointCells = waypointCells.toArray(new WaypointCell[waypointCells.size()]);

        // The buffer is sized exactly to the message's computed size, so writeTo fills it
        // completely, and an IOException is rethrown unchecked.
        byte[] serialized = new byte[waypointCellTileData.getSerializedSize()];
        CodedOutputByteBufferNano output = CodedOutputByteBufferNano.newInstance(serialized);
        try {
            waypointCellTileData.writeTo(output);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return serialized;
    }

    @Override
    public TileData<WaypointCell> deserialize(Tile tile, byte[] serialized) {
        WaypointCellTileData waypointCellTileData;

        try {
            // Malformed bytes surface as a RuntimeException wrapping the parse error.
            waypointCellTileData = WaypointCellTileData.parseFrom(serialized);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        TileData<WaypointCell> deserialized;
        // A null parse result is passed through as a null return value.
        if (waypointCellTileData == null) {
            deserialized = null;
        } else {
            // For example, cells holding 0, 4 and 0 waypoints give numNonEmpty = 1.
            int numNonEmpty = 0;
            for (WaypointCell cell : waypointCellTileData.waypointCells) {
                if (cell.waypoints.length > 0) {
                    numNonEmpty++;
                }
            }

            WaypointCell[] cells;
            // When no cell is empty, the parsed array is reused directly. Otherwise a compacted
            // array is allocated, so in the example cells becomes {cell1}.
            if (waypointCellTileData.waypointCells.length == numNonEmpty) {
                cells = waypointCellTileData.waypointCells;
            } else {
                cells = new WaypointCell[numNonEmpty];
            }
            
            Location[] cellLocations = new Location[numNonEmpty];

            int i = 0;
            for (WaypointCell waypointCell : waypointCellTileData.waypointCells) {
                if (waypointCell.waypoints.length > 0) {
                    cells[i] = waypointCell;

                    // A cell's location comes from its first waypoint, which is why empty cells
                    // must be skipped here.
                    Waypoint w = waypointCell.waypoints[0];
                    cellLocations[i] = new Location(w.location.latitude, w.location.longitude);

                    i++;
                }
            }

            deserialized = new SparseTileData<>(tile, cells, cellLocations);
        }

        return deserialized;
    }

}
