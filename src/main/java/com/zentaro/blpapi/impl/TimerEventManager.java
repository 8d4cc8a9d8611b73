/*
 * Runs one thread that combines an NIO Selector with a time-ordered timer queue. When other
 * threads call addInterest, removeInterest or unregister, the change is queued as a ChannelRequest
 * and the selector is woken; calls made on the loop thread itself are applied at once. Each pass
 * of the loop drains those requests, runs the timers that are due, then selects until the next
 * timer is due and hands ready keys to the ReadyHandler attached to each key. enable starts the
 * daemon thread, and disable stops it, joins it and closes the selector, which a later enable
 * reopens. TickClock reschedules itself every 200 ms to keep a coarse cached time.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.LogConfig;
import com.zentaro.blpapi.impl.infr.util.TimeQueue;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimerEventManager implements EventManager {
    /**
     * One change handed from a caller thread to the loop thread through pendingRequests.
     */
    private class ChannelRequest {
        public int type;
        public ChannelHandle channel;
        public int interestOps;
        public int result; // set to 1 once the requested interest ops are in place

        public ChannelRequest(int type, ChannelHandle channel, int interestOps) {
            // Checked only when assertions are enabled; UNREGISTER requests use the other
            // constructor.
            assert (type == TimerEventManager.ADDINTEREST ||
                    type == TimerEventManager.REMOVEINTEREST ||
                    type == TimerEventManager.REGISTERREADABLE);

            this.type = type;
            this.channel = channel;
            this.interestOps = interestOps;
            result = 0;
        }
        
        public ChannelRequest(ChannelHandle channel) {
            this.type = TimerEventManager.UNREGISTER;
            this.channel = channel;
            this.interestOps = 0;
            result = 0;
        }
    }

    /**
     * Guarded by this; the loop itself watches the separate stopped flag.
     */
    private final static int IDLE = 0;          // The thread is stopped
    private final static int RUNNING = 1;       // The thread is running
    private int state = IDLE;

    /**
     * Request type codes; they only need to be distinct for the switch in drainPendingRequests.
     */
    private final static int ADDINTEREST = 8;
    private final static int REMOVEINTEREST = 5;
    private final static int REGISTERREADABLE = 10;
    private final static int UNREGISTER = 6;
    
    /**
     * Compared with the current thread to tell calls made inside the loop from calls made
     * elsewhere.
     */
    private Thread thread = null;
    private TimeQueue timers = new TimeQueue();
    /**
     * A concurrent queue, so any thread can post while the loop thread polls.
     */
    private ConcurrentLinkedQueue<ChannelRequest> pendingRequests = new ConcurrentLinkedQueue<ChannelRequest>();
    private Selector selector;
    private boolean stopped = false;
    private TickClock clock;

    /**
     * The TickClock puts its first tick in the timer queue here, but timers run only once enable
     * has started the loop.
     */
    public TimerEventManager() throws IOException {
        selector = Selector.open();
        clock = new TickClock(this);
    }

    
    // EventManager Methods
    // The following methods may be invoked by other threads, and must be thread-safe
    //
    public void enable() {
         // A call from the loop thread means it is already running.
         if (thread == Thread.currentThread()) {
            // Already inside the thread
            return;
        }
        
        // The lock and the state check make concurrent enable calls start one thread at most.
        synchronized (this) {
            if (state == RUNNING) {
                return;
            }
            
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    runLoop();
                }
            };
            
            // This allows a start/stop/start sequence.
            if (selector == null || !selector.isOpen()) {
                try {
                    selector = Selector.open();
                } catch (IOException e) {
                }
            }
            
            stopped = false;
            thread = new Thread(runner);
            // Daemon, so an enabled manager never keeps the JVM alive on its own.
            thread.setDaemon(true);
            thread.start();
            state = RUNNING;
        }
    }

    /**
     * Returns 0 when idle or after a full stop, and 1 when called from the loop thread, since
     * joining its own thread would never return.
     */
    public int disable() {
        boolean interrupted = false;
        
        synchronized(this) {
            if (state == IDLE) {
                return 0;
            }
            
            if (Thread.currentThread() == thread) {
                // we can't be waiting for ourselves
                return 1;
            }
            
            state = IDLE;
            stopped = true;
            // Breaks a blocked select so the loop sees stopped and exits.
            selector.wakeup();
        }
        
        try {
            // join is retried after each interrupt so the stop still completes; the interrupt flag
            // is restored afterwards for the caller.
            while(true) {
                try {
                    thread.join();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }

            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        } finally {
            try {
                 // The selector is closed only after the loop thread has ended. It is left in
                 // place, closed, so that enable opens a fresh one.
                 selector.close();
            } catch(IOException e) {
                LOG.log(Level.WARNING, "Error closing selector", e);
            }
        }
                
        return 0;
    }

    @Override
    public Object register(SelectableChannel channel, ReadyHandler handler) {
        // Only wraps the channel and handler; the selector is not touched until addInterest
        // registers the channel.
        return new ChannelHandle(channel, handler);
    }

    @Override
    public void addInterest(Object channelHandle, int interestOps) {
        // SelectableChannel.register can block while another thread is inside select, so
        // off-thread changes go through the queue and the wakeup makes the loop apply them
        // promptly.
        if (thread == Thread.currentThread()) {
            registerInterest((ChannelHandle)channelHandle, interestOps);
        } else {
            ChannelRequest request = new ChannelRequest(ADDINTEREST, (ChannelHandle)channelHandle, interestOps);
            pendingRequests.add(request);
            selector.wakeup();
        }
    }

    @Override
    public void removeInterest(Object channelHandle, int interestOps) {
        if (thread == Thread.currentThread()) {
            removeInterestOps((ChannelHandle)channelHandle, interestOps);
        } else {
            ChannelRequest request = new ChannelRequest(REMOVEINTEREST, (ChannelHandle)channelHandle, interestOps);
            pendingRequests.add(request);
            selector.wakeup();
        }
    }

    /**
     * Remove the channel from selection
     */
    @Override
    public void unregister(Object channelHandle) {
        if (thread == Thread.currentThread()) {
            clearInterest((ChannelHandle)channelHandle);
        } else {
            ChannelRequest request = new ChannelRequest((ChannelHandle)channelHandle);
            pendingRequests.add(request);
            selector.wakeup();
        }
    }

    @Override
    public Object schedule(long timeMillis, Callable<Void> callback) {
        // A wakeup is needed only when the new timer is the earliest, e.g. a loop sleeping until
        // 5000 must wake for a timer at 3000 but not for one at 7000.
        TimeQueue.InsertResult result = timers.insert(timeMillis, callback);
        if (result.earliest) {
            selector.wakeup();
        }
        
        return result.handle;
    }
    
    
    @Override
    public void cancel(Object timer) {
        // A handle cancelled after extraction is also skipped by processExpiredTimers through
        // isRegistered.
        timers.remove((TimeQueue.Handle)timer);
    }
    
    
    /**
     * Returns the time of the last tick, so it can lag real time by the 200 ms interval or more
     * while the loop is busy.
     */
    public long currentTimeMillis2() {
        return clock.currentTimeMillis();
    }
    
    
    // The methods below process events within the context of the Event Manager's thread, and so 
    // don't need to be thread-safe.
    //
    private void runLoop() {
        // Loops until disable sets stopped; each pass runs requests, then timers, then I/O.
        while (!stopped) {
            // 1. Drain the task queue of any pending requests from other threads
            //
            drainPendingRequests();

            // 2. Run any scheduled jobs that have come due
            //
            processExpiredTimers();
            
            // 3. Check to see how long we need to wait for the next scheduled job.
            //    If there isn't one then we can wait indefinitely
            //
            int dispatchCount = 0;
            long currentTimeMillis = System.currentTimeMillis();
            try {
                if (!timers.isEmpty()) {
                    long earliestTimerMillis = timers.getEarliestTime();
                    long waitTimeMillis = earliestTimerMillis - currentTimeMillis;

                    // select(0) would block indefinitely, so a timer already due skips selection,
                    // e.g. earliest 1000 and now 1000 gives 0, and the next pass runs it at once.
                    if (waitTimeMillis > 0) {
                        dispatchCount = selector.select(waitTimeMillis);
                    }
                } else {
                    dispatchCount =  selector.select();
                }
            } catch(IOException e) {
                LOG.log(Level.WARNING, "Error in selection", e);
            }
            
            // Rechecked after waking so a disable wakeup does not dispatch further events.
            if (stopped) {
                break;
            }
            
            if (dispatchCount > 0) {
                dispatchReadyKeys();
            }
        }

        LOG.fine("Eventmanager thread exiting");
    }


    private void dispatchReadyKeys() {
    // invoke   the ReadyHandlers
        ChannelHandle handle;
        
        Iterator it = selector.selectedKeys().iterator();
        
        while (it.hasNext()) {
            SelectionKey key = (SelectionKey)it.next();                    
            // Keys must be removed from the selected set by hand, or they would be reported again
            // after the next select.
            it.remove();
            
            if (!key.isValid()) {
                // An earlier handler may have closed the channel, so just move on silently
                continue;
            }
            
            try {
                Object attachedObj = key.attachment();
                if (attachedObj == null) {
                    // This may happen if an earlier handler has unregistered interest for this 
                    // operation
                    continue;
                }
                
                handle = (ChannelHandle) attachedObj; 
                                
                // Any exception from a handler is logged and swallowed, so one handler cannot end
                // the loop or skip the remaining keys.
                handle.handler.onReady(key.readyOps());
            } catch(CancelledKeyException e) {
                // The key may have been cancelled by a handler that closed the channel
                // while we were dispatching
                continue;
            } catch(Throwable t) {
                LOG.log(Level.WARNING, "Caught an Exception in TimerEventManager", t);
            }
        }
    }

    
    private void processExpiredTimers() {
        // All timers due at or before now are taken out in one batch.
        TimeQueue.HandleIterator timersIter = timers.extractUpTo(System.currentTimeMillis());
        
        while (timersIter.hasNext()) {
            TimeQueue.Handle handle = timersIter.next();
            // A timer cancelled after it was taken out of the queue is skipped.
            if (!handle.isRegistered()) {
                continue;
            }

            // Callback exceptions are logged at FINER and dropped, and the remaining due timers
            // still run.
            try {
                ((Callable<Void>)handle.getValue()).call();
            } catch (Exception e) {
                LOG.log(Level.FINER, "Exception caught in processExpiredTimers ", e);
            } 
        }
    }

    
    private void drainPendingRequests() {
    // for all registration requests, call the right method for each channel
        ChannelRequest request = null;
        // Drains until the queue is empty, so requests posted during the drain are also applied in
        // this pass.
        while (true) {
            request = pendingRequests.poll();
            if (request == null) {
                break;
            }
            
            switch (request.type) {
            case ADDINTEREST:
                registerInterest(request.channel, request.interestOps);
                break;
            case REMOVEINTEREST:
                removeInterestOps(request.channel, request.interestOps);
                break;
            case UNREGISTER:
                clearInterest(request.channel);
                break;
            case REGISTERREADABLE:
                applyPendingRequest(request);
                break;
            }
        }
    }

    
    // Runs in the event manager thread.
    //
    private void registerInterest(ChannelHandle channelHandle, int interestOps) {
        
        try {
            SelectableChannel channel = channelHandle.channel;
            
            // The first interest registers the channel with the selector; later calls OR in bits,
            // e.g. OP_READ (1) already set plus OP_WRITE (4) gives 5.
            SelectionKey key = channel.keyFor(selector);
            if (key == null) {
                key = channel.register(selector, interestOps);
            } else {                
                interestOps = key.interestOps() | interestOps;
                key.interestOps(interestOps);
            }
            
            // Reattached on every call so dispatchReadyKeys can always find the handler;
            // clearInterest detaches it.
            key.attach(channelHandle);
        } catch (ClosedChannelException e) {}
    }

    
    private void removeInterestOps(ChannelHandle channelHandle, int interestOps) {
        SelectionKey key = channelHandle.channel.keyFor(selector);
        
        if (key != null) {
            // Clears only the given bits, e.g. 5 & ~4 leaves 1 (OP_READ).
            interestOps = key.interestOps() & ~interestOps;
            key.interestOps(interestOps);
        }
    }

    
    private void clearInterest(ChannelHandle channelHandle) {
        SelectionKey key = (channelHandle.channel).keyFor(selector);
        
        if (key != null) {
            try {
                // Detaching first makes dispatchReadyKeys skip this key even if it was already
                // selected; the key stays registered with no interest instead of being cancelled.
                key.attach(null);
                key.interestOps(0);
            } catch (CancelledKeyException e) {
            }
        }
    }
    
    
    /**
     * Locks the request so a thread waiting on it sees result once woken by notify.
     */
    private void applyPendingRequest(ChannelRequest request) {
        synchronized (request) {
            SelectionKey key = request.channel.channel.keyFor(selector);
            if (key == null) {
                // The channel is not registered with the selector
                request.result = 0; 
            } else {
                // If the interest ops are now what we want, then indicate success;
                if (key.interestOps() == request.interestOps) {
                    // Success means an exact match, so extra or missing bits leave result at 0.
                    request.result = 1;
                }
            }
            
            request.notify();
        }            
    }

    
    /**
     * Wall-clock time cached once per interval by a timer that schedules itself again each time it
     * fires.
     */
    static public class TickClock implements Clock {
        private final int intervalMillis = 200;
        private AtomicLong lastTickMillis;
        private Callable<Void> tickTask;
        private EventManager eventManager;

        TickClock(EventManager eventManager) {
            // Starts at construction time, so the value is usable before the first tick.
            lastTickMillis = new AtomicLong(System.currentTimeMillis());

            this.eventManager = eventManager;

            tickTask = new Callable<Void>() {
                @Override
                public Void call() {
                    tick();
                    return null;
                }
            };
            
            this.eventManager.schedule(System.currentTimeMillis() + intervalMillis, tickTask);
        }
        
        private void tick() {
            lastTickMillis.set(System.currentTimeMillis());
            // The next tick is timed from when this one ran, so delays in the loop push later
            // ticks back.
            eventManager.schedule(System.currentTimeMillis() + intervalMillis, tickTask);
        }
        
        @Override
        public long currentTimeMillis() {
            return lastTickMillis.get();
        }
    }
    
    /**
     * One logger shared by all instances.
     */
    private static final Logger LOG = LogConfig.getLogger("blpapi.infr.TimerEventManager");
}
