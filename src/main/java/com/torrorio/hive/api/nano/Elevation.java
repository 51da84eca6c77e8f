/*
 * A nano protocol buffer message carrying one elevation sample: ground and cover floats and a
 * classification code. Fields are public and mutable. writeTo and computeSerializedSize both omit
 * fields equal to zero. mergeFrom reads tags until input ends, overwriting the fields it
 * recognises and skipping the rest. The gRPC service in this package streams these messages as
 * responses.
 */
package com.torrorio.hive.api.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

@SuppressWarnings("hiding")
public final class Elevation extends MessageNano {

    private static volatile Elevation[] _emptyArray;

    /**
     * Creates one shared zero-length array on first use. The volatile field and the second null
     * check under the shared nano lock make concurrent first calls agree on a single fully
     * published instance.
     */
    public static Elevation[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new Elevation[0];
                }
            }
        }
        return _emptyArray;
    }

    // The ground elevation.
    public float ground;

    // The cover (surface) elevation.
    public float cover;

    // The classification, one of the Api.Classification_* values.
    public int classification;

    public Elevation() {
        clear();
    }

    /**
     * Resets every field to its default and sets cachedSize to -1 so the serialized size is
     * recomputed on next use; returns this for chaining.
     */
    public Elevation clear() {
        ground = 0f;
        cover = 0f;
        classification = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
        // Compares raw bits, so -0.0f is written because its bits differ from 0f, while exactly 0f
        // is omitted as the default.
        if (Float.floatToIntBits(ground) != Float.floatToIntBits(0f)) {
            output.writeFloat(1, ground);
        }
        if (Float.floatToIntBits(cover) != Float.floatToIntBits(0f)) {
            output.writeFloat(2, cover);
        }
        if (classification != 0) {
            output.writeInt32(3, classification);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Must apply the same skip conditions as writeTo, or the precomputed size will not match
        // the bytes written.
        int size = super.computeSerializedSize();
        if (Float.floatToIntBits(ground) != Float.floatToIntBits(0f)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeFloatSize(1, ground);
        }
        if (Float.floatToIntBits(cover) != Float.floatToIntBits(0f)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeFloatSize(2, cover);
        }
        if (classification != 0) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(3, classification);
        }
        return size;
    }

    @Override
    public Elevation mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
        while (true) {
            // Tags combine field number and wire type: 13 is field 1 as a 32-bit value, 21 is
            // field 2 likewise, and 24 is field 3 as a varint. Tag 0 marks the end of input.
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 13: {
                    this.ground = input.readFloat();
                    break;
                }
                case 21: {
                    this.cover = input.readFloat();
                    break;
                }
                case 24: {
                    int value = input.readInt32();
                    // A classification outside the seven known codes is read and discarded,
                    // leaving the field's previous value unchanged.
                    switch (value) {
                        case Api.Classification_NONE:
                        case Api.Classification_UNKNOWN:
                        case Api.Classification_LAND:
                        case Api.Classification_VEGETATION:
                        case Api.Classification_BUILDING:
                        case Api.Classification_BUILDINGPOLYGON:
                        case Api.Classification_TERRAINONLY:
                            this.classification = value;
                            break;
                    }
                    break;
                }
                default: {
                    // Unrecognised fields are skipped; when parseUnknownField returns false,
                    // parsing stops and the message is returned as read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Parses into a fresh instance, so fields absent from the bytes keep their zero defaults.
     */
    public static Elevation parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new Elevation(), data);
    }

    public static Elevation parseFrom(CodedInputByteBufferNano input)
            throws java.io.IOException {
        return new Elevation().mergeFrom(input);
    }
}
