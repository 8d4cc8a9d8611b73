/*
 * Buffers session events between producers and the application, either handing them to a handler
 * on a TaskExecutor or holding them for a caller that polls with nextEvent. Producers push through
 * the three sinks; each offer first updates pendingCount under the lock, which drives the
 * slow-consumer warning at the high water mark, its clearing at the low one and, for data events,
 * folding at maxQueueSize. Every consumed entry goes back through onEventConsumed, which lowers
 * the count. publishLastEvent marks the manager stopped and has the final event queued only once
 * earlier entries are consumed, and stop(SYNC) waits for it when the dispatcher is owned here.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Message;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionEventManager {

    private final SessionImpl.EventHandler eventHandler;
    private final TaskExecutor dispatcher;
    private final EventStore eventQueue;
    private final EventStore slowQueue;
    /**
     * Counts entries a polling caller may take; permits are released only in the no-handler mode,
     * where nextEvent and tryNextEvent take one per entry.
     */
    private final Semaphore eventAvailable;
    private final ReentrantLock lock;
    private final int maxQueueSize;
    private final int hiWaterMark;
    private final int loWaterMark;

    private boolean ownsDispatcher;
    /**
     * Queued entries not yet consumed, guarded by lock; raised by the offer methods,
     * enqueueAdminEvent and enqueueLastEvent, and lowered only in onEventConsumed.
     */
    private int pendingCount;
    /**
     * Set when the high mark is reached and cleared at the low mark, so warnings and clearing
     * events alternate.
     */
    private boolean slowConsumer;
    /**
     * Set by publishLastEvent; from then on both offer methods reject events with -2.
     */
    private boolean stopped;
    /**
     * 0 until the last event is queued, 1 once queued, 2 once a handler has consumed it; its
     * monitor is also what stop waits on.
     */
    private final AtomicInteger lastEventState;
    private int droppedCount;  // protected by this.lock
    private long totalDropped;  // protected by this.lock
    /**
     * Held back until pendingCount drops to zero so it is delivered after everything queued before
     * it.
     */
    private InternalEvent lastEvent;

    private SessionContext sessionContext;

    /**
     * Handed to producers through the getters; what each sink does depends on whether a handler
     * was given, as set up in the constructor.
     */
    private final EventHandler normalSink;
    private final EventHandler slowSink;
    private final EventHandler adminSink;

    private Logger logger;

    static private final Name slowConsumerWarningName =
        Name.getName("SlowConsumerWarning");
    static private final Name slowConsumerWarningClearedName =
        Name.getName("SlowConsumerWarningCleared");

    public SessionEventManager(
        SessionImpl.EventHandler eventHandler,
        TaskExecutor dispatcher,
        SessionParameters sessionOptions,
        SessionContext sessionContext,
        int id) {

        logger = LogConfig.getLogger("blpapi.Session.SessionEventManager."
                                     + id);

        this.eventHandler = eventHandler;
        this.sessionContext = sessionContext;
        this.maxQueueSize = sessionOptions.getMaxEventQueueSize();
        // The cast truncates: with maxQueueSize 10000 and fractions 0.75 and 0.5 the marks are
        // 7500 and 5000; with maxQueueSize 1 both become 0 and start() refuses to run.
        this.hiWaterMark = (int) (maxQueueSize
                                  * sessionOptions
                                      .getSlowConsumerWarningHiWaterMark());
        this.loWaterMark = (int) (maxQueueSize
                                  * sessionOptions
                                      .getSlowConsumerWarningLoWaterMark());

        this.eventAvailable = new Semaphore(0);
        this.lock = new ReentrantLock();

        // With a handler, events are pushed to it on the dispatcher and the semaphore stays
        // unused; a dispatcher created here is owned, so this manager starts it and shuts it down.
        if (this.eventHandler != null) {
            if (null == dispatcher) {
                dispatcher = new EventDispatcherImpl(1);
                this.ownsDispatcher = true;
            }
            // Both queues run on the same dispatcher and feed dispatchEvent; normalSink fills
            // eventQueue, while slowSink and adminSink fill slowQueue.
            this.eventQueue = new DispatchQueue(dispatcher,
                new EventProcessor() {
                    @Override
                    public void process(InternalEvent event) {
                        SessionEventManager.this.dispatchEvent(event);
                    }
                }, logger);
            this.slowQueue = new DispatchQueue(dispatcher,
                new EventProcessor() {
                    @Override
                    public void process(InternalEvent event) {
                        SessionEventManager.this.dispatchEvent(event);
                    }
                }, logger);

            // No permit is released on this path because DispatchQueue.add schedules the dispatch
            // itself.
            normalSink = new EventHandler() {
                public void onEvent(InternalEvent event) {
                    SessionEventManager.this.enqueueWithoutWakeup(event);
                }
            };
            slowSink = new EventHandler() {
                public void onEvent(InternalEvent event) {
                    SessionEventManager.this.enqueueSlowData(event);
                }
            };
            adminSink = new EventHandler() {
                public void onEvent(InternalEvent event) {
                    SessionEventManager.this.enqueueSlowEvent(event);
                }
            };
        }
        else {
            // Without a handler a single plain queue is filled and the caller pulls from it; admin
            // events take the same path as normal ones.
            this.eventQueue = new EventQueue();
            this.slowQueue = null;
            slowSink = new EventHandler() {
                public void onEvent(InternalEvent event) {
                    SessionEventManager.this.enqueueDataEvent(event);
                }
            };
            normalSink = new EventHandler() {
                @Override
                public void onEvent(InternalEvent event) {
                    SessionEventManager.this.enqueueEvent(event);
                }
            };
            adminSink = normalSink;
        }
        this.dispatcher = dispatcher;
        this.lastEventState = new AtomicInteger(0);
        this.lastEvent = null;
        assert eventHandler == null || this.dispatcher != null;
    }

    public boolean start() {
        // Compared after truncation to counts, so fractions that are each in range can still fail
        // here for a small maxQueueSize.
        if (hiWaterMark <= loWaterMark) {
            logger.log(
                Level.WARNING,
                "Specified slowConsumerWarningHiWaterMark should be"
                + " sufficiently greater than"
                + " slowConsumerWarningLoWaterMark");
            return false;
        }

        if (eventHandler != null) {
            if (ownsDispatcher && !dispatcher.start()) {
                logger.log(Level.WARNING,
                        "Failed to start local dispatcher");
                return false;
            }

            // Also checked for a shared dispatcher, which this method never starts.
            if (!dispatcher.isRunning()) {
                logger.log(Level.WARNING, "Dispatcher is not running");
                return false;
            }
        }
        return true;
    }

    /**
     * Takes effect once: a second call finds stopped set and returns. If entries are still pending
     * the event waits in lastEvent and onEventConsumed queues it when the count reaches zero; in
     * every case stopped is set, so later offers are dropped.
     */
    public void publishLastEvent(InternalEvent event) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Publishing last event of eventType = "
                        + event.eventType());
        }

        lock.lock();
        try {
            if (stopped) {
                return;
            }
            lastEvent = event;
            if (pendingCount == 0) {
                enqueueLastEvent();
            }
            stopped = true;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Called with lock held; counting the last event as a pending entry makes its consumption
     * reach onEventConsumed with state 1, which finishes the stop handshake.
     */
    private void enqueueLastEvent() {
        ++pendingCount;
        eventQueue.add(lastEvent);
        if (eventHandler == null) {
            eventAvailable.release();
        }
        lastEventState.set(1);
    }

    /**
     * Only a dispatcher created by this manager is shut down; a shared one is left running. The
     * SYNC path first waits until a published last event has been handled (state 2), then shuts
     * down synchronously.
     */
    public void stop(SessionImpl.StopOption option)
        throws InterruptedException {

        if (ownsDispatcher) {
            if (option == SessionImpl.StopOption.ASYNC) {
                dispatcher.shutdown(TaskExecutor.ShutdownMode.ASYNC);
            }
            else {
                assert eventHandler != null;
                synchronized (lastEventState) {
                    // If publishLastEvent was never called, stopped is false and no wait happens;
                    // notifyAll in onEventConsumed is issued while holding this monitor, so the
                    // change to 2 cannot slip in between the check and wait().
                    while (stopped && 2 != lastEventState.intValue()) {
                        lastEventState.wait();
                    }
                }
                dispatcher.shutdown(TaskExecutor.ShutdownMode.SYNC);
            }
        }
    }

    /**
     * A timeout of zero or less blocks until a permit arrives; a positive timeout in milliseconds
     * that expires returns the empty event rather than null, unlike tryNextEvent.
     */
    public InternalEvent nextEvent(long timeout)
        throws InterruptedException {

        if (timeout > 0) {
            if (!eventAvailable.tryAcquire(timeout,
                    java.util.concurrent.TimeUnit.MILLISECONDS)) {
               return EventFactory.getEmptyEvent();
            }
        }
        else {
            eventAvailable.acquire();
        }
        return takeEvent();
    }

    public InternalEvent tryNextEvent() {
        if (eventAvailable.tryAcquire()) {
            return takeEvent();
        }
        return null;
    }

    public void setSessionContext(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    // Accessors
    public EventHandler getNormalSink() {
        return normalSink;
    }

    public EventHandler getSlowSink() {
        return slowSink;
    }

    public EventHandler getAdminSink() {
        return adminSink;
    }

    /**
     * Runs on the dispatcher for each polled entry; invokeHandler catches handler errors, so the
     * count is lowered even when the handler fails.
     */
    private void dispatchEvent(InternalEvent event) {
        invokeHandler(event);
        onEventConsumed();
    }

    // returns < 0 if the event should not be added
    // (-1: folded into a data loss event instead, -2: dropped),
    // otherwise >= 0 (1 if the session was just marked slow).
    private int offerDataEvent(InternalEvent event) {
        // On the drop path the lock is released early so merging or decoding in offerBufferedEvent
        // runs without it; result 0 tells the finally block the lock is no longer held, and result
        // goes back to 1 when it is re-taken.
        lock.lock();

        int result = 1;
        try {
            if (stopped) {
                logger.log(Level.INFO,
                    "Dropping event %1$s because Session already stopped",
                    event.eventType());

                return -2;
            }

            // The first offer that finds pendingCount at hiWaterMark - 1 (7499 with the defaults)
            // raises it to 7500 and marks the session slow.
            if (pendingCount >= hiWaterMark - 1) {
                // At maxQueueSize (10000 by default) the event is not queued itself; its data is
                // merged into the latest data entry if that accepts it, or decoded as a new entry,
                // and only a new entry is counted.
                if (pendingCount >= maxQueueSize) {
                    assert event instanceof BufferedEvent;
                    BufferedEvent droppedEvent = (BufferedEvent) event;

                    ++droppedCount;
                    ++totalDropped;

                    lock.unlock();
                    result = 0;

                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer(
                            String.format("Dropping subscription data " +
                                    "event %1$d in sequence, Total " +
                                    "events dropped = %2$d", droppedCount,
                                    totalDropped));
                    }

                    // Handler mode folds into slowQueue, where slowSink puts data; polling mode
                    // has only eventQueue.
                    EventStore store = eventHandler != null
                                       ? slowQueue
                                       : eventQueue;

                    if (1 == store.offerBufferedEvent(droppedEvent)) {
                        logger.log(Level.FINER,
                                   "Added new data loss event to queue.");

                        lock.lock();
                        result = 1;
                        ++pendingCount;
                        if (eventHandler == null) {
                            eventAvailable.release();
                        }
                    }
                    // -1 whether the data was merged or added as a new entry, so the caller does
                    // not add the original event.
                    return -1;
                }
                else {
                    ++pendingCount;

                    if (!slowConsumer) {
                        markSlowConsumer();
                        return 1;
                    }
                    return 0;
                }
            }
            ++pendingCount;
        }
        finally {
            if (0 != result) {
                lock.unlock();
            }
        }
        return 0;
    }

    /**
     * Same counting and slow marking as offerDataEvent, but without the size limit, so non-data
     * events can push pendingCount past maxQueueSize.
     */
    private int offerEvent(InternalEvent event) {
        lock.lock();
        try {
            if (stopped) {
                logger.log(Level.INFO,
                    "Dropping event %1$s because Session already stopped",
                    event.eventType());
                return -2;
            }

            if (pendingCount >= hiWaterMark - 1) {
                ++pendingCount;

                if (!slowConsumer) {
                    markSlowConsumer();
                    return 1;
                }
                return 0;
            }
            ++pendingCount;
            return 0;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Polling-mode path: count first, then queue the event and release one permit for it.
     */
    private void enqueueDataEvent(InternalEvent event) {
        if (0 <= offerDataEvent(event)) {
            eventQueue.add(event);
            eventAvailable.release();
        }
    }

    private void enqueueEvent(InternalEvent event) {
        if (0 <= offerEvent(event)) {
            eventQueue.add(event);
            eventAvailable.release();
        }
    }

    /**
     * DispatchQueue.add schedules the handler itself, so no permit is released.
     */
    private void enqueueWithoutWakeup(InternalEvent event) {
        if (0 <= offerEvent(event)) {
            eventQueue.add(event);
        }
    }

    private void enqueueSlowData(InternalEvent event) {
        if (0 <= offerDataEvent(event)) {
            slowQueue.add(event);
        }
    }

    private void enqueueSlowEvent(InternalEvent event) {
        if (0 <= offerEvent(event)) {
            slowQueue.add(event);
        }
    }

    private void markSlowConsumer() {
        assert lock.isHeldByCurrentThread();
        slowConsumer = true;

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("slow consumer num pending events = "
                        + pendingCount + " water mark = " + hiWaterMark);
        }

        logger.info("Marking Session as slow.");
        // Called under lock from the offer methods; enqueueAdminEvent puts the warning at the head
        // of eventQueue, ahead of entries already waiting there.
        enqueueAdminEvent(AdminEventsUtil.createAdminEventFor(sessionContext,
                slowConsumerWarningName));
    }

    /**
     * Goes to the head of eventQueue or merges into an admin batch still at the head; only a new
     * entry is counted and, in polling mode, given a permit, keeping one consume per counted
     * entry.
     */
    private void enqueueAdminEvent(InternalEvent event) {
        assert lock.isHeldByCurrentThread();
        assert !stopped;
        assert event instanceof MessageListEvent;

        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER,
                       "Adding admin event " + event.eventType());
        }

        if (eventQueue.offerMessageEvent((MessageListEvent)event) > 0) {
            ++pendingCount;

            if (eventHandler == null) {
                eventAvailable.release();
            }
        }
    }

    /**
     * Each permit matches one queued entry, so poll finds one; consuming it lowers pendingCount
     * and may queue the clearing or the last event.
     */
    private InternalEvent takeEvent() {
        InternalEvent event = eventQueue.poll();
        onEventConsumed();
        return event;
    }

    private void onEventConsumed() {
        lock.lock();
        try {
            assert pendingCount >= 1;

            --pendingCount;

            // With the default marks the session stops being slow once 5000 or fewer entries
            // remain; droppedCount restarts for the next slow period while totalDropped keeps
            // growing.
            if (slowConsumer && pendingCount <= loWaterMark) {
                slowConsumer = false;

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE,
                            "slow consumer cleared num pending " +
                            "events = %1$d water mark = %2$d",
                            new Object[] {pendingCount, loWaterMark});
                }

                logger.log(Level.INFO,
                        "Marking Session is no longer slow. Dropped " +
                        " %1$d events when consumer was slow. Total " +
                        "events dropped = %2$d",
                        new Object[] {droppedCount, totalDropped});

                droppedCount = 0;

                // enqueueAdminEvent requires the manager not to be stopped, so after stop the
                // clearing notice is only logged.
                if (!stopped) {
                    enqueueAdminEvent(AdminEventsUtil.
                        createAdminEventFor(sessionContext,
                                slowConsumerWarningClearedName));
                }
                else {
                    logger.log(Level.FINE,
                            "Dropping event %1$s because " +
                            "SessionEventManager already stopped.",
                            slowConsumerWarningClearedName.toString());
                }
            }

            // The last event is queued only after every earlier entry is consumed; its own
            // consumption brings the count back to zero with state 1.
            if (pendingCount == 0 && lastEvent != null) {
                if (lastEventState.intValue() == 0) {
                    logger.log(Level.FINE,
                               "Delivered all pending events. Delivering "
                               + "last Event " + lastEvent.eventType());

                    enqueueLastEvent();
                }
                else {
                    assert lastEventState.intValue() == 1;
                    logger.fine("Delivered last Event. Stopping");

                    // Only handler mode moves to state 2; stop(SYNC) waits only when it owns a
                    // dispatcher, which is created only when a handler is given.
                    if (eventHandler != null) {
                        lastEventState.set(2);
                        synchronized (lastEventState) {
                            lastEventState.notifyAll();
                        }
                    }
                }
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * An EventQueue that runs its entries on the executor. pendingTasks counts entries added and
     * not yet processed; only the add that moves it from 0 to 1 submits the task, and the task
     * keeps polling until it brings the count back to 0.
     */
    private static final class DispatchQueue extends EventQueue {
        public final class DispatchTask implements Callable<Void> {
            public Void call() throws Exception {
                drainQueue();
                return null;
            }
        }

        public DispatchQueue(TaskExecutor dispatcher,
                             EventProcessor processor,
                             Logger logger) {
            this.logger = logger;
            this.processor = processor;
            pendingTasks = new AtomicInteger(0);
            dispatchTask = new DispatchTask();
            this.dispatcher = dispatcher;
        }

        @Override
        public void add(InternalEvent event) {
            super.add(event);
            scheduleDispatch();
        }

        @Override
        public int offerMessageEvent(MessageListEvent messageEvent) {
            int result = super.offerMessageEvent(messageEvent);
            // A merge (result 0) adds no entry, so it must not raise pendingTasks, or drainQueue
            // would expect an entry that is not there.
            if (1 == result) {
                scheduleDispatch();
            }
            return result;
        }

        @Override
        public int offerBufferedEvent(BufferedEvent event) {
            int result = super.offerBufferedEvent(event);
            if (1 == result) {
                scheduleDispatch();
            }
            return result;
        }

        private void scheduleDispatch() {
            if (1 == pendingTasks.incrementAndGet()) {
                dispatcher.submit(dispatchTask);
            }
        }

        private void drainQueue() {
            int batchCount = 0;
            assert 0 < pendingTasks.get();

            // Processes one entry per count; after four in a row it yields by resubmitting when
            // other tasks are waiting on the executor.
            do {
                InternalEvent event = poll();
                assert null != event;

                try {
                    processor.process(event);
                }
                catch (Exception e) {
                    logger.log(Level.WARNING,
                        "Uncaught exception in dispatch thread", e);
                }

                // decrement & test
                if (0 == pendingTasks.decrementAndGet()) {
                    return; // All done
                }
                // Example: batchCount goes 1, 2, 3, 4; at 4 with an empty executor queue it resets
                // to 0 and the loop continues, otherwise the loop exits and the task is
                // resubmitted with pendingTasks still above zero, so scheduleDispatch does not
                // submit a second copy.
                batchCount = nextBatchCount(batchCount);
            } while (batchCount < 4);

            // Resubmit
            dispatcher.submit(dispatchTask);
        }

        private int nextBatchCount(int batchCount) {
            ++batchCount;
            if (batchCount >= 4 && 0 == dispatcher.getQueueSize()) {
                // We're all alone; Don't hold others up; reset the batch size
                batchCount = 0;
            }
            return batchCount;
        }

        private final TaskExecutor dispatcher;
        private final AtomicInteger pendingTasks;
        private final java.util.concurrent.Callable<Void> dispatchTask;
        private final EventProcessor processor;
        private final Logger logger;
    }

    interface EventProcessor {
        void process(InternalEvent event);
    }

    /**
     * A deque guarded by its own monitor: ordinary events go to the tail, admin batches to the
     * head, and data may merge into the latest data entry.
     */
    private static class EventQueue implements EventStore {

        public void add(InternalEvent event) {
            synchronized (lock) {
                // Clearing the merge target makes later data start a new entry behind this event
                // instead of merging into one queued before it.
                lastTopicData = null;
                pending.addLast(event);
            }
        }

        // offerMessageEvent() and offerBufferedEvent() return:
        // 1 if a new entry was queued,
        // 0 if the event was merged into an already queued entry.

        public int offerMessageEvent(MessageListEvent messageEvent) {
            synchronized (lock) {
                // If the head of the queue is the current batch
                // then merge messageEvent into that and return 0.
                if (pending.size() > 0 && pending.getFirst() == lastBatch) {
                    // Merge into lastBatch
                    for (Message message: messageEvent) {
                        lastBatch.addMessage((MessageImpl) message);
                    }
                    return 0;
                }
                // Add it at the head and record it as current lastBatch
                lastBatch = messageEvent;
                pending.addFirst(messageEvent);
            }
            return 1;
        }

        public int offerBufferedEvent(BufferedEvent event) {
            SubscriptionDataProcessor lastTICK = null;
            synchronized (lock) {
                lastTICK = lastTopicData;
            }
            // Try to merge into the most recent data event outside the lock
            if (lastTICK != null) {
                // When recordTicks returns false, the event is decoded into a new processor that
                // becomes the next merge target.
                if (lastTICK.recordTicks(
                        event.getDataStream(), event.getContext())) {
                    return 0;
                }
            }

            lastTICK = event.decode();
            synchronized (lock) {
                lastTopicData = lastTICK;
                pending.addLast(lastTICK);
            }
            return 1;
        }

        public InternalEvent poll() {
            synchronized (lock) {
                return pending.poll();
            }
        }

        public EventQueue() {
            pending = new LinkedList<InternalEvent>();
        }

        private LinkedList<InternalEvent> pending;
        private SubscriptionDataProcessor lastTopicData;
        private MessageListEvent lastBatch;
        final Object lock = new Object();
    }

    interface EventStore {
        public void add(InternalEvent event);
        public int offerMessageEvent(MessageListEvent messageEvent);
        public int offerBufferedEvent(BufferedEvent event);
        public InternalEvent poll();
    }

    /**
     * Catches Throwable, Errors included, so a failing handler cannot keep dispatchEvent from
     * reaching onEventConsumed.
     */
    private void invokeHandler(InternalEvent event) {
        try {
            eventHandler.processEvent(event);
        }
        catch (Throwable e) {
            logger.log(Level.WARNING, "Exception in event handler", e);
        }
    }
}
