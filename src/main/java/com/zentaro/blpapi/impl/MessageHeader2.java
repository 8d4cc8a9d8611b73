/*
 * Holds the six 32-bit header fields and reads or writes them in one fixed order. readFrom fills
 * every field except extension. writeTo emits the same six fields and works out the total length
 * when none was read.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.Unsigned;

import java.io.IOException;

/**
 * The 24-byte v0 negotiation header: message type, total length, header length, payload length,
 * correlation id and a reserved word. The extension bytes are carried for the writer of the
 * enclosing message and are not part of these 24 bytes.
 */
public class MessageHeader2 implements Encodable2 {
    private static final int SIZE = 24;

    private int messageType;
    private long totalLength;
    /**
     * Because of this default, a fresh header written with no extension reports a total of 24.
     */
    private long headerLength = SIZE;
    private long payloadLength;
    private int correlationId;
    private int reserved;
    private byte[] extension;

    public MessageHeader2() {
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public long getPayloadLength() {
        return payloadLength;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public long getHeaderLength() {
        return headerLength;
    }

    public void setHeaderLength(long headerLength) {
        this.headerLength = headerLength;
    }

    public byte[] getExtension() {
        return extension;
    }

    public void setExtension(byte[] extension) {
        this.extension = extension;
    }

    @Override
    public void readFrom(ByteBufferReader reader) throws IOException {
        messageType = reader.readInt();
        totalLength = Unsigned.intToUnsignedLong(reader.readInt());
        headerLength = Unsigned.intToUnsignedLong(reader.readInt());
        payloadLength = Unsigned.intToUnsignedLong(reader.readInt());
        correlationId = reader.readInt();
        reserved = reader.readInt();
    }

    @Override
    public void writeTo(DataWriter writer) throws IOException {
        // A total of zero is replaced by the header length plus the extension length, for example
        // 24 + 8 = 32 with an eight-byte extension; the extension bytes themselves are not written
        // here.
        long total = totalLength;
        if (total == 0) {
            total = headerLength + (extension == null ? 0 : extension.length);
        }
        writer.writeInt(messageType);
        // Narrowing each long to int keeps its low 32 bits.
        writer.writeInt((int) total);
        writer.writeInt((int) headerLength);
        writer.writeInt((int) payloadLength);
        writer.writeInt(correlationId);
        writer.writeInt(reserved);
    }
}
