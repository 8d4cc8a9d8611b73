/*
 * Callback whose onAdd receives the correlation ID that was added.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

public interface CorrelationAddListener {
    public void onAdd(CorrelationID correlationID);
}
