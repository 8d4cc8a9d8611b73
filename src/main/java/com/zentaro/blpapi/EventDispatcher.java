package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.EventDispatcherImpl;
import com.zentaro.blpapi.impl.TaskExecutor;

/**
 * A pool of threads that delivers session events to their handlers. A dispatcher passed to a
 * session is not started by it: start it before the session starts, and stop it after.
 */
public class EventDispatcher {

    private final EventDispatcherImpl impl;

    /**
     * @param numDispatcherThreads the number of threads that deliver events
     */
    public EventDispatcher(int numDispatcherThreads) {
        impl = new EventDispatcherImpl(numDispatcherThreads);
    }

    /**
     * @return 0 on success, non-zero if the dispatcher is still stopping
     */
    public int start() {
        return impl.start() ? 0 : -1;
    }

    /**
     * Stops the dispatcher and waits for its threads to end.
     */
    public int stop() throws InterruptedException {
        return stop(false);
    }

    /**
     * @param async if true, returns without waiting for the threads to end
     */
    public int stop(boolean async) throws InterruptedException {
        impl.shutdown(async ? TaskExecutor.ShutdownMode.ASYNC : TaskExecutor.ShutdownMode.SYNC);
        return 0;
    }

    EventDispatcherImpl getImpl() {
        return impl;
    }
}
