/*
 * Callback whose onRemove receives the correlation ID that was removed.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

public interface CorrelationRemoveListener {
    public void onRemove(CorrelationID correlationID);
}
