package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaro.blpapi.impl.TopicString.FullTopic;
import com.zentaro.blpapi.impl.TopicString.QualifiedTopic;
import com.zentaro.blpapi.impl.TopicString.TopicStrings;

import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * Topic string rules, and the ids a provider session's TopicRegistry hands out.
 */
class TopicRegistryTest {

    @Test
    void serviceNameAndPathRules() {
        assertEquals("//ns/svc", TopicStrings.serviceName(new FullTopic("//ns/svc/ticker/IBM?fields=BID")));
        assertEquals("//ns/svc", TopicStrings.serviceName(new FullTopic("//ns/svc?a/b")));
        for (String bad : new String[] {"/ns/svc", "//ns", "//ns/", "///svc", "//ns//x", "//ns?q/svc"}) {
            assertFalse(TopicStrings.isValidTopic(bad), bad);
            assertThrows(IllegalArgumentException.class, () -> TopicStrings.serviceName(new FullTopic(bad)));
        }
        assertTrue(TopicStrings.hasPath("//ns/svc/x"));
        assertFalse(TopicStrings.hasPath("//ns/svc/"));
        assertFalse(TopicStrings.hasPath("//ns/svc?x"));
        assertEquals("/ticker/IBM?q", TopicStrings.relativePath("//ns/svc/ticker/IBM?q"));
        assertEquals("IBM US Equity", TopicStrings.relativePath("IBM US Equity"));
        assertTrue(TopicStrings.isBlpTopic(new FullTopic("//BLP/mktdata/x")));
        assertFalse(TopicStrings.isBlpTopic(new FullTopic("//blpx/mktdata/x")));
    }

    @Test
    void subscriptionStringsAreCompleted() {
        assertEquals(new FullTopic("//ns/other/x"), TopicStrings.toFullTopic("//ns/other/x", "//ns/svc", "/ticker/"));
        assertEquals(new FullTopic("//ns/svc/cusip/1"), TopicStrings.toFullTopic("/cusip/1", "//ns/svc", "/ticker/"));
        assertEquals(new FullTopic("//ns/svc/ticker/IBM"), TopicStrings.toFullTopic("IBM", "//ns/svc", "/ticker/"));
        QualifiedTopic q = new QualifiedTopic("//ns/svc/x?y");
        assertEquals("//ns/svc/x", TopicStrings.toUtsTopicNoQuery(q).toString());
        assertEquals("//ns/svc/x?y", TopicStrings.toUtsTopic(q).toString());
    }

    private static TopicRegistry registry(ServiceImpl service) {
        return new TopicRegistry(ProviderSubscriptionTest.fake(ServiceManager.class, (proxy, method, args) ->
                method.getName().equals("findService") && service.name().equals(args[0]) ? service : null), 1);
    }

    private static TopicImpl create(TopicRegistry registry, String topic) {
        return registry.getOrCreateTopic(new FullTopic(topic),
                TopicStrings.toUtsTopicNoQuery(new QualifiedTopic(topic)));
    }

    @Test
    void idsAreUniqueAndNeverReused() {
        ServiceImpl service = UserHandleEntitlementTest.service();
        TopicRegistry registry = registry(service);

        TopicImpl a = create(registry, "//blp/schemadownload/a?x");
        assertSame(a, create(registry, "//blp/schemadownload/a?y"));
        TopicImpl control = create(registry, "//blp/schemadownload");
        assertNotEquals(a.getTopicId(), control.getTopicId());
        assertEquals(Set.of(a, control), new HashSet<TopicImpl>(registry.getTopicsForService(service)));

        registry.removeTopic(a.getTopicId());
        assertNull(registry.getTopic(a.getTopicId()));
        TopicImpl again = create(registry, "//blp/schemadownload/a");
        assertNotEquals(a.getTopicId(), again.getTopicId());
        assertNotEquals(control.getTopicId(), again.getTopicId());
        assertSame(again, registry.getTopic(again.getTopicId()));

        assertNull(create(registry, "not a topic"));
    }
}
