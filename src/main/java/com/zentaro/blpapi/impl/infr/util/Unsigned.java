/*
 * Converts between Java's signed integer types and unsigned values, either widened into a larger
 * type or narrowed into a smaller type's bit pattern, and checks unsigned ranges, throwing on
 * out-of-range input.
 */
package com.zentaro.blpapi.impl.infr.util;

import java.math.BigInteger;

public class Unsigned
{
    private static final BigInteger ZERO = BigInteger.valueOf(0);

    public static short intToUnsignedShort(final int i)
            throws NumberFormatException {
        // 65535 becomes (short)-1, the same 16 bits; 65536 or -1 throw.
        if (i <= 0xFFFF && i >= 0) return (short)i;
        throw new NumberFormatException();
    }

    public static int longToUnsignedInt(final long l)
            throws NumberFormatException {
        if (l <= 0xFFFFFFFFL && l >= 0) return (int)l;
        throw new NumberFormatException();
    }

    public static short byteToUnsignedShort(byte bb) {
        // Masking drops sign extension: (byte)-1 gives 255.
        return (short)(0xFF & (short)bb);
    }

    public static int shortToUnsignedInt(final short l) {
        return 0xFFFF & (int)l;
    }

    public static long intToUnsignedLong(final int l) {
        // -1 gives 4294967295.
        return 0xFFFFFFFFL & (long)l;
    }

    public static BigInteger longToUnsignedBigInteger(final long l) {
        // Masking with 64 one-bits maps a negative long to its unsigned value, e.g. -1 gives
        // 18446744073709551615.
        return BigInteger.valueOf(l).and(UnsignedConstants.UINT64_MASK);
    }

    public static short checkUnsignedByte(final short s)
            throws IllegalArgumentException {
        if (s <= 0xFF && s >= 0) return s;
        throw new IllegalArgumentException();
    }

    public static int checkUnsignedShort(final int i)
            throws IllegalArgumentException {
        if (i <= 0xFFFF && i >= 0) return i;
        throw new IllegalArgumentException();
    }

    public static long checkUnsignedInt(final long l)
            throws IllegalArgumentException {
        if (l <= 0xFFFFFFFFL && l >= 0) return l;
        throw new IllegalArgumentException();
    }
}
