package com.elvavo.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Instance-level counterpart to the static ElvavoServiceExecutor calls. submitCallable declares
 * Exception.
 */
public interface ElvavoScheduler {
    void execute(Runnable runnable);
    Future<?> submit(Runnable runnable);
    Future<?> submitAsync(Runnable runnable);
    <T> Future<T> submitCallable(Callable<T> callable) throws Exception;
}
