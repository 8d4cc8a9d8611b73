package com.zentaro.blpapi.impl;

/**
 * Builds the session that serves one connection, given that connection's parameters.
 */
public interface SessionFactory {
    public AbstractSession createSession(Connection connection, ConnectionParameters connectionParams);
}
