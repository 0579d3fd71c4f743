/*
 * Stand-in for Google Analytics v3 for Android (com.google.analytics.tracking.android), which no
 * registry here serves.
 * The log level of the stand-in GoogleAnalytics, which writes hits to the Android log.
 */
package com.google.analytics.tracking.android;

public interface Logger {

    void setLogLevel(LogLevel level);

    enum LogLevel {
        VERBOSE, INFO, WARNING, ERROR
    }
}
