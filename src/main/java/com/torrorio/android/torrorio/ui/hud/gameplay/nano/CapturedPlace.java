/*
 * Protocol buffer nano message describing a captured place: three strings, four doubles, repeated
 * float and bool tile flags, and repeated CapturedTile messages, carried as fields 1 to 10.
 * writeTo and computeSerializedSize follow the same field-by-field rules, skipping values equal to
 * their defaults, and must stay in step. mergeFrom reads tag after tag until the end, appending to
 * repeated fields rather than replacing them, and accepts fields 8 and 9 both packed and unpacked.
 * clear() restores defaults and drops the cached size; the parseFrom methods build a fresh
 * instance and merge into it.
 */
package com.torrorio.android.torrorio.ui.hud.gameplay.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * <pre>
 * CapturedPlace is information for a place that has been captured
 * </pre>
 */
public final class CapturedPlace extends MessageNano {

    /**
     * Shared zero-length array, created on first use; volatile so the double-checked lock in
     * emptyArray publishes it across threads.
     */
    private static volatile CapturedPlace[] _emptyArray;

    public static CapturedPlace[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            // The second null check under the lock stops two threads that both saw null from each
            // creating an array.
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new CapturedPlace[0];
                }
            }
        }
        return _emptyArray;
    }

    /**
     * <pre>
     * Place ID
     * </pre>
     */
    public String placeId;
    /**
     * <pre>
     * Place's Name
     * </pre>
     */
    public String placeName;
    /**
     * <pre>
     * Building ID for the place
     * </pre>
     */
    public String buildingId;
    /**
     * <pre>
     * Latitude, Longitude and height max for the place
     * </pre>
     */
    public double latitude;
    public double longitude;
    public double absoluteHeightMax;
    public double heightMax;
    /**
     * <pre>
     * List of values per visible tile; a non-zero value means the tile has been captured
     * </pre>
     */
    public float[] visibleTileCaptured;
    /**
     * <pre>
     * List of boolean indicating whether or not a capture tile has been captured
     * </pre>
     */
    public boolean[] captureTileCaptured;
    /**
     * <pre>
     * List of Captured Tiles for this place
     * </pre>
     */
    public CapturedTile[] capturedTiles;

    public CapturedPlace() {
        clear();
    }

    /**
     * Resets every field to its default and returns this for chaining; strings become empty and
     * arrays become shared empty arrays, never null.
     */
    public CapturedPlace clear() {
        placeId = "";
        placeName = "";
        buildingId = "";
        latitude = 0.0;
        longitude = 0.0;
        absoluteHeightMax = 0.0;
        heightMax = 0.0;
        visibleTileCaptured = WireFormatNano.EMPTY_FLOAT_ARRAY;
        captureTileCaptured = WireFormatNano.EMPTY_BOOLEAN_ARRAY;
        capturedTiles = CapturedTile.emptyArray();
        // -1 marks the cached serialized size as stale, so it is recomputed after the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // Default values are omitted from the output; a string is written only when non-empty.
        if (!this.placeId.equals("")) {
            output.writeString(1, this.placeId);
        }
        if (!this.placeName.equals("")) {
            output.writeString(2, this.placeName);
        }
        if (!this.buildingId.equals("")) {
            output.writeString(3, this.buildingId);
        }
        // Comparing raw bits means -0.0 and NaN differ from 0.0 and are written, while a plain 0.0
        // is skipped.
        if (Double.doubleToLongBits(this.latitude) != Double.doubleToLongBits(0.0)) {
            output.writeDouble(4, this.latitude);
        }
        if (Double.doubleToLongBits(this.longitude) != Double.doubleToLongBits(0.0)) {
            output.writeDouble(5, this.longitude);
        }
        if (Double.doubleToLongBits(this.absoluteHeightMax) != Double.doubleToLongBits(0.0)) {
            output.writeDouble(6, this.absoluteHeightMax);
        }
        if (Double.doubleToLongBits(this.heightMax) != Double.doubleToLongBits(0.0)) {
            output.writeDouble(7, this.heightMax);
        }
        // Each float goes out as its own unpacked field 8 entry, with one tag per element.
        if (this.visibleTileCaptured != null && this.visibleTileCaptured.length > 0) {
            for (int i = 0; i < this.visibleTileCaptured.length; i++) {
                output.writeFloat(8, this.visibleTileCaptured[i]);
            }
        }
        if (this.captureTileCaptured != null && this.captureTileCaptured.length > 0) {
            for (int i = 0; i < this.captureTileCaptured.length; i++) {
                output.writeBool(9, this.captureTileCaptured[i]);
            }
        }
        // Null tile entries are skipped, so the decoded array can be shorter than this one.
        if (this.capturedTiles != null && this.capturedTiles.length > 0) {
            for (int i = 0; i < this.capturedTiles.length; i++) {
                CapturedTile element = this.capturedTiles[i];
                if (element != null) {
                    output.writeMessage(10, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Must count exactly the bytes writeTo emits under the same rules, so any change to one
        // field's write condition needs the matching change here.
        int size = super.computeSerializedSize();
        if (!this.placeId.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.placeId);
        }
        if (!this.placeName.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.placeName);
        }
        if (!this.buildingId.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.buildingId);
        }
        if (Double.doubleToLongBits(this.latitude) != Double.doubleToLongBits(0.0)) {
            size += CodedOutputByteBufferNano.computeDoubleSize(4, this.latitude);
        }
        if (Double.doubleToLongBits(this.longitude) != Double.doubleToLongBits(0.0)) {
            size += CodedOutputByteBufferNano.computeDoubleSize(5, this.longitude);
        }
        if (Double.doubleToLongBits(this.absoluteHeightMax) != Double.doubleToLongBits(0.0)) {
            size += CodedOutputByteBufferNano.computeDoubleSize(6, this.absoluteHeightMax);
        }
        if (Double.doubleToLongBits(this.heightMax) != Double.doubleToLongBits(0.0)) {
            size += CodedOutputByteBufferNano.computeDoubleSize(7, this.heightMax);
        }
        if (this.visibleTileCaptured != null && this.visibleTileCaptured.length > 0) {
            // Each unpacked float costs 4 data bytes plus a 1-byte tag (field 8, fixed32); three
            // floats give 12 + 3 = 15 bytes.
            int dataSize = 4 * this.visibleTileCaptured.length;
            size += dataSize;
            size += 1 * this.visibleTileCaptured.length;
        }
        if (this.captureTileCaptured != null && this.captureTileCaptured.length > 0) {
            // Bools are 1-byte varints plus a 1-byte tag (field 9), so four flags take 4 + 4 = 8
            // bytes.
            int dataSize = 1 * this.captureTileCaptured.length;
            size += dataSize;
            size += 1 * this.captureTileCaptured.length;
        }
        if (this.capturedTiles != null && this.capturedTiles.length > 0) {
            for (int i = 0; i < this.capturedTiles.length; i++) {
                CapturedTile element = this.capturedTiles[i];
                if (element != null) {
                    // computeMessageSize covers the tag, the length prefix and the nested tile's
                    // own size.
                    size += CodedOutputByteBufferNano.computeMessageSize(10, element);
                }
            }
        }
        return size;
    }

    @Override
    public CapturedPlace mergeFrom(
            CodedInputByteBufferNano input) throws IOException {
        // Each tag is (field number << 3) | wire type; 0 means end of input and ends the merge.
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Field 1 as a length-delimited string; the same pattern gives 18 and 26 for
                // fields 2 and 3.
                case 10: {
                    this.placeId = input.readString();
                    break;
                }
                case 18: {
                    this.placeName = input.readString();
                    break;
                }
                case 26: {
                    this.buildingId = input.readString();
                    break;
                }
                // Field 4 as a 64-bit value (wire type 1); 41, 49 and 57 are fields 5 to 7.
                case 33: {
                    this.latitude = input.readDouble();
                    break;
                }
                case 41: {
                    this.longitude = input.readDouble();
                    break;
                }
                case 49: {
                    this.absoluteHeightMax = input.readDouble();
                    break;
                }
                case 57: {
                    this.heightMax = input.readDouble();
                    break;
                }
                // Field 8 packed: one length prefix followed by raw 4-byte floats.
                case 66: {
                    int length = input.readRawVarint32();
                    int limit = input.pushLimit(length);
                    // Floats are a fixed 4 bytes, so a 12-byte block holds 3 values.
                    int arrayLength = length / 4;
                    // New values are appended after any already held, so repeated merges
                    // concatenate.
                    int i = this.visibleTileCaptured == null ? 0 : this.visibleTileCaptured.length;
                    float[] newArray = new float[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.visibleTileCaptured, 0, newArray, 0, i);
                    }
                    while (i < newArray.length) {
                        newArray[i] = input.readFloat();
                        i++;
                    }
                    this.visibleTileCaptured = newArray;
                    // Restores the outer limit that pushLimit saved, so reading continues past the
                    // packed block.
                    input.popLimit(limit);
                    break;
                }
                // Field 8 unpacked: each float arrives with its own tag 69.
                case 69: {
                    // Counts this run of consecutive tag-69 entries ahead of time, so the array is
                    // sized once.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 69);
                    int i = this.visibleTileCaptured == null ? 0 : this.visibleTileCaptured.length;
                    float[] newArray = new float[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.visibleTileCaptured, 0, newArray, 0, i);
                    }
                    // Every value but the last is followed by a tag that is consumed here; the
                    // last value's following tag is left for the outer readTag, which is why the
                    // loop stops one short.
                    while (i < newArray.length - 1) {
                        newArray[i] = input.readFloat();
                        input.readTag();
                        i++;
                    }
                    newArray[i] = input.readFloat();
                    this.visibleTileCaptured = newArray;
                    break;
                }
                // Field 9 unpacked: varint bools each carry tag 72 and are read with the same
                // one-short pattern as tag 69.
                case 72: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 72);
                    int i = this.captureTileCaptured == null ? 0 : this.captureTileCaptured.length;
                    boolean[] newArray = new boolean[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.captureTileCaptured, 0, newArray, 0, i);
                    }
                    while (i < newArray.length - 1) {
                        newArray[i] = input.readBool();
                        input.readTag();
                        i++;
                    }
                    newArray[i] = input.readBool();
                    this.captureTileCaptured = newArray;
                    break;
                }
                // Field 9 packed: bool varints have no fixed width, so the block is first scanned
                // to count them.
                case 74: {
                    int length = input.readRawVarint32();
                    int limit = input.pushLimit(length);
                    int arrayLength = 0;
                    int startPos = input.getPosition();
                    while (input.getBytesUntilLimit() > 0) {
                        input.readBool();
                        arrayLength++;
                    }
                    // Rewinds to the block start after counting, so the values can be read a
                    // second time into the sized array.
                    input.rewindToPosition(startPos);
                    int i = this.captureTileCaptured == null ? 0 : this.captureTileCaptured.length;
                    boolean[] newArray = new boolean[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.captureTileCaptured, 0, newArray, 0, i);
                    }
                    while (i < newArray.length) {
                        newArray[i] = input.readBool();
                        i++;
                    }
                    this.captureTileCaptured = newArray;
                    input.popLimit(limit);
                    break;
                }
                // Field 10: each CapturedTile is a length-delimited nested message; a run of
                // consecutive entries is sized up front and read with the one-short tag pattern.
                case 82: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 82);
                    int i = this.capturedTiles == null ? 0 : this.capturedTiles.length;
                    CapturedTile[] newArray = new CapturedTile[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.capturedTiles, 0, newArray, 0, i);
                    }
                    while (i < newArray.length - 1) {
                        // A fresh tile for each element; readMessage merges the nested bytes into
                        // it.
                        newArray[i] = new CapturedTile();
                        input.readMessage(newArray[i]);
                        input.readTag();
                        i++;
                    }
                    newArray[i] = new CapturedTile();
                    input.readMessage(newArray[i]);
                    this.capturedTiles = newArray;
                    break;
                }
                default: {
                    // Unknown fields are skipped; parsing stops here when parseUnknownField
                    // reports false.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Decodes a complete byte array into a new instance; malformed bytes raise
     * InvalidProtocolBufferNanoException.
     */
    public static CapturedPlace parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new CapturedPlace(), data);
    }

    /**
     * Reads from an existing stream until tag 0 or until an unknown field stops the merge.
     */
    public static CapturedPlace parseFrom(CodedInputByteBufferNano input)
            throws IOException {
        return new CapturedPlace().mergeFrom(input);
    }
}
