/*
 * Builds a small service definition in code and parses it once into a shared SessionContext. The
 * definition has a Quote sequence with one scalar child per datatype, three arrays and a nested
 * Leg, plus a two-constant Side enumeration. Only the parsed definitions (TYPES and SIDE) are
 * shared between tests. Each test starts from a fresh quote() element, so values set in one test
 * never reach another. The tests cover conversion on set and get, string and datetime parsing,
 * lookup failures and defaults, enumerations, arrays, choices, printing and cloning.
 */
package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;
import org.junit.jupiter.api.Test;

/**
 * Setting and reading values through elements whose definitions are parsed from a
 * ServiceDefinition document (itself built on ServiceDefinitionSchemas).
 */
class ElementModelTest {

    /**
     * TYPES must stay declared before SIDE: static fields initialize in textual order, and SIDE
     * reads the Side enumeration out of TYPES.
     */
    static final SessionContext TYPES = parseTypes();
    static final EnumTypeDefinitionImpl SIDE =
            TYPES.getTypeDefinition(Name.getName("Side")).getEnumTypeDefinition();

    /**
     * Appends one child definition to the type's "element" array. A null min or max leaves that
     * field unset. The tests show that children left without minOccurs (firm, side) read back a
     * default, while children given "0" stay null until set.
     */
    private static Element element(Element type, String name, String typeName, String min, String max) {
        Element e = type.getElement("element").appendElement();
        e.setElement("name", name);
        e.setElement("type", typeName);
        e.setElement("description", "");
        if (min != null) e.setElement("minOccurs", min);
        if (max != null) e.setElement("maxOccurs", max);
        return e;
    }

    /**
     * Appends a new entry to the schema array named by kind ("sequenceType" or "enumerationType").
     * The entry gets the given name and an empty description.
     */
    private static Element type(Element schema, String kind, String name) {
        Element t = schema.getElement(kind).appendElement();
        t.setElement("name", name);
        t.setElement("description", "");
        return t;
    }

    /**
     * Fills a service-definition element by hand, parses it and keeps only the session context.
     * Nothing is parsed until the last line, so type names written earlier may refer to types
     * appended later.
     */
    private static SessionContext parseTypes() {
        ElementImpl doc = ElementFactory.create(ServiceDefinitionSchemas.getServiceDefinitionElement(), false);
        doc.setElement("name", "test");
        doc.setElement("version", "1");
        Element schema = doc.getElement("schema");
        // Each row holds name, datatype and minOccurs. A null minOccurs makes firm and side hold
        // defaults instead of starting null. The row order matters, because the alternate name
        // below is attached by index.
        String[][] quote = {{"firm", "Bool", null}, {"flag", "Char", "0"}, {"qty", "Int32", "0"},
            {"volume", "Int64", "0"}, {"ratio", "Float32", "0"}, {"price", "Float64", "0"}, {"text", "String", "0"},
            {"day", "Date", "0"}, {"at", "Datetime", "0"}, {"side", "Side", null}};
        Element q = type(schema, "sequenceType", "Quote");
        for (String[] e : quote) {
            element(q, e[0], e[1], e[2], null);
        }
        // Index 6 counts from firm at 0 and so lands on "text". This gives text the alternate name
        // "note", which unknownNamesAndAbsentValuesAreNotFound sets it through.
        q.getElement("element").getValueAsElement(6).getElement("alternateName").appendValue("note");
        // The "unbounded" maxOccurs turns levels, sides and legs into arrays that grow through
        // appendValue or appendElement.
        element(q, "levels", "Int32", "0", "unbounded").setElement("id", 70);
        element(q, "sides", "Side", "0", "unbounded");
        // element() only stores "Leg" as a string, so Leg can be named here before its definition
        // is appended just below.
        element(q, "legs", "Leg", "0", "unbounded");
        Element leg = type(schema, "sequenceType", "Leg");
        element(leg, "venue", "String", null, null);
        element(leg, "size", "Int32", "0", null);
        Element side = type(schema, "enumerationType", "Side");
        // With an Int32 underlying type, the constants carry integer values, and enum elements
        // read back as ints (BUY as 1, SELL as 2).
        side.setElement("type", Schema.Datatype.Constants.INT32);
        // i=1 yields BUY with value 1 and i=2 yields SELL with value 2. BUY therefore sits at
        // index 0, which SIDE.constantAt(0) in the enumeration test relies on.
        for (int i = 1; i <= 2; i++) {
            Element c = side.getElement("enumerator").appendElement();
            c.setElement("name", i == 1 ? "BUY" : "SELL");
            c.setElement("description", "");
            // An enumerator's value is a choice element, so the Int32 alternative has to be
            // selected before a value can be stored.
            c.getElement("value").setChoice("Int32").setValue(i);
        }
        return ServiceDefinitionParser.parseServiceDefinition(doc, null).getSession();
    }

