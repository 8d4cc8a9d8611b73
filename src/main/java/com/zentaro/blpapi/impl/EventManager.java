package com.zentaro.blpapi.impl;

import java.nio.channels.SelectableChannel;
import java.util.concurrent.Callable;

public interface EventManager {
    
    /**
     * Returns an opaque handle that must be passed back to the other channel methods.
     */
    public Object register(SelectableChannel channelHandle, ReadyHandler handler);

    public void addInterest(Object channelHandle, int interestOps);

    public void removeInterest(Object channelHandle, int interestOps);
    
    public void unregister(Object channelHandle);

    /**
     * deadlineMillis is an absolute wall-clock time. The returned handle is used with cancel.
     */
    public Object schedule(long deadlineMillis, Callable<Void> callback);

    public void cancel(Object timer);
    
    public long currentTimeMillis2();
}
