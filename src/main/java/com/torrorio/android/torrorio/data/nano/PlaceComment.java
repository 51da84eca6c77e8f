/*
 * Carries four string fields of a comment and converts them to and from the protocol buffer wire
 * format. clear sets each field to the empty string, which writeTo and computeSerializedSize both
 * treat as absent and skip, so the two always agree on what is emitted. mergeFrom reads tags until
 * the input ends or an end-group tag appears, and a later occurrence of a field replaces the
 * earlier value.
 */
package com.torrorio.android.torrorio.data.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class PlaceComment extends
        MessageNano {
    /**
     * Shared zero-length array, built once under the runtime's lazy-init lock. Place uses it as
     * the default for its comment list, so clearing allocates nothing.
     */
    public static PlaceComment[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new PlaceComment[0];
                }
            }
        }
        return _emptyArray;
    }

    public String id;
    public String comment;
    public String placeId;
    public String waypointId;
    private static volatile PlaceComment[] _emptyArray;

    public PlaceComment() {
        clear();
    }

    /**
     * The strings are never left null here, which the equals calls in writeTo rely on; cachedSize
     * of -1 marks the cached size stale.
     */
    public PlaceComment clear() {
        id = "";
        comment = "";
        placeId = "";
        waypointId = "";
        cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        // An empty string is not written, so a field set to "" reads back identically to one never
        // set.
        if (!this.id.equals("")) {
            output.writeString(1, this.id);
        }
        if (!this.comment.equals("")) {
            output.writeString(2, this.comment);
        }
        if (!this.placeId.equals("")) {
            output.writeString(3, this.placeId);
        }
        if (!this.waypointId.equals("")) {
            output.writeString(4, this.waypointId);
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.id.equals("")) {
            size += CodedOutputByteBufferNano
                    .computeStringSize(1, this.id);
        }
        if (!this.comment.equals("")) {
            size += CodedOutputByteBufferNano
                    .computeStringSize(2, this.comment);
        }
        if (!this.placeId.equals("")) {
            size += CodedOutputByteBufferNano
                    .computeStringSize(3, this.placeId);
        }
        if (!this.waypointId.equals("")) {
            size += CodedOutputByteBufferNano
                    .computeStringSize(4, this.waypointId);
        }
        return size;
    }

    public PlaceComment mergeFrom(
            CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tags 10, 18, 26 and 34 are fields 1 to 4, each with wire type 2 (length-delimited),
            // because (field << 3) | 2 yields those values.
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Unknown fields are skipped, and a false result ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    this.id = input.readString();
                    break;
                }
                case 18: {
                    this.comment = input.readString();
                    break;
                }
                case 26: {
                    this.placeId = input.readString();
                    break;
                }
                case 34: {
                    this.waypointId = input.readString();
                }
            }
        }
    }

    public static PlaceComment parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new PlaceComment(),
                data);
    }

    /**
     * The stream must already be limited to this message's bytes, since parsing only stops at its
     * end or at an end-group tag.
     */
    public static PlaceComment parseFrom(
            CodedInputByteBufferNano input)
            throws IOException {
        return new PlaceComment().mergeFrom(input);
    }
}
