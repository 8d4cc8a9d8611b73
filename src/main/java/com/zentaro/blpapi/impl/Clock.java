/*
 * Supplies the current time in milliseconds through an interface that callers implement.
 */
package com.zentaro.blpapi.impl;

public interface Clock {
    long currentTimeMillis();
}
