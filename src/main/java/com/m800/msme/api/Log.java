/*
 * Routes log calls to up to two sinks: an optional FileLogProxy and the platform android.util.Log,
 * the latter only while enabled is true. One static level filters both sinks. Each method returns
 * 0 when the message is dropped or nothing reaches the platform log, and otherwise the platform
 * call's result; the proxy's return value is ignored. Only the one-argument warn adds caller
 * details, built from the stack by appendCallerInfo through withCallerInfo.
 */
package com.m800.msme.api;

public final class Log {

    /**
     * Receives every message that passes the level check, whether or not enabled is set, always
     * under the tag AppCommonLog instead of the caller's tag.
     */
    public static FileLogProxy proxy;
    /**
     * Gates only the platform log; while it is false the methods still feed the proxy but return
     * 0.
     */
    public static boolean enabled;

    // 100 turns all logging off
    private static int level = 100;

    /**
     * Accepts 100 or one of the six platform priority constants; any other value, such as 0, 1 or
     * 8, throws and leaves the current level unchanged.
     */
    public static void setLevel(int level) {
        if (level != 100) {
            switch (level) {
                case android.util.Log.ERROR:
                case android.util.Log.DEBUG:
                case android.util.Log.INFO:
                case android.util.Log.VERBOSE:
                case android.util.Log.ASSERT:
                case android.util.Log.WARN:
                    break;
                default:
                    throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + level);
            }
        }

        Log.level = level;
    }

    public static int getLevel() {
        return level;
    }

    private static void appendCallerInfo(StringBuilder builder) {
        // Frame 0 is this method, 1 is withCallerInfo and 2 is the one-argument warn, so frame 3
        // is warn's caller; reaching this method by any other call path would report the wrong
        // frame.
        StackTraceElement [] traceInfo = new Throwable().getStackTrace();

        // Output takes the form <tid>[Class.method line], using the process-level thread id rather
        // than a Java thread id.
        builder.append("<")
                .append(android.os.Process.myTid())
                .append(">[");

        // With fewer than four frames only the empty brackets are written, giving <tid>[].
        if (traceInfo != null && traceInfo.length >= 4) {
            try {
                String className = traceInfo[3].getClassName();
                // Keeps the simple class name: for com.example.Foo, lastIndexOf gives 11, so
                // characters from 12 to the end, Foo, are appended; with no dot, the index -1 plus
                // 1 yields the whole name.
                builder.append(className, className.lastIndexOf('.') + 1, className.length());
            } catch (IndexOutOfBoundsException ignored) {
            }

            String methodName = traceInfo[3].getMethodName();
            int lineNumber = traceInfo[3].getLineNumber();

            builder.append(".")
                    .append(methodName)
                    .append(" ")
                    .append(lineNumber);
        }
        builder.append("]");
    }

    private static String withCallerInfo(String msg) {
        StringBuilder builder = new StringBuilder();
        appendCallerInfo(builder);
        return builder.append(msg).toString();
    }

    public static int debug(String tag, String msg) {
        if (msg == null) {
            return 0;
        }

        // Platform levels rise from VERBOSE 2 to ASSERT 7, and a message passes when the set level
        // is at or below its own: with WARN 5 set, debug (3) is dropped while warn (5) and error
        // (6) pass; the default 100 drops everything, proxy included.
        if (getLevel() > android.util.Log.DEBUG) {
            return 0;
        }

        if (proxy != null) {
            proxy.debug("AppCommonLog", msg);
        }

        if (enabled) {
            return android.util.Log.d(tag, msg);
        }

        return 0;
    }

    public static int debug(String tag, String msg, Throwable tr) {
        // Either part may be null on its own; only when both are null is nothing logged.
        if (msg == null && tr == null) {
            return 0;
        }

        if (getLevel() > android.util.Log.DEBUG) {
            return 0;
        }

        if (proxy != null) {
            proxy.debug("AppCommonLog", msg, tr);
        }

        if (enabled) {
            return android.util.Log.d(tag, msg, tr);
        }

        return 0;
    }

    public static int info(String tag, String msg) {
        if (msg == null) {
            return 0;
        }

        if (getLevel() > android.util.Log.INFO) {
            return 0;
        }

        if (proxy != null) {
            proxy.debug("AppCommonLog", msg);
        }

        if (enabled) {
            return android.util.Log.i(tag, msg);
        }

        return 0;
    }

    public static int warn(String msg) {
        if (msg == null) {
            return 0;
        }

        if (getLevel() > android.util.Log.WARN) {
            return 0;
        }

        if (proxy != null) {
            // Caller info is built separately for each sink, so the stack is walked twice when the
            // proxy and the platform log are both active.
            proxy.warn("AppCommonLog", withCallerInfo(msg));
        }

        if (enabled) {
            return android.util.Log.w("AppCommonLog", withCallerInfo(msg));
        }

        return 0;
    }

    public static int warn(String tag, String msg) {
        if (msg == null) {
            return 0;
        }

        if (getLevel() > android.util.Log.WARN) {
            return 0;
        }

        if (proxy != null) {
            proxy.warn("AppCommonLog", msg);
        }

        if (enabled) {
            return android.util.Log.w(tag, msg);
        }

        return 0;
    }

    public static int warn(String tag, String msg, Throwable tr) {
        if (msg == null && tr == null) {
            return 0;
        }

        if (getLevel() > android.util.Log.WARN) {
            return 0;
        }

        if (proxy != null) {
            proxy.warn("AppCommonLog", msg, tr);
        }

        if (enabled) {
            return android.util.Log.w(tag, msg, tr);
        }

        return 0;
    }

    public static int error(String tag, String msg) {
        if (msg == null) {
            return 0;
        }

        if (getLevel() > android.util.Log.ERROR) {
            return 0;
        }

        if (proxy != null) {
            proxy.error("AppCommonLog", msg);
        }

        if (enabled) {
            return android.util.Log.e(tag, msg);
        }

        return 0;
    }

    public static int error(String tag, String msg, Throwable tr) {
        if (msg == null && tr == null) {
            return 0;
        }

        if (getLevel() > android.util.Log.ERROR) {
            return 0;
        }

        if (proxy != null) {
            proxy.error("AppCommonLog", msg, tr);
        }

        if (enabled) {
            return android.util.Log.e(tag, msg, tr);
        }

        return 0;
    }


    /**
     * Short forms of debug, info, warn and error, under the names most callers use.
     */
    public static int d(String tag, String msg) {
        return debug(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return debug(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return info(tag, msg);
    }

    public static int w(String tag, String msg) {
        return warn(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return warn(tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return error(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return error(tag, msg, tr);
    }

    /**
     * Use this interface to let the MSME know where to redirect MSME log messages.
     */
    public interface FileLogProxy {
        int debug(String tag, String msg);
        int debug(String tag, String msg, Throwable tr);
        int warn(String tag, String msg);
        int warn(String tag, String msg, Throwable tr);
        int error(String tag, String msg);
        int error(String tag, String msg, Throwable tr);
    }

}
