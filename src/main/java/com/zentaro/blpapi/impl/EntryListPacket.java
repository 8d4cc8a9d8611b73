/*
 * Holds a list of tagged entries inside a packet, with each entry on the wire as a short length, a
 * short tag and length minus one words of value, so an entry of length L takes 4L bytes. Entries
 * are added one tag and long value at a time, or parsed from a RawPacket's data. addEntry and
 * removeLastEntry keep the header's data length equal to the sum of the entries' length fields,
 * and writeTo emits the header followed by each entry in list order.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.Unsigned;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class EntryListPacket extends PacketHeader {

    public static class Entry {
        private int valueCount;
        private int length;
        private int tag;
        private ByteBuffer data;

        public Entry() {
        }

        public Entry(int tag, long value) {
            valueCount = 2;
            // Length counts words: one for the length and tag shorts plus two for the long, giving
            // 3.
            length = 1 + valueCount; // length, tag, value
            this.tag = Unsigned.checkUnsignedShort(tag);
            data = ByteBuffer.allocate(8);
            data.putLong(value);
        }

        public int getLength() {
            return length;
        }

        /**
         * Reads eight bytes from the buffer's current position, so each call advances it; when
         * fewer than eight bytes remain it returns -1.
         */
        public long getValue() {
            
            try {
                return data.getLong();
            } catch (BufferUnderflowException e) {
                return -1;
            }
        }

        public void writeEntry(DataWriter writer) throws IOException {
            writer.writeShort(length);
            writer.writeShort(tag);
            writer.writeBytes(data.array());
        }

        /**
         * Returns the bytes consumed, 4 + (length-1)*4; e.g. length 3 reads a 4-byte prefix and 8
         * value bytes, returning 12. A length below 1 throws IOException.
         */
        public int readEntry(ByteBufferReader reader) throws IOException {
            int x = 0;
            length = reader.readShort();
            x += 2;
            if (length < 1) {
                throw new IOException("Invalid entry length: " + length);
            }
            valueCount = length - 1;
            tag = reader.readShort();
            x += 2;
            // length includes tag...
            byte[] rawData = new byte[(valueCount) * 4];
            reader.read(rawData);
            x += rawData.length;
            data = ByteBuffer.wrap(rawData);
            return x;
        }

    }

    private ArrayList<Entry> entries;

    public EntryListPacket(int packetType) {
        super(packetType, 0);
        entries = new ArrayList<Entry>();
    }

    public EntryListPacket(RawPacket packet) throws IOException {
        super(packet.type(), packet.getDataLength());
        entries = new ArrayList<Entry>();
        ByteBuffer buffer = ByteBuffer.wrap(packet.getData());
        readFrom(new ByteBufferReader(buffer));
    }

    public void addEntry(int tag, long value) {
        Entry entry = new Entry(tag, value);
        super.setDataLength(getDataLength() + entry.getLength());
        entries.add(entry);
    }

    public Entry removeLastEntry() {
        Entry entry = null;
        if (entries.size() > 0) {
            entry = entries.remove(entries.size() - 1);
            super.setDataLength(getDataLength() - entry.getLength());
        }
        return entry;
    }

    @Override
    public void writeTo(DataWriter writer) throws IOException {
        super.writeTo(writer);
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).writeEntry(writer);
        }
    }

    @Override
    public void readFrom(ByteBufferReader reader) throws IOException {
        // Converts data words to bytes and keeps parsing entries until they are used up, e.g. 6
        // words = 24 bytes holds two entries of length 3.
        final int size = getDataLength() * 4;
        int x = size;
        while (x > 0) {
            Entry entry = new Entry();
            x -= entry.readEntry(reader);
            entries.add(entry);
        }
    }

}
