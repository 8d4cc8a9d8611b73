/*
 * Holds one event's raw bytes together with its session, flag, sequence and connection, and hands
 * out readers over them. Each cursor and decoder gets its own duplicate of the buffer, so readers
 * share the bytes but keep separate positions and never move the stored buffer's position.
 * decode() feeds a fresh element decoder into a SubscriptionDataProcessor built from the same
 * session and flag.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Event;

import java.nio.ByteBuffer;

class BufferedEvent extends TypedEvent {
    private Connection3 context;
    private boolean valid = true;

    private TickIndex session;
    private boolean flag;
    private ByteBuffer buffer;
    private long sequence;

    public BufferedEvent(Event.EventType type, TickIndex session, boolean flag, final ByteBuffer buffer, long sequence, Connection3 context) {
        super(type);
        this.session = session;
        this.flag = flag;
        this.buffer = buffer;
        this.sequence = sequence;
        this.context = context;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    public Connection3 getContext() {
        return context;
    }

    @Override
    public Cursor createCursor() {
        // The sixth argument is true only when this event's type is ADMIN.
        return new SubscriptionDataIterator(false, buffer.duplicate(), context, session, flag, eventType()==Event.EventType.ADMIN, sequence);
    }

    public Cursor copyShared() {
        // Same as createCursor except the first argument is true.
        return new SubscriptionDataIterator(true, buffer.duplicate(), context, session, flag, eventType()==Event.EventType.ADMIN, sequence);
    }

    public ElementDecoder getDataStream() {
        return new ElementDecoder(new ByteBufferReader(buffer.duplicate()), true);
    }

    public SubscriptionDataProcessor decode() {
        SubscriptionDataProcessor p = new SubscriptionDataProcessor(session, flag);
        // The recordTicks result is checked only by the assert, so when assertions are disabled a
        // false result still returns the processor.
        boolean r = p.recordTicks(getDataStream(), context);
        assert r;
        return p;
    }
}
