package com.elvavo.connect.task;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class ElvavoChannelTaskProvider {
    /**
     * Backoff steps in milliseconds. The array is static and mutable, so it is shared by every
     * subclass.
     */
    protected static int retryDelays[] = new int[]{
            3 * 1000,  // 3 Seconds
            5 * 1000, // 5 Seconds
            10 * 1000,  //10 Seconds
            30 * 1000,  //30 Seconds
            60 * 1000,  //1 Minute
            180 * 1000, // 3 Minutes
            600 * 1000  // 10 Minutes
    };

    /**
     * -1 means no delay has been handed out yet. nextDelay always increments before reading, so
     * index -1 is never read.
     */
    private int retryIndex = -1;
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Calls step through 3000, 5000 and so on up to 600000 ms. Once the last step is reached it
     * keeps being returned.
     */
    public int nextDelay() {
        synchronized (this) {
            if (retryIndex + 1 < retryDelays.length) {
                retryIndex++;
            }
            return retryDelays[retryIndex];
        }
    }
    /**
     * The delay nextDelay handed out last, or 0 when none has been since the last reset.
     */
    public int getDelay() {
        synchronized (this) {
            return retryIndex < 0 ? 0 : retryDelays[retryIndex];
        }
    }

    /**
     * After a reset, the next nextDelay call returns 3000 ms again.
     */
    public void resetDelay() {
        synchronized (this) {
            retryIndex = -1;
        }
    }

    /**
     * Appends the tasks to resend to pendingTasks. While one load runs, isActive reports true and
     * another call does nothing.
     */
    public void loadResendTasks(Queue<ElvavoChannelTask> pendingTasks) {
        synchronized (running) {
            if (running.get()) {
                return;
            }
            running.set(true);
        }
        try {
            doLoadResendTasks(pendingTasks);
        } finally {
            synchronized (running) {
                running.set(false);
            }
        }
    }

    protected abstract void doLoadResendTasks(Queue<ElvavoChannelTask> pendingTasks);

    public boolean isActive() {
        boolean active = false;
        synchronized (running) {
            active = running.get();
        }
        return active;
    }
}
