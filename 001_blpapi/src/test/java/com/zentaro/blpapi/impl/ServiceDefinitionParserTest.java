package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Bundled and altered service definitions through the parser, the settings map and ServiceImpl. */
class ServiceDefinitionParserTest {
    static final String ADMIN = "blp.admin_1.0.5.7";
    static final String DOWNLOAD = "blp.schemadownload_1.0.0.0";

    static byte[] bytes(String resource) throws IOException {
        try (InputStream in = ServiceDefinitionResourceLoader.class.getResourceAsStream(resource)) {
            return in.readAllBytes();
        }
    }

    /** The bundled document decoded into a writable tree, so a test can alter it. */
    static ElementNode document(String resource) throws IOException {
        ElementNode root = (ElementNode) ElementFactory.create(ServiceDefinitionSchemas.getServiceDefinitionElement(), false);
        ResponseDecoder.decode(new ByteBufferReader(ByteBuffer.wrap(bytes(resource))), root);
        return root;
    }

    static ElementImpl service(ElementNode document) {
        return (ElementImpl) document.getElement("service").getValueAsElement(0);
    }

    @Test
    void bundledDownloadDefinitionGivesOperationWithItsServiceId() {
        ServiceSettingsMap settings = ServiceDefinitionResourceLoader.loadFromResource(DOWNLOAD);
        assertNotNull(settings);
        // service names are case-insensitive keys
        ServiceImpl service = new ServiceImpl("//BLP/SchemaDownload", settings);
        assertEquals("//blp/schemadownload", service.name());
        assertEquals(List.of(90), service.getAllServiceIds());
        // no defaultServiceId: the first operation's id stands in
        assertEquals(90, service.getServiceId());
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
        assertNull(admin.getEventDefinitionById(5));
        assertThrows(NotFoundException.class, () -> admin.getEventDefinition(8));
        assertEquals("AdminEvents", admin.getEventDefinition(0).name().toString());
        // the TopicStatusEvents type resolves its element definitions
        assertNotNull(topicStatus.typeDefinition().getElementDefinition(Name.getName("TopicSubscribed")));
    }

    @Test
    void schemaTypesKeepEnumeratorsIdsAndOccurrences() throws IOException {
        ElementNode doc = document(DOWNLOAD);
        Element schema = doc.getElement("schema");
        Element side = schema.getElement("enumerationType").appendElement();
        side.setElement("name", "Side");
        side.setElement("type", Schema.Datatype.INT32.intValue());
        side.setElement("description", "side");
        for (String name : new String[] { "BID", "ASK" }) {
            Element e = side.getElement("enumerator").appendElement();
            e.setElement("name", name);
            e.setElement("description", name);
            e.getElement("value").setChoice(Name.getName("Int32")).setValue(name.equals("BID") ? 1 : 2);
        }
        Element quote = schema.getElement("sequenceType").appendElement();
        quote.setElement("name", "Quote");
        quote.setElement("description", "quote");
        String[][] elements = { { "side", "Side", null, null }, { "px", "Float64", "7", "unbounded" } };
        for (String[] el : elements) {
            Element e = quote.getElement("element").appendElement();
            e.setElement("name", el[0]);
            e.setElement("type", el[1]);
            e.setElement("description", el[0]);
            if (el[2] != null) e.setElement("id", Integer.parseInt(el[2]));
            if (el[3] != null) e.setElement("maxOccurs", el[3]);
        }

        SessionContext types = ServiceDefinitionParser.parseServiceDefinition(doc, null).getSession();
        TypeDefinition quoteType = types.getTypeDefinition(Name.getName("Quote"));
        ElementDefinition sideDef = quoteType.getElementDefinition(Name.getName("side"));
        ElementDefinition pxDef = quoteType.getElementDefinition(Name.getName("px"));
        assertEquals(0, sideDef.getId());
        assertFalse(sideDef.isArray());
        assertEquals(7, pxDef.getId());
        assertTrue(pxDef.isArray());
        EnumTypeDefinitionImpl sides = sideDef.typeDefinition().getEnumTypeDefinition();
        assertEquals(2, sides.numConstants());
        assertEquals("ASK", sides.lookupConstant(2).name().toString());
        assertEquals(1, sides.getConstant("BID").getValueAsInt32());
    }

    @Test
    void brokenInputGivesNoDefinition() throws IOException {
        byte[] whole = bytes(DOWNLOAD);
        assertNull(ServiceDefinitionParser.parseServiceDefinition(
                new ByteBufferReader(ByteBuffer.wrap(Arrays.copyOf(whole, whole.length / 2)))));
        assertNull(ServiceDefinitionResourceLoader.loadFromResource("blp.missing_1.0"));
    }

    @Test
    void operationWithoutServiceIdNeedsTheSupplier() throws IOException {
        ElementNode doc = document(DOWNLOAD);
        ((ElementImpl) service(doc).getElement("operation").getValueAsElement(0)).getChildByName(Name.getName("serviceId")).reset2();
        assertNull(ServiceDefinitionParser.parseServiceDefinition(doc, null));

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
        service(doc).getChildByName(Name.getName("operation")).reset2();
        assertNull(ServiceDefinitionParser.parseServiceDefinition(doc, null));

        // a SubscriberResolutionServiceId alone is enough
        service(doc).setElement("SubscriberResolutionServiceId", 31);
        ServiceImpl service = new ServiceImpl("//blp/schemadownload", ServiceDefinitionParser.parseServiceDefinition(doc, null));
        assertEquals(31, service.getRecapEventId());
        assertFalse(service.hasServiceId());
    }
}
