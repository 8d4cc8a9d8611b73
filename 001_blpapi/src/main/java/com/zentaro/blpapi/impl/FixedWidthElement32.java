package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;

import java.io.IOException;

/**
 * A single BOOL, CHAR, INT32 or FLOAT32 value held in 32 bits. A nullable element starts without a
 * value; a non-nullable one starts at zero.
 */
public class FixedWidthElement32 extends ElementImpl {
    private int bits;
    private boolean hasValue;

    public FixedWidthElement32(ElementDefinition definition, boolean readOnly) {
        super(readOnly, definition);
        reset();
    }

    private FixedWidthElement32(FixedWidthElement32 other) {
        super(other.readOnly, other.definition);
        this.bits = other.bits;
        this.hasValue = other.hasValue;
    }

    @Override
    public boolean isNull() {
        return !hasValue;
    }

    public void reset() {
        bits = 0;
        hasValue = !isNullable();
    }

    @Override
    public void reset2() {
        hasValue = false;
    }

    private boolean is(Schema.Datatype datatype, int index) {
        if (datatype() != datatype) {
            return false;
        }
        if (index != 0) {
            throw new IndexOutOfBoundsException("Invalid index for scalar type: " + index);
        }
        return true;
    }

    private void store(int value) {
        bits = value;
        hasValue = true;
    }

    @Override
    protected boolean readBoolRaw(int index) {
        return is(Schema.Datatype.BOOL, index) ? bits != 0 : super.readBoolRaw(index);
    }

    @Override
    protected char readCharRaw(int index) {
        return is(Schema.Datatype.CHAR, index) ? (char) bits : super.readCharRaw(index);
    }

    @Override
    protected int readInt32Raw(int index) {
        return is(Schema.Datatype.INT32, index) ? bits : super.readInt32Raw(index);
    }

    @Override
    protected float readFloat32Raw(int index) {
        return is(Schema.Datatype.FLOAT32, index) ? Float.intBitsToFloat(bits) : super.readFloat32Raw(index);
    }

    @Override
    protected void writeBoolRaw(boolean value, int index) {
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
    protected Object readObjectRaw(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Invalid index for scalar type: " + index);
        }
        if (!hasValue) {
            return null;
        }
        switch (datatype().intValue()) {
        case Schema.Datatype.Constants.BOOL:
            return Boolean.valueOf(bits != 0);
        case Schema.Datatype.Constants.CHAR:
            return Character.valueOf((char) bits);
        case Schema.Datatype.Constants.FLOAT32:
            return Float.valueOf(Float.intBitsToFloat(bits));
        default:
            return Integer.valueOf(bits);
        }
    }

    @Override
    public boolean isEqualTo(Constant constant, int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Invalid index for scalar type: " + index);
        }
        if (!hasValue) {
            return false;
        }
        try {
            switch (datatype().intValue()) {
            case Schema.Datatype.Constants.BOOL:
                return Boolean.toString(bits != 0).equals(constant.getValueAsString());
            case Schema.Datatype.Constants.CHAR:
                return constant.getValueAsChar() == (char) bits;
            case Schema.Datatype.Constants.FLOAT32:
                return constant.getValueAsFloat32() == Float.intBitsToFloat(bits);
            default:
                return constant.getValueAsInt32() == bits;
            }
        } catch (InvalidConversionException e) {
            return false;
        }
    }

    @Override
    public Constant findConstant(ConstantsList constants, int index) {
        for (int i = 0, n = constants.numConstants(); i < n; ++i) {
            if (isEqualTo(constants.constantAt(i), index)) {
                return constants.constantAt(i);
            }
        }
        throw new NotFoundException("Not exist in the list.");
    }

    @Override
    protected void printTo(IndentingWriter writer) throws IOException {
        writer.indent();
        writer.write(name().toString());
        writer.write(" = ");
        if (hasValue) {
            writer.write(getValueAsString());
        }
        writer.newLine();
    }

    @Override
    public Object clone() {
        return new FixedWidthElement32(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FixedWidthElement32)) {
            return false;
        }
        FixedWidthElement32 other = (FixedWidthElement32) o;
        if (hasValue != other.hasValue) {
            return false;
        }
        return !hasValue || (datatype() == other.datatype() && bits == other.bits);
    }
}
