/*
 * Drives TopicManager.resolve directly, with no server, over ResolutionList and TopicList entries
 * wrapped in TopicList2. Each test checks the status, message and event that every entry ends
 * with. manager builds a TopicManager whose ServiceManager is a dynamic proxy that returns null
 * from every call, so no service is ever found. Its event sink appends to the events field, and
 * reported collects the entry indexes handed to the resolve callback. JUnit creates a fresh
 * instance for each test method, so events and reported start empty in every test.
 */
package com.zentaro.blpapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaro.blpapi.impl.AdminEventsUtil;
import com.zentaro.blpapi.impl.InternalEvent;
import com.zentaro.blpapi.impl.MessageImpl;
import com.zentaro.blpapi.impl.ServiceManager;
import com.zentaro.blpapi.impl.TopicList2;
import com.zentaro.blpapi.impl.TopicManager;
import com.zentaro.blpapi.impl.TopicString;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Topics that fail to resolve without a request (no service, reserved or malformed topic string),
 * through the shared TopicList2 view that ProviderSession hands to TopicManager.
 */
class TopicResolveTest {
    /**
     * Receives each InternalEvent the manager emits, through events::add below.
     */
    private final List<InternalEvent> events = new ArrayList<InternalEvent>();
    private final List<Integer> reported = new ArrayList<Integer>();

    @BeforeAll
    static void adminSchema() {
        // Must succeed before any admin message is built; topicStatus reads getAdminSchema
        // afterwards.
        assertTrue(AdminEventsUtil.ensureAdminSchema());
    }

    /** A TopicManager whose service manager knows no service. */
    private TopicManager manager() {
        // Every proxy method returns null, so any service lookup fails. A proxied method with a
        // primitive return type would throw on that null.
        ServiceManager none = (ServiceManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServiceManager.class}, (proxy, method, args) -> null);
        return new TopicManager(none, null, events::add, null, null, 1);
    }

    private static List<Name> types(InternalEvent event) {
        List<Name> names = new ArrayList<Name>();
        for (Message m : event) {
            names.add(m.messageType());
        }
        return names;
    }

    @Test
    void localFailuresReachTheResolutionList() {
        ResolutionList list = new ResolutionList();
        CorrelationID unknown = new CorrelationID(1);
        // A well-formed topic on a service the proxy cannot find, so it fails with BAD_SERVICE.
        list.add("//my/svc/ticker/IBM", unknown);
        // Expected to fail as BAD_TOPIC rather than BAD_SERVICE, even though the proxy knows no
        // service here either.
        list.add("//BLP/mktdata/ticker/IBM", new CorrelationID(2));
        list.add("not a topic", new CorrelationID(3));

        // The false flags and the null are passed as they stand; reported::add receives the index
        // of each entry resolved by this call.
        manager().resolve(new TopicList2(list.getEntries()), false, false, false, null, reported::add);

        assertEquals(ResolutionList.Status.RESOLUTION_FAILURE_BAD_SERVICE, list.status(unknown));
        assertEquals(ResolutionList.Status.RESOLUTION_FAILURE_BAD_TOPIC, list.statusAt(1));
        assertEquals(ResolutionList.Status.RESOLUTION_FAILURE_BAD_TOPIC, list.statusAt(2));
        // Every entry is reported, in list order.
        assertEquals(List.of(0, 1, 2), reported);
        // All three failures share one RESOLUTION_STATUS event, which holds one ResolutionFailure
        // message per entry.
        assertEquals(1, events.size());
        assertEquals(Event.EventType.RESOLUTION_STATUS, events.get(0).eventType());
        Name failure = Name.getName("ResolutionFailure");
        assertEquals(List.of(failure, failure, failure), types(events.get(0)));
        assertEquals(failure, list.message(unknown).messageType());
        assertEquals(unknown, list.message(unknown).correlationID());
        // Id 10 was never added, so the lookup throws instead of returning a status.
        assertThrows(NotFoundException.class, () -> list.status(new CorrelationID(10)));
    }

    @Test
    void createOnFailureMarksTopicListEntriesFailed() {
        TopicList list = new TopicList();
        list.getEntries().add("//my/svc/ticker/IBM", new CorrelationID(4));
        list.getEntries().add("//my/svc/ticker/VOD", new CorrelationID(5));
        assertEquals(TopicList.Status.NOT_CREATED, list.status(new CorrelationID(4)));

        // With the second flag true, a resolution failure also fails the TopicList entries. A
        // TOPIC_STATUS event therefore follows the RESOLUTION_STATUS event.
        manager().resolve(new TopicList2(list.getEntries()), false, true, false, null, null);

        assertEquals(TopicList.Status.FAILURE, list.status(new CorrelationID(4)));
        assertEquals(TopicList.Status.FAILURE, list.status(new CorrelationID(5)));
        assertEquals(Name.getName("TopicCreateFailure"), list.message(new CorrelationID(5)).messageType());
        assertEquals(2, events.size());
        assertEquals(Event.EventType.RESOLUTION_STATUS, events.get(0).eventType());
        assertEquals(Event.EventType.TOPIC_STATUS, events.get(1).eventType());
        // One message per failed entry: two entries give two messages.
        assertEquals(2, types(events.get(1)).size());
    }

    private static MessageImpl topicStatus(String type) {
        // Builds a topic status admin message of the given type for //my/svc/ticker/IBM, with
        // sequence number 42.
        return AdminEventsUtil.createTopicStatusEvent(AdminEventsUtil.getAdminSchema().getSession(),
                Name.getName(type), new CorrelationID(), 42L, new TopicString.FullTopic("//my/svc/ticker/IBM"));
    }

    @Test
    void subscribedTopicsResolveToThemselvesWithoutAnEvent() {
        ResolutionList list = new ResolutionList();
        CorrelationID id = new CorrelationID(8);
        list.add(topicStatus("TopicSubscribed"), id);
        // Only the TopicSubscribed message can seed an entry; TopicCreated is refused, so the list
        // keeps one entry.
        assertThrows(IllegalArgumentException.class, () -> list.add(topicStatus("TopicCreated")));
        assertEquals(1, list.size());

        manager().resolve(new TopicList2(list.getEntries()), false, false, false, null, reported::add);

        // An entry seeded from a subscribed topic resolves locally. Its topic string comes from
        // the message, and sequence number 42 carries into the ResolutionSuccess message.
        assertEquals(ResolutionList.Status.RESOLVED, list.status(id));
        assertEquals("//my/svc/ticker/IBM", list.topicStringAt(0));
        assertEquals(Name.getName("ResolutionSuccess"), list.message(id).messageType());
        assertEquals(42L, ((MessageImpl) list.message(id)).getSequenceNumber());
        assertEquals(List.of(0), reported);
        // No event is emitted for a success resolved this way, but its index is still reported.
        assertTrue(events.isEmpty());
    }
}
