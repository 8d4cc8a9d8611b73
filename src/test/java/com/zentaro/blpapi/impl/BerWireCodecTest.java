/*
 * Checks BER encoding and decoding through MessageEncoder and ResponseDecoder, both for generated
 * message classes and for ElementImpl trees built from ElementDefinition schemas. encode writes a
 * message into a DataWriter and copies its first buffer, while decode reads a byte array into a
 * fresh target. Tests compare the decoded values and, in the round-trip tests, re-encode the
 * decoded copy and require identical bytes, so decoding must keep everything the encoder wrote.
 * Hand-built byte arrays cover long-form lengths, unknown attributes to skip, indefinite lengths,
 * nil wrappers and malformed input.
 */
package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaro.blpapi.impl.ElementDefinition.ElementOccurrence;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** BER through MessageEncoder / ResponseDecoder for generated classes and schema elements. */
class BerWireCodecTest {

    static byte[] encode(Request2 msg) throws IOException {
        DataWriter out = new DataWriter();
        MessageEncoder.encode(out, msg);
        // Only the first buffer is read. It is copied up to its limit because the backing array
        // can hold unused bytes past it.
        ByteBuffer b = out.getBuffers()[0];
        return Arrays.copyOf(b.array(), b.limit());
    }

    static void decode(byte[] bytes, Request2 target) throws IOException {
        ResponseDecoder.decode(new ByteBufferReader(ByteBuffer.wrap(bytes)), target);
    }

    @Test
    void generatedChoiceWithNestedArrayRoundTrips() throws IOException {
        TokenRequest request = new TokenRequest();
        // Selecting this alternative is what makes getGenerateTokenRequest return a value to fill;
        // on decode, getSelectionId 0 names the same alternative.
        request.selectGenerateTokenRequest();
        IpAddressInfo ip = request.getGenerateTokenRequest();
        // 200 is above 127, the largest length that BER can give in its one-byte short form.
        ip.setIpAddress("x".repeat(200)); // long-form length
        ArrayList<DeviceAddressInfo> devices = new ArrayList<>();
        // Two enum values give the array two elements with different address types.
        for (AddressType type : new AddressType[] {AddressType.LOCAL_IP, AddressType.UNKNOWN}) {
            DeviceAddressInfo d = new DeviceAddressInfo();
            d.setDeviceAddress("dev-" + type);
            d.setAddressType(type);
            devices.add(d);
        }
        ip.setAddressInfos(devices);

        byte[] bytes = encode(request);
        // 0x30 is the BER tag of a constructed universal SEQUENCE, which wraps the whole message.
        assertEquals(0x30, bytes[0] & 0xFF);

        TokenRequest back = new TokenRequest();
        decode(bytes, back);
        assertEquals(0, back.getSelectionId());
        assertNotNull(back.getGenerateTokenRequest());
        // Only the selected alternative is set after decoding; the other one stays null.
        assertNull(back.getCloneTokenRequest());
        assertArrayEquals(bytes, encode(back), "decoded choice re-encodes identically");
    }

    /** ErrorInfo: source 0, code 1, category 2, message 3, subcategory 4. */
    @Test
    void decoderSkipsUnknownAttributesAndReadsLongFormsAndNegatives() throws IOException {
        // The content is built attribute by attribute and is then wrapped below in a SEQUENCE
        // whose length is computed from it.
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        c.write(new byte[] {(byte) 0x80, 3, 'a', 'b', 'c'});          // source
        c.write(new byte[] {(byte) 0x81, 2, (byte) 0xFF, 0x7F});      // code = -129
        // unknown id 40 (high-tag form), constructed, indefinite, holding a nested indefinite value
        c.write(new byte[] {(byte) 0xBF, 40, (byte) 0x80, (byte) 0xA0, (byte) 0x80, (byte) 0x81, 1, 9, 0, 0, 0, 0});
        c.write(new byte[] {(byte) 0x87, 2, 1, 2});                   // unknown id 7, primitive
        String message = "m".repeat(300);
        c.write(new byte[] {(byte) 0x83, (byte) 0x82, 0x01, 0x2C});   // length 300 in long form
        c.write(message.getBytes(StandardCharsets.UTF_8));
        byte[] content = c.toByteArray();
        ByteArrayOutputStream top = new ByteArrayOutputStream();
        // A two-byte long-form length: 0x82, then the high and low bytes of the content length.
        // The content here exceeds 300 bytes, so the short form cannot hold it.
        top.write(new byte[] {0x30, (byte) 0x82, (byte) (content.length >> 8), (byte) content.length});
        top.write(content);
        ErrorInfo info = new ErrorInfo();
        // The decoder must pass over both unknown attributes, including the nested indefinite one,
        // to reach the message attribute after them.
        decode(top.toByteArray(), info);
        assertEquals("abc", info.getSource());
        assertEquals(-129, info.getCode());
        assertEquals(message, info.getMessage());

        // an indefinite-length sequence inside a definite one: FieldErrorInfo { field, errorInfo { code } }
        FieldErrorInfo field = new FieldErrorInfo();
        // The outer length 10 counts every byte after it, including the two end-of-contents zero
        // pairs that close the indefinite errorInfo and the sequence inside it.
        decode(new byte[] {0x30, 10, (byte) 0x80, 1, 'f', (byte) 0xA1, (byte) 0x80, (byte) 0x81, 1, 5, 0, 0}, field);
        assertEquals("f", field.getField());
        assertEquals(5, field.getErrorInfo().getCode());
    }

