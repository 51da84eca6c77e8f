/*
 * Defines a three-level protocol buffer message tree for offline data. The top level holds a list
 * of regions. Each region holds bounding coordinates, a name, a list of long IDs and a list of
 * download records. Each download record holds a key, a byte count, an update time and two flags.
 * Every type writes itself with writeTo, sizes itself with computeSerializedSize and reads with a
 * tag-driven mergeFrom loop, and parents hand nested fields to the child type's own methods.
 * Fields at their default value are left out on write and restored by clear, so a fresh parsed
 * instance shows defaults for absent fields.
 */
package com.torrorio.android.torrorio.data.offline.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.torrorio.android.torrorio.data.tiles.nano.Coordinate;

public final class OfflineMetadata extends MessageNano {

  /**
   * Field 1, repeated; null entries are skipped by both writeTo and computeSerializedSize rather
   * than failing.
   */
  public RegionMetadata[] regionMetadatas;

  /**
   * One region entry, written by the top level as a length-prefixed field 1 message.
   */
  public static final class RegionMetadata extends MessageNano {

    public static final class DownloadMetadata extends MessageNano {

      /**
       * Field numbers 1 to 5 follow declaration order; a field holding its default (empty key,
       * zero, false) is not written, so after parsing it cannot be told apart from one that was
       * never set.
       */
      public String key;
      public long bytesUsed;
      public long lastUpdated;
      public boolean isInProgress;
      public boolean hasError;

      /**
       * Shared zero-length array, created once on first use by double-checked locking on the
       * library-wide lock; volatile keeps the unsynchronized first check from seeing a
       * half-published reference.
       */
      private static volatile DownloadMetadata[] _emptyArray;
      public static DownloadMetadata[] emptyArray() {
        if (_emptyArray == null) {
          synchronized (
              InternalNano.LAZY_INIT_LOCK) {
            if (_emptyArray == null) {
              _emptyArray = new DownloadMetadata[0];
            }
          }
        }
        return _emptyArray;
      }

      public DownloadMetadata() {
        // Relies on clear to set every field, so a new instance and a cleared one are identical.
        clear();
      }

      public DownloadMetadata clear() {
        key = "";
        bytesUsed = 0L;
        lastUpdated = 0L;
        isInProgress = false;
        hasError = false;
        // -1 marks the cached byte size as unknown, so the next size query recomputes it after a
        // reset.
        cachedSize = -1;
        return this;
      }

      @Override
      public void writeTo(CodedOutputByteBufferNano output)
          throws java.io.IOException {
        if (!this.key.equals("")) {
          output.writeString(1, this.key);
        }
        if (this.bytesUsed != 0L) {
          output.writeInt64(2, this.bytesUsed);
        }
        if (this.lastUpdated != 0L) {
          output.writeInt64(3, this.lastUpdated);
        }
        if (this.isInProgress != false) {
          output.writeBool(4, this.isInProgress);
        }
        if (this.hasError != false) {
          output.writeBool(5, this.hasError);
        }
        super.writeTo(output);
      }

      @Override
      protected int computeSerializedSize() {
        // Each non-default field adds its tag plus payload under the same conditions writeTo uses,
        // so a parent's length prefix matches the bytes actually emitted.
        int size = super.computeSerializedSize();
        if (!this.key.equals("")) {
          size += CodedOutputByteBufferNano.computeStringSize(1, this.key);
        }
        if (this.bytesUsed != 0L) {
          size += CodedOutputByteBufferNano.computeInt64Size(2, this.bytesUsed);
        }
        if (this.lastUpdated != 0L) {
          size += CodedOutputByteBufferNano.computeInt64Size(3, this.lastUpdated);
        }
        if (this.isInProgress != false) {
          size += CodedOutputByteBufferNano.computeBoolSize(4, this.isInProgress);
        }
        if (this.hasError != false) {
          size += CodedOutputByteBufferNano.computeBoolSize(5, this.hasError);
        }
        return size;
      }

      @Override
      public DownloadMetadata mergeFrom(CodedInputByteBufferNano input)
          throws java.io.IOException {
        while (true) {
          // A tag packs field number and wire type as number * 8 + type, so 10 is field 1
          // length-delimited, 16 is field 2 varint, 24 field 3, 32 field 4 and 40 field 5; tag 0
          // means end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              return this;
            default: {
              // Unknown tags are skipped and not kept; a false return, which the reader gives at
              // an end-group tag, ends this message.
              if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
              }
              break;
            }
            case 10: {
              // A scalar seen twice is overwritten, so the last value in the stream wins.
              this.key = input.readString();
              break;
            }
            case 16: {
              this.bytesUsed = input.readInt64();
              break;
            }
            case 24: {
              this.lastUpdated = input.readInt64();
              break;
            }
            case 32: {
              this.isInProgress = input.readBool();
              break;
            }
            case 40: {
              this.hasError = input.readBool();
              break;
            }
          }
        }
      }

