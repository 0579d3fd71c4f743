/*
 * Forwards each Log.FileLogProxy call to one SLF4J logger, always at debug level, whatever the
 * level asked for. The original level survives only as a letter prefix in the text. The overloads
 * that take a Throwable append a newline and Log.getStackTraceString(tr) to the message before
 * formatting.
 */
package com.elvavo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file log proxy that writes every log level to an SLF4J logger at debug level.
 */
class ElvavoFileLogger implements Log.FileLogProxy {

    /**
     * Static, so every instance shares it; the SLF4J configuration for this class's logger name
     * decides whether any of these lines are written.
     */
    private static Logger sLogger = LoggerFactory.getLogger(ElvavoFileLogger.class);

    @Override
    public int i(String tag, String msg) {
        // Example: i("Net", "up") logs " I/Net:  up".
        sLogger.debug(String.format(" I/%s:  %s", tag, msg));
        // Returns 0 whether or not the logger wrote anything.
        return 0;
    }

    @Override
    public int i(String tag, String msg, Throwable tr) {
        // The stack trace follows a newline, so it lands on the lines after the tagged message.
        sLogger.debug(String.format(" I/%s:  %s", tag, msg + "\n" + Log.getStackTraceString(tr)));
        return 0;
    }

    @Override
    public int d(String tag, String msg) {
        sLogger.debug(String.format(" D/%s:  %s", tag, msg));
        return 0;
    }

    @Override
    public int d(String tag, String msg, Throwable tr) {
        sLogger.debug(String.format(" D/%s:  %s", tag, msg + "\n" + Log.getStackTraceString(tr)));
        return 0;
    }

    @Override
    public int w(String tag, String msg) {
        sLogger.debug(String.format(" W/%s:  %s", tag, msg));
        return 0;
    }

    @Override
    public int w(String tag, String msg, Throwable tr) {
        sLogger.debug(String.format(" W/%s:  %s", tag, msg + "\n" + Log.getStackTraceString(tr)));
        return 0;
    }

    @Override
    public int e(String tag, String msg) {
        sLogger.debug(String.format(" E/%s:  %s", tag, msg));
        return 0;
    }

    @Override
    public int e(String tag, String msg, Throwable tr) {
        sLogger.debug(String.format(" E/%s:  %s", tag, msg + "\n" + Log.getStackTraceString(tr)));
        return 0;
    }
}
