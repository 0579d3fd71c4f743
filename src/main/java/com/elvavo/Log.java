/*
 * Routes log messages to up to three sinks: an optional file proxy, an optional remote proxy and,
 * when the enabled flag is set, android.util.Log. Every logging method first drops input with
 * nothing to log, then compares getLogLevel() with its Android priority, and then calls the file
 * proxy, the remote proxy and android.util.Log in that order. The single-letter methods only
 * forward to the long forms. The level, the flag and both proxies are static, so one setting
 * applies to every caller in the process.
 */
package com.elvavo;

/**
 * Provides methods to log the debug logs
 *
 */
public final class Log
{
    /**
     * Optional sink for every level. When it is null, the file step is skipped. Whatever its
     * methods return is discarded.
     */
    public static ElvavoFileLogProxy fileLogProxy;
    /**
     * Optional sink. When it is null, the remote step is skipped. Like the file proxy, it is
     * called whether or not enabled is set.
     */
    public static ElvavoRemoteLogProxy remoteLogProxy;

    // 100 means logging is off
    private static int logLevel = 100;

    //set this to also write to android.util.Log
    public static boolean enabled;

    /**
     * Accepts only the six android.util.Log priorities (VERBOSE 2 through ASSERT 7) and 100. Any
     * other value throws IllegalArgumentException and leaves the level as it was. A message passes
     * when its priority is at least the level: with WARN (5), debug (3) is dropped and error (6)
     * is kept.
     */
    public static void setLogLevel(int aLevel)
    {
        switch (aLevel)
        {
            case android.util.Log.INFO:
            case android.util.Log.WARN:
            case android.util.Log.DEBUG:
            case android.util.Log.VERBOSE:
            case android.util.Log.ERROR:
            case android.util.Log.ASSERT:
            case 100:

                logLevel = aLevel;
                break;

            default:
                throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + aLevel);
        }
    }

    /**
     * Every logging method reads this before touching any sink. The starting value 100 is above
     * every Android priority, so nothing is logged until setLogLevel lowers it.
     */
    public static int getLogLevel()
    {
        if (logLevel == -1)
            //default return 100 (logging off)
            return 100;
        else
            return logLevel;
    }

    /**
     * Delegates straight to android.util.Log, so neither the level nor the enabled flag affects
     * it.
     */
    public static String getStackTraceString(Throwable tr)
    {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * Returns 0 for a null message, for a filtered level, or when enabled is false; otherwise
     * returns the android.util.Log result. The one-argument overloads use the ElvavoCommonLog tag
     * and prefix caller info.
     */
    public static int verbose(String msg)
    {
        if(null == msg)
            return 0;

        if(getLogLevel() > android.util.Log.VERBOSE)
            return 0;

        // buildMessage walks the stack again on each call, so the three sinks each get their own
        // prefix, and all three name the same caller.
        if(null != fileLogProxy) fileLogProxy.verbose("ElvavoCommonLog", buildMessage(msg));

        if(null != remoteLogProxy) remoteLogProxy.verbose("ElvavoCommonLog", buildMessage(msg));

        // The enabled flag only gates android.util.Log, and both proxies have already run by this
        // point. The value returned is android.util.Log's result, not a proxy's.
        if(enabled)
            return android.util.Log.v("ElvavoCommonLog", buildMessage(msg));
        else
            return 0;
    }

    public static int verbose(String tag, String msg)
    {
        if(null == msg)
            return 0;

        if(getLogLevel() > android.util.Log.VERBOSE)
            return 0;

        // Tagged forms send msg exactly as given, with no caller prefix. The caller's tag reaches
        // the file proxy and android.util.Log.
        if(null != fileLogProxy) fileLogProxy.verbose(tag, msg);

        // The remote proxy always gets the ElvavoCommonLog tag, here and in every tagged overload,
        // whatever tag the caller passed.
        if(null != remoteLogProxy) remoteLogProxy.verbose("ElvavoCommonLog", msg);

        if(enabled)
            return android.util.Log.v(tag, msg);
        else
            return 0;
    }

    public static int info(String tag, String msg, Throwable tr)
    {
        // Either msg or tr may be null, but not both. A null msg that comes with a throwable is
        // passed on as null to every sink.
        if(null == msg && tr == null)
            return 0;

        // INFO is 4, so this runs only when the level is VERBOSE, DEBUG or INFO.
        if(getLogLevel() > android.util.Log.INFO)
            return 0;

        if(null != fileLogProxy) fileLogProxy.verboseWithThrowable(tag, msg, tr);

        // ElvavoRemoteLogProxy takes a throwable only in error, so this form and the
        // three-argument debug and warn send only msg to the remote sink and leave out tr.
        if(null != remoteLogProxy) remoteLogProxy.info("ElvavoCommonLog", msg);

        if(enabled)
            return android.util.Log.i(tag, msg, tr);
        else
            return 0;
    }

    public static int info(String msg)
    {
        if(null == msg)
            return 0;

        if(getLogLevel() > android.util.Log.INFO)
            return 0;

        if(null != fileLogProxy) fileLogProxy.info("ElvavoCommonLog", buildMessage(msg));

        if(null != remoteLogProxy) remoteLogProxy.info("ElvavoCommonLog", buildMessage(msg));

        if(enabled)
            return android.util.Log.i("ElvavoCommonLog", buildMessage(msg));
        else
            return 0;
    }

    public static int info(String tag, String msg)
    {
        if(null == msg)
            return 0;

        if(getLogLevel() > android.util.Log.INFO)
            return 0;

        if(null != fileLogProxy) fileLogProxy.info(tag, msg);

        if(null != remoteLogProxy) remoteLogProxy.info("ElvavoCommonLog", msg);

        if(enabled)
            return android.util.Log.i(tag, msg);
        else
            return 0;
    }

    public static int debug(String msg)
    {
        if(null == msg)
            return 0;

        if(getLogLevel() > android.util.Log.DEBUG)
            return 0;

        if(null != fileLogProxy) fileLogProxy.debug("ElvavoCommonLog", buildMessage(msg));

        // Here the remote proxy gets msg without the caller prefix that the file proxy and
        // android.util.Log receive.
        if(null != remoteLogProxy) remoteLogProxy.debug("ElvavoCommonLog", msg);

        if(enabled)
            return android.util.Log.d("ElvavoCommonLog", buildMessage(msg));
        else
            return 0;
    }

    public static int debug(String tag, String msg)
    {
        if(null == msg)
            return 0;

        if(getLogLevel() > android.util.Log.DEBUG)
            return 0;

        if(null != fileLogProxy) fileLogProxy.debug(tag, msg);

        if(null != remoteLogProxy) remoteLogProxy.debug("ElvavoCommonLog", msg);

        if(enabled)
            return android.util.Log.d(tag, msg);
        else
            return 0;
    }

    public static int debug(String tag, String msg, Throwable tr)
    {
        if(null == msg && tr == null)
            return 0;

        if(getLogLevel() > android.util.Log.DEBUG)
            return 0;

        if(null != fileLogProxy) fileLogProxy.infoWithThrowable(tag, msg, tr);

        if(null != remoteLogProxy) remoteLogProxy.debug("ElvavoCommonLog", msg);

        if(enabled)
            return android.util.Log.d(tag, msg, tr);
        else
            return 0;
    }

    public static int warn(String msg)
    {
        if(null == msg)
            return 0;

        if(getLogLevel() > android.util.Log.WARN)
            return 0;

        if(null != fileLogProxy) fileLogProxy.warn("ElvavoCommonLog", buildMessage(msg));

        if(null != remoteLogProxy) remoteLogProxy.warn("ElvavoCommonLog", buildMessage(msg));

        if(enabled)
            return android.util.Log.w("ElvavoCommonLog", buildMessage(msg));
        else
            return 0;
    }

    public static int warn(String tag, String msg)
    {
        if(null == msg)
            return 0;

        if(getLogLevel() > android.util.Log.WARN)
            return 0;

        if(null != fileLogProxy) fileLogProxy.warn(tag, msg);

        if(null != remoteLogProxy) remoteLogProxy.warn("ElvavoCommonLog", msg);

        if(enabled)
            return android.util.Log.w(tag, msg);
        else
            return 0;

    }

    public static int warn(String tag, String msg, Throwable tr)
    {
        if(null == msg && tr == null)
            return 0;

        if(getLogLevel() > android.util.Log.WARN)
            return 0;

        if(null != fileLogProxy) fileLogProxy.debugWithThrowable(tag, msg, tr);

        if(null != remoteLogProxy) remoteLogProxy.warn("ElvavoCommonLog", msg);

        if(enabled)
            return android.util.Log.w(tag, msg, tr);
        else
            return 0;
    }

    public static int error(String msg)
    {
        if(null == msg)
            return 0;

        if(getLogLevel() > android.util.Log.ERROR)
            return 0;

        if(null != fileLogProxy) fileLogProxy.error("ElvavoCommonLog", buildMessage(msg));

        if(null != remoteLogProxy) remoteLogProxy.error("ElvavoCommonLog", buildMessage(msg));

        if(enabled)
            return android.util.Log.e("ElvavoCommonLog", buildMessage(msg));
        else
            return 0;
    }

    public static int error(String tag, String msg)
    {
        if(null == msg)
            return 0;

        if(getLogLevel() > android.util.Log.ERROR)
            return 0;

        if(null != fileLogProxy) fileLogProxy.error(tag, msg);

        if(null != remoteLogProxy) remoteLogProxy.error("ElvavoCommonLog", msg);

        if(enabled)
            return android.util.Log.e(tag, msg);
        else
            return 0;
    }

    public static int error(String msg, Throwable tr)
    {
        // Goes through the tagged path, so unlike error(String) no caller prefix is built.
        return error("ElvavoCommonLog", msg, tr);
    }

    public static int error(String tag, String msg, Throwable tr)
    {
        if(null == msg && tr == null)
            return 0;

        if(getLogLevel() > android.util.Log.ERROR)
            return 0;

        if(null != fileLogProxy) fileLogProxy.warnWithThrowable(tag, msg, tr);

        // error is the one remote method that takes a throwable, so tr reaches the remote sink
        // here.
        if(null != remoteLogProxy) remoteLogProxy.error("ElvavoCommonLog", msg, tr);

        if(enabled)
            return android.util.Log.e(tag, msg, tr);
        else
            return 0;
    }

    public static int wtf(String msg)
    {
        if(null == msg)
            return 0;

        // ASSERT is 7, the highest priority setLogLevel accepts, so wtf logs at every accepted
        // level except 100.
        if(getLogLevel() > android.util.Log.ASSERT)
            return 0;

        // The proxies have no wtf method, so both receive these messages through their error
        // methods.
        if(null != fileLogProxy) fileLogProxy.error("ElvavoCommonLog", buildMessage(msg));

        if(null != remoteLogProxy) remoteLogProxy.error("ElvavoCommonLog", buildMessage(msg));

        if(enabled)
            return android.util.Log.wtf("ElvavoCommonLog", buildMessage(msg));
        else
            return 0;
    }

    public static int wtf(String tag, String msg)
    {
        if(null == msg)
            return 0;

        if(getLogLevel() > android.util.Log.ASSERT)
            return 0;

        if(null != fileLogProxy) fileLogProxy.error(tag, msg);

        if(null != remoteLogProxy) remoteLogProxy.error("ElvavoCommonLog", msg);

        if(enabled)
            return android.util.Log.wtf(tag, msg);
        else
            return 0;

    }

    public static int wtf(String msg, Throwable tr)
    {
        return wtf("ElvavoCommonLog", msg, tr);
    }

    public static int wtf(String tag, String msg, Throwable tr)
    {
        if(null == msg && tr == null)
            return 0;

        if(getLogLevel() > android.util.Log.ASSERT)
            return 0;

        if(null != fileLogProxy) fileLogProxy.warnWithThrowable(tag, msg, tr);

        if(null != remoteLogProxy) remoteLogProxy.error("ElvavoCommonLog", msg, tr);

        if(enabled)
            return android.util.Log.wtf(tag, msg, tr);
        else
            return 0;
    }

    /**
     * Each single-letter method adds nothing of its own. It forwards to the long form of the same
     * level with the same arguments.
     */
    public static int v(String msg)
    {
        return verbose(msg);
    }

    public static int v(String tag, String msg)
    {
        return verbose(tag, msg);
    }

    public static int d(String msg)
    {
        return debug(msg);
    }

    public static int d(String tag, String msg)
    {
        return debug(tag, msg);
    }

    /**
     * The default tag is supplied here, so as with error(msg, tr) the message gets no caller
     * prefix.
     */
    public static int d(String msg, Throwable tr)
    {
        return debug("ElvavoCommonLog", msg, tr);
    }

    public static int d(String tag, String msg, Throwable tr)
    {
        return debug(tag, msg, tr);
    }

    public static int i(String msg)
    {
        return info(msg);
    }

    public static int i(String tag, String msg)
    {
        return info(tag, msg);
    }

    public static int i(String msg, Throwable tr)
    {
        return info("ElvavoCommonLog", msg, tr);
    }

    public static int i(String tag, String msg, Throwable tr)
    {
        return info(tag, msg, tr);
    }

    public static int w(String msg)
    {
        return warn(msg);
    }

    public static int w(String tag, String msg)
    {
        return warn(tag, msg);
    }

    public static int w(String msg, Throwable tr)
    {
        return warn("ElvavoCommonLog", msg, tr);
    }

    public static int w(String tag, String msg, Throwable tr)
    {
        return warn(tag, msg, tr);
    }

    public static int e(String msg)
    {
        return error(msg);
    }

    public static int e(String tag, String msg)
    {
        return error(tag, msg);
    }

    public static int e(String msg, Throwable tr)
    {
        return error(msg, tr);
    }

    public static int e(String tag, String msg, Throwable tr)
    {
        return error(tag, msg, tr);
    }

    /**
     * Depends only on the level, not on the enabled flag or the proxies, so it can be true while
     * nothing reaches android.util.Log.
     */
    public static boolean isLogEnabled()
    {
        return (getLogLevel() != 100);
    }

    /**
     * Appends "<tid>[Class.method line]". Index 3 skips this method, buildMessage and the public
     * Log method; further frames of Log itself (the short forms) and of NewLog are skipped too,
     * landing on their caller. With fewer than four frames the result is "<tid>[]".
     */
    private static void appendCallerInfo(final StringBuilder sb)
    {
        // new Throwable() captures the current stack, with this method at index 0.
        StackTraceElement[] traces = new Throwable().getStackTrace();
        sb.append("<").append(android.os.Process.myTid()).append(">[");
        int frame = 3;
        // Worked case for e(msg): [0] appendCallerInfo, [1] buildMessage, [2] error, [3] Log.e,
        // [4] app code. Frame 3 belongs to Log, so the loop moves on and stops at 4. The length -
        // 1 bound keeps frame inside the array even when every later frame is Log's.
        while(null != traces && frame < traces.length - 1 && (Log.class.getName().equals(traces[frame].getClassName()) || NewLog.class.getName().equals(traces[frame].getClassName())))
            frame++;
        // This guards traces[frame], because with fewer than four frames index 3 would not exist.
        if(null != traces && traces.length >= 4) {
            try{
                // lastIndexOf returns -1 for a class with no package, so +1 keeps the whole name;
                // com.elvavo.Foo becomes Foo.
                String className = traces[frame].getClassName();
                sb.append(className, className.lastIndexOf('.') + 1, className.length());
            } catch(IndexOutOfBoundsException iobe) {
                // No op, just eat it.
            }
            String methodName = traces[frame].getMethodName();
            int lineNumber = traces[frame].getLineNumber();
            // Example prefix: <1234>[MainActivity.onCreate 42]. buildMessage then appends msg
            // right after the bracket with no separator.
            sb.append(".").append(methodName).append(" ").append(lineNumber);
        }
        sb.append("]");
    }

    /**
     * The public Log method must call this directly, because appendCallerInfo's starting index of
     * 3 assumes exactly this method and itself sit between it and the stack capture.
     */
    private static String buildMessage(final String msg)
    {
        StringBuilder sb = new StringBuilder();
        appendCallerInfo(sb);
        sb.append(msg);
        return sb.toString();
    }

    /**
     * Sink type for fileLogProxy. Log calls each of these methods and passes the caller's tag
     * through in the tagged forms.
     */
    public interface ElvavoFileLogProxy{
        int verbose(String tag, String msg);
        int verboseWithThrowable(String tag, String msg, Throwable tr);

        int info(String tag, String msg);
        int infoWithThrowable(String tag, String msg, Throwable tr);

        int debug(String tag, String msg);
        int debugWithThrowable(String tag, String msg, Throwable tr);

        int warn(String tag, String msg);
        int warnWithThrowable(String tag, String msg, Throwable tr);

        int error(String tag, String msg);
    }

    public interface FileLogProxy
    {
        int i(String tag, String msg);
        int i(String tag, String msg, Throwable tr);

        int d(String tag, String msg);
        int d(String tag, String msg, Throwable tr);

        int w(String tag, String msg);
        int w(String tag, String msg, Throwable tr);

        int e(String tag, String msg);
        int e(String tag, String msg, Throwable tr);
    }

    /**
     * Sink type for remoteLogProxy. Only error has a throwable form, and the three-argument error
     * and wtf use it.
     */
    public interface ElvavoRemoteLogProxy
    {
        int verbose(String tag, String msg);
        int info(String tag, String msg);
        int debug(String tag, String msg);
        int warn(String tag, String msg);
        int error(String tag, String msg, Throwable tr);
        int error(String tag, String msg);
    }
}
