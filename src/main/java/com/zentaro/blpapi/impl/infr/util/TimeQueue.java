/*
 * Orders arbitrary values by a non-negative long time so all entries due up to a given time can be
 * taken in one call. Each stored bucket is a non-empty doubly linked list of Handles with one
 * time, and every public operation on the tree runs under the queue's monitor. insert returns the
 * Handle for later remove and reports whether its time is now the earliest; extractUpTo detaches
 * the due buckets, links them into one list and hands it out through a HandleIterator that marks
 * each handle extracted.
 */
package com.zentaro.blpapi.impl.infr.util;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/* Items are kept in buckets keyed by their time, so that all items which
 * expire up until a certain time can be dequeued by extracting the lower
 * part of a tree.
 */
public class TimeQueue {

    // A bucket is sorted ascending by time
    static class Bucket {
        /**
         * tail is the oldest handle and head the newest; next points toward head, prev toward
         * tail.
         */
        Handle head, tail;

        public void append(Handle eh) throws IllegalArgumentException {
            if (null == eh) throw new IllegalArgumentException("Null timequeue handle");
            // The registered flag is what Bucket.remove and TimeQueue.remove check before
            // unlinking.
            eh.register();

            if (head == null) {
                tail = eh;
                head = eh;
            }
            else {
                // Appending A then B leaves tail A, head B, A.next = B and B.prev = A.
                head.next = eh;
                eh.prev   = head;
                eh.next   = null;
                head      = eh;
            }
        }

        // Splice the b bucket into this bucket (nulling the b bucket)
        public void splice(Bucket b) {
            // Links b's newest handle behind this bucket's oldest, so a walk from head along prev
            // covers this bucket and then b; both buckets must be non-empty, which holds for
            // buckets taken from the tree.
            tail.prev = b.head;
            b.head.next = tail;
            tail = b.tail;
            b.tail = null; b.head = null;
        }

        public Handle pollHead() {
            Handle eh = head;
            if (head != null) {
                assert(eh.isRegistered());
                // Head moves to the next older handle; emptying the bucket also clears tail.
                head = head.prev;
                if (null == head) {
                    tail = null;
                } else {
                    head.next = null;
                }
                eh.unregister();
            }

            return eh;
        }

        public Handle pollTail() {
            Handle eh = tail;
            if (tail != null) {
                assert(eh.isRegistered());
                tail = tail.next;
                if (null == tail) {
                    head = null;
                } else {
                    tail.prev = null;
                }
                eh.unregister();
            }

            return eh;
        }

        public void remove(final Handle eh) throws IllegalArgumentException {
            if (null == eh) throw new IllegalArgumentException("Null timequeue handle");
            // Ends go through the poll methods so head and tail stay correct; an interior handle
            // has both neighbours and is unlinked directly.
            if (eh == head) { pollHead(); }
            else if (eh == tail) { pollTail(); }
            else if (eh.isRegistered()) {
                eh.next.prev = eh.prev;
                eh.prev.next = eh.next;
                eh.unregister();
            }
            else throw new IllegalArgumentException("Invalid timequeue handle");
        }

        public boolean isEmpty() { return head == null; }
    }

    public static class Handle {
        private Handle prev, next;
        private boolean registered;
        private boolean extracted; // handed out by extractUpTo; guarded by the queue's monitor
        private long time;
        private Object value;

        Handle(long t, Object v) {
            time = t; value = v;
            registered = false;
            next = null; prev = null;
        }

        public Object getValue() { return value; }
        public long getTime() { return time; }

        /**
         * These lock the handle itself, not the queue.
         */
        public synchronized boolean isRegistered() { return registered; }
        public synchronized void register() { registered = true; }
        public synchronized void unregister() { next = null; prev = null; registered = false; }
    };

