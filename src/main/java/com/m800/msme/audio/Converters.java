/*
 * Copies native string containers (StringList, StringMap) into new Java collections, and a Bundle
 * into a new StringMap.
 */
package com.m800.msme.audio;

import android.os.Bundle;

import com.m800.msme.jni.MSMEUtils;
import com.m800.msme.jni.StringList;
import com.m800.msme.jni.StringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Converters {
    /**
     * Converts {@link StringList} to a list of strings.
     */
    public static List<String> toList(StringList stringList) {
        // A null input yields an empty list, never null.
        List<String> list = new ArrayList<>();
        if (stringList == null) {
            return list;
        }

        for (int i = 0; i < stringList.size(); i++) {
            list.add(stringList.get(i));
        }

        return list;
    }

    /**
     * Converts {@link StringMap} to a map of strings.
     */
    public static Map<String, String> toMap(StringMap stringMap) {
        Map<String, String> map = new HashMap<>();
        if (stringMap == null) {
            return map;
        }

        // Null and empty maps both come back as a new empty HashMap.
        if (stringMap.empty()) {
            return map;
        }

        // Keys are fetched as a StringList through MSMEUtils.keys, and each value is then read
        // back by key.
        List<String> keys = toList(MSMEUtils.keys(stringMap));
        for (String k : keys) {
            map.put(k, stringMap.get(k));
        }

        return map;
    }

    public static StringMap fromBundle(Bundle bundle) {
        StringMap stringMap = new StringMap();
        // A null bundle makes keySet throw here. Null values are skipped, and other non-strings
        // become String.valueOf text, so Integer 5 becomes "5" and true becomes "true".
        Set<String> keys = bundle.keySet();
        for (String k : keys) {
            Object o = bundle.get(k);
            if (o == null) {
                continue;
            }
            if (o instanceof String) {
                stringMap.set(k, (String) o);
            } else {
                stringMap.set(k, String.valueOf(o));
            }
        }
        return stringMap;
    }
}
