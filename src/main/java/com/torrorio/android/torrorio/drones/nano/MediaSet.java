/*
 * Parses and serializes the media set as a protobuf nano message whose only declared field is a
 * repeated list of MediaInfo messages under field number 1. The constructor calls clear, so
 * mediaInfos starts as a shared empty array rather than null. writeTo and computeSerializedSize
 * walk the same array and skip the same null entries, so the computed size matches the written
 * bytes. mergeFrom reads tags until the end of input, and both parseFrom overloads merge into a
 * fresh instance.
 */
package com.torrorio.android.torrorio.drones.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Nano message holding every known MediaInfo: repeated MediaInfo, field 1. It is the format of
 * the media set file.
 */
public final class MediaSet extends MessageNano {

    /**
     * Volatile, so the double-checked lock in emptyArray hands other threads a fully built array.
     */
    private static volatile MediaSet[] _emptyArray;

    public static MediaSet[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new MediaSet[0];
                }
            }
        }
        return _emptyArray;
    }

    public MediaInfo[] mediaInfos;

    public MediaSet() {
        clear();
    }

    public MediaSet clear() {
        mediaInfos = MediaInfo.emptyArray();
        // -1 marks the cached serialized size as stale after the field is reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A null or empty array writes nothing, and null elements are dropped rather than written.
        if (this.mediaInfos != null && this.mediaInfos.length > 0) {
            for (int i = 0; i < this.mediaInfos.length; i++) {
                MediaInfo element = this.mediaInfos[i];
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
        if (this.mediaInfos != null && this.mediaInfos.length > 0) {
            for (int i = 0; i < this.mediaInfos.length; i++) {
                MediaInfo element = this.mediaInfos[i];
                if (element != null) {
                    // The computed size covers the tag, the length prefix and the body of each
                    // element.
                    size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                }
            }
        }
        return size;
    }

    @Override
    public MediaSet mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // Tag 10 is field 1 with wire type 2 (1 << 3 | 2), which is a length-delimited
            // message.
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // A false result ends the merge early and keeps the entries read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    // Counts the run of consecutive tag-10 entries without consuming them. Entries
                    // from earlier merges are kept and the new ones are added after them.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = this.mediaInfos == null ? 0 : this.mediaInfos.length;
                    MediaInfo[] newArray = new MediaInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(this.mediaInfos, 0, newArray, 0, i);
                    }
                    // Example: with 2 existing entries and a run of 3, indexes 2 and 3 are read
                    // here and the next tag is consumed after each. Index 4 is read after the
                    // loop, so the tag that follows it is left for the outer readTag.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new MediaInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new MediaInfo();
                    input.readMessage(newArray[i]);
                    this.mediaInfos = newArray;
                    break;
                }
            }
        }
    }

    public static MediaSet parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new MediaSet(), data);
    }

    public static MediaSet parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new MediaSet().mergeFrom(input);
    }
}
