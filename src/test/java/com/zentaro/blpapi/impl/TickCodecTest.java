package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaro.blpapi.impl.ElementDefinition.ElementOccurrence;
import java.io.IOException;
import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

/** Tick lists written by MessageEncoder2 and walked by ElementDecoder, as subscription data is. */
class TickCodecTest {

    static ElementImpl nativeTick() {
        return ElementFactory.create(new ElementDefinition(TypeDefinition.createSequenceType("Quote",
                ElementDefinition.createInt32Element("bid", 10, ElementOccurrence.Optional),
                ElementDefinition.createFloat64Element("px", 11, ElementOccurrence.Optional),
                ElementDefinition.createStringElement("cond", 12, ElementOccurrence.Optional),
                ElementDefinition.createBooleanElement("unset", 13, ElementOccurrence.Optional))), false);
    }

    static ElementImpl berTick() {
        return ElementFactory.create(new ElementDefinition(TypeDefinition.createSequenceType("Sizes",
                ElementDefinition.createInt32Element("size", 0, ElementOccurrence.OptionalArray))), false);
    }

    @Test
    void nativeAndBerEntriesAreFramedAndReadBackInOrder() throws IOException {
        ElementImpl quote = nativeTick();
        quote.setElement("bid", -7);
        quote.setElement("px", 12.5);
        quote.setElement("cond", "XYZ");
        ElementImpl sizes = berTick();
        ((ElementImpl) sizes.getElement("size")).appendValue(300);

        MessageEncoder2 encoder = new MessageEncoder2();
        E2Framing.E2ExtendedHeader ext = new E2Framing.E2ExtendedHeader(0x10);
        ext.setSequenceNumber(99);
        encoder.encode(5, 6, 1, 70000, ext, quote); // event id above 16 bits: extended length form
        encoder.encode(5, 8, 1, 7, null, sizes);
        ByteBuffer[] buffers = encoder.toBuffers();
        assertEquals(1, buffers.length);
        assertEquals(2, buffers[0].getInt(4), "element count patched into the header");

        ElementDecoder ticks = new ElementDecoder(new ByteBufferReader(buffers[0]));
        assertTrue(ticks.isValid());
        MessageHeader4 entry = ticks.getEntry();
        assertEquals((5L << 32) | 6, entry.getSequenceNumber());
        assertEquals(70000, entry.getClientId());
        assertEquals(0, entry.getVersion());
        ElementIterator fields = ticks.getSubIterator();
        assertEquals(10, fields.getElement().getFieldId());
        assertEquals(-7, fields.readInt());
        assertTrue(fields.next());
        assertEquals(11, fields.getElement().getFieldId());
        assertEquals(12.5, fields.readDouble());
        assertTrue(fields.next());
        assertEquals("XYZ", fields.readString());
        assertFalse(fields.next(), "the field list ends with its entry");

        assertTrue(ticks.next());
        entry = ticks.getEntry();
        assertEquals((5L << 32) | 8, entry.getSequenceNumber());
        assertEquals(7, entry.getClientId());
        assertEquals(3, entry.getVersion());
        MessageHeader body = new MessageHeader(ticks.getBuffer(), entry.getPayloadLength());
        assertEquals(PayloadEncoding.BER, body.getType());
        ElementImpl back = berTick();
        ResponseDecoder.decode(body.resetBuffer(), (Request2) back);
        assertEquals(300, back.getElement("size").getValueAsInt32(0));
        assertFalse(ticks.next());
    }

    @Test
    void theEntryCountBoundsTheWalk() throws IOException {
        ElementImpl quote = nativeTick();
        quote.setElement("bid", 1);
        MessageEncoder2 encoder = new MessageEncoder2();
        encoder.encode(1, 2, 0, 3, null, quote);
        encoder.encode(1, 2, 0, 3, null, quote);
        ByteBuffer buffer = encoder.toBuffers()[0];
        buffer.putInt(4, 1);
        ElementDecoder one = new ElementDecoder(new ByteBufferReader(buffer.duplicate()));
        assertTrue(one.isValid());
        assertFalse(one.next());
        buffer.putInt(4, 0);
        assertFalse(new ElementDecoder(new ByteBufferReader(buffer.duplicate())).isValid());
    }
}
