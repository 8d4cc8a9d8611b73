/*
 * Represents a packet whose two data words hold a long timestamp; it is built directly as type 22
 * or parsed from a RawPacket.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TimestampPacket extends PacketHeader {

    private long timestamp;
    public TimestampPacket(long timestamp)
    {
        super(22,2);
        this.timestamp = timestamp;
    }

    public TimestampPacket(RawPacket dataPacketSource) throws IOException {
        // Type and data length are copied from the source packet, then the long is read from the
        // start of its data.
        super(dataPacketSource.type(), dataPacketSource.getDataLength());
        ByteBuffer buffer = ByteBuffer.wrap(dataPacketSource.getData());
        readFrom(new ByteBufferReader(buffer));
    }

    @Override
    public void readFrom(ByteBufferReader reader) throws IOException {
        // Skips the header read, consuming only the eight timestamp bytes, which matches data
        // handed in without a header.
        timestamp = reader.readLong();
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    @Override
    public void writeTo(DataWriter writer) throws IOException {
        super.writeTo(writer);
        writer.writeLong(timestamp);
    }
    
}
