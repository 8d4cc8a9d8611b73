/*
 * Starts one PlatformStandIn server for the class and checks Session against it. It covers the
 * order of session status messages on start, stop, failover and automatic restart, and opening
 * services and reading their schema. It also covers delivery through handlers, per-type handlers
 * on a shared EventDispatcher, nextEvent and EventQueue, and the Logging callback. Most tests read
 * with readUntil, which polls nextEvent and collects each message type name so a whole sequence
 * can be compared with a list. ProviderJobsTest uses optionsFor to reach its own server.
 */
package com.zentaro.blpapi;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaro.blpapi.stub.PlatformStandIn;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 1, 2, 8 and 9: start and stop, open a service and read its schema, event delivery, logging; against the stand-in. */
class SessionJobsTest {
    private static final String QUOTES = "//test/quotes";
    private static PlatformStandIn standIn;
    private static SessionOptions options;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new PlatformStandIn();
        options = optionsFor(standIn.start(0));
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    /**
     * Only host and port are set; every other option keeps its default.
     */
    static SessionOptions optionsFor(int port) {
        SessionOptions o = new SessionOptions();
        o.setServerHost("127.0.0.1");
        o.setServerPort(port);
        return o;
    }

    /** Reads with nextEvent up to the first message of type last and returns it, adding each type read to types; 5 s at most. */
    private static Message readUntil(Session session, String last, List<String> types) throws Exception {
        // The deadline bounds the whole search. Each nextEvent waits at most 200 ms, so the clock
        // is checked often.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            for (Message m : session.nextEvent(200)) {
                types.add(m.messageType().toString());
                // Name equality compares the message type with the wanted text.
                if (m.messageType().equals(Name.getName(last))) {
                    return m;
                }
            }
        }
        // The error lists every type that was read, which shows what came instead.
        throw new AssertionError("no " + last + " after " + types);
    }

    private static Message readUntil(Session session, String last) throws Exception {
        return readUntil(session, last, new ArrayList<>());
    }

    private static List<String> typesUntil(Session session, String last) throws Exception {
        List<String> types = new ArrayList<>();
        readUntil(session, last, types);
        return types;
    }

    /** A handler that records "EVENT_TYPE MessageType" of each message it is given. */
    private static EventHandler recorder(BlockingQueue<String> into) {
        // Records the event type and the message type together, so one assertion checks both.
        return (event, session) -> event.forEach(m -> into.add(event.eventType() + " " + m.messageType()));
    }

    private static String next(BlockingQueue<String> seen) throws InterruptedException {
        // Returns null after 5 s, which then fails the assertEquals that receives it.
        return seen.poll(5, TimeUnit.SECONDS);
    }

    private static Session started() throws Exception {
        Session session = new Session(options);
        assertTrue(session.start());
        // Reads past the start-up messages so the caller's first read sees what comes after them.
        readUntil(session, "SessionStarted");
        return session;
    }

    @Test
    void startAndStopReportTheSessionStatusInOrder() throws Exception {
        Session session = new Session(options);
        assertTrue(session.start());
        // Nothing comes between ConnectionUp and Started, and stop likewise reports ConnectionDown
        // and then Terminated.
        assertEquals(List.of("SessionConnectionUp", "SessionStarted"), typesUntil(session, "SessionStarted"));
        session.stop();
        assertEquals(List.of("SessionConnectionDown", "SessionTerminated"), typesUntil(session, "SessionTerminated"));
    }

    @Test
    void startFailsWhenNothingListens() throws Exception {
        int port;
        // Binds a free port and closes it at once, leaving a port with no listener.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Session session = new Session(optionsFor(port));
        // start returns false when no connection is made. The failure is still delivered as an
        // event, and it is the only one.
        assertFalse(session.start());
        List<String> types = new ArrayList<>();
        assertTrue(readUntil(session, "SessionStartupFailure", types).hasElement("reason"));
        assertEquals(List.of("SessionStartupFailure"), types);
        session.stop();
    }

    @Test
    void startFailsOverToTheNextAddressAndSettingsKeepTheirRanges() throws Exception {
        int free;
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        SessionOptions o = new SessionOptions();
        // The first address has no listener, so the session has to move on to the second, the
        // shared server.
        o.setServerAddresses(new SessionOptions.ServerAddress[] {
                new SessionOptions.ServerAddress("127.0.0.1", free),
                new SessionOptions.ServerAddress("127.0.0.1", options.getServerPort()) });
        // A zero connect timeout is out of range and refused.
        assertThrows(IllegalArgumentException.class, () -> o.setConnectTimeout(0));
        Session session = new Session(o);
        assertTrue(session.start());
        try {
            List<String> types = new ArrayList<>();
            String server = readUntil(session, "SessionConnectionUp", types).getElementAsString("server");
            assertTrue(server.endsWith(":" + options.getServerPort()), server);
            // The failed first address produces no message of its own before ConnectionUp.
            assertEquals(List.of("SessionConnectionUp"), types);
        } finally {
            session.stop();
        }
    }

    @Test
    void autoRestartReconnectsWhenThePlatformComesBack() throws Exception {
        PlatformStandIn own = new PlatformStandIn();
        // A server of its own, so stopping it leaves the shared server running for other tests.
        int port = own.start(0);
        SessionOptions o = optionsFor(port);
        o.setAutoRestartOnDisconnection(true);
        o.setNumStartAttempts(5);
        Session session = new Session(o);
        try {
            assertTrue(session.start());
            readUntil(session, "SessionStarted");
            own.stop();
            assertEquals(List.of("SessionConnectionDown"), typesUntil(session, "SessionConnectionDown"));
            // Restarted on the same port, so the session's address is still valid.
            own.start(port);
            // Auto restart brings the connection back without ending the session.
            assertFalse(typesUntil(session, "SessionConnectionUp").contains("SessionTerminated"));
        } finally {
            session.stop();
            own.stop();
        }
    }

    @Test
    void openServiceAnswersEachIdThenItsSchemaIsRead() throws Exception {
        Session session = new Session(options);
        // openServiceAsync is refused before the session has started.
        assertThrows(IllegalStateException.class, () -> session.openServiceAsync(QUOTES));
        assertTrue(session.start());
        try {
            assertNull(session.getService(QUOTES));
            assertTrue(session.openService(QUOTES));
            assertEquals(QUOTES, readUntil(session, "ServiceOpened").getElementAsString("serviceName"));
            CorrelationID bad = new CorrelationID("bad");
            // openServiceAsync returns the very id passed in.
            assertSame(bad, session.openServiceAsync("//test/none", bad));
            Message failure = readUntil(session, "ServiceOpenFailure");
            assertEquals(bad, failure.correlationID());
            assertEquals("//test/none", failure.getElementAsString("serviceName"));
            assertTrue(failure.hasElement("reason"));
            assertNull(session.getService("//test/none"));
            // Opening a missing service synchronously returns false instead of throwing.
            assertFalse(session.openService("//test/none"));
            // Without an id argument, openServiceAsync makes one and returns it. An open service
            // can be opened again, and ServiceOpened carries the new id.
            CorrelationID again = session.openServiceAsync(QUOTES);
            assertEquals(again, readUntil(session, "ServiceOpened").correlationID());

            Service service = session.getService(QUOTES);
            // The quotes schema has one operation, QuoteRequest, and two events, Quote and Trade.
            // Lookup by index and lookup by name give the same object.
            assertEquals(1, service.numOperations());
            assertEquals(Name.getName("QuoteRequest"), service.getOperation(0).name());
            assertSame(service.getOperation(0), service.getOperation("QuoteRequest"));
            assertThrows(NotFoundException.class, () -> service.getOperation("QuoteRequestNever"));
            assertEquals(2, service.numEventDefinitions());
            assertEquals(Name.getName("Quote"), service.getEventDefinition(0).name());
            SchemaTypeDefinition trade = service.getEventDefinition("Trade").typeDefinition();
            assertTrue(trade.hasElementDefinition(Name.getName("side")));
            assertFalse(trade.hasElementDefinition(Name.getName("bid")));

            StringWriter printed = new StringWriter();
            service.print(printed);
            // Line separators are turned into \n so the expected text matches on any platform.
            String text = printed.toString().replace(System.lineSeparator(), "\n");
            assertTrue(text.startsWith("Service //test/quotes\nOperations = {\n    Operation QuoteRequest {\n"
                    + "        QuoteRequest = QuoteRequest {\n            security = String\n"
                    + "            fields[] = String\n        }\n"), text);
            assertTrue(text.contains("\nEvents = {\n    Quote = Quote {\n        bid = Float64\n"), text);
            assertTrue(text.contains("        size = Int64\n        side = Side\n"), text);
        } finally {
            session.stop();
        }
    }

    @Test
    void handlersPerEventTypeRunInOrderOnASharedDispatcher() throws Exception {
        // Per-type handlers need a Session built with a default handler; a session built from
        // options alone refuses them.
        assertThrows(IllegalStateException.class,
                () -> new Session(options).setEventHandler((e, s) -> { }, Event.EventType.SESSION_STATUS));
        EventDispatcher dispatcher = new EventDispatcher(3);
        Session idle = new Session(options, (e, s) -> { }, dispatcher);
        // A session built with a handler has no queue for nextEvent to read.
        assertThrows(IllegalStateException.class, () -> idle.nextEvent(10));
        assertFalse(idle.start(), "a dispatcher that was not started cannot deliver");
        // The dispatcher is started only now; its start and stop both return 0 in this test.
        assertEquals(0, dispatcher.start());

        BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
        BlockingQueue<String> services = new LinkedBlockingQueue<>();
        BlockingQueue<String> others = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        Set<Thread> threads = ConcurrentHashMap.newKeySet();
        Session first = new Session(options, recorder(others), dispatcher);
        // SESSION_STATUS events for first go to this handler instead of the default one, and the
        // session passed in is first itself.
        first.setEventHandler((e, s) -> {
            threads.add(Thread.currentThread());
            assertSame(first, s);
            recorder(statuses).processEvent(e, s);
        }, Event.EventType.SESSION_STATUS);
        first.setEventHandler(recorder(services), Event.EventType.SERVICE_STATUS);
        Session other = new Session(options, recorder(second), dispatcher);
        // Both sessions share one dispatcher, yet each receives only its own events.
        assertTrue(first.startAsync());
        assertTrue(other.startAsync());
        assertEquals("SESSION_STATUS SessionConnectionUp", next(statuses));
        assertEquals("SESSION_STATUS SessionStarted", next(statuses));
        assertEquals("SESSION_STATUS SessionConnectionUp", next(second));
        assertEquals("SESSION_STATUS SessionStarted", next(second));
        first.openServiceAsync(QUOTES);
        assertEquals("SERVICE_STATUS ServiceOpened", next(services));
        first.stopAsync();
        other.stop();
        assertEquals("SESSION_STATUS SessionConnectionDown", next(statuses));
        assertEquals("SESSION_STATUS SessionTerminated", next(statuses));
        // Every event first received went to a per-type handler, none to the default one.
        assertEquals(List.of(), new ArrayList<>(others));
        // The handlers ran on the dispatcher's threads, never on the test thread.
        assertFalse(threads.contains(Thread.currentThread()));
        assertEquals(0, dispatcher.stop());
    }

    @Test
    void eventQueueDeliversItsOwnEventsAndPurgeDropsThem() throws Exception {
        Session session = started();
        try {
            assertTrue(session.openService(QUOTES));
            Request request = session.getService(QUOTES).createRequest("QuoteRequest");
            request.set("security", "IBM");
            EventQueue queue = new EventQueue();
            session.sendRequest(request, queue, new CorrelationID("first"));
            Event failed = queue.nextEvent(5000); // no provider: the request fails
            assertEquals(Event.EventType.REQUEST_STATUS, failed.eventType());
            Message failure = failed.iterator().next();
            assertEquals("RequestFailure", failure.messageType().toString());
            assertEquals(new CorrelationID("first"), failure.correlationID());
            // tryNextEvent returns null at once when the queue is empty, while nextEvent with a
            // timeout returns a TIMEOUT event rather than null.
            assertNull(queue.tryNextEvent());
            assertEquals(Event.EventType.TIMEOUT, queue.nextEvent(50).eventType());

            // The same Request object is sent again under two new ids, both answered into queue.
            session.sendRequest(request, queue, new CorrelationID("second"));
            session.sendRequest(request, queue, new CorrelationID("third"));
            // the stand-in answers in order: once the barrier's answer is in, both answers are queued
            EventQueue barrier = new EventQueue();
            session.sendRequest(request, barrier, new CorrelationID("barrier"));
            assertEquals(Event.EventType.REQUEST_STATUS, barrier.nextEvent(5000).eventType());
            // purge drops the two answers already queued, so nothing more arrives.
            queue.purge();
            assertNull(queue.tryNextEvent());
            assertEquals(Event.EventType.TIMEOUT, queue.nextEvent(100).eventType());
        } finally {
            session.stop();
        }
    }

    @Test
    void loggingCallbackReceivesTheLibrarysRecordsAtTheLevelAsked() throws Exception {
        List<Level> fine = Collections.synchronizedList(new ArrayList<>());
        List<Object[]> records = Collections.synchronizedList(new ArrayList<>());
        try {
            // The level given to registerCallback filters records: FINE passes, FINEST does not.
            Logging.registerCallback((tid, level, ts, logger, msg) -> fine.add(level), Level.FINE);
            Logging.logTestMessage(Level.FINE);
            Logging.logTestMessage(Level.FINEST);
            assertEquals(List.of(Level.FINE), new ArrayList<>(fine));
            // replaces the first callback; the loggers stay open at FINE, the callback takes INFO and up
            Logging.registerCallback((tid, level, ts, logger, msg) ->
                    records.add(new Object[] {tid, level, ts, logger, msg}), Level.INFO);
            Logging.logTestMessage(Level.FINE);
            Logging.logTestMessage(Level.WARNING);
            started().stop();
        } finally {
            Logging.deregisterCallback();
        }
        // After deregistering, this SEVERE record reaches neither callback.
        Logging.logTestMessage(Level.SEVERE);
        assertEquals(List.of(Level.FINE), fine);
        List<Object[]> copy = new ArrayList<>(records);
        // Every record the second callback received is INFO or above; on failure the message shows
        // the level and the text.
        copy.forEach(r -> assertTrue(((Level) r[1]).intValue() >= Level.INFO.intValue(), () -> r[1] + " " + r[4]));
        // Test records come under this logger name; the others come from the library's own work,
        // such as the session.
        List<Object[]> tests = copy.stream().filter(r -> "blpapi.Logging.logTestMessage".equals(r[3])).toList();
        assertEquals(1, tests.size(), "only the WARNING test record, neither FINE nor the one after deregistering");
        Object[] test = tests.get(0);
        // The record carries the id of the thread that logged it, which here is the test thread.
        assertEquals(Thread.currentThread().getId(), test[0]);
        assertEquals(Level.WARNING, test[1]);
        // The timestamp is a Datetime, and only its year is checked against the current one.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), ((Datetime) test[2]).year());
        assertTrue(((String) test[4]).contains("Client-initiated logging test at 'WARNING' level"), (String) test[4]);
        // Starting and stopping a session gave at least one record at INFO or above from a
        // blpapi.Session logger.
        assertTrue(copy.stream().anyMatch(r -> ((String) r[3]).startsWith("blpapi.Session")), "no record of the session");
    }
}
