package com.elvavo.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Holds no state, and every call goes straight to ElvavoServiceExecutor. submitAsync maps to
 * submitIO, matching ElvavoRunnable.submitAsync.
 */
public class ElvavoSchedulerImpl implements ElvavoScheduler {

    @Override
    public void execute(Runnable runnable) {
        ElvavoServiceExecutor.post(runnable);
    }

    @Override
    public <T> Future<T> submitCallable(Callable<T> callable) throws Exception {
        return ElvavoServiceExecutor.submitCallable(callable);
    }

    @Override
    public Future<?> submit(Runnable runnable) {
        return ElvavoServiceExecutor.submit(runnable);
    }

    @Override
    public Future<?> submitAsync(Runnable runnable) {
        return ElvavoServiceExecutor.submitIO(runnable);
    }
}