    /**
     * Creates a new, empty Quote element on each call, so no test sees another's values.
     */
    private static ElementImpl quote() {
        return ElementFactory.create(new ElementDefinition(TYPES.getTypeDefinition(Name.getName("Quote"))), false);
    }

    /**
     * Conversions are checked by the declared types. Int32 7 reads back as 7L, 7.0 and "7", but a
     * long is refused for an Int32 field even when it fits, as 5L shows. Likewise a double is
     * refused for a Float32 field, and a float for an Int32 field.
     */
    @Test
    void valuesWidenButNeverNarrow() {
        ElementImpl q = quote();
        q.setElement("qty", 7);
        assertEquals(7L, q.getElementAsInt64("qty"));
        assertEquals(7.0, q.getElementAsFloat64("qty"));
        assertEquals("7", q.getElementAsString("qty"));
        q.setElement("volume", 5_000_000_000L);
        assertEquals(5.0e9, q.getElementAsFloat64("volume"));
        assertThrows(InvalidConversionException.class, () -> q.getElementAsInt32("volume"));
        // An Int64 is refused as Float32 even though Float64 accepted the same value just above.
        assertThrows(InvalidConversionException.class, () -> q.getElementAsFloat32("volume"));
        assertThrows(InvalidConversionException.class, () -> q.setElement("qty", 5L));
        assertThrows(InvalidConversionException.class, () -> q.setElement("ratio", 1.5));
        assertThrows(InvalidConversionException.class, () -> q.setElement("qty", 1.5f));
        q.setElement("price", 2.5f);
        assertEquals(2.5, q.getElementAsFloat64("price"));
        // Reading a Float64 as Int32 truncates 2.5 to 2. Unlike setting, this direction is checked
        // by value: 3.0e9 fails only because it lies above 2147483647, while the Int64 read of it
        // succeeds.
        assertEquals(2, q.getElementAsInt32("price"));
        q.setElement("price", 3.0e9);
        assertThrows(InvalidConversionException.class, () -> q.getElementAsInt32("price"));
        assertEquals(3_000_000_000L, q.getElementAsInt64("price"));
        // bool and char: only the letters T/F/Y/N cross over, and a bool reads back as 'T'/'F'
        q.setElement("firm", 'y');
        assertTrue(q.getElementAsBool("firm"));
        assertEquals('T', q.getElementAsChar("firm"));
        // Neither the char '1' nor the int 1 counts as a boolean, though 'y' did.
        assertThrows(InvalidConversionException.class, () -> q.setElement("firm", '1'));
        assertThrows(InvalidConversionException.class, () -> q.setElement("firm", 1));
        q.setElement("flag", 'A');
        // A Char read as Int32 yields its character code, so 'A' gives 65. The same Char is
        // refused as a Bool.
        assertEquals(65, q.getElementAsInt32("flag"));
        assertThrows(InvalidConversionException.class, () -> q.getElementAsBool("flag"));
        // anything goes into a string
        q.setElement("text", 12L);
        assertEquals("12", q.getElementAsString("text"));
    }

