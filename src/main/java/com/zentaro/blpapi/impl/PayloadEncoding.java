/*
 * Maps payload encodings to one-byte wire codes; fromCode maps codes 0 to 4 to the constants in
 * order and returns UNKNOWN for anything else, including -1.
 */
package com.zentaro.blpapi.impl;

public enum PayloadEncoding {
    UNKNOWN(-1), STRUCT(0), XML(1), BER(2), API_SELF_DESCRIBING(3), MULTIPART(4);

    private byte code;

    PayloadEncoding(int value) {
        code = (byte)value;
    }

    public byte getCode() {
        return code;
    }

    public static PayloadEncoding fromCode(int code) {
        PayloadEncoding[] encodings = {STRUCT,XML,BER,API_SELF_DESCRIBING,MULTIPART};
        if (code>=0 && code<encodings.length) {
            return encodings[code];
        } else {
            return UNKNOWN;
        }
    }
}
