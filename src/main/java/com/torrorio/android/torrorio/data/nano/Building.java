/*
 * Protobuf nano message for a building: an id and name, a Coordinate location, a Polygon outline
 * and several height, area and volume figures. writeTo and computeSerializedSize must test the
 * same fields under the same conditions. This matters because writeMessage prefixes an embedded
 * message with the length that computeSerializedSize reports. Both skip empty strings, null
 * messages and doubles whose bits equal positive zero. mergeFrom reads tags until the input ends
 * and fills the matching fields, and the parseFrom helpers start from a cleared instance.
 */
package com.torrorio.android.torrorio.data.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.torrorio.android.torrorio.data.tiles.nano.Coordinate;

import java.io.IOException;

/**
 * Protocol buffer message describing a single building
 */
public final class Building extends
        MessageNano {
    
    /**
     * Volatile so the double-checked locking in emptyArray publishes the array fully. A single
     * zero-length array is shared by all callers, since it holds nothing that could change.
     */
    private static volatile Building[] _emptyArray;
    public static Building[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an array.
                if (_emptyArray == null) {
                    _emptyArray = new Building[0];
                }
            }
        }
        return _emptyArray;
    }
    
    public String id;
    public Coordinate location;
    public Polygon polygon;
    public double height;
    public String name;
    public double volumeLocalRank;
    public double area;
    public double volume;
    public double heightMax;
    public double heightMode;
    public double absoluteHeightMax;
    public double absoluteHeightMode;
    
    /**
     * clear sets every field to its default, so the strings start as empty rather than null.
     * writeTo relies on this when it calls equals on id and name.
     */
    public Building() {
        clear();
    }
    
    public Building clear() {
        id = "";
        location = null;
        polygon = null;
        height = 0D;
        name = "";
        volumeLocalRank = 0D;
        area = 0D;
        volume = 0D;
        heightMax = 0D;
        heightMode = 0D;
        absoluteHeightMax = 0D;
        absoluteHeightMode = 0D;
        // -1 marks the cached serialized size as unknown, so the next size request recomputes it.
        cachedSize = -1;
        return this;
    }
    
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Default values are not written. An empty id costs no bytes, and a reader that finds no
        // field 1 keeps its own empty default.
        if (!this.id.equals("")) {
            output.writeString(1, this.id);
        }
        // Any non-null Coordinate is written, even one with all default fields, so a present
        // location is still present after parsing.
        if (this.location != null) {
            output.writeMessage(2, this.location);
        }
        if (this.polygon != null) {
            output.writeMessage(3, this.polygon);
        }
        // Compares bit patterns rather than values, so only positive zero is skipped. A height of
        // -0.0 or NaN is still written, and -0.0 keeps its sign through a round trip.
        if (Double.doubleToLongBits(this.height)
                != Double.doubleToLongBits(0D)) {
            output.writeDouble(4, this.height);
        }
        if (!this.name.equals("")) {
            output.writeString(5, this.name);
        }
        if (Double.doubleToLongBits(this.volumeLocalRank)
                != Double.doubleToLongBits(0D)) {
            output.writeDouble(6, this.volumeLocalRank);
        }
        if (Double.doubleToLongBits(this.area)
                != Double.doubleToLongBits(0D)) {
            output.writeDouble(7, this.area);
        }
        if (Double.doubleToLongBits(this.volume)
                != Double.doubleToLongBits(0D)) {
            output.writeDouble(8, this.volume);
        }
        if (Double.doubleToLongBits(this.heightMax)
                != Double.doubleToLongBits(0D)) {
            output.writeDouble(9, this.heightMax);
        }
        if (Double.doubleToLongBits(this.heightMode)
                != Double.doubleToLongBits(0D)) {
            output.writeDouble(10, this.heightMode);
        }
        if (Double.doubleToLongBits(this.absoluteHeightMax)
                != Double.doubleToLongBits(0D)) {
            output.writeDouble(11, this.absoluteHeightMax);
        }
        if (Double.doubleToLongBits(this.absoluteHeightMode)
                != Double.doubleToLongBits(0D)) {
            output.writeDouble(12, this.absoluteHeightMode);
        }
        super.writeTo(output);
    }
    
    @Override
    protected int computeSerializedSize() {
        // Each term must mirror the matching branch in writeTo. A field counted here but not
        // written, or the reverse, would make the length prefix disagree with the bytes.
        int size = super.computeSerializedSize();
        if (!this.id.equals("")) {
            size += CodedOutputByteBufferNano
                    .computeStringSize(1, this.id);
        }
        if (this.location != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(2, this.location);
        }
        if (this.polygon != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(3, this.polygon);
        }
        if (Double.doubleToLongBits(this.height)
                != Double.doubleToLongBits(0D)) {
            size += CodedOutputByteBufferNano
                    .computeDoubleSize(4, this.height);
        }
        if (!this.name.equals("")) {
            size += CodedOutputByteBufferNano
                    .computeStringSize(5, this.name);
        }
        if (Double.doubleToLongBits(this.volumeLocalRank)
                != Double.doubleToLongBits(0D)) {
            size += CodedOutputByteBufferNano
                    .computeDoubleSize(6, this.volumeLocalRank);
        }
        if (Double.doubleToLongBits(this.area)
                != Double.doubleToLongBits(0D)) {
            size += CodedOutputByteBufferNano
                    .computeDoubleSize(7, this.area);
        }
        if (Double.doubleToLongBits(this.volume)
                != Double.doubleToLongBits(0D)) {
            size += CodedOutputByteBufferNano
                    .computeDoubleSize(8, this.volume);
        }
        if (Double.doubleToLongBits(this.heightMax)
                != Double.doubleToLongBits(0D)) {
            size += CodedOutputByteBufferNano
                    .computeDoubleSize(9, this.heightMax);
        }
        if (Double.doubleToLongBits(this.heightMode)
                != Double.doubleToLongBits(0D)) {
            size += CodedOutputByteBufferNano
                    .computeDoubleSize(10, this.heightMode);
        }
        if (Double.doubleToLongBits(this.absoluteHeightMax)
                != Double.doubleToLongBits(0D)) {
            size += CodedOutputByteBufferNano
                    .computeDoubleSize(11, this.absoluteHeightMax);
        }
        if (Double.doubleToLongBits(this.absoluteHeightMode)
                != Double.doubleToLongBits(0D)) {
            size += CodedOutputByteBufferNano
                    .computeDoubleSize(12, this.absoluteHeightMode);
        }
        return size;
    }
    
    @Override
    public Building mergeFrom(
            CodedInputByteBufferNano input) throws IOException {
        loop:
        while (true) {
            // Each tag is the field number shifted left three bits plus the wire type. For
            // example, 33 = 4 * 8 + 1 is field 4 as a 64-bit double, and 18 = 2 * 8 + 2 is field 2
            // as a length-delimited message.
            int tag = input.readTag();
            switch (tag) {
                // readTag returns 0 at the end of the input, which ends the loop.
                case 0:
                    break loop;
                default:
                    // Unrecognized tags are skipped so that unknown fields do not stop parsing.
                    // parseUnknownField returns false on an end-group tag, which also ends the
                    // loop.
                    if (!WireFormatNano.parseUnknownField(input,
                            tag)) {
                        break loop;
                    }
                    break;
                case 10:
                    this.id = input.readString();
                    break;
                case 18:
                    // An existing Coordinate is reused, so a repeated field 2 merges into it
                    // instead of replacing it; field 3 works the same way for the polygon.
                    if (this.location == null) {
                        this.location = new Coordinate();
                    }
                    // readMessage reads the length prefix and parses only that many bytes into the
                    // message.
                    input.readMessage(this.location);
                    break;
                case 26:
                    if (this.polygon == null) {
                        this.polygon = new Polygon();
                    }
                    input.readMessage(this.polygon);
                    break;
                case 33:
                    // Scalar and string fields are overwritten, so when a field appears twice the
                    // last value wins.
                    this.height = input.readDouble();
                    break;
                case 42:
                    this.name = input.readString();
                    break;
                case 49:
                    this.volumeLocalRank = input.readDouble();
                    break;
                case 57:
                    this.area = input.readDouble();
                    break;
                case 65:
                    this.volume = input.readDouble();
                    break;
                case 73:
                    this.heightMax = input.readDouble();
                    break;
                case 81:
                    this.heightMode = input.readDouble();
                    break;
                case 89:
                    this.absoluteHeightMax = input.readDouble();
                    break;
                case 97:
                    this.absoluteHeightMode = input.readDouble();
                    break;
            }
        }
        return this;
    }
    
    public static Building parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Starts from a new, cleared Building, so fields absent from data keep their defaults.
        return MessageNano.mergeFrom(new Building(), data);
    }
    
    public static Building parseFrom(
            CodedInputByteBufferNano input) throws IOException {
        // Reads until the stream ends or an end-group tag appears, as mergeFrom does.
        return new Building().mergeFrom(input);
    }
}
