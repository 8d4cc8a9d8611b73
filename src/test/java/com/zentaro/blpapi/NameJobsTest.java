/*
 * Checks that Name.getName interns text, so lookups by equal strings return the same object, while
 * hasName and findName only find a Name that already exists. A Name built with new still equals,
 * hashes and prints like the interned one. It also checks that NameEnumerationTable maps names to
 * the values of an enumeration's static int fields. A nested NameBindings class replaces a field's
 * name, and the table is refused if names clash, a field is not static, or a field holds
 * Integer.MIN_VALUE.
 */
package com.zentaro.blpapi;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 10: Names are interned and found only once made; NameEnumerationTable maps names to ints. */
@SuppressWarnings("deprecation")
class NameJobsTest {
    /**
     * BID keeps its own name. ASK is bound to "Offer", so "ASK" is not in the table and looks up
     * as Integer.MIN_VALUE.
     */
    static final class Sides implements NameEnumeration {
        static final int BID = 1, ASK = 2;
        static final class NameBindings { public static final String ASK = "Offer"; }
    }

    /**
     * The binding gives B the name "A", which field A already has, so building the table fails.
     */
    static final class Clash implements NameEnumeration {
        static int A = 1, B = 2;
        static final class NameBindings { public static final String B = "A"; }
    }

    /**
     * The field is an instance field rather than a static one, so the table refuses it.
     */
    static final class NotStatic implements NameEnumeration { int a = 1; }

    /**
     * Integer.MIN_VALUE is what get returns for a name not in the table, so a field may not hold
     * it.
     */
    static final class Reserved implements NameEnumeration { static int A = Integer.MIN_VALUE; }

    @Test
    void namesAreInternedAndFoundOnlyOnceMade() {
        // nanoTime makes the text new to this run, so hasName starts false.
        String text = "NameJobsTest." + System.nanoTime();
        assertFalse(Name.hasName(text));
        assertNull(Name.findName(text));
        Name name = Name.getName(text);
        assertTrue(Name.hasName(text));
        assertSame(name, Name.findName(new String(text)));
        assertSame(name, Name.getName(new String(text)));
        Name copy = new Name(text);
        assertEquals(name, copy);
        assertEquals(copy, name);
        assertEquals(name.hashCode(), copy.hashCode());
        assertEquals(text, copy.toString());
        assertTrue(copy.equals(text));
        assertFalse(Name.NullName.equals(text), "the null name equals no text");
        assertNotEquals(name, Name.getName(text + "x"));
    }

    @Test
    void enumerationTableMapsFieldsOrTheirBindings() throws Exception {
        NameEnumerationTable table = new NameEnumerationTable(new Sides());
        assertEquals(1, table.get(Name.getName("BID")));
        assertEquals(2, table.get(Name.getName("Offer")));
        assertEquals(Integer.MIN_VALUE, table.get(Name.getName("ASK")));
        assertThrows(IllegalArgumentException.class, () -> new NameEnumerationTable(new Clash()));
        assertThrows(IllegalArgumentException.class, () -> new NameEnumerationTable(new NotStatic()));
        assertThrows(IllegalArgumentException.class, () -> new NameEnumerationTable(new Reserved()));
    }
}
