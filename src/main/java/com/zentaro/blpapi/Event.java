package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.Cursor;

import java.util.Iterator;

/**
 * A batch of Messages of one EventType, delivered by a session or an EventQueue. Each iteration
 * walks the messages from the first through a new cursor made by the subclass.
 */
public abstract class Event implements Iterable<Message> {

    /**
     * The kind of an event, which tells what its messages are about.
     */
    public enum EventType {
        ADMIN,
        SESSION_STATUS,
        SUBSCRIPTION_STATUS,
        REQUEST_STATUS,
        RESPONSE,
        PARTIAL_RESPONSE,
        SUBSCRIPTION_DATA,
        SERVICE_STATUS,
        TIMEOUT,
        AUTHORIZATION_STATUS,
        RESOLUTION_STATUS,
        TOPIC_STATUS,
        TOKEN_STATUS,
        REQUEST
    }

    public abstract EventType eventType();

    public abstract boolean isValid();

    /**
     * @return a new cursor positioned on the first message of this event, or null if it has none
     */
    protected abstract Cursor createCursor();

    public MessageIterator messageIterator() {
        return new MessageIterator(createCursor());
    }

    @Override
    public Iterator<Message> iterator() {
        return messageIterator();
    }
}
