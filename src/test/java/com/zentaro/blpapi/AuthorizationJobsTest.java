package com.zentaro.blpapi;

import static com.zentaro.blpapi.SubscriptionJobsTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaro.blpapi.stub.PlatformStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 5: tokens and authorization on //blp/apiauth against the stand-in (users.properties: uuid 1001 holds 1,2,3). */
class AuthorizationJobsTest {
    private static PlatformStandIn standIn;
    private static SessionOptions options;
    private static Session session;
    private static Service auth;
    private static Service quotes;

    @BeforeAll
    static void start() throws Exception {
        standIn = new PlatformStandIn();
        options = SessionJobsTest.optionsFor(standIn.start(0));
        // Token generation depends on these options; tokenGenerationNeedsAuthenticationOptions
        // shows that a session without them rejects generateToken.
        options.setAuthenticationOptions("AuthenticationType=OS_LOGON");
        session = new Session(options);
        assertTrue(session.start());
        // Both services must be opened before getService can return them.
        assertTrue(session.openService("//blp/apiauth"));
        assertTrue(session.openService("//test/quotes"));
        auth = session.getService("//blp/apiauth");
        quotes = session.getService("//test/quotes");
    }

    @AfterAll
    static void stop() throws Exception {
        session.stop();
        standIn.stop();
    }

    /** Sends an authorization request with one element set and waits for the named answer. */
    private static Message authorize(Identity identity, String element, Object value, CorrelationID id,
            Event.EventType type, String answer) throws Exception {
        Request request = auth.createAuthorizationRequest();
        // Strings go to set(String) and anything else is cast to Integer, so other value types
        // throw ClassCastException.
        if (value instanceof String) {
            request.set(element, (String) value);
        } else {
            request.set(element, (Integer) value);
        }
        // The request call returns the correlation id it was given.
        assertEquals(id, session.sendAuthorizationRequest(request, identity, id));
        // await matches on event type and message name; the correlation id is checked afterwards.
        Message m = await(session, type, answer);
        assertEquals(id, m.correlationID());
        return m;
    }

    @Test
    void generatedTokenAuthorizesTheIdentity() throws Exception {
        CorrelationID tokenId = new CorrelationID(1);
        assertEquals(tokenId, session.generateToken(tokenId));
        Message generated = await(session, Event.EventType.TOKEN_STATUS, "TokenGenerationSuccess");
        assertEquals(tokenId, generated.correlationID());
        String token = generated.getElementAsString("token");

        Identity identity = session.createIdentity();
        // A new identity starts unauthorized, with INVALID_SEAT.
        assertFalse(identity.isAuthorized(quotes));
        assertEquals(Identity.SeatType.INVALID_SEAT, identity.seatType());
        authorize(identity, "token", token, new CorrelationID(2), Event.EventType.RESPONSE, "AuthorizationSuccess");
        assertTrue(identity.isAuthorized(quotes));
        assertEquals(Identity.SeatType.BPS, identity.seatType());
    }

    @Test
    void uuidAuthorizationGrantsOnlyTheUsersEntitlements() throws Exception {
        Identity identity = session.createIdentity();
        authorize(identity, "uuid", 1001, new CorrelationID(3), Event.EventType.RESPONSE, "AuthorizationSuccess");
        // User 1001 holds 1, 2 and 3, so the subset {1, 3} passes.
        assertTrue(identity.hasEntitlements(new int[] {1, 3}, quotes));
        List<Integer> failed = new ArrayList<Integer>();
        // 2 is held but 4 and 5 are not, so the call is false and the failed list gets 4 and 5 in
        // request order.
        assertFalse(identity.hasEntitlements(new int[] {2, 4, 5}, quotes, failed));
        assertEquals(List.of(4, 5), failed);
    }

    @Test
    void refusedTokenFailsWhenItsCopiesAreAskedFor() throws Exception {
        Identity identity = session.createIdentity();
        // A refused token comes back as a REQUEST_STATUS RequestFailure, not as a RESPONSE.
        Message refused = authorize(identity, "token", "NOT-A-TOKEN", new CorrelationID(4),
                Event.EventType.REQUEST_STATUS, "RequestFailure");
        // endsWith is used because the description has text before "Unknown token".
        assertTrue(refused.getElement("reason").getElementAsString("description").endsWith("Unknown token"));
        assertFalse(identity.isAuthorized(quotes));
    }

    @Test
    void unknownUuidIsRefusedAndLeavesTheIdentityUnauthorized() throws Exception {
        Identity identity = session.createIdentity();
        // An unknown uuid is answered with a RESPONSE of AuthorizationFailure.
        Message refused = authorize(identity, "uuid", 9999, new CorrelationID(5),
                Event.EventType.RESPONSE, "AuthorizationFailure");
        assertEquals("NOT_AUTHORIZED", refused.getElement("reason").getElementAsString("category"));
        assertFalse(identity.isAuthorized(quotes));
        assertFalse(identity.hasEntitlements(new int[] {1}, quotes));
        assertEquals(Identity.SeatType.INVALID_SEAT, identity.seatType());
    }

    @Test
    void tokenGenerationNeedsAuthenticationOptions() throws Exception {
        // Same server port, but no authentication options are set.
        Session other = new Session(SessionJobsTest.optionsFor(options.getServerPort()));
        try {
            assertTrue(other.start());
            assertThrows(IllegalArgumentException.class, () -> other.generateToken(new CorrelationID(6)));
        } finally {
            other.stop();
        }
    }
}
