/*
 * Checks how SchemaDownloader fetches a service definition. It sends a resolve request, then uses
 * a bundled or cached definition, or downloads the file in chunks and parses it. A fake registrar
 * stores each request together with the handler that should receive its reply. answer(i) delivers
 * an encoded response to handler i as if it came off the network, so a test controls exactly when
 * each reply arrives. The listener records the last outcome and how often it was called, so the
 * tests can check that each fetch finishes once. Downloaded definitions are stored in the
 * ServiceDefinitionManager singleton, where later fetches find them.
 */
package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Name;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** SchemaDownloader's resolve, cache, bundled and download flow over ServiceDefinitionDownloadHelper, with a fake registrar. */
class SchemaDownloadTest {

    /** Records what SchemaDownloader sends instead of sending it. */
    static final class Registrar extends AbstractRegistrar {
        /**
         * handlers and requests are filled by the same calls, so index i of one belongs to index i
         * of the other.
         */
        final List<MessageHandler> handlers = new ArrayList<>();
        final List<Request2> requests = new ArrayList<>();
        final List<CorrelationID> cancelled = new ArrayList<>();
        /**
         * Message types, recorded only by recordFailover.
         */
        final List<Integer> types = new ArrayList<>();

        public void handleFailover(MessageHandler h, UserHandleImpl u, Request2 request, CorrelationID c, ServiceImpl s,
                OperationImpl o, short type, int code, EntryListPacket a, EntryListPacket b, List<PacketHeader> l,
                Connection2.RegisterMode mode, FailoverResult st, long t) {
            // Every downloader request must use type 1214 and the schema service code; any other
            // value fails the test right here.
            assertEquals(1214, type);
            assertEquals(SchemaDownloader.SCHEMA_SERVICE_CODE, code);
            handlers.add(h);
            requests.add(request);
        }

        /**
         * Cancelled correlation ids reach the registrar through this listener and are collected
         * here.
         */
        public ResubscribeListener getFailoverState() { return (ids, f) -> cancelled.addAll(ids); }
        // not used by SchemaDownloader or SubscriptionManager2
        public void dispatch(UserHandleImpl u) { }
        public boolean isPending(int i) { return false; }
        public UserHandleImpl getRequest(int i) { return null; }
        public void setRetryLimit(int n) { }
        public void stop() { }
        public void requestFailover(MessageHandler h, UserHandleImpl u, Request2 r, CorrelationID c, ServiceImpl s,
                OperationImpl o, short m, int n, EntryListPacket a, EntryListPacket b, List<PacketHeader> l,
                Connection2.RegisterMode mode, FailoverResult st, long t) { }
        public void handleConnectionLost(MessageHandler h, UserHandleImpl u, Request2 r, CorrelationID c, short m,
                int n, EntryListPacket a, EntryListPacket b, List<PacketHeader> l, Connection2.RegisterMode mode,
                FailoverResult st, long t) { }
        /** The consumer SubscriptionManager2 sends through here. */
        public void recordFailover(MessageHandler h, UserHandleImpl u, Request2 r, CorrelationID c, ServiceImpl s,
                OperationImpl o, short type, int n, List<PacketHeader> l, Connection3 ch) {
            handlers.add(h);
            requests.add(r);
            types.add((int) type);
        }

        /**
         * Delivers a final response to the i-th handler. A handler can be answered more than once,
         * as the chunked download does with index 1.
         */
        void answer(int i, Request2 response) throws IOException {
            handlers.get(i).handle(PlatformProxy.ResponseStatus.FINAL_RESPONSE, new Message2(),
                    ProviderSubscriptionTest.encode(response));
        }
    }

    /** One listener outcome. */
    static final class Outcome implements ServiceDefinitionFetcher.Listener {
        /**
         * Holds only the values from the most recent completion; calls counts every completion.
         */
        Result result; ServiceSettingsMap settings; ServiceDefinitionId id; String name; int calls;

        public void onFetchComplete(Result r, ServiceSettingsMap s, ServiceDefinitionId i, String n) {
            result = r; settings = s; id = i; name = n; ++calls;
        }
    }

    /**
     * Builds an empty Response element from the bundled download definition and selects the given
     * choice.
     */
    static ChoiceElement2 response(String choice) {
        TypeDefinition type = ServiceDefinitionResourceLoader.loadFromResource(ServiceDefinitionParserTest.DOWNLOAD)
                .getSession().getTypeDefinition(Name.getName("Response"));
        ChoiceElement2 response = (ChoiceElement2) ElementFactory.create(new ElementDefinition(type), false);
        response.setChoice(Name.getName(choice));
        return response;
    }

    /**
     * A resolve response with one resolveInformation entry naming a definition object and its
     * version.
     */
    static ChoiceElement2 resolved(String name, String version) {
        ChoiceElement2 r = response("resolveResponse");
        Element info = r.getChoice().getElement("resolveInformation").appendElement();
        info.setElement("objectName", name);
        info.setElement("version", version);
        return r;
    }

    /**
     * One download response carrying a piece of the file, its chunk number and the total number of
     * chunks.
     */
    static ChoiceElement2 chunk(byte[] data, int number, int total) {
        ChoiceElement2 r = response("downloadResponse");
        Element fileData = r.getChoice().getElement("fileData");
        fileData.setElement("chunkNumber", number);
        fileData.setElement("chunkTotalNumber", total);
        fileData.setElement("data", data);
        return r;
    }

    private final Registrar registrar = new Registrar();

    private SchemaDownloader downloader() throws IOException {
        // A fresh helper per downloader, so counters the helper hands out start over in each test.
        return new SchemaDownloader(new ServiceDefinitionDownloadHelper(), registrar, 0);
    }

