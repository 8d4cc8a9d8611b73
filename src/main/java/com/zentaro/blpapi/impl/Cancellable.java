/*
 * Callback that cancels work registered under a correlation ID, as given to
 * EventQueue2.registerCancellable.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

public interface Cancellable {
    void cancel(CorrelationID id);
}