    /**
     * A string is parsed into the field's own datatype when it is set. Text that doesn't parse is
     * refused, and so is text that overflows. For example, "2147483648" is one above Int32's
     * maximum, so qty keeps its earlier -42.
     */
    @Test
    void stringsAreParsedIntoTheTargetTypeOrRefused() {
        ElementImpl q = quote();
        q.setElement("qty", "-42");
        assertEquals(-42, q.getElementAsInt32("qty"));
        q.setElement("price", "1.25");
        assertEquals(1.25, q.getElementAsFloat64("price"));
        // "Yes" is accepted as true, whereas the string "1" is refused below.
        q.setElement("firm", "Yes");
        assertTrue(q.getElementAsBool("firm"));
        q.setElement("flag", "Z");
        assertEquals('Z', q.getElementAsChar("flag"));
        assertThrows(InvalidConversionException.class, () -> q.setElement("qty", "4x"));
        assertThrows(InvalidConversionException.class, () -> q.setElement("qty", "2147483648"));
        assertThrows(InvalidConversionException.class, () -> q.setElement("firm", "1"));
        // A Char field takes exactly one character, so "ZZ" is refused.
        assertThrows(InvalidConversionException.class, () -> q.setElement("flag", "ZZ"));
        // A date-only string is not enough for the Datetime field "at".
        assertThrows(InvalidConversionException.class, () -> q.setElement("at", "2024-01-02"));
        assertThrows(InvalidConversionException.class, () -> q.setElement("qty", new byte[] {1}));
        assertEquals(-42, q.getElementAsInt32("qty"), "a refused value leaves the old one");
    }

    /**
     * A full datetime string keeps its millisecond and offset parts and prints back unchanged. The
     * 123 ms are stored as 123_000_000_000 picoseconds, and +05:30 as 330 minutes.
     */
    @Test
    void datetimesParseCheckAndPrint() {
        ElementImpl q = quote();
        q.setElement("at", "2024-02-29T13:45:30.123+05:30");
        Datetime at = q.getElementAsDatetime("at");
        assertEquals(13, at.hour());
        assertEquals(123_000_000_000L, at.picosecond());
        assertEquals(330, at.timezoneOffsetMinutes());
        assertEquals("2024-02-29T13:45:30.123+05:30", q.getElementAsString("at"));
        q.setElement("day", "2023-12-31");
        assertEquals("2023-12-31", q.getElementAsString("day"));
        // A value set on the Date field carries no time-of-day parts.
        assertFalse(q.getElementAsDate("day").hasParts(Datetime.HOURS));
        // Calendar checks apply: 2023 is not a leap year, so February 29 is refused, while
        // 2024-02-29 was accepted above.
        assertThrows(InvalidConversionException.class, () -> q.setElement("day", new Datetime(2023, 2, 29)));
        assertThrows(InvalidConversionException.class, () -> q.setElement("at", new Datetime(25, 0, 0, 0)));
        // A Datetime stored into a String field prints only the parts it has, here the date.
        q.setElement("text", new Datetime(2024, 3, 5));
        assertEquals("2024-03-05", q.getElementAsString("text"));
        assertThrows(InvalidConversionException.class, () -> q.setElement("qty", new Datetime(2024, 3, 5)));
    }

    @Test
    void unknownNamesAndAbsentValuesAreNotFound() {
        ElementImpl q = quote();
        // Making the Name first means the next line fails only because Quote has no such child.
        // The "neverMadeNameXyz" case covers a string never turned into a Name, and both give
        // NotFoundException.
        Name.getName("noSuchField");
        assertThrows(NotFoundException.class, () -> q.getElement("noSuchField"));
        assertThrows(NotFoundException.class, () -> q.setElement("noSuchField", 1));
        assertThrows(NotFoundException.class, () -> q.getElement("neverMadeNameXyz"));
        assertFalse(q.hasElement("noSuchField"));
        // optional children are null until set; required ones hold a default
        assertFalse(q.hasElement("qty", true));
        assertThrows(NotFoundException.class, () -> q.getElementAsInt32("qty"));
        assertTrue(q.getElement("qty").isNull());
        // firm and side were defined without minOccurs, so they read back defaults: false, and
        // Side's first constant BUY.
        assertFalse(q.getElementAsBool("firm"));
        assertEquals("BUY", q.getElementAsString("side"));
        q.setElement("qty", 3);
        assertTrue(q.hasElement("qty", true));
        // Setting through the alternate name "note" stores into the "text" child.
        q.setElement("note", "by its alternate name");
        assertEquals("by its alternate name", q.getElementAsString("text"));
        // a scalar has no children
        assertThrows(UnsupportedOperationException.class, () -> q.getElement("qty").appendValue(1));
    }

