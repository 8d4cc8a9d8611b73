package com.zentaro.blpapi.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** TimerEventManager (over TimeQueue) when due timers cancel each other. */
class TimerQueueTest {

    @Test
    void aDueTimerCancellingAnotherDoesNotLoseTheRestOfTheBatch() throws Exception {
        TimerEventManager events = new TimerEventManager();
        events.enable();
        try {
            ConcurrentLinkedQueue<String> fired = new ConcurrentLinkedQueue<>();
            CountDownLatch last = new CountDownLatch(1);
            long due = System.currentTimeMillis() + 100;
            Object[] handles = new Object[2];
            // whichever of the pair runs first cancels the other, which is already extracted
            for (int i = 0; i < 2; ++i) {
                final int other = 1 - i;
                final String name = "pair" + i;
                handles[i] = events.schedule(due, () -> {
                    fired.add(name);
                    events.cancel(handles[other]);
                    return null;
                });
            }
            events.schedule(due, () -> {
                fired.add("same-time");
                return null;
            });
            events.schedule(due + 1, () -> {
                fired.add("later");
                last.countDown();
                return null;
            });
            assertTrue(last.await(5, TimeUnit.SECONDS));
            Thread.sleep(50);
            assertTrue(fired.contains("same-time"), fired.toString());
            assertEquals(1, fired.stream().filter(s -> s.startsWith("pair")).count(), fired.toString());
        } finally {
            events.disable();
        }
    }
}
