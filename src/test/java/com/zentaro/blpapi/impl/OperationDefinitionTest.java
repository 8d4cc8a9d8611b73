/*
 * Loads the schema-download service definition shared with ServiceDefinitionParserTest and checks
 * how parsing turns an operation's schema entries into OperationImpl properties. withSelections
 * can add a request selection, a response selection and the authorization flag to its first
 * operation. A provider response built with PermissionResponseEvent is encoded through
 * ProviderSubscriptionTest's helper and decoded by EventFactory the way a consumer sees it. The
 * tests then compare the message type, fields and correlation ID.
 */
package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Message;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import org.junit.jupiter.api.Test;

/**
 * The bundled schema-download definition, parsed into a SessionContext and OperationImpl, then a
 * provider response built with PermissionResponseEvent and read back as a TypedResponseEvent.
 */
class OperationDefinitionTest {
    private static final String SERVICE = "//blp/schemadownload";

    private static ElementNode definition() throws IOException {
        return ServiceDefinitionParserTest.document(ServiceDefinitionParserTest.DOWNLOAD);
    }

    /** The definition's one operation, given request/response selections and the auth flag. */
    private static ElementNode withSelections() throws IOException {
        ElementNode root = definition();
        // Edits the first operation in the tree that definition() just returned, before that tree
        // is parsed.
        ElementImpl op = (ElementImpl) ServiceDefinitionParserTest.service(root).getElement("operation").getValueAsElement(0);
        op.setElement("requestSelection", "downloadRequest");
        op.getElement("responseSelection").appendValue("errorResponse");
        op.setElement("isAuthorizationRequest", true);
        return root;
    }

    private static ServiceImpl service(ElementNode root) {
        return new ServiceImpl(SERVICE, ServiceDefinitionParser.parseServiceDefinition(root, null));
    }

    @Test
    void unknownTypeNamesAreRefused() throws IOException {
        SessionContext context = ServiceDefinitionParser.parseServiceDefinition(definition(), null).getSession();
        assertThrows(NotFoundException.class, () -> context.getTypeDefinition(Name.getName("NoSuchType")));
        ElementNode root = definition();
        ((ElementImpl) root.getElement("schema").getElement("sequenceType").getValueAsElement(0)
                .getElement("element").getValueAsElement(0)).setElement("type", "NoSuchType");
        assertThrows(IllegalStateException.class, () -> ServiceDefinitionParser.parseServiceDefinition(root, null));
    }

    @Test
    void operationFollowsItsSchemaFlags() throws IOException {
        // Without selections, the operation has no request override and no response definitions,
        // and its response element is named "Response". Adding the selections changes these.
        OperationImpl plain = service(definition()).getOperationAt(0);
        assertNull(plain.getRequestOverride());
        assertFalse(plain.hasResponseDefinitions());
        assertFalse(plain.isDeprecated());
        assertEquals(Name.getName("Response"), plain.getResponseElement().name());

        OperationImpl selected = service(withSelections()).getOperationAt(0);
        assertEquals(Name.getName("downloadRequest"), selected.getRequestOverride().name());
        assertTrue(selected.hasResponseDefinitions());
        assertTrue(selected.isDeprecated());
    }

    /** Encodes the response the way ResponseManager sends it and decodes it as the consumer does. */
    private static Message roundTrip(PermissionResponseEvent response, ServiceImpl service, CorrelationID cid)
            throws IOException {
        // The response root is cast to Request2 because the encoding helper takes that type.
        ByteBuffer payload = ProviderSubscriptionTest.encode((Request2) response.getResponse().getElementRoot());
        InternalEvent event = EventFactory.createEventWithInfo(Event.EventType.RESPONSE, cid, service,
                payload, response.getRequestOperation());
        // The event is valid only when its payload decodes, as the last test shows. Exactly one
        // message is expected from it.
        assertTrue(event.isValid());
        Iterator<Message> it = event.iterator();
        Message m = it.next();
        assertFalse(it.hasNext());
        return m;
    }

    @Test
    void selectedResponseAlternativeRoundTrips() throws IOException {
        // errorResponse can be selected because withSelections listed it as a response selection.
        // getChoiceElement then yields that alternative, whose code and message come back as
        // top-level fields of an errorResponse message.
        ServiceImpl service = service(withSelections());
        CorrelationID cid = new CorrelationID(5);
        PermissionResponseEvent response = new PermissionResponseEvent(cid, service);
        response.selectMessageType(Name.getName("errorResponse"));
        assertSame(service.getOperationAt(0), response.getRequestOperation());
        ElementImpl error = response.getResponse().getElementRoot().getChoiceElement();
        error.setElement("code", 7);
        error.setElement("message", "no such schema");

        Message m = roundTrip(response, service, cid);
        assertEquals(Name.getName("errorResponse"), m.messageType());
        assertEquals(7, m.getElementAsInt32("code"));
        assertEquals("no such schema", m.getElementAsString("message"));
        assertEquals(cid, m.correlationID());
    }

    @Test
    void withoutSelectionsTheWholeResponseIsTheMessage() throws IOException {
        // Without selections, errorResponse isn't a selectable message type, so the whole Response
        // is selected instead. errorResponse then travels as a nested choice inside it.
        ServiceImpl service = service(definition());
        CorrelationID cid = new CorrelationID(6);
        PermissionResponseEvent response = new PermissionResponseEvent(cid, service);
        assertThrows(NotFoundException.class, () -> response.selectMessageType(Name.getName("errorResponse")));
        response.selectMessageType(Name.getName("Response"));
        response.getResponse().getElementRoot().setChoice("errorResponse").setElement("code", 3);

        Message m = roundTrip(response, service, cid);
        assertEquals(Name.getName("Response"), m.messageType());
        assertEquals(3, m.getElement("errorResponse").getElementAsInt32("code"));
    }

    @Test
    void undecodablePayloadLeavesTheEventInvalid() throws IOException {
        // A three-byte payload that doesn't decode as the operation's response leaves the event
        // invalid rather than throwing.
        OperationImpl op = service(definition()).getOperationAt(0);
        InternalEvent event = EventFactory.createEventWithInfo(Event.EventType.RESPONSE, new CorrelationID(7),
                null, ByteBuffer.wrap(new byte[] {0x30, 0x05, 0x01}), op);
        assertFalse(event.isValid());
    }

}
