/*
 * Stores an event type fixed at construction and returns it from eventType() for internal events.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Event;

abstract class TypedEvent extends InternalEvent {
    private final Event.EventType eventType;

    public TypedEvent(Event.EventType eventType) {
        this.eventType = eventType;
    }
    
    @Override
    public Event.EventType eventType() {
        return this.eventType;
    }
}
