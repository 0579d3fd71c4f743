/*
 * Gives the app one Handler on the main looper and two cached thread pools, one for general
 * background work and one kept apart for blocking I/O, plus the application context stored by
 * init. All members are static, so every caller shares the same threads and the same context.
 */
package com.elvavo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared threads: post* runs on the main thread, submit on the background pool and
 * submitIO on the pool for blocking I/O.
 */
public final class ElvavoServiceExecutor {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService sBackgroundExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("ElvavoService"));
    private static final ExecutorService sIOExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("ElvavoServiceIO"));

    /**
     * Null until init runs; getContext returns whatever init stored.
     */
    private static Context sContext;

    private ElvavoServiceExecutor() {
    }

    /**
     * Keeps the application context; the executors themselves need nothing to start.
     */
    public static synchronized void init(Context context) {
        // Only the first non-null context is kept, and only as its application context, so later
        // calls change nothing and no Activity is held.
        if (sContext == null && context != null) {
            sContext = context.getApplicationContext();
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static Handler getHandler() {
        return sMainHandler;
    }

    public static boolean post(Runnable runnable) {
        // Handler.post returns false when the main looper is quitting and the task will not run.
        return sMainHandler.post(runnable);
    }

    public static boolean postDelayed(Runnable runnable, long delayMillis) {
        return sMainHandler.postDelayed(runnable, delayMillis);
    }

    public static void cancelPending(Runnable runnable) {
        // Removes only pending posts of this exact Runnable instance; a task already running is
        // unaffected.
        sMainHandler.removeCallbacks(runnable);
    }

    public static Future<?> submit(Runnable runnable) {
        return sBackgroundExecutor.submit(runnable);
    }

    public static <T> Future<T> submitCallable(Callable<T> callable) {
        return sBackgroundExecutor.submit(callable);
    }

    public static Future<?> submitIO(Runnable runnable) {
        return sIOExecutor.submit(runnable);
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String mPrefix;
        private final AtomicInteger mCount = new AtomicInteger();

        NamedThreadFactory(String prefix) {
            mPrefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 per factory, so the second background thread is named
            // "ElvavoService-2".
            Thread thread = new Thread(r, mPrefix + "-" + mCount.incrementAndGet());
            // Daemon threads do not keep the JVM alive once the other threads have ended.
            thread.setDaemon(true);
            return thread;
        }
    }
}
