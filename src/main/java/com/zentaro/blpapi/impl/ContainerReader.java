package com.zentaro.blpapi.impl;

import java.io.IOException;

/**
 * Tracks the contents of one constructed BER value whose identifier has been consumed: opens it by
 * reading its length, tells whether contents remain and closes it, adding its bytes to the parent.
 */
class ContainerReader {
    private final ByteBufferReader in;
    private final BerCodec.BerCursor parent;
    private long length;

    ContainerReader(ByteBufferReader in, BerCodec.BerCursor parent) {
        this.in = in;
        this.parent = parent;
    }

    /** Reads the length; non-zero when tagType is not constructed. */
    int open(int tagType) throws IOException {
        if (tagType != 32) {
            return -1;
        }
        length = BerCodec.readLength(in, parent);
        return 0;
    }

    /** Whether contents remain after insideBytes bytes have been read. */
    boolean hasMore(int insideBytes) throws IOException {
        if (length < 0) {
            return in.peekByte() != 0;
        }
        return insideBytes < length;
    }

    /** Ends the container after insideBytes content bytes were read. */
    void close(int insideBytes) throws IOException {
        if (length < 0) {
            BerCodec.readEndOfContents(in, parent);
            parent.bytesRead += insideBytes;
            return;
        }
        if (insideBytes > length) {
            throw new IOException("Container overrun: " + insideBytes + " > " + length);
        }
        in.skip((int) (length - insideBytes));
        parent.bytesRead += (int) length;
    }
}
