/*
 * Converts the buildings of one cell to and from the protobuf nano wire form. Parsing runs through
 * parseFrom into mergeFrom, which reads tags until the input ends. Writing runs through writeTo,
 * and computeSerializedSize must match its byte count by skipping the same null entries. The
 * constructor calls clear(), so a new message starts empty.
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
 * Nano message for the buildings of one tile cell: repeated Building, field 1. A missing field
 * leaves an empty array, never null after clear().
 */
public final class BuildingCell extends MessageNano {

    /**
     * Created once and then shared. It is volatile, so a thread that reads it as non-null also
     * sees it fully built.
     */
    private static volatile BuildingCell[] _emptyArray;

    public static BuildingCell[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                // Checked again under the library-wide lock, so two threads that both saw null do
                // not each create an array.
                if (_emptyArray == null) {
                    _emptyArray = new BuildingCell[0];
                }
            }
        }
        return _emptyArray;
    }

    public Building[] buildings;

    public BuildingCell() {
        clear();
    }

    public BuildingCell clear() {
        buildings = Building.emptyArray();
        // -1 marks the cached serialized size as stale, so the next size query recomputes it.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.buildings != null && this.buildings.length > 0) {
            for (int i = 0; i < this.buildings.length; i++) {
                Building element = this.buildings[i];
                if (element != null) {
                    // Writes length-delimited field 1, whose tag is 10, the value mergeFrom
                    // matches.
                    output.writeMessage(1, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.buildings != null && this.buildings.length > 0) {
            for (int i = 0; i < this.buildings.length; i++) {
                Building element = this.buildings[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                }
            }
        }
        return size;
    }

    @Override
    public BuildingCell mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // readTag returns 0 once the input is used up.
                case 0:
                    return this;
                default: {
                    // Skips a field with any other tag. A false result, as on an end-group tag,
                    // ends the message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    // Counts the run of consecutive tag-10 entries without consuming them. Entries
                    // from earlier merges are kept and the new ones are added after them.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = this.buildings == null ? 0 : this.buildings.length;
                    Building[] newArray = new Building[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.buildings, 0, newArray, 0, i);
                    }
                    // Example: 2 kept entries and a run of 3 give length 5. Slots 2 and 3 are read
                    // here, and each is followed by consuming the next tag 10 of the run. Slot 4
                    // is read below without reading a tag, so the outer loop's readTag gets the
                    // tag after the run.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new Building();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new Building();
                    input.readMessage(newArray[i]);
                    this.buildings = newArray;
                    break;
                }
            }
        }
    }

    public static BuildingCell parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new BuildingCell(), data);
    }

    public static BuildingCell parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new BuildingCell().mergeFrom(input);
    }
}