    @Test
    void enumerationsTakeOnlyTheirOwnConstants() {
        // An enum element converts by constant: SELL reads as the string "SELL", as the Int32 2
        // and as the Name SELL. It can be set from either a string or a Name.
        ElementImpl q = quote();
        q.setElement("side", "SELL");
        assertEquals("SELL", q.getElementAsString("side"));
        assertEquals(2, q.getElementAsInt32("side"));
        assertEquals(Name.getName("SELL"), q.getElementAsName("side"));
        q.setElement("side", Name.getName("BUY"));
        assertEquals(1, q.getElementAsInt64("side"));
        assertThrows(InvalidConversionException.class, () -> q.setElement("side", "HOLD"));
        // This enumerator is built outside the Side definition, named BUY with value 9, and
        // setting it is refused.
        EnumeratorImpl foreign = new EnumeratorImpl();
        foreign.setName(Name.getName("BUY"));
        foreign.setDatatype(Schema.Datatype.INT32);
        foreign.setValue(9);
        assertThrows(InvalidConversionException.class, () -> q.setElement("side", foreign));
        // A Name is accepted only by enumeration fields, not by a plain String field.
        assertThrows(InvalidConversionException.class, () -> q.setElement("text", Name.getName("BUY")));
        q.setElement("qty", 1);
        assertThrows(InvalidConversionException.class, () -> q.getElementAsName("qty"));
        Element side = q.getElement("side");
        // After BUY is set, the element compares equal to SIDE's BUY constant. findConstant
        // returns the very constant object at index 0.
        assertTrue(side.isEqualTo(SIDE.getConstant("BUY")));
        assertSame(SIDE.constantAt(0), side.findConstant(SIDE));
        // a non-enum element stores a constant's value
        q.setElement("price", SIDE.getConstant("SELL"));
        assertEquals(2.0, q.getElementAsFloat64("price"));
    }

    @Test
    void arraysAppendConvertAndCheckIndexes() {
        // Array children start null. They grow through appendValue, or through setValue at an
        // index equal to the current count, which is how 30 lands at index 2. Reads and writes
        // past the end throw IndexOutOfBoundsException.
        ElementImpl q = quote();
        Element levels = q.getElement("levels");
        assertTrue(levels.isNull());
        levels.appendValue(10);
        levels.appendValue("20");
        levels.setValue(30, 2);
        assertEquals(3, levels.numValues());
        assertEquals(20L, levels.getValueAsInt64(1));
        assertEquals("30", levels.getValueAsString(2));
        levels.setValue(11, 0);
        assertEquals(11, levels.getValueAsInt32(0));
        assertThrows(IndexOutOfBoundsException.class, () -> levels.getValueAsInt32(3));
        assertThrows(IndexOutOfBoundsException.class, () -> levels.setValue(1, 5));
        // Refused appends leave the array untouched, so numValues stays 3 afterwards.
        assertThrows(InvalidConversionException.class, () -> levels.appendValue(1L));
        assertThrows(InvalidConversionException.class, () -> levels.appendValue("x"));
        assertEquals(3, levels.numValues());
        Element sides = q.getElement("sides");
        sides.appendValue("SELL");
        sides.appendValue(Name.getName("BUY"));
        assertThrows(InvalidConversionException.class, () -> sides.appendValue("HOLD"));
        // An enum array takes constant names only; the raw value 2 is refused even though it is
        // SELL's value.
        assertThrows(InvalidConversionException.class, () -> sides.appendValue(2));
        assertEquals("SELL", sides.getValueAsString(0));
        assertEquals(1, sides.getValueAsInt32(1));
        Element legs = q.getElement("legs");
        // Each appendElement on a sequence array returns a new, empty Leg to fill in.
        legs.appendElement().setElement("venue", "X1");
        legs.appendElement().setElement("size", 4);
        assertEquals(2, legs.numValues());
        assertEquals("X1", legs.getValueAsElement(0).getElementAsString("venue"));
        assertEquals(4, legs.getValueAsElement(1).getElementAsInt32("size"));
        // Elements of a scalar array can't be read as sub-elements.
        assertThrows(InvalidConversionException.class, () -> levels.getValueAsElement(0));
    }