    @Test
    void bundledDefinitionIsUsedWithoutDownload() throws IOException {
        Outcome out = new Outcome();
        // The first request sent for any fetch is a resolve request naming the service asked for.
        downloader().fetch("//BLP/admin", 1, out);
        Element resolve = ((ChoiceElement2) registrar.requests.get(0)).getChoice();
        assertEquals("resolveRequest", resolve.name().toString());
        assertEquals("//BLP/admin", resolve.getElementAsString("name"));

        registrar.answer(0, resolved("blp.admin", "1.0.5.7"));
        // Resolved to a definition that is bundled, so no download request follows the resolve
        // request.
        assertEquals(1, registrar.requests.size());
        assertFalse(out.result.isError());
        assertEquals(new ServiceDefinitionId("blp.admin", "1.0.5.7"), out.id);
        // The bundled admin definition has 8 event definitions, the same count
        // ServiceDefinitionParserTest finds.
        assertEquals(8, new ServiceImpl(out.name, out.settings).numEventDefinitions());
    }

    @Test
    void unknownDefinitionIsDownloadedInChunksThenCached() throws IOException {
        byte[] file = ServiceDefinitionParserTest.bytes(ServiceDefinitionParserTest.DOWNLOAD);
        ServiceDefinitionId sid = new ServiceDefinitionId("test.chunked", "2.1");
        SchemaDownloader h = downloader();
        Outcome out = new Outcome();
        h.fetch("//blp/schemadownload", 7, out);
        // test.chunked 2.1 is neither bundled nor cached, so the downloader follows up with a
        // download request at index 1.
        registrar.answer(0, resolved("test.chunked", "2.1"));

        Element download = ((ChoiceElement2) registrar.requests.get(1)).getChoice();
        assertEquals("downloadRequest", download.name().toString());
        assertEquals("test.chunked", download.getElementAsString("objectName"));
        assertEquals("2.1", download.getElementAsString("targetVersion"));

        // The file is split into two chunks: bytes 0 to half-1, and half to the end.
        int half = file.length / 2;
        // a restarted transfer drops what came before chunk 0
        registrar.answer(1, chunk(new byte[] { 1, 2, 3 }, 0, 2));
        registrar.answer(1, chunk(Arrays.copyOf(file, half), 0, 2));
        // One of two chunks has arrived, so the listener has not been called yet.
        assertEquals(0, out.calls);
        registrar.answer(1, chunk(Arrays.copyOfRange(file, half, file.length), 1, 2));
        // The second chunk completes the file; it is parsed and the listener is called exactly
        // once.
        assertEquals(1, out.calls);
        assertFalse(out.result.isError(), String.valueOf(out.result));
        assertEquals(sid, out.id);
        ServiceImpl service = new ServiceImpl(out.name, out.settings);
        assertEquals(90, service.getOperationAt(0).getOperationId());
        // a downloaded service without defaultServiceId takes the helper's next counter value
        assertEquals(Integer.MIN_VALUE + 1, service.getServiceId());
        // The parsed settings are stored under the resolved id, and that same instance is
        // returned.
        assertSame(out.settings, ServiceDefinitionManager.getInstance().getDefinition(sid));

        // the same definition asked again comes from the cache
        Outcome again = new Outcome();
        h.fetch("//blp/schemadownload", 8, again);
        registrar.answer(2, resolved("test.chunked", "2.1"));
        // Three requests in all, resolve, download and resolve, so the second fetch downloaded
        // nothing.
        assertEquals(3, registrar.requests.size());
        assertSame(out.settings, again.settings);
    }

    @Test
    void refusalsAndMismatchesFailTheListener() throws IOException {
        SchemaDownloader h = downloader();
        Outcome refused = new Outcome();
        h.fetch("//blp/none", 1, refused);
        ChoiceElement2 error = response("errorResponse");
        error.getChoice().setElement("code", 42);
        error.getChoice().setElement("message", "no such service");
        // Code 42 and the message of the error response reach the listener, with no settings.
        registrar.answer(0, error);
        assertEquals(42, refused.result.getResultCode());
        assertEquals("no such service", refused.result.getDescription());
        assertNull(refused.settings);

        // the definition resolved does not hold the service asked for
        Outcome absent = new Outcome();
        h.fetch("//blp/other", 2, absent);
        // Resolves to the admin definition, which does not describe //blp/other, so the fetch
        // fails.
        registrar.answer(1, resolved("blp.admin", "1.0.5.7"));
        assertTrue(absent.result.isError());
        assertNull(absent.settings);

        Outcome empty = new Outcome();
        h.fetch("//blp/admin", 3, empty);
        // A resolve response with no resolveInformation entry also fails the fetch.
        registrar.answer(2, response("resolveResponse"));
        assertTrue(empty.result.isError());
    }

    @Test
    void cancelAnswersOnceAndIgnoresLateResponses() throws IOException {
        SchemaDownloader h = downloader();
        Outcome out = new Outcome();
        h.fetch("//blp/admin", 5, out);
        // Cancelled before any reply: the listener gets a CANCELED result, and one id goes to the
        // failover listener.
        h.cancel(5);
        assertEquals("CANCELED", out.result.getCategory());
        assertEquals(1, registrar.cancelled.size());
        // A reply that comes after the cancel is ignored, and so is a second cancel of the same
        // id.
        registrar.answer(0, resolved("blp.admin", "1.0.5.7"));
        h.cancel(5);
        assertEquals(1, out.calls);
    }
}
