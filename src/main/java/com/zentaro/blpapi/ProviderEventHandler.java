package com.zentaro.blpapi;

/**
 * Receives the events of a ProviderSession that was created with a handler.
 */
public interface ProviderEventHandler {

    public void processEvent(Event event, ProviderSession session);
}
