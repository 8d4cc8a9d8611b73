/*
 * Creates InternalEvent instances for each kind of incoming data: buffered subscription and admin
 * events, ad hoc and typed responses, and events wrapping already built messages. Each method
 * picks the concrete class and passes its arguments through. getEmptyEvent hands out one shared
 * timeout event, which EventQueue returns when a timed wait expires.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Factory methods for different Event creation use cases.
 */
public final class
EventFactory
{
    static final Logger logger = LogConfig.getLogger("blpapi.EventFactory");

    /**
     * One shared instance, so every timed-out wait receives the same object.
     */
    private static final InternalEvent emptyEvent = new TimeoutResult();

    public static InternalEvent
    createSubscriptionData(
        TickIndex tickIndex,
        boolean isFilterApplied,
        ByteBuffer buffer,
        long timeStamp,
        Connection3 connection)
    {
        return (InternalEvent) new BufferedEvent(
            Event.EventType.SUBSCRIPTION_DATA,
            tickIndex,
            isFilterApplied,
            buffer,
            timeStamp,
            connection);
    }

    public static InternalEvent
    createAdminEvent(TickIndex tickIndex, boolean isFilterApplied,
                     ByteBuffer buffer, Connection3 connection)
    {
        // Admin events are stamped with the wall clock here, while subscription data takes the
        // caller's time stamp.
        long timeStamp = System.currentTimeMillis();
        return (InternalEvent) new BufferedEvent(
            Event.EventType.ADMIN,
            tickIndex,
            isFilterApplied,
            buffer,
            timeStamp,
            connection);
    }

    public static InternalEvent
    createResponseEvent(Event.EventType type,
                        CorrelationID corrId,
                        ServiceImpl serviceImpl,
                        ByteBuffer buffer)
    {
        return (InternalEvent) new AdhocResponseEvent(
            type, corrId, serviceImpl, buffer);
    }

    public static InternalEvent
    createPartialEvent(Event.EventType type,
                       CorrelationID corrId,
                       ServiceImpl serviceImpl,
                       ByteBuffer buffer,
                       int eventId)
    {
        // The element definition is looked up on the service by eventId.
        return (InternalEvent) new TypedResponseEvent(
            type,
            corrId,
            serviceImpl,
            buffer,
            serviceImpl.getEventDefinitionById(eventId),
            false);
    }

    public static InternalEvent
    createEventWithInfo(Event.EventType type,
                        CorrelationID corrId,
                        ServiceImpl serviceImpl,
                        ByteBuffer buffer,
                        OperationImpl operation)
    {
        // Both the response element and the definitions flag come from the operation.
        return (InternalEvent) new TypedResponseEvent(
            type,
            corrId,
            serviceImpl,
            buffer,
            operation.getResponseElement(),
            operation.hasResponseDefinitions());
    }

    public static InternalEvent
    createMessageEvent(Event.EventType type, ArrayList<MessageImpl> msgList)
    {
        return (InternalEvent) new MessageListEvent(type, msgList);
    }

    public static InternalEvent
    createSingleMessageEvent(Event.EventType type, MessageImpl msg)
    {
        InternalEvent event = null;
        // A null message yields a null event, not an empty one, so callers must check the result.
        if (msg != null) {
            ArrayList<MessageImpl> al = new ArrayList<MessageImpl>(1);
            al.add(msg);
            event = createMessageEvent(type, al);
        }
        return event;
    }

    public static InternalEvent
    getEmptyEvent()
    {
        return emptyEvent;
    }
}
