/*
 * Supplies the Connector that callers use to open connections.
 */
package com.zentaro.blpapi.impl;

public interface ConnectorProvider {
    public Connector getConnector();
}
