/*
 * Decodes a message header from a ByteBufferReader: sequence number, source id and a version/flags
 * byte, then a regular 16-byte or extended 20-byte layout of length and client id, then optional
 * 4-byte words announced by a flags word. readFrom also derives the payload size as the total
 * length minus the header bytes it consumed. The getters report what the last readFrom stored.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.Unsigned;

import java.io.IOException;

public final class MessageHeader4 {
    private long sequenceNumber;
    private int sourceId;
    private byte version;
    private boolean extended;
    private int lengthWords;
    private int clientId;

    public MessageHeader4() {
        reset();
    }

    public void reset() {
        this.sequenceNumber = 0;
        this.sourceId = 0;
        this.version = 0;
        this.extended = false;
        this.lengthWords = 0;
        this.clientId = 0;
        this.timeoutValue = -1;
        this.fragmentType = 0;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public int getSourceId() {
        return sourceId;
    }

    public byte getVersion() {
        return version;
    }
    
    /**
     * Reports only the base 16 or 20 bytes, without the optional words readFrom adds to
     * headerLength.
     */
    public int getHeaderLength() {
        return extended ? HEADER_LENGTH_EXTENDED : HEADER_LENGTH_REGULAR;
    }

    /**
     * lengthWords counts 4-byte words, so 10 words give 40 bytes.
     */
    public int length() {
        return lengthWords * 4;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    public int getClientId() {
        return clientId;
    }

    public int getFragmentType() {
        return fragmentType;
    }

    public void readFrom(ByteBufferReader in) throws IOException {
        sequenceNumber = in.readLong();
        sourceId = in.readInt();
        
        int versionFlags = in.readByte();
        
        // The high four bits hold the version; in the low bits 0x1 selects the extended layout and
        // 0x4 announces a flags word.
        version = (byte) ((versionFlags & ~0xf) >>> 4);
        if ((versionFlags & 0x1) != 0) {
            extended = true;
            short lengthLo = Unsigned
                    .byteToUnsignedShort(in.readByte());
            int clientIdLo = Unsigned.shortToUnsignedInt(in
                    .readShort());
            
            int lengthHi = Unsigned.shortToUnsignedInt(in.readShort());
            int clientIdHi = Unsigned.shortToUnsignedInt(in.readShort());
            
            // Length is 24 bits built from a 16-bit high part and an 8-bit low part: lengthHi 1
            // and lengthLo 2 give 258 words, 1032 bytes. Client id is 32 bits from two unsigned
            // shorts.
            lengthWords = lengthHi << 8 | lengthLo;

            clientId = clientIdHi << 16 | clientIdLo;
            headerLength = HEADER_LENGTH_EXTENDED;
        } else {
            extended = false;
            lengthWords = Unsigned.byteToUnsignedShort(in.readByte());
            clientId = Unsigned.shortToUnsignedInt(in.readShort());
            headerLength = HEADER_LENGTH_REGULAR;
        }
        
        // Each optional word adds 4 header bytes: flag 0x10 the timeout, 0x20 to 0x80 the reserved
        // words. Bits 8 and 9 of flags give fragmentType.
        if ((versionFlags & 0x4) != 0) {
            headerLength += 4;
            flags = in.readInt();
            fragmentType = (byte) ((flags & 0x300)>> 8); 
            if ((flags & 0x10) != 0) {
                headerLength += 4;
                timeoutValue = in.readInt();
            }
            if ((flags & 0x20) != 0) {
                headerLength += 4;
                reserved1 = in.readInt();
            }
            if ((flags & 0x40) != 0) {
                headerLength += 4;
                reserved2 = in.readInt();
            }
            if ((flags & 0x80) != 0) {
                headerLength += 4;
                reserved3 = in.readInt();
            }
        }
        
        // Example: regular header, lengthWords 10, a flags word with 0x10 set gives headerLength
        // 16+4+4 = 24 and payloadLength 40-24 = 16.
        payloadLength = lengthWords * 4 - headerLength;
        assert payloadLength >= 0;
    }

    private int headerLength;
    private int payloadLength;    
    private int flags;
    private byte fragmentType;
    private int timeoutValue;
    private int reserved1;
    private int reserved2;
    private int reserved3;

    private static final int HEADER_LENGTH_REGULAR = 16;
    private static final int HEADER_LENGTH_EXTENDED = 20;
}
