/*
 * Stand-in for the TSM factory of the SPIRIT DSP voice engine (com.spiritdsp.tsm), which no
 * registry here serves. There is no SPIRIT engine in this build: createTSM reports that no TSM
 * could be made (null), which the caller treats as a failed creation.
 */
package com.spiritdsp.tsm;

import android.app.Activity;
import android.util.Log;

public class TSM_factory {

    public static Object createTSM(Activity activity) {
        Log.w("TSM_factory", "createTSM: no SPIRIT engine in this build");
        return null;
    }
}
