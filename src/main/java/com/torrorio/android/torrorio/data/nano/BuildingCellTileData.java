package com.torrorio.android.torrorio.data.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Protocol buffer message holding the building cells of a tile
 */
public final class BuildingCellTileData extends
        MessageNano {
    
    /**
     * Same lazily created shared zero-length array as the other messages. volatile and the second
     * check inside the lock keep a single instance.
     */
    private static volatile BuildingCellTileData[] _emptyArray;
    public static BuildingCellTileData[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new BuildingCellTileData[0];
                }
            }
        }
        return _emptyArray;
    }
    
    public BuildingCell[] buildingCells;
    
    public BuildingCellTileData() {
        clear();
    }

    /**
     * Returns {@code BuildingCellTileData} with all values reset
     */
    public BuildingCellTileData clear() {
        buildingCells = BuildingCell.emptyArray();
        cachedSize = -1;
        return this;
    }
    
    /**
     * Writes {@code BuildingCellTileData} to the output buffer
     *
     * @param output CodedOutputByteBufferNano to write to
     * @throws IOException If error writing fields to output buffer
     */
    @Override
    public void writeTo(
            CodedOutputByteBufferNano output) throws IOException {
        // Null entries in the array are skipped, so they are neither serialized nor counted toward
        // the size.
        if (this.buildingCells != null && this.buildingCells.length > 0) {
            for (int i = 0; i < this.buildingCells.length;
                    i++) {
                BuildingCell element = this.buildingCells[i];
                if (element != null) {
                    output.writeMessage(1, element);
                }
            }
        }
        super.writeTo(output);
    }
    
    /**
     * Returns size of protobuf representation of {@code BuildingCellTileData}
     *
     * @return Size of protobuf
     */
    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Must count the same elements that writeTo writes, since the total becomes the length
        // prefix when this message is nested.
        if (this.buildingCells != null && this.buildingCells.length > 0) {
            for (int i = 0; i < this.buildingCells.length;
                    i++) {
                BuildingCell element = this.buildingCells[i];
                if (element != null) {
                    size +=
                            CodedOutputByteBufferNano.computeMessageSize(1,
                                    element);
                }
            }
        }
        return size;
    }
    
    /**
     * Merges existing building cell tile data with input buffer of data
     *
     * @param input CodedInputByteBufferNano input data to parse
     * @return Merged BuildingCellTileData
     * @throws IOException If parsing error
     */
    @Override
    public BuildingCellTileData mergeFrom(
            CodedInputByteBufferNano input) throws IOException {
        int arrayLength;
        int i;
        loop:
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    break loop;
                case 10:
                    // Counts the run of consecutive tag-10 entries starting here without consuming
                    // them, so a single allocation fits the whole run.
                    arrayLength = WireFormatNano
                            .getRepeatedFieldArrayLength(input, 10);
                    // Parsed cells are appended after any cells already present. With 2 existing
                    // cells and a run of 3, the new array has 5 slots, and indices 2 to 4 are
                    // filled.
                    i = this.buildingCells == null ? 0 :
                            this.buildingCells.length;
                    BuildingCell[] newArray = new BuildingCell[i
                            + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.buildingCells, 0,
                                newArray, 0, i);
                    }
                    while (i < newArray.length - 1) {
                        newArray[i] = new BuildingCell();
                        input.readMessage(newArray[i]);
                        // Consumes the tag 10 that comes before the next element of the counted
                        // run.
                        input.readTag();
                        i++;
                    }
                    // The last element is read without consuming a following tag, because the
                    // outer loop's readTag reads whatever comes next.
                    newArray[i] = new BuildingCell();
                    input.readMessage(newArray[i]);
                    this.buildingCells = newArray;
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input,
                            tag)) {
                        break loop;
                    }
                    break;
            }
        }
        return this;
    }
    
    /**
     * Parses byte array of data into {@code BuildingCellTileData} object
     *
     * @param data byte data to parse
     * @return Parsed BuildingCellTileData
     * @throws InvalidProtocolBufferNanoException If parsing error
     */
    public static BuildingCellTileData parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new BuildingCellTileData(), data);
    }
    
    /**
     * Parses CodedInputByteBufferNano stream into {@code BuildingCellTileData} object
     *
     * @param input input buffer to parse
     * @return Parsed BuildingCellTileData
     * @throws IOException If parsing error
     */
    public static BuildingCellTileData parseFrom(
            CodedInputByteBufferNano input) throws IOException {
        return new BuildingCellTileData().mergeFrom(input);
    }
}
