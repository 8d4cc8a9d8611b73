/*
 * Decodes and encodes the parts of BER that the element codec uses: identifiers with low- and
 * high-form tag numbers, short, long and indefinite lengths, and fixed- or variable-width scalar
 * contents read through a ByteBufferReader. The readers keep a BerCursor up to date, so a caller
 * such as ContainerReader can compare the bytes consumed against a container's definite length.
 * The writers append to a ByteArrayOutputStream and always produce context-specific identifiers
 * with definite lengths, so a constructed value's content must be fully encoded before
 * writeConstructed is called.
 */
package com.zentaro.blpapi.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Low-level BER primitives: identifiers, lengths and scalar contents. Every reader adds the bytes
 * it consumes to the given cursor; the tag class and type readers only peek.
 */
final class BerCodec {

    /** Counts the bytes consumed inside one container. */
    static final class BerCursor {
        /**
         * Grows by every identifier, length and content byte a reader consumes; ContainerReader
         * compares it with the container's definite length to decide whether contents remain and
         * how much to skip.
         */
        int bytesRead;

        public BerCursor() {
        }
    }

    /**
     * Class bits 10 in the top two bits of an identifier; every identifier written here carries
     * this class.
     */
    static final int CLASS_CONTEXT = 0x80;
    static final int CONSTRUCTED = 0x20;

    private BerCodec() {
    }

    /** The class bits of the next identifier (128 = context-specific), not consumed. */
    static int readTagClass(ByteBufferReader in) throws IOException {
        return in.peekByte() & 0xC0;
    }

    /** The constructed bit of the next identifier (32 = constructed), not consumed. */
    static int readTagType(ByteBufferReader in) throws IOException {
        return in.peekByte() & 0x20;
    }

