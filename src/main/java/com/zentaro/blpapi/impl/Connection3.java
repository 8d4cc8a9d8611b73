package com.zentaro.blpapi.impl;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Handle of one connection attempt to one platform slot. Equality is identity, so the handle of an
 * earlier attempt never matches the current one. Handles order by slot index, then by creation.
 */
public final class Connection3 implements Comparable<Connection3> {

    /**
     * Identifies a platform slot by its index in the configured server list.
     */
    public static final class ConnectionListener {
        public final int index;

        public ConnectionListener(int index) {
            this.index = index;
        }

        public int id() {
            return index;
        }

        @Override
        public String toString() {
            return Integer.toString(index);
        }
    }

    private static final AtomicLong SERIAL = new AtomicLong();

    /**
     * Stands for the current primary connection; its index -1 is never a real slot.
     */
    private static final Connection3 DEFAULT = new Connection3(new ConnectionListener(-1));

    private final ConnectionListener listener;
    private final long serial;

    public Connection3(ConnectionListener listener) {
        this.listener = listener;
        this.serial = SERIAL.getAndIncrement();
    }

    public static Connection3 nullConnection() {
        return DEFAULT;
    }

    public static Connection3 getDefault() {
        return DEFAULT;
    }

    public ConnectionListener getListener() {
        return listener;
    }

    public ConnectionListener getChannel() {
        return listener;
    }

    /**
     * Creation serial, distinct for every handle.
     */
    public long getConnectionId() {
        return serial;
    }

    @Override
    public int compareTo(Connection3 other) {
        int c = Integer.compare(listener.index, other.listener.index);
        return c != 0 ? c : Long.compare(serial, other.serial);
    }

    @Override
    public String toString() {
        return "Connection[" + listener.index + ":" + serial + "]";
    }
}
