/*
 * Converts place cell tile data to and from the PlaceCellTileData protobuf. Writing packs every
 * cell into one message. Reading drops cells with no places, gives each kept cell the location of
 * its first place, and yields a SparseTileData.
 */
package com.torrorio.android.torrorio.data.place;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.torrorio.android.torrorio.data.nano.Place;
import com.torrorio.android.torrorio.data.nano.PlaceCell;
import com.torrorio.android.torrorio.data.nano.PlaceCellTileData;
import com.torrorio.hive.Location;
import com.torrorio.hive.SparseTileData;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.cache.TileDataSerializer;

import java.io.IOException;
import java.util.List;

public class PlaceCellTileDataSerializer implements TileDataSerializer<PlaceCell> {

    @Override
    public byte[] serialize(TileData<PlaceCell> tileData) {
        PlaceCellTileData placeCellTileData = new PlaceCellTileData();

        List<PlaceCell> placeCells = tileData.getAllData();
        placeCellTileData.placeCells = placeCells.toArray(new PlaceCell[placeCells.size()]);

        // The buffer is sized exactly to the message's computed size, so writeTo fills it
        // completely, and an IOException is rethrown unchecked.
        byte[] serialized = new byte[placeCellTileData.getSerializedSize()];
        CodedOutputByteBufferNano output = CodedOutputByteBufferNano.newInstance(serialized);
        try {
            placeCellTileData.writeTo(output);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return serialized;
    }

    @Override
    public TileData<PlaceCell> deserialize(Tile tile, byte[] serialized) {
        PlaceCellTileData placeCellTileData;

        try {
            // Malformed bytes surface as a RuntimeException wrapping the parse error.
            placeCellTileData = PlaceCellTileData.parseFrom(serialized);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        TileData<PlaceCell> deserialized;
        if (placeCellTileData == null) {
            deserialized = null;
        } else {
            // For example, cells holding 2, 0 and 1 places give numNonEmpty = 2.
            int numNonEmpty = 0;
            for (PlaceCell cell : placeCellTileData.placeCells) {
                if (cell.places.length > 0) {
                    numNonEmpty++;
                }
            }

            PlaceCell[] cells;
            // When no cell is empty, the parsed array is reused as is. Otherwise a compacted array
            // is allocated, so in the example cells becomes {cell0, cell2}.
            if (placeCellTileData.placeCells.length == numNonEmpty) {
                cells = placeCellTileData.placeCells;
            } else {
                cells = new PlaceCell[numNonEmpty];
            }
            
            Location[] cellLocations = new Location[numNonEmpty];

            int i = 0;
            for (PlaceCell placeCell : placeCellTileData.placeCells) {
                if (placeCell.places.length > 0) {
                    cells[i] = placeCell;

                    // A cell's location comes from its first place, which is why empty cells must
                    // be skipped here.
                    Place p = placeCell.places[0];
                    cellLocations[i] = new Location(p.location.latitude, p.location.longitude);

                    i++;
                }
            }

            deserialized = new SparseTileData<>(tile, cells, cellLocations);
        }

        return deserialized;
    }

}
