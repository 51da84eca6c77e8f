package com.torrorio.android.torrorio.data.elevation;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * The metadata table of an elevation cell tile. None of its fields are read, so only the
 * accessor that positions it in the buffer is here.
 */
public final class TileMetadata extends Table {
  public TileMetadata __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; return this; }
};
