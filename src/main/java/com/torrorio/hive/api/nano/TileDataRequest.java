/*
 * Holds a request for tile data with two optional fields: a geographic area (field 2, a nested
 * message) and a resolution (field 3, a double). It converts the request to and from the protocol
 * buffer wire format using the nano runtime. writeTo and computeSerializedSize skip the same
 * default values, so the computed size matches the bytes written. mergeFrom reads tags until the
 * input ends.
 */
package com.torrorio.hive.api.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

/**
 * Request to get data for a given tile.
 **/
public final class TileDataRequest extends
        MessageNano {

    private static volatile TileDataRequest[] _emptyArray;

    /**
     * Returns one shared zero-length array, created on the first call under the library's
     * lazy-init lock; the volatile field and the second null check stop two threads from each
     * building their own array.
     */
    public static com.torrorio.hive.api.nano.TileDataRequest[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new com.torrorio.hive.api.nano.TileDataRequest[0];
                }
            }
        }
        return _emptyArray;
    }
    public Geographic.Area geographicArea;

    public double resolution;

    public TileDataRequest() {
        clear();
    }

    public TileDataRequest clear() {
        geographicArea = null;
        resolution = 0D;
        // -1 marks the serialized size as not yet computed, so a cleared message is measured
        // again.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws java.io.IOException {
        if (this.geographicArea != null) {
            output.writeMessage(2, this.geographicArea);
        }
        // Zero is the default and is not written; because raw bits are compared, negative zero is
        // still written, since its bits differ from positive zero.
        if (Double.doubleToLongBits(this.resolution)
                != Double.doubleToLongBits(0D)) {
            output.writeDouble(3, this.resolution);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.geographicArea != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(2, this.geographicArea);
        }
        if (Double.doubleToLongBits(this.resolution)
                != Double.doubleToLongBits(0D)) {
            size += CodedOutputByteBufferNano
                    .computeDoubleSize(3, this.resolution);
        }
        return size;
    }

    @Override
    public com.torrorio.hive.api.nano.TileDataRequest mergeFrom(
            CodedInputByteBufferNano input)
            throws java.io.IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 18 is field 2 with the length-delimited wire type (2 << 3 | 2); an existing
                // area is reused, so repeated occurrences merge into one object instead of
                // replacing it.
                case 18: {
                    if (this.geographicArea == null) {
                        this.geographicArea = new Geographic.Area();
                    }
                    input.readMessage(this.geographicArea);
                    break;
                }
                // Tag 25 is field 3 with the 64-bit wire type (3 << 3 | 1); a later value
                // overwrites an earlier one.
                case 25: {
                    this.resolution = input.readDouble();
                    break;
                }
                default: {
                    // Unknown fields are skipped; a false result stops parsing and returns
                    // whatever was read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }

    public static com.torrorio.hive.api.nano.TileDataRequest parseFrom(
            byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new com.torrorio.hive.api.nano.TileDataRequest(), data);
    }

    public static com.torrorio.hive.api.nano.TileDataRequest parseFrom(
            CodedInputByteBufferNano input)
            throws java.io.IOException {
        return new com.torrorio.hive.api.nano.TileDataRequest()
                .mergeFrom(input);
    }
}
