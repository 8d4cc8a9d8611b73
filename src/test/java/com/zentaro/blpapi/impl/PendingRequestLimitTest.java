/*
 * Drives PlatformConnection.sendRequest on a connection that has no outstanding slots, so every
 * request goes to the pending queue and none is written out. The callback only collects request
 * ids, so the test can check that queueing, overflow and cancelling never answer a request. The
 * steps must run in order: the first request fills the queue, the second overflows, forced
 * buffering still gets in, and cancelling the queued requests makes room to resend the refused
 * one.
 */
package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaro.blpapi.SessionOptions;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** PlatformConnection.sendRequest beyond the outstanding limit: queueing, overflow, forced buffering, cancel. */
class PendingRequestLimitTest {

    @Test
    void requestsBeyondTheOutstandingLimitQueueUpToThePendingLimit() throws Exception {
        // Ids of every request whose callback ran; the test ends by requiring it to be empty.
        List<AbstractRegistrar.RequestId> answered = new ArrayList<>();
        // Ignores status, message and buffer, so any callback at all shows up as an entry in the
        // list.
        PlatformProxy.ResponseCallback callback = (status, msg, buf, id) -> answered.add(id);
        // no outstanding slot at all, so nothing reaches the (absent) socket: every request queues
        PlatformConnection connection = new PlatformConnection(new Connection2.ConnectionOptions(),
                new Connection3.ConnectionListener(0), new TimerEventManager(), AuthenticationContext.CONSUMER,
                "t", SessionOptions.ClientMode.AUTO, 1, 0, (msg, buf, c) -> false, null, 1);

        // A fresh id is taken for each request; the refused one reuses its id later, once there is
        // room.
        AbstractRegistrar.RequestId first = AbstractRegistrar.RequestId.next();
        Message2 firstMsg = new Message2(1214, 7);
        connection.sendRequest(firstMsg, null, callback, first,
                Connection2.RegisterMode.REGISTER_REQUEST, Connection2.BufferingMode.NO_FORCE_BUFFERING);
        // The id object's value must equal what sendRequest wrote into the header, even though the
        // request was only queued.
        assertEquals(first.get(), firstMsg.getRequestId(), "request id stamped into the message");

        AbstractRegistrar.RequestId second = AbstractRegistrar.RequestId.next();
        // The first request already holds the queue's one place, so a plain request is refused
        // with an exception, not queued.
        assertThrows(QueueOverflowException.class, () -> connection.sendRequest(new Message2(1214, 7), null,
                callback, second, Connection2.RegisterMode.REGISTER_REQUEST,
                Connection2.BufferingMode.NO_FORCE_BUFFERING));
        // forced buffering is never refused
        AbstractRegistrar.RequestId forced = AbstractRegistrar.RequestId.next();
        // Same message and mode as the refused request; only FORCE_BUFFERING differs, and it is
        // accepted although the queue is full.
        connection.sendRequest(new Message2(1214, 7), null, callback, forced,
                Connection2.RegisterMode.REGISTER_REQUEST, Connection2.BufferingMode.FORCE_BUFFERING);

        // cancelling queued requests frees their places without anything being sent
        connection.connect(first);
        // Both queued requests are now cancelled, the forced one too, so its place counts against
        // the limit like any other.
        connection.connect(forced);
        // Reuses the id refused earlier; with the queue emptied, the call must not throw.
        connection.sendRequest(new Message2(1214, 7), null, callback, second,
                Connection2.RegisterMode.REGISTER_REQUEST, Connection2.BufferingMode.NO_FORCE_BUFFERING);
        // None of the steps above answered a request; the list's text is the failure message, so
        // it names any ids that were answered.
        assertTrue(answered.isEmpty(), answered.toString());
    }
}
