/*
 * Converts elevation tile data to bytes and back by copying the tile's elevation array into an
 * ElevationTileData message; deserialize pairs the parsed array with the given tile in a
 * HardTileData.
 */
package com.torrorio.hive.cache;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.torrorio.hive.HardTileData;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.api.nano.Elevation;
import com.torrorio.hive.serialization.nano.ElevationTileData;

import java.io.IOException;

public class ElevationTileDataSerializer implements TileDataSerializer<Elevation> {

  @Override
  public byte[] serialize(TileData<Elevation> tileData) {
    ElevationTileData objectToWrite = new ElevationTileData();
    objectToWrite.elevations = tileData.getDenseData(Elevation.class);

    // The buffer is sized from the message's computed size, so writeTo fills it exactly; checked
    // IOExceptions are rethrown unchecked.
    byte[] serializedObject = new byte[objectToWrite.getSerializedSize()];

    CodedOutputByteBufferNano output = CodedOutputByteBufferNano.newInstance(serializedObject);
    try {
      objectToWrite.writeTo(output);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return serializedObject;
  }

  @Override
  public TileData<Elevation> deserialize(Tile tile, byte[] serializedBytes) {

    ElevationTileData objectToWrite;
    try {
      // Empty input parses to a message whose elevations array is empty, not null.
      objectToWrite = ElevationTileData.parseFrom(serializedBytes);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return objectToWrite != null ? new HardTileData<>(tile, objectToWrite.elevations) : null;
  }
}
