/*
 * Holds the items of one array-typed element in a single list and serves typed reads, writes and
 * appends against it by index. Complex item types are stored as child elements made from the item
 * definition, while simple item types are stored as boxed values or EnumeratorImpl constants. Each
 * typed reader checks the stored object's class and throws InvalidConversionException on a
 * mismatch. Decoding appends through addElement, which fills a temporary item from the codec and
 * keeps either the item or its raw value. Encoding reads getEncodeValues, which an optional window
 * set by setRange narrows without changing numValues or any getter.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An array element. Items of a complex type are elements (ElementNode, ChoiceElement2); items of a
 * simple type are boxed values, and EnumeratorImpl constants for enumerations. An empty array is
 * null. setRange limits what the encoder writes, not what the getters see.
 */
public class ArrayElement extends ElementImpl implements ArrayField {
    /**
     * Mixed content: ElementImpl for complex item types, boxed values or EnumeratorImpl otherwise.
     * getElements and getValues return this same list, so callers see and cause live changes.
     */
    private final ArrayList<Object> items = new ArrayList<Object>();
    private int rangeStart = 0;
    /**
     * Any negative end means no window; rangeStart is only consulted once rangeEnd is zero or
     * more.
     */
    private int rangeEnd = -1;

    public ArrayElement(ElementDefinition definition, boolean readOnly) {
        super(readOnly, definition);
    }

    /** The live item list. Only complex arrays hold ElementImpl items. */
    @SuppressWarnings("unchecked")
    public ArrayList<ElementImpl> getElements() {
        // The detour through ArrayList<?> is needed because ArrayList<Object> cannot be cast
        // straight to ArrayList<ElementImpl>. Nothing is checked here, so on a simple array the
        // ClassCastException surfaces only where an item is read as ElementImpl.
        return (ArrayList<ElementImpl>) (ArrayList<?>) items;
    }

    @Override
    public ArrayList<?> getValues() {
        return items;
    }

    /** Decodes one item from the codec and appends it; a non-zero result means failure. */
    @Override
    public int addElement(ArrayElementCodec codec) throws IOException {
        codec.nextElement();
        ElementImpl item = ElementFactory.create(definition.getItemDefinition(), readOnly);
        // On a non-zero result the code is passed back unchanged and nothing is appended.
        int rc = applyFromElement(item, codec);
        if (rc != 0) {
            return rc;
        }
        // Simple arrays keep only the item's raw value at index 0, so the list stays boxed values,
        // which is what the typed readers below expect.
        items.add(getTypeImpl().isComplexType() ? item : item.readObjectRaw(0));
        return 0;
    }

    /** Restricts the encoder to items [start, end). */
    public void setRange(int start, int end) {
        // No checks here; bounds only matter when getEncodeValues builds the sublist.
        rangeStart = start;
        rangeEnd = end;
    }

    /** The items the encoder writes: all of them unless setRange narrowed the window. */
    public List<?> getEncodeValues() {
        if (rangeEnd < 0) {
            return items;
        }
        // The end is clipped to the size: with 5 items, setRange(2, 10) yields subList(2, 5),
        // which is items 2, 3 and 4. A start past the clipped end makes subList throw. The result
        // is a view backed by items.
        return items.subList(rangeStart, Math.min(rangeEnd, items.size()));
    }

    @Override
    public boolean isArray() {
        return true;
    }

    @Override
    public int numValues() {
        return items.size();
    }

    @Override
    public boolean isNull() {
        // An empty array counts as null.
        return items.isEmpty();
    }

    @Override
    public void reset2() {
        // Only the items are cleared; any window from setRange stays in force.
        items.clear();
    }

    // raw readers of item i

    private Object item(int index) {
        return items.get(index);
    }

    private EnumeratorImpl enumItem(int index) {
        try {
            // A non-constant item becomes InvalidConversionException naming the datatype, instead
            // of a ClassCastException.
            return (EnumeratorImpl) item(index);
        } catch (ClassCastException e) {
            throw new InvalidConversionException("original type: " + datatype());
        }
    }

