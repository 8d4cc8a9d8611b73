/*
 * Bounded blocking queue of events for consumers, paired with a map of cancellable requests keyed
 * by correlation ID. post blocks while the queue is full. nextEvent waits for an event, and a
 * timed wait that expires returns the shared empty event rather than null. purge drops queued
 * events and cancels every registered request.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class
EventQueue implements EventQueue2
{
    private HashMap<CorrelationID, Cancellable> subscriptions =
        new HashMap<CorrelationID, Cancellable>();
    private LinkedBlockingQueue<InternalEvent> eventQueue;

    public
    EventQueue()
    {
        // 512 is the default capacity; post blocks once that many events wait unconsumed.
        this(512);
    }

    public
    EventQueue(int capacity)
    {
        eventQueue = new LinkedBlockingQueue<InternalEvent>(capacity);
    }

    public Event
    tryNextEvent()
    {
        return (Event) eventQueue.poll();
    }

    public Event
    nextEvent()
        throws InterruptedException
    {
        return nextEvent(0);
    }

    public Event
    nextEvent(long timeoutMillis)
        throws InterruptedException
    {
        Event event = null;

        // Zero or a negative timeout waits with no limit. With nextEvent(100) and nothing posted,
        // the empty event comes back after about 100 ms.
        if (timeoutMillis <= 0) {
            event = (Event)(eventQueue.take());
        } else {
            do {
                event = (Event)(eventQueue.poll(
                    timeoutMillis, TimeUnit.MILLISECONDS));

                if (event == null) {
                    // reaching here means timed out
                    return (Event) EventFactory.getEmptyEvent();
                }
            } while (false);
        }
        return event;
    }

    public void
    purge()
    {
        eventQueue.clear();
        synchronized (this)
        {
            Iterator<Map.Entry<CorrelationID, Cancellable>> i =
                subscriptions.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<CorrelationID, Cancellable> e =
                    (Map.Entry<CorrelationID, Cancellable>)i.next();
                // Each cancellable receives its own correlation ID, and the calls run while
                // holding the lock.
                e.getValue().cancel(e.getKey());
            }

            subscriptions.clear();
        }
    }

    public void
    registerCancellable(CorrelationID correlationId, Cancellable cancellable)
    {
        synchronized (this)
        {
            subscriptions.put(correlationId, cancellable);
        }
    }

    public void
    cancelRequest(CorrelationID correlationId)
    {
        synchronized (this)
        {
            // Forgets the entry without calling cancel on it.
            subscriptions.remove(correlationId);
        }
    }

    public void
    post(InternalEvent event)
    {
        boolean isAdded = false;
        // Interrupts are swallowed and the put retried, so post returns only after the event is
        // queued.
        while (!isAdded) {
            try {
                eventQueue.put(event);
                isAdded = true;
            } catch (InterruptedException e) {
            }
        }
    }
}
