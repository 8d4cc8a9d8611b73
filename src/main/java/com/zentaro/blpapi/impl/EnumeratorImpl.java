/*
 * Holds one constant, filled in through setters, and converts its boxed value on request. The
 * numeric getters accept any Number, narrowed by Java's rules, and a Character as its char code.
 * getValueAsChar takes only a Character, the datetime getters only a Datetime, and
 * getValueAsString any non-null value. Every other case throws InvalidConversionException. equals
 * lets a constant match either another constant or a bare value, and
 * EnumTypeDefinitionImpl.getConstantIndex relies on this.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.Schema;

/**
 * One constant of an enumeration or constants list: a name and a boxed value (Boolean, Character,
 * Integer, Long, Float, Double, String or Datetime) of the given datatype.
 */
public class EnumeratorImpl implements Constant {
    private Name name;
    private Schema.Status status = Schema.Status.ACTIVE;
    private String description;
    private Schema.Datatype datatype;
    /**
     * Stored as given; nothing checks it against datatype.
     */
    private Object value;

    public EnumeratorImpl() {
    }

    public void setName(Name name) {
        this.name = name;
    }

    public void setStatus(Schema.Status status) {
        this.status = status;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setDatatype(Schema.Datatype datatype) {
        this.datatype = datatype;
    }

    @Override
    public Name name() {
        return name;
    }

    @Override
    public Schema.Datatype datatype() {
        return datatype;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public char getValueAsChar() {
        // Only a Character converts, so an Integer 65 throws rather than becoming 'A'.
        if (value instanceof Character) {
            return ((Character) value).charValue();
        }
        throw new InvalidConversionException("Cannot convert " + datatype + " to Char");
    }

    @Override
    public int getValueAsInt32() {
        if (value instanceof Number) {
            // intValue narrows by Java's rules: Long 4294967297 gives 1, and Double 2.9 gives 2.
            return ((Number) value).intValue();
        }
        if (value instanceof Character) {
            return ((Character) value).charValue();
        }
        // With no datatype set, the message reads Cannot convert null to Int32.
        throw new InvalidConversionException("Cannot convert " + datatype + " to Int32");
    }

    @Override
    public long getValueAsInt64() {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Character) {
            return ((Character) value).charValue();
        }
        throw new InvalidConversionException("Cannot convert " + datatype + " to Int64");
    }

    @Override
    public float getValueAsFloat32() {
        if (value instanceof Number) {
            // Large integers can lose precision: Integer 16777217 gives 16777216.0f.
            return ((Number) value).floatValue();
        }
        if (value instanceof Character) {
            return ((Character) value).charValue();
        }
        throw new InvalidConversionException("Cannot convert " + datatype + " to Float32");
    }

    @Override
    public double getValueAsFloat64() {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Character) {
            return ((Character) value).charValue();
        }
        throw new InvalidConversionException("Cannot convert " + datatype + " to Float64");
    }

    @Override
    public String getValueAsString() {
        // Any non-null value converts through toString; for example, Integer 5 gives 5.
        if (value == null) {
            throw new InvalidConversionException("Constant " + name + " has no value");
        }
        return value.toString();
    }

    @Override
    public Datetime getValueAsDatetime() {
        // There is no parsing, so a String value throws even if it holds a date.
        if (value instanceof Datetime) {
            return (Datetime) value;
        }
        throw new InvalidConversionException("Cannot convert " + datatype + " to Datetime");
    }

    /**
     * Returns the same Datetime without checking which parts it carries; getValueAsTime does the
     * same.
     */
    public Datetime getValueAsDate() {
        return getValueAsDatetime();
    }

    public Datetime getValueAsTime() {
        return getValueAsDatetime();
    }

    /**
     * Equal to another constant with the same name, datatype and value, and also to a raw value
     * equal to this constant's value (the form a non-enumeration element stores).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EnumeratorImpl)) {
            // A bare value is compared through the stored value's equals. So a constant holding
            // Integer 5 equals Integer 5 but not Long 5.
            return value != null && value.equals(o);
        }
        EnumeratorImpl other = (EnumeratorImpl) o;
        // Datatype compares by identity, as enum constants do.
        return eq(name, other.name) && datatype == other.datatype && eq(value, other.value);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // The hash is built from name and value only, so constants equal under equals share a
        // hash; datatype is left out.
        return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }
}
