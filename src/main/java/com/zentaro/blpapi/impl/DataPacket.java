/*
 * Builds a type 4 packet: an int flags word, then the payload padded with zero bytes to whole
 * four-byte words.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class DataPacket extends PacketHeader {

    private int flags;
    private byte[] payload;

    public DataPacket(int flags, byte[] payload) {
        // E.g. a 5-byte payload gives 1 + (5+3)/4 = 3 data words; a null payload gives 1.
        super(4, 1
                + (payload != null ? (payload.length + 3) / 4 : 0));
        this.flags = flags;
        this.payload = payload;
    }

    @Override
    public void writeTo(DataWriter writer) throws IOException {
        super.writeTo(writer);
        writer.writeInt(flags);
        synchronized(this) {
            if (payload != null) writer.writeBytes(payload);
            // Here 5 bytes add (4-1)%4 = 3 zero bytes, and 8 bytes add none.
            if (payload != null) writer.writeBytes(new byte[(4 - payload.length % 4) % 4]);
        }
    }
}
