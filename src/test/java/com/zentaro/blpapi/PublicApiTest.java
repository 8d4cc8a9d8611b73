/*
 * Checks how CorrelationID compares. Ids made with no argument differ from each other and from any
 * id holding an object. Ids holding equal objects are equal and hash alike, and object() throws
 * for an id that holds no object.
 */
package com.zentaro.blpapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Correlation ids as the library matches them. */
class PublicApiTest {

    @Test
    void correlationIdsMatchByObjectValueOrByTheirOwnNumber() {
        CorrelationID auto1 = new CorrelationID();
        CorrelationID auto2 = new CorrelationID();
        assertNotEquals(auto1, auto2);
        // new String makes a distinct object, so the equality is by the held object's equals and
        // not by identity.
        assertEquals(new CorrelationID("req-1"), new CorrelationID(new String("req-1")));
        assertEquals(new CorrelationID("req-1").hashCode(), new CorrelationID("req-1").hashCode());
        assertNotEquals(new CorrelationID("req-1"), new CorrelationID("req-2"));
        assertNotEquals(auto1, new CorrelationID("req-1"));
        assertNotEquals(new CorrelationID("req-1"), auto1);
        assertThrows(IllegalStateException.class, auto1::object);
    }
}
