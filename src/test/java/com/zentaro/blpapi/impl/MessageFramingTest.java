/*
 * Checks how Message2 writes and reads its prolog, and how MultipartReader walks labelled parts
 * inside a payload. bytes() serializes a prolog into an array of exactly w.size() bytes and relies
 * on it fitting in the writer's first buffer. The tests cover a full round trip with options,
 * partial flag and padding, rejection of corrupted length fields, and part walking that stops at
 * an overrun.
 */
package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** Message2 prolog framing and the multipart payload walker. */
class MessageFramingTest {

    static byte[] bytes(Message2 m) throws IOException {
        DataWriter w = new DataWriter();
        m.writeTo(w);
        return Arrays.copyOf(w.getBuffers()[0].array(), w.size());
    }

    @Test
    void prologRoundTripsWithOptionsPartialFlagAndPadding() throws IOException {
        Message2 m = new Message2(1215, 0x80000001);
        m.setRequestId(0x123456789AL);
        m.setEncoding(PayloadEncoding.BER);
        m.setFlags((short) 1);
        m.addOption(new RawPacket(22, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 2));
        // A 6-byte payload is not a multiple of 4, so the total length includes 2 padding bytes:
        // 44 + 6 + 2 = 52.
        m.setPayloadSize(6);
        byte[] prolog = bytes(m);
        assertEquals(44, prolog.length);
        assertEquals(52, ByteBuffer.wrap(prolog).getInt(4), "prolog + payload + 2 pad bytes");

        // The buffer is sized to the full 52 bytes, but only the prolog and 6 payload bytes are
        // put into it, leaving the padding zero.
        ByteBuffer wire = ByteBuffer.allocate(52).put(prolog).put("abcdef".getBytes(StandardCharsets.US_ASCII));
        wire.flip();
        ByteBufferReader reader = new ByteBufferReader(wire);
        Message2 back = new Message2();
        back.readFrom(reader);
        assertEquals(44, reader.position(), "reader left at the payload");
        assertEquals(1215, back.getMessageType());
        assertEquals(0x80000001, back.getServiceId());
        assertEquals(0x123456789AL, back.getRequestId());
        assertEquals(PayloadEncoding.BER, back.getEncoding());
        assertTrue(back.isPartial());
        assertEquals(6, back.getPayloadLength());
        assertEquals(2, back.getPaddingSize());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, back.getOption(22).getData());
        assertNull(back.getOption(23));
        // A decoded prolog re-encodes to the same bytes, so no field is lost or normalized when
        // read.
        assertArrayEquals(prolog, bytes(back), "a decoded prolog re-encodes identically");

        Message2 plain = new Message2(1213, 1);
        plain.setHasStreamingSubscriptions(true);
        // 8 is already a multiple of 4, so no padding is expected.
        plain.setPayloadSize(8);
        Message2 plainBack = new Message2();
        plainBack.readFrom(new ByteBufferReader(ByteBuffer.wrap(bytes(plain))));
        assertFalse(plainBack.isPartial(), "other flag bits are not the partial bit");
        assertEquals(0, plainBack.getPaddingSize());
    }

    @Test
    void inconsistentPrologsAreRefused() throws IOException {
        Message2 m = new Message2(1215, 1);
        m.addOption(new RawPacket(2, new byte[4], 1));
        // Each copy below changes a single byte of a valid one-option prolog. Each of those bytes
        // is the low byte of a big-endian 32-bit field, and every change must make readFrom throw
        // IOException.
        byte[] good = bytes(m);

        byte[] shortHeader = good.clone();
        shortHeader[11] = 7; // header words below 8
        byte[] overrun = good.clone();
        overrun[35] = 3; // option claims 3 words, the prolog holds 2
        byte[] tooShort = good.clone();
        tooShort[7] = 20; // total length below the prolog
        for (byte[] bad : new byte[][] {shortHeader, overrun, tooShort}) {
            assertThrows(IOException.class,
                    () -> new Message2().readFrom(new ByteBufferReader(ByteBuffer.wrap(bad))));
        }
    }

    @Test
    void multipartReaderWalksPartsAfterTheReaderPositionAndStopsAtOverrun() throws IOException {
        // The layout is 8 skipped prolog bytes, then three parts of label and length words. Part 1
        // holds "hello" padded to 8 bytes, part 3 is empty, and part 2 claims 100 bytes. The
        // reader is given a 32-byte payload starting at the current position. The third part's
        // header lies inside those 32 bytes, but its length doesn't fit, so the walk ends there.
        ByteBuffer b = ByteBuffer.allocate(8 + 16 + 8 + 8);
        b.putLong(-1L); // prolog bytes before the payload
        b.putInt(1).putInt(5).put("hello".getBytes(StandardCharsets.US_ASCII)).put(new byte[3]);
        b.putInt(3).putInt(0);
        b.putInt(2).putInt(100); // overruns the payload
        b.flip();
        ByteBufferReader in = new ByteBufferReader(b);
        in.skip(8);

        MultipartReader parts = new MultipartReader(in, 32);
        assertTrue(parts.isValid());
        assertEquals(1, parts.getPartLabel());
        assertEquals("hello", StandardCharsets.US_ASCII.decode(parts.getPartBuffer()).toString());
        parts.next();
        assertTrue(parts.isValid());
        assertEquals(3, parts.getPartLabel());
        assertEquals(0, parts.getPartBuffer().remaining());
        parts.next();
        assertFalse(parts.isValid());
    }
}