    @Test
    void choicesHoldOneAlternativeFromTheServiceDefinitionSchema() {
        // Uses the service-definition schema itself, in which an enumerator's "value" is a choice.
        // getChoice throws until an alternative is selected.
        ElementImpl root = ElementFactory.create(ServiceDefinitionSchemas.getServiceDefinitionElement(), false);
        Element enumerator = root.getElement("schema").getElement("enumerationType").appendElement()
                .getElement("enumerator").appendElement();
        Element value = enumerator.getElement("value");
        assertTrue(value.isNull());
        assertThrows(NotFoundException.class, value::getChoice);
        value.setChoice("Int32").setValue(5);
        assertEquals(5, value.getChoice().getValueAsInt32());
        // Selecting String replaces the Int32 alternative, so exactly one child remains.
        value.setChoice("String").setValue("five");
        assertEquals("String", value.getChoice().name().toString());
        assertTrue(value.hasElement("String"));
        assertFalse(value.hasElement("Int32"), "the previous alternative is dropped");
        assertEquals(1, value.numElements());
        assertThrows(NotFoundException.class, () -> value.setChoice("noSuchField"));
        // A Name can't be stored into the String alternative, just as it can't into a plain String
        // field.
        assertThrows(InvalidConversionException.class, () -> value.getChoice().setValue(Name.getName("x")));
    }

    @Test
    void printingFollowsTheSchemaAndCopiesAreIndependent() {
        ElementImpl q = quote();
        q.setElement("text", "hi");
        q.setElement("qty", 3);
        q.getElement("levels").appendValue(1);
        q.getElement("levels").appendValue(2);
        q.getElement("legs").appendElement().setElement("venue", "V");
        // This only fetches "at" without setting it. The expected text below then lists it with an
        // empty value, whereas untouched children, even firm and side with defaults, are absent.
        // Children print in schema order: qty appears before text although it was set after it.
        q.getElement("at");
        String expected = "Quote = {\n"
                + "    qty = 3\n"
                + "    text = \"hi\"\n"
                + "    at = \n"
                + "    levels[] = {\n"
                + "        1\n"
                + "        2\n"
                + "    }\n"
                + "    legs[] = {\n"
                + "        legs = {\n"
                + "            venue = \"V\"\n"
                + "        }\n"
                + "    }\n"
                + "}\n";
        // Line endings are normalized so the comparison holds whatever separator toString emits.
        assertEquals(expected, q.toString().replace("\r\n", "\n"));
        // The clone starts equal to q. Edits to the copy, including inside a nested leg, leave q
        // unchanged, and equals compares by content, so the two differ afterwards.
        ElementImpl copy = (ElementImpl) q.clone();
        assertEquals(q, copy);
        copy.setElement("qty", 4);
        copy.getElement("legs").getValueAsElement(0).setElement("venue", "W");
        assertEquals(3, q.getElementAsInt32("qty"));
        assertEquals("V", q.getElement("legs").getValueAsElement(0).getElementAsString("venue"));
        assertFalse(q.equals(copy));
    }
}
