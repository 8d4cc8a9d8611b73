/*
 * Checks consumer subscriptions end to end against an in-process PlatformStandIn, which is started
 * once for the class; the port its start returns builds the options the tests share. startProvider
 * runs a ProviderSession that creates each topic a consumer subscribes to and publishes one Quote
 * with bid 2.5 when that topic is activated. It also records each full topic string in a shared
 * concurrent set. Consumer tests subscribe through a Session, then use await to poll the event
 * queue for one event type and message type, passing over the admin and session events they do not
 * check. Each test stops its sessions in finally, so later tests start without leftover providers.
 */
package com.zentaro.blpapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.zentaro.blpapi.impl.SubscriptionIterator;
import com.zentaro.blpapi.stub.PlatformStandIn;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 4: subscribe, resubscribe and unsubscribe against the stand-in, with a provider publishing on //test/quotes. */
class SubscriptionJobsTest {
    /**
     * Full topic string: the //test/quotes service followed by the /IBM path that
     * subscriptionString reports back.
     */
    private static final String TOPIC = "//test/quotes/IBM";
    private static PlatformStandIn standIn;
    private static SessionOptions options;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new PlatformStandIn();
        // standIn.start returns the port it listens on, and SessionJobsTest.optionsFor turns that
        // port into the options reused by startProvider and the tests.
        options = SessionJobsTest.optionsFor(standIn.start(0));
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    /** Waits for the next message of that type, skipping others; fails after 5 s. */
    static Message await(AbstractSession session, Event.EventType type, String messageType) throws Exception {
        // The deadline uses wall-clock time, and each nextEvent call blocks for up to 200 ms, so
        // the loop can run past 5 s by at most one poll. Non-matching messages in a polled event
        // are dropped, so a later await cannot find anything skipped here.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Event event = session.nextEvent(200);
            for (Message m : event) {
                // Both the event type and the message type must match, so a SubscriptionStarted
                // message inside an event of another type is skipped.
                if (event.eventType() == type && m.messageType().toString().equals(messageType)) {
                    return m;
                }
            }
        }
        // fail always throws; its generic return type lets the method end with a Message-typed
        // return.
        return fail("no " + type + " " + messageType);
    }

    /**
     * The provider's event handler adds to this set and the test thread reads it, so it is a
     * concurrent set. It is static and shared by every provider started in this class.
     */
    private static final Set<String> subscribedTopics = ConcurrentHashMap.newKeySet();

    /** A provider of //test/quotes that creates every subscribed topic, noted in subscribedTopics (emptied here), and publishes one Quote on it. */
    private static ProviderSession startProvider() throws Exception {
        // Cleared on each start, so a test sees only the topics subscribed since its own provider
        // began.
        subscribedTopics.clear();
        ProviderSession provider = new ProviderSession(options, (event, session) -> {
            for (Message m : event) {
                String type = m.messageType().toString();
                if (type.equals("TopicSubscribed")) {
                    // Records the full topic string, for example //test/quotes/IBM, which the
                    // default-service test compares.
                    subscribedTopics.add(m.getElementAsString("topic"));
                    TopicList topics = new TopicList();
                    topics.add(m, new CorrelationID());
                    // Creating the topic lets a TopicActivated message for it arrive later; the
                    // publishing is done in that branch.
                    session.createTopicsAsync(topics);
                } else if (type.equals("TopicActivated")) {
                    Event publish = session.getService("//test/quotes").createPublishEvent();
                    EventFormatter formatter = new EventFormatter(publish);
                    // getTopic maps the activation message back to the topic created above, so the
                    // Quote reaches that topic's subscribers.
                    formatter.appendMessage("Quote", session.getTopic(m));
                    formatter.setElement("bid", 2.5);
                    session.publish(publish);
                }
            }
        });
        assertTrue(provider.start());
        // The //test/quotes service is registered only after start succeeded. Without a registered
        // provider a subscription fails, as the last test shows.
        assertTrue(provider.registerService("//test/quotes", provider.createIdentity()));
        return provider;
    }

    @Test
    void subscribeReceivesDataThenResubscribeAndUnsubscribe() throws Exception {
        // The provider is started first, so the service is registered before the consumer
        // subscribes.
        ProviderSession provider = startProvider();
        Session session = new Session(options);
        try {
            assertTrue(session.start());
            // Correlation id 3 tags every status and data message of this subscription, and it is
            // the key for the status, string and iterator lookups below.
            CorrelationID id = new CorrelationID(3);
            SubscriptionList list = new SubscriptionList();
            list.add(TOPIC, id);
            session.subscribe(list);

            assertEquals(id, await(session, Event.EventType.SUBSCRIPTION_STATUS, "SubscriptionStarted").correlationID());
            Message quote = await(session, Event.EventType.SUBSCRIPTION_DATA, "Quote");
            assertEquals(id, quote.correlationID());
            assertEquals(2.5, quote.getElementAsFloat64("bid"));
            assertEquals(Session.SubscriptionStatus.Constants.RECEIVING_MESSAGES, session.subscriptionStatus(id));
            assertEquals("/IBM", session.subscriptionString(id)); // the path after the service, as Subscription2 keeps it
            SubscriptionIterator it = session.subscriptionIterator();
            assertTrue(it.isValid());
            assertEquals(id, it.correlationID());
            assertEquals("/IBM", it.subscriptionString());
            // next returns false because only one subscription exists.
            assertFalse(it.next());

            SubscriptionList again = new SubscriptionList();
            // Resubscribing under the same id replaces the topic options. A new
            // SubscriptionStarted follows, and the stored string gains ?fields=bid.
            again.add(TOPIC + "?fields=bid", id);
            session.resubscribe(again);
            assertEquals(id, await(session, Event.EventType.SUBSCRIPTION_STATUS, "SubscriptionStarted").correlationID());
            assertEquals("/IBM?fields=bid", session.subscriptionString(id));

            // Unsubscribe matches this subscription by correlation id, so the original list still
            // ends it even though its topic string predates the resubscribe.
            session.unsubscribe(list);
            Message ended = await(session, Event.EventType.SUBSCRIPTION_STATUS, "SubscriptionTerminated");
            assertEquals(id, ended.correlationID());
            assertEquals("CANCELED", ended.getElement("reason").getElementAsString("category"));
            assertThrows(NotFoundException.class, () -> session.subscriptionStatus(id)); // a cancelled id is forgotten
            // The iterator is invalid once the only subscription is gone.
            assertFalse(session.subscriptionIterator().isValid());
        } finally {
            session.stop();
            provider.stop();
        }
    }

    @Test
    void shortTopicsTakeTheDefaultServiceAndPrefix() throws Exception {
        ProviderSession provider = startProvider();
        // These options are new and copy only the shared port, so the default service and prefix
        // set below do not leak into the shared options.
        SessionOptions o = SessionJobsTest.optionsFor(options.getServerPort());
        o.setDefaultSubscriptionService("//test/quotes");
        // With an empty prefix, both IBM and /ORCL become //test/quotes/ plus the name. The
        // default service is prepended and a leading slash is not doubled, as the subscribedTopics
        // check confirms.
        o.setDefaultTopicPrefix("");
        Session session = new Session(o);
        try {
            assertTrue(session.start());
            SubscriptionList list = new SubscriptionList();
            list.add("IBM", new CorrelationID("ibm"));
            list.add("/ORCL", new CorrelationID("orcl"));
            session.subscribe(list);
            Set<CorrelationID> quoted = new HashSet<>();
            // Quotes can arrive in either order, so ids are collected until both have been seen;
            // if one is missing, await fails after 5 s.
            while (quoted.size() < 2) {
                Message quote = await(session, Event.EventType.SUBSCRIPTION_DATA, "Quote");
                assertEquals(2.5, quote.getElementAsFloat64("bid"));
                quoted.add(quote.correlationID());
            }
            assertEquals(Set.of(new CorrelationID("ibm"), new CorrelationID("orcl")), quoted);
            // The provider side saw the fully expanded topic strings.
            assertEquals(Set.of("//test/quotes/IBM", "//test/quotes/ORCL"), subscribedTopics);
        } finally {
            session.stop();
            provider.stop();
        }
    }

    @Test
    void subscriptionToAServiceNobodyProvidesFails() throws Exception {
        // No provider is started here, so nothing serves //test/quotes; the earlier tests stop
        // their providers in finally.
        Session session = new Session(options);
        try {
            assertTrue(session.start());
            CorrelationID id = new CorrelationID(4);
            SubscriptionList list = new SubscriptionList();
            list.add(TOPIC, id);
            session.subscribe(list);
            Message failure = await(session, Event.EventType.SUBSCRIPTION_STATUS, "SubscriptionFailure");
            assertEquals(id, failure.correlationID());
            assertTrue(failure.hasElement("reason"));
            // A failed subscription is not kept, so its id is unknown afterwards.
            assertThrows(NotFoundException.class, () -> session.subscriptionStatus(id));
        } finally {
            session.stop();
        }
    }
}
