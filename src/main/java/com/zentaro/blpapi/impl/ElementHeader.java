package com.zentaro.blpapi.impl;

import java.io.IOException;

/**
 * Header of one element of a native field list: int32 field id, uint8 wire datatype, uint8 flags
 * (0x01 = null) and uint16 length of the whole element in 4-byte words. The payload follows,
 * zero-padded to a multiple of 4.
 */
public class ElementHeader {
    static final int HEADER_SIZE = 8;
    private static final int FLAG_NULL = 0x01;

    private int fieldId;
    private byte datatype;
    private int flags;
    private int lengthWords;

    public ElementHeader() {
    }

    /** A header for a payload of the given unpadded length. */
    public ElementHeader(int fieldId, byte datatype, boolean isNull, int payloadLength) {
        this.fieldId = fieldId;
        this.datatype = datatype;
        this.flags = isNull ? FLAG_NULL : 0;
        this.lengthWords = (HEADER_SIZE + payloadLength + 3) / 4;
    }

    public void reset() {
        fieldId = 0;
        datatype = 0;
        flags = 0;
        lengthWords = 0;
    }

    public void readFrom(ByteBufferReader reader) throws IOException {
        fieldId = reader.readInt();
        datatype = reader.readByte();
        flags = reader.readByte() & 0xFF;
        lengthWords = reader.readShort() & 0xFFFF;
    }

    public void writeTo(DataWriter writer) throws IOException {
        writer.writeInt(fieldId);
        writer.writeByte(datatype);
        writer.writeByte(flags);
        writer.writeShort(lengthWords);
    }

    /** Size of the whole element in bytes, header included. */
    public int length() {
        return lengthWords * 4;
    }

    /** Bytes after the header, padding included. */
    public int getPayloadLength() {
        return lengthWords == 0 ? 0 : length() - HEADER_SIZE;
    }

    public int getLength() {
        return getPayloadLength();
    }

    public boolean isNull() {
        return (flags & FLAG_NULL) != 0;
    }

    public byte getDatatype() {
        return datatype;
    }

    public int getFieldId() {
        return fieldId;
    }
}
