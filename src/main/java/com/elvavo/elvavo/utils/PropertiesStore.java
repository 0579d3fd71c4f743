/*
 * Keeps one process-wide java.util.Properties set of string key/value pairs, read from and written
 * back to an app-private file named after the package. load(context) must run before put or get do
 * anything: until it succeeds, put drops writes and get returns the caller's default. Each put or
 * remove rewrites the whole file through save, so after a successful write the file matches
 * memory. The typed getters and setters only convert to and from the stored decimal strings.
 */
package com.elvavo.elvavo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.elvavo.main.ApplicationClass;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class PropertiesStore {

    private static final String logTag = PropertiesStore.class.getSimpleName();

    private static Properties properties;

    public static void load(Context context)
    {
        // Runs only while nothing is loaded, so later calls do nothing; if both reading and
        // creating fail, properties stays null and the next call tries again.
        if (context != null && properties == null)
        {
            final String FILENAME = context.getPackageName();
            properties = null;
            FileInputStream fis = null;
            try {
                fis = context.openFileInput(FILENAME);
                if (fis != null) {
                    properties = new Properties();
                    properties.load(fis);
                }
            } catch (Exception e) {
                Log.w(logTag, e.toString(), e);
                // A missing file (openFileInput throws FileNotFoundException) or a bad parse lands
                // here; any partly read set is dropped so the branch below starts an empty file.
                properties = null;
            }
            if (null != fis)
            {
                try {
                    fis.close();
                } catch (Exception e) {
                    Log.w(logTag, e.toString(), e);
                }
            }

            // Writes an empty properties file so the next load finds one, and keeps the empty set
            // in memory.
            if (null == properties)
            {
                FileOutputStream fos = null;
                try {
                    fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
                    if (fos != null) {
                        properties = new Properties();
                        properties.store(fos, null);
                    }
                } catch (Exception e) {
                    Log.w(logTag, e.toString(), e);
                    properties = null;
                }
                if (null != fos)
                {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        Log.w(logTag, e.toString(), e);
                    }
                }
            }
        }
    }

    /**
     * MODE_PRIVATE replaces the file, so every current key is written out again on each save.
     */
    private static void save(Context context)
    {
        if (context != null && properties != null)
        {
            final String FILENAME = context.getPackageName();
            FileOutputStream fos = null;
            try {
                fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
                if (fos != null) {
                    properties.store(fos, null);
                }
            } catch (Exception e) {
                Log.w(logTag, e.toString(), e);
            }
            if (null != fos)
            {
                try {
                    fos.close();
                } catch (Exception e) {
                    Log.w(logTag, e.toString(), e);
                }
            }
        }
    }

    /**
     * A null value deletes the key; an empty key, a missing application instance or an unloaded
     * store makes the call do nothing, not even a save.
     */
    public static synchronized void put(String key, String value)
    {
        ApplicationClass appClass = ApplicationClass.getInstance();
        if (appClass != null && properties != null && !TextUtils.isEmpty(key)) {
            if (value != null) {
                properties.put(key, value);
            } else {
                properties.remove(key);
            }
            save(appClass);
        }
    }

    public static String get(String key, String defValue) {
        ApplicationClass appClass = ApplicationClass.getInstance();

        if (appClass != null && properties != null && !TextUtils.isEmpty(key)) {
            return properties.getProperty(key, defValue);
        } else {
            return defValue;
        }
    }

    public static int getInt(String key, int defValue) {
        int intResult;
        try {
            // The default is passed through as text so one parse covers both cases; a stored value
            // that is not a decimal int, such as "12a", falls back to defValue.
            intResult = Integer.parseInt(get(key, String.valueOf(defValue)));
        } catch (Exception e) {
            intResult = defValue;
        }

        return intResult;
    }

    public static synchronized void putInt(String key, int val) {
        String strVal = String.valueOf(val);
        put(key, strVal);
    }

    public static long getLong(String key, long defValue) {
        long longResult;
        try {
            longResult = Long.parseLong(get(key, String.valueOf(defValue)));
        } catch (Exception e) {
            longResult = defValue;
        }

        return longResult;
    }

    public static synchronized void putLong(String key, long val) {
        String strVal = String.valueOf(val);
        put(key, strVal);
    }
}
