package com.zentaro.blpapi.impl;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * FIFO of registered requests that wait for an outstanding slot on a PlatformConnection. User
 * threads add entries and the I/O side takes them, so every method is synchronized.
 */
final class PendingRequestQueue {

    /**
     * One waiting request: its id, the callback for its responses (may be null), and the message
     * and payload to send.
     */
    static final class Entry {
        public final AbstractRegistrar.RequestId requestId;
        public final PlatformProxy.ResponseCallback callback;
        public final Message2 message;
        public final ByteBuffer[] payload;

        Entry(AbstractRegistrar.RequestId requestId, PlatformProxy.ResponseCallback callback,
                Message2 message, ByteBuffer[] payload) {
            this.requestId = requestId;
            this.callback = callback;
            this.message = message;
            this.payload = payload;
        }
    }

    private final int maxPending;
    private final LinkedList<Entry> entries = new LinkedList<Entry>();

    PendingRequestQueue(int maxPending) {
        this.maxPending = maxPending;
    }

    /**
     * Appends the entry and returns 0. Returns non-zero without queueing when the queue is full,
     * unless force is set.
     */
    synchronized int add(Entry entry, boolean force) {
        if (!force && entries.size() >= maxPending) {
            return 1;
        }
        entries.addLast(entry);
        return 0;
    }

    /**
     * Removes the entry of that request; true if it was queued.
     */
    synchronized boolean remove(AbstractRegistrar.RequestId requestId) {
        Iterator<Entry> it = entries.iterator();
        while (it.hasNext()) {
            if (it.next().requestId.equals(requestId)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Removes and returns the oldest entry, or null when empty.
     */
    synchronized Entry poll() {
        return entries.pollFirst();
    }
}
