/*
 * Wraps a list of WaypointCell messages as repeated field 1 and converts it to and from the
 * protocol buffer wire format. clear installs the shared empty array. writeTo and
 * computeSerializedSize both skip null slots and iterate the array in the same order, so the
 * computed size matches the bytes written. mergeFrom grows the array by each run of consecutive
 * field-1 entries, preserving the cells already present.
 */
package com.torrorio.android.torrorio.data.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class WaypointCellTileData extends
        MessageNano {
    /**
     * Shared zero-length array, created once under the runtime's lazy-init lock and published
     * through the volatile field.
     */
    public static WaypointCellTileData[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new WaypointCellTileData[0];
                }
            }
        }
        return _emptyArray;
    }

    public WaypointCell[] waypointCells;
    private static volatile WaypointCellTileData[] _emptyArray;

    public WaypointCellTileData() {
        clear();
    }

    /**
     * cachedSize of -1 invalidates any size computed before the reset.
     */
    public WaypointCellTileData clear() {
        waypointCells = WaypointCell.emptyArray();
        cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // A null or empty array writes nothing, and null elements are skipped individually.
        if (this.waypointCells != null
                && this.waypointCells.length > 0) {
            for (int i = 0; i < this.waypointCells.length; i++) {
                WaypointCell element = this.waypointCells[i];
                if (element != null) {
                    output.writeMessage(1, element);
                }
            }
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.waypointCells != null
                && this.waypointCells.length > 0) {
            for (int i = 0; i < this.waypointCells.length; i++) {
                WaypointCell element = this.waypointCells[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano
                            .computeMessageSize(1, element);
                }
            }
        }
        return size;
    }

    public WaypointCellTileData mergeFrom(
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
                // Tag 10 is field 1, length-delimited. getRepeatedFieldArrayLength peeks ahead to
                // count the consecutive entries and rewinds. Every entry but the last is followed
                // here by a readTag that consumes the next identical tag; the last is left for the
                // outer loop. Example: 3 cells held and 2 arriving gives 5 slots, with slot 3 read
                // in the loop and slot 4 after it.
                case 10: {
                    int arrayLength = WireFormatNano
                            .getRepeatedFieldArrayLength(input, 10);
                    int i = this.waypointCells == null ? 0
                            : this.waypointCells.length;
                    WaypointCell[] newArray = new WaypointCell[i
                            + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.waypointCells, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new WaypointCell();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new WaypointCell();
                    input.readMessage(newArray[i]);
                    this.waypointCells = newArray;
                }
            }
        }
    }

    /**
     * Parses a complete byte array into a fresh instance; malformed input surfaces as
     * InvalidProtocolBufferNanoException.
     */
    public static WaypointCellTileData parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new WaypointCellTileData(),
                data);
    }

    /**
     * Parsing stops only at the end of the stream or at an end-group tag, so the caller must bound
     * the stream to this message.
     */
    public static WaypointCellTileData parseFrom(
            CodedInputByteBufferNano input)
            throws IOException {
        return new WaypointCellTileData().mergeFrom(input);
    }
}
