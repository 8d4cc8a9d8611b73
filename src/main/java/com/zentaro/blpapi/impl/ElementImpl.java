/*
 * Gives schema-typed message elements one shared base: the public Element getters check the index
 * against numValues() and then call read* helpers, which pick a conversion by the element's
 * datatype and call protected *Raw hooks. Those hooks throw InvalidConversionException unless a
 * subclass overrides them. Setters go the other way: write* helpers pass a SelfAccessor to the
 * static set*ValueVia routines, which choose the target raw writer from the accessor's datatype.
 * Access to children by name or index, choices and appends go through overridable hooks that by
 * default throw UnsupportedOperationException. applyFromElement and writeToField copy values
 * between elements and AttributeReader2/AttributeWriter objects and return 0 on success or -1 on
 * failure; the readOnly flag set at construction blocks the setElement, setValue, appendValue,
 * appendElement and setChoice entry points.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;
import com.zentaro.blpapi.SchemaElementDefinition;
import com.zentaro.blpapi.SchemaTypeDefinition;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for every element kind here: scalar behaviour is implemented in full, while container
 * behaviour (children, choices, arrays, sequence items) is left to subclasses through hooks that
 * throw by default. The Cloneable marker goes with the abstract clone() that subclasses must
 * supply.
 */
public abstract class ElementImpl extends Element implements Cloneable {
    public int flags = 0;

    
    /**
     * Pairs the datatype that picks a conversion with the element whose raw writer receives the
     * converted value. This lets the static set*ValueVia routines convert without needing an
     * instance of their own.
     */
    interface DatatypeAccessor {
        Schema.Datatype getDatatype();
        ElementImpl getElement2();
    }

    // internal stuff
    protected ElementDefinition definition;
    /**
     * Fixed at construction and read by every guarded public mutator below; applyArray also copies
     * the container's value onto the items it reads.
     */
    protected boolean readOnly;

    /**
     * Failures in applyFromElement, applyEnum and findEnumConstant are logged at FINER, and only
     * when that level is enabled; failures in writeToField are logged at SEVERE.
     */
    private final static Logger LOGGER = LogConfig.getLogger("blpapi.ElementImpl");
    
    /**
     * Accessor in which the element that supplies the datatype is also the one that is written, so
     * a value is converted to this element's own type. Each write* helper creates a new one per
     * call, and nothing else holds on to it.
     */
    private static class SelfAccessor implements DatatypeAccessor {
        ElementImpl element;

        public SelfAccessor(ElementImpl element) {
            this.element = element;
        }

        @Override
        public Schema.Datatype getDatatype() {
            return element.datatype();
        }

        @Override
        public ElementImpl getElement2() {
            return element;
        }            
    }

    /**
     * The definition supplies the name, the type and hence the datatype used by every switch in
     * this class; setDefinition can replace it later.
     */
    public ElementImpl(boolean readOnly, ElementDefinition definition) {
        this.readOnly = readOnly;
        this.definition = definition;
    }

    // Element interface

    @Override
    public final Name name() {
        // Returns only the primary name from the definition; alternate names are consulted only by
        // matchesName when a choice child is looked up.
        return this.definition.name();
    }

