/*
 * Declares what the controller uses to reach a fixed, indexed set of platform connections. It
 * covers starting and stopping the proxy, connecting or stopping one platform, naming the primary
 * connection that default sends use, sending requests and messages on a given or default
 * connection, and reading a connection's details and addresses. It also holds the option bean, the
 * status enums and the two callback types that carry responses and unsolicited messages back to
 * callers.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;
import com.zentaro.blpapi.impl.Connection2.BufferingMode;
import com.zentaro.blpapi.impl.Connection2.RegisterMode;
import com.zentaro.blpapi.impl.Connection3.ConnectionListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;

public interface PlatformProxy {

    /**
     * PROTOCOL_NOT_SELECTED is the starting value in PlatformProxyImpl. The controller replaces it
     * after the first accepted connection.
     */
    public enum ProtocolVersion {
        PROTOCOL_NOT_SELECTED,
        PROTOCOL_V2,
        PROTOCOL_V3
    }

    /**
     * Plain mutable holder with no checks. PlatformProxyImpl reads it once, in its constructor,
     * and passes the values to every connection it creates.
     */
    public static class PlatformOptions {
        private SessionOptions.ClientMode clientMode;
        private String requestHeaders;
        private AuthenticationContext connectionParams;
        private int keepAliveSendInterval;
        private int keepAliveRecvInterval;
        private int maxPendingRequests;
        private int maxOutstandingRequests;

        public SessionOptions.ClientMode getClientMode() {
            return clientMode;
        }

        public void setClientMode(SessionOptions.ClientMode clientMode) {
            this.clientMode = clientMode;
        }

        public String getRequestHeaders() {
            return requestHeaders;
        }

        public void setRequestHeaders(String requestHeaders) {
            this.requestHeaders = requestHeaders;
        }

        public AuthenticationContext getConnectionParams() {
            return connectionParams;
        }

        public void setConnectionParams(AuthenticationContext connectionParams) {
            this.connectionParams = connectionParams;
        }

        public int getKeepAliveSendInterval() {
            return keepAliveSendInterval;
        }

        public void setKeepAliveSendInterval(int keepAliveSendInterval) {
            this.keepAliveSendInterval = keepAliveSendInterval;
        }

        public int getKeepAliveRecvInterval() {
            return keepAliveRecvInterval;
        }

        public void setKeepAliveRecvInterval(int keepAliveRecvInterval) {
            this.keepAliveRecvInterval = keepAliveRecvInterval;
        }

        public int getMaxPendingRequests() {
            return maxPendingRequests;
        }

        public void setMaxPendingRequests(int maxPendingRequests) {
            this.maxPendingRequests = maxPendingRequests;
        }

        public int getMaxOutstandingRequests() {
            return maxOutstandingRequests;
        }

        public void setMaxOutstandingRequests(int maxOutstandingRequests) {
            this.maxOutstandingRequests = maxOutstandingRequests;
        }
    };


    /**
     * Reasons passed to the status handler and to failure handling. In the controller, only
     * SUCCESS can leave the status handler in place.
     */
    enum PlatformStatus {
        SUCCESS,
        STARTING_FAILURE,
        CONNECTION_FAILURE,
        CONNECTION_TIMEOUT,
        START_NEGOTIATION_FAILURE,
        NEGOTIATION_FAILURE,
        SESSION_TERMINATED,
        SESSION_IO_ERROR,
    }

    public enum ResponseStatus {
        FINAL_RESPONSE,
        PARTIAL_RESPONSE,
        TIMEOUT,
        IO_ERROR,
        ERROR_COMM,
        AUTH_FAILURE
    }

    /**
     * Receives each response for a request with its decoded message, its raw buffer and the
     * request id it answers.
     */
    public interface ResponseCallback {
        public boolean onResponse(ResponseStatus status,
                                 Message2 msg,
                                 ByteBuffer buf,
                                 AbstractRegistrar.RequestId id
                                 );
    }


    /**
     * Receives messages that are not tied to a request, along with the connection they arrived on.
     */
    public interface OutOfBandMsgCallback {
        boolean onOutOfBandMessage(
                Message2 msg,
                ByteBuffer buf,
                Connection3 connection);
    }

    void setOutOfBandCallback(OutOfBandMsgCallback callback);

    /**
     * In PlatformProxyImpl, start and stop return 0 when the started flag changes and 1002 when it
     * is already in that state.
     */
    int start();
    int stop();

    AbstractRegistrar.RequestId createCorrelationId();

    void sendRequest(AbstractRegistrar.RequestId id,
                     Message2 request,
                     ByteBuffer[] encodedBuffers,
                     UserHandleImpl userHandle,
                     ResponseCallback callback, 
                     RegisterMode regMode,
                     BufferingMode bufMode,
                     Connection3 connection) throws QueueOverflowException;

    void sendRequestForceBuffered(AbstractRegistrar.RequestId id,
                                  Message2 request,
                                  ByteBuffer[] encodedBuffers,
                                  UserHandleImpl userHandle,
                                  ResponseCallback callback,
                                  RegisterMode regMode,
                                  Connection3 connection);

    /**
     * Uses the null connection, which resolves to the current primary connection.
     */
    void sendOnDefaultConnection(AbstractRegistrar.RequestId id) throws IOException;

    void sendOnConnection(AbstractRegistrar.RequestId id, Connection3 connection) throws IOException;

    void sendMessage(Message2 msg, ByteBuffer[] encodedBuffer, Connection3 connection) throws IOException;

    /**
     * Returns one id per platform, in index order. The controller builds one slot per entry.
     */
    List<ConnectionListener> getPlatformIds();

    void setPrimaryConnection(Connection3 connection);

    /**
     * A return of 0 means the attempt was accepted, and its outcome then arrives at the handler as
     * events.
     */
    int connectPlatform(ConnectionListener id, PlatformConnection.PlatformConnectionListener handler, int timeout);

    void stopPlatform(ConnectionListener id);

    Connection3 getCurrentConnection(ConnectionListener id);

    ProtocolVersion getProtocolVersion();

    void setProtocolVersion(ProtocolVersion version);

    ConnectionParameters getConnectionDetails(Connection3 connection);

    SessionOptions.ServerAddress getServerAddress(Connection3 connection);

    InetSocketAddress getRemoteAddress(Connection3 connection);

    InetSocketAddress getLocalAddress2(Connection3 connection);

    int getPlatformCount();

    boolean isConnected(Connection3 connection);
}
