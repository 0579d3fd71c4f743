/*
 * Loads one asset typeface into a static field, but only when the French locale is enabled in
 * configuration. Until a load succeeds, getTypeface returns null, so loadFont must run first.
 */
package com.elvavo.elvavo.utils.font;

import android.app.Activity;
import android.graphics.Typeface;

import com.elvavo.Log;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.LanguageUtil;

public class FontUtil {
    private static final String TAG = FontUtil.class.getSimpleName();
    private static Typeface typeface;

    public static void loadFont(Activity activity) {
        try {
            if (ConfigUtils.isLocaleEnabled(LanguageUtil.AVAILABLE_LOCALE.fr)) {
                typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/20151031-4_402501691913535497.ttf");
                Log.debug(TAG, "Load font from fonts/20151031-4_402501691913535497.ttf");
            }
        } catch (Exception e) {
            // A failure is only logged, and typeface keeps its previous value.
            Log.error(TAG, "Can't load typeface" + e.toString());
        }
    }

    public static Typeface getTypeface() {
        return typeface;
    }
}
