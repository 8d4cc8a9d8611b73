package com.zentaro.blpapi.impl;

/**
 * A BER-codable object: it can make a fresh instance of its own kind and clear itself for reuse.
 */
public interface Request2 {
    public Object newInstance();

    public void reset();
}
