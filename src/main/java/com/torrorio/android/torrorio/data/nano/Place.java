/*
 * Holds one place record and converts it to and from the protocol buffer wire format through the
 * nano runtime. clear sets every field to the default that the writers treat as absent. writeTo
 * and computeSerializedSize walk the same eight fields in the same order with the same skip tests,
 * so the reported size matches the bytes written. mergeFrom reads tags until input ends: it
 * overwrites scalars, merges into the nested location and appends to placeComments.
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

public final class Place extends
        MessageNano {
    /**
     * The second null check inside the lock stops two racing threads from each creating an array,
     * and the volatile field makes the published array visible to readers that skip the lock.
     */
    public static Place[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new Place[0];
                }
            }
        }
        return _emptyArray;
    }

    public String id;
    public Coordinate location;
    public double altitude;
    public String name;
    public String containerBuildingId;
    public double categoryRank;
    public double area;
    public PlaceComment[] placeComments;
    private static volatile Place[] _emptyArray;

    public Place() {
        clear();
    }

    /**
     * A cleared instance writes none of the eight fields. Setting cachedSize to -1 marks any
     * cached serialized size as stale.
     */
    public Place clear() {
        id = "";
        location = null;
        altitude = 0.0D;
        name = "";
        containerBuildingId = "";
        categoryRank = 0.0D;
        area = 0.0D;
        placeComments = PlaceComment.emptyArray();
        cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (!this.id.equals("")) {
            output.writeString(1, this.id);
        }
        if (this.location != null) {
            output.writeMessage(2, this.location);
        }
        // Comparing raw bits means only positive zero is skipped: -0.0 has different bits and is
        // written, and so is NaN, which == could never match.
        if (
                Double.doubleToLongBits(this.altitude)
                        != Double.doubleToLongBits(0.0D)) {
            output.writeDouble(3, this.altitude);
        }
        if (!this.name.equals("")) {
            output.writeString(4, this.name);
        }
        if (!this.containerBuildingId.equals("")) {
            output.writeString(5, this.containerBuildingId);
        }
        if (
                Double.doubleToLongBits(this.categoryRank)
                        != Double.doubleToLongBits(0.0D)) {
            output.writeDouble(6, this.categoryRank);
        }
        if (
                Double.doubleToLongBits(this.area)
                        != Double.doubleToLongBits(0.0D)) {
            output.writeDouble(7, this.area);
        }
        // Null entries are skipped, so an array holding two comments and one null writes two
        // field-8 messages.
        if (this.placeComments != null
                && this.placeComments.length > 0) {
            for (int i = 0; i < this.placeComments.length; i++) {
                PlaceComment element = this.placeComments[i];
                if (element != null) {
                    output.writeMessage(8, element);
                }
            }
        }
        super.writeTo(output);
    }

    /**
     * This must mirror writeTo field for field, or the length prefix an enclosing message writes
     * for this one will disagree with the bytes actually written.
     */
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.id.equals("")) {
            size += CodedOutputByteBufferNano
                    .computeStringSize(1, this.id);
        }
        if (this.location != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(2, this.location);
        }
        if (
                Double.doubleToLongBits(this.altitude)
                        != Double.doubleToLongBits(0.0D)) {
            size += CodedOutputByteBufferNano
                    .computeDoubleSize(3, this.altitude);
        }
        if (!this.name.equals("")) {
            size += CodedOutputByteBufferNano
                    .computeStringSize(4, this.name);
        }
        if (!this.containerBuildingId.equals("")) {
            size += CodedOutputByteBufferNano
                    .computeStringSize(5, this.containerBuildingId);
        }
        if (
                Double.doubleToLongBits(this.categoryRank)
                        != Double.doubleToLongBits(0.0D)) {
            size += CodedOutputByteBufferNano
                    .computeDoubleSize(6, this.categoryRank);
        }
        if (
                Double.doubleToLongBits(this.area)
                        != Double.doubleToLongBits(0.0D)) {
            size += CodedOutputByteBufferNano
                    .computeDoubleSize(7, this.area);
        }
        if (this.placeComments != null
                && this.placeComments.length > 0) {
            for (int i = 0; i < this.placeComments.length; i++) {
                PlaceComment element = this.placeComments[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano
                            .computeMessageSize(8, element);
                }
            }
        }
        return size;
    }

    public Place mergeFrom(
            CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            // A tag packs (field << 3) | wireType, and readTag returns 0 once the input is
            // exhausted.
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unknown tags are skipped, and a false result (an end-group tag) ends this
                    // message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    this.id = input.readString();
                    break;
                }
                // Tag 18 is field 2, length-delimited. An existing location is kept and the new
                // bytes are merged into it, while repeated string tags simply replace.
                case 18: {
                    if (this.location == null) {
                        this.location = new Coordinate();
                    }
                    input.readMessage(this.location);
                    break;
                }
                // Tags 25, 49 and 57 are fields 3, 6 and 7 with wire type 1, a fixed eight-byte
                // double.
                case 25: {
                    this.altitude = input.readDouble();
                    break;
                }
                case 34: {
                    this.name = input.readString();
                    break;
                }
                case 42: {
                    this.containerBuildingId = input.readString();
                    break;
                }
                case 49: {
                    this.categoryRank = input.readDouble();
                    break;
                }
                case 57: {
                    this.area = input.readDouble();
                    break;
                }
                // getRepeatedFieldArrayLength counts consecutive field-8 entries, this one
                // included, and rewinds. The loop consumes the tag after every entry but the last,
                // so the outer readTag sees the next field. Example: with 2 comments held and 3
                // arriving, newArray has 5 slots; slots 0 and 1 are copied and slots 2, 3 and 4
                // are parsed.
                case 66: {
                    int arrayLength = WireFormatNano
                            .getRepeatedFieldArrayLength(input, 66);
                    int i = this.placeComments == null ? 0
                            : this.placeComments.length;
                    PlaceComment[] newArray = new PlaceComment[i
                            + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.placeComments, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new PlaceComment();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new PlaceComment();
                    input.readMessage(newArray[i]);
                    this.placeComments = newArray;
                }
            }
        }
    }

    public static Place parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new Place(), data);
    }

    /**
     * Reads until the stream ends or an end-group tag appears, so the caller must bound the stream
     * to this message.
     */
    public static Place parseFrom(
            CodedInputByteBufferNano input)
            throws IOException {
        return new Place().mergeFrom(input);
    }
}
