/*
 * Encodes and decodes a block of six unsigned 32-bit values followed by an optional
 * length-prefixed byte payload. The longs hold the unsigned values and are converted through
 * Unsigned on each side. write pads the payload with zero bytes to a 4-byte boundary, and read
 * takes the length word and then exactly that many bytes.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.Unsigned;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class PayloadBlock {
    /**
     * Holds the most pad bytes ever needed, three, and is only read from.
     */
    private static byte[] ZERO_PAD = { 0,0,0 };

    private long messageId;
    private long timeStamp;
    private long sourceId;
    private long destinationId;
    private long sequence;
    private long status;
    private byte[] payload;

    public void write(DataWriter dw) throws IOException {
        dw.writeInt(Unsigned.longToUnsignedInt(messageId));
        dw.writeInt(Unsigned.longToUnsignedInt(timeStamp));
        dw.writeInt(Unsigned.longToUnsignedInt(sourceId));
        dw.writeInt(Unsigned.longToUnsignedInt(destinationId));
        dw.writeInt(Unsigned.longToUnsignedInt(sequence));
        dw.writeInt(Unsigned.longToUnsignedInt(status));
        if(payload != null) {
            dw.writeInt(payload.length);
            dw.writeBytes(payload);
            // Bytes needed to reach a multiple of 4: a 5-byte payload needs (4-1)&3 = 3, and an
            // 8-byte one needs (4-0)&3 = 0.
            int padLen = (4 - (payload.length & 0x3)) & 0x3;
            if (padLen > 0) {
                dw.writeBytes(PayloadBlock.ZERO_PAD, 0, padLen);
            }
        }
    }

    /**
     * A missing length word, with fewer than 4 bytes left after the six values, is treated as no
     * payload.
     */
    public void read(ByteBufferReader reader, Message2 msg) throws IOException {
        messageId = Unsigned.intToUnsignedLong(reader.readInt());
        timeStamp = Unsigned.intToUnsignedLong(reader.readInt());
        sourceId = Unsigned.intToUnsignedLong(reader.readInt());
        destinationId = Unsigned.intToUnsignedLong(reader.readInt());
        sequence = Unsigned.intToUnsignedLong(reader.readInt());
        status = Unsigned.intToUnsignedLong(reader.readInt());
        int payloadLength = 0;
        if(reader.available() >= 4) {
            payloadLength = reader.readInt();
        } else {
            payloadLength = 0;
        }
        // With length 0 the method returns early, and payload keeps whatever value it held before.
        if(payloadLength == 0) {
            return;
        } else {
            // A negative length, or one larger than the remaining bytes, fails before any
            // allocation.
            if (payloadLength < 0 || payloadLength > reader.available()) {
                throw new IOException("Not enought data");
            }
            byte[] extension = new byte[payloadLength];
            int read;
            read = reader.read(extension);
            if (read != extension.length) {
                throw new IOException("Not enought data");
            }
            payload = extension;
        }
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Six value words plus, when there is a payload, its length word and bytes; a 5-byte payload
     * gives 24+4+5 = 33.
     */
    public int getEncodedSize() {
        return 6*4 + ((payload != null)?(4+payload.length):0);
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = Unsigned.checkUnsignedInt(timeStamp);
    }

    public void setStatus(AuthenticationContext status) {
        this.status = Unsigned.checkUnsignedInt(status.value());
    }


    /**
     * Stores the string's US-ASCII bytes; null removes the payload, so write emits no length word.
     */
    public void setPayloadAscii(String payload) throws UnsupportedEncodingException {
        if(payload != null) {
            this.payload = payload.getBytes("US-ASCII");
        } else {
            this.payload = null;
        }
    }


    public void setSourceId(long destinationId) {
        this.sourceId = Unsigned.checkUnsignedInt(destinationId);
    }
}
