package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The correlation ids in use by a session, each with its user data. Every operation runs under one
 * reentrant lock, which lock/unlock expose so a caller can hold it across a find and a put.
 */
public class CorrelationRegistry {

    /**
     * A registered id and the user data stored with it.
     */
    public static class Entry {
        private final Object userData;

        Entry(Object userData) {
            this.userData = userData;
        }

        public Object userData() {
            return userData;
        }
    }

    private final HashMap<CorrelationID, Entry> entries = new HashMap<CorrelationID, Entry>();
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Returns 0 when the id was added, and -1 when it is already present; nothing changes then.
     */
    public int add(CorrelationID id, Object userData) {
        lock.lock();
        try {
            if (entries.containsKey(id)) {
                return -1;
            }
            entries.put(id, new Entry(userData));
            return 0;
        } finally {
            lock.unlock();
        }
    }

    public int register(CorrelationID id, Object userData) {
        return add(id, userData);
    }

    /**
     * Adds or replaces the entry without the duplicate check.
     */
    public void put(CorrelationID id, Object userData) {
        lock.lock();
        try {
            entries.put(id, new Entry(userData));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the entry of the id, or null; the entry stays registered.
     */
    public Object find(CorrelationID id) {
        lock.lock();
        try {
            return entries.get(id);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the id and returns its entry, or null when it was not registered.
     */
    public Entry remove(CorrelationID id) {
        lock.lock();
        try {
            return entries.remove(id);
        } finally {
            lock.unlock();
        }
    }

    public Entry unregister(CorrelationID id) {
        return remove(id);
    }

    public void discard(CorrelationID id) {
        remove(id);
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }
}
