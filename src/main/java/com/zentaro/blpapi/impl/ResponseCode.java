package com.zentaro.blpapi.impl;

/**
 * Result code of a status record. SUCCESS is 0 on the wire and is the only success value; every
 * other value is an error.
 */
public enum ResponseCode {
    SUCCESS(0),
    UNCLASSIFIED(1),
    TIMEOUT(2),
    BAD_TOPIC(3),
    NOT_AUTHORIZED(4);

    private final int value;

    ResponseCode(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * An unknown value decodes as UNCLASSIFIED.
     */
    public static ResponseCode fromInt(int value) {
        for (ResponseCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return UNCLASSIFIED;
    }
}
