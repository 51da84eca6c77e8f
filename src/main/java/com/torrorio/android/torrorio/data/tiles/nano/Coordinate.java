/*
 * Protobuf nano message holding a latitude and longitude as fields 1 and 2. A field equal to +0.0
 * is left out of both writing and size computation. parseFrom starts from a cleared instance, so
 * an omitted field reads back as 0.0.
 */
package com.torrorio.android.torrorio.data.tiles.nano;

/**
 * <p>
 * Represents a geo-coordinate. In the JSON tile data locations are
 * serialized as two- or three-element arrays.
 * </p>
 */
public final class Coordinate extends
        com.google.protobuf.nano.MessageNano {

    /**
     * Lazily creates one shared zero-length array. The volatile field and the second null check
     * under the library lock stop concurrent callers from creating more than one.
     */
    public static Coordinate[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (
                    com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new Coordinate[0];
                }
            }
        }
        return _emptyArray;
    }

    private static volatile Coordinate[] _emptyArray;

    /**
     * <code>optional double latitude = 1;</code>
     */
    public double latitude;
    /**
     * <code>optional double longitude = 2;</code>
     */
    public double longitude;

    public Coordinate() {
        clear();
    }

    public Coordinate clear() {
        latitude = 0D;
        longitude = 0D;
        // Setting cachedSize to -1 marks any cached serialized size as invalid so that it is
        // recomputed.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
            throws java.io.IOException {
        // Because raw bits are compared rather than values, -0.0 counts as nonzero and is written,
        // while +0.0 is skipped.
        if (Double.doubleToLongBits(latitude)
                != Double.doubleToLongBits(0D)) {
            output.writeDouble(1, latitude);
        }
        if (Double.doubleToLongBits(longitude)
                != Double.doubleToLongBits(0D)) {
            output.writeDouble(2, longitude);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (Double.doubleToLongBits(latitude)
                != Double.doubleToLongBits(0D)) {
            // Each present double adds a 1-byte tag plus 8 bytes, so a coordinate with both fields
            // set measures 18 bytes.
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(1, latitude);
        }
        if (Double.doubleToLongBits(longitude)
                != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(2, longitude);
        }
        return size;
    }

    @Override
    public Coordinate mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
        while (true) {
            int tag = input.readTag();
            // A tag combines field number and wire type: latitude is (1 << 3) | 1 = 9 and
            // longitude is (2 << 3) | 1 = 17, where 1 marks a 64-bit value. Tag 0 means the input
            // is exhausted.
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unknown fields are skipped, and parsing stops when the library reports an
                    // end-group tag.
                    if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 9: {
                    latitude = input.readDouble();
                    break;
                }
                case 17: {
                    longitude = input.readDouble();
                    break;
                }
            }
        }
    }

    public static Coordinate parseFrom(byte[] data)
            throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
        return com.google.protobuf.nano.MessageNano.mergeFrom(new Coordinate(), data);
    }

    public static Coordinate parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
        return new Coordinate().mergeFrom(input);
    }
}
