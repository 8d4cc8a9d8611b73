/*
 * Keeps an ordered array of constants and looks them up by position, by name, by identity or
 * equality, and by value. The name lookups throw NotFoundException when nothing matches. Position
 * and value lookups return null instead, and getConstantIndex returns -1. The order given to
 * setConstants fixes each constant's index, which ElementEncoder writes as the wire value of a
 * string enumeration.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;

/**
 * An enumeration, or the constants list of a constraint: named constants of one value datatype,
 * in schema order.
 */
public class EnumTypeDefinitionImpl implements ConstantsList {
    private Name name;
    private Schema.Datatype datatype;
    private Schema.Status status = Schema.Status.ACTIVE;
    private String description;
    /**
     * Starts empty, so lookups made before setConstants find nothing. setConstants keeps the
     * caller's array itself, so later changes to that array show through.
     */
    private EnumeratorImpl[] constants = new EnumeratorImpl[0];

    public EnumTypeDefinitionImpl() {
    }

    public void setName(Name name) {
        this.name = name;
    }

    public void setDatatype(Schema.Datatype datatype) {
        this.datatype = datatype;
    }

    public void setStatus(Schema.Status status) {
        this.status = status;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setConstants(EnumeratorImpl[] constants) {
        this.constants = constants;
    }

    public Name name() {
        return name;
    }

    public Schema.Datatype datatype() {
        return datatype;
    }

    @Override
    public int numConstants() {
        return constants.length;
    }

    /** Null for an index out of range. */
    @Override
    public Constant constantAt(int index) {
        // An out-of-range index, negative or past the end, gives null rather than an exception.
        if (index < 0 || index >= constants.length) {
            return null;
        }
        return constants[index];
    }

    public Constant getConstant(String constantName) {
        for (EnumeratorImpl c : constants) {
            // Constants without a name are skipped, and the first match in schema order wins.
            if (c.name() != null && c.name().toString().equals(constantName)) {
                return c;
            }
        }
        throw new NotFoundException(constantName + " not found in: " + name);
    }

    public Constant getConstant(Name constantName) {
        for (EnumeratorImpl c : constants) {
            // The comparison runs from the argument's side, so a constant with a null name never
            // matches.
            if (constantName.equals(c.name())) {
                return c;
            }
        }
        throw new NotFoundException(constantName + " not found in: " + name);
    }

    public boolean containsConstant(EnumeratorImpl constant) {
        return getConstantIndex(constant) >= 0;
    }

    /** Position of the constant (the same object, or one equal to it), or -1. */
    public int getConstantIndex(EnumeratorImpl constant) {
        // The identity pass comes first, so when two constants are equal, the exact object's own
        // position is the one returned.
        for (int i = 0; i < constants.length; i++) {
            if (constants[i] == constant) {
                return i;
            }
        }
        for (int i = 0; i < constants.length; i++) {
            // EnumeratorImpl.equals compares name, datatype and value, so a copy of a constant
            // still finds the original.
            if (constants[i].equals(constant)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The constant whose value equals the given one, or null. Numbers compare by value whatever
     * their boxed class, so a Short 5 finds an Integer 5.
     */
    public EnumeratorImpl lookupConstant(Object value) {
        if (value == null) {
            return null;
        }
        for (EnumeratorImpl c : constants) {
            if (sameValue(c.getValue(), value)) {
                return c;
            }
        }
        return null;
    }

    private static boolean sameValue(Object a, Object b) {
        // A constant without a value never matches.
        if (a == null) {
            return false;
        }
        // Character counts as integral, so Character 'A' matches Integer 65.
        if (isIntegral(a) && isIntegral(b)) {
            return toLong(a) == toLong(b);
        }
        // Mixed integral and floating values compare as doubles. So Integer 5 matches Double 5.0,
        // but Float 0.1f does not match Double 0.1, because the float widens to a different
        // double.
        if (isNumeric(a) && isNumeric(b)) {
            return toDouble(a) == toDouble(b);
        }
        if (a instanceof Datetime || a instanceof String || a instanceof Boolean) {
            return a.equals(b);
        }
        // Any other value class, such as a byte array, never matches.
        return false;
    }

    private static boolean isIntegral(Object o) {
        return o instanceof Byte || o instanceof Short || o instanceof Integer
                || o instanceof Long || o instanceof Character;
    }

    private static boolean isNumeric(Object o) {
        return o instanceof Number || o instanceof Character;
    }

    private static long toLong(Object o) {
        return o instanceof Character ? ((Character) o).charValue() : ((Number) o).longValue();
    }

    private static double toDouble(Object o) {
        return o instanceof Character ? ((Character) o).charValue() : ((Number) o).doubleValue();
    }
}
