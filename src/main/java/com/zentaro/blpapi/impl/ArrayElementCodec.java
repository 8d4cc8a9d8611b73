/*
 * Walks the items of a BER array for the decoder, and extends AttrReader so each item's value goes
 * through the same typed readers. nextElement consumes one item identifier and restarts the
 * per-item byte count. decodeElement calls it, then picks a reader by the prototype's Java class,
 * always with the single constituent definition. total keeps the bytes of finished items and
 * identifiers, so getBytesRead spans the whole array read so far.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads the items of a BER array one at a time. Each item carries its own identifier (tag number
 * 0); getBytesRead counts all items read so far, identifiers included.
 */
class ArrayElementCodec extends AttrReader {
    private final AttributeDefinition constituent;
    /**
     * Bytes of completed items plus every identifier consumed so far.
     */
    private int total;

    /** itemsTagged: the items carry their own identifiers (the only form read here). */
    ArrayElementCodec(ByteBufferReader in, boolean itemsTagged, AttributeDefinition constituent) {
        super(in);
        this.constituent = constituent;
    }

    @Override
    int getBytesRead() {
        return total + cursor.bytesRead;
    }

    /** Consumes the next item's identifier and returns its tag type (0 or 32). */
    int nextElement() throws IOException {
        // The previous item's count must be folded in here, because setTagType below resets the
        // cursor to zero.
        total += cursor.bytesRead;
        int tagType = BerCodec.readTagType(in);
        BerCodec.BerCursor identifier = new BerCodec.BerCursor();
        // The tag number goes into its own cursor so its bytes count toward total; the number
        // itself is not used.
        BerCodec.readTagNumber(in, identifier);
        total += identifier.bytesRead;
        setTagType(tagType);
        return tagType;
    }

    /** Decodes the next item as a value of the prototype's kind. */
    Object decodeElement(Object prototype) throws IOException {
        int tagType = nextElement();
        AttributeDefinition def = constituent;
        try {
            // The first matching class wins. Each default passed in (empty string, zero, false,
            // empty array, fresh Datetime) is what a nil item decodes to.
            if (prototype instanceof String) {
                return readString("", def);
            } else if (prototype instanceof Integer) {
                return Integer.valueOf(readInt32(0, def));
            } else if (prototype instanceof Long) {
                return Long.valueOf(readInt64(0L, def));
            } else if (prototype instanceof Short) {
                return Short.valueOf(BerDecoder.decodeShort(in, (short) 0, tagType, def.getDatatype(),
                        def.isBaseProto(), cursor));
            } else if (prototype instanceof Byte) {
                return Byte.valueOf(readChar((byte) 0, def));
            } else if (prototype instanceof Boolean) {
                return Boolean.valueOf(readBoolean(false, def));
            } else if (prototype instanceof Float) {
                return Float.valueOf(readFloat32(0.0f, def));
            } else if (prototype instanceof Double) {
                return Double.valueOf(readFloat64(0.0d, def));
            } else if (prototype instanceof byte[]) {
                return readBytes(new byte[0], def);
            } else if (prototype instanceof Datetime) {
                return readDatetime(new Datetime(), def);
            } else if (prototype instanceof Encodable) {
                // An Encodable prototype must also be a Request2, and a fresh instance is made for
                // every item.
                Encodable item = (Encodable) ((Request2) prototype).newInstance();
                if (BerDecoder.decodeSequenceValue(in, item, tagType, 0, cursor) != 0) {
                    throw new IOException("Failed to decode array item: " + def.name());
                }
                return item;
            } else if (prototype instanceof ChoiceElement) {
                ChoiceElement item = (ChoiceElement) ((Request2) prototype).newInstance();
                BerDecoder.decodeChoiceValue(in, item, tagType,
                        def.getTagProperties() & AttributeDefinition.UNTAGGED_CHOICE, cursor);
                return item;
            }
        } catch (UncheckedIOException e) {
            // The inherited readers wrap IOException in UncheckedIOException, and unwrapping here
            // lets callers see the declared IOException.
            throw e.getCause();
        }
        // Reached when no class matches, including a null prototype.
        throw new IOException("Unsupported array item type: " + def.name());
    }
}
