/*
 * Converts building-cell tile data to and from the bytes of a BuildingCellTileData nano protobuf
 * message. serialize packs every cell returned by getAllData into the message and writes it into a
 * byte array of exact size. deserialize parses those bytes, drops cells that hold no buildings,
 * gives each remaining cell the coordinate of its first building, and returns the cells and
 * locations as SparseTileData for the given tile.
 */
package com.torrorio.android.torrorio.data.building;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.torrorio.android.torrorio.data.nano.Building;
import com.torrorio.android.torrorio.data.nano.BuildingCell;
import com.torrorio.android.torrorio.data.nano.BuildingCellTileData;
import com.torrorio.hive.Location;
import com.torrorio.hive.SparseTileData;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.cache.TileDataSerializer;

import java.io.IOException;
import java.util.List;

public class BuildingCellTileDataSerializer implements TileDataSerializer<BuildingCell> {

    @Override
    public byte[] serialize(TileData<BuildingCell> tileData) {
        BuildingCellTileData tileDataProto = new BuildingCellTileData();

        List<BuildingCell> tileCells = tileData.getAllData();
        tileDataProto.buildingCells = tileCells.toArray(new BuildingCell[tileCells.size()]);

        // The array is sized from getSerializedSize, so writeTo fills it exactly with no trailing
        // bytes.
        byte[] result = new byte[tileDataProto.getSerializedSize()];
        CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(result);
        try {
            tileDataProto.writeTo(out);
        } catch (IOException e) {
            // An IOException is rethrown unchecked, so callers of serialize never see a checked
            // exception.
            throw new RuntimeException(e);
        }
        return result;
    }

    @Override
    public TileData<BuildingCell> deserialize(Tile tile, byte[] bytes) {
        BuildingCellTileData tileDataProto = null;

        try {
            tileDataProto = BuildingCellTileData.parseFrom(bytes);
        } catch (IOException e) {
            // Malformed bytes surface as a RuntimeException rather than a null result.
            throw new RuntimeException(e);
        }

        if (tileDataProto == null) {
            return null;
        }

        // Only non-empty cells are included in the resulting TileData; empty cells are filtered out.
        int nonEmptyCellCount = 0;
        for (BuildingCell buildingCell : tileDataProto.buildingCells) {
            if (buildingCell.buildings.length > 0) {
                nonEmptyCellCount++;
            }
        }

        // The parsed array is reused only when no cell was dropped. Example: 5 cells, all with
        // buildings, reuse the same array; 5 cells with 2 empty give a new array of 3, filled in
        // the loop below.
        BuildingCell[] data = (tileDataProto.buildingCells.length == nonEmptyCellCount) ?
                tileDataProto.buildingCells : new BuildingCell[nonEmptyCellCount];
        // locations runs parallel to data: entry k is the position of cell k.
        Location[] locations = new Location[nonEmptyCellCount];
        int curNonEmptyCellIdx = 0;
        for (BuildingCell buildingCell : tileDataProto.buildingCells) {
            if (buildingCell.buildings.length > 0) {
                data[curNonEmptyCellIdx] = buildingCell;

                // Use the location of the first building in the cell as the location for the cell.
                Building firstBuilding = buildingCell.buildings[0];
                // The cell's position depends on which building comes first in it, so reordering
                // buildings within a cell moves the cell.
                locations[curNonEmptyCellIdx] = new Location(firstBuilding.location.latitude, firstBuilding.location.longitude);

                curNonEmptyCellIdx++;
            }
        }

        // Empty cells are absent here, so a tile whose cells were all empty yields SparseTileData
        // with zero entries.
        return new SparseTileData<>(tile, data, locations);
    }
}
