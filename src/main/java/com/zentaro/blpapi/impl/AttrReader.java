/*
 * Reads one BER attribute value after its identifier has been consumed, sending every call to
 * BerDecoder with a shared cursor. Callers must call setTagType first; it records the identifier
 * type that each later read depends on and restarts the byte count. Scalar reads go through
 * scalar, which either decodes directly or, for a constructed identifier, unwraps a nil wrapper
 * and then consumes its end-of-contents. IOExceptions are rethrown as UncheckedIOException,
 * because these methods declare no checked exceptions.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

/**
 * Reads one BER attribute value (its identifier already consumed) through BerDecoder. A scalar
 * whose identifier is constructed is a nil wrapper, and reading it returns the value passed in.
 */
class AttrReader implements AttributeReader2 {

    /**
     * Unlike the standard functional interfaces, this lets the read lambdas throw IOException.
     */
    private interface ValueRead<T> {
        T read(int tagType) throws IOException;
    }

    protected final ByteBufferReader in;
    /**
     * Passed to every BerDecoder call; its bytesRead is what getBytesRead reports.
     */
    protected BerCodec.BerCursor cursor = new BerCodec.BerCursor();
    private int tagType;

    AttrReader(ByteBufferReader in) {
        this.in = in;
    }

    /** Records the consumed identifier's type (0 or 32) and restarts the byte count. */
    void setTagType(int tagType) {
        this.tagType = tagType;
        cursor.bytesRead = 0;
    }

    /** The length and content bytes read since setTagType. */
    int getBytesRead() {
        return cursor.bytesRead;
    }

    private static int props(AttributeDefinition def) {
        // Merges the encoding kind and the tag property bits into one int. For example, a nillable
        // field passes kind | 0x80000.
        return def.getDatatype() | def.getTagProperties();
    }

    /** Plain value, or a nil wrapper that yields value when empty. */
    private <T> T scalar(T value, ValueRead<T> reader) {
        try {
            // Any identifier type other than 32 is decoded directly with that type.
            if (tagType != 32) {
                return reader.read(tagType);
            }
            // A negative inner type means the wrapper is empty, and the caller's default is
            // returned. The end-of-contents marker is read in both cases.
            int inner = BerDecoder.decodeNillableTag(in, tagType, cursor);
            T result = (inner >= 0) ? reader.read(inner) : value;
            BerCodec.readEndOfContents(in, cursor);
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean readBoolean(boolean value, AttributeDefinition def) {
        return scalar(value, t -> BerDecoder.decodeBoolean(in, value, t, props(def), cursor));
    }

    @Override
    public byte readChar(byte value, AttributeDefinition def) {
        return scalar(value, t -> BerDecoder.decodeByte(in, value, t, props(def), def.isBaseProto(), cursor));
    }

    @Override
    public int readInt32(int value, AttributeDefinition def) {
        return scalar(value, t -> BerDecoder.decodeInt(in, value, t, props(def), def.isBaseProto(), cursor));
    }

    @Override
    public long readInt64(long value, AttributeDefinition def) {
        return scalar(value, t -> BerDecoder.decodeLong(in, value, t, props(def), def.isBaseProto(), cursor));
    }

    @Override
    public float readFloat32(float value, AttributeDefinition def) {
        return scalar(value, t -> BerDecoder.decodeFloat(in, value, t, props(def), cursor));
    }

    @Override
    public double readFloat64(double value, AttributeDefinition def) {
        return scalar(value, t -> BerDecoder.decodeDouble(in, value, t, props(def), cursor));
    }

    @Override
    public String readString(String value, AttributeDefinition def) {
        return scalar(value, t -> BerDecoder.decodeStringValue(in, value, t, props(def), cursor));
    }

    @Override
    public byte[] readBytes(byte[] value, AttributeDefinition def) {
        return scalar(value, t -> BerDecoder.decodeBytes(in, value, t, props(def), def.isBaseProto(), cursor));
    }

    @Override
    public Datetime readDatetime(Datetime value, AttributeDefinition def) {
        return scalar(value, t -> {
            // The decoder fills the passed Datetime in place, so the same object is returned
            // whether or not the wrapper held a value.
            BerDecoder.decodeDatetime(in, value, t, props(def),
                    DatetimeType.of(def.getValueDatatype()), cursor);
            return value;
        });
    }

    @Override
    public Integer readNullableInt32(Integer value, AttributeDefinition def) {
        // The default here is null rather than the value passed in, so a nil wrapper yields null
        // instead of zero.
        return scalar(null, t -> Integer.valueOf(
                BerDecoder.decodeInt(in, 0, t, props(def), def.isBaseProto(), cursor)));
    }

    @Override
    public void readSequence(Encodable value, AttributeDefinition def) {
        try {
            // Nillable sequences use a separate decoder; a non-nillable one signals failure with a
            // non-zero code, which becomes an IOException.
            if ((def.getTagProperties() & AttributeDefinition.NILLABLE) != 0) {
                BerDecoder.decodeNullableElement(in, value, tagType, props(def), cursor);
            } else if (BerDecoder.decodeSequenceValue(in, value, tagType, props(def), cursor) != 0) {
                throw new IOException("Failed to decode sequence: " + def.name());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void readChoice(ChoiceElement value, AttributeDefinition def) {
        try {
            // Choices always use the nullable decoder, whatever the definition's tag properties
            // say.
            BerDecoder.decodeNullableChoice(in, value, tagType, props(def), cursor);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void readArray(ArrayList<?> list, AttributeDefinition def) {
        try {
            BerDecoder.decodeArray(in, list, tagType, def, cursor);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void readArray(ArrayField field, AttributeDefinition def) {
        try {
            // This overload decodes into an ArrayField, while the one above fills a plain list.
            BerDecoder.decodeArrayField(in, field, tagType, def, cursor);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
