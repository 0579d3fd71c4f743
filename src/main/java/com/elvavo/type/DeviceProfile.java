/*
 * Reads typed values from a string property map and falls back to a default when a key is absent
 * or its value cannot be parsed.
 */
package com.elvavo.type;

import com.elvavo.Log;

import java.util.Map;

public class DeviceProfile {
    private Map<String,String> properties;

    public int getInt(String key) {
		try {
			if (properties.containsKey(key))
				return Integer.valueOf(properties.get(key));
		} catch (Exception ex) {
			Log.d("DeviceProfile.getInt(key:" + key + ") exception-" + ex.getClass().getSimpleName());
		}
		// -1 covers both an absent key and an unparsable value, so a stored "-1" cannot be told
		// apart from either.
		return -1;
    }

    public boolean getBoolean(String key) {
		try {
			if (properties.containsKey(key))
				return Boolean.valueOf(properties.get(key));
		} catch (Exception ex) {
			Log.d("DeviceProfile.getBoolean(key:" + key + ") exception-" + ex.getClass().getSimpleName());
		}
		// Boolean.valueOf yields true only for "true" in any letter case; any other text gives
		// false.
		return false;
    }

    public boolean hasKey(String key) {
    	return properties.containsKey(key);
    }

    public String getString(String key) {
        return properties.get(key);
    }

}
