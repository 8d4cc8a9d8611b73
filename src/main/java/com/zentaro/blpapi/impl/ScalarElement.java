/*
 * Holds one value for a schema-typed element in a single Object field and converts it on read.
 * Writers check that the index is 0 and, for datetimes and enumerators, that the value is valid
 * before storing a Datetime, String, byte array or enumerator. Char and numeric reads work only
 * through an enumerator, while datetime, string, enum and byte reads also return plain stored
 * values. reset chooses a default from the definition's nullability, enumeration and datatype.
 * printTo, equals and clone all work from the same value field.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;

import java.io.IOException;

public class ScalarElement extends ElementImpl {
    /**
     * null marks a null element; otherwise it holds whatever the writers or reset stored.
     */
    Object value = null;

    public
    ScalarElement(ElementDefinition typeDefinition, boolean hasValue)
    {
        super(hasValue, typeDefinition);
        setDefinition(typeDefinition);
        // Runs after setDefinition because reset reads the datatype and enumeration from the
        // definition to choose a default.
        reset();
    }

    public
    ScalarElement(ScalarElement other)
    {
        this(other.getDefinition(), other.readOnly);
        // Replaces the default chosen by reset with the source's value; the reference is shared,
        // not copied.
        value = other.value;
    }

    public boolean
    isNull()
    {
        return (value == null);
    }

    public boolean
    isEqualTo(Constant constantAt, int index)
    {
        if (index != 0)
        {
            // A scalar has one slot, so any index but 0 is rejected.
            throw new IndexOutOfBoundsException("");
        }
        return ((EnumeratorImpl)constantAt).equals(value);
    }

    public Constant
    findConstant(ConstantsList clist, int index)
    {
        if (index != 0)
        {
            throw new IndexOutOfBoundsException("");
        }
        // Linear scan for the constant equal to the stored value, returning the list's own
        // instance; an unmatched value throws NotFoundException.
        int nc = clist.numConstants();
        for (int i=0; i<nc; ++i)
        {
            if (((EnumeratorImpl)clist.constantAt(i)).equals(value))
            {
                return clist.constantAt(i);
            }
        }
        throw new NotFoundException("Not exist in the list.");
    }

	protected char
    readCharRaw(int index)
    {
    	// Char and numeric reads work only on enumerations and convert through the stored
    	// enumerator; the index is not checked.
    	if (!isEnumerationType()) {
            throw new InvalidConversionException("Not an enumerated type: "
            		+ datatype().toString());
    	}

        // A value that is not an EnumeratorImpl, or is null, surfaces as
        // InvalidConversionException instead of the raw runtime exception.
        try {
        	return ((EnumeratorImpl) value).getValueAsChar();
        } catch (ClassCastException e) {
            throw new InvalidConversionException("original type: "
            		+ datatype().toString());
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
    }

    protected int
    readInt32Raw(int index)
    {
    	if (!isEnumerationType()) {
            throw new InvalidConversionException("Not an enumerated type: "
            		+ datatype().toString());
    	}

        try {
        	return ((EnumeratorImpl) value).getValueAsInt32();
        } catch (ClassCastException e) {
            throw new InvalidConversionException("original type: "
            		+ datatype().toString());
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
    }

    protected long
    readInt64Raw(int index)
    {
    	if (!isEnumerationType()) {
            throw new InvalidConversionException("Not an enumerated type: "
            		+ datatype().toString());
    	}

        try {
        	return ((EnumeratorImpl) value).getValueAsInt64();
        } catch (ClassCastException e) {
            throw new InvalidConversionException("original type: "
            		+ datatype().toString());
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
    }
    
    protected float
    readFloat32Raw(int index)
    {
    	if (!isEnumerationType()) {
            throw new InvalidConversionException("Not an enumerated type: "
            		+ datatype().toString());
    	}

        try {
        	return ((EnumeratorImpl) value).getValueAsFloat32();
        } catch (ClassCastException e) {
            throw new InvalidConversionException("original type: "
            		+ datatype().toString());
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
    }
    
    protected double
    readFloat64Raw(int index)
    {
    	if (!isEnumerationType()) {
            throw new InvalidConversionException("Not an enumerated type: "
            		+ datatype().toString());
    	}

        try {
            return ((EnumeratorImpl) value).getValueAsFloat64();
        } catch (ClassCastException e) {
            throw new InvalidConversionException("original type: "
            		+ datatype().toString());
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
    }

    protected Datetime
    readDatetimeRaw(int index)
    {
        try {
        	// Enumerations convert through the enumerator; otherwise the stored value is cast. A
        	// String value therefore fails as an invalid conversion, while a null non-enum value
        	// comes back as null because casting null succeeds.
        	if (isEnumerationType())
        		return (Datetime)
        			(((EnumeratorImpl) value).getValueAsDatetime());
        	else
        		return ((Datetime) value);
        } catch (ClassCastException e) {
            throw new InvalidConversionException("original type: "
            		+ datatype().toString());
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
    }

    protected Datetime
    readDateRaw(int index)
    {
        // Date and time reads share the datetime path with no extra check.
        return readDatetimeRaw(index);
    }

    protected Datetime
    readTimeRaw(int index)
    {
        return readDatetimeRaw(index);
    }

    protected String
    readStringRaw(int index)
    {
        try {
        	// Non-enum values go through toString, so any stored type gives a string; only a null
        	// value fails, as "Null element".
        	if (isEnumerationType())
        		return ((String) ((EnumeratorImpl) value).getValueAsString());
        	else
        		return value.toString();
        } catch (ClassCastException e) {
            throw new InvalidConversionException("original type: "
            		+ datatype().toString());
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
    }

    protected EnumeratorImpl
    readEnumRaw(int index)
    {
        try {
            // Casting null succeeds, so a null element returns null here instead of throwing.
            return (EnumeratorImpl) value;
        } catch (ClassCastException e) {
            throw new InvalidConversionException("original type: "
            		+ datatype().toString());
        }
    }

    protected byte[]
    readBytesRaw(int index)
    {
        try {
        	// As with enums, a null value comes back as null.
        	return (byte[])((byte[]) value);
        } catch (ClassCastException e) {
            throw new InvalidConversionException("original type: "
            		+ datatype().toString());
        }
    }

    protected Object
    readObjectRaw(int index)
    {
    	if (index != 0) {
            throw new IndexOutOfBoundsException("");
    	}

    	return value;
    }

    protected void printTo(IndentingWriter writer)
      throws IOException
    {
    	try {
	        writer.indent();
	        writer.write(name().toString());
	        writer.write(" = ");

	        // A null value prints as "name = " with nothing after it.
	        if (!isNull()) {
	            // Only STRING values are quoted; enumerations and datetimes print bare.
	            if (getTypeImpl().datatype() == Schema.Datatype.STRING) {
	                writer.write('"');
	            }
	
	            writer.write(getValueAsString());
	
	            if (getTypeImpl().datatype() == Schema.Datatype.STRING) {
	                writer.write('"');
	            }
	        }
	        writer.newLine();
    	} catch (IOException e) {
    		// I/O failures propagate; any other failure while formatting appends an error marker
    		// and ends the line instead of propagating.
    		throw e;	// re-throw
    	} catch (Exception e) {
            writer.write(" #error! ]");
            writer.newLine();
    	}
    }

    public Object clone()
    {
        return new ScalarElement(this);
    }

    public boolean
    equals(Object obj)
    {
        if (obj == null){
            return false;
        }

        if (!(obj instanceof ScalarElement)) {
            return false;
        }

        ScalarElement other = (ScalarElement) obj;

        if (this.isNull() != other.isNull()) {
            return false;
        }
        // Two null elements are equal whatever their datatypes; otherwise the datatypes must match
        // and the values must be equal.
        if (value == null && other.value == null) {
            return true;
        }
        if (value == null || other.value == null) {
            return false;
        }

        if (datatype() != other.datatype() || !value.equals(other.value)) {
            return false;
        }

        return true;
    }

    //
    // Methods that sets value
    //

    protected void
    writeDatetimeRaw(Datetime value, int index)
    {
        if (index != 0) {
            throw new IndexOutOfBoundsException(
                "Invalid index for scalar type");
        }
        // Invalid datetimes are refused before the stored value changes.
        if (!value.isValid()) {
            throw new InvalidConversionException("Invalid datetime value");
        }
    	this.value = value;
    }

    protected void
    writeStringRaw(String value, int index)
    {
        if (index != 0) {
            throw new IndexOutOfBoundsException(
                "Invalid index for scalar type");
        }
        // No datatype check is made here; any string is stored as given.
        this.value = value;
    }

    protected void
    writeBytesRaw(byte[] value, int index)
    {
        if (index != 0) {
            throw new IndexOutOfBoundsException(
                "Invalid index for scalar type");
        }
        this.value = value;
    }

    protected void
    writeEnumRaw(EnumeratorImpl value, int index)
    {
        if (index != 0) {
        	throw new IndexOutOfBoundsException("");
        }
        // The enumerator must belong to this element's own enumeration definition.
        if (!getTypeImpl().getEnumTypeDefinition().containsConstant(value)) {
            throw new InvalidConversionException("Invalid enum constant");
        }
    	this.value = value;
    }

    public void
    reset()
    {
    	// Nullable elements reset to null. Otherwise the first enumeration constant wins, then a
    	// new Datetime for DATE, DATETIME or TIME, an empty String, or an empty byte array. Any
    	// other datatype, a numeric one for example, stays null.
    	Schema.Datatype dt = datatype();

    	value = null;
    	if (isNullable()) {
    		value = null;
    	}
    	else {
	    	if (isEnumerationType()) {
	    		value = getTypeImpl().getEnumTypeDefinition().constantAt(0);
	    	}
	    	else if ((dt == Schema.Datatype.DATE) ||
	    		(dt == Schema.Datatype.DATETIME) ||
	    		(dt == Schema.Datatype.TIME)) {
	            value = new Datetime();
	    	}
	        else if (dt == Schema.Datatype.STRING) {
	            value = new String();
	        }
	    	else if (dt == Schema.Datatype.BYTEARRAY) {
	    		value = new byte[0];
	    	}
    	}
    }

    public void
    reset2()
    {
    	// Unlike reset, clears to null even for non-nullable elements.
    	value = null;
    }
}
