/*
 * Holds a social network name, id and type in a string map. The map is built either from three
 * values or by parsing a "key=value; " text such as the one getInfoString produces. isInfoValid
 * reports whether parsing found at least one pair, and it is always true for the three-value
 * constructor.
 */
package com.elvavo.elvavo.call;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.management.messages.enums.SocialNetworkType;

import java.util.List;
import java.util.Map;

public class SocialIdentity {

    private static final List<String> KEYS_LIST;
    private static final String INFO_STRING;
    private final Map<String, String> mInfoMap = Maps.newHashMap();
    private boolean mIsInfoValid;

    static {
        KEYS_LIST = Lists.newArrayList();
        KEYS_LIST.add("socialName");
        KEYS_LIST.add("socialId");
        KEYS_LIST.add("socialType");
        String infoString = "";
        for (String key : KEYS_LIST) {
            infoString += (key + "=%s; ");
        }
        INFO_STRING = infoString;
    }

    public SocialIdentity(String socialInfoString) {
        mIsInfoValid = parseSocialInfo(socialInfoString);
    }

    /**
     * Argument order is id, name, type, unlike getInfoString, which takes name, id, type; null
     * values are stored as given.
     */
    public SocialIdentity(String id, String name, String type) {
        mInfoMap.put("socialName", name);
        mInfoMap.put("socialId", id);
        mInfoMap.put("socialType", type);
        mIsInfoValid = true;
    }

    public static String getInfoString(final String socialName,
                                       final String socialId,
                                       final SocialNetworkType socialType) {
        String info = null;
        try {
            // Any exception, such as one from a null socialType, is swallowed and null is
            // returned.
            info = String.format(INFO_STRING, socialName, socialId, socialType.name());
        } catch (Exception e) {}
        return info;
    }

    private boolean parseSocialInfo(final String socialInfo) {
        boolean result = false;

        mInfoMap.clear();

        // Split into key-value pairs
        String[] split = socialInfo.split(";[ ]*");
        for (String keyValuePair : split) {
            if (keyValuePair.isEmpty()) {
                continue;
            }
            // Splits at the first '=', so a value may itself contain '='. A piece that starts with
            // '=' or has none is logged and skipped, and a repeated key keeps its last value.
            int index = keyValuePair.indexOf('=');
            if (index > 0) {
                // Get value and key
                String targetKey = keyValuePair.substring(0, index);
                String value = keyValuePair.substring(index + 1);
                if (Strings.isNullOrEmpty(targetKey) || Strings.isNullOrEmpty(value)) {
                    continue;
                }
                mInfoMap.put(targetKey, value);
            } else {
                Log.wtf("Got unknown value : " + keyValuePair);
            }
        }

        if (!mInfoMap.isEmpty()) {
            result = true;
        }

        return result;
    }

    public boolean isInfoValid() {
        return mIsInfoValid;
    }

    public String get(final String key) {
        return mInfoMap.get(key);
    }

    public String getSocialName() {
        return get("socialName");
    }

    public String getSocialId() {
        return get("socialId");
    }
}