    @Test
    void malformedInputIsRefusedWithIOException() {
        byte[] good = {0x30, 5, (byte) 0x80, 3, 'a', 'b', 'c'};
        // The header promises 5 content bytes but only 3 follow, and the inner source promises 3
        // bytes but only 1 follows.
        byte[] truncated = Arrays.copyOf(good, 5);
        assertThrows(IOException.class, () -> decode(truncated, new ErrorInfo()));
        // a universal-class identifier where an attribute is expected
        byte[] universal = {0x30, 3, 0x04, 1, 'a'};
        assertThrows(IOException.class, () -> decode(universal, new ErrorInfo()));
        // an int content longer than 4 bytes
        byte[] wide = {0x30, 7, (byte) 0x81, 5, 1, 2, 3, 4, 5};
        assertThrows(IOException.class, () -> decode(wide, new ErrorInfo()));
        // a primitive top-level value
        byte[] primitive = {0x10, 0};
        assertThrows(IOException.class, () -> decode(primitive, new ErrorInfo()));
    }

    /**
     * A complex element holding one optional int32 n and marked nillable, so an empty nil wrapper
     * is accepted for it, as the last test shows.
     */
    static ElementDefinition nillable(String name, int id) {
        ElementDefinition e = ElementDefinition.createComplexElement(name, id, TypeDefinition.createSequenceType(
                name, ElementDefinition.createInt32Element("n", 0, ElementOccurrence.Optional)));
        e.setNillable(true);
        return e;
    }

    static ElementImpl schemaRoot() {
        // A choice under attribute id 40 between text (id 0) and number (id 1).
        ElementDefinition pick = ElementDefinition.createComplexElement("pick", 40,
                TypeDefinition.createChoiceType("Pick",
                        ElementDefinition.createRequiredStringElement("text", 0),
                        ElementDefinition.createInt64Element("number", 1, ElementOccurrence.Optional)));
        // The ids 0 to 6, plus 40 for pick, are the context tags these elements take on the wire;
        // for example, absent is 0xA6 and name is 0x80 in the nil test below.
        TypeDefinition type = TypeDefinition.createSequenceType("Root",
                ElementDefinition.createRequiredStringElement("name", 0),
                ElementDefinition.createInt64Element("big", 1, ElementOccurrence.Optional),
                ElementDefinition.createFloat64Element("price", 2, ElementOccurrence.Optional),
                ElementDefinition.createRequiredBooleanElement("flag", 3),
                ElementDefinition.createInt32Element("list", 4, ElementOccurrence.OptionalArray),
                nillable("inner", 5), nillable("absent", 6), pick);
        return ElementFactory.create(new ElementDefinition(type), false);
    }

    @Test
    void schemaElementsRoundTripWithArraysNilAndChoice() throws IOException {
        ElementImpl root = schemaRoot();
        root.setElement("name", "IBM US Equity");
        // This value lies outside the int range, so big must round-trip as a full int64.
        root.setElement("big", -5_000_000_000L);
        root.setElement("price", 101.25);
        root.setElement("flag", true);
        ElementImpl list = (ElementImpl) root.getElement("list");
        list.appendValue(7);
        // A negative array value checks the sign handling inside array elements.
        list.appendValue(-300);
        ((ElementImpl) root.getElement("inner")).setElement("n", 42);
        ((ElementImpl) root.getElement("pick")).setChoice("number").setValue(99L);

        byte[] bytes = encode((Request2) root);
        ElementImpl back = schemaRoot();
        decode(bytes, (Request2) back);

        assertEquals("IBM US Equity", back.getElementAsString("name"));
        assertEquals(-5_000_000_000L, back.getElementAsInt64("big"));
        assertEquals(101.25, back.getElementAsFloat64("price"));
        assertTrue(back.getElementAsBool("flag"));
        ElementImpl backList = (ElementImpl) back.getElement("list");
        assertEquals(2, backList.numValues());
        assertEquals(-300, backList.getValueAsInt32(1));
        assertEquals(42, back.getElement("inner").getElementAsInt32("n"));
        // absent was never set, so the decoded tree has no value for it either.
        assertFalse(back.hasElement("absent", true));
        assertEquals(99L, back.getElement("pick").getElementAsInt64("number"));
        assertArrayEquals(bytes, encode((Request2) back));

        // empty nil wrappers (complex, then scalar) are consumed whole; the complex one stays unset
        ElementImpl nils = schemaRoot();
        // Length 11 covers absent (id 6) as an empty constructed indefinite wrapper, then big (id
        // 1) in the same form, then name = Z.
        decode(new byte[] {0x30, 11, (byte) 0xA6, (byte) 0x80, 0, 0, (byte) 0xA1, (byte) 0x80, 0, 0,
                (byte) 0x80, 1, 'Z'}, (Request2) nils);
        assertFalse(nils.hasElement("absent", true));
        // Reading name after both wrappers shows that each wrapper was consumed through its
        // end-of-contents bytes.
        assertEquals("Z", nils.getElementAsString("name"));
    }
}