    // true if the given name is this element's name or one of its alternate names
    private boolean matchesName(Name name) {
        // findElement uses this on a choice's current child. The primary name is tried first, then
        // each alternate; a null alternate array means only the primary name matches.
        if (definition.name().equals(name)) {
            return true;
        }
        Name[] alternateNames = definition.getAlternateNames();
        if (alternateNames == null) {
            return false;
        }
        for (int i = 0; i < alternateNames.length; i++) {
            if (alternateNames[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Schema.Datatype datatype() {
        // Worked out from the definition on every call rather than cached, so a setDefinition call
        // immediately changes how every read and write dispatches.
        return this.definition.typeDefinition().datatype();
    }

    @Override
    public final SchemaElementDefinition elementDefinition() {
        return this.definition;
    }

    @Override
    public final SchemaTypeDefinition typeDefinition() {
        return this.definition.typeDefinition();
    }

    @Override
    public int numValues() {
        // Scalar default of zero or one value. The getters rely on it: on a null scalar,
        // getValueAs*(0) fails its index check with IndexOutOfBoundsException, and getElementAs*
        // fails with NotFoundException.
        return isNull() ? 0 : 1;
    }

    @Override
    public int numElements() {
        // A leaf has no children. With this default, valueIsNull rejects every non-negative index,
        // so only container subclasses that override it can answer.
        return 0;
    }

    @Override
    public abstract boolean isNull();
    public abstract void reset2();

    @Override
    public final boolean valueIsNull(int index) {
        // Only the upper bound is checked here; a negative index goes on to getChildAt, which
        // throws UnsupportedOperationException in this base class.
        if (index >= numElements()) {
            throw new NotFoundException("No element found at position: " + index + " Num elements = " + numElements());
        }
        return getChildAt(index).isNull();
    }
    
    @Override
    public final boolean isNullValue(int index) {
        // Alias of valueIsNull with the same bounds rule.
        return valueIsNull(index);
    }
    
    @Override
    public final boolean isEqualTo(Constant constant) {
        // The no-index forms of isEqualTo and findConstant both look at position 0.
        return isEqualTo(constant, 0);
    }

    @Override
    abstract public boolean isEqualTo(Constant constant, int index);
    
    @Override
    public final Constant findConstant(ConstantsList constants) {
        return findConstant(constants, 0);
    }

    @Override
    public abstract Constant findConstant(ConstantsList constants, int index); 
    
    // element methods

    @Override
    public final boolean getValueAsBool() {
        // Scalar shortcut that reads position 0 under the same bounds check as the indexed form.
        return getValueAsBool(0);
    }

    @Override
    public final boolean getValueAsBool(int index) {
        // For a non-null scalar numValues() is 1, so index 0 passes and index 1 throws. Negative
        // indexes are not rejected here and are left to the raw reader.
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException(
                    "Invalid index: " + index + " numValues = " + numValues());
        }
        return readBool(index);
    }

    /**
     * Public so that getElementAs* can call it after doing its own value-count check. BOOL returns
     * the stored value; CHAR accepts y/Y/t/T as true and n/N/f/F as false. Any other character, or
     * any other datatype, ends in the exception below. For example 'Y' gives true, while 'x' gives
     * InvalidConversionException.
     */
    public final boolean readBool(int index) {
        switch (datatype().intValue()) {
        case 0: // BOOL
            return readBoolRaw(index);
        case 1: // CHAR
            char ch = readCharRaw(index);
            
            if (ch == 'y' || ch == 'Y' || ch == 't' || ch == 'T')
                return true;

            if (ch == 'n' || ch == 'N' || ch == 'f' || ch == 'F')
                return false;
            // fall through
        }
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Bool");
    }

    @Override
    public final char getValueAsChar() {
        return getValueAsChar(0);
    }

    @Override
    public final char getValueAsChar(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException(
                    "Invalid index: " + index + " numValues = " + numValues());
        }
        return readChar(index);
    }

    /**
     * BOOL is turned into 'T' or 'F', which readBool's CHAR case maps back, so a bool read as a
     * char and parsed again gives the same value. Numeric and string types are not converted to
     * char.
     */
    public final char readChar(int index) {
        switch (datatype().intValue()) {
        case 0: // BOOL
            return readBoolRaw(index) ? 'T' : 'F';
        case 1: // CHAR
            return readCharRaw(index);
        }
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Char");
    }

    @Override
    public final int getValueAsInt32() {
        return getValueAsInt32(0);
    }

    @Override
    public final int getValueAsInt32(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException(
                    "Invalid index: " + index + " numValues = " + numValues());
        }
        return readInt32(index);
    }

    /**
     * FLOAT32 is narrowed by a plain Java cast, which truncates toward zero and clamps
     * out-of-range values. FLOAT64 is accepted only strictly inside the int range: 3.9 gives 3 and
     * -3.9 gives -3, while 3.0e9 or NaN fail the test and fall through to the exception. INT64 is
     * never narrowed, and CHAR yields its code unit.
     */
    public final int readInt32(int index) {
        switch (datatype().intValue()) {
        case 5: // FLOAT32
            return (int)readFloat32Raw(index);
        case 6: // FLOAT64
        {
            double value = readFloat64Raw(index);
            // Both bounds are exclusive, so exactly Integer.MIN_VALUE or Integer.MAX_VALUE stored
            // as a double is rejected as well. NaN fails both comparisons.
            if (value > Integer.MIN_VALUE && value < Integer.MAX_VALUE) {
                return (int)value;
            }
        }
            // Reached only when a FLOAT64 value is out of range; the break leads to the conversion
            // exception instead of a clamped result.
            break;
        case 7: // INT32
            return readInt32Raw(index);
        case 1: // CHAR
            return (int)readCharRaw(index);
        }
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Int32");
    }

    @Override
    public final long getValueAsInt64() {
        return getValueAsInt64(0);
    }

    @Override
    public final long getValueAsInt64(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index + 
                                      " numValues = " + numValues());
        }
        return readInt64(index);
    }

    /**
     * Unlike readInt32 there is no range check: the Java casts make a float 2.7 into 2, clamp huge
     * magnitudes to Long.MIN_VALUE/MAX_VALUE and turn NaN into 0.
     */
    public final long readInt64(int index) {
        switch (datatype().intValue()) {
        case 5: // FLOAT32
            return (long)readFloat32Raw(index);
        case 6: // FLOAT64
            return (long)readFloat64Raw(index);
        case 7: // INT32
            return (long)readInt32Raw(index);
        case 8: // INT64
            return readInt64Raw(index);
        case 1: // CHAR
            return (long)readCharRaw(index);
        }
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Int64");
    }
    
    @Override
    public final float getValueAsFloat32() {
        return getValueAsFloat32(0);
    }

    @Override
    public final float getValueAsFloat32(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException(
                    "Invalid index: " + index + " numValues = " + numValues());
        }
        return readFloat32(index);
    }

    /**
     * Only lossless-by-type sources are listed; FLOAT64 and INT64 are rejected even for small
     * values. INT32 values above 2^24 can round, for example 16777217 becomes 16777216.0f.
     */
    public final float readFloat32(int index) {
        switch (datatype().intValue()) {
        case 5: // FLOAT32
            return readFloat32Raw(index);
        case 7: // INT32
            return (float)readInt32Raw(index);
        case 1: // CHAR
            return (float)readCharRaw(index);
        }
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Float32");
    }
        
    @Override
    public final double getValueAsFloat64() {
        return getValueAsFloat64(0);
    }

    @Override
    public final double getValueAsFloat64(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException(
                    "Invalid index: " + index + " numValues = " + numValues());
        }
        return readFloat64(index);
    }

    /**
     * Every numeric type and CHAR widen to double. INT64 magnitudes above 2^53 can lose their
     * lowest bits.
     */
    public final double readFloat64(int index) {
        switch (datatype().intValue()) {
        case 5: // FLOAT32
            return (double)readFloat32Raw(index);
        case 6: // FLOAT64
            return readFloat64Raw(index);
        case 7: // INT32
            return (double)readInt32Raw(index);
        case 8: // INT64
            return (double)readInt64Raw(index);
        case 1: // CHAR
            return (double)readCharRaw(index);
        }
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Float64");
    }

    @Override
    public final String getValueAsString() {
        return getValueAsString(0);
    }

    @Override
    public final String getValueAsString(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException(
                    "Invalid index: " + index + " numValues = " + numValues());
        }
        return readString(index);
    }

    public final String readString(int index) {
        // Checked before the datatype switch, so an enumeration element always yields its
        // constant's name rather than its underlying value, whatever that value's type is.
        if (isEnumerationType()) {
            return readEnumRaw(index).name().toString();
        }
        switch (datatype().intValue()) {
        case 0: // BOOL
            return readBoolRaw(index) ? "true" : "false";
        case 1: // CHAR
            // A single-character string built from the stored char.
            return new String(new char[] { readCharRaw(index) });
        case 7: // INT32
            return Integer.toString(readInt32Raw(index));
        case 8: // INT64
            return Long.toString(readInt64Raw(index));
        case 5: // FLOAT32
            return Float.toString(readFloat32Raw(index));
        case 6: // FLOAT64
            return Double.toString(readFloat64Raw(index));
        case 9: // STRING
            return readStringRaw(index);
        case 3: // DATETIME
        case 2: // DATE
        case 10: // TIME
            // All three calendar kinds are rendered from readDatetimeRaw, not from readDateRaw or
            // readTimeRaw. BYTEARRAY and container types reach the exception below.
            return readDatetimeRaw(index).toString();
        }
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to String");
    }
    
    @Override 
    public final byte[] getValueAsBytes() {
        return getValueAsBytes(0);
    }

    @Override 
    public final byte[] getValueAsBytes(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException(
                    "Invalid index: " + index + " numValues = " + numValues());
        }
        // No datatype conversion: bytes come only from subclasses that override readBytesRaw.
        return readBytesRaw(index);
    }

    @Override
    public final Datetime getValueAsDatetime() {
        return getValueAsDatetime(0);
    }

    @Override
    public final Datetime getValueAsDatetime(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException(
                    "Invalid index: " + index + " numValues = " + numValues());
        }
        // Goes straight to the raw hook, so conversion rules, if any, belong to the subclass's
        // readDatetimeRaw.
        return readDatetimeRaw(index);
    }

    @Override
    public final Datetime getValueAsDate() {
        return getValueAsDate(0);
    }

    @Override
    public final Datetime getValueAsDate(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException(
                    "Invalid index: " + index + " numValues = " + numValues());
        }
        // Same direct path as getValueAsDatetime, but through readDateRaw.
        return readDateRaw(index);
    }

    @Override
    public final Datetime getValueAsTime() {
        return getValueAsTime(0);
    }

    @Override
    public final Datetime getValueAsTime(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException(
                    "Invalid index: " + index + " numValues = " + numValues());
        }
        // Same direct path, through readTimeRaw.
        return readTimeRaw(index);
    }

    @Override
    public final Constant getValueAsEnumeration() {
        return getValueAsEnumeration(0);
    }

    @Override
    public final Constant getValueAsEnumeration(int index) {
        // The datatype test replaces the numValues() check used by the other getters, so index
        // bounds are left to readEnumRaw.
        if (!isEnumerationType()) {
            throw new InvalidConversionException("Cannot convert " + datatype() +
                    " to Enumeration");
        }
        return readEnumRaw(index);
    }

    @Override
    public final Name getValueAsName() {
        return getValueAsName(0);
    }
    
    @Override
    public final Name getValueAsName(int index) {
        if (!isEnumerationType()) {
            throw new InvalidConversionException("The field is not an Enumeration Constant");
        }
        // Returns the Name of the stored constant, the same value readString gives as text for
        // enumerations.
        return readEnumRaw(index).name();
    }
    
    @Override
    public final Element getValueAsElement() {
        return getValueAsElement(0);
    }

    @Override
    public final Element getValueAsElement(int index) {
        // Only CHOICE and SEQUENCE datatypes may hand out a child element. The index is not
        // checked against numValues() here and goes straight to readElementRaw.
        Schema.Datatype type = datatype();
        if (type != Schema.Datatype.CHOICE && type != Schema.Datatype.SEQUENCE) {
            throw new InvalidConversionException("Cannot convert array element from: " +
                                       type + " to Element");
        }

        return readElementRaw(index);
    }

    /**
     * Both forms go through readObjectRaw, which throws in this base class unless a subclass
     * overrides it.
     */
    public Object getObjectValue() { return getObjectValueAt(0); }

    public Object getObjectValueAt(int index) { return readObjectRaw(index); }

    @Override
    public final boolean hasElement(String name) {
        return hasElement(name, false);
    }

    @Override
    public final boolean hasElement(String name, boolean excludeNullElements) {
        // When Name.hasName rejects the string the answer is false without any lookup; otherwise
        // the Name form does the search.
        if (Name.hasName(name)) {
            return hasElement(Name.getName(name), excludeNullElements);
        }
        else {
            return false;
        }
    }

    @Override
    public final boolean hasElement(Name name) {
        return hasElement(name, false);
    }

    @Override
    public final boolean hasElement(Name name, boolean excludeNullElements) {
        // findElement returns null when the type has no such field. For a type that does list the
        // field, the default getSequenceItem throws UnsupportedOperationException, which is not
        // caught here. With excludeNullElements, a present child that holds no value counts as
        // absent.
        Element element = findElement(name);
        if (element == null) {
            return false;
        } else if (excludeNullElements) {
            return !element.isNull();
        } else {
            return true;
        }
    }

    @Override
    public final Element getElement(int index) {
        // Index-based child access is wholly up to the subclass's getChildAt.
        return getChildAt(index);
    }

    @Override
    public final Element getElement(Name name) {       
        return requireElement(name);
    }

    /**
     * Read-only elements search with findElement and turn both a null result and an
     * UnsupportedOperationException from a leaf into NotFoundException. Writable elements go
     * through getChildByName, whose behaviour belongs to the subclass and which throws
     * UnsupportedOperationException in this base class.
     */
    private ElementImpl requireElement(Name name) {
        if (readOnly) {
            try {
                ElementImpl elem = findElement(name);
                if (elem == null) {
                    throw new NotFoundException(name + " not found in: " + name());
                } else {
                    return elem;
                }
            } catch (UnsupportedOperationException uoe) {
                throw new NotFoundException(name + " not found in: " + name());
            }
        }

        return getChildByName(name);
    }

    @Override
    public final Element getElement(String name) {
        return requireElementByName(name);
    }

    /**
     * A string that Name.hasName rejects is reported as not found, with the same message as a
     * missing child.
     */
    private ElementImpl requireElementByName(String nameString) {
        if (Name.hasName(nameString)) {
            return requireElement(Name.getName(nameString));
        }

        throw new NotFoundException(nameString + " not found in: " + name());
    }

    @Override
    public final boolean getElementAsBool(Name name) {
        // Finds the child and requires that it holds a value, so a null child gives
        // NotFoundException naming this element's type. The child's own readBool then converts: a
        // CHAR child holding 't' gives true.
        ElementImpl elm = requireElement(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException(name + " has no value in " +
                    typeDefinition().name());
        }
        return elm.readBool(0);
    }

    @Override
    public final boolean getElementAsBool(String name) {
        // String-keyed twin: lookup goes through requireElementByName, so an unknown string fails
        // before the child's value is checked.
        ElementImpl elm = requireElementByName(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException("Name: " + name + " has no value in " +
                    typeDefinition().name());
        }
        return elm.readBool(0);
    }

    @Override
    public final char getElementAsChar(Name name) {
        ElementImpl elm = requireElement(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException(name + " has no value in " +
                    typeDefinition().name());
        }
        // Uses the child's readChar conversion, so a BOOL child yields 'T' or 'F'.
        return elm.readChar(0);
    }

    @Override
    public final char getElementAsChar(String name) {
        ElementImpl elm = requireElementByName(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException("Name: " + name + " has no value in " +
                    typeDefinition().name());
        }
        return elm.readChar(0);
    }

    @Override
    public final int getElementAsInt32(Name name) {
        ElementImpl elm = requireElement(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException(name + " not available in " +
                    typeDefinition().name());
        }
        // The FLOAT64 range rule of readInt32 applies to the child: a child holding 2.5 gives 2,
        // and 1e10 throws InvalidConversionException.
        return elm.readInt32(0);
    }

    @Override
    public final int getElementAsInt32(String name) {
        ElementImpl elm = requireElementByName(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException("Name: " + name + " has no value in " +
                    typeDefinition().name());
        }
        return elm.readInt32(0);
    }

    @Override
    public final long getElementAsInt64(Name name) {
        ElementImpl elm = requireElement(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException(name + " has no value in " +
                    typeDefinition().name());
        }
        // Any numeric or CHAR child converts through readInt64 without a range check.
        return elm.readInt64(0);
    }

    @Override
    public final long getElementAsInt64(String name) {
        ElementImpl elm = requireElementByName(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException("Name: " + name + " has no value in " +
                    typeDefinition().name());
        }
        return elm.readInt64(0);
    }

    @Override
    public final double getElementAsFloat64(Name name) {
        ElementImpl elm = requireElement(name);

        if (elm.numValues() <= 0) {
            throw new NotFoundException(name + " has no value in " +
                    typeDefinition().name());
        }

        // Widest numeric getter: every numeric type and CHAR converts to double.
        return elm.readFloat64(0);
    }

    @Override
    public final double getElementAsFloat64(String name) {
        ElementImpl elm = requireElementByName(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException("Name: " + name + " has no value in " +
                    typeDefinition().name());
        }
        return elm.readFloat64(0);
    }
    
    @Override
    public final float getElementAsFloat32(Name name) {
        ElementImpl elm = requireElement(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException(name + " has no value in " +
                    typeDefinition().name());
        }
        // Rejects FLOAT64 and INT64 children, following readFloat32.
        return elm.readFloat32(0);
    }

    @Override
    public final float getElementAsFloat32(String name) {
        ElementImpl elm = requireElementByName(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException("Name: " + name + " has no value in " +
                    typeDefinition().name());
        }
        return elm.readFloat32(0);
    }

    @Override
    public final String getElementAsString(Name name) {
        ElementImpl elm = requireElement(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException(name + " has no value in " +
                    typeDefinition().name());
        }
        // An enumeration child yields its constant's name, and the other types use readString's
        // table.
        return elm.readString(0);
    }

    @Override
    public final String getElementAsString(String name) {
        ElementImpl elm = requireElementByName(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException("Name: " + name + " has no value in " +
                    typeDefinition().name());
        }
        return elm.readString(0);
    }

    @Override
    public final byte[] getElementAsBytes(Name name) {
        ElementImpl elm = requireElement(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException(name + " has no value in " +
                    typeDefinition().name());
        }
        // Skips readString-style conversion and uses the child's raw bytes hook directly.
        return elm.readBytesRaw(0);
    }

    @Override
    public final byte[] getElementAsBytes(String name) {
        ElementImpl elm = requireElementByName(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException("Name: " + name + " has no value in " +
                    typeDefinition().name());
        }
        return elm.readBytesRaw(0);
    }

    @Override
    public final Datetime getElementAsDatetime(Name name) {
        ElementImpl elm = requireElement(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException(name + " has no value in " +
                    typeDefinition().name());
        }
        // The child's raw datetime hook is used as is; no datatype switch applies.
        return elm.readDatetimeRaw(0);
    }

    @Override
    public final Datetime getElementAsDatetime(String name) {
        ElementImpl elm = requireElementByName(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException("Name: " + name + " has no value in " +
                    typeDefinition().name());
        }
        return elm.readDatetimeRaw(0);
    }

    @Override
    public final Datetime getElementAsDate(Name name) {
        ElementImpl elm = requireElement(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException(name + " has no value in " +
                    typeDefinition().name());
        }
        return elm.readDateRaw(0);
    }

    @Override
    public final Datetime getElementAsDate(String name) {
        ElementImpl elm = requireElementByName(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException("Name: " + name + " has no value in " +
                    typeDefinition().name());
        }
        return elm.readDateRaw(0);
    }

    @Override
    public final Datetime getElementAsTime(Name name) {
        ElementImpl elm = requireElement(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException(name + " has no value in " +
                    typeDefinition().name());
        }
        return elm.readTimeRaw(0);
    }

    @Override
    public final Datetime getElementAsTime(String name) {
        ElementImpl elm = requireElementByName(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException("Name: " + name + " has no value in " +
                    typeDefinition().name());
        }
        return elm.readTimeRaw(0);
    }

    @Override
    public final Name getElementAsName(Name name) {
        ElementImpl elm = requireElement(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException("Name: " + name + " has no value in " +
                    typeDefinition().name());
        }
        // Goes through getValueAsName, so a child that is not an enumeration throws
        // InvalidConversionException even after passing the value check.
        return elm.getValueAsName(0);
    }

    @Override
    public final Name getElementAsName(String name) {
        ElementImpl elm = requireElementByName(name);
        if (elm.numValues() <= 0) {
            throw new NotFoundException("Name: " + name + " has no value in " +
                    typeDefinition().name());
        }
        return elm.getValueAsName(0);
    }

    @Override
    public final Element getChoice() {
        // Choice access is left to getChoiceElement, which throws for non-choice elements in this
        // base class.
        return getChoiceElement();
    }

    @Override
    public final void print(OutputStream output) throws IOException {
    
        // The stream is wrapped as UTF-8 and the wrapper is not closed, so the caller's stream
        // stays open after printing.
        OutputStreamWriter outputWriter = new OutputStreamWriter(
                                                output, "UTF-8");

        print(outputWriter);
    }

    @Override
    public final void print(Writer output) throws IOException {
        // printTo writes the tree through the IndentingWriter and flush then pushes out anything
        // it has buffered.
        IndentingWriter writer = new IndentingWriter(output, 4);
        printTo(writer);
        writer.flush();
    }

    @Override
    public String toString() {
        // Uses the same layout as print. An IOException from printTo gives an empty string instead
        // of propagating.
        try {
            StringWriter output = new StringWriter();
            IndentingWriter writer = new IndentingWriter(output, 4);
            printTo(writer);
            return output.toString();
        }
        catch (IOException e) {
            return "";
        }
    }

    /**
     * Subclasses render their own value or children; print and toString supply and flush the
     * writer.
     */
    protected abstract void printTo(IndentingWriter output) throws IOException;

    @Override
    abstract public Object clone();

    @Override
    abstract public boolean equals(Object o);

    @Override
    public final Element appendElement() {
        // The read-only check comes before appendChild, so a read-only array throws here and not
        // from the subclass.
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
        return appendChild();
    }

    @Override
    public final void appendValue(boolean value) {
        // The read-only check runs first; appendBool then throws UnsupportedOperationException
        // unless an array subclass overrides it.
        if (readOnly) throw new UnsupportedOperationException("Read only element");
        appendBool(value);
    }

    @Override
    public final void appendValue(char value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    appendChar(value);
    }

    @Override
    public final void appendValue(int value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    appendInt32(value);
    }

    @Override
    public final void appendValue(long value) {
        if (readOnly) throw new UnsupportedOperationException("Read only element");
        appendInt64(value);
    }

    @Override
    public final void appendValue(double value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    appendFloat64(value);
    }

    @Override
    public final void appendValue(float value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    appendFloat32(value);
    }

    @Override
    public final void appendValue(Datetime value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    // Null is rejected here with InvalidConversionException before the append hook runs. The
    // byte[] overload below has no such check and passes null on.
    if (value == null) {
        throw new InvalidConversionException("Null value not allowed");
        }
    appendDatetime(value);
    }

    @Override
    public final void appendValue(Constant value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    if (value == null) {
        throw new InvalidConversionException("Null value not allowed");
        }
    appendConstant(value);
    }

    @Override
    public final void appendValue(Name value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    if (value == null) {
        throw new InvalidConversionException("Null value not allowed");
        }
    appendName(value);
    }

    @Override
    public final void appendValue(String value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    if (value == null) {
        throw new InvalidConversionException("Null value not allowed");
        }
    appendString(value);
    }

    @Override
    public final void appendValue(byte[] value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    // No null check, unlike the object overloads above; the value goes to appendBytes as given.
    appendBytes(value);
    }

    @Override
    public final void setElement(Name name, boolean value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    // Route: setBool finds the child with getChildByName and hands it to setChildBool, which calls
    // the child's own setValue, so the child's read-only flag is checked too.
    setBool(name, value);
    }

    @Override
    public final void setElement(String name, boolean value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setBool(name, value);
    }

    @Override
    public final void setElement(Name name, char value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setChar(name, value);
    }

    @Override
    public final void setElement(String name, char value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setChar(name, value);
    }

    @Override
    public final void setElement(Name name, int value) {
        if (readOnly) throw new UnsupportedOperationException("Read only element");
        // The named int setter writes through the child's writeInt32 and so does not look at the
        // child's read-only flag; the guard here covers only this parent.
        setInt32(name, value);
    }

    @Override
    public final void setElement(String name, int value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setInt32(name, value);
    }

    @Override
    public final void setElement(Name name, long value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setInt64(name, value);
    }

    @Override
    public final void setElement(String name, long value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setInt64(name, value);
    }

    @Override
    public final void setElement(Name name, double value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setFloat64(name, value);
    }

    @Override
    public final void setElement(String name, double value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setFloat64(name, value);
    }

    @Override
    public final void setElement(Name name, float value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setFloat32(name, value);
    }

    @Override
    public final void setElement(String name, float value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setFloat32(name, value);
    }

    @Override
    public final void setElement(Name name, Datetime value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setDatetime(name, value);
    }

    @Override
    public final void setElement(String name, Datetime value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setDatetime(name, value);
    }

    @Override
    public final void setElement(Name name, Constant value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setConstant(name, value);
    }

    @Override
    public final void setElement(String name, Constant value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setConstant(name, value);
    }

    @Override
    public final void setElement(Name name, Name value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setName(name, value);
    }

    @Override
    public final void setElement(String name, Name value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setName(name, value);
    }

    @Override
    public final void setElement(Name name, String value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setString(name, value);
    }

    @Override
    public final void setElement(String name, String value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setString(name, value);
    }

    @Override
    public final void setElement(Name name, byte[] value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setBytes(name, value);
    }

    @Override
    public final void setElement(String name, byte[] value) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    setBytes(name, value);
    }

    @Override
    public final Element setChoice(Name name) {
        if (readOnly) throw new UnsupportedOperationException("Read only element");
        // Picks the alternative with getChoiceByName and returns it for the caller to fill;
        // elements that are not choices throw in this base class.
        return getChoiceByName(name);
    }

    @Override
    public final Element setChoice(String name) {
        if (readOnly) throw new UnsupportedOperationException("Read only element");
        return getChoiceByString(name);
    }

    @Override
    public final void setValue(boolean value) {
        // The no-index setters all write position 0 through the indexed form.
        setValue(value, 0);
    }

    @Override
    public final void setValue(boolean value, int index) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    // No bounds check at this level; an invalid index is left to the raw writer chosen by
    // setBoolValueVia.
    writeBool(value, index);
    }

    @Override
    public final void setValue(char value) {
        setValue(value, 0);
    }

    @Override
    public final void setValue(char value, int index) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    writeChar(value, index);
    }

    @Override
    public final void setValue(int value) {
        setValue(value, 0);
    }

    @Override
    public final void setValue(int value, int index) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    writeInt32(value, index);
    }

    @Override
    public final void setValue(long value) {
        setValue(value, 0);
    }

    @Override
    public final void setValue(long value, int index) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    writeInt64(value, index);
    }

    @Override
    public final void setValue(float value) {
        setValue(value, 0);
    }

    @Override
    public final void setValue(float value, int index) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    writeFloat32(value, index);
    }

    @Override
    public final void setValue(double value) {
        setValue(value, 0);
    }

    @Override
    public final void setValue(double value, int index) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    writeFloat64(value, index);
    }

    @Override
    public final void setValue(String value) {
        setValue(value, 0);
    }

    @Override
    public final void setValue(String value, int index) {
        if (readOnly) throw new UnsupportedOperationException("Read only element");
        // Goes through setStringValue, which maps the string to a constant for enumerations and
        // parses it otherwise.
        setStringValue(value, index);
    }

    @Override
    public final void setValue(byte[] value) {
        setValue(value, 0);
    }

    @Override
    public final void setValue(byte[] value, int index) {
        if (readOnly) throw new UnsupportedOperationException("Read only element");
        // Bytes can be stored only in BYTEARRAY or STRING elements, by the rules of
        // setBytesValueVia.
        writeBytes(value, index);
    }

    @Override
    public final void setValue(Datetime value) {
        setValue(value, 0);
    }

    @Override
    public final void setValue(Datetime value, int index) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    // writeDatetime accepts DATE, DATETIME, TIME and STRING targets only.
    writeDatetime(value, index);
    }

    @Override
    public final void setValue(Constant value) {
        setValue(value, 0);
    }

    @Override
    public final void setValue(Constant value, int index) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    // writeConstant checks the constant's class and, for enumeration elements, that the type's own
    // set contains it.
    writeConstant(value, index);
    }

    @Override
    public final void setValue(Name value) {
        setValue(value, 0);
    }

    @Override
    public final void setValue(Name value, int index) {
        if (readOnly) {
        throw new UnsupportedOperationException("Read only element");
        }
    // Names are accepted only by enumeration elements; any other datatype throws
    // InvalidConversionException.
    setNameValue(value, index);
    }

    /**
     * Array subclasses override this and the append* hooks below; every other kind of element
     * rejects appends with UnsupportedOperationException.
     */
    public ElementImpl appendChild() {
        throw new UnsupportedOperationException("Cannot append on a non array type");
    }

    public void appendBool(boolean value) {
        throw new UnsupportedOperationException("Cannot append on a non array type");
    }

    public void appendChar(char value) {
        throw new UnsupportedOperationException("Cannot append on a non array type");
    }

    public void appendInt32(int value) {
        throw new UnsupportedOperationException("Cannot append on a non array type");
    }

    public void appendInt64(long value) {
        throw new UnsupportedOperationException("Cannot append on a non array type");
    }

    public void appendFloat64(double value) {
        throw new UnsupportedOperationException("Cannot append on a non array type");
    }

    public void appendFloat32(float value) {
        throw new UnsupportedOperationException("Cannot append on a non array type");
    }

    public void appendDatetime(Datetime value) {
        throw new UnsupportedOperationException("Cannot append on a non array type");
    }

    public void appendConstant(Constant value) {
        throw new UnsupportedOperationException("Cannot append on a non array type");
    }

    public void appendName(Name value) {
        throw new UnsupportedOperationException("Cannot append on a non array type");
    }

    public void appendString(String value) {
        throw new UnsupportedOperationException("Cannot append on a non array type");
    }

    public void appendBytes(byte[] value) {
        throw new UnsupportedOperationException("Cannot append on a non array type");
    }

    /**
     * Unlike setElement this helper does not test this element's read-only flag. It resolves the
     * child with getChildByName, which throws UnsupportedOperationException on a leaf.
     */
    public void setBool(Name name, boolean value) throws NotFoundException, InvalidConversionException {
        setChildBool(getChildByName(name), value);
    }

    public void setBool(String name, boolean value) throws NotFoundException, InvalidConversionException {
        // String-keyed lookup goes through getChildByStringName, which throws in this base class
        // unless overridden.
        setChildBool(getChildByStringName(name), value);
    }

    public void setChar(Name name, char value) throws NotFoundException, InvalidConversionException {
        setChildChar(getChildByName(name), value);
    }

    public void setChar(String name, char value) throws NotFoundException, InvalidConversionException {
        setChildChar(getChildByStringName(name), value);
    }

    public void setInt32(Name name, int value) throws NotFoundException, InvalidConversionException {
        setChildInt32(getChildByName(name), value);
    }

    public void setInt32(String name, int value) throws NotFoundException, InvalidConversionException {
        setChildInt32(getChildByStringName(name), value);
    }

    public void setInt64(Name name, long value) throws NotFoundException, InvalidConversionException {
        setChildInt64(getChildByName(name), value);
    }

    public void setInt64(String name, long value) throws NotFoundException, InvalidConversionException {
        setChildInt64(getChildByStringName(name), value);
    }

    public void setFloat64(Name name, double value) throws NotFoundException, InvalidConversionException {
        setChildFloat64(getChildByName(name), value);
    }

    public void setFloat64(String name, double value) throws NotFoundException, InvalidConversionException {
        setChildFloat64(getChildByStringName(name), value);
    }

    public void setFloat32(Name name, float value) throws NotFoundException, InvalidConversionException {
        setChildFloat32(getChildByName(name), value);
    }

    public void setFloat32(String name, float value) throws NotFoundException, InvalidConversionException {
        setChildFloat32(getChildByStringName(name), value);
    }

    public void setDatetime(Name name, Datetime value) throws NotFoundException, InvalidConversionException {
        setChildDatetime(getChildByName(name), value);
    }

    public void setDatetime(String name, Datetime value) throws NotFoundException, InvalidConversionException {
        setChildDatetime(getChildByStringName(name), value);
    }

    public void setConstant(Name name, Constant value) throws NotFoundException, InvalidConversionException {
        setChildConstant(getChildByName(name), value);
    }

    public void setConstant(String name, Constant value) throws NotFoundException, InvalidConversionException {
        setChildConstant(getChildByStringName(name), value);
    }

    public void setName(Name name, Name value) throws NotFoundException, InvalidConversionException {
        setChildName(getChildByName(name), value);
    }

    public void setName(String name, Name value) throws NotFoundException, InvalidConversionException {
        setChildName(getChildByStringName(name), value);
    }

    public void setString(Name name, String value) throws NotFoundException, InvalidConversionException {
        setChildString(getChildByName(name), value);
    }

    public void setString(String name, String value) throws NotFoundException, InvalidConversionException {
        setChildString(getChildByStringName(name), value);
    }

    public void setBytes(Name name, byte[] value) throws NotFoundException, InvalidConversionException {
        setChildBytes(getChildByName(name), value);
    }

    public void setBytes(String name, byte[] value) throws NotFoundException, InvalidConversionException {
        setChildBytes(getChildByStringName(name), value);
    }

    // /////////////////////////////////////////////////////
    // internal helper methods

    final public void writeBool(boolean value, int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        // The SelfAccessor makes the conversion target this element's own datatype: BOOL stores
        // the bool and STRING stores its text form; anything else throws.
        setBoolValueVia(new SelfAccessor(this), value, index);
    }

    final public void writeChar(char code, int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        // Chars have the widest write table, covering BOOL, CHAR, all numeric types and STRING.
        setCharValueVia(new SelfAccessor(this), code, index);
    }

    final public void writeInt32(int value, int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        // INT32 values convert to FLOAT32, FLOAT64, INT32, INT64 or STRING targets, but not to
        // BOOL or CHAR.
        setInt32ValueVia(new SelfAccessor(this), value, index);
    }

    final public void writeInt64(long value, int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        // INT64 values go only to FLOAT64, INT64 or STRING; writing 5L into an INT32 element
        // throws.
        setInt64ValueVia(new SelfAccessor(this), value, index);
    }

    final public void writeFloat32(float value, int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        setFloat32ValueVia(new SelfAccessor(this), value, index);
    }

    final public void writeFloat64(double value, int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        setFloat64ValueVia(new SelfAccessor(this), value, index);
    }

    /**
     * An enumeration element looks the string up in its enum definition and stores the matching
     * constant. A string with no constant becomes InvalidConversionException, and the
     * NotFoundException is not attached as its cause. Other elements parse the string into their
     * datatype via setStringValueVia.
     */
    final public void setStringValue(String value, int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        if (isEnumerationType()) {
            try {
                // The cast assumes the enum definition hands back EnumeratorImpl instances; a
                // ClassCastException here is not caught by this method.
                EnumeratorImpl enumerator = (EnumeratorImpl)getTypeImpl().getEnumTypeDefinition().getConstant(value);
                writeEnumRaw(enumerator, index);
                return;
            } catch (NotFoundException e) {
                throw new InvalidConversionException(
                        "Cannot convert String " + " to Enumeration");
            }
        }
        setStringValueVia(new SelfAccessor(this), value, index);
    }

    final public void writeBytes(byte[] value, int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        setBytesValueVia(new SelfAccessor(this), value, index);
    }

    final public void writeDatetime(Datetime value, int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        setDatetimeValueVia(new SelfAccessor(this), value, index);
    }

    /**
     * The cast comes first, so a Constant of any other class is reported as an invalid constant
     * class. Enumeration elements accept only constants their own definition contains. Other
     * elements store the constant's underlying value, converted by setConstantValueVia according
     * to the constant's datatype.
     */
    final public void writeConstant(Constant value, int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        try {
            EnumeratorImpl enumerator = (EnumeratorImpl)value;

            if (isEnumerationType()) {
                EnumTypeDefinitionImpl def = getTypeImpl().getEnumTypeDefinition();
                // Membership is checked before the raw write, so a constant from another
                // enumeration is refused even when its value would fit.
                if (!def.containsConstant(enumerator)) {
                    throw new InvalidConversionException(
                            "Invalid enum constant");
                }
                writeEnumRaw(enumerator, index);
                return;
            }

            // A non-enumeration element stores the constant's value as data; for example, an INT32
            // constant written to a FLOAT64 element passes through setInt32ValueVia's FLOAT64
            // case.
            setConstantValueVia(new SelfAccessor(this), value, index);
        } catch (ClassCastException e) {
            throw new InvalidConversionException("Invalid constant class");
        }
    }

    /**
     * Valid only for enumeration elements. The Name is looked up in the enum definition, and a
     * missing constant becomes InvalidConversionException before anything is written.
     */
    final public void setNameValue(Name name, int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        try {
            if (!isEnumerationType()) {
                throw new InvalidConversionException("Invalid value");
            }

            try {
                EnumeratorImpl enumerator = (EnumeratorImpl)getTypeImpl()
                        .getEnumTypeDefinition().getConstant(name);
                writeEnumRaw(enumerator, index);
            } catch (NotFoundException e) {
                throw new InvalidConversionException(
                        "Invalid enum constant");
            }

        } catch (ClassCastException e) {
            throw new InvalidConversionException("Invalid constant class");
        }
    }

    // /////////////////////////////////////////////////////
    // raw accessors; these defaults reject every conversion
    // unless overridden

    protected boolean readBoolRaw(int index) {
        // Read hooks: each default refuses its conversion, so a subclass opts into a storage type
        // by overriding the matching *Raw reader. The public read* helpers call these after
        // choosing a case by datatype.
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Bool");
    }

    protected char readCharRaw(int index) {
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Char");
    }

    protected int readInt32Raw(int index) {
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Int32");
    }

    protected long readInt64Raw(int index) {
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Int64");
    }

    protected float readFloat32Raw(int index) {
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Float32");
    }

    protected double readFloat64Raw(int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Float64");
    }

    /**
     * Called only by readString's STRING case; subclasses storing text override it.
     */
    protected String readStringRaw(int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to String");
    }

    protected byte[] readBytesRaw(int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to ByteArray");
    }

    /**
     * Shared by readString for all three calendar kinds and by getValueAsDatetime,
     * getElementAsDatetime.
     */
    protected Datetime readDatetimeRaw(int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Datetime");
    }

    protected Datetime readDateRaw(int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Date");
    }

    protected Datetime readTimeRaw(int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Time");
    }

    /**
     * Used by readString, getValueAsEnumeration and getValueAsName once they know the element is
     * an enumeration.
     */
    protected EnumeratorImpl readEnumRaw(int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Enumeration");
    }

    protected Object readObjectRaw(int index)
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Object");
    }

    /**
     * Reached only from getValueAsElement after its CHOICE or SEQUENCE check.
     */
    protected ElementImpl readElementRaw(int index) 
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to Element");
    }

    /**
     * Write hooks: set*ValueVia picks which one to call from the target datatype, so a subclass
     * overrides only the hook that matches its stored type. The rest keep refusing.
     */
    protected void writeBoolRaw(boolean value, int index) {
        throw new InvalidConversionException("Cannot convert Bool to"
                + datatype());
    }

    protected void writeCharRaw(char value, int index) {
        throw new InvalidConversionException("Cannot convert Char to"
                + datatype());
    }

    protected void writeInt32Raw(int value, int index) {
        throw new InvalidConversionException("Cannot convert Int32 to"
                + datatype());
    }

    protected void writeInt64Raw(long value, int index) {
        throw new InvalidConversionException("Cannot convert Int64 to"
                + datatype());
    }

    protected void writeFloat32Raw(float value, int index) {
        throw new InvalidConversionException("Cannot convert Float32 to"
                + datatype());
    }

    protected void writeFloat64Raw(double value, int index) {
        throw new InvalidConversionException("Cannot convert Float64 to"
                + datatype());
    }

    protected void writeStringRaw(String value, int index) {
        throw new InvalidConversionException("Cannot convert String to"
                + datatype());
    }

    protected void writeBytesRaw(byte[] value, int index) {
        throw new InvalidConversionException("Cannot convert ByteArray to"
                + datatype());
    }

    protected void writeDatetimeRaw(Datetime value, int index) {
        throw new InvalidConversionException("Cannot convert Datetime to"
                + datatype());
    }

    /**
     * Called by setStringValue, writeConstant and setNameValue once an enum constant has been
     * resolved; subclasses holding enumerations override it.
     */
    protected void writeEnumRaw(EnumeratorImpl value, int index) {
        throw new InvalidConversionException(
                "Cannot convert Enumeration to" + datatype());
    }

    // ////////////////////////////////////////////
    // support methods

    protected int applyFromElement(
            ElementImpl element,
            AttributeReader2 reader)
    {
        // Cases are tried in order (array, sequence, choice, enumeration, scalar) and the first
        // that matches handles the element. Any exception is caught, logged at FINER when enabled,
        // and leaves rc at -1. A scalar read that succeeds returns 0; a reader that throws
        // part-way returns -1, with whatever was already written left in place.
        AttributeDefinition attr =
            element.getDefinition().getAttributeDefinition();
        int rc = -1;
        try {
            if (element.isArray()) {
                rc = applyArray(element, reader);
            }
            else if (element.isSequenceType()) {
                // The assert is active only when assertions are enabled. Otherwise a wrong
                // subclass makes the cast throw ClassCastException, which the catch below turns
                // into -1.
                assert(element instanceof ElementNode);
                reader.readNode((ElementNode)element, attr);
                rc = 0;
            }
            else if (element.isChoiceType()) {
                assert(element instanceof ChoiceElement2);
                reader.readChoice((ChoiceElement2)element, attr);
                rc = 0;
            }
            else if (element.isEnumerationType()) {
                rc = applyEnum(element, reader);
            }
            else {
                rc = applyScalar(element, reader);
            }
        }
        catch (Exception e) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.log(Level.FINER, "Failed to manipulate: " + element.name(),
                                 e);
            }
        }
        return rc;
    }

    /**
     * The list from getElements is cleared before the reader fills the array, so items read
     * earlier do not stay alongside the new ones. This method always returns 0; failures surface
     * as exceptions caught by applyFromElement.
     */
    protected int applyArray(
            ElementImpl element,
            AttributeReader2 reader)
    {
        AttributeDefinition attr =
            element.getDefinition().getAttributeDefinition();
        ArrayElement array = (ArrayElement)element;
        ArrayList<ElementImpl> list = array.getElements();

        list.clear();
        
        reader.readArray(array, attr);
        
        // The read-only state copied to the items is that of the element running this method, not
        // of the array. It applies only when the attribute's prototype is an ElementImpl and this
        // element is read-only. For example, a read-only parent reading three items marks all
        // three read-only.
        if (attr.getPrototype() instanceof ElementImpl && readOnly) {
            int sz = list.size();
            for (int i = 0; i < sz; ++i) {
                ElementImpl e = list.get(i);
                e.readOnly = this.readOnly;
            }
        }
        
        return 0;
    }

    /**
     * Every case writes position 0 through the public write* helpers, so the set*ValueVia
     * conversion rules and raw-hook defaults still apply. A datatype with no case returns -1
     * without touching the element.
     */
    protected int applyScalar(ElementImpl element, AttributeReader2 reader) {
        AttributeDefinition attr =
            element.getDefinition().getAttributeDefinition();
        switch (element.getTypeImpl().datatype().intValue()) {
        case 0: // BOOL
            element.writeBool(reader.readBool(true, attr), 0);
            break;
        case 1: // CHAR
            element.writeChar((char)reader.readChar((byte)1, attr), 0);
            break;
        case 5: // FLOAT32
            element.writeFloat32(reader.readFloat32(1.0f, attr), 0);
            break;
        case 6: // FLOAT64
            element.writeFloat64(reader.readFloat64(1.0d, attr), 0);
            break;
        case 7: // INT32
            element.writeInt32(reader.readInt32(1, attr), 0);
            break;
        case 8: // INT64
            element.writeInt64(reader.readInt64(1L, attr), 0);
            break;
        case 9: // STRING
            // Uses setStringValue rather than a raw write, so an enumeration-typed element would
            // also be resolved by constant name here.
            element.setStringValue(reader.readString("", attr), 0);
            break;
        case 256: // BYTEARRAY
            element.writeBytes(reader.readBytes(new byte[0], attr), 0);
            break;
        case 3: // DATETIME
        case 2: // DATE
        case 10: // TIME
            // A new Datetime is filled in by the reader and then written; the same path serves
            // DATE, DATETIME and TIME.
            Datetime datetime  = new Datetime();
            reader.readDatetime(datetime, attr);
            element.writeDatetime(datetime, 0);
            break;
        default:
            return -1;
        }
        return 0;
    }

    protected int applyEnum(ElementImpl element, AttributeReader2 reader)
    {
        // Reads a constant matching the enum's underlying type. A null result is logged and
        // returned as -1. writeConstant then checks membership again before storing.
        EnumeratorImpl value = findEnumConstant(element.getDefinition().getAttributeDefinition(),
                                            element.getTypeImpl().getEnumTypeDefinition(), reader);
        
        if (value == null) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.log(Level.FINER, "Failed to manipulate " + element.name() +
                                 " cannot find enum constant");
            }
            return -1;
        }
        element.writeConstant(value, 0);
        return 0;
    }

    /**
     * For enumerations whose underlying type is numeric, BOOL, CHAR or calendar, a boxed value of
     * that type is read and matched with lookupConstant. A STRING enumeration instead reads an
     * INT32 position and takes constantAt. This mirrors writeToField, which writes a string
     * enumeration as its constant index: with constants [A, B, C], B goes out as 1 and reading 1
     * gives B back.
     */
    protected EnumeratorImpl findEnumConstant(AttributeDefinition attr, EnumTypeDefinitionImpl typeEnum,
                                          AttributeReader2 reader)
    {
        EnumeratorImpl value = null;
        boolean findByValue = true;
        Object val = null;
        int intValue = -1;
        switch (typeEnum.datatype().intValue()) {
        case 0: // BOOL
            val = new Boolean(reader.readBool(true, attr));
            break;
        case 1: // CHAR
            val = new Character((char)reader.readChar((byte)1, attr));
            break;
        case 5: // FLOAT32
            val = new Float(reader.readFloat32(1.0f, attr));
            break;
        case 6: // FLOAT64
            val = new Double(reader.readFloat64(1.0d, attr));
            break;
        case 7: // INT32
            val = new Integer(reader.readInt32(1, attr));
            break;
        case 8: // INT64
            val = new Long(reader.readInt64(1L, attr));
            break;
        case 9: // STRING
            // The STRING case is the only one that turns off lookup by value; its constant is
            // chosen by position.
            findByValue = false;
            intValue = reader.readInt32(0, attr);
            break;
        case 3: // DATETIME
        case 2: // DATE
        case 10: // TIME
            Datetime datetime  = new Datetime();
            reader.readDatetime(datetime, attr);
            val = datetime;
            break;
        default:
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.log(Level.FINER, "Failed to find enum constant. Invalid data type: " + 
                                 typeEnum.datatype());
            }
            // Unsupported underlying types give null, which applyEnum reports as -1.
            return null;
        }
        if (findByValue) {
            value = typeEnum.lookupConstant(val);
        }
        else {
            value = (EnumeratorImpl)typeEnum.constantAt(intValue);
        }
        return value;
    }


    /**
     * Sends one element to the writer and returns 0 on success and -1 on failure, logging failures
     * at SEVERE. For enumerations the switch uses the enum's underlying datatype, so an INT32
     * enumeration writes its constant's int value. Arrays, sequences and choices are passed to the
     * writer whole.
     */
    protected int writeToField(ElementImpl element, AttributeWriter writer)
    {
        try {
            Schema.Datatype datatype = null;
            // The datatype is chosen before the container checks but is used only by the scalar
            // switch.
            if (element.isEnumerationType()) {
                datatype = element.getDefinition().getEnumTypeDefinition().datatype(); 
            }
            else {
                datatype = element.datatype();
            }
            AttributeDefinition attr = element.getDefinition().getAttributeDefinition();
            if (element.isArray()) {
                writer.writeArray((ArrayElement)element, attr);
                return 0;
            }
            else if (element.isSequenceType()) {
                writer.writeNode((ElementNode)element, attr);
                return 0;
            }
            else if (element.isChoiceType()) {
                writer.writeChoice((ChoiceElement2)element, attr);
                return 0;
            }
            try { 
                switch (datatype.intValue()) {
                case 0: // BOOL
                    // The null variant is written only when the element is nullable and holds no
                    // value. A non-nullable element with no value reaches getValueAsBool(0), whose
                    // check 0 >= 0 throws; the catch below turns that into -1.
                    if (element.isNullable() && element.numValues() == 0) {
                        writer.writeNullBool((Boolean)null, attr);
                    }
                    else {
                        writer.writeBool(element.getValueAsBool(), attr);
                    }
                    break;
                case 1: // CHAR
                    if (element.isNullable() && element.numValues() == 0) {
                        writer.writeNullChar((Byte)null, attr);
                    }
                    else {
                        // Enumerations write their constant's underlying char. The two branches
                        // differ only in how the value is reached.
                        if (element.getDefinition().isEnumerationType()) {
                            writer.writeChar(element.getValueAsEnumeration().getValueAsChar(), attr);
                        }
                        else {
                            writer.writeChar(element.getValueAsChar(), attr);
                        }
                    }
                    break;
                case 5: // FLOAT32
                    if (element.isNullable() && element.numValues() == 0) {
                        writer.writeNullFloat32((Float)null, attr);
                    }
                    else {
                        if (element.getDefinition().isEnumerationType()) {
                            writer.writeFloat32(element.getValueAsEnumeration().getValueAsFloat32(), attr);
                        }
                        else {
                            writer.writeFloat32(element.getValueAsFloat32(), attr);
                        }
                    }
                    break;
                case 6: // FLOAT64
                    if (element.isNullable() && element.numValues() == 0) {
                        writer.writeNullFloat64((Double)null, attr);
                    }
                    else {
                        if (element.getDefinition().isEnumerationType()) {
                            writer.writeFloat64(element.getValueAsEnumeration().getValueAsFloat64(), attr);
                        }
                        else {
                            writer.writeFloat64(element.getValueAsFloat64(), attr);
                        }
                    }
                    break;
                case 7: // INT32
                    if (element.isNullable() && element.numValues() == 0) {
                        writer.writeNullInt32((Integer)null, attr);
                    }
                    else {
                        if (element.getDefinition().isEnumerationType()) {
                            writer.writeInt32(element.getValueAsEnumeration().getValueAsInt32(), attr);
                        }
                        else {
                            writer.writeInt32(element.getValueAsInt32(), attr);
                        }
                    }
                    break;
                case 8: // INT64
                    if (element.isNullable() && element.numValues() == 0) {
                        writer.writeNullInt64((Long)null, attr);
                    }
                    else {
                        if (element.getDefinition().isEnumerationType()) {
                            writer.writeInt64(element.getValueAsEnumeration().getValueAsInt64(), attr);
                        }
                        else {
                            writer.writeInt64(element.getValueAsInt64(), attr);
                        }
                    }
                    break;
                case 9: // STRING
                    if (element.isNullable() && element.numValues() == 0) {
                        // A nullable string with no value is written by passing null to
                        // writeString; no separate null method is used.
                        writer.writeString((String)null, attr);
                    }
                    else {
                        if (element.getDefinition().isEnumerationType()) {
                            EnumTypeDefinitionImpl typeEnum = element.getTypeImpl().getEnumTypeDefinition();
                            // The constant's position in its enum definition is written as INT32;
                            // findEnumConstant reads it back the same way. A negative position
                            // returns -1 without writing.
                            int index = typeEnum.getConstantIndex((EnumeratorImpl)element.getValueAsEnumeration());
                            if (index >= 0) {
                                writer.writeInt32(index, attr);
                            }
                            else {
                                return -1;
                            }
                        }
                        else {
                            writer.writeString(element.getValueAsString(), attr);
                        }
                    }
                    break;
                case 256: // BYTEARRAY
                    // No null branch for bytes or the calendar kinds below: an element with no
                    // value makes the getter throw, which the catch turns into -1.
                    writer.writeBytes(element.getValueAsBytes(), attr);
                    break;
                case 3: // DATETIME
                case 2: // DATE
                case 10: // TIME
                    writer.writeDatetime(element.getValueAsDatetime(), attr);
                    break;
                default:
                    // Datatypes without a case write nothing yet still report 0.
                    return 0;
                }
                return 0;
            }
            catch (Exception e) {
                // Covers failures inside the scalar switch; the outer handler covers failures in
                // the container writes and in choosing the datatype.
                LOGGER.log(Level.SEVERE, "failed accessing field", e);
                return -1;
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "failed accessing complex field", e);
            return -1;
        }
    }
    
    // internal methods

    protected ElementImpl getSequenceItem(int index) {
        // Container subclasses override this; findElement calls it to fetch a child by its
        // position in the type.
        throw new UnsupportedOperationException("Not a sequence or choice type.");
    }
    
    /**
     * Replacing the definition also changes name(), datatype() and every conversion that depends
     * on them.
     */
    protected void setDefinition(ElementDefinition definition) {
        this.definition = definition;
    }

    // internal methods

    @Override
    public final boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public boolean isArray() {
        return false;
    }

    /**
     * Decided by the definition rather than the datatype, which is why readString and the enum
     * setters check this before switching on datatype.
     */
    public boolean isEnumerationType() {
        return this.getDefinition().isEnumerationType();
    }

    @Override
    public boolean isComplexType()
    {
        // True for either container kind; both flags are false in this base class and set by
        // overriding subclasses.
        return isSequenceType() || isChoiceType();
    }

    public boolean isSequenceType()
    {
        return false;
    }

    public boolean isChoiceType()
    {
        return false;
    }

    public boolean isNullable() {
        return definition.isNullable();
    }

    public int getIndex() {
        return definition.getIndex();
    }

    public ElementDefinition getDefinition() {
        return definition;
    }

    public TypeDefinition getTypeImpl() {
        return definition.getTypeDefinition();
    }

    /**
     * The child-access and choice hooks below all throw in this base class; requireElement, the
     * set* helpers, getChoice and setChoice depend on subclasses overriding them.
     */
    public ElementImpl getChildAt(int index) {
        throw new UnsupportedOperationException("Not a sequence or choice type.");
    }

    public ElementImpl getChildByName(Name name) {
        throw new UnsupportedOperationException("Not a sequence or choice type.");
    }

    public ElementImpl getChildByStringName(String name) {
        throw new UnsupportedOperationException("Not a sequence or choice type.");
    }

    public ElementImpl getChildAtIndex(int index) {
        throw new UnsupportedOperationException("Not a sequence or choice type.");
    }

    public ElementImpl getChoiceElement() {
        throw new UnsupportedOperationException("Not a choice type.");
    }

    public ElementImpl getChoiceByName(Name name) {
        throw new UnsupportedOperationException("Not a choice type.");
    }

    public ElementImpl getChoiceByString(String string) {
        throw new UnsupportedOperationException("Not a choice type.");
    }

    /**
     * For non-choice types the field's position comes from the type definition: an unknown name
     * gives null, and a known one is fetched with getSequenceItem. A choice holds its selected
     * child at position 0, returned only if it answers to the name through matchesName. For
     * example, a choice currently holding alternative "x" asked for "y" gives null.
     */
    private ElementImpl findElement(Name name) {
        if (datatype() != Schema.Datatype.CHOICE) {
            Integer index = getTypeImpl().findElementIndex(name);
            if (index == null) return null;
            return getSequenceItem((Integer)index);
        }
        else {
            ElementImpl result = getSequenceItem(0);
            // A null item at position 0 skips the name test and is returned as null.
            if (result != null && !result.matchesName(name))
                return null;
            return result;
        }
    }

    /**
     * Default refusal; subclasses with indexed children override it.
     */
    public ElementImpl getElementAtOrThrow(int index) { 
        throw new InvalidConversionException("Cannot convert " +
                datatype() + " to element");
    }
    
    /**
     * The bool and char forms call the child's public setValue, so the child's read-only flag is
     * checked; the other setChild* helpers call write* directly. An IndexOutOfBoundsException from
     * the raw write is rethrown as InvalidConversionException naming the child's type, with the
     * original as its cause.
     */
    private ElementImpl setChildBool(ElementImpl elm, boolean value) {
        try {
            elm.setValue(value, 0);
            return elm; 
        }
        catch (IndexOutOfBoundsException e) {
            throw new InvalidConversionException("Error setting element value for " + elm.typeDefinition().name(), e);
        }
    }

    private ElementImpl setChildChar(ElementImpl elm, char value) {
        try { 
            elm.setValue(value, 0);
            return elm; 
        }
        catch (IndexOutOfBoundsException e) {
            throw new InvalidConversionException("Error setting element value for " + elm.typeDefinition().name(), e);
        }
    }

    /**
     * Writes position 0 of the child directly through writeInt32, so the child's read-only flag is
     * not consulted.
     */
    private ElementImpl setChildInt32(ElementImpl elm, int value) {
        try { 
            elm.writeInt32(value, 0);
            return elm; 
        }
        catch (IndexOutOfBoundsException e) {
            throw new InvalidConversionException("Error setting element value for " + elm.typeDefinition().name(), e);
        }
    }

    private ElementImpl setChildInt64(ElementImpl elm, long value) {
        try { 
            elm.writeInt64(value, 0);
            return elm; 
        }
        catch (IndexOutOfBoundsException e) {
            throw new InvalidConversionException("Error setting element value for " + 
                                                 elm.typeDefinition().name(), e);
        }
    }

    private ElementImpl setChildFloat32(ElementImpl elm, float value) {
        try { 
            elm.writeFloat32(value, 0);
            return elm; 
        }
        catch (IndexOutOfBoundsException e) {
            throw new InvalidConversionException("Error setting element value for " + 
                                                 elm.typeDefinition().name(), e);
        }
    }

    private ElementImpl setChildFloat64(ElementImpl elm, double value) {
        try { 
            elm.writeFloat64(value, 0);
            return elm; 
        }
        catch (IndexOutOfBoundsException e) {
            throw new InvalidConversionException("Error setting element value for " + 
                                                 elm.typeDefinition().name(), e);
        }
    }

    private ElementImpl setChildDatetime(ElementImpl elm, Datetime value) {
        try { 
            elm.writeDatetime(value, 0);
            return elm; 
        }
        catch (IndexOutOfBoundsException e) {
            throw new InvalidConversionException("Error setting element value for " + 
                                                 elm.typeDefinition().name(), e);
        }
    }

    /**
     * Goes through writeConstant, so class and enum-membership failures come out as
     * InvalidConversionException anyway; only index errors are wrapped here.
     */
    private ElementImpl setChildConstant(ElementImpl elm, Constant value) {
        try { 
            elm.writeConstant(value, 0);
            return elm; 
        }
        catch (IndexOutOfBoundsException e) {
            throw new InvalidConversionException("Error setting element value for " + 
                                                 elm.typeDefinition().name(), e);
        }
    }

    private ElementImpl setChildName(ElementImpl elm, Name value) {
        try { 
            elm.setNameValue(value, 0);
            return elm; 
        }
        catch (IndexOutOfBoundsException e) {
            throw new InvalidConversionException("Error setting element value for " + 
                                                 elm.typeDefinition().name(), e);
        }
    }

    /**
     * Goes through setStringValue, so enumeration children take a constant name and other children
     * parse the text.
     */
    private ElementImpl setChildString(ElementImpl elm, String value) {
        try { 
            elm.setStringValue(value, 0);
            return elm; 
        }
        catch (IndexOutOfBoundsException e) {
            throw new InvalidConversionException("Error setting element value for " + 
                                                 elm.typeDefinition().name(), e);
        }
    }

    private ElementImpl setChildBytes(ElementImpl elm, byte[] value) {
        try { 
            elm.writeBytes(value, 0);
            return elm; 
        }
        catch (IndexOutOfBoundsException e) {
            throw new InvalidConversionException("Error setting element value for " + 
                                                 elm.typeDefinition().name(), e);
        }
    }

    /**
     * A bool can be stored only in a BOOL target or as text in a STRING target; every other
     * datatype throws with the target named in the message.
     */
    static void setBoolValueVia(
            DatatypeAccessor accessor,
            boolean value,
            int index)
    {
        switch(accessor.getDatatype().intValue()) {
        case 0: // BOOL
            value = ValueConverter.identityBool(value);
            accessor.getElement2().writeBoolRaw(value, index);
            break;
        case 9: // STRING
            String strValue = ValueConverter.boolToString(value);
            accessor.getElement2().writeStringRaw(strValue, index);
            break;
        default:
            throw new InvalidConversionException("Cannot convert Bool to " +
                        accessor.getDatatype());
        }
    }

    /**
     * Widest source table: a char becomes a bool through parseBoolChar, a number through the char
     * conversions, or text. DATE, DATETIME, TIME, BYTEARRAY and INT64-free paths aside, anything
     * not listed throws.
     */
    static void setCharValueVia(
            DatatypeAccessor accessor,
            char value,
            int index)
    {
        switch(accessor.getDatatype().intValue()) {
        case 0: // BOOL
            boolean boolValue = ValueConverter.parseBoolChar(value);
            accessor.getElement2().writeBoolRaw(boolValue, index);
            break;
        case 1: // CHAR
            value = ValueConverter.identityChar(value);
            accessor.getElement2().writeCharRaw(value, index);
            break;
        case 5: // FLOAT32
            float floatValue = ValueConverter.charToFloat(value);
            accessor.getElement2().writeFloat32Raw(floatValue, index);
            break;
        case 6: // FLOAT64
            double doubleValue = ValueConverter.charToDouble(value);
            accessor.getElement2().writeFloat64Raw(doubleValue, index);
            break;
        case 7: // INT32
            int intValue = ValueConverter.charToInt(value);
            accessor.getElement2().writeInt32Raw(intValue, index);
            break;
        case 8: // INT64
            long longValue = ValueConverter.charToLong(value);
            accessor.getElement2().writeInt64Raw(longValue, index);
            break;
        case 9: // STRING
            String strValue = ValueConverter.charToString(value);
            accessor.getElement2().writeStringRaw(strValue, index);
            break;
        default:
            throw new InvalidConversionException("Cannot convert Char to " +
                        accessor.getDatatype());
        }
    }

    /**
     * An int may widen to either float type or INT64, or become text. BOOL and CHAR targets are
     * not accepted.
     */
    static void setInt32ValueVia(
            DatatypeAccessor accessor,
            int value,
            int index)
    {
        switch(accessor.getDatatype().intValue()) {
        case 5: // FLOAT32
            float floatValue = ValueConverter.intToFloat(value);
            accessor.getElement2().writeFloat32Raw(floatValue, index);
            break;
        case 6: // FLOAT64
            double doubleValue = ValueConverter.intToDouble(value);
            accessor.getElement2().writeFloat64Raw(doubleValue, index);
            break;
        case 7: // INT32
            value = ValueConverter.identityInt(value);
            accessor.getElement2().writeInt32Raw(value, index);
            break;
        case 8: // INT64
            long longValue = ValueConverter.intToLong(value);
            accessor.getElement2().writeInt64Raw(longValue, index);
            break;
        case 9: // STRING
            String strValue = ValueConverter.intToString(value);
            accessor.getElement2().writeStringRaw(strValue, index);
            break;
        default:
            throw new InvalidConversionException("Cannot convert Int32 to " +
                        accessor.getDatatype());
        }
    }

    /**
     * A long is written only to FLOAT64, INT64 or STRING. There is no narrowing to INT32 or
     * FLOAT32, even for small values.
     */
    static void setInt64ValueVia(
            DatatypeAccessor accessor,
            long value,
            int index)
    {
        switch(accessor.getDatatype().intValue()) {
        case 6: // FLOAT64
            double doubleValue = ValueConverter.longToDouble(value);
            accessor.getElement2().writeFloat64Raw(doubleValue, index);
            break;
        case 8: // INT64
            value = ValueConverter.identityLong(value);
            accessor.getElement2().writeInt64Raw(value, index);
            break;
        case 9: // STRING
            String strValue = ValueConverter.longToString(value);
            accessor.getElement2().writeStringRaw(strValue, index);
            break;
        default:
            throw new InvalidConversionException("Cannot convert Int64 to " +
                        accessor.getDatatype());
        }
    }

    /**
     * A float may be stored as FLOAT32, widened to FLOAT64, or turned into text; integer targets
     * are refused.
     */
    static void setFloat32ValueVia(
            DatatypeAccessor accessor,
            float value,
            int index)
    {
        switch(accessor.getDatatype().intValue()) {
        case 5: // FLOAT32
            value = ValueConverter.identityFloat(value);
            accessor.getElement2().writeFloat32Raw(value, index);
            break;
        case 6: // FLOAT64
            double doubleValue = ValueConverter.floatToDouble(value);
            accessor.getElement2().writeFloat64Raw(doubleValue, index);
            break;
        case 9: // STRING
            String strValue = ValueConverter.floatToString(value);
            accessor.getElement2().writeStringRaw(strValue, index);
            break;
        default:
            throw new InvalidConversionException("Cannot convert Float32 to " +
                        accessor.getDatatype());
        }
        
    }

    /**
     * A double goes only to FLOAT64 or STRING, so writing 1.5 into a FLOAT32 element throws.
     */
    static void setFloat64ValueVia(
            DatatypeAccessor accessor,
            double value,
            int index)
    {
        switch(accessor.getDatatype().intValue()) {
        case 6: // FLOAT64
            value = ValueConverter.identityDouble(value);
            accessor.getElement2().writeFloat64Raw(value, index);
            break;
        case 9: // STRING
            String strValue = ValueConverter.doubleToString(value);
            accessor.getElement2().writeStringRaw(strValue, index);
            break;
        default:
            throw new InvalidConversionException("Cannot convert Float64 to " +
                        accessor.getDatatype());
        }
    }

    /**
     * Each calendar kind passes through its own ValueConverter step and then the same
     * writeDatetimeRaw hook. A STRING target stores the datetime's text form, and a DATE value may
     * be written to a TIME element only through this switch's cases.
     */
    static void setDatetimeValueVia(
            DatatypeAccessor accessor,
            Datetime value,
            int index)
    {
        switch(accessor.getDatatype().intValue()) {
        case 2: // DATE
            Datetime dateValue = ValueConverter.identityDate(value);
            accessor.getElement2().writeDatetimeRaw(dateValue, index);
            break;
        case 3: // DATETIME
            Datetime datetimeValue = ValueConverter.identityDatetime(value);
            accessor.getElement2().writeDatetimeRaw(datetimeValue, index);
            break;
        case 10: // TIME
            Datetime timeValue = ValueConverter.identityTime(value);
            accessor.getElement2().writeDatetimeRaw(timeValue, index);
            break;
        case 9: // STRING
            String strValue = ValueConverter.datetimeToString(value);
            accessor.getElement2().writeStringRaw(strValue, index);
            break;
        default:
            throw new InvalidConversionException("Cannot convert Datetime to " +
                        accessor.getDatatype());
        }
    }

    /**
     * Dispatches on the constant's datatype, not the target's: the constant's value is read in its
     * own type and handed to the matching set*ValueVia, whose switch then follows the target
     * datatype. For example, an INT32 constant aimed at a FLOAT64 element lands in
     * setInt32ValueVia's FLOAT64 case. BOOL constants have no case here and throw.
     */
    static void setConstantValueVia(
            DatatypeAccessor accessor,
            Constant value,
            int index)
    {
        // A non-EnumeratorImpl constant throws ClassCastException here; writeConstant, the only
        // caller shown, turns it into InvalidConversionException.
        EnumeratorImpl enumValue = (EnumeratorImpl) value;
        switch(enumValue.datatype().intValue()) {
        case 1: // CHAR
            setCharValueVia(accessor, enumValue.getValueAsChar(), index);
            break;
        case 7: // INT32
            setInt32ValueVia(accessor, enumValue.getValueAsInt32(), index);
            break;
        case 8: // INT64
            setInt64ValueVia(accessor, enumValue.getValueAsInt64(), index);
            break;
        case 5: // FLOAT32
            setFloat32ValueVia(accessor, enumValue.getValueAsFloat32(), index);
            break;
        case 6: // FLOAT64
            setFloat64ValueVia(accessor, enumValue.getValueAsFloat64(), index);
            break;
        case 3: // DATETIME
            setDatetimeValueVia(accessor, enumValue.getValueAsDatetime(), index);
            break;
        case 2: // DATE
            setDatetimeValueVia(accessor, enumValue.getValueAsDate(), index);
            break;
        case 10: // TIME
            setDatetimeValueVia(accessor, enumValue.getValueAsTime(), index);
            break;
        case 9: // STRING
            setStringValueVia(accessor, enumValue.getValueAsString(), index);
            break;
        default:
            throw new InvalidConversionException("Invalid constant type");
        }
    }

    /**
     * Byte arrays are stored as they are in BYTEARRAY targets or as text in STRING targets; other
     * targets throw.
     */
    static void setBytesValueVia(
            DatatypeAccessor accessor, 
            byte[] value, 
            int index)
    {
        switch(accessor.getDatatype().intValue()) {
        case 256: // BYTEARRAY
            byte[] arrValue = ValueConverter.identityBytes(value);
            accessor.getElement2().writeBytesRaw(arrValue, index);
            break;
        case 9: // STRING
            String strValue = ValueConverter.bytesToString(value);
            accessor.getElement2().writeStringRaw(strValue, index);
            break;
        default:
            throw new InvalidConversionException("Cannot convert ByteArray to " +
                        accessor.getDatatype());
        }
    }

    /**
     * Parses text into any scalar target except BYTEARRAY. The parse helper for the target type
     * decides how malformed text is treated. This routine is also the final step for STRING-valued
     * constants from setConstantValueVia, and for non-enumeration elements in setStringValue.
     */
    static void setStringValueVia(
            DatatypeAccessor accessor, 
            String value, 
            int index)
    {
        switch(accessor.getDatatype().intValue()) {
        case 0: // BOOL
            boolean boolValue = ValueConverter.parseBool(value);
            accessor.getElement2().writeBoolRaw(boolValue, index);
            break;
        case 1: // CHAR
            char charValue = ValueConverter.parseChar(value);
            accessor.getElement2().writeCharRaw(charValue, index);
            break;
        case 7: // INT32
            int intValue = ValueConverter.parseInt32(value);
            accessor.getElement2().writeInt32Raw(intValue, index);
            break;
        case 8: // INT64
            long longValue = ValueConverter.parseInt64(value);
            accessor.getElement2().writeInt64Raw(longValue, index);
            break;
        case 5: // FLOAT32
            float floatValue = ValueConverter.parseFloat32(value);
            accessor.getElement2().writeFloat32Raw(floatValue, index);
            break;
        case 6: // FLOAT64
            double doubleValue = ValueConverter.parseFloat64(value);
            accessor.getElement2().writeFloat64Raw(doubleValue, index);
            break;
        case 2: // DATE
            Datetime dateValue = ValueConverter.parseDate(value);
            accessor.getElement2().writeDatetimeRaw(dateValue, index);
            break;
        case 3: // DATETIME
            Datetime dateTimeValue = ValueConverter.parseDatetime(value);
            accessor.getElement2().writeDatetimeRaw(dateTimeValue, index);
            break;
        case 10: // TIME
            Datetime timeValue = ValueConverter.parseTime(value);
            accessor.getElement2().writeDatetimeRaw(timeValue, index);
            break;
        case 9: // STRING
            String strValue = ValueConverter.parseString(value);
            accessor.getElement2().writeStringRaw(strValue, index);
            break;
        default:
            throw new InvalidConversionException("Cannot convert String to " +
                        accessor.getDatatype()); 
        }
    }
}
