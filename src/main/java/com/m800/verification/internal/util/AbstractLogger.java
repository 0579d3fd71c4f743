/*
 * Logging base that filters by level: each public method compares the stored level with its own
 * threshold and, if allowed, calls the matching abstract print method that a subclass supplies.
 * The level can be changed at any time through setLevel, and later calls use the new value.
 */
package com.m800.verification.internal.util;

public abstract class AbstractLogger {

    // Levels: 1 debug, 2 info, 3 warn, 4 error; messages below the set level are dropped.
    private int level;

    public AbstractLogger() {
        // Default level 4 lets only error and errorWithException through.
        this(4);
    }

    public AbstractLogger(int logLevel) {
        this.level = logLevel;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    protected abstract void printInfo(String tag, String msg);
    protected abstract void printDebug(String tag, String msg);
    protected abstract void printWarn(String tag, String msg);
    protected abstract void printError(String tag, String msg);
    protected abstract void printErrorWithException(String tag, String msg, Exception exception);


    public final void info(String tag, String msg) {
        if (level <= 2) {
            printInfo(tag, msg);
        }
    }

    public final void debug(String tag, String msg) {
        // Debug needs level 1 or lower, so for example level 2 prints info, warn and error but not
        // debug.
        if (level <= 1) {
            printDebug(tag, msg);
        }
    }

    public final void warn(String tag, String msg) {
        if (level <= 3) {
            printWarn(tag, msg);
        }
    }

    public final void error(String tag, String msg) {
        if (level <= 4) {
            printError(tag, msg);
        }
    }

    public final void errorWithException(String tag, String msg, Exception exception) {
        if (level <= 4) {
            printErrorWithException(tag, msg, exception);
        }
    }
}
