package com.zentaro.blpapi.impl.infr.util;

import java.io.UnsupportedEncodingException;

class ByteUtil {

    public static byte[] toUtf8Bytes(String s) {
        byte[] utf8;
        try {
            utf8 = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            utf8 = null;
        }
        return utf8;
    }

    public static void writeInt(int value, byte[] buffer, int offset) {
        // set the big-endian (network byte order) value of value into buffer
        buffer[offset++] = (byte)(value >> 24);
        buffer[offset++] = (byte)(value >> 16);
        buffer[offset++] = (byte)(value >> 8);
        buffer[offset++] = (byte)(value);
    }
}
