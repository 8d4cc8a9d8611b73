package com.zentaro.blpapi.impl;

import java.io.IOException;

/**
 * Entries of a service-status payload, each framed like an option: a 16-bit type (the status
 * type), a 16-bit word length, then data words whose first word is the service code.
 */
class OptionCodec {

    static class Reader {
        private final ByteBufferReader in;
        private int serviceCode;
        private int statusType;

        Reader(ByteBufferReader in) {
            this.in = in;
        }

        /** Reads the next entry; false at the end of the payload. */
        boolean next() throws IOException {
            if (in.available() < 4) {
                return false;
            }
            RawPacket entry = new RawPacket();
            entry.readFrom(in);
            byte[] data = entry.getData();
            if (data.length < 4) {
                throw new IOException("Service status entry without a service code");
            }
            statusType = entry.type();
            serviceCode = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16)
                    | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            return true;
        }

        int getServiceCode() {
            return serviceCode;
        }

        int getStatusType() {
            return statusType;
        }
    }
}
