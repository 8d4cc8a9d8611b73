/*
 * Starts one PlatformStandIn server for the whole class and connects consumer Sessions and
 * ProviderSessions to it. Each test makes its own sessions, and stopSessions stops them after it.
 * Helpers build started sessions whose handlers push events into a BlockingQueue, take the next
 * event of one type from a queue, and build or answer QuoteRequests with an EventFormatter. The
 * tests cover requests with partial answers, duplicate correlation ids, registration priority and
 * deregistration, and topic creation, resolution, publishing and deletion.
 */
package com.zentaro.blpapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaro.blpapi.stub.PlatformStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The provider's jobs against the in-process stand-in: requests sent by a Session and answered by a
 * ProviderSession, service registration, and topics with publishing.
 */
@Timeout(30)
class ProviderJobsTest {
    /**
     * The service every test provides and consumes; topic names are this name plus "/" and a
     * security.
     */
    private static final String QUOTES = "//test/quotes";
    private static PlatformStandIn standIn;
    private static SessionOptions options;
    /**
     * JUnit makes a new instance for each test by default, so this holds only the current test's
     * sessions, and they are stopped even when an assertion fails part way through.
     */
    private final List<AbstractSession> sessions = new ArrayList<AbstractSession>();

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new PlatformStandIn();
        // The port that start returns is the one every session in this class connects to.
        options = SessionJobsTest.optionsFor(standIn.start(0));
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    @AfterEach
    void stopSessions() throws Exception {
        for (AbstractSession s : sessions) {
            s.stop();
        }
    }

    private Session consumer(BlockingQueue<Event> events) throws Exception {
        // The handler only enqueues, so every check runs on the test thread, which reads the
        // queue.
        Session s = new Session(options, (event, session) -> events.add(event));
        sessions.add(s);
        assertTrue(s.start());
        // true here means the service is open, so quoteRequest can call getService on it straight
        // away.
        assertTrue(s.openService(QUOTES));
        return s;
    }

    /** A started provider whose events land in the given queue. */
    private ProviderSession provider(BlockingQueue<Event> events) throws Exception {
        ProviderSession p = new ProviderSession(options, (event, session) -> events.add(event));
        sessions.add(p);
        assertTrue(p.start());
        return p;
    }

    /** The messages of the next event of the given type; other events on the way are skipped. */
    private static List<Message> next(BlockingQueue<Event> q, Event.EventType type) throws Exception {
        // Loops until an event of the wanted type turns up, dropping any others. A 5 s poll that
        // returns null fails the test through assertNotNull instead of hanging.
        for (;;) {
            Event e = q.poll(5, TimeUnit.SECONDS);
            assertNotNull(e, "no " + type);
            if (e.eventType() == type) {
                List<Message> ms = new ArrayList<Message>();
                // The messages are copied into a list so callers can index them.
                e.forEach(ms::add);
                return ms;
            }
        }
    }

    /**
     * Reads from an EventQueue given to sendRequest. Unlike the queue variant above, it skips
     * nothing: the very next event must have the wanted type, and only its first message is
     * returned.
     */
    private static Message next(EventQueue q, Event.EventType type) throws Exception {
        Event e = q.nextEvent(5000);
        assertEquals(type, e.eventType());
        return e.iterator().next();
    }

    private static Request quoteRequest(Session session, String security) {
        Request request = session.getService(QUOTES).createRequest("QuoteRequest");
        request.set("security", security);
        return request;
    }

    private static void subscribe(Session session, String topic, CorrelationID id) throws Exception {
        SubscriptionList subscriptions = new SubscriptionList();
        subscriptions.add(new Subscription(topic, id));
        session.subscribe(subscriptions);
    }

    /** Answers a REQUEST message with a QuoteResponse carrying one price. */
    private static void answer(ProviderSession provider, Message asked, String field, double value, boolean isFinal) {
        // The response event is made for the request's correlation id, which is how the answer
        // finds its way back to the consumer's request.
        Event response = provider.getService(QUOTES).createResponseEvent(asked.correlationID());
        EventFormatter f = new EventFormatter(response);
        f.appendResponse("QuoteResponse");
        f.setElement("security", asked.getElementAsString("security"));
        // The value is set as a double, and the consumer reads it back with getElementAsFloat64.
        f.setElement(field, value);
        // With isFinal false the consumer sees a PARTIAL_RESPONSE and the request stays open; with
        // true it sees a RESPONSE that ends it.
        provider.sendResponse(response, isFinal);
    }

