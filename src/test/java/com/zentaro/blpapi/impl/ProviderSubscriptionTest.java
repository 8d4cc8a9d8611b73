/*
 * Runs the provider-side SubscriptionManager against fakes, so that subscribe and unsubscribe
 * requests can be checked from the answers and topic status events they produce. JDK dynamic
 * proxies stand in for PlatformProxy and ServiceManager. The proxy records each sendMessage call
 * into the sent list, and events go into the events list. A Job that runs each task at once keeps
 * every send synchronous, inside the manager call that caused it. Requests are encoded with
 * MessageEncoder before they reach the manager, and answers are decoded with ResponseDecoder. So a
 * test reads the sent list by index, in the order the manager produced the messages.
 */
package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Message;
import com.zentaro.blpapi.impl.TopicString.FullTopic;
import com.zentaro.blpapi.impl.TopicString.UtsTopic;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The provider's SubscriptionManager answering subscribe and unsubscribe requests, with no network. */
class ProviderSubscriptionTest {
    /** One message the manager sent. */
    record Sent(Message2 header, ByteBuffer payload, Connection3 connection) { }

    /**
     * Every sendMessage call in order; tests address answers by their index here, counting from
     * the first request of the test.
     */
    private final List<Sent> sent = new ArrayList<>();
    /**
     * Events the manager published; eventNames drains it, so each call sees only what happened
     * since the call before.
     */
    private final List<Event> events = new ArrayList<>();
    /**
     * The only services findService can return; any other name resolves to null.
     */
    private final Map<String, ServiceImpl> services = new HashMap<>();
    private TopicRegistry topics;
    private SubscriptionManager manager;
    /**
     * Two client connections with different listener ids, so tests can check which connection an
     * answer went to and which subscriptions a connection owns.
     */
    private final Connection3 one = new Connection3(new Connection3.ConnectionListener(0));
    private final Connection3 two = new Connection3(new Connection3.ConnectionListener(1));

    @BeforeAll
    static void adminSchema() {
        // Runs once before any test and fails the whole class if the admin schema cannot be set
        // up.
        assertTrue(AdminEventsUtil.ensureAdminSchema());
    }

    /**
     * Builds a proxy for one interface; every method call goes to the handler, which gets the
     * proxy, the Method and the argument array.
     */
    static <T> T fake(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }

