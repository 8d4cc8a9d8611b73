/*
 * Declares the whole read and write surface of a message or request node as abstract methods and
 * leaves every behaviour to subclasses. Readers come in pairs, one acting on the element itself
 * and one taking an index. Child access takes either a Name or a String, and each setter and
 * appender has one overload per Java value type. The choice methods and appendElement return
 * Element, so code walks and builds nested structures by chaining through the returned nodes.
 */
package com.zentaro.blpapi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A node of a message or request: a scalar, an array, a sequence or a choice, described by its
 * SchemaElementDefinition. Values are read and written in any datatype they convert to; a
 * failed conversion throws InvalidConversionException, a missing child NotFoundException.
 */
public abstract class Element {

    /**
     * Protected, so instances come only from subclasses.
     */
    protected Element() {
    }

    public abstract Name name();

    public abstract Schema.Datatype datatype();

    public abstract SchemaElementDefinition elementDefinition();

    public abstract SchemaTypeDefinition typeDefinition();

    /**
     * Two separate counts are declared, one for values held and one for child elements; callers
     * choose by whether the element is a scalar or array or a complex type.
     */
    public abstract int numValues();

    public abstract int numElements();

    public abstract boolean isNull();

    public abstract boolean valueIsNull(int index);

    public abstract boolean isNullValue(int index);

    public abstract boolean isReadOnly();

    public abstract boolean isArray();

    public abstract boolean isComplexType();

    /**
     * Compares the value with a schema Constant, either the element's own value or the value at an
     * index.
     */
    public abstract boolean isEqualTo(Constant constant);

    public abstract boolean isEqualTo(Constant constant, int index);

    /**
     * Matches the value against each Constant of a list and returns the match; the index form does
     * the same for one value.
     */
    public abstract Constant findConstant(ConstantsList constants);

    public abstract Constant findConstant(ConstantsList constants, int index);

    /**
     * Each datatype has a reader without an index and one with an index; a value that does not
     * convert throws InvalidConversionException.
     */
    public abstract boolean getValueAsBool();

    public abstract boolean getValueAsBool(int index);

    public abstract char getValueAsChar();

    public abstract char getValueAsChar(int index);

    public abstract int getValueAsInt32();

    public abstract int getValueAsInt32(int index);

    public abstract long getValueAsInt64();

    public abstract long getValueAsInt64(int index);

    public abstract float getValueAsFloat32();

    public abstract float getValueAsFloat32(int index);

    public abstract double getValueAsFloat64();

    public abstract double getValueAsFloat64(int index);

    public abstract String getValueAsString();

    public abstract String getValueAsString(int index);

    public abstract byte[] getValueAsBytes();

    public abstract byte[] getValueAsBytes(int index);

    public abstract Datetime getValueAsDatetime();

    public abstract Datetime getValueAsDatetime(int index);

    /**
     * The date, time and datetime readers all return Datetime; hasParts on the result tells which
     * parts it carries.
     */
    public abstract Datetime getValueAsDate();

    public abstract Datetime getValueAsDate(int index);

    public abstract Datetime getValueAsTime();

    public abstract Datetime getValueAsTime(int index);

    public abstract Constant getValueAsEnumeration();

    public abstract Constant getValueAsEnumeration(int index);

    public abstract Name getValueAsName();

    public abstract Name getValueAsName(int index);

    public abstract Element getValueAsElement();

    public abstract Element getValueAsElement(int index);

    /**
     * The lookup key is a String or a Name; the boolean overloads let the caller say whether null
     * children count as absent.
     */
    public abstract boolean hasElement(String name);

    public abstract boolean hasElement(String name, boolean excludeNullElements);

    public abstract boolean hasElement(Name name);

    public abstract boolean hasElement(Name name, boolean excludeNullElements);

    /**
     * Fetches a child by position or by name; a missing name throws NotFoundException.
     */
    public abstract Element getElement(int index);

    public abstract Element getElement(Name name);

    public abstract Element getElement(String name);

    /**
     * Each getElementAsX combines a child lookup by Name or String with a conversion of that
     * child's value, so either exception can arise.
     */
    public abstract boolean getElementAsBool(Name name);

    public abstract boolean getElementAsBool(String name);

    public abstract char getElementAsChar(Name name);

