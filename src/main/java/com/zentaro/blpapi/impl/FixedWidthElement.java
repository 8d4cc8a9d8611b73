/*
 * Holds one scalar value as raw bits in a long, plus a flag that says whether a value is present.
 * Subclasses decode those bits by datatype. Their typed read and write overrides first call is()
 * to check the datatype and the index, then call store() or decode bits. Otherwise they pass the
 * call to the superclass. readObjectRaw, isEqualTo, printTo and equals all check for an absent
 * value before they look at the bits. The copy constructor copies the bits and the presence flag,
 * so clones keep both.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;

import java.io.IOException;

/**
 * A single scalar value held as raw bits (FixedWidthElement32, FixedWidthElement64). A nullable
 * element starts without a value; a non-nullable one starts at zero.
 */
public abstract class FixedWidthElement extends ElementImpl {
    /**
     * Raw bits of the value, meaningful only while hasValue is true. A 32-bit int or float widens
     * with sign extension, so INT32 -1 is stored as all 64 bits set and read back through an (int)
     * cast.
     */
    protected long bits;
    private boolean hasValue;

    protected FixedWidthElement(ElementDefinition definition, boolean readOnly) {
        super(readOnly, definition);
        // Sets the initial state by the nullable rule, so a new element matches one that has been
        // reset.
        reset();
    }

    protected FixedWidthElement(FixedWidthElement other) {
        super(other.readOnly, other.definition);
        this.bits = other.bits;
        this.hasValue = other.hasValue;
    }

    /** The value boxed by its datatype. */
    protected abstract Object boxedValue();

    /** Whether the constant's value of this element's datatype equals the value. */
    protected abstract boolean equalsConstant(Constant constant);

    @Override
    public boolean isNull() {
        return !hasValue;
    }

    public void reset() {
        bits = 0;
        // A non-nullable element reads as zero right away: false, '\0', 0, or +0.0, because all
        // bits are 0.
        hasValue = !isNullable();
    }

    @Override
    public void reset2() {
        // Clears only the presence flag and leaves the bits as they are.
        hasValue = false;
    }

    /**
     * The datatype is checked before the index. A read of the wrong type therefore goes to the
     * superclass even with a bad index, while the matching type throws for any index other than 0.
     */
    protected boolean is(Schema.Datatype datatype, int index) {
        if (datatype() != datatype) {
            return false;
        }
        if (index != 0) {
            throw new IndexOutOfBoundsException("Invalid index for scalar type: " + index);
        }
        return true;
    }

    protected void store(long value) {
        bits = value;
        hasValue = true;
    }

    @Override
    protected Object readObjectRaw(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Invalid index for scalar type: " + index);
        }
        if (!hasValue) {
            return null;
        }
        return boxedValue();
    }

    @Override
    public boolean isEqualTo(Constant constant, int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Invalid index for scalar type: " + index);
        }
        // An absent value never equals a constant, and a constant that can't be converted to this
        // datatype counts as not equal.
        if (!hasValue) {
            return false;
        }
        try {
            return equalsConstant(constant);
        } catch (InvalidConversionException e) {
            return false;
        }
    }

    @Override
    public Constant findConstant(ConstantsList constants, int index) {
        // Returns the first match in list order. Since an absent value matches nothing, a null
        // element always ends in NotFoundException.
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
        // An absent value prints as "name = " with nothing after the equals sign.
        if (hasValue) {
            writer.write(getValueAsString());
        }
        writer.newLine();
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same class, so a 32-bit element is never equal to a 64-bit one.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        FixedWidthElement other = (FixedWidthElement) o;
        if (hasValue != other.hasValue) {
            return false;
        }
        // Two absent elements are equal whatever their bits or datatypes. Present elements need
        // the same datatype and identical raw bits.
        return !hasValue || (datatype() == other.datatype() && bits == other.bits);
    }
}
