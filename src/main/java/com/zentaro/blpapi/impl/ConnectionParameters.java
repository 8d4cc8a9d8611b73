/*
 * Holds what is needed to open one connection: an authentication context, protocol version, remote
 * and local socket addresses, a connect timeout and a multi-valued header map. The fields are
 * public and most also have setters.
 */
package com.zentaro.blpapi.impl;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ConnectionParameters {

    public AuthenticationContext authenticator;
    public ProtocolVersion protocolVersion;
    public SocketAddress remoteAddress;
    public SocketAddress localAddress;

    /**
     * Has no setter, so it is set only through the public field; defaults to 0.
     */
    public int connectTimeout;

    private Map<String, List<String>> headers = new HashMap<String, List<String>>();

    public ConnectionParameters() {
    }

    public AuthenticationContext getAuthenticator() {
        return authenticator;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Returns null rather than an empty iterator for a header never added; otherwise values come
     * back in the order addHeader added them.
     */
    public Iterator<String> getHeaderValues(String headerName) {
        if (!headers.containsKey(headerName)) {
            return null;
        }

        List<String> values = headers.get(headerName);
        assert values != null;

        return values.iterator();
    }

    public void setRemoteAddress(SocketAddress address) {
        remoteAddress = address;
    }

    public void setLocalAddress(SocketAddress address) {
        localAddress = address;
    }

    public void setAuthenticator(AuthenticationContext authenticator) {
        this.authenticator = authenticator;
    }

    /**
     * Appends rather than replaces, so repeated values are kept; names match case-sensitively as
     * plain HashMap keys.
     */
    public void addHeader(String header, String value) {
        List<String> values = headers.get(header);
        if (values == null) {
            values = new LinkedList<>();
            headers.put(header, values);
        }
        values.add(value);
    }

    public void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }
}
