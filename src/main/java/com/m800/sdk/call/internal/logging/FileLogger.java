/*
 * Writes tagged log lines through an SLF4J logger, which is only set up when SLF4J is on the
 * classpath. create is the only way to get an instance, since the constructor is private. It
 * returns null when the SLF4J factory class cannot be loaded. Each public method delegates to a
 * private one, which builds a line from a level prefix, the tag and the message, and appends stack
 * trace text when a Throwable is given.
 */
package com.m800.sdk.call.internal.logging;

import com.m800.msme.api.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileLogger implements Log.FileLogProxy {
    private Logger logger;

    private FileLogger() {
        super();
    }

    public static FileLogger create() {
        FileLogger result = null;

        // The class is looked up by name first, so LoggerFactory is only used once it is known to
        // load.
        if (isClassAvailable("org.slf4j.LoggerFactory")) {
            result = new FileLogger();
            result.logger = LoggerFactory.getLogger(FileLogger.class);
        } else {
            // This goes to the Android log, with the D prefix constant as its tag, because no file
            // logger exists in this branch.
            android.util.Log.w(LOG_D, "Cannot initialize M800SDKCall file logger: 'org.slf4j.LoggerFactory' " +
                    "is not loaded.");
        }
        return result;
    }

    private static boolean isClassAvailable(final String name) {
        try {
            java.lang.Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private int logDebug(String tag, String message) {
        logger.debug(formatMessage(LOG_I, tag, message));
        return 0;
    }

    private int logDebug(String tag, String message, Throwable throwable) {
        // Log.getStackTraceString turns the Throwable into text, which is joined to the message by
        // a newline.
        logger.debug(formatMessage(LOG_I, tag, message + "\n" + android.util.Log.getStackTraceString(throwable)));
        return 0;
    }

    private int logWarn(String tag, String message) {
        logger.debug(formatMessage(LOG_W, tag, message));
        return 0;
    }

    private int logWarn(String tag, String message, Throwable throwable) {
        logger.debug(formatMessage(LOG_W, tag, message + "\n" + android.util.Log.getStackTraceString(throwable)));
        return 0;
    }

    private int logError(String tag, String message) {
        logger.debug(formatMessage(LOG_E, tag, message));
        return 0;
    }

    private int logError(String tag, String message, Throwable throwable) {
        logger.debug(formatMessage(LOG_E, tag, message + "\n" + android.util.Log.getStackTraceString(throwable)));
        return 0;
    }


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

    private final static String LOG_D = " D/";
    private final static String LOG_I = " I/";
    private final static String LOG_W = " W/";
    private final static String LOG_E = " E/";

    /**
     * Example: formatMessage(LOG_W, "Call", "lost") returns " W/Call:  lost", with two spaces
     * after the colon.
     */
    private String formatMessage(String logLevel, String TAG, String message) {
        StringBuilder builder = new StringBuilder();

        builder.append(logLevel);
        builder.append(TAG);
        builder.append(":  ");
        builder.append(message);

        return builder.toString();
    }
}
