/*
 * Builds a packet of type 2 whose single data word is the int count, written right after the
 * header.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class CountPacket extends PacketHeader {
    private int count;

    public CountPacket(int count) {
        super(2, 1);
        this.count = count;
    }

    @Override
    public void writeTo(DataWriter writer) throws IOException {
        super.writeTo(writer);
        writer.writeInt(count);
    }
}
