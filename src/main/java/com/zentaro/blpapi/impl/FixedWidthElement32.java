/*
 * Gives the 32-bit datatypes their typed access over the shared bits. Each read or write override
 * serves one datatype and passes every other type to the superclass. boxedValue and equalsConstant
 * switch on the datatype and treat anything not BOOL, CHAR or FLOAT32 as INT32.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.Schema;

/**
 * A single BOOL, CHAR, INT32 or FLOAT32 value held in 32 bits. A nullable element starts without a
 * value; a non-nullable one starts at zero.
 */
public class FixedWidthElement32 extends FixedWidthElement {
    public FixedWidthElement32(ElementDefinition definition, boolean readOnly) {
        super(definition, readOnly);
    }

    private FixedWidthElement32(FixedWidthElement32 other) {
        super(other);
    }

    @Override
    protected boolean readBoolRaw(int index) {
        // Any nonzero bit pattern reads as true.
        return is(Schema.Datatype.BOOL, index) ? bits != 0 : super.readBoolRaw(index);
    }

    @Override
    protected char readCharRaw(int index) {
        return is(Schema.Datatype.CHAR, index) ? (char) bits : super.readCharRaw(index);
    }

    @Override
    protected int readInt32Raw(int index) {
        return is(Schema.Datatype.INT32, index) ? (int) bits : super.readInt32Raw(index);
    }

    @Override
    protected float readFloat32Raw(int index) {
        // A float is kept as its raw int bits, so the exact bit pattern, NaN payloads included,
        // comes back unchanged.
        return is(Schema.Datatype.FLOAT32, index) ? Float.intBitsToFloat((int) bits) : super.readFloat32Raw(index);
    }

    @Override
    protected void writeBoolRaw(boolean value, int index) {
        // A boolean is stored as exactly 1 or 0.
        if (is(Schema.Datatype.BOOL, index)) store(value ? 1 : 0); else super.writeBoolRaw(value, index);
    }

    @Override
    protected void writeCharRaw(char value, int index) {
        if (is(Schema.Datatype.CHAR, index)) store(value); else super.writeCharRaw(value, index);
    }

    @Override
    protected void writeInt32Raw(int value, int index) {
        if (is(Schema.Datatype.INT32, index)) store(value); else super.writeInt32Raw(value, index);
    }

    @Override
    protected void writeFloat32Raw(float value, int index) {
        if (is(Schema.Datatype.FLOAT32, index)) store(Float.floatToRawIntBits(value));
        else super.writeFloat32Raw(value, index);
    }

    @Override
    protected Object boxedValue() {
        switch (datatype().intValue()) {
        case Schema.Datatype.Constants.BOOL:
            return Boolean.valueOf(bits != 0);
        case Schema.Datatype.Constants.CHAR:
            return Character.valueOf((char) bits);
        case Schema.Datatype.Constants.FLOAT32:
            return Float.valueOf(Float.intBitsToFloat((int) bits));
        default:
            // The default branch serves INT32.
            return Integer.valueOf((int) bits);
        }
    }

    @Override
    protected boolean equalsConstant(Constant constant) {
        switch (datatype().intValue()) {
        case Schema.Datatype.Constants.BOOL:
            // A boolean is compared as text: the constant's string value must be exactly "true" or
            // "false".
            return Boolean.toString(bits != 0).equals(constant.getValueAsString());
        case Schema.Datatype.Constants.CHAR:
            return constant.getValueAsChar() == (char) bits;
        case Schema.Datatype.Constants.FLOAT32:
            // This uses float ==, so a NaN value never matches and +0.0 equals -0.0.
            return constant.getValueAsFloat32() == Float.intBitsToFloat((int) bits);
        default:
            return constant.getValueAsInt32() == (int) bits;
        }
    }

    @Override
    public Object clone() {
        return new FixedWidthElement32(this);
    }
}
