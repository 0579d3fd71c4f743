/*
 * Stand-in for Google Analytics v3 for Android (com.google.analytics.tracking.android), which no
 * registry here serves.
 * Builds the parameter map of one hit.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the map of one hit. Unlike the library, set is private here, so callers can only use the
 * create methods and then build.
 */
public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    private MapBuilder set(String key, Object value) {
        if (value != null) {
            map.put(key, String.valueOf(value));
        }
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
                .set("&el", label).set("&ev", value);
    }

    public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
        return new MapBuilder().set("&t", "timing").set("&utc", category).set("&utt", intervalInMilliseconds)
                .set("&utv", name).set("&utl", label);
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
