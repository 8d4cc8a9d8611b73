/*
 * Shutdown contract returning an int status; AbstractSession's stop returns 0.
 */
package com.zentaro.blpapi.impl;

public interface Stoppable {
    int stop();
}
