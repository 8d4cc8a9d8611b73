/*
 * Defines the write side of attribute encoding: implementations supply one primitive per wire type
 * plus writeNull, and the default methods only route overloaded, renamed, boxed or nullable forms
 * onto those primitives. Boxed values follow two policies: the Optional methods leave a null
 * attribute out entirely, while the Null methods and writeNullableInt32 emit an explicit nil
 * through writeNull, so a reader can tell an absent attribute from a nil one.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;

import java.util.ArrayList;

/**
 * Writes one attribute, identified by its definition. Nothing here throws a checked exception.
 */
public interface AttributeWriter {
    public void writeBoolean(boolean value, AttributeDefinition def);

    /**
     * Takes a char, while the nullable form starts from a byte; writeNullChar shows how that byte
     * is widened before it gets here.
     */
    public void writeChar(char value, AttributeDefinition def);

    public void writeInt32(int value, AttributeDefinition def);

    public void writeInt64(long value, AttributeDefinition def);

    public void writeFloat32(float value, AttributeDefinition def);

    public void writeFloat64(double value, AttributeDefinition def);

    /** A null string is omitted. */
    public void writeString(String value, AttributeDefinition def);

    public void writeBytes(byte[] value, AttributeDefinition def);

    public void writeDatetime(Datetime value, AttributeDefinition def);

    public void writeSequence(Encodable value, AttributeDefinition def);

    public void writeChoice(ChoiceElement value, AttributeDefinition def);

    public void writeArray(ArrayList<?> list, AttributeDefinition def);

    public void writeArray(ArrayField field, AttributeDefinition def);

    /** Writes an explicit nil for the attribute. */
    public void writeNull(AttributeDefinition def);

    /**
     * The overloads and renamed methods below add no behaviour: each forwards its argument and
     * definition unchanged to the primitive writer of that type.
     */
    public default void write(String value, AttributeDefinition def) {
        writeString(value, def);
    }

    public default void write(int value, AttributeDefinition def) {
        writeInt32(value, def);
    }

    public default void write(long value, AttributeDefinition def) {
        writeInt64(value, def);
    }

    public default void write(Encodable value, AttributeDefinition def) {
        writeSequence(value, def);
    }

    public default void write(ChoiceElement value, AttributeDefinition def) {
        writeChoice(value, def);
    }

    public default void writeBool(boolean value, AttributeDefinition def) {
        writeBoolean(value, def);
    }

    public default void writeInt(int value, AttributeDefinition def) {
        writeInt32(value, def);
    }

    public default void writeLong(long value, AttributeDefinition def) {
        writeInt64(value, def);
    }

    public default void writeEncodable(Encodable value, AttributeDefinition def) {
        writeSequence(value, def);
    }

    /**
     * This compiles only because ElementNode is an Encodable, so a node is written exactly as a
     * sequence.
     */
    public default void writeNode(ElementNode value, AttributeDefinition def) {
        writeSequence(value, def);
    }

    public default void writeList(ArrayList<?> list, AttributeDefinition def) {
        writeArray(list, def);
    }

    public default void writeIntegerList(ArrayList<Integer> list, AttributeDefinition def) {
        writeArray(list, def);
    }

    /** A null value is omitted. */
    public default void writeOptionalInteger(Integer value, AttributeDefinition def) {
        if (value != null) {
            writeInt32(value.intValue(), def);
        }
    }

    /** A null value is omitted. */
    public default void writeOptionalLong(Long value, AttributeDefinition def) {
        if (value != null) {
            writeInt64(value.longValue(), def);
        }
    }

    /**
     * Unlike writeOptionalInteger, a null here is not dropped: it goes through writeNullInt32 and
     * becomes an explicit nil.
     */
    public default void writeNullableInt32(Integer value, AttributeDefinition def) {
        writeNullInt32(value, def);
    }

    /**
     * Each writeNull method follows one pattern: a null writes a nil for def, and otherwise the
     * unboxed value goes to the matching primitive writer.
     */
    public default void writeNullBool(Boolean value, AttributeDefinition def) {
        if (value == null) writeNull(def); else writeBoolean(value.booleanValue(), def);
    }

    public default void writeNullChar(Byte value, AttributeDefinition def) {
        // Masking with 0xFF widens the byte as unsigned, so byte -1 becomes char 255, where a
        // plain cast would sign-extend it to char 65535.
        if (value == null) writeNull(def); else writeChar((char) (value.byteValue() & 0xFF), def);
    }

    public default void writeNullFloat32(Float value, AttributeDefinition def) {
        if (value == null) writeNull(def); else writeFloat32(value.floatValue(), def);
    }

    public default void writeNullFloat64(Double value, AttributeDefinition def) {
        if (value == null) writeNull(def); else writeFloat64(value.doubleValue(), def);
    }

    public default void writeNullInt32(Integer value, AttributeDefinition def) {
        if (value == null) writeNull(def); else writeInt32(value.intValue(), def);
    }

    public default void writeNullInt64(Long value, AttributeDefinition def) {
        if (value == null) writeNull(def); else writeInt64(value.longValue(), def);
    }
}
