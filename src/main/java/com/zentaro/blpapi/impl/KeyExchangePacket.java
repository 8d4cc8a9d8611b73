/*
 * Builds a type 1 packet of four data words: the first four bytes of each key, then the two int
 * values, in that order.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class KeyExchangePacket extends PacketHeader {
    private byte[] keyOne;
    private byte[] keyTwo;
    private int valueOne;
    private int valueTwo;

    public KeyExchangePacket(byte[] keyOne, byte[] keyTwo, int valueOne,
            int valueTwo) {
        super(1, 4);
        this.keyOne = keyOne;
        this.valueOne = valueOne;
        this.keyTwo = keyTwo;
        this.valueTwo = valueTwo;
    }

    @Override
    public void writeTo(DataWriter writer) throws IOException {
        super.writeTo(writer);
        // Only bytes 0 to 3 of each key are sent, whatever the array length.
        writer.writeBytes(keyOne, 0, 4);
        writer.writeBytes(keyTwo, 0, 4);
        writer.writeInt(valueOne);
        writer.writeInt(valueTwo);
    }

}
