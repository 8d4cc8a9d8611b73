package com.zentaro.blpapi;

/**
 * A topic created by a ProviderSession, to which events are published.
 */
public interface Topic {

    /**
     * @return true if the topic is active
     */
    public boolean isActive();
}