    /**
     * Copies the remaining bytes of each buffer into one new heap buffer. Buffers of 3 and 2
     * remaining bytes give one buffer of 5. Each source is read through a duplicate, so its
     * position is left unchanged.
     */
    static ByteBuffer join(ByteBuffer[] buffers) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ByteBuffer b : buffers) {
            ByteBuffer d = b.duplicate();
            byte[] bytes = new byte[d.remaining()];
            d.get(bytes);
            out.writeBytes(bytes);
        }
        return ByteBuffer.wrap(out.toByteArray());
    }

    /**
     * Turns a request into the single byte buffer the manager's handlers expect, by joining the
     * writer's buffer list.
     */
    static ByteBuffer encode(Request2 message) throws IOException {
        DataWriter writer = new DataWriter();
        MessageEncoder.encode(writer, message);
        return join(writer.getBuffers());
    }

    /**
     * Decodes from a duplicate, so the same payload can be decoded more than once;
     * eachTopicIsAnsweredInOrder decodes result(1) twice.
     */
    static <T extends Request2> T decode(ByteBuffer payload, T target) throws IOException {
        ResponseDecoder.decode(new ByteBufferReader(payload.duplicate()), target);
        return target;
    }

    ProviderSubscriptionTest() throws IOException {
        // Registers one service under the name topics must use to resolve; the registration helper
        // builds it from the bundled download definition.
        services.put("//t/quotes", ServiceRegistrationPartsTest.service("//t/quotes", null, null, null));
        PlatformProxy proxy = fake(PlatformProxy.class, (p, m, a) -> {
            // Only sendMessage is recorded: its first three arguments become header, joined
            // payload and target connection. Every other call returns null.
            if (m.getName().equals("sendMessage")) {
                sent.add(new Sent((Message2) a[0], join((ByteBuffer[]) a[1]), (Connection3) a[2]));
            }
            return null;
        });
        ServiceManager serviceManager = fake(ServiceManager.class,
                (p, m, a) -> m.getName().equals("findService") ? services.get(a[0]) : null);
        // Executes each task straight away instead of deferring it, so answers and events are
        // already recorded when the manager call returns.
        Job now = new Job() {
            public void sendOrDefer(Task task, CaseInsensitiveName service, Connection3 connection) { task.execute(); }
            public void onServiceRegistered(Result r, ServiceImpl s, Connection3 c) { }
            public void onServiceDeregistered(CaseInsensitiveName s) { }
        };
        topics = new TopicRegistry(serviceManager, 0);
        // The manager publishes events by calling events::add and finds topics through the shared
        // registry; answers leave through the recording proxy.
        manager = new SubscriptionManager(proxy, events::add, topics, now,
                new TickBufferCache(100, 1000, null, 0), 0);
    }

    /**
     * Adds one SourceSequence context for every topic string. A topic without a matching context
     * is ignored, as topicsWithoutMatchingSequencesAreIgnored shows.
     */
    private void subscribe(Connection3 connection, long requestId, String... topicStrings) throws IOException {
        ResolveResponse2 request = new ResolveResponse2();
        for (String topic : topicStrings) {
            request.getTopicStringList().add(topic);
            request.getContextList().add(new SourceSequence());
        }
        Message2 header = new Message2();
        header.setRequestId(requestId);
        manager.onSubscriptionRequest(header, encode(request), connection);
    }

    /**
     * The header carries no request id; answers are matched to this call by their position in
     * sent.
     */
    private void unsubscribe(Connection3 connection, long... handles) throws IOException {
        SubscriptionHandles request = new SubscriptionHandles();
        for (long h : handles) request.getSubscriptionHandles().add(h);
        manager.onUnsubscribeRequest(new Message2(), encode(request), connection);
    }

    /**
     * Fails unless the i-th sent message has type 1209, then returns the first SubscriptionResult
     * in its decoded SubscribeResponse.
     */
    private SubscriptionResult result(int i) throws IOException {
        assertEquals(1209, sent.get(i).header().getMessageType());
        return decode(sent.get(i).payload(), new SubscribeResponse()).getSubscriptionResults().get(0);
    }

    /**
     * Fails unless the i-th sent message has type 1211, then returns the result code of its first
     * unsubscription result.
     */
    private ResponseCode unsubscribeCode(int i) throws IOException {
        assertEquals(1211, sent.get(i).header().getMessageType());
        return decode(sent.get(i).payload(), new UnsubscribeResponse()).getUnsubscriptionResults().get(0)
                .getResultCode().getCode();
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (Event e : events) {
            // Every event the manager raised in these tests must be a topic status event; any
            // other type fails here.
            assertEquals(Event.EventType.TOPIC_STATUS, e.eventType());
            for (Message m : e) names.add(m.messageType().toString());
        }
        // Clears the list, so the next call returns only newer events; tests also call this just
        // to discard them.
        events.clear();
        return names;
    }

    /**
     * Makes the topic exist on the provider side and raises its reference count, the way the
     * provider would. Only created topics can become active.
     */
    private TopicImpl created(String topic) {
        TopicImpl t = topics.getOrCreateTopic(new FullTopic(topic), new UtsTopic(topic));
        t.incrementRefCount();
        return t;
    }

    @Test
    void eachTopicIsAnsweredInOrder() throws IOException {
        // One request holding three topics: one that resolves, one string with no service in it,
        // and one naming a service that is not in the services map.
        subscribe(one, 55, "//t/quotes/IBM", "no service here", "//t/unknown/X");
        // One answer per topic, sent in the same order as the topic strings.
        assertEquals(3, sent.size());

        SubscriptionResult ok = result(0);
        assertEquals(ResponseCode.SUCCESS, ok.getResultCode().getCode());
        // The returned handle finds the topic in the registry, and the stream id equals that
        // topic's id.
        TopicImpl topic = topics.getTopic(ok.getSubscriptionHandle());
        assertEquals("//t/quotes/IBM", topic.getUtsTopic().toString());
        assertEquals(topic.getTopicId(), ok.getSubscriptionStreamId());

        assertEquals(ResponseCode.BAD_TOPIC, result(1).getResultCode().getCode());
        assertEquals("no service here", result(1).getTopicString());
        assertEquals(ResponseCode.BAD_TOPIC, result(2).getResultCode().getCode());
        assertEquals("//t/unknown/X", result(2).getTopicString());

        for (int i = 0; i < 3; ++i) {
            assertEquals(55, sent.get(i).header().getRequestId());
            // Answers 0 and 1 are partial and answer 2 is not, so the final answer closes the
            // response. Every answer carries request id 55.
            assertEquals(i < 2, sent.get(i).header().isPartial(), "only the last answer ends the response");
            assertSame(one, sent.get(i).connection());
        }
        // a topic the provider has not created is subscribed but not activated
        assertEquals(List.of("TopicSubscribed"), eventNames());
        // Not created by the provider, so only TopicSubscribed is raised and the topic stays
        // inactive.
        assertFalse(topic.isActive());
    }

    @Test
    void topicsWithoutMatchingSequencesAreIgnored() throws IOException {
        ResolveResponse2 request = new ResolveResponse2();
        request.getTopicStringList().add("//t/quotes/IBM");
        // No SourceSequence is added, so the topic has no context and the manager sends and raises
        // nothing.
        manager.onSubscriptionRequest(new Message2(), encode(request), one);
        assertTrue(sent.isEmpty());
        assertTrue(events.isEmpty());
    }

    @Test
    void firstSubscriberActivatesAndLastDeactivates() throws IOException {
        // Created before anyone subscribes, so the first subscription both subscribes and
        // activates the topic.
        TopicImpl topic = created("//t/quotes/MSFT");
        subscribe(one, 1, "//t/quotes/MSFT");
        assertEquals(List.of("TopicSubscribed", "TopicActivated"), eventNames());
        assertTrue(topic.isActive());
        // A second subscriber on another connection raises no events, and its answer carries the
        // same handle.
        subscribe(two, 2, "//t/quotes/MSFT");
        assertEquals(List.of(), eventNames());
        assertEquals(topic.getTopicId(), result(1).getSubscriptionHandle());

        // sent holds two subscribe answers, so this unsubscribe answer is at index 2.
        unsubscribe(one, topic.getTopicId());
        assertEquals(ResponseCode.SUCCESS, unsubscribeCode(2));
        assertEquals(List.of(), eventNames());
        // The other connection still subscribes, so the topic stays active and nothing is raised.
        assertTrue(topic.isActive());

        // an unknown id or one not subscribed on this connection fails; the rest go on
        unsubscribe(two, 999L, created("//t/quotes/OTHER").getTopicId(), topic.getTopicId());
        assertEquals(ResponseCode.UNCLASSIFIED, unsubscribeCode(3));
        assertEquals(ResponseCode.UNCLASSIFIED, unsubscribeCode(4));
        assertEquals(ResponseCode.SUCCESS, unsubscribeCode(5));
        // Only the last answer of the unsubscribe response is not partial.
        assertFalse(sent.get(5).header().isPartial());
        // Removing the last subscriber deactivates the topic first and then reports it
        // unsubscribed.
        assertEquals(List.of("TopicDeactivated", "TopicUnsubscribed"), eventNames());
        assertFalse(topic.isActive());

        // a connection with no subscriptions left gets no answer at all
        unsubscribe(two, topic.getTopicId());
        // Still six messages: nothing at all was sent for this request.
        assertEquals(6, sent.size());
    }

    @Test
    void lostConnectionAndRemovedTopicEndSubscriptions() throws IOException {
        TopicImpl a = created("//t/quotes/A"), b = created("//t/quotes/B");
        // Connection one subscribes to A and B; connection two subscribes only to B.
        subscribe(one, 1, "//t/quotes/A", "//t/quotes/B");
        subscribe(two, 2, "//t/quotes/B");
        // Discards the subscribe and activate events, so the checks below see only what the losses
        // cause.
        eventNames();
        manager.onConnectionDown(one);
        // Only one pair of events: A loses its only subscriber, while B keeps connection two.
        assertEquals(List.of("TopicDeactivated", "TopicUnsubscribed"), eventNames());
        assertFalse(a.isActive());
        assertTrue(b.isActive());

        // Drops the reference taken in created before the topic is reported removed.
        b.decrementRefCount();
        // Removing B ends connection two's subscription to it, with the same pair of events as an
        // unsubscribe.
        manager.onTopicsRemoved(List.of(b));
        assertEquals(List.of("TopicDeactivated", "TopicUnsubscribed"), eventNames());
        assertFalse(b.isActive());
        // the removed topic took the connection's last subscription with it
        int answered = sent.size();
        unsubscribe(two, b.getTopicId());
        assertEquals(answered, sent.size());
    }

    @Test
    void topicReadyActivatesOnlyTopicsWithSubscribers() throws IOException {
        // Subscribed before the topic is created, so only TopicSubscribed is raised here.
        subscribe(one, 1, "//t/quotes/IBM");
        eventNames();
        TopicImpl ibm = created("//t/quotes/IBM");
        // When the topic becomes ready, it is activated because a subscriber is already waiting.
        manager.onTopicReady(ibm);
        assertEquals(List.of("TopicActivated"), eventNames());
        assertTrue(ibm.isActive());
        TopicImpl idle = created("//t/quotes/IDLE");
        // A ready topic with no subscribers is reported as deactivated and stays inactive.
        manager.onTopicReady(idle);
        assertEquals(List.of("TopicDeactivated"), eventNames());
        assertFalse(idle.isActive());

        // the control topic lists the ready topics, then hears of each new one
        subscribe(two, 2, "//t/quotes");
        assertEquals(ResponseCode.SUCCESS, result(1).getResultCode().getCode());
        // Index 2 follows the two subscribe answers: the ready topics are listed to connection two
        // in one message of type 1213. The earlier onTopicReady calls sent nothing.
        assertEquals(1213, sent.get(2).header().getMessageType());
        assertSame(two, sent.get(2).connection());
        manager.onTopicReady(created("//t/quotes/NEW"));
        // One more message of type 1213 to connection two for the newly ready topic, making four
        // in sent.
        assertEquals(4, sent.size());
        assertEquals(1213, sent.get(3).header().getMessageType());
        assertSame(two, sent.get(3).connection());
    }
}
