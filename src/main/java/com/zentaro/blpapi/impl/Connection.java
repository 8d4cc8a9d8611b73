/*
 * Contract for an asynchronous byte connection: reads ask for a minimum byte count and deliver
 * through a ReadCallback, writes hand over buffer arrays and complete through a WriteCallback, and
 * a StateListener observes ConnectionState changes. The status classes use private constructors,
 * so only their listed constants ever exist and they can be compared with ==.
 */
package com.zentaro.blpapi.impl;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public interface Connection {

    public interface ReadCallback {
        /**
         * Byte counts that go with each read callback alongside the data buffer.
         */
        public static class ReadState {
            public int bytesRequested;
            public int bytesAvailable;
        }
        
        void onRead(ReadStatus status, ReadState readState, ByteBuffer data);
    }
    
    
    public interface WriteCallback {
        void onWriteComplete(Connection.WriteStatus status);
    }


    public interface StateListener {
        void onStateChange(ConnectionState state);
    };


    /**
     * Typesafe constants; toString returns the label, which is useful for logging.
     */
    public static class ReadStatus {
        public static final ReadStatus SUCCESS = new ReadStatus("SUCCESS");
        public static final ReadStatus TIMEOUT = new ReadStatus("TIMEOUT");
        public static final ReadStatus CLOSED = new ReadStatus("CLOSED");
        public static final ReadStatus DEADPEER = new ReadStatus("DEADPEER");
        public static final ReadStatus CANCELLED = new ReadStatus("CANCELLED");
        
        public String toString() {
            return label;
        }

        private ReadStatus(String label) {
            this.label = label;
        }

        private String label;
    };


    /**
     * Same pattern as ReadStatus, so callers compare results against these four instances by
     * identity.
     */
    public static class WriteStatus {
        public static final WriteStatus SUCCESS = new WriteStatus("SUCCESS");
        public static final WriteStatus CANCELLED = new WriteStatus("CANCELLED");
        public static final WriteStatus CLOSED = new WriteStatus("CLOSED");
        public static final WriteStatus WRITE_BUFFER_FULL = new WriteStatus("WRITE_BUFFER_FULL");
        
        public String toString() {
            return label;
        }

        private WriteStatus(String label) {
            this.label = label;
        }

        private String label;
    }
    
    
    public static enum ConnectionState {
        UNCONNECTED,
        PENDING,
        CONNECTED,
        CLOSED
    };
    
    
    public ReadStatus read(int minBytes,  ReadCallback callback);
    public ReadStatus readTimeout(int minBytes, long timeoutMillis, ReadCallback callback);
    public WriteStatus write(ByteBuffer buffers[], WriteCallback callback);
    /**
     * Same as write, plus a cap on how many bytes may be queued, passed in by the caller.
     */
    public WriteStatus writeWithQueueLimit(ByteBuffer buffers[], WriteCallback callback, int maxQueuedBytes);
    public void close();
    public InetSocketAddress getLocalAddress();
    public InetSocketAddress getRemoteAddress();
}
