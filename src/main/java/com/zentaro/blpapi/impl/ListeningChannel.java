/*
 * AbstractSession whose handleMessage hook passes each message, its read status and its raw bytes
 * to one listener set through setListener. All three constructors pass their arguments to the
 * matching superclass constructor and start with no listener.
 */
package com.zentaro.blpapi.impl;

import java.nio.ByteBuffer;

// Session that forwards each received message to a DataListener
public class ListeningChannel extends AbstractSession {

    public interface DataListener {
        public void onMessage(com.zentaro.blpapi.impl.Connection.ReadStatus status,
                Message2 message, ByteBuffer messageData);
    }
    
    /**
     * Null until setListener is called; messages handled while it is null are dropped.
     */
    private DataListener listener;

    public ListeningChannel(Connection channel,
            ConnectionParameters connectionParameters) {
        super(channel, connectionParameters);
        this.listener = null;
    }

    public ListeningChannel(Connection connection,
            EventManager eventManager, KeepAliveMode keepAliveMode,
            int sendIntervalSeconds,
            int recvIntervalSeconds,
            ConnectionParameters connectionParameters) 
    {
        super(connection, eventManager, keepAliveMode, sendIntervalSeconds, recvIntervalSeconds, connectionParameters);
        this.listener = null;
    }

    public ListeningChannel(Connection connection,
            EventManager eventManager, KeepAliveConfig keepAliveConfig,
            ConnectionParameters connectionParameters) {
        super(connection, eventManager, keepAliveConfig, connectionParameters);
        this.listener = null;
    }
    
    /**
     * Replacing the listener, or setting null, affects only messages handled after this call.
     */
    public void setListener(DataListener listener) 
    {
        this.listener = listener;
    }

    @Override
    protected void handleMessage(com.zentaro.blpapi.impl.Connection.ReadStatus status, Message2 message, ByteBuffer messageData) 
    {
        if (listener != null) {
            listener.onMessage(status, message, messageData);
        }
    }
}
