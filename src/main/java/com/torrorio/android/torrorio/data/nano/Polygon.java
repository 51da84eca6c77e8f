/*
 * Converts a polygon's vertex coordinates to and from the protobuf nano wire form. parseFrom
 * passes the input to mergeFrom, which reads tags until the input ends and appends each run of
 * vertices. writeTo skips null vertices, and computeSerializedSize skips the same ones, so the
 * computed size matches the bytes written. The constructor calls clear(), leaving a new polygon
 * with no vertices.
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
 * Nano message for a building outline: repeated Coordinate vertices, field 1, in outline order.
 */
public final class Polygon extends MessageNano {

    /**
     * Built once and shared. Being volatile, a thread that reads it as non-null also sees it fully
     * built.
     */
    private static volatile Polygon[] _emptyArray;

    public static Polygon[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                // Re-checked under the library-wide lock, so two threads that both saw null do not
                // each create one.
                if (_emptyArray == null) {
                    _emptyArray = new Polygon[0];
                }
            }
        }
        return _emptyArray;
    }

    public Coordinate[] coordinates;

    public Polygon() {
        clear();
    }

    public Polygon clear() {
        coordinates = Coordinate.emptyArray();
        // -1 marks the cached serialized size as stale, so the next size query recomputes it.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.coordinates != null && this.coordinates.length > 0) {
            for (int i = 0; i < this.coordinates.length; i++) {
                Coordinate element = this.coordinates[i];
                if (element != null) {
                    // Each vertex goes out as length-delimited field 1, tag 10, the tag mergeFrom
                    // reads.
                    output.writeMessage(1, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.coordinates != null && this.coordinates.length > 0) {
            for (int i = 0; i < this.coordinates.length; i++) {
                Coordinate element = this.coordinates[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                }
            }
        }
        return size;
    }

    @Override
    public Polygon mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // readTag gives 0 when no input is left.
                case 0:
                    return this;
                default: {
                    // Skips a field with any other tag. False, as on an end-group tag, ends this
                    // message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    // Counts the run of consecutive tag-10 entries without consuming them. Entries
                    // from earlier merges are kept and the new ones are added after them.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = this.coordinates == null ? 0 : this.coordinates.length;
                    Coordinate[] newArray = new Coordinate[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.coordinates, 0, newArray, 0, i);
                    }
                    // Example: an empty polygon and a run of 4 vertices give length 4. Slots 0 to
                    // 2 are read here, each followed by consuming the next tag 10. Slot 3 is read
                    // below without reading a tag, so the outer readTag sees the tag after the
                    // run.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new Coordinate();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new Coordinate();
                    input.readMessage(newArray[i]);
                    this.coordinates = newArray;
                    break;
                }
            }
        }
    }

    public static Polygon parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new Polygon(), data);
    }

    public static Polygon parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new Polygon().mergeFrom(input);
    }
}
