package com.m800.sdk.call.internal.logging;

import android.util.Log;

/**
 * The abstract class for log writers.
 */
public abstract class AbstractLogger {

    /**
     * Threshold compared against android.util.Log priorities, where VERBOSE < DEBUG < INFO < WARN
     * < ERROR. A message is written only when its priority is at or above the threshold.
     */
    private int level;

    public AbstractLogger() {
        // Defaults to ERROR, so only logError and logException write anything until setLevel
        // lowers the threshold.
        this(Log.ERROR);
    }

    public AbstractLogger(int level) {
        this.level = level;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    /**
     * True only when debug output would be written, meaning the level is DEBUG or lower.
     */
    public final boolean isLoggable() {
        return level <= Log.DEBUG;
    }

    public final void logInfo(String tag, String message) {
        // Example: with level INFO, info, warn and error are written and debug is dropped.
        if (level <= Log.INFO) {
            writeInfo(tag, message);
        }
    }

    public final void logDebug(String tag, String message) {
        if (level <= Log.DEBUG) {
            writeDebug(tag, message);
        }
    }

    public final void logWarn(String tag, String message) {
        if (level <= Log.WARN) {
            writeWarn(tag, message);
        }
    }

    public final void logError(String tag, String message) {
        if (level <= Log.ERROR) {
            writeError(tag, message);
        }
    }


    /**
     * Exceptions share the error threshold.
     */
    public final void logException(String tag, String message, Exception e) {
        if (level <= Log.ERROR) {
            writeException(tag, message, e);
        }
    }
    /**
     * Write error log.
     * @param tag Tag.
     * @param message Log message.
     * @param e Exception thrown.
     */
    protected abstract void writeException(String tag, String message, Exception e);

    /**
     * Write info log.
     * @param tag Tag.
     * @param message Log message.
     */
    protected abstract void writeInfo(String tag, String message);

    /**
     * Write debug log.
     * @param tag Tag.
     * @param message Log message.
     */
    protected abstract void writeDebug(String tag, String message);

    /**
     * Write warning log.
     * @param tag Tag.
     * @param message Log message.
     */
    protected abstract void writeWarn(String tag, String message);

    /**
     * Write error log.
     * @param tag Tag.
     * @param message Log message.
     */
    protected abstract void writeError(String tag, String message);
}
