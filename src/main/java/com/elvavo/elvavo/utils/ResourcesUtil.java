/*
 * Maps a country code to its flag drawable by resource name, returning 0 when no drawable exists
 * or when the Taiwan flag is suppressed for users whose SIM MCC or stored country is China. The
 * SIM MCC is cached in static fields and reread at most every five seconds.
 */
package com.elvavo.elvavo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;

import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.utils.DeviceInfoHelper;

public class ResourcesUtil {

    private static long lastMccUpdate = 0;
    private static String homeMcc = null;

    public static int getFlagResourceId(Context context, String countryId) {
        // String literals are interned, so every caller locks the same object while refreshing the
        // cached MCC.
        synchronized ("flag_64_") {

            // lastMccUpdate starts at 0, so the first call always reads the SIM MCC.
            if (lastMccUpdate + 5 * 1000L < SystemClock.elapsedRealtime()) {
                DeviceInfoHelper info = new DeviceInfoHelper(context);
                Log.i("getHomeMCC : " + info.getSimMcc());
                homeMcc = info.getSimMcc();
                lastMccUpdate = SystemClock.elapsedRealtime();
            }
        }

        Resources resources = context.getResources();

        if (resources == null) {
            Log.wtf("How come cannot get app's resources!!!");
            return 0;
        }

        // If the MCC is China or the ISO country code is China,
        // no flag is shown for Taiwan.
        if ("460".equals(homeMcc) || "CN".equalsIgnoreCase(ElvavoDatabase.User.getIsoCountryCode()))
        {
            if ("TW".equalsIgnoreCase(countryId))
            {
                return 0;
            }
        }

        // getIdentifier returns 0 when nothing matches; e.g. "US" looks up drawable flag_64_us.
        // countryId must not be null.
        return resources.getIdentifier("flag_64_" + countryId.toLowerCase(), "drawable", context.getPackageName());
    }

}
