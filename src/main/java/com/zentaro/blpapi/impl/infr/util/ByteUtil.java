package com.zentaro.blpapi.impl.infr.util;

import java.io.UnsupportedEncodingException;

public class ByteUtil {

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

    /** Big-endian two's complement value of b[from..to), sign-extended from b[from]. */
    public static long toLong(byte[] b, int from, int to) {
        long value = (from < to) ? b[from] : 0;
        for (int i = from + 1; i < to; ++i) {
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }
}
