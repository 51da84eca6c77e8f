/*
 * FlatBuffers root table for a tile of elevation cells: a metadata table plus a vector of
 * ElevationCell tables, with the file identifier "ect0". Readers start at
 * getRootAsElevationCellTile and reach each cell through cells(j), for j below cellsLength.
 * Writers build the metadata and each cell first, collect the cell offsets with createCellsVector,
 * call createElevationCellTile, and finish with finishElevationCellTileBuffer so the root offset
 * and identifier are written.
 */
package com.torrorio.android.torrorio.data.elevation;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ElevationCellTile extends Table {
  public static ElevationCellTile getRootAsElevationCellTile(ByteBuffer _bb) { return getRootAsElevationCellTile(_bb, new ElevationCellTile()); }
  public static ElevationCellTile getRootAsElevationCellTile(ByteBuffer _bb, ElevationCellTile obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return obj.__init(_bb.getInt(_bb.position()) + _bb.position(), _bb); }
  /**
   * Checks the 4-byte identifier that follows the root offset, which only a buffer finished by
   * finishElevationCellTileBuffer carries.
   */
  public static boolean ElevationCellTileBufferHasIdentifier(ByteBuffer _bb) { return __has_identifier(_bb, "ect0"); }
  public ElevationCellTile __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; return this; }

  public TileMetadata metadata() { return metadata(new TileMetadata()); }
  /**
   * __indirect follows the stored offset to the metadata table; passing in an existing obj lets a
   * caller reuse one reader instead of allocating a new one.
   */
  public TileMetadata metadata(TileMetadata obj) { int o = __offset(4); return o != 0 ? obj.__init(__indirect(o + bb_pos), bb) : null; }
  public ElevationCell cells(int j) { return cells(new ElevationCell(), j); }
  /**
   * The cells vector holds offsets, so element j is reached by indirection from the vector start
   * plus j*4; the result is null when the tile has no cells field.
   */
  public ElevationCell cells(ElevationCell obj, int j) { int o = __offset(6); return o != 0 ? obj.__init(__indirect(__vector(o) + j * 4), bb) : null; }
  public int cellsLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }

  public static int createElevationCellTile(FlatBufferBuilder builder,
      int metadataOffset,
      int cellsOffset) {
    // metadataOffset and cellsOffset must already exist in this builder, because a table cannot be
    // open while they are built.
    builder.startObject(2);
    ElevationCellTile.addCells(builder, cellsOffset);
    ElevationCellTile.addMetadata(builder, metadataOffset);
    return ElevationCellTile.endElevationCellTile(builder);
  }

  public static void startElevationCellTile(FlatBufferBuilder builder) { builder.startObject(2); }
  public static void addMetadata(FlatBufferBuilder builder, int metadataOffset) { builder.addOffset(0, metadataOffset, 0); }
  public static void addCells(FlatBufferBuilder builder, int cellsOffset) { builder.addOffset(1, cellsOffset, 0); }
  /**
   * Offsets are added last-to-first so cell 0 reads back at index 0.
   */
  public static int createCellsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startCellsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static int endElevationCellTile(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
  /**
   * Writes the root offset and "ect0"; without this step getRootAsElevationCellTile and the
   * identifier check cannot find the table.
   */
  public static void finishElevationCellTileBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset, "ect0"); }
};
