/*
 * Drives EventFormatter over a PermissionResponseEvent. It checks that the formatter refuses work
 * before a response is appended, that each field is set at most once, and that pushes and pops
 * must balance. The written values are then read back through the response's Element tree. setUp
 * builds a fresh event and formatter for each test, after making sure the admin schema is loaded,
 * so no state carries over between tests.
 */
package com.zentaro.blpapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaro.blpapi.impl.AdminEventsUtil;
import com.zentaro.blpapi.impl.PermissionResponseEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The stack machine that fills a response, on the admin schema's PermissionResponse. */
class EventFormatterTest {

    private PermissionResponseEvent event;
    private EventFormatter f;

    @BeforeEach
    void setUp() {
        // The tests below name types from the admin schema, so a failed load is caught here first
        // rather than as a later NotFoundException.
        assertTrue(AdminEventsUtil.ensureAdminSchema());
        event = new PermissionResponseEvent(new CorrelationID(), null);
        f = new EventFormatter(event);
    }

    @Test
    void nothingCanBeSetBeforeAResponseIsAppended() {
        assertThrows(IllegalStateException.class, () -> f.setElement("topic", "IBM"));
        assertThrows(IllegalStateException.class, () -> f.pushElement("topicPermissions"));
        assertThrows(NotFoundException.class, () -> f.appendResponse("NoSuchResponseTypeQq"));
        assertThrows(IllegalArgumentException.class, () -> new EventFormatter(null));
    }

    @Test
    void fieldsAreSetOnceAndPushesMustBePopped() {
        f.appendResponse("PermissionResponse");
        // Right after appendResponse the stack holds only the root frame, and the root frame
        // cannot be popped.
        assertThrows(IllegalStateException.class, f::popElement);
        f.pushElement("topicPermissions");
        f.appendElement();
        f.setElement("topic", "IBM");
        // A field already set cannot be written again, even with a different value; a field set to
        // null counts as set in the same way.
        assertThrows(IllegalStateException.class, () -> f.setElement("topic", "MSFT"));
        // "many" has no conversion to result's integer type, so it is refused without storing
        // anything, and result can still be set on the next line.
        assertThrows(InvalidConversionException.class, () -> f.setElement("result", "many"));
        f.setElement("result", 2);
        assertThrows(NotFoundException.class, () -> f.setElement("noSuchFieldQq", 1));
        f.setElementNull("resolvedTopic");
        assertThrows(IllegalStateException.class, () -> f.setElement("resolvedTopic", "x"));
        // reason is a single sub-element: push it, fill it, then pop it. Once popped it counts as
        // set, so pushing it a second time is refused.
        f.pushElement("reason");
        f.setElement("errorCode", 7);
        f.popElement();
        assertThrows(IllegalStateException.class, () -> f.pushElement("reason"));
        // From here five frames stay open: the topicPermissions array and its entry, then
        // permissions, its appended entry and the eids array. appendElement opens a frame of its
        // own, which is why five pops follow.
        f.pushElement("permissions");
        f.appendElement();
        f.setElement("permissionService", "//svc");
        f.pushElement("eids");
        // eids holds integers: 11 is stored as given and "12" is converted, as the read of index 1
        // as 12 shows.
        f.appendValue(11);
        f.appendValue("12");
        // Inside an array of plain values only appendValue is accepted; setting a field by name is
        // unsupported there.
        assertThrows(UnsupportedOperationException.class, () -> f.setElement("x", 1));
        f.popElement();
        f.popElement();
        f.popElement();
        // A new response can start only once the stack is back at the root frame, and two frames
        // are still open here.
        assertThrows(IllegalStateException.class, () -> f.appendResponse("PermissionResponse"));
        f.popElement();
        f.popElement();
        assertThrows(IllegalStateException.class, f::popElement);

        // The values are read back through the Element API, which shows where each pushed frame
        // stored its data.
        Element root = event.getResponse().asElement();
        Element tp = root.getElement("topicPermissions").getValueAsElement(0);
        assertEquals("IBM", tp.getElementAsString("topic"));
        assertEquals(2, tp.getElementAsInt32("result"));
        assertTrue(tp.getElement("resolvedTopic").isNull());
        assertEquals(7, tp.getElement("reason").getElementAsInt32("errorCode"));
        Element eids = tp.getElement("permissions").getValueAsElement(0).getElement("eids");
        assertEquals(2, eids.numValues());
        assertEquals(12, eids.getValueAsInt32(1));

        // a second response starts from a fresh root frame
        f.appendResponse("PermissionResponse");
        f.pushElement("topicPermissions");
        f.appendElement();
        f.setElement("topic", "MSFT");
    }
}
