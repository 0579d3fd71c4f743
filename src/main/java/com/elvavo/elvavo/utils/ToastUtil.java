/*
 * Shows toasts but suppresses a repeat of the same text or string resource within five seconds of
 * its last display, using one shared map of display times.
 */
package com.elvavo.elvavo.utils;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;

/**
 * Util class to avoid showing the same toast repeatedly
 *
 */
public class ToastUtil {

    /**
     * Keys are String texts or Integer resource ids and values are epoch milliseconds of last
     * display; entries are never removed.
     */
    private static HashMap<Object, Long> lastShownTimes = new HashMap<Object, Long>();

    public static boolean showToast(Context context, String target) {
        return showToastWithDuration(context, target, Toast.LENGTH_SHORT);
    }

    public static boolean showToastWithDuration(Context context, String target, int duration) {
        // Returns false without showing if shown at most 5000 ms ago: after a display at 10000, a
        // call at 15000 is suppressed and one at 15001 shows.
        if (lastShownTimes.get(target) != null
                && (System.currentTimeMillis() - lastShownTimes.get(target) <= 1000 * 5))
            return false;

        Toast.makeText(context, target, duration).show();
        lastShownTimes.put(target, System.currentTimeMillis());

        return true;
    }

    /**
     * Same rule keyed by resource id; a String key and an Integer key never match each other.
     */
    public static boolean showToastResource(Context context, int resId, int duration) {
        if (lastShownTimes.get(resId) != null
                && (System.currentTimeMillis() - lastShownTimes.get(resId) <= 1000 * 5))
            return false;

        Toast.makeText(context, resId, duration).show();
        lastShownTimes.put(resId, System.currentTimeMillis());

        return true;
    }
}
