/*
 * Reports ICE as enabled only when the server-provided VoIP ICE setting is exactly "ICE_EN=1" and
 * the app configuration also enables it.
 */
package com.elvavo.elvavo.utils;

import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;

public class IceUtil {
    private static final String DEBUG_TAG = IceUtil.class.getSimpleName();

    public static boolean isIceEnabled() {
        Log.d(DEBUG_TAG, "iceSettings.inValue():  " + ElvavoDatabase.System.voipIceSettings.getStringOrDefault(""));

        // A missing setting reads as the empty string, so it counts as disabled.
        final boolean iceEnabledFromServer = "ICE_EN=1".equals(ElvavoDatabase.System.voipIceSettings.getStringOrDefault(""));
        Log.d(DEBUG_TAG, "iceEnabledFromServer: " + iceEnabledFromServer);

        final boolean iceEnabledInAppConfig = ConfigUtils.isIceEnabled();
        Log.d(DEBUG_TAG, "iceEnabledInAppConfig: " + iceEnabledInAppConfig);

        Log.d(DEBUG_TAG, "return value:  " + (iceEnabledFromServer && iceEnabledInAppConfig));
        return iceEnabledFromServer && iceEnabledInAppConfig;
    }
}
