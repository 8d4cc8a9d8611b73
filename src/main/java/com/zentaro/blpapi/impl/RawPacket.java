/*
 * Keeps a packet's header plus its data as uninterpreted bytes, so other packet classes can parse
 * the data later.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class RawPacket extends PacketHeader {
    private byte[] data;

    public RawPacket() {
        super();
        data = null;
    }

    public RawPacket(final int packetType, byte[] data, final int wordLength) {
        super(packetType, wordLength);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public void readFrom(final ByteBufferReader reader) throws IOException {
        super.readFrom(reader);
        // Allocates data length times four bytes, e.g. a header word length of 3 gives 8 bytes.
        data = new byte[getDataLength() * 4];
        reader.read(data);
    }

    @Override
    public void writeTo(final DataWriter encoder) throws IOException {
        super.writeTo(encoder);
        encoder.writeBytes(data);
    }
}
