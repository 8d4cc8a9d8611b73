/*
 * Maps the integer codes carried in messages to address kinds and back. value() returns the code
 * each constant was built with, and fromCode turns a decoded code into its constant.
 */
package com.zentaro.blpapi.impl;

public enum AddressType implements Request2 {

    UNKNOWN(0),
    LOCAL_IP(1),
    WTS_QUERYSESSIONINFORMATION(2),
    WF_QUERYSESSIONINFORMATION(3);

    AddressType(int code) {
        this.code = code;
    }

    public int value() {
        return code;
    }

    /**
     * This is the inverse of value(). For example, fromCode(2) gives WTS_QUERYSESSIONINFORMATION,
     * while any code outside 0 to 3 throws instead of falling back to UNKNOWN.
     */
    public static AddressType fromCode(int code) {
        switch (code) {
            case 0:
                return AddressType.UNKNOWN;
            case 1:
                return AddressType.LOCAL_IP;
            case 2:
                return AddressType.WTS_QUERYSESSIONINFORMATION;
            case 3:
                return AddressType.WF_QUERYSESSIONINFORMATION;
            default:
                throw new RuntimeException("Unknown address type: " + code);
        }
    }

    @Override
    public void reset() {
        // The constants are shared JVM-wide, so there is nothing to clear.
    }

    @Override
    public Object newInstance() {
        return AddressType.UNKNOWN;
    }

    private int code;
}
