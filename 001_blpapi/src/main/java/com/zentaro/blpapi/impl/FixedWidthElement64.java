package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;

import java.io.IOException;

/**
 * A single INT64 or FLOAT64 value held in 64 bits. A nullable element starts without a value; a
 * non-nullable one starts at zero.
 */
public class FixedWidthElement64 extends ElementImpl {
    private long bits;
    private boolean hasValue;

    public FixedWidthElement64(ElementDefinition definition, boolean readOnly) {
        super(readOnly, definition);
        reset();
    }

    private FixedWidthElement64(FixedWidthElement64 other) {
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

    private void store(long value) {
        bits = value;
        hasValue = true;
    }

    @Override
    protected long readInt64Raw(int index) {
        return is(Schema.Datatype.INT64, index) ? bits : super.readInt64Raw(index);
    }

    @Override
    protected double readFloat64Raw(int index) {
        return is(Schema.Datatype.FLOAT64, index) ? Double.longBitsToDouble(bits) : super.readFloat64Raw(index);
    }

    @Override
    protected void writeInt64Raw(long value, int index) {
        if (is(Schema.Datatype.INT64, index)) store(value); else super.writeInt64Raw(value, index);
    }

    @Override
    protected void writeFloat64Raw(double value, int index) {
        if (is(Schema.Datatype.FLOAT64, index)) store(Double.doubleToRawLongBits(value));
        else super.writeFloat64Raw(value, index);
    }

    @Override
    protected Object readObjectRaw(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Invalid index for scalar type: " + index);
        }
        if (!hasValue) {
            return null;
        }
        if (datatype() == Schema.Datatype.FLOAT64) {
            return Double.valueOf(Double.longBitsToDouble(bits));
        }
        return Long.valueOf(bits);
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
            if (datatype() == Schema.Datatype.FLOAT64) {
                return constant.getValueAsFloat64() == Double.longBitsToDouble(bits);
            }
            return constant.getValueAsInt64() == bits;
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
        return new FixedWidthElement64(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FixedWidthElement64)) {
            return false;
        }
        FixedWidthElement64 other = (FixedWidthElement64) o;
        if (hasValue != other.hasValue) {
            return false;
        }
        return !hasValue || (datatype() == other.datatype() && bits == other.bits);
    }
}
