/*
 * Base class for tasks that dispatch themselves to ElvavoServiceExecutor. Subclasses supply run;
 * execute posts the task without a handle, and both submit variants return a Future for tracking
 * or cancelling it.
 */
package com.elvavo.utils;

import java.util.concurrent.Future;

public abstract class ElvavoRunnable implements Runnable {

    @Override
    public abstract void run();

    public void execute() {
        ElvavoServiceExecutor.post(this);
    }

    public Future<?> submit() {
        return ElvavoServiceExecutor.submit(this);
    }

    /**
     * Goes to ElvavoServiceExecutor.submitIO, not submit.
     */
    public Future<?> submitAsync() {
         return ElvavoServiceExecutor.submitIO(this);
    }
}
