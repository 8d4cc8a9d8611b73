/*
 * Builds and writes the framing header that goes in front of a message payload.
 * E2MessageHeader.populate works out the word count, the low and high length parts and the flag
 * byte from the sizes it is given. writeTo then writes them out, so populate must run first. An
 * E2ExtendedHeader is attached only when its field mask passes isValid. It then adds its own words
 * to the count and writes a control word plus one int per selected field. Each field flag is one
 * bit in the upper nibble of that mask.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class E2Framing {
  public static enum E2FieldFlag {
    E2_FIELD_SEQNO(0x10),
    E2_FIELD_PUBLISHER_ID(0x20),
    E2_FIELD_DATA_SOURCE_ID(0x40),
    E2_FIELD_GROUP_ID(0x80);

    private final int flagValue;
    private E2FieldFlag(int flagValue) {
      this.flagValue = flagValue;
    }
    public int value() {
      return flagValue;
    }
  }
  
  public static class E2ExtendedHeader {
    private int controlWord;
    private int sequenceNumber;
    private int publisherId;
    private int dataSourceId;
    private int groupId;
    private byte extraFlags;
    private int fieldMask;
    
    public E2ExtendedHeader(int fieldMask) {
      this.fieldMask = fieldMask;
      this.extraFlags = 0;
    }

    public void setSequenceNumber(int sequenceNumber) {
      this.sequenceNumber = sequenceNumber;
    }
    
    public int getSequenceNumber() {return sequenceNumber;}

    public boolean isValid() {
      // Valid means at least one flag bit is set and no bit outside 0xf0 is set; a mask of 0x30
      // passes, while 0 or 0x31 fails.
      return 0 != fieldMask && (0 == (fieldMask & ~(0xf0)));
    }
    
    public int getLength() {
      // One word for each selected field plus one for the control word, so a mask of 0x30 gives 3
      // and a full 0xf0 mask gives 5.
      return Integer.bitCount(fieldMask) + 1;
    }
    
    public void writeTo(DataWriter output) throws IOException {
      // The control word puts the word count in the low nibble, the field mask in bits 4 to 7 and
      // the extra flags in bits 8 to 15. For a valid mask the count is at most 5, so it cannot
      // clash with the flag bits.
      controlWord = getLength();
      controlWord |= fieldMask;
      controlWord |= (extraFlags << 8);
      output.writeInt(controlWord);
      
      // Fields are written in ascending bit order, because the mask alone tells a reader which
      // ints are present.
      if (0 != (fieldMask & 0x10)) {
        output.writeInt(sequenceNumber);
      }
      
      if (0 != (fieldMask & 0x20)) {
        output.writeInt(publisherId);
      }

      if (0 != (fieldMask & 0x40)) {
        output.writeInt(dataSourceId);
      }
      
      if (0 != (fieldMask & 0x80)) {
        output.writeInt(groupId);
      }
    }
  }

  public static class E2MessageHeader {
    public int sourceId;
    public int publisherId;
    public int groupId;
    public byte flags;
    public byte headerLength;
    public short length;
    public short wordCountHigh;
    public short lengthHigh;
    public boolean extendedLength;
    public E2ExtendedHeader extendedHeader;
      
    public void populate(int sourceId, int publisherId, int groupId,
        int length, int payloadLength, int flagBits, E2ExtendedHeader extendedHeader) {
      boolean hasExtendedLength = false;
      
      // The 16 fixed header bytes plus the payload rounded up to a multiple of 4, counted in
      // 4-byte words; a 5-byte payload pads by (4-1)&3=3, giving (16+5+3)/4=6 words.
      int headerWords = 16 + payloadLength + (4 - (payloadLength & 0x3) & 0x3);
      headerWords /= 4;

      if (null != extendedHeader && extendedHeader.isValid()) {
        this.extendedHeader = extendedHeader;
        headerWords += extendedHeader.getLength();
      }

      // Extended length is needed when the length does not fit in 16 bits or the word count does
      // not fit in 8 bits; it costs one more word for the two extra shorts.
      if ((length & ~0xffff) > 0 || (headerWords & ~0xff) > 0) {
        hasExtendedLength = true;
        ++headerWords;
      }
      
      this.publisherId = publisherId;
      this.sourceId = sourceId;
      this.groupId = groupId;
      // Only the low 8 bits of the word count and the low 16 bits of the length go here; the high
      // parts are kept separately below.
      headerLength = (byte) (headerWords & 0xff);
      this.length = (short) (length & 0xffff);
      // The caller's flag bits go in the upper nibble; bit 0 marks extended length and bit 2 marks
      // an extended header.
      flags = (byte) ((flagBits << 4) & 0xf0);
      
      extendedLength = hasExtendedLength;
      if (hasExtendedLength) {
        // uses extended length
        flags |= 1;
        // Example: 300 words gives 1 here, while headerLength holds 300 & 0xff = 44.
        wordCountHigh = (short) (headerWords >> 8);
        lengthHigh = (short) (length >> 16);
      }

      if (null != extendedHeader && extendedHeader.isValid()) {
        // has extended header
        flags |= 4;
      }
    }
    
    /**
     * Fields are written in the layout populate's sizing assumes: three ints, then the flag byte,
     * length byte and length short, making 16 bytes. The optional 4 bytes of high parts come next,
     * then the extended header.
     */
    public void writeTo(DataWriter output) throws IOException {
      output.writeInt(sourceId);
      output.writeInt(publisherId);
      output.writeInt(groupId);
      output.writeByte(flags);
      output.writeByte(headerLength);
      output.writeShort(length);
      
      if (extendedLength) {
        output.writeShort(wordCountHigh);
        output.writeShort(lengthHigh);
      }
      
      if (null != extendedHeader && extendedHeader.isValid()) {
        extendedHeader.writeTo(output);
      }
    }  
  }

}
