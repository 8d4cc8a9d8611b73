package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaro.blpapi.Identity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Entitlement checks of a user handle, and the identity it parses from its type-13 option.
 */
class UserHandleEntitlementTest {
    private static final int RESTRICTED = 0x8000000;

    private static ArrayList<Integer> ids(Integer... values) {
        return new ArrayList<Integer>(Arrays.asList(values));
    }

    /** Service 90 of the bundled schema-download definition. */
    static ServiceImpl service() {
        return new ServiceImpl("//blp/schemadownload",
                ServiceDefinitionResourceLoader.loadFromResource("blp.schemadownload_1.0.0.0"));
    }

    @Test
    void nothingPassesUntilAuthorized() {
        ServiceImpl service = service();
        UserHandleImpl handle = new UserHandleImpl(1);
        handle.setEntitlements(ids(90), ids(11), null, null);
        assertFalse(handle.isAuthorized(service));
        assertFalse(handle.hasEntitlements(new int[] {11}, service));
        handle.authorize();
        assertTrue(handle.isAuthorized(service));
        assertTrue(handle.hasEntitlements(new int[] {11}, service));
        handle.removeOptionAndDeauthorize(null);
        assertFalse(handle.hasEntitlements(new int[] {11}, service));
        assertThrows(IllegalArgumentException.class, () -> handle.isAuthorized(null));
    }

    @Test
    void onlyServiceIdsWithTheRestrictedBitMustBeListed() {
        UserHandleImpl handle = new UserHandleImpl(1);
        handle.authorize();
        handle.setEntitlements(ids(RESTRICTED | 5), ids(), null, null);
        assertTrue(handle.hasEntitlement(7));
        assertTrue(handle.hasEntitlement(RESTRICTED | 5));
        assertFalse(handle.hasEntitlement(RESTRICTED | 7));
    }

    @Test
    void failedEntitlementsAreCollected() {
        UserHandleImpl handle = new UserHandleImpl(1);
        handle.authorize();
        handle.setEntitlements(ids(RESTRICTED | 5), ids(11, 12), null, null);

        List<Integer> failed = new ArrayList<Integer>();
        assertFalse(handle.checkEntitlements(new int[] {11, 12}, RESTRICTED | 6, failed));
        assertEquals(Arrays.asList(11, 12), failed);

        handle.updateEntitlements(ids(RESTRICTED | 6), ids(13, 14), null, null);
        assertTrue(handle.checkEntitlements(new int[] {11, 13, 14}, RESTRICTED | 6, null));
        handle.setEntitlements(ids(RESTRICTED | 6), ids(13), null, null);
        assertFalse(handle.checkEntitlements(new int[] {11}, RESTRICTED | 6, null));
    }

    private static Message2 option(byte[] data) {
        Message2 m = new Message2();
        m.appendPacket(new RawPacket(13, data, data.length / 4));
        return m;
    }

    private static byte[] text(String s) {
        byte[] t = s.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(8 + t.length).putInt(t.length).putInt(0).put(t).array();
    }

    @Test
    void binaryIdentityPacksSeatGuidAndUuid() {
        UserHandleImpl handle = new UserHandleImpl(1);
        handle.addOption(null, option(ByteBuffer.allocate(8).putLong(0x4000000500000007L).array()));
        assertEquals("U=7,A=5,P=1", handle.getBpuid().toString());
        assertEquals(Identity.SeatType.NONBPS, handle.seatType());
        handle.clear();
        assertEquals(Identity.SeatType.INVALID_SEAT, handle.seatType());
    }

    @Test
    void textIdentityRules() {
        Bpuid bpuid = Bpuid.parse(new RawPacket(13, text("U=12,A=3,NU=bob,DA=host"), 0));
        assertEquals("U=12,A=3,P=0,NU=bob,DA=host", bpuid.toString());

        assertEquals(Bpuid.SeatType.NONBPS.toInt(),
                Bpuid.parse(new RawPacket(13, text("A=3,P=1"), 0)).getSeatTypeCode());
        assertNull(Bpuid.parse(new RawPacket(13, text("NU=bob"), 0)));
        assertNull(Bpuid.parse(new RawPacket(13, text("U=12,NU="), 0)));
        assertNull(Bpuid.parse(new RawPacket(13, text("X=1,U=12"), 0)));
        assertNull(Bpuid.parse(new RawPacket(13, text("U=x"), 0)));
    }
}
