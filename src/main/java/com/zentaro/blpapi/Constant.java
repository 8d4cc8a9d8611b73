package com.zentaro.blpapi;

/**
 * A named value of a schema: an enumerator of an enumeration type or a constant of a constant
 * list. Its value can be read as any datatype it converts to.
 */
public interface Constant {

    public Name name();

    public Schema.Datatype datatype();

    public char getValueAsChar();

    public int getValueAsInt32();

    public long getValueAsInt64();

    public float getValueAsFloat32();

    public double getValueAsFloat64();

    public String getValueAsString();

    public Datetime getValueAsDatetime();
}
