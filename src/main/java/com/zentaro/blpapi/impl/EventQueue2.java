/*
 * Queue contract where internal events are posted in and taken out with or without blocking or a
 * timeout, plus request cancellation through Cancellable objects registered per correlation ID.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;

public interface EventQueue2 {
    Event tryNextEvent();

    Event nextEvent() throws InterruptedException;

    Event nextEvent(long timeouMillis) throws InterruptedException;

    void purge();

    void registerCancellable(CorrelationID correlation, Cancellable cancellable);

    void post(InternalEvent eventMsg);

    void cancelRequest(CorrelationID correlation);
}