    @Test
    void requestIsAnsweredByAProvider() throws Exception {
        BlockingQueue<Event> provided = new LinkedBlockingQueue<Event>();
        ProviderSession provider = provider(provided);
        // The provider registers before the consumer sends. Without a registered provider the
        // request fails, as eventQueueDeliversItsOwnEventsAndPurgeDropsThem shows.
        assertTrue(provider.registerService(QUOTES, null));
        BlockingQueue<Event> received = new LinkedBlockingQueue<Event>();
        Session session = consumer(received);

        Request request = quoteRequest(session, "IBM");
        // fields is an array, so each append adds one value: the provider sees two, with ASK at
        // index 1.
        request.append("fields", "BID");
        request.append("fields", "ASK");
        EventQueue queue = new EventQueue();
        // The answer goes to queue rather than to the session's handler, carrying the id that
        // sendRequest returns.
        CorrelationID cid = session.sendRequest(request, queue, new CorrelationID("q1"));
        Message asked = next(provided, Event.EventType.REQUEST).get(0);
        assertEquals("QuoteRequest", asked.messageType().toString());
        assertEquals("IBM", asked.getElementAsString("security"));
        assertEquals(2, asked.getElement("fields").numValues());
        assertEquals("ASK", asked.getElement("fields").getValueAsString(1));
        // Two answers to one request: first a partial with bid only, then the final one with ask.
        answer(provider, asked, "bid", 101.5, false);
        answer(provider, asked, "ask", 102.25, true);

        Message partial = next(queue, Event.EventType.PARTIAL_RESPONSE);
        assertEquals(cid, partial.correlationID());
        assertEquals(101.5, partial.getElementAsFloat64("bid"));
        // Each answer is its own message, so the partial one has no ask element.
        assertFalse(partial.hasElement("ask", true));
        Message last = next(queue, Event.EventType.RESPONSE);
        assertEquals(cid, last.correlationID());
        assertEquals("QuoteResponse", last.messageType().toString());
        assertEquals(102.25, last.asElement().getElement("ask").getValueAsFloat64());
        assertEquals("IBM", last.getElement("security").getValueAsString());

        // Without a queue the response reaches the session's handler, under the id sendRequest made.
        CorrelationID made = session.sendRequest(quoteRequest(session, "VOD"), null, "job3");
        answer(provider, next(provided, Event.EventType.REQUEST).get(0), "bid", 7.0, true);
        Message reply = next(received, Event.EventType.RESPONSE).get(0);
        // sendRequest wrapped "job3" in a CorrelationID, and the reply's id equals it by value.
        assertEquals(made, reply.correlationID());
        assertEquals("VOD", reply.getElementAsString("security"));
        assertEquals(7.0, reply.getElementAsFloat64("bid"));
    }

    @Test
    void aDuplicateIdIsRefusedUntilTheRequestIsCancelled() throws Exception {
        BlockingQueue<Event> provided = new LinkedBlockingQueue<Event>();
        assertTrue(provider(provided).registerService(QUOTES, null));
        Session session = consumer(new LinkedBlockingQueue<Event>());
        CorrelationID cid = new CorrelationID("held");
        // The provider never answers this request, so it stays open and its id stays in use.
        session.sendRequest(quoteRequest(session, "IBM"), cid);
        Message asked = next(provided, Event.EventType.REQUEST).get(0);

        // A new CorrelationID holding an equal string counts as the same id, so it is refused
        // while the first request is outstanding.
        assertThrows(DuplicateCorrelationIDException.class,
                () -> session.sendRequest(quoteRequest(session, "VOD"), new CorrelationID("held")));
        // Cancelling reaches the provider as a RequestFailure with category CANCELED, under the id
        // the provider saw, and it frees cid for reuse.
        session.cancel(cid);
        Message cancelled = next(provided, Event.EventType.REQUEST_STATUS).get(0);
        assertEquals("RequestFailure", cancelled.messageType().toString());
        assertEquals(asked.correlationID(), cancelled.correlationID());
        assertEquals("CANCELED", cancelled.getElement("reason").getElementAsString("category"));
        // The same id is accepted again now that its request is over.
        session.sendRequest(quoteRequest(session, "VOD"), cid);
        assertEquals("VOD", next(provided, Event.EventType.REQUEST).get(0).getElementAsString("security"));
    }

