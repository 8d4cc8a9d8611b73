/*
 * Unit-tests SubscriptionManager2 with fakes. A ServiceManager proxy finds only //t/quotes, a
 * SchemaDownloadTest.Registrar records each request sent and lets the test answer it, and the
 * status events land in a list. Each test subscribes three entries, two of them to the same IBM
 * topic, and then feeds back SubscribeResponse results, lost-stream notices or cancellations.
 * statuses drains the captured events into type:id strings, so each assertion sees only what the
 * latest step produced. removed collects the correlation ids that the manager passes to the
 * callback given to subscribe.
 */
package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Message;
import com.zentaro.blpapi.SubscriptionList;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The consumer's SubscriptionManager2: results matched by topic string, and cancellation. */
class ConsumerSubscriptionTest {
    private final SchemaDownloadTest.Registrar registrar = new SchemaDownloadTest.Registrar();
    private final List<Event> events = new ArrayList<>();
    private final List<CorrelationID> removed = new ArrayList<>();
    /**
     * The connection that the service context below is tied to; the lost-stream test shows that
     * notices on another connection are ignored.
     */
    private final Connection3 connection = new Connection3(new Connection3.ConnectionListener(0));
    private final SubscriptionManager2 manager;
    private final CorrelationID ibm1 = new CorrelationID(1), ibm2 = new CorrelationID(2), msft = new CorrelationID(3);

    @BeforeAll
    static void adminSchema() {
        assertTrue(AdminEventsUtil.ensureAdminSchema());
    }

    ConsumerSubscriptionTest() throws IOException {
        ServiceImpl quotes = ServiceRegistrationPartsTest.service("//t/quotes", null, null, null);
        ServiceManager services = ProviderSubscriptionTest.fake(ServiceManager.class,
                (p, m, a) -> m.getName().equals("findService") && quotes.name().equals(a[0]) ? quotes : null);
        ServiceContextRegistry contexts = new ServiceContextRegistry();
        contexts.setContextForService(connection, quotes);
        // Both event sinks append to the same list, so statuses sees every event in the order it
        // arrived.
        manager = new SubscriptionManager2(new SessionParameters(), AdminEventsUtil.getAdminSchema().getSession(),
                events::add, events::add, services, registrar, null, contexts, 0);
    }

    private void subscribeAll() {
        SubscriptionList list = new SubscriptionList();
        list.add("//t/quotes/IBM", ibm1);
        // The same topic string under a second id, to test how duplicate results are shared out.
        list.add("//t/quotes/IBM", ibm2);
        list.add("//t/quotes/MSFT", msft);
        // removed::add receives each correlation id that the manager drops.
        manager.subscribe(new HashSet<>(), list, null, null, removed::add);
    }

    private static SubscriptionResult result(String topic, long handle, ResponseCode code) {
        SubscriptionResult r = new SubscriptionResult();
        r.setTopicString(topic);
        r.setSubscriptionHandle(handle);
        // The stream id equals the handle, so the lost-stream ids 7 and 8 name handles 7 and 8.
        r.setSubscriptionStreamId(handle);
        r.getResultCode().setCode(code);
        return r;
    }

    /** Message type name per correlation id, for the events received so far. */
    private List<String> statuses() {
        List<String> out = new ArrayList<>();
        for (Event e : events) {
            assertEquals(Event.EventType.SUBSCRIPTION_STATUS, e.eventType());
            for (Message m : e) out.add(m.messageType() + ":" + m.correlationID().object());
        }
        // Cleared so that the next call returns only new events.
        events.clear();
        return out;
    }

    @Test
    void resultsAreMatchedByTopicString() throws IOException {
        subscribeAll();
        // A single request of type 1208 was sent, listing every topic string including the
        // duplicate.
        assertEquals(List.of(1208), registrar.types);
        ResolveResponse2 sent = (ResolveResponse2) registrar.requests.get(0);
        assertEquals(List.of("//t/quotes/IBM", "//t/quotes/IBM", "//t/quotes/MSFT"), sent.getTopicStringList());

        SubscribeResponse response = new SubscribeResponse();
        response.getSubscriptionResults().add(result("//t/quotes/MSFT", 7, ResponseCode.BAD_TOPIC));
        response.getSubscriptionResults().add(result("//t/quotes/IBM", 8, ResponseCode.SUCCESS));
        response.getSubscriptionResults().add(result("//t/quotes/IBM", 9, ResponseCode.SUCCESS));
        // A result for a topic that no subscription asked for.
        response.getSubscriptionResults().add(result("//t/quotes/ZZZ", 10, ResponseCode.SUCCESS));
        registrar.answer(0, response);

        // duplicate topics take one result each, last subscription first
        assertEquals(List.of("SubscriptionFailure:3", "SubscriptionStarted:2", "SubscriptionStarted:1"), statuses());
        // Traced: handle 8, the first IBM result, went to ibm2, and handle 9 went to ibm1, the
        // reverse of subscription order.
        assertEquals(8, manager.getSubscription(ibm2).getHandle());
        assertEquals(9, manager.getSubscription(ibm1).getHandle());
        // The failed subscription is no longer held.
        assertNull(manager.getSubscription(msft));
        assertEquals(List.of(msft), removed);

        // the handle nobody asked for is unsubscribed at once
        assertEquals(List.of(1208, 1210), registrar.types);
        // The second request, of type 1210, carries only handle 10.
        assertEquals(List.of(10L), ((SubscriptionHandles) registrar.requests.get(1)).getSubscriptionHandles());
    }

