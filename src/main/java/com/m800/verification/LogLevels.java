/*
 * Integer log levels rising from DEBUG (1) to ERROR (4), with MUTE set apart at 10.
 */
package com.m800.verification;

public final class LogLevels {
    private LogLevels() {

    }

    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARNING = 3;
    public static final int ERROR = 4;
    public static final int MUTE = 10;
}
