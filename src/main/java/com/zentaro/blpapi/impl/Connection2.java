/*
 * Describes one connection to a server address: connect opens it, write sends a message split over
 * buffers, sendRequest sends one with a response callback and request id, and stop2 shuts it down.
 * ConnectionOptions is a plain settings holder for the server address, keep-alive switch and
 * intervals, inactivity retries and a send-queue byte limit.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Connection wrapper.
 *
 */
public interface Connection2 {

    /**
     * Mutable holder; each field stays at zero, false or null until set, and no setter checks its
     * value.
     */
    public static class ConnectionOptions {
        private boolean keepAliveEnabled;
        private SessionOptions.ServerAddress serverAddress;

        /**
         * No unit is fixed here; for comparison, AbstractSession takes its send and receive
         * intervals in seconds and its KeepAliveConfig values in milliseconds.
         */
        private int keepAliveSendInterval;
        private int keepAliveRecvInterval;

        private int keepAliveRequestInterval;
        private int keepAliveResponseTimeout;
        private int inactivityRetries;
        /**
         * Shares its name with the maxQueuedBytes argument of AbstractSession.writeMessage, which
         * passes that value to Connection.writeWithQueueLimit.
         */
        private int maxQueuedBytes;

        public SessionOptions.ServerAddress getServerAddress() {
            return serverAddress;
        }

        public void setServerAddress(SessionOptions.ServerAddress serverAddress) {
            this.serverAddress = serverAddress;
        }

        public void setInactivityRetries(int inactivityRetries) {
            this.inactivityRetries = inactivityRetries;
        }

        public void setKeepAliveRequestInterval(int keepAliveRequestInterval) {
            this.keepAliveRequestInterval = keepAliveRequestInterval;
        }

        public void setKeepAliveResponseTimeout(int keepAliveResponseTimeout) {
            this.keepAliveResponseTimeout = keepAliveResponseTimeout;
        }

        public void setKeepAliveSendInterval(int keepAliveSendInterval) {
            this.keepAliveSendInterval = keepAliveSendInterval;
        }

        public void setKeepAliveRecvInterval(int keepAliveRecvInterval) {
            this.keepAliveRecvInterval = keepAliveRecvInterval;
        }

        public void setMaxQueuedBytes(int maxQueuedBytes) {
            this.maxQueuedBytes = maxQueuedBytes;
        }

        public void setKeepAliveEnabled(boolean keepAliveEnabled) {
            this.keepAliveEnabled = keepAliveEnabled;
        }

        public int getInactivityRetries() {
            return inactivityRetries;
        }

        public int getKeepAliveRequestInterval() {
            return keepAliveRequestInterval;
        }

        public int getKeepAliveResponseTimeout() {
            return keepAliveResponseTimeout;
        }

        public int getKeepAliveSendInterval() {
            return keepAliveSendInterval;
        }

        public int getKeepAliveRecvInterval() {
            return keepAliveRecvInterval;
        }

        public int getMaxQueuedBytes() {
            return maxQueuedBytes;
        }

        public boolean isKeepAliveEnabled() {
            return keepAliveEnabled;
        }
    }

    /**
     * Specifies whether a sent request is registered on this connection
     * so that its response is listened for.
     */
    public enum RegisterMode {
        REGISTER_REQUEST,
        NO_REGISTER_REQUEST;
    }

    /**
     * Specifies the buffering mode for sending the message.
     */
    public enum BufferingMode {
        FORCE_BUFFERING,
        NO_FORCE_BUFFERING;
    }

    /**
     * Reports a failure to connect by throwing IOException.
     */
    void connect(AbstractRegistrar.RequestId tracer) throws IOException;

    Connection3 getTransport();

    InetSocketAddress getRemoteAddress();

    SessionOptions.ServerAddress getServerAddress();

    ConnectionParameters getConnectionParameters();

    boolean isConnected();

    Connection3.ConnectionListener getChannelState();

    InetSocketAddress getLocalAddress();

    /**
     * Sends a message whose body is split over several buffers, reporting failure as IOException
     * and registering no response callback.
     */
    void write(Message2 message, ByteBuffer[] msgPartitions) throws IOException;

    /**
     * Unlike write, this takes a callback for the response, a request id and both modes above, and
     * reports failure as RequestException.
     */
    void sendRequest(Message2 message, ByteBuffer[] msgPartitions, PlatformProxy.ResponseCallback userCallback, AbstractRegistrar.RequestId msgId,
            RegisterMode registerMode, BufferingMode useCache) throws RequestException;

    /**
     * Installs the handler for messages that arrive outside any registered request.
     */
    void setHandler(PlatformProxy.OutOfBandMsgCallback oobHandler);

    /**
     * The timeout here is in milliseconds (the connect timeout).
     */
    int processMessage(PlatformConnection.PlatformConnectionListener listener, int timeoutSeconds);

    /**
     * Returns an int status, in the same way as Stoppable.stop.
     */
    int stop2();
}
