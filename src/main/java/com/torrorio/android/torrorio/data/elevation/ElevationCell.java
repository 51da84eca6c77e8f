/*
 * FlatBuffers table for one elevation cell, read straight from a ByteBuffer without copying and
 * built with a FlatBufferBuilder. The readers look up each field by its vtable slot (4, 6, 8 and
 * so on) and return the field's default, zero or null, when the slot is absent. Fields are x and y
 * as unsigned 32-bit values, ground, a float vector landCover, a byte classification, a string
 * vector buildingIds and noise. To build one, first create the landCover and buildingIds vectors
 * and their strings, then call createElevationCell, or call startElevationCell, the add methods
 * and endElevationCell. The vectors must be made before the table is started, because a
 * FlatBufferBuilder cannot nest objects.
 */
package com.torrorio.android.torrorio.data.elevation;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ElevationCell extends Table {
  public static ElevationCell getRootAsElevationCell(ByteBuffer _bb) { return getRootAsElevationCell(_bb, new ElevationCell()); }
  /**
   * Forces little-endian order, then reads the root table offset stored at the buffer's current
   * position and adds that position to it.
   */
  public static ElevationCell getRootAsElevationCell(ByteBuffer _bb, ElevationCell obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return obj.__init(_bb.getInt(_bb.position()) + _bb.position(), _bb); }
  public ElevationCell __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; return this; }

  /**
   * x is stored as a 32-bit int and widened with a mask to read it as unsigned. Example: a stored
   * -1 reads back as 4294967295.
   */
  public long x() { int o = __offset(4); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public long y() { int o = __offset(6); return o != 0 ? (long)bb.getInt(o + bb_pos) & 0xFFFFFFFFL : 0L; }
  public float ground() { int o = __offset(8); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }
  /**
   * Element j sits at j*4 bytes from the vector start; callers keep j below landCoverLength.
   */
  public float landCover(int j) { int o = __offset(10); return o != 0 ? bb.getFloat(__vector(o) + j * 4) : 0.0f; }
  public int landCoverLength() { int o = __offset(10); return o != 0 ? __vector_len(o) : 0; }
  public ByteBuffer landCoverAsByteBuffer() { return __vector_as_bytebuffer(10, 4); }
  public byte classification() { int o = __offset(12); return o != 0 ? bb.get(o + bb_pos) : 0; }
  /**
   * Each element is an offset to a string; the method returns null when the field is absent.
   */
  public String buildingIds(int j) { int o = __offset(14); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int buildingIdsLength() { int o = __offset(14); return o != 0 ? __vector_len(o) : 0; }
  public float noise() { int o = __offset(16); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }

  public static int createElevationCell(FlatBufferBuilder builder,
      long x,
      long y,
      float ground,
      int landCoverOffset,
      byte classification,
      int buildingIdsOffset,
      float noise) {
    // Seven slots, one for each field from x (slot 0) to noise (slot 6).
    builder.startObject(7);
    // The fields are added 4-byte ones first and the 1-byte classification last, which keeps
    // padding small; the slot indices, not this order, decide which field each value fills.
    ElevationCell.addNoise(builder, noise);
    ElevationCell.addBuildingIds(builder, buildingIdsOffset);
    ElevationCell.addLandCover(builder, landCoverOffset);
    ElevationCell.addGround(builder, ground);
    ElevationCell.addY(builder, y);
    ElevationCell.addX(builder, x);
    ElevationCell.addClassification(builder, classification);
    return ElevationCell.endElevationCell(builder);
  }

  public static void startElevationCell(FlatBufferBuilder builder) { builder.startObject(7); }
  /**
   * The long is cut to 32 bits. Because the default is 0, a zero x is left out of the buffer and
   * reads back as 0 through the default.
   */
  public static void addX(FlatBufferBuilder builder, long x) { builder.addInt(0, (int)x, (int)0L); }
  public static void addY(FlatBufferBuilder builder, long y) { builder.addInt(1, (int)y, (int)0L); }
  public static void addGround(FlatBufferBuilder builder, float ground) { builder.addFloat(2, ground, 0.0); }
  public static void addLandCover(FlatBufferBuilder builder, int landCoverOffset) { builder.addOffset(3, landCoverOffset, 0); }
  /**
   * Elements are added last-to-first because FlatBufferBuilder writes from the back of its buffer,
   * so the finished vector reads in the original order.
   */
  public static int createLandCoverVector(FlatBufferBuilder builder, float[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addFloat(data[i]); return builder.endVector(); }
  public static void startLandCoverVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addClassification(FlatBufferBuilder builder, byte classification) { builder.addByte(4, classification, 0); }
  public static void addBuildingIds(FlatBufferBuilder builder, int buildingIdsOffset) { builder.addOffset(5, buildingIdsOffset, 0); }
  /**
   * data holds offsets of strings already created in the same builder, not the ids themselves.
   */
  public static int createBuildingIdsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startBuildingIdsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addNoise(FlatBufferBuilder builder, float noise) { builder.addFloat(6, noise, 0.0); }
  public static int endElevationCell(FlatBufferBuilder builder) {
    // endObject writes the vtable and returns the table's offset, used as a vector element or a
    // root.
    int o = builder.endObject();
    return o;
  }
};
