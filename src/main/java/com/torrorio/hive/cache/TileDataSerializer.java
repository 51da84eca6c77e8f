package com.torrorio.hive.cache;

import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;

/**
 * deserialize must read back what serialize wrote, since the disk cache stores one and later
 * decodes it with the other. The tile is passed in again because serialize does not store it.
 */
public interface TileDataSerializer<DataType> {
  /**
   * Serialize a tileData object into byte array.
   *
   * @param tileData The {@link TileData} Object that needs to be serialized.
   * @return The serialized binary data of the tileData.
   */
  byte[] serialize(TileData<DataType> tileData);

  /**
   * Deserialize a byte array from serialized bytes.
   *
   * @param tile The Tile description that is being deserialized.
   * @param serializedBytes The serialized binary data of the tileData.
   * @return The deserialized {@link TileData} object.
   */
  TileData<DataType> deserialize(Tile tile, byte[] serializedBytes);
}
