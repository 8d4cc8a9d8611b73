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
        public static final ClientMode AUTO = new ClientMode(0, "AUTO");
        public static final ClientMode DAPI = new ClientMode(1, "DAPI");

        private final int value;
        private final String label;

        private ClientMode(int value, String label) {
            this.value = value;
            this.label = label;
        }

        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private final SessionParameters params = new SessionParameters();

    public String getServerHost() {
        return params.getServerHost();
    }

    public void setServerHost(String serverHost) {
        params.setServerHost(serverHost);
    }

    public int getServerPort() {
        return params.getServerPort();
    }

    public void setServerPort(int serverPort) {
        params.setServerPort(serverPort);
    }

    public ServerAddress[] getServerAddresses() {
        return params.getServerAddresses();
    }

    public void setServerAddresses(ServerAddress[] serverAddresses) {
        params.setServerAddresses(serverAddresses);
    }

    public boolean isAutoRestartOnDisconnection() {
        return params.isAutoRestartOnDisconnection();
    }

    public void setAutoRestartOnDisconnection(boolean autoRestart) {
        params.setAutoRestartOnDisconnection(autoRestart);
    }

    public String authenticationOptions() {
        return params.authenticationOptions();
    }

    public void setAuthenticationOptions(String authenticationOptions) {
        params.setAuthenticationOptions(authenticationOptions);
    }

    public int getMaxEventQueueSize() {
        return params.getMaxEventQueueSize();
    }

    public void setMaxEventQueueSize(int maxEventQueueSize) {
        params.setMaxEventQueueSize(maxEventQueueSize);
    }

    public int getMaxEventQueueSizeBytes() {
        return params.getMaxEventQueueSizeBytes();
    }

    public void setMaxEventQueueSizeBytes(int bytes) {
        params.setMaxEventQueueSizeBytes(bytes);
    }

    public int getMaxPendingRequests() {
        return params.getMaxPendingRequests();
    }

    public void setMaxPendingRequests(int maxPendingRequests) {
        params.setMaxPendingRequests(maxPendingRequests);
    }

    public boolean isAllowMultipleCorrelatorsPerMsg() {
        return params.isAllowMultipleCorrelatorsPerMsg();
    }

    public void setAllowMultipleCorrelatorsPerMsg(boolean allow) {
        params.setAllowMultipleCorrelatorsPerMsg(allow);
    }

    public String[] getDefaultServices() {
        return params.getDefaultServices();
    }

    /**
     * @param list service names separated by ';'
     */
    public void setDefaultServices(String list) {
        params.setDefaultServices(list);
    }

    public String getDefaultSubscriptionService() {
        return params.getDefaultSubscriptionService();
    }

    public void setDefaultSubscriptionService(String serviceName) {
        params.setDefaultSubscriptionService(serviceName);
    }

    public String getDefaultTopicPrefix() {
        return params.getDefaultTopicPrefix();
    }

    public void setDefaultTopicPrefix(String prefix) {
        params.setDefaultTopicPrefix(prefix);
    }

    public float getSlowConsumerWarningHiWaterMark() {
        return params.getSlowConsumerWarningHiWaterMark();
    }

    public void setSlowConsumerWarningHiWaterMark(float hiWaterMark) {
        params.setSlowConsumerWarningHiWaterMark(hiWaterMark);
    }

    public float getSlowConsumerWarningLoWaterMark() {
        return params.getSlowConsumerWarningLoWaterMark();
    }

    public void setSlowConsumerWarningLoWaterMark(float loWaterMark) {
        params.setSlowConsumerWarningLoWaterMark(loWaterMark);
    }

    public ClientMode getClientMode() {
        return params.getClientMode();
    }

    public void setClientMode(ClientMode clientMode) {
        params.setClientMode(clientMode);
    }

    public int numStartAttempts() {
        return params.numStartAttempts();
    }

    public void setNumStartAttempts(int numStartAttempts) {
        params.setNumStartAttempts(numStartAttempts);
    }

    public int getConnectTimeout() {
        return params.getConnectTimeout();
    }

    public void setConnectTimeout(int connectTimeoutMillis) {
        params.setConnectTimeout(connectTimeoutMillis);
    }

    public boolean isKeepAliveEnabled() {
        return params.isKeepAliveEnabled();
    }

    public void setKeepAliveEnabled(boolean enabled) {
        params.setKeepAliveEnabled(enabled);
    }

    public int getKeepAliveRequestInterval() {
        return params.getKeepAliveRequestInterval();
    }

    public void setKeepAliveRequestInterval(int intervalMillis) {
        params.setKeepAliveRequestInterval(intervalMillis);
    }

    public int getKeepAliveResponseTimeout() {
        return params.getKeepAliveResponseTimeout();
    }

    public void setKeepAliveResponseTimeout(int timeoutMillis) {
        params.setKeepAliveResponseTimeout(timeoutMillis);
    }

    public boolean isRecordSubscriptionDataReceiveTimes() {
        return params.isRecordSubscriptionDataReceiveTimes();
    }

    public void setRecordSubscriptionDataReceiveTimes(boolean record) {
        params.setRecordSubscriptionDataReceiveTimes(record);
    }

    @Override
    public String toString() {
        return params.toString();
    }

    SessionParameters getParameters() {
        return params;
    }
}
