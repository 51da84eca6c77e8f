/*
 * Holds a repeated list of Elevation messages as field 1 and converts it to and from the wire
 * format using the nano runtime. Writing and size computation walk the same array and both skip
 * null elements, so the size matches the bytes written. Parsing appends each run of field-1
 * entries to the existing array.
 */
package com.torrorio.hive.serialization.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.torrorio.hive.api.nano.Elevation;

/**
 * This is the raw serialized tile content for elevation data.
 **/
public final class ElevationTileData extends
        MessageNano {

    private static volatile ElevationTileData[] _emptyArray;

    /**
     * Returns one shared zero-length array, built once under the library lock and read through a
     * volatile field so that every thread gets the same instance.
     */
    public static ElevationTileData[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new ElevationTileData[0];
                }
            }
        }
        return _emptyArray;
    }
    public Elevation[] elevations;

    public ElevationTileData() {
      clear();
    }

    public ElevationTileData clear() {
        // Clearing leaves an empty array rather than null, so readers need no null check and
        // mergeFrom starts appending at index 0.
        elevations = Elevation.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws java.io.IOException {
        if (this.elevations != null && this.elevations.length > 0) {
            for (int i = 0; i < this.elevations.length; i++) {
                Elevation element = this.elevations[i];
                if (element != null) {
                    output.writeMessage(1, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.elevations != null && this.elevations.length > 0) {
            for (int i = 0; i < this.elevations.length; i++) {
                Elevation element = this.elevations[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano
                            .computeMessageSize(1, element);
                }
            }
        }
        return size;
    }

    @Override
    public ElevationTileData mergeFrom(
            CodedInputByteBufferNano input)
            throws java.io.IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is field 1 with the length-delimited wire type (1 << 3 | 2);
                // getRepeatedFieldArrayLength counts how many such tags follow in a row, so the
                // whole run is read into one grown array.
                case 10: {
                    int arrayLength = WireFormatNano
                            .getRepeatedFieldArrayLength(input, 10);
                    int i = this.elevations == null ? 0 : this.elevations.length;
                    Elevation[] newArray =
                            new Elevation[i + arrayLength];
                    // Earlier entries are kept and new ones are placed after them, so merging two
                    // inputs joins their lists.
                    if (i != 0) {
                        System.arraycopy(this.elevations, 0, newArray, 0, i);
                    }
                    // Each read except the last one consumes the next tag of the run. Example:
                    // with 2 existing entries and 3 incoming, the length is 5; indexes 2 and 3 are
                    // read with a trailing readTag, and index 4 without one.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new Elevation();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = new Elevation();
                    // The following tag is left unread so the outer loop's readTag picks it up and
                    // dispatches it.
                    input.readMessage(newArray[i]);
                    this.elevations = newArray;
                    break;
                }
                default: {
                    // Other fields are skipped; a false result ends parsing with what has been
                    // read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }

    public static ElevationTileData parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new ElevationTileData(), data);
    }

    public static ElevationTileData parseFrom(CodedInputByteBufferNano input)
            throws java.io.IOException {
        return new ElevationTileData().mergeFrom(input);
    }
}
