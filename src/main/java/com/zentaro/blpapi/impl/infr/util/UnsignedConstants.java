/*
 * Provides the 64-bit all-ones mask Unsigned uses to read a long as unsigned.
 */
package com.zentaro.blpapi.impl.infr.util;

import java.math.BigInteger;

public class UnsignedConstants {

    public static final BigInteger UINT64_MASK =
        new BigInteger("FFFFFFFFFFFFFFFF", 16);
}