    @Test
    void registrationPriorityPicksTheProviderUntilItDeregisters() throws Exception {
        BlockingQueue<Event> lowEvents = new LinkedBlockingQueue<Event>();
        BlockingQueue<Event> highEvents = new LinkedBlockingQueue<Event>();
        ProviderSession low = provider(lowEvents);
        ProviderSession high = provider(highEvents);
        // The server has no such service, so registration returns false and the provider is also
        // sent a ServiceRegisterFailure.
        assertFalse(low.registerService("//test/nothing", null));
        assertEquals("ServiceRegisterFailure", next(lowEvents, Event.EventType.SERVICE_STATUS).get(0).messageType().toString());
        // low registers first at PRIORITY_LOW; high registers after it at PRIORITY_HIGH and should
        // win the routing.
        ServiceRegistrationOptions lowOptions = new ServiceRegistrationOptions();
        lowOptions.setServicePriority(ServiceRegistrationOptions.ServiceRegistrationPriority.PRIORITY_LOW);
        lowOptions.setGroupId("backup");
        assertTrue(low.registerService(QUOTES, null, lowOptions));
        ServiceRegistrationOptions highOptions = new ServiceRegistrationOptions();
        highOptions.setServicePriority(ServiceRegistrationOptions.ServiceRegistrationPriority.PRIORITY_HIGH);
        highOptions.addActiveSubServiceCodeRange(1, 10, 5);
        // registerServiceAsync returns at once. The outcome arrives later as a SERVICE_STATUS
        // message carrying the returned id.
        CorrelationID registration = high.registerServiceAsync(QUOTES, null, new CorrelationID("reg"), highOptions);
        Message registered = next(highEvents, Event.EventType.SERVICE_STATUS).get(0);
        assertEquals("ServiceRegistered", registered.messageType().toString());
        assertEquals(registration, registered.correlationID());

        BlockingQueue<Event> received = new LinkedBlockingQueue<Event>();
        Session session = consumer(received);
        // With both registered, the request reaches high, the higher priority.
        session.sendRequest(quoteRequest(session, "IBM"), new CorrelationID(1));
        assertEquals("IBM", next(highEvents, Event.EventType.REQUEST).get(0).getElementAsString("security"));
        // Range changes are accepted while high is registered; after deregistration the same call
        // throws IllegalStateException.
        high.activateSubServiceCodeRange(QUOTES, 20, 30, 1);
        high.deactivateSubServiceCodeRange(QUOTES, 20, 30);
        assertTrue(high.deregisterService(QUOTES));
        assertEquals("ServiceDeregistered", next(highEvents, Event.EventType.SERVICE_STATUS).get(0).messageType().toString());
        assertThrows(IllegalStateException.class, () -> high.activateSubServiceCodeRange(QUOTES, 20, 30, 1));
        // The pending request fails once the stand-in has taken the deregistration; then the next goes to low.
        assertEquals(new CorrelationID(1), next(received, Event.EventType.REQUEST_STATUS).get(0).correlationID());
        session.sendRequest(quoteRequest(session, "VOD"), new CorrelationID(2));
        assertEquals("VOD", next(lowEvents, Event.EventType.REQUEST).get(0).getElementAsString("security"));
    }