      public static DownloadMetadata parseFrom(byte[] data)
          throws InvalidProtocolBufferNanoException {
        // Byte-array entry point; malformed data surfaces as InvalidProtocolBufferNanoException
        // rather than a general IOException.
        return MessageNano.mergeFrom(new DownloadMetadata(), data);
      }

      public static DownloadMetadata parseFrom(CodedInputByteBufferNano input)
          throws java.io.IOException {
        // Stream entry point; reads until tag 0 or an end-group tag.
        return new DownloadMetadata().mergeFrom(input);
      }
    }

    public Coordinate[] boundingCoordinates;
    public String name;
    public long[] mapboxRegionIDs;
    public DownloadMetadata[] downloadMetadatas;

    private static volatile RegionMetadata[] _emptyArray;
    public static RegionMetadata[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new RegionMetadata[0];
          }
        }
      }
      return _emptyArray;
    }

    public RegionMetadata() {
      clear();
    }

    public RegionMetadata clear() {
      // Defaults are shared empty arrays rather than null, so callers can iterate without null
      // checks.
      boundingCoordinates = Coordinate.emptyArray();
      name = "";
      mapboxRegionIDs = WireFormatNano.EMPTY_LONG_ARRAY;
      downloadMetadatas = DownloadMetadata.emptyArray();
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (this.boundingCoordinates != null && this.boundingCoordinates.length > 0) {
        for (int i = 0; i < this.boundingCoordinates.length; i++) {
          Coordinate element = this.boundingCoordinates[i];
          if (element != null) {
            output.writeMessage(1, element);
          }
        }
      }
      if (!this.name.equals("")) {
        output.writeString(2, this.name);
      }
      // IDs are written unpacked, one tag 24 per element, while mergeFrom accepts both this and
      // the packed form.
      if (this.mapboxRegionIDs != null && this.mapboxRegionIDs.length > 0) {
        for (int i = 0; i < this.mapboxRegionIDs.length; i++) {
          output.writeInt64(3, this.mapboxRegionIDs[i]);
        }
      }
      if (this.downloadMetadatas != null && this.downloadMetadatas.length > 0) {
        for (int i = 0; i < this.downloadMetadatas.length; i++) {
          DownloadMetadata element = this.downloadMetadatas[i];
          if (element != null) {
            output.writeMessage(4, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.boundingCoordinates != null && this.boundingCoordinates.length > 0) {
        for (int i = 0; i < this.boundingCoordinates.length; i++) {
          Coordinate element = this.boundingCoordinates[i];
          if (element != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, element);
          }
        }
      }
      if (!this.name.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(2, this.name);
      }
      if (this.mapboxRegionIDs != null && this.mapboxRegionIDs.length > 0) {
        // Example: IDs {5, 300} need 1 and 2 varint bytes, giving dataSize 3, plus one tag byte
        // each, total 5.
        int dataSize = 0;
        for (int i = 0; i < this.mapboxRegionIDs.length; i++) {
          long element = this.mapboxRegionIDs[i];
          dataSize += CodedOutputByteBufferNano.computeInt64SizeNoTag(element);
        }
        size += dataSize;
        // Tag 24 fits in a single varint byte, hence a flat one byte per element.
        size += 1 * this.mapboxRegionIDs.length;
      }
      if (this.downloadMetadatas != null && this.downloadMetadatas.length > 0) {
        for (int i = 0; i < this.downloadMetadatas.length; i++) {
          DownloadMetadata element = this.downloadMetadatas[i];
          if (element != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(4, element);
          }
        }
      }
      return size;
    }

    @Override
    public RegionMetadata mergeFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {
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
          case 10: {
            // Counts how many consecutive field 1 entries follow, this one included, by peeking
            // ahead and rewinding, so the array is resized once per run instead of once per
            // element.
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
            // New elements are appended after any existing ones, so merging into an instance that
            // already has coordinates concatenates the lists.
            int i = this.boundingCoordinates == null ? 0 : this.boundingCoordinates.length;
            Coordinate[] newArray = new Coordinate[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.boundingCoordinates, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new Coordinate();
              input.readMessage(newArray[i]);
              // Consumes the tag of the next element in the run, already known to be tag 10 from
              // the count above.
              input.readTag();
            }
            // Last one without readTag.
            newArray[i] = new Coordinate();
            // The following tag is left unread so the outer loop's readTag sees the next field.
            input.readMessage(newArray[i]);
            this.boundingCoordinates = newArray;
            break;
          }
          case 18: {
            this.name = input.readString();
            break;
          }
          case 24: {
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 24);
            int i = this.mapboxRegionIDs == null ? 0 : this.mapboxRegionIDs.length;
            long[] newArray = new long[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.mapboxRegionIDs, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = input.readInt64();
              input.readTag();
            }
            // Last one without readTag.
            newArray[i] = input.readInt64();
            this.mapboxRegionIDs = newArray;
            break;
          }
          case 26: {
            // Packed form of field 3: a byte length, then varints back to back with no tags
            // between them.
            int length = input.readRawVarint32();
            int limit = input.pushLimit(length);
            int arrayLength = 0;
            int startPos = input.getPosition();
            // The first pass only counts values inside the limit, then rewinds so the second pass
            // fills an exactly sized array. Example: 5 and 300 take 3 bytes and count as 2.
            while (input.getBytesUntilLimit() > 0) {
              input.readInt64();
              arrayLength++;
            }
            input.rewindToPosition(startPos);
            int i = this.mapboxRegionIDs == null ? 0 : this.mapboxRegionIDs.length;
            long[] newArray = new long[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.mapboxRegionIDs, 0, newArray, 0, i);
            }
            for (; i < newArray.length; i++) {
              newArray[i] = input.readInt64();
            }
            this.mapboxRegionIDs = newArray;
            // Restores the enclosing limit returned by pushLimit so reading continues in this
            // message.
            input.popLimit(limit);
            break;
          }
          case 34: {
            // Same run-counting append scheme as field 1, for DownloadMetadata entries under field
            // 4.
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
            int i = this.downloadMetadatas == null ? 0 : this.downloadMetadatas.length;
            DownloadMetadata[] newArray = new DownloadMetadata[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.downloadMetadatas, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new DownloadMetadata();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            // Last one without readTag.
            newArray[i] = new DownloadMetadata();
            // Leaves the next tag for the outer loop, as in the other repeated fields.
            input.readMessage(newArray[i]);
            this.downloadMetadatas = newArray;
            break;
          }
        }
      }
    }

    public static RegionMetadata parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new RegionMetadata(), data);
    }

    public static RegionMetadata parseFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new RegionMetadata().mergeFrom(input);
    }
  }

  private static volatile OfflineMetadata[] _emptyArray;
  /**
   * Same lazy shared empty array as the nested types, used by callers needing a zero-length list
   * of top-level messages.
   */
  public static OfflineMetadata[] emptyArray() {
    if (_emptyArray == null) {
      synchronized (
          InternalNano.LAZY_INIT_LOCK) {
        if (_emptyArray == null) {
          _emptyArray = new OfflineMetadata[0];
        }
      }
    }
    return _emptyArray;
  }

  public OfflineMetadata() {
    clear();
  }

  public OfflineMetadata clear() {
    // Resets to the shared empty region list rather than null.
    regionMetadatas = RegionMetadata.emptyArray();
    cachedSize = -1;
    return this;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output)
      throws java.io.IOException {
    // Each region is written as a length-prefixed field 1 entry whose prefix comes from the
    // child's computed size, so the child's computeSerializedSize must agree with its writeTo.
    if (this.regionMetadatas != null && this.regionMetadatas.length > 0) {
      for (int i = 0; i < this.regionMetadatas.length; i++) {
        RegionMetadata element = this.regionMetadatas[i];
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
    if (this.regionMetadatas != null && this.regionMetadatas.length > 0) {
      for (int i = 0; i < this.regionMetadatas.length; i++) {
        RegionMetadata element = this.regionMetadatas[i];
        if (element != null) {
          size += CodedOutputByteBufferNano.computeMessageSize(1, element);
        }
      }
    }
    return size;
  }

  @Override
  public OfflineMetadata mergeFrom(CodedInputByteBufferNano input)
      throws java.io.IOException {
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
        case 10: {
          // Regions accumulate across runs and across merges into the same instance, as with the
          // nested lists.
          int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
          int i = this.regionMetadatas == null ? 0 : this.regionMetadatas.length;
          RegionMetadata[] newArray = new RegionMetadata[i + arrayLength];
          if (i != 0) {
            System.arraycopy(this.regionMetadatas, 0, newArray, 0, i);
          }
          for (; i < newArray.length - 1; i++) {
            newArray[i] = new RegionMetadata();
            input.readMessage(newArray[i]);
            input.readTag();
          }
          // Last one without readTag.
          newArray[i] = new RegionMetadata();
          input.readMessage(newArray[i]);
          this.regionMetadatas = newArray;
          break;
        }
      }
    }
  }

  public static OfflineMetadata parseFrom(byte[] data)
      throws InvalidProtocolBufferNanoException {
    // Entry point for a whole serialized blob; starts from a cleared instance, so absent fields
    // read as defaults.
    return MessageNano.mergeFrom(new OfflineMetadata(), data);
  }

  public static OfflineMetadata parseFrom(CodedInputByteBufferNano input)
      throws java.io.IOException {
    return new OfflineMetadata().mergeFrom(input);
  }
}
