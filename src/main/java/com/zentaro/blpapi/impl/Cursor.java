/*
 * Steps through messages: next advances, isValid reports the position and current returns the
 * message.
 */
package com.zentaro.blpapi.impl;

public interface Cursor {
    boolean next();
    boolean isValid();
    MessageImpl current();
}