    @Test
    void topicsAreCreatedResolvedPublishedAndDeleted() throws Exception {
        BlockingQueue<Event> provided = new LinkedBlockingQueue<Event>();
        ProviderSession provider = provider(provided);
        assertTrue(provider.registerService(QUOTES, null));
        BlockingQueue<Event> received = new LinkedBlockingQueue<Event>();
        CorrelationID sub = new CorrelationID("sub");
        // Subscribing makes the server send the provider a TopicSubscribed message, which the
        // provider then uses to create the topic.
        subscribe(consumer(received), QUOTES + "/IBM", sub);

        Message subscribed = next(provided, Event.EventType.TOPIC_STATUS).get(0);
        assertEquals("TopicSubscribed", subscribed.messageType().toString());
        TopicList topics = new TopicList();
        CorrelationID created = new CorrelationID("ibm");
        // TopicList takes the TopicSubscribed message itself, and createTopics records a status
        // and result message for each correlation id.
        topics.add(subscribed, created);
        // The status is read right after the call, so createTopics has finished with each topic by
        // the time it returns.
        provider.createTopics(topics);
        assertEquals(TopicList.Status.CREATED, topics.status(created));
        assertEquals("//test/quotes/IBM", topics.message(created).getElementAsString("topic"));
        // getTopic turns the result message into a Topic. It is already active because a
        // subscriber is waiting, unlike a topic created by name with no subscriber.
        Topic topic = provider.getTopic(topics.message(created));
        assertTrue(topic.isActive());
        // resolve checks a topic name without creating it, and results are read by index in the
        // order they were added.
        ResolutionList resolutions = new ResolutionList();
        resolutions.add(QUOTES + "/VOD", new CorrelationID("vod"));
        provider.resolve(resolutions);
        assertEquals(ResolutionList.Status.RESOLVED, resolutions.statusAt(0));
        assertEquals("ResolutionSuccess", resolutions.messageAt(0).messageType().toString());

        // One publish event can hold several messages. Each appendMessage starts a message for a
        // topic, and the setElement calls after it fill that message.
        Event publish = provider.getService(QUOTES).createPublishEvent();
        EventFormatter f = new EventFormatter(publish);
        f.appendMessage("Quote", topic);
        f.setElement("bid", 1.5);
        f.setElement("ask", 2.5);
        f.appendMessage("Trade", topic);
        f.setElement("price", 2.0);
        f.setElement("size", 100L);
        // side is given as the string "ASK" and reads back as "ASK" at the subscriber.
        f.setElement("side", "ASK");
        // Both messages arrive in one SUBSCRIPTION_DATA event, in order, under the subscriber's
        // correlation id.
        provider.publish(publish);
        List<Message> data = next(received, Event.EventType.SUBSCRIPTION_DATA);
        assertEquals(sub, data.get(0).correlationID());
        assertEquals(2.5, data.get(0).getElementAsFloat64("ask"));
        assertEquals("Trade", data.get(1).messageType().toString());
        assertEquals(100L, data.get(1).getElementAsInt64("size"));
        assertEquals("ASK", data.get(1).getElementAsString("side"));

        // deleteTopic makes the Topic inactive at once. TopicDeleted may come after other
        // TOPIC_STATUS messages, so events are read until it appears.
        provider.deleteTopic(topic);
        assertFalse(topic.isActive());
        List<String> statuses = new ArrayList<String>();
        while (!statuses.contains("TopicDeleted")) {
            next(provided, Event.EventType.TOPIC_STATUS).forEach(m -> statuses.add(m.messageType().toString()));
        }
    }

    @Test
    void topicsCreatedByNameWaitForASubscriber() throws Exception {
        BlockingQueue<Event> provided = new LinkedBlockingQueue<Event>();
        ProviderSession provider = provider(provided);
        assertTrue(provider.registerService(QUOTES, null));
        TopicList topics = new TopicList();
        CorrelationID made = new CorrelationID("aaa");
        CorrelationID failed = new CorrelationID("none");
        // Topics can be created by name before anyone subscribes to them.
        topics.add(QUOTES + "/AAA", made);
        // The service does not exist, so this entry fails while the other succeeds: outcomes are
        // kept per entry.
        topics.add("//nosuch/svc/X", failed);
        provider.createTopics(topics);
        assertEquals(TopicList.Status.CREATED, topics.status(made));
        assertEquals("TopicCreated", topics.message(made).messageType().toString());
        assertEquals(TopicList.Status.FAILURE, topics.status(failed));
        assertEquals("TopicCreateFailure", topics.message(failed).messageType().toString());
        // The topic was created but is not active, since no one has subscribed yet.
        assertFalse(provider.getTopic(topics.message(made)).isActive());

        BlockingQueue<Event> received = new LinkedBlockingQueue<Event>();
        CorrelationID sub = new CorrelationID("sub");
        subscribe(consumer(received), QUOTES + "/AAA", sub);
        Message activated = null;
        // A TOPIC_STATUS event may hold several messages, so each event is scanned until
        // TopicActivated is found.
        while (activated == null) {
            for (Message m : next(provided, Event.EventType.TOPIC_STATUS)) {
                if (m.messageType().toString().equals("TopicActivated")) {
                    activated = m;
                }
            }
        }
        Event publish = provider.getService(QUOTES).createPublishEvent();
        EventFormatter f = new EventFormatter(publish);
        // getTopic also accepts the TopicActivated message, giving a Topic that can be published
        // to.
        f.appendMessage("Quote", provider.getTopic(activated));
        f.setElement("bid", 3.5);
        provider.publish(publish);
        Message data = next(received, Event.EventType.SUBSCRIPTION_DATA).get(0);
        assertEquals(sub, data.correlationID());
        assertEquals(3.5, data.getElementAsFloat64("bid"));
    }
}
