package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Growable big-endian output buffer. A leading header area can be declared and filled in later
 * with writeHeaderInt, once its values are known.
 */
public class DataWriter {
    private byte[] data = new byte[256];
    private int count;
    private int headerSize;
    private int headerCursor;

    public DataWriter() {
    }

    private void ensure(int n) {
        if (count + n > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, count + n));
        }
    }

    public void writeByte(int v) throws IOException {
        ensure(1);
        data[count++] = (byte) v;
    }

    public void writeShort(int v) throws IOException {
        ensure(2);
        data[count++] = (byte) (v >> 8);
        data[count++] = (byte) v;
    }

    public void writeInt(int v) throws IOException {
        ensure(4);
        putInt(count, v);
        count += 4;
    }

    public void writeLong(long v) throws IOException {
        writeInt((int) (v >> 32));
        writeInt((int) v);
    }

    public void writeBytes(byte[] b) throws IOException {
        writeBytes(b, 0, b.length);
    }

    public void writeBytes(byte[] b, int off, int len) throws IOException {
        ensure(len);
        System.arraycopy(b, off, data, count, len);
        count += len;
    }

    /** The number of bytes written so far. */
    public int size() {
        return count;
    }

    /** The bytes written so far, as heap buffers positioned at 0 with limit at the last byte. */
    public ByteBuffer[] getBuffers() {
        return new ByteBuffer[] { ByteBuffer.wrap(data, 0, count) };
    }

    /** Declares the first n bytes (written as placeholders) as the header area. */
    public void setHeaderSize(int n) {
        headerSize = n;
        headerCursor = 0;
    }

    /** Overwrites the next int of the header area. */
    public void writeHeaderInt(int v) throws IOException {
        if (headerCursor + 4 > headerSize || headerCursor + 4 > count) {
            throw new IOException("Header area overrun at " + headerCursor);
        }
        putInt(headerCursor, v);
        headerCursor += 4;
    }

    /** Rewinds the header cursor, so the header area can be filled again. */
    public void finish() {
        headerCursor = 0;
    }

    private void putInt(int at, int v) {
        data[at] = (byte) (v >> 24);
        data[at + 1] = (byte) (v >> 16);
        data[at + 2] = (byte) (v >> 8);
        data[at + 3] = (byte) v;
    }
}
