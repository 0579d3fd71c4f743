/*
 * Sends file log calls to a FileLogger on one background thread, so callers never wait on file
 * writes. The single-thread executor runs tasks in the order they are submitted. So the task that
 * creates the FileLogger finishes before any queued log task reads it, and fileLogger is only ever
 * used on that thread. Each public method passes its arguments to a matching private method, which
 * queues one task and returns 0 at once.
 */
package com.m800.sdk.call.internal.logging;

import com.m800.msme.api.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncFileLogProxy implements Log.FileLogProxy {

    /**
     * One thread keeps log lines in order and gives that thread sole use of fileLogger.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    private FileLogger fileLogger;

    public AsyncFileLogProxy() {
        // Creation is queued instead of done inline, so FileLogger.create and its class lookup run
        // off the caller's thread.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Create the file logger on the single logging thread
                fileLogger = FileLogger.create();
            }
        });
    }

    private int logDebug(final String tag, final String message) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                fileLogger.debug(tag, message);
            }
        });
        // 0 is returned before the task runs, so it says nothing about whether the write
        // succeeded.
        return 0;
    }

    private int logDebug(final String tag, final String message, final Throwable throwable) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                fileLogger.debug(tag, message, throwable);
            }
        });
        return 0;
    }

    private int logWarn(final String tag, final String message) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                fileLogger.warn(tag, message);
            }
        });
        return 0;
    }

    private int logWarn(final String tag, final String message, final Throwable throwable) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                fileLogger.warn(tag, message, throwable);
            }
        });
        return 0;
    }

    private int logError(final String tag, final String message) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                fileLogger.error(tag, message);
            }
        });
        return 0;
    }

    private int logError(final String tag, final String message, final Throwable throwable) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                fileLogger.error(tag, message, throwable);
            }
        });
        return 0;
    }

    /**
     * Public entry points only delegate. The overloads that take a Throwable pass it on to the
     * matching FileLogger method.
     */
    @Override
    public int debug(String tag, String msg) {
        return logDebug(tag, msg);
    }

    @Override
    public int debug(String tag, String msg, Throwable tr) {
        return logDebug(tag, msg, tr);
    }

    @Override
    public int warn(String tag, String msg) {
        return logWarn(tag, msg);
    }

    @Override
    public int warn(String tag, String msg, Throwable tr) {
        return logWarn(tag, msg, tr);
    }

    @Override
    public int error(String tag, String msg) {
        return logError(tag, msg);
    }

    @Override
    public int error(String tag, String msg, Throwable tr) {
        return logError(tag, msg, tr);
    }
}
