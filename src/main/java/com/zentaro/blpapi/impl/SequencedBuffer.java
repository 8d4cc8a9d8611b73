package com.zentaro.blpapi.impl;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Entries keyed by ascending sequence numbers, oldest first, holding at most maxEntries. The
 * listener hears of each entry just before it leaves.
 */
public class SequencedBuffer<T> {

    public interface RemoveListener {
        public void onRemove(int seqNo);
    }

    private final int maxEntries;
    private final RemoveListener listener;
    private final LinkedHashMap<Integer, T> entries;
    private int firstSeqNo = -1;
    private int lastSeqNo = -1;

    /** name and ownerId only identify the buffer. */
    public SequencedBuffer(int maxEntries, RemoveListener listener, int initialCapacity,
            String name, int ownerId) {
        this.maxEntries = maxEntries;
        this.listener = listener;
        this.entries = new LinkedHashMap<Integer, T>(initialCapacity);
    }

    /**
     * Appends value. Then drops the oldest entry (never the one just added) when the buffer is
     * over maxEntries or evictOldest is set. A seqNo not above the last one clears the buffer
     * first.
     */
    public void add(int seqNo, T value, long timestamp, boolean evictOldest) {
        if (!entries.isEmpty() && seqNo <= lastSeqNo) {
            while (!entries.isEmpty()) {
                removeOldest();
            }
        }
        entries.put(seqNo, value);
        lastSeqNo = seqNo;
        if (entries.size() == 1) {
            firstSeqNo = seqNo;
        }
        if (entries.size() > 1 && (entries.size() > maxEntries || evictOldest)) {
            removeOldest();
        }
    }

    private void removeOldest() {
        Iterator<Integer> it = entries.keySet().iterator();
        int oldest = it.next();
        if (listener != null) {
            listener.onRemove(oldest);
        }
        entries.remove(oldest);
        if (entries.isEmpty()) {
            firstSeqNo = -1;
            lastSeqNo = -1;
        } else {
            firstSeqNo = entries.keySet().iterator().next();
        }
    }

    /** The entry with exactly this seqNo, or null. */
    public T get(int seqNo) {
        return entries.get(seqNo);
    }

    public int firstSeqNo() {
        return firstSeqNo;
    }

    public int lastSeqNo() {
        return lastSeqNo;
    }

    public int size() {
        return entries.size();
    }
}
