package com.zentaro.blpapi.impl;

import java.io.IOException;

/**
 * A fixed-layout wire structure (packet, header, message) read from and written to a byte stream.
 */
public interface Encodable2 {
    public void readFrom(ByteBufferReader reader) throws IOException;

    public void writeTo(DataWriter writer) throws IOException;
}
