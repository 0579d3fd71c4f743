package com.m800.sdk.conference.internal.util;

/**
 * Logging abstraction. ElvavoLogger writes logInfo at debug level and the others at error level.
 */
public interface Logger {
    void logInfo(String tag, String message);
    void logError(String tag, String message);
    void logWithException(String tag, String message, Exception e);
    void logException(String tag, Exception e);
}
