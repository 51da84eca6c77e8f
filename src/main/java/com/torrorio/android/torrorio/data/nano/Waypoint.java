/*
 * Holds a waypoint identifier, an optional location and an altitude, and converts them to and from
 * the protocol buffer wire format. clear restores the defaults that the writers skip: empty id,
 * null location and positive zero altitude. writeTo and computeSerializedSize test the same
 * conditions in the same order. mergeFrom overwrites id and altitude and merges repeated location
 * entries into one Coordinate.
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

public final class Waypoint extends
        MessageNano {
    public static Waypoint[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (
                    InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new Waypoint[0];
                }
            }
        }
        return _emptyArray;
    }

    public String id;
    public Coordinate location;
    public double altitude;
    private static volatile Waypoint[] _emptyArray;

    public Waypoint() {
        clear();
    }

    /**
     * With location null and altitude at 0.0, a cleared waypoint writes none of its three fields;
     * cachedSize of -1 forces a fresh size computation.
     */
    public Waypoint clear() {
        id = "";
        location = null;
        altitude = 0.0D;
        cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (!this.id.equals("")) {
            output.writeString(1, this.id);
        }
        if (this.location != null) {
            output.writeMessage(2, this.location);
        }
        // Bit comparison writes -0.0 and NaN but skips positive zero, so an altitude of exactly
        // 0.0 is indistinguishable from one never set.
        if (
                Double.doubleToLongBits(this.altitude)
                        != Double.doubleToLongBits(0.0D)) {
            output.writeDouble(3, this.altitude);
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.id.equals("")) {
            size += CodedOutputByteBufferNano
                    .computeStringSize(1, this.id);
        }
        if (this.location != null) {
            size += CodedOutputByteBufferNano
                    .computeMessageSize(2, this.location);
        }
        if (
                Double.doubleToLongBits(this.altitude)
                        != Double.doubleToLongBits(0.0D)) {
            size += CodedOutputByteBufferNano
                    .computeDoubleSize(3, this.altitude);
        }
        return size;
    }

    public Waypoint mergeFrom(
            CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tag 10 is field 1, length-delimited; tag 18 is field 2, an embedded message; tag 25
            // is field 3 as a fixed 64-bit double.
            switch (tag) {
                case 0:
                    return this;
                default: {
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
                    // The Coordinate is created only when absent, so a second field-2 entry merges
                    // into the first rather than replacing it.
                    if (this.location == null) {
                        this.location = new Coordinate();
                    }
                    input.readMessage(this.location);
                    break;
                }
                case 25: {
                    this.altitude = input.readDouble();
                }
            }
        }
    }

    public static Waypoint parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new Waypoint(), data);
    }

    public static Waypoint parseFrom(
            CodedInputByteBufferNano input)
            throws IOException {
        return new Waypoint().mergeFrom(input);
    }
}