    @Test
    void lostStreamTerminatesItsSubscriptionOnThatConnectionOnly() throws IOException {
        subscribeAll();
        SubscribeResponse response = new SubscribeResponse();
        response.getSubscriptionResults().add(result("//t/quotes/IBM", 8, ResponseCode.SUCCESS));
        // msft succeeds with handle 7 and ibm2 takes handle 8, while ibm1 is left waiting for its
        // result.
        response.getSubscriptionResults().add(result("//t/quotes/MSFT", 7, ResponseCode.SUCCESS));
        registrar.answer(0, response);
        // Drains the start statuses so that only the lost-stream effects are checked below.
        statuses();

        SubscriptionStreamIdsResult lost = new SubscriptionStreamIdsResult();
        // Stream 50 matches no subscription and produces nothing; 7 and 8 belong to msft and ibm2.
        for (long stream : new long[] { 50, 7, 8 }) {
            lost.getSubscriptionStreamIds().add(stream);
            ResponseStatus status = new ResponseStatus();
            status.setCode(ResponseCode.UNCLASSIFIED);
            status.setDescription("gone");
            lost.getResults().add(status);
        }
        Connection3 other = new Connection3(new Connection3.ConnectionListener(1));
        manager.onSubscriptionStatusReceived(new Message2(), ProviderSubscriptionTest.encode(lost), other);
        // The same notice on a connection other than the one tied to //t/quotes changes nothing.
        assertEquals(List.of(), statuses());
        manager.onSubscriptionStatusReceived(new Message2(), ProviderSubscriptionTest.encode(lost), connection);
        // Terminations follow the order of the stream ids, 7 and then 8.
        assertEquals(List.of("SubscriptionTerminated:3", "SubscriptionTerminated:2"), statuses());
        assertNull(manager.getSubscription(msft));
        // the subscription still waiting for its result is untouched
        assertNotNull(manager.getSubscription(ibm1));
        assertEquals(List.of(msft, ibm2), removed);
    }

    @Test
    void cancelUnsubscribesOnlyWhatTheServerHolds() throws IOException {
        subscribeAll();
        SubscribeResponse response = new SubscribeResponse();
        // Only msft is answered, so both IBM subscriptions are still pending.
        response.getSubscriptionResults().add(result("//t/quotes/MSFT", 7, ResponseCode.SUCCESS));
        registrar.answer(0, response);
        statuses();

        // msft is held by the server with handle 7, ibm1 is still pending, and id 99 was never
        // subscribed.
        manager.getCancelHandler().onCancel(List.of(msft, ibm1, new CorrelationID(99)), null);
        // The held subscription is terminated, the pending one is reported as a failure, and the
        // unknown id produces nothing.
        assertEquals(List.of("SubscriptionTerminated:3", "SubscriptionFailure:1"), statuses());
        assertEquals(List.of(1208, 1210), registrar.types);
        // Only handle 7 is unsubscribed, because the pending ibm1 has no handle yet.
        assertEquals(List.of(7L), ((SubscriptionHandles) registrar.requests.get(1)).getSubscriptionHandles());
        assertEquals(List.of(msft, ibm1), removed);
        // ibm2 is the one subscription left.
        assertEquals(1, manager.getSubscriptions().size());

        // a late result for a cancelled subscription is unsubscribed, not reported
        SubscribeResponse late = new SubscribeResponse();
        late.getSubscriptionResults().add(result("//t/quotes/IBM", 8, ResponseCode.SUCCESS));
        late.getSubscriptionResults().add(result("//t/quotes/IBM", 9, ResponseCode.SUCCESS));
        registrar.answer(0, late);
        // By the last-first rule, handle 8 goes to the still-live ibm2 and is reported. Handle 9
        // would have gone to the cancelled ibm1, so it is unsubscribed in the third request.
        assertEquals(List.of("SubscriptionStarted:2"), statuses());
        assertEquals(List.of(9L), ((SubscriptionHandles) registrar.requests.get(2)).getSubscriptionHandles());
    }
}
