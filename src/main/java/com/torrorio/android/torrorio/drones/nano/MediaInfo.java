/*
 * Nano protocol buffer message for one media item: a name (field 1), a nested DroneInfo (field 2),
 * a downloaded flag (field 3) and a camera serial number (field 4). Serialization skips any field
 * at its default (empty string, null or false), and computeSerializedSize must apply the same
 * tests as writeTo so the size it reports matches the bytes written. mergeFrom reads tags until
 * the input ends, overwriting scalar fields and merging into the current droneInfo.
 */
package com.torrorio.android.torrorio.drones.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class MediaInfo extends MessageNano {
    private static volatile MediaInfo[] _emptyArray;
    public String cameraSerialNumber;
    public boolean downloaded;
    public DroneInfo droneInfo;
    public String name;

    /**
     * Returns one shared zero-length array, created lazily under the library's lock; the volatile
     * field and second null check stop two threads from each creating one.
     */
    public static MediaInfo[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new MediaInfo[0];
                }
            }
        }
        return _emptyArray;
    }

    public MediaInfo() {
        clear();
    }

    public MediaInfo clear() {
        this.name = "";
        this.droneInfo = null;
        this.downloaded = false;
        this.cameraSerialNumber = "";
        // -1 marks the cached serialized size as not yet computed.
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!this.name.equals("")) {
            output.writeString(1, this.name);
        }
        if (this.droneInfo != null) {
            output.writeMessage(2, this.droneInfo);
        }
        if (this.downloaded) {
            output.writeBool(3, this.downloaded);
        }
        if (!this.cameraSerialNumber.equals("")) {
            output.writeString(4, this.cameraSerialNumber);
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.name.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.name);
        }
        if (this.droneInfo != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.droneInfo);
        }
        if (this.downloaded) {
            size += CodedOutputByteBufferNano.computeBoolSize(3, this.downloaded);
        }
        if (this.cameraSerialNumber.equals("")) {
            return size;
        }
        return size + CodedOutputByteBufferNano.computeStringSize(4, this.cameraSerialNumber);
    }

    public MediaInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            // Each tag is field number times 8 plus wire type: 10 = 1*8+2 (length-delimited name),
            // 18 = field 2 message, 24 = 3*8+0 (varint bool), 34 = field 4 string; 0 means the
            // input has ended.
            switch (tag) {
                case 0:
                    break;
                case 10:
                    this.name = input.readString();
                    continue;
                case 18:
                    // An existing droneInfo is reused, so a repeated field 2 merges into it rather
                    // than replacing it.
                    if (this.droneInfo == null) {
                        this.droneInfo = new DroneInfo();
                    }
                    input.readMessage(this.droneInfo);
                    continue;
                case 24:
                    this.downloaded = input.readBool();
                    continue;
                case 34:
                    this.cameraSerialNumber = input.readString();
                    continue;
                default:
                    // Unknown fields are skipped; parsing stops when parseUnknownField returns
                    // false, as it does for an end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        break;
                    } else {
                        continue;
                    }
            }
            return this;
        }
    }

    /**
     * Parses a whole byte array into a fresh message; malformed bytes raise
     * InvalidProtocolBufferNanoException.
     */
    public static MediaInfo parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new MediaInfo(), data);
    }

    public static MediaInfo parseFrom(CodedInputByteBufferNano input) throws IOException {
        return new MediaInfo().mergeFrom(input);
    }
}
