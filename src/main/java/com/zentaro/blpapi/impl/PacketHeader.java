/*
 * Provides the common packet prefix: an unsigned 16-bit type and a 16-bit word length, written as
 * two shorts. The stored word length counts the header's own four-byte word, so subclasses pass
 * only their data word count and getDataLength subtracts one again.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.Unsigned;

import java.io.IOException;

public abstract class PacketHeader implements Encodable2 {

    private int packetType;
    private int wordLength;

    // Ctors for deserialization
    public PacketHeader() {
    }

    public PacketHeader(int packetType, int wordLength) {
        this.packetType = Unsigned.checkUnsignedShort(packetType);
        Unsigned.checkUnsignedShort(wordLength);
        // word length includes word for length, so add it up.
        this.wordLength = wordLength + 1;
    }

    public final int type() {
        return packetType;
    }

    public final int getRawLength() {
        return wordLength;
    }
    
    public final int getDataLength()
    {
        return wordLength-1;
    }
    
    public final void setDataLength(int dataLength)
    {
        Unsigned.checkUnsignedShort(dataLength);
        wordLength = dataLength + 1; // set data length
    }

    @Override
    public void readFrom(ByteBufferReader reader) throws IOException {
        // Reads the raw length, which already includes the header word, so no adjustment is made
        // here; e.g. a raw 3 means 2 data words.
        packetType =  Unsigned.shortToUnsignedInt(reader.readShort());
        wordLength =  Unsigned.shortToUnsignedInt(reader.readShort());
    }

    @Override
    public void writeTo(DataWriter writer) throws IOException {
        writer.writeShort((short)packetType);
        writer.writeShort((short)wordLength);
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality looks only at type and total word length, so two packets with the same header
        // but different data compare equal.
        if (o == null || !(o instanceof PacketHeader)) return false;
        if (this == o) return true;
        PacketHeader rhs = (PacketHeader)o;
        return packetType == rhs.packetType && wordLength == rhs.wordLength;
    }
}
