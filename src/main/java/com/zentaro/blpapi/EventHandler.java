package com.zentaro.blpapi;

/**
 * Receives the events of a Session that was created with a handler.
 */
public interface EventHandler {

    public void processEvent(Event event, Session session);
}
