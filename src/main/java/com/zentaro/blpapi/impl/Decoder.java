/*
 * Contract for codecs: list ids for a service, test an id against a service, derive an offset from
 * a Payload, and encode a Message2 with a sequence number.
 */
package com.zentaro.blpapi.impl;

import java.nio.ByteBuffer;
import java.util.List;

public interface Decoder
{

    List<Integer> getIds(ServiceImpl service);

    boolean matches(int id, ServiceImpl service);

    class Payload {
        public Message2 header;
        public ByteBuffer[] buffers;
        public UserHandleImpl listener;
        public int count;
    }

    int getOffset(Payload payload, ServiceImpl service);

    ByteBuffer[] encodeBuffers(Message2 msg, long sequenceNumber);

}
