/*
 * Callback that receives the ready-operation bits for a registered channel.
 */
package com.zentaro.blpapi.impl;

public interface ReadyHandler {
    
    void onReady(int readyOps);
}
