/*
 * Models a five-word, 20-byte message header and packs it to and from the wire field by field. The
 * two padding counts share one byte, and the payload and compression codes share another. The
 * setters keep the lengths consistent: updatePadding derives leading padding and total length from
 * a payload length, and setTrailingPadding moves both wordCount and totalLength by the change in
 * padding words. read logs a hex dump and throws IOException for a header that fails validate,
 * while write only logs a warning and still writes.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.HexDump;
import com.zentaro.blpapi.impl.infr.util.LogConfig;
import com.zentaro.blpapi.impl.infr.util.Unsigned;

import java.io.IOException;
import java.util.logging.Logger;

public class MessageHeader3 {
    private short version;
    private short flags;
    private int messageType;
    /**
     * Total bytes of header words, leading padding and payload; getPayloadLength subtracts the
     * other two parts to get the payload.
     */
    private long totalLength;
    /**
     * Count of 4-byte words covering the header words plus the trailing padding words.
     */
    private int wordCount;
    private byte leadingPadding;
    private byte trailingPadding;
    private short headerWords;
    private int correlationId;
    private PayloadEncoding payloadType = PayloadEncoding.STRUCT;
    private CompressionType compressionType  = CompressionType.NONE;
    private short reserved;
    private short flagBits;

    private static final Logger log = LogConfig.getLogger("blpapi.infr.MessageHeader");


    public MessageHeader3() {
    }

    /**
     * Starts with five header words and a 20-byte total; updatePadding(0) then leaves leading
     * padding 0 and the total at 20. trailingPadding stays 0, so validate returns -3 until
     * setTrailingPadding gives it at least 1.
     */
    public MessageHeader3(short version, short flags, int messageType, int correlationId) {
        this();
        this.version = Unsigned.checkUnsignedByte(version);
        this.flags   = Unsigned.checkUnsignedByte(flags);
        this.messageType  = Unsigned.checkUnsignedShort(messageType);
        this.correlationId = correlationId;
        this.headerWords = 5;
        this.wordCount = headerWords;
        this.totalLength = this.wordCount*4;
        updatePadding(0);
    }

    public void setMessageType(int messageType) {
        this.messageType = Unsigned.checkUnsignedShort(messageType);
    }

    public void setCorrelationId(int correlationId) {
        this.correlationId = correlationId;
    }

    /**
     * Leading padding rounds the payload up to a multiple of 4. For payload 10, 10&3 is 2, so the
     * padding is 2, and with five words the total is 20+10+2 = 32. The total is built from
     * wordCount, so call this after wordCount holds its final value.
     */
    public void updatePadding(long payloadLength) {
        this.leadingPadding = (byte)((payloadLength&3) !=0?4-(payloadLength&3):0);
        this.totalLength = (wordCount<<2) + payloadLength + leadingPadding;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = Unsigned.checkUnsignedInt(totalLength);
    }

    public void setWordCount(int wordCount) {
        this.wordCount = Unsigned.checkUnsignedShort(wordCount);
    }

    /**
     * Moves wordCount and totalLength by the change in padding words. Going from 0 to 1 adds one
     * word and 4 bytes, so 5 words and 32 bytes become 6 and 36.
     */
    public void setTrailingPadding(byte trailingPadding) {
        int prevPad = this.trailingPadding;
        this.trailingPadding = trailingPadding;
        totalLength = totalLength - (prevPad<<2) + (trailingPadding<<2);
        wordCount = wordCount - prevPad + trailingPadding;
    }

    public void setPayloadType(PayloadEncoding payloadType) {
        this.payloadType = payloadType;
    }

    public void setFlagBits(short flagBits) {
        this.flagBits = flagBits;
    }

    public void setRetransmission(boolean isRetrans) {
        if(isRetrans)
            this.flagBits |= 0x8;  // 1000
        else
            this.flagBits &= ~0x8; // 0111
    }

    public void setPartial(boolean isPartial) {
        if(isPartial)
            this.flagBits |= 0x10;  // 10000
        else
            this.flagBits &= ~0x10; // 01111
    }

    /**
     * Reads the fields in the exact order write emits them, widening each through the Unsigned
     * helpers.
     */
    public void read(ByteBufferReader reader) throws IOException {
        
        this.version = Unsigned.byteToUnsignedShort(reader.readByte());
        this.flags = Unsigned.byteToUnsignedShort(reader.readByte());
        this.messageType = Unsigned.shortToUnsignedInt(reader.readShort());
        this.totalLength = Unsigned.intToUnsignedLong(reader.readInt());
        this.wordCount = Unsigned.shortToUnsignedInt(reader.readShort());
        byte b6 = reader.readByte();
        // The top bits of this byte hold leading padding and the low six bits hold trailing
        // padding; a byte of 0x81 gives leading padding 2 and trailing padding 1.
        this.leadingPadding = (byte)((b6 & 0xe0&0xff)>>>6);
        this.trailingPadding = (byte)(b6 & 0x3f);
        this.headerWords = Unsigned.byteToUnsignedShort(reader.readByte());
        this.correlationId = reader.readInt();
        byte b90 = reader.readByte();
        // The payload encoding sits in the low nibble and the compression in the high nibble; 0x12
        // gives BER and ZLIB.
        this.payloadType = PayloadEncoding.fromCode(b90&0xf);
        this.compressionType = CompressionType.fromInt((b90&0xf0)>>>4);
        this.reserved = Unsigned.byteToUnsignedShort(reader.readByte());
        this.flagBits = reader.readShort();
        // On failure, the whole buffer up to its limit is dumped, not just the header bytes,
        // before the IOException.
        if (this.validate()!=0) {
           StringBuilder sb = new StringBuilder();
           sb.append(HexDump.PREFIX);
           HexDump.appendHex(sb, reader.getByteBuffer().array(),
                     0,
                     reader.getByteBuffer().limit());
           log.warning("Bad packet received...");
           log.warning(sb.toString());
           throw new IOException("Header validation failed");
        }
    }

    public short getVersion() {
        return version;
    }

    public short getFlags() {
        return flags;
    }

    public int getMessageType() {
        return messageType;
    }

    public int getCorrelationId() {
        return correlationId;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public int getWordCount() {
        return wordCount;
    }

    public short getHeaderWords() {
        return headerWords;
    }

    /**
     * For a total of 32, five words and leading padding 2, this gives 32-20-2 = 10.
     */
    public long getPayloadLength() {
        return totalLength - (wordCount<<2) - getLeadingPadding();
    }

    public int getLeadingPadding() {
        return leadingPadding;
    }

    public byte getTrailingPadding() {
        return trailingPadding;
    }

    public PayloadEncoding getPayloadType() {
        return payloadType;
    }

    /**
     * Bit 0x1 of flagBits marks the final fragment; setRetransmission and setPartial use 0x8 and
     * 0x10.
     */
    public boolean isFinal() {
        return (this.flagBits&0x1) != 0;
    }

    /**
     * An invalid header is still written after the warning, and the caller gets no signal.
     */
    public void write(DataWriter writer) throws IOException{
         if (this.validate()!=0) {
           log.warning("STREAMING OUT A BAD MESSAGE HEADER");
         }
         writer.writeByte((byte)version);
         writer.writeByte((byte)flags);
         writer.writeShort((short)messageType);
         writer.writeInt((int)totalLength);
         writer.writeShort((short)wordCount);
         writer.writeByte((byte)(trailingPadding | ((leadingPadding<<6) & 0xe0)));
         writer.writeByte((byte)headerWords);
         writer.writeInt(correlationId);
         // UNKNOWN codes are -1, which masks to 0xf in either nibble and reads back as UNKNOWN.
         writer.writeByte((byte)((payloadType.getCode() & 0xf) | ((compressionType.getCode()<<4) & 0xf0)));
         writer.writeByte((byte)reserved);
         writer.writeShort(flagBits);
    }

    /**
     * Returns 0 when valid. It returns -1 for a non-positive version, negative flags or fewer than
     * 5 header words; -2 when header words exceed wordCount or the words outrun totalLength; and
     * -3 when trailing padding is below 1 or not under headerWords. For example, version 1, five
     * header words, wordCount 6, total 36 and trailing padding 1 pass.
     */
    public int validate() {
        if(getVersion() <= 0 || getFlags() < 0) {
            return -1;
        }
        if(getHeaderWords() < 5) {
            return -1;
        }
        if(getHeaderWords() > getWordCount()) {
            return -2;
        }
        if(getWordCount() * 4 > getTotalLength()) {
            return -2;
        }
        if(getTrailingPadding() < 1 || getTrailingPadding() >= getHeaderWords()) {
            return -3;
        }
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if(other == null || !(other instanceof MessageHeader3)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        MessageHeader3 oh = (MessageHeader3)other;
        return
        (      this.version         == oh.version
            && this.flags           == oh.flags
            && this.messageType     == oh.messageType
            && this.correlationId   == oh.correlationId
            && this.headerWords     == oh.headerWords
            && this.wordCount       == oh.wordCount
            && this.trailingPadding == oh.trailingPadding
            && this.totalLength     == oh.totalLength
            && this.reserved        == oh.reserved
            && this.flagBits        == oh.flagBits
            && this.payloadType     == oh.payloadType
            && this.compressionType == oh.compressionType
            && this.leadingPadding  == oh.leadingPadding);
    }

}
