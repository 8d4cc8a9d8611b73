package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.net.SocketAddress;

public interface Connector 
{
    public interface ConnectCallback {
        void onConnectResult(ConnectStatus status, Connection connection);
    };
    
    
    /**
     * The constructor is private, so SUCCESS, FAILURE and TIMEOUT are the only instances.
     */
    public static class ConnectStatus {
        public static final ConnectStatus SUCCESS = new ConnectStatus("SUCCESS");
        public static final ConnectStatus FAILURE = new ConnectStatus("FAILURE");
        public static final ConnectStatus TIMEOUT = new ConnectStatus("TIMEOUT");
        
        public String toString() {
            return label;
        }

        private ConnectStatus(String label) {
            this.label = label;
        }

        private String label;
    };

    
    public void setEventManager(EventManager eventManager);
    /**
     * The third argument is the option handed to the new Connection; the last is the connect
     * timeout in milliseconds from now.
     */
    public boolean connect2(SocketAddress serverAddr, EventManager eventManager, int maxQueuedBytes, 
            ConnectCallback callback, long deadlineMillis) throws IOException;
}
