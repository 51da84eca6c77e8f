/*
 * Reads and writes the root table of a hive elevation tile, which holds one vector of
 * HiveElevationCell tables, and checks or writes the buffer's file identifier. parseHive first
 * checks the identifier, then reads cellsLength and walks cells with one reused cell object. A
 * writer builds the cell tables, then the offset vector, then this table, and finally finishes the
 * buffer.
 */
package com.torrorio.android.torrorio.data.elevation;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class HiveElevationCellTile extends Table {
    public static HiveElevationCellTile getRootAsHiveElevationCellTile(ByteBuffer _bb) { return getRootAsHiveElevationCellTile(_bb, new HiveElevationCellTile()); }
    public static HiveElevationCellTile getRootAsHiveElevationCellTile(ByteBuffer _bb, HiveElevationCellTile obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__init(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    /**
     * Compares the four identifier bytes that follow the root offset.
     */
    public static boolean HiveElevationCellTileBufferHasIdentifier(ByteBuffer _bb) { return __has_identifier(_bb, "het0"); }
    public HiveElevationCellTile __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; return this; }

    public HiveElevationCell cells(int j) { return cells(new HiveElevationCell(), j); }
    /**
     * Each vector element is a four-byte offset resolved through __indirect; the result is null
     * when the table has no cells field.
     */
    public HiveElevationCell cells(HiveElevationCell obj, int j) { int o = __offset(4); return o != 0 ? obj.__init(__indirect(__vector(o) + j * 4), bb) : null; }
    /**
     * Returns 0 when the field is absent, so parseHive's loop doesn't run and it returns a store
     * with no cells filled in.
     */
    public int cellsLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }

    public static int createHiveElevationCellTile(FlatBufferBuilder builder,
                                                  int cellsOffset) {
        builder.startObject(1);
        HiveElevationCellTile.addCells(builder, cellsOffset);
        return HiveElevationCellTile.endHiveElevationCellTile(builder);
    }


    public static void startHiveElevationCellTile(FlatBufferBuilder builder) { builder.startObject(1); }
    public static void addCells(FlatBufferBuilder builder, int cellsOffset) { builder.addOffset(0, cellsOffset, 0); }
    /**
     * Elements are added last to first because the builder writes back to front, so data[0] ends
     * up at index 0.
     */
    public static int createCellsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
    public static void startCellsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
    public static int endHiveElevationCellTile(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
    /**
     * Writes the root offset and the identifier that HiveElevationCellTileBufferHasIdentifier
     * checks.
     */
    public static void finishHiveElevationCellTileBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset, "het0"); }
};
