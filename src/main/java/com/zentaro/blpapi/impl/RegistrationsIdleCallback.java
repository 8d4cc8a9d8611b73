package com.zentaro.blpapi.impl;

/**
 * Called once no registration request is in flight any more.
 */
public interface RegistrationsIdleCallback {
    void onRegistrationsIdle();
}
