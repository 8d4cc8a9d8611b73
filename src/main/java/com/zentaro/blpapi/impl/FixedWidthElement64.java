/*
 * Gives INT64 and FLOAT64 typed access over the shared 64 bits. Each override serves one datatype
 * and passes the others to the superclass. Boxing and constant comparison treat anything not
 * FLOAT64 as INT64.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.Schema;

/**
 * A single INT64 or FLOAT64 value held in 64 bits. A nullable element starts without a value; a
 * non-nullable one starts at zero.
 */
public class FixedWidthElement64 extends FixedWidthElement {
    public FixedWidthElement64(ElementDefinition definition, boolean readOnly) {
        super(definition, readOnly);
    }

    private FixedWidthElement64(FixedWidthElement64 other) {
        super(other);
    }

    @Override
    protected long readInt64Raw(int index) {
        return is(Schema.Datatype.INT64, index) ? bits : super.readInt64Raw(index);
    }

    @Override
    protected double readFloat64Raw(int index) {
        // The bits are reinterpreted as a double, not converted, so the value is exactly what
        // writeFloat64Raw stored.
        return is(Schema.Datatype.FLOAT64, index) ? Double.longBitsToDouble(bits) : super.readFloat64Raw(index);
    }

    @Override
    protected void writeInt64Raw(long value, int index) {
        if (is(Schema.Datatype.INT64, index)) store(value); else super.writeInt64Raw(value, index);
    }

    @Override
    protected void writeFloat64Raw(double value, int index) {
        // Raw bits keep the exact pattern written, NaN payloads included.
        if (is(Schema.Datatype.FLOAT64, index)) store(Double.doubleToRawLongBits(value));
        else super.writeFloat64Raw(value, index);
    }

    @Override
    protected Object boxedValue() {
        if (datatype() == Schema.Datatype.FLOAT64) {
            return Double.valueOf(Double.longBitsToDouble(bits));
        }
        return Long.valueOf(bits);
    }

    @Override
    protected boolean equalsConstant(Constant constant) {
        if (datatype() == Schema.Datatype.FLOAT64) {
            // This uses double ==, so a NaN value never matches a constant.
            return constant.getValueAsFloat64() == Double.longBitsToDouble(bits);
        }
        return constant.getValueAsInt64() == bits;
    }

    @Override
    public Object clone() {
        return new FixedWidthElement64(this);
    }
}
