/*
 * Turns a string into bytes; Md5Hasher is the implementation here.
 */
package com.zentaro.blpapi.impl.infr.util;

interface Hasher {
    public byte[] hashString(String s);
}
