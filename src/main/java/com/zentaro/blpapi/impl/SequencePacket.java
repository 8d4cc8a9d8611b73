/*
 * Represents a type 2049 packet with one data word holding an int sequence number, parsed from the
 * first four bytes of a RawPacket's data.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SequencePacket extends PacketHeader {

    private int sequenceNumber;

    public SequencePacket() {
        super(2049, 1);
    }

    public SequencePacket(RawPacket dataPacketSource) throws IOException {
        // Type and length are fixed here rather than copied from the source packet.
        super(2049, 1);
        ByteBuffer buffer = ByteBuffer.wrap(dataPacketSource.getData());
        readSequenceNumber(new ByteBufferReader(buffer));
    }

    private void readSequenceNumber(ByteBufferReader reader) throws IOException {
        sequenceNumber = reader.readInt();
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }
}
