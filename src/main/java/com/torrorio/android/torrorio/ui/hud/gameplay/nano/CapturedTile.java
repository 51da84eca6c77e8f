/*
 * A protobuf nano message that holds one captured tile: an optional nested DroneInfo, an int index
 * and three strings for an image file path, an acquisition time and an upload URL. writeTo and
 * computeSerializedSize apply the same skip-if-default checks, so the computed size matches the
 * bytes written. mergeFrom reads tagged fields into this instance until the input ends. The
 * parseFrom methods are shortcuts that build a fresh instance and merge into it.
 */
package com.torrorio.android.torrorio.ui.hud.gameplay.nano;

public final class CapturedTile extends com.google.protobuf.nano.MessageNano {

  private static volatile CapturedTile[] _emptyArray;
  /**
   * Double-checked locking on the volatile field means at most one shared zero-length array is
   * published, even under concurrent first calls.
   */
  public static CapturedTile[] emptyArray() {
    // Lazily initializes the empty array
    if (_emptyArray == null) {
      synchronized (
          com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
        if (_emptyArray == null) {
          _emptyArray = new CapturedTile[0];
        }
      }
    }
    return _emptyArray;
  }

  // field 1
  public com.torrorio.android.torrorio.drones.nano.DroneInfo droneInfo;
  
  // field 2
  public int index;
  
  // field 3
  public String imageFilePath;
  
  // field 4
  public String timeAcquired;
  
  // field 5
  public String uploadUrl;


  public CapturedTile() {
    clear();
  }

  /**
   * Resets every field to its default so that writeTo omits it; setting cachedSize to -1 marks the
   * stored size as unknown so it is computed again. Returns this so it can be chained.
   */
  public CapturedTile clear() {
    droneInfo = null;
    index = 0;
    imageFilePath = "";
    timeAcquired = "";
    uploadUrl = "";
    // String fields must stay non-null, because writeTo and computeSerializedSize call equals on
    // them.
    cachedSize = -1;
    return this;
  }
  
  @Override
  public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
      throws java.io.IOException {
        // field 1
        if (this.droneInfo != null) {
          output.writeMessage(1, this.droneInfo);
        }
        // field 2
        if (this.index != 0) {
          output.writeInt32(2, this.index);
        }
        // field 3
        if (!this.imageFilePath.equals("")) {
          output.writeString(3, this.imageFilePath);
        }
        // field 4
        if (!this.timeAcquired.equals("")) {
          output.writeString(4, this.timeAcquired);
        }
        // field 5
        if (!this.uploadUrl.equals("")) {
          output.writeString(5, this.uploadUrl);
        }
    super.writeTo(output);
  }

  @Override
  protected int computeSerializedSize() {
    // Each field added here must be guarded exactly as in writeTo, or the length prefix written
    // for this message would not match its body.
    int size = super.computeSerializedSize();
        // field 1
        if (this.droneInfo != null) {
    size += com.google.protobuf.nano.CodedOutputByteBufferNano
        .computeMessageSize(1, this.droneInfo);
        }
        // field 2
        if (this.index != 0) {
    size += com.google.protobuf.nano.CodedOutputByteBufferNano
        .computeInt32Size(2, this.index);
        }
        // field 3
        if (!this.imageFilePath.equals("")) {
    size += com.google.protobuf.nano.CodedOutputByteBufferNano
        .computeStringSize(3, this.imageFilePath);
        }
        // field 4
        if (!this.timeAcquired.equals("")) {
    size += com.google.protobuf.nano.CodedOutputByteBufferNano
        .computeStringSize(4, this.timeAcquired);
        }
        // field 5
        if (!this.uploadUrl.equals("")) {
    size += com.google.protobuf.nano.CodedOutputByteBufferNano
        .computeStringSize(5, this.uploadUrl);
        }
    return size;
  }

  @Override
  public CapturedTile mergeFrom(
          com.google.protobuf.nano.CodedInputByteBufferNano input)
      throws java.io.IOException {
    while (true) {
      // Each tag is the field number shifted left by three, ORed with the wire type; for example
      // field 1 as length-delimited is 1<<3|2 = 10, and field 2 as varint is 2<<3|0 = 16.
      int tag = input.readTag();
      switch (tag) {
        // Tag 0 means the input is exhausted.
        case 0:
          return this;
        default: {
          // Unrecognised fields are skipped; if the skip reports false, parsing stops and the
          // fields read so far are kept.
          if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
            return this;
          }
          break;
        }
        // field 1
        case 10: {
          // A repeated field 1 is merged into the existing DroneInfo rather than replacing it,
          // while repeated scalar fields keep only the last value read.
          if (this.droneInfo == null) {
            this.droneInfo = new com.torrorio.android.torrorio.drones.nano.DroneInfo();
          }
          input.readMessage(this.droneInfo);
          break;
        }
        // field 2
        case 16: {
          this.index = input.readInt32();
          break;
        }
        // field 3
        case 26: {
          this.imageFilePath = input.readString();
          break;
        }
        // field 4
        case 34: {
          this.timeAcquired = input.readString();
          break;
        }
        // field 5
        case 42: {
          this.uploadUrl = input.readString();
          break;
        }
      }
    }
  }

  public static CapturedTile parseFrom(byte[] data)
      throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
    // Parses the whole array into a new instance and throws InvalidProtocolBufferNanoException if
    // the bytes are malformed.
    return com.google.protobuf.nano.MessageNano.mergeFrom(new CapturedTile(), data);
  }

  public static CapturedTile parseFrom(
          com.google.protobuf.nano.CodedInputByteBufferNano input)
      throws java.io.IOException {
    return new CapturedTile().mergeFrom(input);
  }
}
