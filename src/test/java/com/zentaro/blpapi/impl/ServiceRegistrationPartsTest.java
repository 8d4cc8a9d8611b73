/*
 * Checks ServiceManagerImpl's handling of registration part bits against services built from the
 * bundled download definition. Optional resolution ids and a publisher type are set on the
 * definition before it is parsed. The tests cover how part 1 expands, rejecting parts the service
 * lacks, comparing a new registration with the accumulated open one, and reserving service ids all
 * or nothing. The manager instance keeps the reserved ids and the open registration state across
 * the calls within a test.
 */
package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaro.blpapi.Element;
import java.io.IOException;
import org.junit.jupiter.api.Test;

/** ServiceManagerImpl's checks of the registration part bits against a parsed service. */
class ServiceRegistrationPartsTest {
    /**
     * All collaborators are null; these tests only call the manager's own checks and its
     * bookkeeping of ids.
     */
    private final ServiceManagerImpl manager = new ServiceManagerImpl(null, null, null, null, 0);

    /** The bundled download service (operation id 90) with optional extra ids and publisher type. */
    static ServiceImpl service(String name, Integer subscriberResolution, Integer publisherResolution,
                               String publisherType) throws IOException {
        // Each call decodes a fresh copy of the document, so the changes below never leak into
        // other services.
        ElementNode doc = ServiceDefinitionParserTest.document(ServiceDefinitionParserTest.DOWNLOAD);
        Element svc = ServiceDefinitionParserTest.service(doc);
        svc.setElement("name", name);
        if (subscriberResolution != null) svc.setElement("SubscriberResolutionServiceId", subscriberResolution.intValue());
        if (publisherResolution != null) svc.setElement("PublisherResolutionServiceId", publisherResolution.intValue());
        if (publisherType != null) {
            // Any publisherType argument sets the type to contribution and passes the argument on
            // as the subtype.
            svc.setElement("publisherType", "contribution");
            svc.setElement("publisherSubType", publisherType);
        }
        return new ServiceImpl(name, ServiceDefinitionParser.parseServiceDefinition(doc, null));
    }

    static ServiceRegistrationOptions parts(int parts) {
        ServiceRegistrationOptions options = new ServiceRegistrationOptions();
        options.setPartsToRegister(parts);
        // Every option set gets group g, so group checks match unless a test changes it.
        options.setGroupId("g");
        return options;
    }

    @Test
    void defaultPartExpandsToWhatTheServiceOffers() throws IOException {
        ServiceRegistrationOptions local = parts(1);
        assertTrue(manager.isValidRegistration(local, service("//t/local", 31, 32, null)));
        // Part 1 is replaced with what this local service offers: 4, plus 8 and 0x10 for its two
        // resolution ids, which is 28.
        assertEquals(4 | 8 | 0x10, local.getPartsToRegister());

        // resolution parts belong to local publishers only
        ServiceImpl pubSub = service("//t/contrib", 31, 32, "pub-sub");
        assertEquals(ServiceImpl.PublisherType.PubSubContributor, pubSub.getPublisherType());
        assertEquals(ServiceImpl.PublisherType.RequestResponseContributor,
                service("//t/rr", 31, 32, "request-response").getPublisherType());
        ServiceRegistrationOptions contributor = parts(1);
        assertTrue(manager.isValidRegistration(contributor, pubSub));
        // The contributor has the same two ids, but part 1 expands only to 4.
        assertEquals(4, contributor.getPartsToRegister());

        ServiceRegistrationOptions admin = parts(1);
        assertTrue(manager.isValidRegistration(admin, admin()));
        // The admin service expands to 2.
        assertEquals(2, admin.getPartsToRegister());
    }

    @Test
    void explicitPartsMustExistOnTheService() throws IOException {
        ServiceImpl plain = service("//t/plain", null, null, null);
        assertTrue(manager.isValidRegistration(parts(4), plain));
        // The plain service has no resolution ids, so 4|8 and 0x10 are refused, and 0 is refused
        // as well.
        for (int missing : new int[] { 4 | 8, 0x10, 0 }) assertFalse(manager.isValidRegistration(parts(missing), plain));
        assertFalse(manager.isValidRegistration(parts(4), admin()));
        // The admin service refuses both 4 and 2 when they are asked for explicitly.
        assertFalse(manager.isValidRegistration(parts(2), admin()));
    }

    static ServiceImpl admin() {
        return new ServiceImpl("//blp/admin", ServiceDefinitionResourceLoader.loadFromResource(ServiceDefinitionParserTest.ADMIN));
    }

    @Test
    void newRegistrationIsComparedWithTheOpenOne() throws IOException {
        ServiceImpl open = service("//t/open", 31, null, null);
        manager.applyRegistrationParts(open, parts(4));
        assertEquals(4, open.getState().getPartsToRegister());
        manager.applyRegistrationParts(open, parts(8));
        // Parts build up by OR: 4 and then 8 leave 12 in the service state.
        assertEquals(4 | 8, open.getState().getPartsToRegister());

        assertEquals(ServiceManagerImpl.RegistrationCheck.SUBSET, manager.compareRegistration(parts(4), open));
        assertEquals(ServiceManagerImpl.RegistrationCheck.DISJOINT, manager.compareRegistration(parts(2), open));
        // 4 lies within the open 12, 2 does not overlap it, and 2|4 overlaps only partly, which is
        // INVALID.
        assertEquals(ServiceManagerImpl.RegistrationCheck.INVALID, manager.compareRegistration(parts(2 | 4), open));
        ServiceRegistrationOptions withCodes = parts(8);
        withCodes.addSubServiceCode(1, 5, 0);
        // A subset of the parts that adds a sub-service code gets its own result.
        assertEquals(ServiceManagerImpl.RegistrationCheck.SUBSET_SUBSERVICE_CHANGE,
                manager.compareRegistration(withCodes, open));

        // publishing registrations must agree on group and priority
        manager.applyRegistrationParts(open, parts(2));
        ServiceRegistrationOptions other = parts(2);
        other.setGroupId("h");
        assertEquals(ServiceManagerImpl.RegistrationCheck.INVALID, manager.compareRegistration(other, open));
        other = parts(2);
        other.setServicePriority(3);
        assertEquals(ServiceManagerImpl.RegistrationCheck.INVALID, manager.compareRegistration(other, open));
        // The same part with matching group and priority is a SUBSET.
        assertEquals(ServiceManagerImpl.RegistrationCheck.SUBSET, manager.compareRegistration(parts(2), open));
    }

    @Test
    void serviceIdsAreReservedAllOrNothing() throws IOException {
        ServiceImpl first = service("//t/first", null, null, null);
        ServiceImpl second = service("//t/second", 31, 32, null);
        // Reserves operation id 90 for the first service.
        assertTrue(manager.reserveServiceIds(first, 4));
        // 90 is taken, so neither 31 nor 90 is recorded
        assertFalse(manager.reserveServiceIds(second, 8 | 4));
        // Succeeds without part 4; 31 and 32 become reserved for the second service.
        assertTrue(manager.reserveServiceIds(second, 8 | 0x10));
        // Fails because 31 is already reserved, even though its holder is this same service.
        assertFalse(manager.reserveServiceIds(second, 8));

        manager.releaseServiceIds(first, 4);
        // Releasing part 4 of the first service frees 90, so the second service can take it.
        assertTrue(manager.reserveServiceIds(second, 4));
        manager.releaseServiceIdsFor(second.getServiceName());
        // Releasing by name frees all of the second service's ids, so the first service can
        // reserve 4|2.
        assertTrue(manager.reserveServiceIds(first, 4 | 2));
    }
}
