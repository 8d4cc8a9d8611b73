/*
 * Contract for a task runner that is started, runs submitted Callable tasks, reports its queue
 * size and shuts down synchronously or asynchronously.
 */
package com.zentaro.blpapi.impl;

import java.util.concurrent.Callable;

public interface TaskExecutor {

    public static enum ShutdownMode {
        SYNC, ASYNC
    };

    void submit(Callable<Void> task);

    boolean isRunning();

    boolean start();

    void shutdown(ShutdownMode mode) throws InterruptedException;

    int getQueueSize();
}
