/*
 * Converts the places of one cell to and from the protobuf nano wire form. parseFrom hands the
 * input to mergeFrom, which loops over tags until the input ends. writeTo emits each non-null
 * place, and computeSerializedSize counts exactly those, so the two stay in step. A new message is
 * emptied through clear() in its constructor.
 */
package com.torrorio.android.torrorio.data.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Nano message for the places of one tile cell: repeated Place, field 1. A missing field leaves
 * an empty array, never null after clear().
 */
public final class PlaceCell extends MessageNano {

    /**
     * One zero-length array shared by every caller. Because it is volatile, a non-null read also
     * sees the finished array.
     */
    private static volatile PlaceCell[] _emptyArray;

    public static PlaceCell[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                // The second check under the shared lock keeps two threads that both saw null from
                // each creating an array.
                if (_emptyArray == null) {
                    _emptyArray = new PlaceCell[0];
                }
            }
        }
        return _emptyArray;
    }

    public Place[] places;

    public PlaceCell() {
        clear();
    }

    public PlaceCell clear() {
        places = Place.emptyArray();
        // Setting -1 marks the serialized size as unknown, so it is computed again when next asked
        // for.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.places != null && this.places.length > 0) {
            for (int i = 0; i < this.places.length; i++) {
                Place element = this.places[i];
                if (element != null) {
                    // Field 1 with length-delimited wire type, which is tag 10 on the wire, as
                    // mergeFrom expects.
                    output.writeMessage(1, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.places != null && this.places.length > 0) {
            for (int i = 0; i < this.places.length; i++) {
                Place element = this.places[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                }
            }
        }
        return size;
    }

    @Override
    public PlaceCell mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // Tag 0 means the input has ended.
                case 0:
                    return this;
                default: {
                    // Any other field is skipped. A false result, as for an end-group tag, stops
                    // parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    // Counts the run of consecutive tag-10 entries without consuming them. Entries
                    // from earlier merges are kept and the new ones are added after them.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = this.places == null ? 0 : this.places.length;
                    Place[] newArray = new Place[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.places, 0, newArray, 0, i);
                    }
                    // With 1 kept place and a run of 2, the array has length 3. Slot 1 is read
                    // here and then its following tag 10 is consumed. Slot 2 is read after the
                    // loop with no tag read, leaving the next tag for the outer readTag.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new Place();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new Place();
                    input.readMessage(newArray[i]);
                    this.places = newArray;
                    break;
                }
            }
        }
    }

    public static PlaceCell parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new PlaceCell(), data);
    }

    public static PlaceCell parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new PlaceCell().mergeFrom(input);
    }
}
