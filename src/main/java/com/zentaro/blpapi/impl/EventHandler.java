/*
 * Callback contract that receives one InternalEvent per call.
 */
package com.zentaro.blpapi.impl;

public interface EventHandler
{
    void onEvent(InternalEvent event);
}
