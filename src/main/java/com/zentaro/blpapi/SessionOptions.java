/*
 * Gathers session settings behind plain setters, each passing its argument unchanged to the one
 * SessionParameters made with this object; no setter checks or converts its value. getServerPort
 * is the only reader. getParameters gives package code that same instance, so a setter called
 * later still changes what it holds. ServerAddress and ClientMode are the small value types that
 * setServerAddresses and setClientMode take.
 */
package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.SessionParameters;

/**
 * The settings a Session or ProviderSession is created with. Every value is held by the
 * SessionParameters this object owns, which the session reads when it is created.
 */
public final class SessionOptions {

    /**
     * The host and port of one server to connect to.
     */
    public static class ServerAddress {
        /**
         * Host and port are mutable and unchecked: any string, including null, and any int are
         * stored as given.
         */
        private String host;
        private int port;

        public ServerAddress(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String host() {
            return host;
        }

        public int port() {
            return port;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setPort(int port) {
            this.port = port;
        }

        /**
         * Joins host and port with a colon, so host "alpha" and port 9000 give alpha:9000, and a
         * null host gives null:9000.
         */
        @Override
        public String toString() {
            return host + ":" + port;
        }
    }

    /**
     * How the session reaches the platform. AUTO starts a local bbcomm only when the server is
     * the loopback address on the default port; DAPI always starts it.
     */
    public static final class ClientMode {
        /**
         * The private constructor limits ClientMode to these two instances, so they can be
         * compared with ==.
         */
        public static final ClientMode AUTO = new ClientMode(0, "AUTO");
        public static final ClientMode DAPI = new ClientMode(1, "DAPI");

        private final int value;
        private final String label;

        private ClientMode(int value, String label) {
            this.value = value;
            this.label = label;
        }

        /**
         * Returns the number fixed at construction: 0 for AUTO, 1 for DAPI.
         */
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Final and created with the object, so every setter writes into this single instance for the
     * object's lifetime.
     */
    private final SessionParameters params = new SessionParameters();

    public void setServerHost(String serverHost) {
        params.setServerHost(serverHost);
    }

    /**
     * Reads the port back from params, so it shows the last setServerPort value, or whatever
     * SessionParameters held if that setter was never called.
     */
    public int getServerPort() {
        return params.getServerPort();
    }

    public void setServerPort(int serverPort) {
        params.setServerPort(serverPort);
    }

    public void setAuthenticationOptions(String authenticationOptions) {
        params.setAuthenticationOptions(authenticationOptions);
    }

    public void setServerAddresses(ServerAddress[] serverAddresses) {
        params.setServerAddresses(serverAddresses);
    }

    public void setAutoRestartOnDisconnection(boolean autoRestartOnDisconnection) {
        params.setAutoRestartOnDisconnection(autoRestartOnDisconnection);
    }

    public void setNumStartAttempts(int numStartAttempts) {
        params.setNumStartAttempts(numStartAttempts);
    }

    public void setConnectTimeout(int connectTimeout) {
        params.setConnectTimeout(connectTimeout);
    }

    public void setDefaultSubscriptionService(String defaultSubscriptionService) {
        params.setDefaultSubscriptionService(defaultSubscriptionService);
    }

    public void setDefaultTopicPrefix(String defaultTopicPrefix) {
        params.setDefaultTopicPrefix(defaultTopicPrefix);
    }

    public void setMaxEventQueueSize(int maxEventQueueSize) {
        params.setMaxEventQueueSize(maxEventQueueSize);
    }

    public void setMaxEventQueueSizeBytes(int maxEventQueueSizeBytes) {
        params.setMaxEventQueueSizeBytes(maxEventQueueSizeBytes);
    }

    public void setSlowConsumerWarningHiWaterMark(float slowConsumerWarningHiWaterMark) {
        params.setSlowConsumerWarningHiWaterMark(slowConsumerWarningHiWaterMark);
    }

    public void setSlowConsumerWarningLoWaterMark(float slowConsumerWarningLoWaterMark) {
        params.setSlowConsumerWarningLoWaterMark(slowConsumerWarningLoWaterMark);
    }

    public void setMaxPendingRequests(int maxPendingRequests) {
        params.setMaxPendingRequests(maxPendingRequests);
    }

    public void setAllowMultipleCorrelatorsPerMsg(boolean allowMultipleCorrelatorsPerMsg) {
        params.setAllowMultipleCorrelatorsPerMsg(allowMultipleCorrelatorsPerMsg);
    }

    /**
     * Takes one of the two ClientMode constants; a null argument is passed on like any other
     * value.
     */
    public void setClientMode(ClientMode clientMode) {
        params.setClientMode(clientMode);
    }

    public void setKeepAliveEnabled(boolean keepAliveEnabled) {
        params.setKeepAliveEnabled(keepAliveEnabled);
    }

    public void setKeepAliveRequestInterval(int keepAliveRequestInterval) {
        params.setKeepAliveRequestInterval(keepAliveRequestInterval);
    }

    public void setKeepAliveResponseTimeout(int keepAliveResponseTimeout) {
        params.setKeepAliveResponseTimeout(keepAliveResponseTimeout);
    }

    public void setRecordSubscriptionDataReceiveTimes(boolean recordSubscriptionDataReceiveTimes) {
        params.setRecordSubscriptionDataReceiveTimes(recordSubscriptionDataReceiveTimes);
    }

    /**
     * Package-private, and returns the params field itself rather than a copy, so a caller in this
     * package sees any later setter change.
     */
    SessionParameters getParameters() {
        return params;
    }
}