    private <T> T typedItem(int index, Class<T> type) {
        Object value = item(index);
        // isInstance is false for null, so a null item also throws InvalidConversionException.
        if (!type.isInstance(value)) {
            throw new InvalidConversionException("original type: " + datatype());
        }
        return type.cast(value);
    }

    @Override
    protected boolean readBoolRaw(int index) {
        return typedItem(index, Boolean.class).booleanValue();
    }

    @Override
    protected char readCharRaw(int index) {
        // Enumeration arrays hold constants only, so the read is delegated to the constant's own
        // conversion.
        if (isEnumerationType()) {
            return enumItem(index).getValueAsChar();
        }
        return typedItem(index, Character.class).charValue();
    }

    @Override
    protected int readInt32Raw(int index) {
        if (isEnumerationType()) {
            return enumItem(index).getValueAsInt32();
        }
        return typedItem(index, Integer.class).intValue();
    }

    @Override
    protected long readInt64Raw(int index) {
        if (isEnumerationType()) {
            return enumItem(index).getValueAsInt64();
        }
        return typedItem(index, Long.class).longValue();
    }

    @Override
    protected float readFloat32Raw(int index) {
        if (isEnumerationType()) {
            return enumItem(index).getValueAsFloat32();
        }
        return typedItem(index, Float.class).floatValue();
    }

    @Override
    protected double readFloat64Raw(int index) {
        if (isEnumerationType()) {
            return enumItem(index).getValueAsFloat64();
        }
        return typedItem(index, Double.class).doubleValue();
    }

    @Override
    protected String readStringRaw(int index) {
        if (isEnumerationType()) {
            return enumItem(index).getValueAsString();
        }
        return typedItem(index, String.class);
    }

    @Override
    protected byte[] readBytesRaw(int index) {
        // There is no enumeration branch here, so reading an enumeration item as bytes throws
        // InvalidConversionException.
        return typedItem(index, byte[].class);
    }

    @Override
    protected Datetime readDatetimeRaw(int index) {
        if (isEnumerationType()) {
            return enumItem(index).getValueAsDatetime();
        }
        return typedItem(index, Datetime.class);
    }

    @Override
    protected Datetime readDateRaw(int index) {
        // Dates and times share the Datetime storage and its enumeration handling.
        return readDatetimeRaw(index);
    }

    @Override
    protected Datetime readTimeRaw(int index) {
        return readDatetimeRaw(index);
    }

    @Override
    protected EnumeratorImpl readEnumRaw(int index) {
        return enumItem(index);
    }

    @Override
    protected Object readObjectRaw(int index) {
        return item(index);
    }

    @Override
    protected ElementImpl readElementRaw(int index) {
        Object value = item(index);
        // Only complex arrays hold ElementImpl items; anything else falls back to the base class
        // behavior.
        if (value instanceof ElementImpl) {
            return (ElementImpl) value;
        }
        return super.readElementRaw(index);
    }

    @Override
    public ElementImpl getElementAtOrThrow(int index) {
        return readElementRaw(index);
    }

    // raw writers: replace item i, or append when i is the size; enumeration arrays take constants only

    private void store(Object value, int index) {
        // The enumeration check runs before any change, so a rejected value leaves the list
        // untouched.
        if (isEnumerationType() && !(value instanceof EnumeratorImpl)) {
            throw new InvalidConversionException("Cannot convert to Enumeration " + datatype());
        }
        // An index equal to the size appends, a smaller one replaces, and a larger or negative one
        // makes ArrayList throw IndexOutOfBoundsException.
        if (index == items.size()) {
            items.add(value);
        } else {
            items.set(index, value);
        }
    }

    @Override
    protected void writeBoolRaw(boolean value, int index) {
        store(Boolean.valueOf(value), index);
    }

    @Override
    protected void writeCharRaw(char value, int index) {
        store(Character.valueOf(value), index);
    }

    @Override
    protected void writeInt32Raw(int value, int index) {
        store(Integer.valueOf(value), index);
    }

    @Override
    protected void writeInt64Raw(long value, int index) {
        store(Long.valueOf(value), index);
    }

