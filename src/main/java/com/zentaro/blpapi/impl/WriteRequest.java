/*
 * Holds one pending write: the buffers to send, the callback to notify, and a done flag that
 * starts false.
 */
package com.zentaro.blpapi.impl;

import java.nio.ByteBuffer;

final class WriteRequest 
{
    public ByteBuffer[] buffers;
    public Connection.WriteCallback callback;
    public boolean done;
   
    public WriteRequest(ByteBuffer[] buffers, Connection.WriteCallback callback) {
        this.buffers = buffers;
        this.callback = callback;
    }
}
