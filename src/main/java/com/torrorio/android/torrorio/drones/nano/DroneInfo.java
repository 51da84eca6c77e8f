/*
 * Encodes and decodes a protocol buffer message made of double, integer, boolean and
 * nested-message fields, with four nested message types for obstruction entries, angle triples,
 * exposure values and storage figures. Every type follows the same cycle: clear sets each field to
 * the zero default that writeTo treats as absent, computeSerializedSize adds up the bytes of the
 * fields writeTo will emit, writeTo emits them in field-number order, and mergeFrom reads tagged
 * fields back in over whatever the instance already holds. A nested message is written with a
 * length prefix taken from its cached size, so sizes must be computed before writing, as the base
 * class's byte-array serialization does. The static parseFrom helpers always start from a freshly
 * cleared instance, so absent fields come back as their defaults.
 */
package com.torrorio.android.torrorio.drones.nano;

/**
 * Fields are public and have no setters, so nothing resets cachedSize when a field changes;
 * callers should get a fresh size from the base class before writing a changed instance.
 */
public final class DroneInfo extends
        com.google.protobuf.nano.MessageNano {

    /**
     * Created at most once and then shared; volatile, so a thread that sees it non-null also sees
     * the fully built array.
     */
    private static volatile DroneInfo[] _emptyArray;
    /**
     * Double-checked locking: the unlocked test keeps later calls cheap, and the second test under
     * the library-wide lock stops two threads that both saw null from each building an array.
     * Callers get a non-null zero-length array to use as the "no elements" value.
     */
    public static DroneInfo[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (
                    com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new DroneInfo[0];
                }
            }
        }
        return _emptyArray;
    }

    /**
     * Every double in this message is encoded as a fixed 64-bit value, 8 bytes plus its tag,
     * whenever its bits differ from +0.0.
     */
    public double latitude;

    public double longitude;

    public double approximateLatitude;

    public double approximateLongitude;

    public double altitudeFromTakeoff;

    /**
     * Nested messages stay null until set or until mergeFrom meets their field; null means absent
     * and is not written, while a non-null message is written even if all its own fields are zero.
     */
    public Orientation orientation;

    public double velocityX;

    public double velocityY;

    public double velocityZ;

    public double speed;

    public double groundSpeed;

    /**
     * Encoded as an int32 varint, field 12; a negative value is sign-extended on the wire and so
     * costs ten value bytes.
     */
    public int batteryLevel;

    public SDCardInfo sdCardInfo;

    public double homeLatitude;

    public double homeLongitude;

    public double homeAltitude;

    public double takeoffLatitude;

    public double takeoffLongitude;

    public double takeoffAltitude;

    /**
     * Held and encoded as a double like the coordinates, field 20: a value of 3 costs 10 bytes,
     * two tag bytes plus eight.
     */
    public double gpsSatelliteCount;

    public Orientation cameraOrientation;

    /**
     * Encoded as an int64 varint, field 22; zero is the absent value.
     */
    public long cameraCaptureTime;

    public boolean droneInfoMismatch;

    public boolean isFlying;

    public boolean isFailSafe;

    public boolean isMaxHeightReached;

    public boolean isIMUReady;

    public boolean isFlyingHome;

    /**
     * A plain int with no range check on read, unlike the enum-like fields of ObstructionInfo.
     */
    public int noFlyStatus;

    public boolean hasCompassError;

    public CameraExposureParameters cameraExposureParameters;

    public double rcSignalQuality;

    public double rcSignalStrength;

    public double altitudeFromGround;

    public double altitudeFromObstruction;

    public int returnToHomeAltitude;

    /**
     * Repeated field 37. clear sets it to the shared empty array, but writeTo and the sizer still
     * accept null and skip null elements.
     */
    public ObstructionInfo[] sensorObstructionInfos;

    /**
     * Every instance starts from the cleared state, so cachedSize starts at -1 rather than 0.
     */
    public DroneInfo() {
        clear();
    }

    /**
     * Resets each field to the default that writeTo skips, so a cleared message writes none of its
     * own fields. Returns this so an instance can be reused, as in msg.clear().mergeFrom(input),
     * instead of allocating; without the clear, mergeFrom would keep old values for fields the new
     * input lacks.
     */
    public DroneInfo clear() {
        latitude = 0D;
        longitude = 0D;
        approximateLatitude = 0D;
        approximateLongitude = 0D;
        altitudeFromTakeoff = 0D;
        orientation = null;
        velocityX = 0D;
        velocityY = 0D;
        velocityZ = 0D;
        speed = 0D;
        groundSpeed = 0D;
        batteryLevel = 0;
        sdCardInfo = null;
        homeLatitude = 0D;
        homeLongitude = 0D;
        homeAltitude = 0D;
        takeoffLatitude = 0D;
        takeoffLongitude = 0D;
        takeoffAltitude = 0D;
        gpsSatelliteCount = 0D;
        cameraOrientation = null;
        cameraCaptureTime = 0L;
        droneInfoMismatch = false;
        isFlying = false;
        isFailSafe = false;
        isMaxHeightReached = false;
        isIMUReady = false;
        isFlyingHome = false;
        noFlyStatus = 0;
        hasCompassError = false;
        cameraExposureParameters = null;
        rcSignalQuality = 0D;
        rcSignalStrength = 0D;
        altitudeFromGround = 0D;
        altitudeFromObstruction = 0D;
        returnToHomeAltitude = 0;
        // The shared zero-length array, not a new one; mergeFrom replaces the reference rather
        // than filling it, so the shared array is never written into.
        sensorObstructionInfos = ObstructionInfo.emptyArray();
        // -1 marks the cached serialized size as unknown, so the next size request recomputes it
        // instead of reusing a count from before the clear.
        cachedSize = -1;
        return this;
    }

    /**
     * Emits fields in ascending field-number order, each only when it differs from its default.
     * Its conditions must match computeSerializedSize branch for branch: a parent writes this
     * message's cached size as the length prefix, and any mismatch would make the prefix disagree
     * with the bytes that follow it.
     */
    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
            throws java.io.IOException {
        // Comparing raw bits rather than testing != 0 means -0.0 (sign bit set) counts as present
        // and is written, as is NaN, while +0.0 is skipped.
        if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(0D)) {
            output.writeDouble(1, latitude);
        }
        if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(0D)) {
            output.writeDouble(2, longitude);
        }
        if (Double.doubleToLongBits(approximateLatitude) != Double.doubleToLongBits(0D)) {
            output.writeDouble(3, approximateLatitude);
        }
        if (Double.doubleToLongBits(approximateLongitude) != Double.doubleToLongBits(0D)) {
            output.writeDouble(4, approximateLongitude);
        }
        if (Double.doubleToLongBits(altitudeFromTakeoff) != Double.doubleToLongBits(0D)) {
            output.writeDouble(5, altitudeFromTakeoff);
        }
        // Written as tag, then the nested message's cached size, then its body; the nested size
        // must already be computed.
        if (orientation != null) {
            output.writeMessage(6, orientation);
        }
        if (Double.doubleToLongBits(velocityX) != Double.doubleToLongBits(0D)) {
            output.writeDouble(7, velocityX);
        }
        if (Double.doubleToLongBits(velocityY) != Double.doubleToLongBits(0D)) {
            output.writeDouble(8, velocityY);
        }
        if (Double.doubleToLongBits(velocityZ) != Double.doubleToLongBits(0D)) {
            output.writeDouble(9, velocityZ);
        }
        if (Double.doubleToLongBits(speed) != Double.doubleToLongBits(0D)) {
            output.writeDouble(10, speed);
        }
        if (Double.doubleToLongBits(groundSpeed) != Double.doubleToLongBits(0D)) {
            output.writeDouble(11, groundSpeed);
        }
        // Zero is skipped; any other value, negative ones included, is written as a varint.
        if (batteryLevel != 0) {
            output.writeInt32(12, batteryLevel);
        }
        if (sdCardInfo != null) {
            output.writeMessage(13, sdCardInfo);
        }
        if (Double.doubleToLongBits(homeLatitude) != Double.doubleToLongBits(0D)) {
            output.writeDouble(14, homeLatitude);
        }
        if (Double.doubleToLongBits(homeLongitude) != Double.doubleToLongBits(0D)) {
            output.writeDouble(15, homeLongitude);
        }
        if (Double.doubleToLongBits(homeAltitude) != Double.doubleToLongBits(0D)) {
            output.writeDouble(16, homeAltitude);
        }
        if (Double.doubleToLongBits(takeoffLatitude) != Double.doubleToLongBits(0D)) {
            output.writeDouble(17, takeoffLatitude);
        }
        if (Double.doubleToLongBits(takeoffLongitude) != Double.doubleToLongBits(0D)) {
            output.writeDouble(18, takeoffLongitude);
        }
        if (Double.doubleToLongBits(takeoffAltitude) != Double.doubleToLongBits(0D)) {
            output.writeDouble(19, takeoffAltitude);
        }
        if (Double.doubleToLongBits(gpsSatelliteCount) != Double.doubleToLongBits(0D)) {
            output.writeDouble(20, gpsSatelliteCount);
        }
        if (cameraOrientation != null) {
            output.writeMessage(21, cameraOrientation);
        }
        if (cameraCaptureTime != 0L) {
            output.writeInt64(22, cameraCaptureTime);
        }
        // Booleans are written only when true, since false is the default a reader assumes for an
        // absent field.
        if (droneInfoMismatch != false) {
            output.writeBool(23, droneInfoMismatch);
        }
        if (isFlying != false) {
            output.writeBool(24, isFlying);
        }
        if (isFailSafe != false) {
            output.writeBool(25, isFailSafe);
        }
        if (isMaxHeightReached != false) {
            output.writeBool(26, isMaxHeightReached);
        }
        if (isIMUReady != false) {
            output.writeBool(27, isIMUReady);
        }
        if (isFlyingHome != false) {
            output.writeBool(28, isFlyingHome);
        }
        if (noFlyStatus != 0) {
            output.writeInt32(29, noFlyStatus);
        }
        if (hasCompassError != false) {
            output.writeBool(30, hasCompassError);
        }
        if (cameraExposureParameters != null) {
            output.writeMessage(31, cameraExposureParameters);
        }
        if (Double.doubleToLongBits(rcSignalQuality) != Double.doubleToLongBits(0D)) {
            output.writeDouble(32, rcSignalQuality);
        }
        if (Double.doubleToLongBits(rcSignalStrength) != Double.doubleToLongBits(0D)) {
            output.writeDouble(33, rcSignalStrength);
        }
        if (Double.doubleToLongBits(altitudeFromGround) != Double.doubleToLongBits(0D)) {
            output.writeDouble(34, altitudeFromGround);
        }
        if (Double.doubleToLongBits(altitudeFromObstruction) != Double.doubleToLongBits(0D)) {
            output.writeDouble(35, altitudeFromObstruction);
        }
        if (returnToHomeAltitude != 0) {
            output.writeInt32(36, returnToHomeAltitude);
        }
        // Each non-null element becomes its own field-37 record with tag, length and body, so
        // three elements give three records; null elements are left out, and a reader sees a
        // shorter list.
        if (sensorObstructionInfos != null && sensorObstructionInfos.length > 0) {
            for (int i = 0; i < sensorObstructionInfos.length; i++) {
                ObstructionInfo element = sensorObstructionInfos[i];
                if (element != null) {
                    output.writeMessage(37, element);
                }
            }
        }
        // Lets the base class add its share after the known fields, matching the starting value of
        // computeSerializedSize.
        super.writeTo(output);
    }

    /**
     * Mirrors writeTo, adding tag-plus-value bytes for each field writeTo would emit; the base
     * class keeps the result as the cached size that nested writes use for their length prefix.
     */
    @Override
    protected int computeSerializedSize() {
        // Starts from the base class's count so the total covers what super.writeTo adds.
        int size = super.computeSerializedSize();
        if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(0D)) {
            // Field 1 as a double costs 9 bytes: one tag byte plus eight value bytes.
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(1, latitude);
        }
        if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(2, longitude);
        }
        if (Double.doubleToLongBits(approximateLatitude) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(3, approximateLatitude);
        }
        if (Double.doubleToLongBits(approximateLongitude) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(4, approximateLongitude);
        }
        if (Double.doubleToLongBits(altitudeFromTakeoff) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(5, altitudeFromTakeoff);
        }
        // computeMessageSize counts the tag, the length varint and the nested body, and in doing
        // so refreshes the nested message's cached size that writeTo will read.
        if (orientation != null) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeMessageSize(6, orientation);
        }
        if (Double.doubleToLongBits(velocityX) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(7, velocityX);
        }
        if (Double.doubleToLongBits(velocityY) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(8, velocityY);
        }
        if (Double.doubleToLongBits(velocityZ) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(9, velocityZ);
        }
        if (Double.doubleToLongBits(speed) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(10, speed);
        }
        if (Double.doubleToLongBits(groundSpeed) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(11, groundSpeed);
        }
        // int32 size depends on the value: batteryLevel 80 gives 1 tag byte + 1 value byte = 2,
        // while -1 gives 1 + 10 = 11.
        if (batteryLevel != 0) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(12, batteryLevel);
        }
        if (sdCardInfo != null) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeMessageSize(13, sdCardInfo);
        }
        // From field 16 on, the tag needs two varint bytes (field 16 gives tag 129, above 127), so
        // each double from here costs 10 bytes.
        if (Double.doubleToLongBits(homeLatitude) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(14, homeLatitude);
        }
        if (Double.doubleToLongBits(homeLongitude) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(15, homeLongitude);
        }
        if (Double.doubleToLongBits(homeAltitude) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(16, homeAltitude);
        }
        if (Double.doubleToLongBits(takeoffLatitude) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(17, takeoffLatitude);
        }
        if (Double.doubleToLongBits(takeoffLongitude) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(18, takeoffLongitude);
        }
        if (Double.doubleToLongBits(takeoffAltitude) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(19, takeoffAltitude);
        }
        if (Double.doubleToLongBits(gpsSatelliteCount) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(20, gpsSatelliteCount);
        }
        if (cameraOrientation != null) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeMessageSize(21, cameraOrientation);
        }
        if (cameraCaptureTime != 0L) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt64Size(22, cameraCaptureTime);
        }
        // A true boolean here costs two tag bytes plus one value byte, 3 in all.
        if (droneInfoMismatch != false) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeBoolSize(23, droneInfoMismatch);
        }
        if (isFlying != false) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeBoolSize(24, isFlying);
        }
        if (isFailSafe != false) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeBoolSize(25, isFailSafe);
        }
        if (isMaxHeightReached != false) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeBoolSize(26, isMaxHeightReached);
        }
        if (isIMUReady != false) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeBoolSize(27, isIMUReady);
        }
        if (isFlyingHome != false) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeBoolSize(28, isFlyingHome);
        }
        if (noFlyStatus != 0) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(29, noFlyStatus);
        }
        if (hasCompassError != false) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeBoolSize(30, hasCompassError);
        }
        if (cameraExposureParameters != null) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeMessageSize(31, cameraExposureParameters);
        }
        if (Double.doubleToLongBits(rcSignalQuality) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(32, rcSignalQuality);
        }
        if (Double.doubleToLongBits(rcSignalStrength) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(33, rcSignalStrength);
        }
        if (Double.doubleToLongBits(altitudeFromGround) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(34, altitudeFromGround);
        }
        if (Double.doubleToLongBits(altitudeFromObstruction) != Double.doubleToLongBits(0D)) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeDoubleSize(35, altitudeFromObstruction);
        }
        if (returnToHomeAltitude != 0) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(36, returnToHomeAltitude);
        }
        // Counts each non-null element on its own, tag and length prefix included, matching the
        // loop in writeTo.
        if (sensorObstructionInfos != null && sensorObstructionInfos.length > 0) {
            for (int i = 0; i < sensorObstructionInfos.length; i++) {
                ObstructionInfo element = sensorObstructionInfos[i];
                if (element != null) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeMessageSize(37, element);
                }
            }
        }
        return size;
    }

    /**
     * Reads tags until readTag returns 0, at the end of the input or of an enclosing length limit,
     * or until parseUnknownField rejects a tag. Known fields overwrite the current value, so
     * fields missing from the input keep what the instance held; nested messages merge into an
     * existing instance, and the repeated list grows by appending.
     */
    @Override
    public DroneInfo mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
        while (true) {
            // Each tag packs field number and wire type as (field << 3) | type: 9 is field 1 with
            // type 1 (64-bit), 50 is field 6 with type 2 (length-delimited), 96 is field 12 with
            // type 0 (varint).
            int tag = input.readTag();
            switch (tag) {
                // Tag 0 means no more data, so the merge ends normally with what has been read.
                case 0:
                    return this;
                default: {
                    // Any tag not listed, including a known field number arriving with a different
                    // wire type, is skipped rather than kept, so re-encoding this message drops
                    // it; a false result stops reading and returns the partly filled message.
                    if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 9: {
                    latitude = input.readDouble();
                    break;
                }
                case 17: {
                    longitude = input.readDouble();
                    break;
                }
                case 25: {
                    approximateLatitude = input.readDouble();
                    break;
                }
                case 33: {
                    approximateLongitude = input.readDouble();
                    break;
                }
                case 41: {
                    altitudeFromTakeoff = input.readDouble();
                    break;
                }
                case 50: {
                    // Reuses an existing Orientation, so a second occurrence of field 6 merges
                    // into the same instance instead of replacing it.
                    if (orientation == null) {
                        orientation = new Orientation();
                    }
                    // readMessage reads the length prefix and limits the nested parse to that many
                    // bytes, which is why the nested mergeFrom meets tag 0 at its end.
                    input.readMessage(orientation);
                    break;
                }
                case 57: {
                    velocityX = input.readDouble();
                    break;
                }
                case 65: {
                    velocityY = input.readDouble();
                    break;
                }
                case 73: {
                    velocityZ = input.readDouble();
                    break;
                }
                case 81: {
                    speed = input.readDouble();
                    break;
                }
                case 89: {
                    groundSpeed = input.readDouble();
                    break;
                }
                // Tag 96 is field 12 read as a varint; the value is taken as given with no range
                // check.
                case 96: {
                    batteryLevel = input.readInt32();
                    break;
                }
                case 106: {
                    if (sdCardInfo == null) {
                        sdCardInfo = new SDCardInfo();
                    }
                    input.readMessage(sdCardInfo);
                    break;
                }
                case 113: {
                    homeLatitude = input.readDouble();
                    break;
                }
                case 121: {
                    homeLongitude = input.readDouble();
                    break;
                }
                case 129: {
                    homeAltitude = input.readDouble();
                    break;
                }
                case 137: {
                    takeoffLatitude = input.readDouble();
                    break;
                }
                case 145: {
                    takeoffLongitude = input.readDouble();
                    break;
                }
                case 153: {
                    takeoffAltitude = input.readDouble();
                    break;
                }
                case 161: {
                    gpsSatelliteCount = input.readDouble();
                    break;
                }
                // Tag 170 is field 21 with wire type 2; the same merge-into-existing rule as for
                // orientation applies.
                case 170: {
                    if (cameraOrientation == null) {
                        cameraOrientation = new Orientation();
                    }
                    input.readMessage(cameraOrientation);
                    break;
                }
                case 176: {
                    cameraCaptureTime = input.readInt64();
                    break;
                }
                case 184: {
                    droneInfoMismatch = input.readBool();
                    break;
                }
                case 192: {
                    isFlying = input.readBool();
                    break;
                }
                case 200: {
                    isFailSafe = input.readBool();
                    break;
                }
                case 208: {
                    isMaxHeightReached = input.readBool();
                    break;
                }
                case 216: {
                    isIMUReady = input.readBool();
                    break;
                }
                case 224: {
                    isFlyingHome = input.readBool();
                    break;
                }
                case 232: {
                    noFlyStatus = input.readInt32();
                    break;
                }
                case 240: {
                    hasCompassError = input.readBool();
                    break;
                }
                case 250: {
                    if (cameraExposureParameters == null) {
                        cameraExposureParameters = new CameraExposureParameters();
                    }
                    input.readMessage(cameraExposureParameters);
                    break;
                }
                // Tag 257 is field 32 with type 1: 32 << 3 is 256, plus 1.
                case 257: {
                    rcSignalQuality = input.readDouble();
                    break;
                }
                case 265: {
                    rcSignalStrength = input.readDouble();
                    break;
                }
                case 273: {
                    altitudeFromGround = input.readDouble();
                    break;
                }
                case 281: {
                    altitudeFromObstruction = input.readDouble();
                    break;
                }
                // Tag 288 is field 36 with type 0: 36 << 3 is 288.
                case 288: {
                    returnToHomeAltitude = input.readInt32();
                    break;
                }
                // Tag 298 is field 37 with type 2: 37 << 3 is 296, plus 2.
                case 298: {
                    // Counts how many field-37 records follow back to back, the current one
                    // included, then rewinds so the loop below can read them; records split apart
                    // by other fields arrive through later passes of this case and are appended.
                    int arrayLength = com.google.protobuf.nano.WireFormatNano
                            .getRepeatedFieldArrayLength(input, 298);
                    // Existing elements are kept and new ones appended: with 2 already held and
                    // arrayLength 3, newArray has 5 slots and reading fills indexes 2, 3 and 4.
                    int i = sensorObstructionInfos == null ? 0 : sensorObstructionInfos.length;
                    ObstructionInfo[] newArray =
                            new ObstructionInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(sensorObstructionInfos, 0, newArray, 0, i);
                    }
                    // Every record but the last is followed by another field-37 tag, which readTag
                    // consumes so the next readMessage starts at a length prefix.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new ObstructionInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = new ObstructionInfo();
                    // The last record's following tag is left unread, so the outer loop's readTag
                    // picks up whatever field comes next; arrayLength is at least 1 here because
                    // the tag just read is itself a record.
                    input.readMessage(newArray[i]);
                    // Assigned only after every read has succeeded; if a read throws, the field
                    // still refers to the old array.
                    sensorObstructionInfos = newArray;
                    break;
                }
            }
        }
    }

    /**
     * Parses a whole byte array into a new instance; read failures reach the caller as
     * InvalidProtocolBufferNanoException.
     */
    public static DroneInfo parseFrom(byte[] data)
            throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
        return com.google.protobuf.nano.MessageNano.mergeFrom(new DroneInfo(), data);
    }

    /**
     * Reads from the stream's current position into a new instance; with no limit set it reads to
     * the end of the buffer and treats every remaining tag as part of this message.
     */
    public static DroneInfo parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
        return new DroneInfo().mergeFrom(input);
    }

    /**
     * Message for one entry of the repeated field 37; its fields use numbers 2 through 8.
     */
    public static final class ObstructionInfo extends
            com.google.protobuf.nano.MessageNano {

        /**
         * Shared zero-length array, built once under the same lock as the outer class's.
         */
        private static volatile ObstructionInfo[] _emptyArray;
        public static ObstructionInfo[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new ObstructionInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * The only values mergeFrom accepts for source; any other value read is ignored.
         */
        public static final int Source_DATA = 0;
        public static final int Source_SENSOR = 1;

        /**
         * Floats are encoded as fixed 32-bit values, 4 bytes plus a one-byte tag, whenever their
         * bits differ from +0.0f.
         */
        public float distance;

        public float timeToImpact;

        public float height;

        /**
         * mergeFrom keeps only values 0 through 6 for this field.
         */
        public int direction;

        public int cellX;

        public int cellY;

        /**
         * When filled by mergeFrom it is Source_DATA or Source_SENSOR; Source_DATA equals the
         * default 0, so it is never written.
         */
        public int source;

        public ObstructionInfo() {
            clear();
        }

        /**
         * Resets to the defaults writeTo skips, so a cleared entry inside DroneInfo costs only its
         * tag and a zero length: 2 + 1 = 3 bytes.
         */
        public ObstructionInfo clear() {
            distance = 0F;
            timeToImpact = 0F;
            height = 0F;
            direction = 0;
            cellX = 0;
            cellY = 0;
            source = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Bit comparison as in the outer class: -0.0f is written, +0.0f skipped.
            if (Float.floatToIntBits(distance) != Float.floatToIntBits(0F)) {
                output.writeFloat(2, distance);
            }
            if (Float.floatToIntBits(timeToImpact) != Float.floatToIntBits(0F)) {
                output.writeFloat(3, timeToImpact);
            }
            if (Float.floatToIntBits(height) != Float.floatToIntBits(0F)) {
                output.writeFloat(4, height);
            }
            if (direction != 0) {
                output.writeInt32(5, direction);
            }
            if (cellX != 0) {
                output.writeInt32(6, cellX);
            }
            if (cellY != 0) {
                output.writeInt32(7, cellY);
            }
            // Source_DATA, being 0, leaves nothing on the wire; a reader then sees the default,
            // which is again Source_DATA.
            if (source != 0) {
                output.writeInt32(8, source);
            }
            super.writeTo(output);
        }

        /**
         * Must match writeTo exactly, because DroneInfo writes this size as each element's length
         * prefix.
         */
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (Float.floatToIntBits(distance) != Float.floatToIntBits(0F)) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeFloatSize(2, distance);
            }
            if (Float.floatToIntBits(timeToImpact) != Float.floatToIntBits(0F)) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeFloatSize(3, timeToImpact);
            }
            if (Float.floatToIntBits(height) != Float.floatToIntBits(0F)) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeFloatSize(4, height);
            }
            if (direction != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(5, direction);
            }
            if (cellX != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(6, cellX);
            }
            if (cellY != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(7, cellY);
            }
            if (source != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(8, source);
            }
            return size;
        }

        @Override
        public ObstructionInfo mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            // Same tag loop as DroneInfo.mergeFrom, with the two enum-like fields checked against
            // their accepted values.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    // Tag 21 is field 2 with wire type 5 (32-bit): 2 << 3 is 16, plus 5.
                    case 21: {
                        distance = input.readFloat();
                        break;
                    }
                    case 29: {
                        timeToImpact = input.readFloat();
                        break;
                    }
                    case 37: {
                        height = input.readFloat();
                        break;
                    }
                    case 40: {
                        // The varint is read even when it will be dropped, so the stream stays
                        // aligned; an out-of-range value leaves direction unchanged, so reading 9
                        // into a fresh entry leaves it 0.
                        int value = input.readInt32();
                        // Unknown enum values are ignored
                        switch (value) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                direction = value;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 48: {
                        cellX = input.readInt32();
                        break;
                    }
                    case 56: {
                        cellY = input.readInt32();
                        break;
                    }
                    case 64: {
                        // A value such as 2 is read and dropped, and source keeps its previous
                        // value.
                        int value = input.readInt32();
                        switch (value) {
                            case Source_DATA:
                            case Source_SENSOR:
                                source = value;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Parses a whole byte array into a new entry.
         */
        public static ObstructionInfo parseFrom(byte[] data)
                throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return com.google.protobuf.nano.MessageNano.mergeFrom(new ObstructionInfo(), data);
        }

        /**
         * Reads from the stream's position to its end or limit into a new entry.
         */
        public static ObstructionInfo parseFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new ObstructionInfo().mergeFrom(input);
        }
    }


    /**
     * Three-angle message used for both orientation (field 6) and cameraOrientation (field 21).
     */
    public static final class Orientation extends
            com.google.protobuf.nano.MessageNano {

        /**
         * Shared zero-length array, built once under the library-wide lock.
         */
        private static volatile Orientation[] _emptyArray;
        public static Orientation[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Orientation[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Fields 1 to 3, read with tags 9, 17 and 25 (field << 3, plus 1 for 64-bit).
         */
        public double pitch;

        public double roll;

        public double yaw;

        public Orientation() {
            clear();
        }

        /**
         * All three at zero gives an empty body, though a parent still writes its tag and a zero
         * length while the reference is non-null.
         */
        public Orientation clear() {
            pitch = 0D;
            roll = 0D;
            yaw = 0D;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Bit comparison: -0.0 is written and +0.0 skipped.
            if (Double.doubleToLongBits(pitch) != Double.doubleToLongBits(0D)) {
                output.writeDouble(1, pitch);
            }
            if (Double.doubleToLongBits(roll) != Double.doubleToLongBits(0D)) {
                output.writeDouble(2, roll);
            }
            if (Double.doubleToLongBits(yaw) != Double.doubleToLongBits(0D)) {
                output.writeDouble(3, yaw);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // A non-zero pitch alone gives 9 bytes: one tag byte and eight value bytes.
            int size = super.computeSerializedSize();
            if (Double.doubleToLongBits(pitch) != Double.doubleToLongBits(0D)) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeDoubleSize(1, pitch);
            }
            if (Double.doubleToLongBits(roll) != Double.doubleToLongBits(0D)) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeDoubleSize(2, roll);
            }
            if (Double.doubleToLongBits(yaw) != Double.doubleToLongBits(0D)) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeDoubleSize(3, yaw);
            }
            return size;
        }

        @Override
        public Orientation mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            // Reads until tag 0, which inside a parent comes at the end of the length limit set by
            // readMessage.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 9: {
                        pitch = input.readDouble();
                        break;
                    }
                    case 17: {
                        roll = input.readDouble();
                        break;
                    }
                    case 25: {
                        yaw = input.readDouble();
                        break;
                    }
                }
            }
        }

        /**
         * Parses a whole byte array into a new instance.
         */
        public static Orientation parseFrom(byte[] data)
                throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return com.google.protobuf.nano.MessageNano.mergeFrom(new Orientation(), data);
        }

        /**
         * Reads from the stream's position to its end or limit into a new instance.
         */
        public static Orientation parseFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new Orientation().mergeFrom(input);
        }
    }

    
    /**
     * Four-double message stored in field 31; a parent emits it whenever the reference is
     * non-null, even with all four at zero.
     */
    public static final class CameraExposureParameters extends
            com.google.protobuf.nano.MessageNano {

        /**
         * Shared zero-length array, built once under the library-wide lock.
         */
        private static volatile CameraExposureParameters[] _emptyArray;
        public static CameraExposureParameters[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new CameraExposureParameters[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Fields 1 to 4, each a fixed 64-bit double skipped when its bits equal +0.0.
         */
        public double aperture;

        public double exposureCompensation;

        public double iso;

        public double shutterSpeed;

        public CameraExposureParameters() {
            clear();
        }

        /**
         * Returns this so an instance can be reset and refilled without allocating.
         */
        public CameraExposureParameters clear() {
            aperture = 0D;
            exposureCompensation = 0D;
            iso = 0D;
            shutterSpeed = 0D;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Bit comparison: -0.0 is written and +0.0 skipped.
            if (Double.doubleToLongBits(aperture) != Double.doubleToLongBits(0D)) {
                output.writeDouble(1, aperture);
            }
            if (Double.doubleToLongBits(exposureCompensation) != Double.doubleToLongBits(0D)) {
                output.writeDouble(2, exposureCompensation);
            }
            if (Double.doubleToLongBits(iso) != Double.doubleToLongBits(0D)) {
                output.writeDouble(3, iso);
            }
            if (Double.doubleToLongBits(shutterSpeed) != Double.doubleToLongBits(0D)) {
                output.writeDouble(4, shutterSpeed);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // With all four fields set the body is 4 × 9 = 36 bytes.
            int size = super.computeSerializedSize();
            if (Double.doubleToLongBits(aperture) != Double.doubleToLongBits(0D)) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeDoubleSize(1, aperture);
            }
            if (Double.doubleToLongBits(exposureCompensation) != Double.doubleToLongBits(0D)) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeDoubleSize(2, exposureCompensation);
            }
            if (Double.doubleToLongBits(iso) != Double.doubleToLongBits(0D)) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeDoubleSize(3, iso);
            }
            if (Double.doubleToLongBits(shutterSpeed) != Double.doubleToLongBits(0D)) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeDoubleSize(4, shutterSpeed);
            }
            return size;
        }

        @Override
        public CameraExposureParameters mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            // Tags 9, 17, 25 and 33 are fields 1 to 4 with type 1; anything else is skipped.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 9: {
                        aperture = input.readDouble();
                        break;
                    }
                    case 17: {
                        exposureCompensation = input.readDouble();
                        break;
                    }
                    case 25: {
                        iso = input.readDouble();
                        break;
                    }
                    case 33: {
                        shutterSpeed = input.readDouble();
                        break;
                    }
                }
            }
        }

        /**
         * Parses a whole byte array into a new instance.
         */
        public static CameraExposureParameters parseFrom(byte[] data)
                throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return com.google.protobuf.nano.MessageNano.mergeFrom(new CameraExposureParameters(), data);
        }

        /**
         * Reads from the stream's position to its end or limit into a new instance.
         */
        public static CameraExposureParameters parseFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new CameraExposureParameters().mergeFrom(input);
        }
    }

    /**
     * Message of two integers and a flag, stored in field 13.
     */
    public static final class SDCardInfo extends
            com.google.protobuf.nano.MessageNano {

        /**
         * Shared zero-length array, built once under the library-wide lock.
         */
        private static volatile SDCardInfo[] _emptyArray;

        public static SDCardInfo[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new SDCardInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Fields 1 and 2 are int32 varints; zero is not written, and a negative value costs ten
         * value bytes.
         */
        public int freeSpace;

        public int totalSpace;

        /**
         * false is the default and is not written, so a reader cannot tell false from absent.
         */
        public boolean hasSDCard;

        public SDCardInfo() {
            clear();
        }

        /**
         * Returns this so an instance can be reset and refilled without allocating.
         */
        public SDCardInfo clear() {
            freeSpace = 0;
            totalSpace = 0;
            hasSDCard = false;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws java.io.IOException {
            if (freeSpace != 0) {
                output.writeInt32(1, freeSpace);
            }
            if (totalSpace != 0) {
                output.writeInt32(2, totalSpace);
            }
            if (hasSDCard != false) {
                output.writeBool(3, hasSDCard);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // With freeSpace 100, totalSpace 200 and hasSDCard true: 2 + 3 + 2 = 7 bytes, since
            // 200 needs a two-byte varint.
            int size = super.computeSerializedSize();
            if (freeSpace != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(1, freeSpace);
            }
            if (totalSpace != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(2, totalSpace);
            }
            if (hasSDCard != false) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeBoolSize(3, hasSDCard);
            }
            return size;
        }

        @Override
        public SDCardInfo mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            // Tags 8, 16 and 24 are fields 1 to 3 with varint type 0; other tags are skipped.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 8: {
                        freeSpace = input.readInt32();
                        break;
                    }
                    case 16: {
                        totalSpace = input.readInt32();
                        break;
                    }
                    case 24: {
                        hasSDCard = input.readBool();
                        break;
                    }
                }
            }
        }

        /**
         * Parses a whole byte array into a new instance.
         */
        public static SDCardInfo parseFrom(byte[] data)
                throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return com.google.protobuf.nano.MessageNano.mergeFrom(new SDCardInfo(), data);
        }

        /**
         * Reads from the stream's position to its end or limit into a new instance.
         */
        public static SDCardInfo parseFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new SDCardInfo().mergeFrom(input);
        }
    }

}
