package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.EventQueue2;

public class EventQueue {

    /**
     * Every public method delegates to this EventQueue2, which getImpl hands to other classes in
     * the package.
     */
    private EventQueue2 impl;
    
    /**
     * forms a queue of events with no additional attributes
     */
    public EventQueue() {
        // The default queue is the concrete impl.EventQueue, held through the EventQueue2 type.
        impl = new com.zentaro.blpapi.impl.EventQueue();
    }

    /**
     * @return the next event available on this EventQueue, or block until 
     * an event is ready if none are present
     * @throws InterruptedException 
     */
    public Event nextEvent() throws InterruptedException {
        return impl.nextEvent();
    }

    /**
     * @param timeoutMillis time allowed to wait until timeout in ms
     * @return the next event available on this EventQueue, or block until an 
     * event is ready if none are present or the timeout has expired
     * @throws InterruptedException 
     */
    public Event nextEvent(long timeoutMillis) 
            throws InterruptedException {
        return impl.nextEvent(timeoutMillis);
    }

    /**
     * @return the next event available on this EventQueue, without blocking
     */
    public Event tryNextEvent() {
        return impl.tryNextEvent();
    }

    /**
     * purge (remove) all events currently on this EventQueue
     */
    public void purge() {
        impl.purge();
    }
    
    /**
     * get the {@link EventQueue2} backing this EventQueue
     * @return an {@link EventQueue2} instance
     */
    EventQueue2 getImpl(){
    	return impl;
    }

}
