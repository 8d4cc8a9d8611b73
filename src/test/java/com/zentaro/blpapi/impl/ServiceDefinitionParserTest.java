/*
 * Loads bundled service definitions, and edited copies of them, through ServiceDefinitionParser
 * and checks the ServiceImpl built from the result. A bundled file can be decoded into a writable
 * ElementNode, changed, and parsed again. This lets the tests remove or add service ids and see
 * whether the document is rejected. An optional supplier gives ids to operations that have none.
 */
package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Bundled and altered service definitions through the parser, the settings map and ServiceImpl. */
class ServiceDefinitionParserTest {
    /**
     * Names of bundled definition resources.
     */
    static final String ADMIN = "blp.admin_1.0.5.7";
    static final String DOWNLOAD = "blp.schemadownload_1.0.0.0";

    /**
     * Reads the whole resource, found relative to ServiceDefinitionResourceLoader's class.
     */
    static byte[] bytes(String resource) throws IOException {
        try (InputStream in = ServiceDefinitionResourceLoader.class.getResourceAsStream(resource)) {
            return in.readAllBytes();
        }
    }

    /** The bundled document decoded into a writable tree, so a test can alter it. */
    static ElementNode document(String resource) throws IOException {
        // Decodes the bundled bytes into a writable tree built from the service definition element
        // definition, so a test can change fields before parsing.
        ElementNode root = (ElementNode) ElementFactory.create(ServiceDefinitionSchemas.getServiceDefinitionElement(), false);
        ResponseDecoder.decode(new ByteBufferReader(ByteBuffer.wrap(bytes(resource))), root);
        return root;
    }

    static ElementImpl service(ElementNode document) {
        // The first element of the document's service array.
        return (ElementImpl) document.getElement("service").getValueAsElement(0);
    }

    @Test
    void bundledDownloadDefinitionGivesOperationWithItsServiceId() {
        ServiceSettingsMap settings = ServiceDefinitionResourceLoader.loadFromResource(DOWNLOAD);
        assertNotNull(settings);
        // service names are case-insensitive keys
        ServiceImpl service = new ServiceImpl("//BLP/SchemaDownload", settings);
        // The name is kept lower-cased.
        assertEquals("//blp/schemadownload", service.name());
        assertEquals(List.of(90), service.getAllServiceIds());
        // no defaultServiceId: the first operation's id stands in
        assertEquals(90, service.getServiceId());
        // The definition sets no publisherType, and the service reports LocalPublisher.
        assertEquals(ServiceImpl.PublisherType.LocalPublisher, service.getPublisherType());
    }

    @Test
    void bundledAdminDefinitionIndexesEventsByIdAndName() {
        ServiceImpl admin = new ServiceImpl("//blp/admin",
                ServiceDefinitionResourceLoader.loadServiceDefinition(new ServiceDefinitionId("blp.admin", "1.0.5.7")));
        assertEquals(8, admin.numEventDefinitions());
        ElementDefinition topicStatus = admin.getEventDefinitionById(13);
        assertSame(admin.getEventDefinition("TopicStatusEvents"), topicStatus);
        assertEquals(13, topicStatus.getId());
        // Looking up an id that does not exist gives null, while an index past the last of the 8
        // definitions throws NotFoundException.
        assertNull(admin.getEventDefinitionById(5));
        assertThrows(NotFoundException.class, () -> admin.getEventDefinition(8));
        assertEquals("AdminEvents", admin.getEventDefinition(0).name().toString());
        // the TopicStatusEvents type resolves its element definitions
        assertNotNull(topicStatus.typeDefinition().getElementDefinition(Name.getName("TopicSubscribed")));
    }

    /** On the types ElementModelTest parses, which also reads their enumerators and arrays. */
    @Test
    void elementIdsAreKeptOrTakeTheirPosition() {
        TypeDefinition quote = ElementModelTest.TYPES.getTypeDefinition(Name.getName("Quote"));
        // side and levels must report ids 9 and 70.
        assertEquals(9, quote.getElementDefinition(Name.getName("side")).getId());
        assertEquals(70, quote.getElementDefinition(Name.getName("levels")).getId());
        assertEquals(2, ElementModelTest.SIDE.numConstants());
    }

    @Test
    void brokenInputGivesNoDefinition() throws IOException {
        byte[] whole = bytes(DOWNLOAD);
        // A file cut off halfway parses to null instead of throwing.
        assertNull(ServiceDefinitionParser.parseServiceDefinition(
                new ByteBufferReader(ByteBuffer.wrap(Arrays.copyOf(whole, whole.length / 2)))));
        // A resource that does not exist also gives null.
        assertNull(ServiceDefinitionResourceLoader.loadFromResource("blp.missing_1.0"));
    }

    @Test
    void operationWithoutServiceIdNeedsTheSupplier() throws IOException {
        ElementNode doc = document(DOWNLOAD);
        ((ElementImpl) service(doc).getElement("operation").getValueAsElement(0)).getChildByName(Name.getName("serviceId")).reset2();
        // With no supplier, an operation without an id makes the whole document fail.
        assertNull(ServiceDefinitionParser.parseServiceDefinition(doc, null));

        // The supplier gives 77, which becomes both the operation id and the service id.
        ServiceSettingsMap settings = ServiceDefinitionParser.parseServiceDefinition(doc, () -> 77);
        ServiceImpl service = new ServiceImpl("//blp/schemadownload", settings);
        assertEquals(77, service.getOperationAt(0).getOperationId());
        assertEquals(77, service.getServiceId());

        // an explicit defaultServiceId wins over the supplier
        service(doc).setElement("defaultServiceId", 5L);
        assertEquals(5, new ServiceImpl("//blp/schemadownload",
                ServiceDefinitionParser.parseServiceDefinition(doc, () -> 77)).getServiceId());
    }

    @Test
    void serviceWithNothingToOfferRejectsTheDocument() throws IOException {
        ElementNode doc = document(DOWNLOAD);
        // Clears the operation array, which leaves the service with nothing to offer, so the parse
        // returns null.
        service(doc).getChildByName(Name.getName("operation")).reset2();
        assertNull(ServiceDefinitionParser.parseServiceDefinition(doc, null));

        // a SubscriberResolutionServiceId alone is enough
        service(doc).setElement("SubscriberResolutionServiceId", 31);
        ServiceImpl service = new ServiceImpl("//blp/schemadownload", ServiceDefinitionParser.parseServiceDefinition(doc, null));
        assertEquals(31, service.getSubscriberResolutionServiceId());
        // The resolution id is recorded, but hasServiceId stays false.
        assertFalse(service.hasServiceId());
    }
}
