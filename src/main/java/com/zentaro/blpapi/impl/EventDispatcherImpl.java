/*
 * Runs submitted Callable jobs on a fixed set of worker threads that all take from one unbounded
 * blocking queue. start moves the state from STOPPED to RUNNING and spawns the workers. shutdown
 * moves it to STOPPING and queues one shutdown job per thread; each such job throws
 * ShutdownException to end exactly one worker's loop, so jobs queued earlier still run first. The
 * last worker to leave its loop sets STOPPED, and start is refused until then. A dispatcher built
 * with zero workers can instead borrow a caller's thread through dispatcherThread.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class EventDispatcherImpl implements TaskExecutor
{
    public static final class DispatcherContext
    {
        private final Map handlers = new ConcurrentHashMap();
        private final ErrorListener listener;
        private final ThreadListener errorListener;

        private
        DispatcherContext(
            ErrorListener listener,
            ThreadListener errorListener)
        {
            this.listener = listener;
            this.errorListener = errorListener;
        }
    };

    interface ErrorListener { };

    interface ThreadListener { };

    enum DispatcherState {
        STOPPED,
        STOPPING,
        RUNNING
    };

    // STATIC MEMBERS
    private static final Logger logger =
        LogConfig.getLogger("blpapi.EventDispatcherImpl");

    private static class ShutdownException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
    }

    // MEMBERS
    private final DispatcherContext context;
    private final int threadCount;
    /**
     * Counts threads currently inside runLoop; the thread whose decrement reaches zero is the one
     * that marks the dispatcher STOPPED.
     */
    private final AtomicInteger activeThreads;
    /**
     * Volatile because runLoop and shutdown read it outside the lock.
     */
    private volatile DispatcherState state;
    private final ArrayList<Thread> threads;
    private final BlockingQueue<Callable<Void>> jobQueue;

    // CTORS

    public EventDispatcherImpl() throws IOException
    {
        this(1);
    }

    public EventDispatcherImpl(int numThreads)
    {
        threadCount = numThreads;
        activeThreads = new AtomicInteger(0);
        state = DispatcherState.STOPPED;
        threads = new ArrayList<Thread>();
        jobQueue = new LinkedBlockingQueue<Callable<Void>>();
        context = new DispatcherContext(
            new ErrorListener() {},
            new ThreadListener() {});
    }

    public boolean
    start() {
        synchronized (this) {
            if (state == DispatcherState.RUNNING) {
                return true;
            }

            // Refused until the last worker of the previous run has set STOPPED.
            if (state == DispatcherState.STOPPING) {
                return false;
            }

            state = DispatcherState.RUNNING;

            for (int i = 0; i < threadCount; i++) {
                Thread thread = new WorkerThread();
                // Daemon threads do not keep the JVM alive if shutdown is never called.
                thread.setDaemon(true);
                threads.add(thread);
                // Counted before start so a thread that exits at once cannot drop the count below
                // the number still running.
                activeThreads.incrementAndGet();
                thread.start();
            }
            return true;
        }
    }

    public synchronized boolean
    isRunning()
    {
        return state == DispatcherState.RUNNING;
    }

    public void
    shutdown(ShutdownMode mode) throws InterruptedException
    {
        ArrayList<Thread> threadsCopy = null;
        synchronized (this) {
            if (state == DispatcherState.STOPPED) {
                return;
            }

            // Copied under the lock so joining happens outside it; runLoop needs the lock to set
            // STOPPED, so joining while holding it would never finish.
            threadsCopy = new ArrayList<Thread>(threads);
            if (state != DispatcherState.STOPPING) {
                int size = threadsCopy.size();
                for (int i = 0; i < size; ++i) {
                    // One shutdown job per recorded thread, placed behind any jobs already queued,
                    // which therefore still run.
                    jobQueue.put(new ShutdownJob());
                }
                // With an empty thread list no shutdown jobs are queued and no thread would finish
                // the transition, so STOPPED is set here directly.
                state = threadsCopy.isEmpty()
                    ? DispatcherState.STOPPED : DispatcherState.STOPPING;
            }
        }

        if (mode == ShutdownMode.SYNC && state != DispatcherState.STOPPED) {
            Iterator<Thread> i = threadsCopy.iterator();
            while (i.hasNext()) {
                Thread thread = i.next();
                // A job calling shutdown(SYNC) on a worker would otherwise wait for its own thread
                // forever.
                if (thread != Thread.currentThread()) {
                    thread.join();
                }
            }
        }
    }

    public void
    dispatcherThread()
    {
        // Only a dispatcher built with zero workers accepts a lent thread; otherwise this returns
        // at once.
        if (threadCount > 0) {
            return;
        }

        synchronized (this) {
            if (state == DispatcherState.STOPPING) {
                return;
            }

            // Recorded so shutdown queues a shutdown job for this thread and can join it.
            threads.add(Thread.currentThread());
        }

        activeThreads.incrementAndGet();

        runLoop();
    }

    public int
    numActiveThreads()
    {
        return activeThreads.get();
    }

    public void
    submit(Callable<Void> job)
    {
        boolean isAdded = false;
        while (!isAdded) {
            try {
                jobQueue.put(job);
                isAdded = true;
            } catch (InterruptedException e) {
                logger.log(Level.WARNING,
                    "Interrupted while adding job to dispatcher", e);
            }
        }
    }

    public int
    getQueueSize()
    {
        return jobQueue.size();
    }

    private void
    runLoop()
    {
        // Normally left through ShutdownException; the state check only matters once STOPPED is
        // seen between jobs.
        while (state != DispatcherState.STOPPED) {
            try {
                Callable<Void> job = jobQueue.take();
                job.call();
            } catch (ShutdownException e) {
                break;
            } catch (Exception e) {
                logger.log(Level.WARNING,
                    "Uncaught exception in dispatch thread", (Throwable) e);
            }
        }

        int remaining = activeThreads.decrementAndGet();
        synchronized (this) {
            // Only the last thread out completes the shutdown, clearing the list so a later start
            // builds a fresh set of workers.
            if (state == DispatcherState.STOPPING && remaining == 0) {
                threads.clear();
                state = DispatcherState.STOPPED;
            }
        }
    }

    private final class WorkerThread extends Thread
    {
        @Override
        public void run() {
            runLoop();
        }
    }

    private final class ShutdownJob implements Callable<Void>
    {
        public
        ShutdownJob() {
        }

        public Void
        call() throws Exception {
            // runLoop catches this ahead of its generic Exception handler, so it ends the loop
            // instead of being logged.
            throw new ShutdownException();
        }
    }
}
