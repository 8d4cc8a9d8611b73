package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;

import java.util.ArrayList;

/**
 * Reads the value of one attribute whose identifier the caller has consumed. The value passed in
 * is the current one; it is returned unchanged when the wire holds a nil. Nothing here throws a
 * checked exception: I/O failures surface as java.io.UncheckedIOException.
 */
public interface AttributeReader2 {
    public boolean readBoolean(boolean value, AttributeDefinition def);

    public byte readChar(byte value, AttributeDefinition def);

    public int readInt32(int value, AttributeDefinition def);

    public long readInt64(long value, AttributeDefinition def);

    public float readFloat32(float value, AttributeDefinition def);

    public double readFloat64(double value, AttributeDefinition def);

    public String readString(String value, AttributeDefinition def);

    public byte[] readBytes(byte[] value, AttributeDefinition def);

    /** Fills value in place and returns it. */
    public Datetime readDatetime(Datetime value, AttributeDefinition def);

    /** Null when the wire holds a nil. */
    public Integer readNullableInt32(Integer value, AttributeDefinition def);

    /** Fills value in place. */
    public void readSequence(Encodable value, AttributeDefinition def);

    /** Fills value in place. */
    public void readChoice(ChoiceElement value, AttributeDefinition def);

    /** Appends the decoded items. */
    public void readArray(ArrayList<?> list, AttributeDefinition def);

    /** Appends the decoded items. */
    public void readArray(ArrayField field, AttributeDefinition def);

    public default String read(String value, AttributeDefinition def) {
        return readString(value, def);
    }

    public default int read(int value, AttributeDefinition def) {
        return readInt32(value, def);
    }

    public default long read(long value, AttributeDefinition def) {
        return readInt64(value, def);
    }

    public default void read(Encodable value, AttributeDefinition def) {
        readSequence(value, def);
    }

    public default void read(ChoiceElement value, AttributeDefinition def) {
        readChoice(value, def);
    }

    public default boolean readBool(boolean value, AttributeDefinition def) {
        return readBoolean(value, def);
    }

    public default int readInt(int value, AttributeDefinition def) {
        return readInt32(value, def);
    }

    public default long readLong(long value, AttributeDefinition def) {
        return readInt64(value, def);
    }

    public default void readEncodable(Encodable value, AttributeDefinition def) {
        readSequence(value, def);
    }

    public default void readNode(ElementNode value, AttributeDefinition def) {
        readSequence(value, def);
    }

    public default void readList(ArrayList<?> list, AttributeDefinition def) {
        readArray(list, def);
    }

    public default void readIntegerList(ArrayList<Integer> list, AttributeDefinition def) {
        readArray(list, def);
    }

    /** Called only for an attribute present on the wire: the decoded value, boxed. */
    public default Integer readOptionalInteger(Integer value, AttributeDefinition def) {
        return Integer.valueOf(readInt32(value == null ? 0 : value.intValue(), def));
    }

    /** Called only for an attribute present on the wire: the decoded value, boxed. */
    public default Long readOptionalLong(Long value, AttributeDefinition def) {
        return Long.valueOf(readInt64(value == null ? 0L : value.longValue(), def));
    }
}
