/*
 * Stand-in for the Log class of aSmack (package de.measite.smack), which no registry here serves.
 * The members keep the short names the callers use: c switches the log on or off, a writes a
 * line to the Android log.
 */
package de.measite.smack;

public class Log {
    public static boolean c = true;

    public static void a(String tag, String msg) {
        if (c) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void a(String tag, String msg, Throwable tr) {
        if (c) {
            android.util.Log.d(tag, msg, tr);
        }
    }
}