    /** Consumes the identifier and returns its tag number. */
    static int readTagNumber(ByteBufferReader in, BerCursor cursor) throws IOException {
        int b = in.readByte() & 0xFF;
        cursor.bytesRead++;
        // Five low bits below 31 are the tag number itself; all five set means the number follows
        // in base-128 bytes, each with its top bit set except the last.
        int number = b & 0x1F;
        if (number != 0x1F) {
            return number;
        }
        number = 0;
        do {
            // Checked before shifting, because a number above Integer.MAX_VALUE >> 7 would lose
            // its high bits on the next 7-bit shift.
            if (number > (Integer.MAX_VALUE >> 7)) {
                throw new IOException("Tag number too large");
            }
            b = in.readByte() & 0xFF;
            cursor.bytesRead++;
            number = (number << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return number;
    }

    /** The content length, or -1 for the indefinite form. */
    static long readLength(ByteBufferReader in, BerCursor cursor) throws IOException {
        int b = in.readByte() & 0xFF;
        cursor.bytesRead++;
        // The short form 0x00..0x7F is the length itself, 0x80 marks the indefinite form, and
        // 0x81..0x88 give the count of big-endian length bytes that follow, e.g. 0x82 0x01 0x2C is
        // 300.
        if (b < 0x80) {
            return b;
        }
        if (b == 0x80) {
            return -1;
        }
        int n = b & 0x7F;
        if (n > 8) {
            throw new IOException("Bad length: " + n + " length bytes");
        }
        long length = 0;
        for (int i = 0; i < n; ++i) {
            length = (length << 8) | (in.readByte() & 0xFF);
        }
        cursor.bytesRead += n;
        // Eight length bytes with the top bit set make the long negative, and that is rejected
        // here.
        if (length < 0) {
            throw new IOException("Bad length: " + length);
        }
        return length;
    }

    static void readEndOfContents(ByteBufferReader in, BerCursor cursor) throws IOException {
        byte first = in.readByte();
        byte second = in.readByte();
        cursor.bytesRead += 2;
        if (first != 0 || second != 0) {
            throw new IOException("Bad end of contents");
        }
    }

    private static int readContentLength(ByteBufferReader in, BerCursor cursor, int min, int max)
            throws IOException {
        long length = readLength(in, cursor);
        if (length < min || length > max) {
            throw new IOException("Bad length for primitive element: " + length);
        }
        return (int) length;
    }

    private static long readSigned(ByteBufferReader in, BerCursor cursor, int width)
            throws IOException {
        // Accepts from one up to width content bytes, so a 2-byte encoding is also valid for an
        // int or a long.
        int length = readContentLength(in, cursor, 1, width);
        // The first content byte is sign-extended and the rest are appended unsigned, so content
        // FF 7F decodes to -129 whatever the width.
        long value = in.readByte();
        for (int i = 1; i < length; ++i) {
            value = (value << 8) | (in.readByte() & 0xFF);
        }
        cursor.bytesRead += length;
        return value;
    }

    static boolean readBoolean(ByteBufferReader in, BerCursor cursor) throws IOException {
        readContentLength(in, cursor, 1, 1);
        cursor.bytesRead++;
        return in.readByte() != 0;
    }

    /** A base-proto byte is one raw byte without a length. */
    static byte readByte(ByteBufferReader in, BerCursor cursor, boolean isBaseProto)
            throws IOException {
        if (!isBaseProto) {
            readContentLength(in, cursor, 1, 1);
        }
        cursor.bytesRead++;
        return in.readByte();
    }

    static short readShort(ByteBufferReader in, BerCursor cursor, boolean isBaseProto)
            throws IOException {
        return (short) readSigned(in, cursor, 2);
    }

    static int readInt(ByteBufferReader in, BerCursor cursor, boolean isBaseProto)
            throws IOException {
        return (int) readSigned(in, cursor, 4);
    }

    static long readLong(ByteBufferReader in, BerCursor cursor, boolean isBaseProto)
            throws IOException {
        return readSigned(in, cursor, 8);
    }

    static float readFloat(ByteBufferReader in, BerCursor cursor) throws IOException {
        readContentLength(in, cursor, 4, 4);
        cursor.bytesRead += 4;
        return in.readFloat();
    }

    static double readDouble(ByteBufferReader in, BerCursor cursor) throws IOException {
        readContentLength(in, cursor, 8, 8);
        cursor.bytesRead += 8;
        return in.readDouble();
    }

    static String readString(ByteBufferReader in, BerCursor cursor) throws IOException {
        return new String(readBytes(in, cursor), StandardCharsets.UTF_8);
    }

    static byte[] readBytes(ByteBufferReader in, BerCursor cursor) throws IOException {
        int length = readContentLength(in, cursor, 0, Integer.MAX_VALUE);
        // Compared with the bytes left before allocating, so a length larger than the buffer fails
        // without creating the array.
        if (length > in.available()) {
            throw new IOException("Bad length for primitive element: " + length);
        }
        byte[] bytes = new byte[length];
        in.read(bytes);
        cursor.bytesRead += length;
        return bytes;
    }

    // ---- writing

    static void writeIdentifier(ByteArrayOutputStream out, int classAndType, int number) {
        if (number < 0x1F) {
            out.write(classAndType | number);
            return;
        }
        out.write(classAndType | 0x1F);
        int shift = 28;
        // Skips leading zero 7-bit groups: for 200 the shift stops at 7, giving 0x81 and then 0x48
        // after the 0x1F byte; 31 also takes this long form, as a single 0x1F digit.
        while (shift > 0 && (number >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((number >>> shift) & 0x7F));
        }
        out.write(number & 0x7F);
    }

    static void writeLength(ByteArrayOutputStream out, int length) {
        if (length < 0x80) {
            out.write(length);
            return;
        }
        // The long form uses the fewest length bytes: 300 gives n = 2 and writes 0x82 0x01 0x2C,
        // since out.write keeps only the low 8 bits of each shifted value.
        int n = (length > 0xFFFFFF) ? 4 : (length > 0xFFFF) ? 3 : (length > 0xFF) ? 2 : 1;
        out.write(0x80 | n);
        for (int i = n - 1; i >= 0; --i) {
            out.write(length >>> (8 * i));
        }
    }

    /** Minimal big-endian two's complement content of value. */
    static byte[] integerContent(long value) {
        int n = 8;
        while (n > 1) {
            // Drops a leading byte while it, together with the sign bit of the next byte, is all
            // zeros or all ones: 127 gives 7F, 128 needs 00 80, and -128 fits in 80.
            long top = value >> (8 * (n - 1) - 1);
            if (top != 0 && top != -1) {
                break;
            }
            --n;
        }
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; ++i) {
            bytes[i] = (byte) (value >> (8 * (n - 1 - i)));
        }
        return bytes;
    }

    /** Identifier, definite length and content. */
    static void writePrimitive(ByteArrayOutputStream out, int number, byte[] content) {
        writeIdentifier(out, CLASS_CONTEXT, number);
        writeLength(out, content.length);
        out.write(content, 0, content.length);
    }

    /** Constructed identifier, definite length and the already encoded content. */
    static void writeConstructed(ByteArrayOutputStream out, int number, byte[] content) {
        writeIdentifier(out, CLASS_CONTEXT | CONSTRUCTED, number);
        writeLength(out, content.length);
        out.write(content, 0, content.length);
    }
}
