package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;

import java.nio.ByteBuffer;

/**
 * Event for one ad hoc response. It may be constructed invalid, so check isValid before reading
 * messages.
 */
final class AdhocResponseEvent extends TypedEvent {
    private CorrelationID correlationId;
    private boolean valid;
    private ByteBuffer eventData;
    private ServiceImpl serviceDefinition;
    private long timestampMillis;

    public AdhocResponseEvent(Event.EventType eventType, CorrelationID correlationId,
            ServiceImpl serviceDefinition, ByteBuffer eventData) {

        super(eventType);

        // With a null id or null data, the event is marked invalid and every field stays unset,
        // including the timestamp.
        if (correlationId == null 
                || eventData == null) {

            EventFactory.logger.warning("AdhocResponseEvent: bad correlation id or event data");
            this.valid = false;
            return;
        }

        this.valid = true;
        this.correlationId = correlationId;
        this.eventData = eventData;
        this.serviceDefinition = serviceDefinition;
        // The arrival time is captured once, so all messages read from this event share it.
        timestampMillis = System.currentTimeMillis();
    }

    public boolean isValid() {
        return this.valid;
    }

    public Cursor createCursor() {

        // we pass in the timestamp so that all the adhoc responses
        // will have the same timestamps as the event arrival time.
        // passing in dup so that a new cursor can be used.

        return new AdhocResponseIterator(this.correlationId, this.serviceDefinition, 
                this.eventData.duplicate(), this.timestampMillis);
    }
}
