/*
 * Wraps a list of PlaceCell messages as repeated field 1 and converts it to and from the protocol
 * buffer wire format. clear installs the shared empty array, so the list is never null after
 * construction. writeTo and computeSerializedSize iterate the array identically, keeping the
 * computed size in step with the bytes written. mergeFrom appends each run of field-1 entries to
 * whatever the array already holds, so merging twice accumulates cells rather than replacing them.
 */
package com.torrorio.android.torrorio.data.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class PlaceCellTileData extends
        MessageNano {
    /**
     * Returns one zero-length array shared by all callers, created once under the runtime's
     * lazy-init lock with a repeated null check.
     */
    public static PlaceCellTileData[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new PlaceCellTileData[0];
                }
            }
        }
        return _emptyArray;
    }

    public PlaceCell[] placeCells;
    private static volatile PlaceCellTileData[] _emptyArray;

    public PlaceCellTileData() {
        clear();
    }

    /**
     * cachedSize of -1 forces the serialized size to be recomputed after the reset.
     */
    public PlaceCellTileData clear() {
        placeCells = PlaceCell.emptyArray();
        cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Null slots are skipped in both writing and sizing, so they vanish on a round trip.
        if (this.placeCells != null
                && this.placeCells.length > 0) {
            for (int i = 0; i < this.placeCells.length; i++) {
                PlaceCell element = this.placeCells[i];
                if (element != null) {
                    output.writeMessage(1, element);
                }
            }
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.placeCells != null
                && this.placeCells.length > 0) {
            for (int i = 0; i < this.placeCells.length; i++) {
                PlaceCell element = this.placeCells[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano
                            .computeMessageSize(1, element);
                }
            }
        }
        return size;
    }

    public PlaceCellTileData mergeFrom(
            CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Tag 10 is field 1, length-delimited. The run length is counted ahead, the old
                // entries are copied to the front, and each new cell is parsed in place; the tag
                // after every cell but the last is consumed here. Example: 0 held and 4 arriving
                // gives 4 slots, with cells 0 to 2 read inside the loop and cell 3 after it.
                case 10: {
                    int arrayLength = WireFormatNano
                            .getRepeatedFieldArrayLength(input, 10);
                    int i = this.placeCells == null ? 0
                            : this.placeCells.length;
                    PlaceCell[] newArray = new PlaceCell[i
                            + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.placeCells, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new PlaceCell();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new PlaceCell();
                    input.readMessage(newArray[i]);
                    this.placeCells = newArray;
                }
            }
        }
    }

    /**
     * Parses a complete byte array into a fresh instance, reporting malformed input as
     * InvalidProtocolBufferNanoException.
     */
    public static PlaceCellTileData parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new PlaceCellTileData(),
                data);
    }

    public static PlaceCellTileData parseFrom(
            CodedInputByteBufferNano input)
            throws IOException {
        return new PlaceCellTileData().mergeFrom(input);
    }
}