    @Override
    protected void writeFloat32Raw(float value, int index) {
        store(Float.valueOf(value), index);
    }

    @Override
    protected void writeFloat64Raw(double value, int index) {
        store(Double.valueOf(value), index);
    }

    @Override
    protected void writeStringRaw(String value, int index) {
        store(value, index);
    }

    @Override
    protected void writeBytesRaw(byte[] value, int index) {
        store(value, index);
    }

    @Override
    protected void writeDatetimeRaw(Datetime value, int index) {
        store(value, index);
    }

    @Override
    protected void writeEnumRaw(EnumeratorImpl value, int index) {
        store(value, index);
    }

    // appends

    @Override
    public ElementImpl appendChild() {
        // Only complex arrays create child items; simple arrays defer to the base class.
        if (!getTypeImpl().isComplexType()) {
            return super.appendChild();
        }
        ElementImpl item = ElementFactory.create(definition.getItemDefinition(), readOnly);
        // The empty item is added before the caller fills it, so it counts in numValues at once.
        items.add(item);
        return item;
    }

    @Override
    public void appendBool(boolean value) {
        // Each append passes the current size as the index. When that index reaches the raw
        // writers above, it means add rather than replace.
        writeBool(value, numValues());
    }

    @Override
    public void appendChar(char value) {
        writeChar(value, numValues());
    }

    @Override
    public void appendInt32(int value) {
        writeInt32(value, numValues());
    }

    @Override
    public void appendInt64(long value) {
        writeInt64(value, numValues());
    }

    @Override
    public void appendFloat64(double value) {
        writeFloat64(value, numValues());
    }

    @Override
    public void appendFloat32(float value) {
        writeFloat32(value, numValues());
    }

    @Override
    public void appendDatetime(Datetime value) {
        writeDatetime(value, numValues());
    }

    @Override
    public void appendConstant(Constant value) {
        writeConstant(value, numValues());
    }

    @Override
    public void appendName(Name value) {
        setNameValue(value, numValues());
    }

    @Override
    public void appendString(String value) {
        setStringValue(value, numValues());
    }

    @Override
    public void appendBytes(byte[] value) {
        writeBytes(value, numValues());
    }

    // Element

    @Override
    public boolean isEqualTo(Constant constant, int index) {
        // The constant must be an EnumeratorImpl, or the cast throws ClassCastException; the match
        // uses EnumeratorImpl.equals against the stored item.
        return ((EnumeratorImpl) constant).equals(item(index));
    }

    @Override
    public Constant findConstant(ConstantsList constants, int index) {
        Object value = item(index);
        // This is a linear scan that returns the first constant equal to the stored item.
        for (int i = 0, n = constants.numConstants(); i < n; ++i) {
            if (((EnumeratorImpl) constants.constantAt(i)).equals(value)) {
                return constants.constantAt(i);
            }
        }
        throw new NotFoundException("Not exist in the list.");
    }

    @Override
    protected void printTo(IndentingWriter w) throws IOException {
        w.indent();
        w.write(name().toString());
        w.write("[] = {");
        w.increaseIndent();
        // The output reads "name[] = {", then one indented line per simple item or each complex
        // item's own print, then "}".
        for (int i = 0; i < items.size(); i++) {
            Object value = items.get(i);
            if (value instanceof ElementImpl) {
                ((ElementImpl) value).printTo(w);
            } else {
                w.indent();
                w.write(readString(i));
                w.newLine();
            }
        }
        w.decreaseIndent();
        w.indent();
        w.write("}");
        w.newLine();
    }

    @Override
    public Object clone() {
        // The copy starts with no encode window, because the range fields are not copied.
        ArrayElement copy = new ArrayElement(definition, readOnly);
        for (Object value : items) {
            // Complex items are cloned one by one, while simple values, including byte arrays and
            // Datetime objects, are shared with the original.
            copy.items.add(value instanceof ElementImpl ? ((ElementImpl) value).clone() : value);
        }
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ArrayElement)) {
            return false;
        }
        // Only the item lists are compared; the definition and the encode window play no part.
        return items.equals(((ArrayElement) o).items);
    }
}