    /**
     * Walks a snapshot taken from head along prev, so removing a handle cannot cut the walk short.
     * For the result of extractUpTo this visits buckets in ascending time.
     */
    public class HandleIterator {
        private final java.util.ArrayList<Handle> handles = new java.util.ArrayList<Handle>();
        private int index = 0;
        public HandleIterator(Bucket b) {
            // Within one time this yields newest first, e.g. A then B inserted at the same time
            // come out B, A; the flags are set inside extractUpTo's synchronized block.
            for (Handle eh = (null != b ? b.head : null); eh != null; eh = eh.prev) {
                eh.extracted = true;
                handles.add(eh);
            }
        }

        public Handle next() {
            // Returns null once exhausted, matching hasNext being false.
            return index < handles.size() ? handles.get(index++) : null;
        }

        public boolean hasNext() { return index < handles.size(); }
    }

    public static class InsertResult {
        /**
         * Equal to the current earliest time counts as not earliest.
         */
        public boolean earliest;
        public Handle handle;

        public InsertResult(boolean b, Handle eh) { earliest = b;handle = eh; }
    }

    private TreeMap<Long,Bucket> buckets = new TreeMap<Long,Bucket>();

    /**
     * Removes and returns every bucket with key <= time. Example: buckets 5, 8 and 12 with time 8
     * return 5's handles, then 8's; 12 stays. Returned handles remain registered, so remove() can
     * still be called on them; it then only unregisters them.
     */
    public HandleIterator extractUpTo(long time) {
        synchronized (this) {
            Bucket b = null;
            Iterator<Map.Entry<Long,Bucket>> it = buckets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long,Bucket> kv = it.next();
                // Keys come ascending, so the first key above time ends the scan; if none are due,
                // b stays null and the iterator is empty.
                if (kv.getKey() > time) break;
                // The earliest due bucket becomes the list head and each later bucket is spliced
                // onto its tail side.
                if (b == null) { b = kv.getValue(); }
                else { b.splice(kv.getValue()); }
                it.remove();
            }
            return new HandleIterator(b);
        }
    }

    public void remove(Handle h) throws IllegalArgumentException {
        if (null == h) throw new IllegalArgumentException("Null time queue handle");
        if (!h.isRegistered()) throw new IllegalArgumentException("Invalid queue handle");

        synchronized (this) {
            // No bucket needs updating; the unregister call below still clears the flag and links.
            if (h.extracted) {
                // already out of the tree
            }
            else if (h.prev != null && h.next != null) {
                // Neighbours on both sides mean an interior handle, so the bucket's head, tail and
                // tree entry are unaffected.
                h.next.prev = h.prev;
                h.prev.next = h.next;
            }
            else {
                // Otherwise it is an end of its bucket; the bucket is found by the handle's time
                // and dropped once empty, keeping every stored bucket non-empty.
                Long key    = new Long(h.getTime());
                Bucket b = buckets.get(key);
                if (b != null) {
                    b.remove(h);
                    if (b.isEmpty()) {
                        buckets.remove(key);
                    }
                }
            }

            h.unregister();
        }
    }

    public InsertResult insert(final long time, Object value) throws IllegalArgumentException {
        // Negative times are refused because -1 is peekEarliestTime's empty-queue result.
        if (time < 0) throw new IllegalArgumentException("Invalid time specified: " + time);

        InsertResult r = null;
        synchronized (this) {
            long earliestTime = peekEarliestTime();
            // With earliest 100, inserting 50 gives true while 100 or 150 give false.
            boolean earliest = (earliestTime < 0 || time < earliestTime ? true: false);

            Handle handle = new Handle(time, value);
            Long key = new Long(time);
            Bucket b = buckets.get(key);
            if (null != b) { b.append(handle); }
            else {
                b = new Bucket();
                b.append(handle);
                buckets.put(key, b);
            }

            r = new InsertResult(earliest, handle);
        }

        return r;
    }

    public synchronized long getEarliestTime() { return peekEarliestTime(); }
    public synchronized boolean isEmpty() { return isEmptyUnlocked(); }

    private long peekEarliestTime() {
        if (buckets.size() > 0) {
            // TreeMap iterates keys ascending, so the first key is the smallest time.
            return buckets.keySet().iterator().next();
        }
        else { return -1; }
    }

    private boolean isEmptyUnlocked() {
        return buckets.size() == 0;
    }
}
