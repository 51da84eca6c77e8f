/*
 * Defines two nano protocol buffer types for geographic data inside an outer Geographic message
 * that has no fields of its own. Coordinate holds latitude and longitude doubles, and Area holds
 * an origin Coordinate and a length in meters. Each type has public mutable fields. clear resets
 * defaults and invalidates the cached size, writeTo and computeSerializedSize skip default values
 * under identical conditions, and mergeFrom loops over tags until input ends. Area embeds
 * Coordinate as a length-delimited sub-message, so serializing an Area writes its origin through
 * Coordinate's own writeTo.
 */
package com.torrorio.hive.api.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

@SuppressWarnings("hiding")
public final class Geographic extends MessageNano {

    private static volatile Geographic[] _emptyArray;

    /**
     * Lazily creates a shared empty array, guarded by double-checked locking on the nano runtime's
     * shared lock.
     */
    public static Geographic[] emptyArray() {
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new Geographic[0];
                }
            }
        }
        return _emptyArray;
    }

    public static final class Coordinate extends MessageNano {

        private static volatile Coordinate[] _emptyArray;

        /**
         * Caches one zero-length Coordinate array; reading the volatile field outside the lock
         * lets later calls skip synchronisation.
         */
        public static Coordinate[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Coordinate[0];
                    }
                }
            }
            return _emptyArray;
        }

        // The latitude coordinate.
        public double latitude;

        // The longitude coordinate.
        public double longitude;

        public Coordinate() {
            clear();
        }

        /**
         * Zeroes both coordinates and marks the cached size stale with -1; returns this for
         * chaining.
         */
        public Coordinate clear() {
            latitude = 0D;
            longitude = 0D;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
            // The bit comparison writes -0.0 but omits exactly 0.0. A coordinate of 0.0 therefore
            // has no field on the wire and reads back as the default.
            if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(0D)) {
                output.writeDouble(1, latitude);
            }
            if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(0D)) {
                output.writeDouble(2, longitude);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            // Mirrors the conditions in writeTo; a mismatch would make the size that an embedding
            // Area announces for its origin wrong.
            if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(0D)) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeDoubleSize(1, latitude);
            }
            if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(0D)) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeDoubleSize(2, longitude);
            }
            return size;
        }

        @Override
        public Coordinate mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            while (true) {
                // Tag 9 is field 1 and tag 17 is field 2, both with the 64-bit wire type; 0 means
                // the input is exhausted.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 9: {
                        this.latitude = input.readDouble();
                        break;
                    }
                    case 17: {
                        this.longitude = input.readDouble();
                        break;
                    }
                    default: {
                        // Unknown fields are skipped rather than kept; when parseUnknownField
                        // returns false, parsing stops.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Throws InvalidProtocolBufferNanoException when the bytes do not form a valid message.
         */
        public static Coordinate parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Coordinate(), data);
        }

        public static Coordinate parseFrom(CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new Coordinate().mergeFrom(input);
        }
    }

    public static final class Area extends MessageNano {

        private static volatile Area[] _emptyArray;

        public static Area[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Area[0];
                    }
                }
            }
            return _emptyArray;
        }

        // The origin Coordinate for this area.
        public Coordinate origin;

        // The length of the area in meters.
        public double lengthInMeters;

        public Area() {
            clear();
        }

        public Area clear() {
            // Origin defaults to null rather than to an empty Coordinate, so a cleared Area writes
            // no origin field at all.
            origin = null;
            lengthInMeters = 0D;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
            // Origin is written only when set. A non-null origin whose coordinates are both zero
            // still produces an embedded message of length zero.
            if (this.origin != null) {
                output.writeMessage(1, this.origin);
            }
            if (Double.doubleToLongBits(lengthInMeters) != Double.doubleToLongBits(0D)) {
                output.writeDouble(2, lengthInMeters);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            // computeMessageSize counts the origin's own serialized size plus its tag and length
            // prefix.
            if (this.origin != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(1, this.origin);
            }
            if (Double.doubleToLongBits(lengthInMeters) != Double.doubleToLongBits(0D)) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeDoubleSize(2, lengthInMeters);
            }
            return size;
        }

        @Override
        public Area mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // Tag 10 is field 1 as a length-delimited message. An existing origin is
                    // reused and merged into, so a repeated origin field updates only the
                    // coordinates it carries instead of replacing the whole Coordinate.
                    case 10: {
                        if (this.origin == null) {
                            this.origin = new Coordinate();
                        }
                        input.readMessage(this.origin);
                        break;
                    }
                    // Tag 17 is field 2 with the 64-bit wire type, read as the length in meters.
                    case 17: {
                        this.lengthInMeters = input.readDouble();
                        break;
                    }
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        public static Area parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Area(), data);
        }

        public static Area parseFrom(CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new Area().mergeFrom(input);
        }
    }

    public Geographic() {
        clear();
    }

    /**
     * With no fields to reset, clearing only marks the cached size stale.
     */
    public Geographic clear() {
        cachedSize = -1;
        return this;
    }

    @Override
    public Geographic mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
        // Geographic declares no fields, so every tag other than 0 is skipped; parsing ends at end
        // of input or when parseUnknownField returns false.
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
            }
        }
    }

    /**
     * Because every field is skipped, the result has no content beyond its defaults even for
     * well-formed input.
     */
    public static Geographic parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new Geographic(), data);
    }

    public static Geographic parseFrom(CodedInputByteBufferNano input)
            throws java.io.IOException {
        return new Geographic().mergeFrom(input);
    }
}
