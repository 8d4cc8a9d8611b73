/*
 * Reads big-endian primitives and byte runs from a ByteBuffer by assembling each value one byte at
 * a time, so the buffer's own byte order has no effect, and every read first checks the remaining
 * bytes through require. A null buffer behaves as empty: available and position return 0, and
 * every read throws EOFException.
 */
package com.zentaro.blpapi.impl;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Big-endian reader working directly on the caller's ByteBuffer (whatever its byte order): every
 * read advances that buffer's position.
 */
public class ByteBufferReader {
    private ByteBuffer buffer;

    public ByteBufferReader(ByteBuffer buffer) {
        setByteBuffer(buffer);
    }

    public ByteBuffer getByteBuffer() {
        return buffer;
    }

    public void setByteBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Checking before any get leaves the position unchanged when a read fails, including the
     * multi-byte reads.
     */
    private void require(int n) throws IOException {
        if (buffer == null || buffer.remaining() < n) {
            throw new EOFException("Need " + n + " bytes, " + available() + " available");
        }
    }

    public byte readByte() throws IOException {
        require(1);
        return buffer.get();
    }

    public short readShort() throws IOException {
        require(2);
        // Java evaluates the two gets left to right, so the first byte is the high one; it is
        // sign-extended and the second is masked, e.g. FF 80 gives -128.
        return (short) ((buffer.get() << 8) | (buffer.get() & 0xFF));
    }

    public int readInt() throws IOException {
        require(4);
        return (buffer.get() << 24) | ((buffer.get() & 0xFF) << 16)
                | ((buffer.get() & 0xFF) << 8) | (buffer.get() & 0xFF);
    }

    public long readLong() throws IOException {
        require(8);
        long high = readInt();
        // Masking the low word keeps its sign from spreading into the high 32 bits.
        return (high << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /** Fills b[off..off+len) completely and returns len. */
    public int read(byte[] b, int off, int len) throws IOException {
        require(len);
        buffer.get(b, off, len);
        return len;
    }

    public void skip(int n) throws IOException {
        // Rejected first, because a negative n would pass require and move the position backwards.
        if (n < 0) {
            throw new IOException("Negative skip: " + n);
        }
        require(n);
        buffer.position(buffer.position() + n);
    }

    /** The next byte, unsigned, without advancing. */
    public int peekByte() throws IOException {
        require(1);
        return buffer.get(buffer.position()) & 0xFF;
    }

    public int available() {
        return buffer == null ? 0 : buffer.remaining();
    }

    /** The absolute position in the buffer. */
    public int position() {
        return buffer == null ? 0 : buffer.position();
    }

    /** Moves to the absolute position base + offset. */
    public void seek(long base, int offset) throws IOException {
        long target = base + offset;
        // The target may equal the limit, which leaves nothing available; anything outside
        // 0..limit is rejected before the int cast.
        if (buffer == null || target < 0 || target > buffer.limit()) {
            throw new IOException("Seek out of range: " + target);
        }
        buffer.position((int) target);
    }
}