    public abstract char getElementAsChar(String name);

    public abstract int getElementAsInt32(Name name);

    public abstract int getElementAsInt32(String name);

    public abstract long getElementAsInt64(Name name);

    public abstract long getElementAsInt64(String name);

    public abstract float getElementAsFloat32(Name name);

    public abstract float getElementAsFloat32(String name);

    public abstract double getElementAsFloat64(Name name);

    public abstract double getElementAsFloat64(String name);

    public abstract String getElementAsString(Name name);

    public abstract String getElementAsString(String name);

    public abstract byte[] getElementAsBytes(Name name);

    public abstract byte[] getElementAsBytes(String name);

    public abstract Datetime getElementAsDatetime(Name name);

    public abstract Datetime getElementAsDatetime(String name);

    public abstract Datetime getElementAsDate(Name name);

    public abstract Datetime getElementAsDate(String name);

    public abstract Datetime getElementAsTime(Name name);

    public abstract Datetime getElementAsTime(String name);

    public abstract Name getElementAsName(Name name);

    public abstract Name getElementAsName(String name);

    /**
     * getChoice reads the selected alternative, and setChoice selects one by Name or String and
     * returns it for filling in.
     */
    public abstract Element getChoice();

    public abstract Element setChoice(Name name);

    public abstract Element setChoice(String name);

    /**
     * Returns the new element so its fields can be set next.
     */
    public abstract Element appendElement();

    /**
     * The same print output goes to either a byte stream or a character stream, and both can throw
     * IOException.
     */
    public abstract void print(OutputStream output) throws IOException;

    public abstract void print(Writer output) throws IOException;

    /**
     * One appendValue overload per Java value type; each takes a single value.
     */
    public abstract void appendValue(boolean value);

    public abstract void appendValue(char value);

    public abstract void appendValue(int value);

    public abstract void appendValue(long value);

    public abstract void appendValue(double value);

    public abstract void appendValue(float value);

    public abstract void appendValue(Datetime value);

    public abstract void appendValue(Constant value);

    public abstract void appendValue(Name value);

    public abstract void appendValue(String value);

    public abstract void appendValue(byte[] value);

    /**
     * Sets a named child from a value, with overloads pairing each value type with a Name or
     * String key.
     */
    public abstract void setElement(Name name, boolean value);

    public abstract void setElement(String name, boolean value);

    public abstract void setElement(Name name, char value);

    public abstract void setElement(String name, char value);

    public abstract void setElement(Name name, int value);

    public abstract void setElement(String name, int value);

    public abstract void setElement(Name name, long value);

    public abstract void setElement(String name, long value);

    public abstract void setElement(Name name, double value);

    public abstract void setElement(String name, double value);

    public abstract void setElement(Name name, float value);

    public abstract void setElement(String name, float value);

    public abstract void setElement(Name name, Datetime value);

    public abstract void setElement(String name, Datetime value);

    public abstract void setElement(Name name, Constant value);

    public abstract void setElement(String name, Constant value);

    public abstract void setElement(Name name, Name value);

    public abstract void setElement(String name, Name value);

    public abstract void setElement(Name name, String value);

    public abstract void setElement(String name, String value);

    public abstract void setElement(Name name, byte[] value);

    public abstract void setElement(String name, byte[] value);

    /**
     * Writes the element's own value; the index overloads write the value at that position.
     */
    public abstract void setValue(boolean value);

    public abstract void setValue(boolean value, int index);

    public abstract void setValue(char value);

    public abstract void setValue(char value, int index);

    public abstract void setValue(int value);

    public abstract void setValue(int value, int index);

    public abstract void setValue(long value);

    public abstract void setValue(long value, int index);

    public abstract void setValue(double value);

    public abstract void setValue(double value, int index);

    public abstract void setValue(float value);

    public abstract void setValue(float value, int index);

    public abstract void setValue(Datetime value);

    public abstract void setValue(Datetime value, int index);

    public abstract void setValue(Constant value);

    public abstract void setValue(Constant value, int index);

    public abstract void setValue(Name value);

    public abstract void setValue(Name value, int index);

    public abstract void setValue(String value);

    public abstract void setValue(String value, int index);

    public abstract void setValue(byte[] value);

    public abstract void setValue(byte[] value, int index);

}
