/*
 * Sends each log level to the matching static method of the msme Log class. The level check
 * happens in AbstractLogger before any write method here is called.
 */
package com.m800.sdk.call.internal.logging;

/**
 * A log implementation which uses {@link com.m800.msme.api.Log} as the log writer.
 */
public class MsmeLogger extends AbstractLogger {

    /**
     * The inherited no-argument constructor starts the level at Log.ERROR, so only writeError and
     * writeException run until setLevel lowers it.
     */
    @Override
    protected void writeInfo(String tag, String message) {
        com.m800.msme.api.Log.info(tag, message);
    }

    @Override
    protected void writeDebug(String tag, String message) {
        com.m800.msme.api.Log.debug(tag, message);
    }

    @Override
    protected void writeWarn(String tag, String message) {
        com.m800.msme.api.Log.warn(tag, message);
    }

    @Override
    protected void writeError(String tag, String message) {
        com.m800.msme.api.Log.error(tag, message);
    }

    @Override
    protected void writeException(String tag, String message, Exception e) {
        com.m800.msme.api.Log.error(tag, message, e);
    }
}
