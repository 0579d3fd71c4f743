package com.elvavo.elvavo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvavo.elvavo.main.ApplicationClass;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's preferences, kept in the default shared preferences of the application. Values set
 * with putKeepBoolean go to a separate file that is not part of the user's settings.
 */
public class PrefStore {

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationClass.getInstance());
    }

    private static SharedPreferences getKeepPreferences() {
        Context context = ApplicationClass.getInstance();
        return context.getSharedPreferences(context.getPackageName() + "_keep", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    /**
     * A copy of the stored set, so callers may change it and put it back.
     */
    public static Set<String> getStringSet(String key, Set<String> defaultValue) {
        Set<String> value = getPreferences().getStringSet(key, null);
        return value != null ? new HashSet<String>(value) : defaultValue;
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * A null set removes the key.
     */
    public static void putStringSet(String key, Set<String> value) {
        getPreferences().edit().putStringSet(key, value).apply();
    }

    public static void putKeepBoolean(String key, boolean value) {
        getKeepPreferences().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }
}
