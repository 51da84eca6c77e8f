/*
 * Reads and writes one elevation cell as a FlatBuffers table with five fields: x and y as unsigned
 * 32-bit ints, classification as an unsigned byte, and ground and landCover as floats. Each reader
 * looks up its field in the table's vtable and returns the field's default when the field is
 * absent. The builder methods must run between startObject and endObject on one FlatBufferBuilder.
 */
package com.torrorio.android.torrorio.data.elevation;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class HiveElevationCell extends Table {
    public static HiveElevationCell getRootAsHiveElevationCell(ByteBuffer _bb) { return getRootAsHiveElevationCell(_bb, new HiveElevationCell()); }
    /**
     * Sets little-endian order on the buffer and follows the root offset stored at its current
     * position.
     */
    public static HiveElevationCell getRootAsHiveElevationCell(ByteBuffer _bb, HiveElevationCell obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__init(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public HiveElevationCell __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; return this; }

    /**
     * The mask keeps the value unsigned, so stored bits 0xFFFFFFFF read as 4294967295 rather than
     * -1.
     */
    public long x() { int o = __offset(4); return o != 0 ? (long)bb.getInt(bb_pos + o) & 0xFFFFFFFFL : 0L; }
    public long y() { int o = __offset(6); return o != 0 ? (long)bb.getInt(bb_pos + o) & 0xFFFFFFFFL : 0L; }
    /**
     * An absent field reads as 100; the mask maps a stored byte 0xC8 to 200, not -56.
     */
    public int classification() { int o = __offset(8); return o != 0 ? bb.get(bb_pos + o) & 0xFF : 100; }
    public float ground() { int o = __offset(10); return o != 0 ? bb.getFloat(bb_pos + o) : 0.0f; }
    public float landCover() { int o = __offset(12); return o != 0 ? bb.getFloat(bb_pos + o) : 0.0f; }

    public static int createHiveElevationCell(FlatBufferBuilder builder,
                                              long x,
                                              long y,
                                              int classification,
                                              float ground,
                                              float landCover) {
        // The four-byte fields are added before the one-byte classification, which keeps alignment
        // padding small.
        builder.startObject(5);
        HiveElevationCell.addLandCover(builder, landCover);
        HiveElevationCell.addGround(builder, ground);
        HiveElevationCell.addY(builder, y);
        HiveElevationCell.addX(builder, x);
        HiveElevationCell.addClassification(builder, classification);
        return HiveElevationCell.endHiveElevationCell(builder);
    }

    public static void startHiveElevationCell(FlatBufferBuilder builder) { builder.startObject(5); }
    /**
     * FlatBufferBuilder omits a value equal to the given default unless defaults are forced, and
     * readers then return the same default.
     */
    public static void addX(FlatBufferBuilder builder, long x) { builder.addInt(0, (int)x, (int)0L); }
    public static void addY(FlatBufferBuilder builder, long y) { builder.addInt(1, (int)y, (int)0L); }
    public static void addClassification(FlatBufferBuilder builder, int classification) { builder.addByte(2, (byte)classification, (byte)100); }
    public static void addGround(FlatBufferBuilder builder, float ground) { builder.addFloat(3, ground, 0.0); }
    public static void addLandCover(FlatBufferBuilder builder, float landCover) { builder.addFloat(4, landCover, 0.0); }
    public static int endHiveElevationCell(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
};
