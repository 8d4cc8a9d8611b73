package com.zentaro.blpapi.impl;

import java.io.IOException;

/**
 * Writes one tick in the BER format (3): an entry header, then a one-byte MessageHeader (the
 * encoding code, not extended) followed by the BER value, padded to 4 bytes.
 */
public class BerElementEncoder {
    private E2Framing.E2MessageHeader header;
    private DataWriter payload;

    public BerElementEncoder() {
    }

    /** eventFlags is carried where the reader takes the client (event) id. */
    public void populate(int sourceId, int publisherId, int groupId, int eventFlags,
            PayloadEncoding encoding, E2Framing.E2ExtendedHeader extendedHeader, Request2 request)
            throws IOException {
        payload = new DataWriter();
        payload.writeByte(encoding.getCode() & 0x0F);
        MessageEncoder.encode(payload, request);
        header = new E2Framing.E2MessageHeader();
        header.populate(sourceId, publisherId, groupId, eventFlags, payload.size(), 3, extendedHeader);
    }

    public void writeTo(DataWriter out) throws IOException {
        header.writeTo(out);
        ElementEncoder.writePadded(out, payload);
    }
}
