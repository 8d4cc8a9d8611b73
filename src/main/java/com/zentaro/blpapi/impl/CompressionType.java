/*
 * Maps compression kinds to one-byte wire codes and back; fromInt returns UNKNOWN for any code
 * outside 0 to 2.
 */
package com.zentaro.blpapi.impl;

public enum CompressionType {
    UNKNOWN(-1), NONE(0), ZLIB(1), LZW(2);
    
    private byte code;
    
    CompressionType(int value) {
        code = (byte)value;
    }
    
    public byte getCode() {
        return code;
    }
    
    public static CompressionType fromInt(int n) {
        CompressionType a[] = {NONE, ZLIB, LZW};
        if (n>=0 && n<a.length) {
            return a[n];
        }
        return UNKNOWN;
    }
}
