package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Walks a multipart payload: parts of {int label, int byteLength, bytes, zero pad to 4},
 * repeated within the payload length. The reader is invalid at the end of the payload or when a
 * part overruns it.
 */
public class MultipartReader {
    private final ByteBufferReader in;
    private final int end;
    private boolean valid;
    private int partLabel;
    private ByteBuffer partBuffer;
    private int nextPart;

    public MultipartReader(ByteBufferReader in, int payloadLength) {
        this.in = in;
        this.end = in.position() + payloadLength;
        this.nextPart = in.position();
        readPart();
    }

    public boolean isValid() {
        return valid;
    }

    public int getPartLabel() {
        return partLabel;
    }

    /** The bytes of the current part. */
    public ByteBuffer getPartBuffer() {
        return partBuffer;
    }

    public void next() {
        if (valid) {
            readPart();
        }
    }

    private void readPart() {
        valid = false;
        partBuffer = null;
        try {
            if (nextPart + 8 > end) {
                return;
            }
            in.seek(0L, nextPart);
            int label = in.readInt();
            int length = in.readInt();
            int start = in.position();
            if (length < 0 || length > end - start) {
                return;
            }
            ByteBuffer part = in.getByteBuffer().duplicate();
            part.limit(start + length).position(start);
            partBuffer = part.slice();
            partLabel = label;
            nextPart = start + ((length + 3) & ~3);
            valid = true;
        } catch (IOException e) {
            valid = false;
        }
    }
}
