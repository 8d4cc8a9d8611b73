/*
 * Contract for opening connections with a MessageHandler that receives each connection's status
 * and a ConnectionListener told when connections come up, go down, change primary or terminate;
 * stop3 ends it.
 */
package com.zentaro.blpapi.impl;

public interface ChannelManager {

    public static enum ConnectionEventType {
        CONNECTION_UP, CONNECTION_DOWN, CONNECTION_PRIMARY_CHANGED, CONNECTION_TERMINATED;
    }

    public static interface ConnectionListener {
        void onConnectionEvent(Connection3 connection, ConnectionEventType connectionType);
    }

    public static interface MessageHandler {
        int handle(PlatformProxy.PlatformStatus status, Connection3 s);
    }

    int open(MessageHandler handler, ConnectionListener listener);

    int stop3();
}
