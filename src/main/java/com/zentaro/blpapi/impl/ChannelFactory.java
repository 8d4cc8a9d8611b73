package com.zentaro.blpapi.impl;

/**
 * Builds the session that serves one connection, given that connection's parameters.
 */
public interface ChannelFactory {
    public AbstractSession createSession(Connection connection, ConnectionParameters connectionParams);
}
