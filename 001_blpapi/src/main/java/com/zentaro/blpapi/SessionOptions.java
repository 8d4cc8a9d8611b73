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

    public void setServerHost(String serverHost) {
        params.setServerHost(serverHost);
    }

    public int getServerPort() {
        return params.getServerPort();
    }

    public void setServerPort(int serverPort) {
        params.setServerPort(serverPort);
    }

    public void setAuthenticationOptions(String authenticationOptions) {
        params.setAuthenticationOptions(authenticationOptions);
    }

    SessionParameters getParameters() {
        return params;
    }
}
