package com.zentaro.blpapi.impl;

/**
 * Single abstract method, so a lambda can implement it.
 */
public interface FlushTarget {

    /**
     * Flushes this object's content.
     */
    void flush();
}
