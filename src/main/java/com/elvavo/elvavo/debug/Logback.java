/*
 * Deletes or inspects a log directory under external storage, whose name defaults to "app_log_"
 * plus the package name. Both entry points lazily fill the shared static name on first use with a
 * context. clearLogs then deletes the tree depth first, and hasLogFiles searches it for any
 * regular file.
 */
package com.elvavo.elvavo.debug;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.elvavo.elvavo.utils.FileUtil;

import java.io.File;

public class Logback {

    private final static String tag = Logback.class.getSimpleName();

    /**
     * Public and shared by both entry points. Once set, by a caller or by the lazy default, later
     * contexts do not change it.
     */
    public static String logDirName;

    public static void clearLogs(Context context) {
        if (TextUtils.isEmpty(logDirName) && context != null)
        {
            logDirName = "app_log_" + context.getPackageName();
        }

        File logDir = new File(Environment.getExternalStorageDirectory(), logDirName);

        deleteRecursively(logDir);
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory. Failures are only logged and are not reported to the caller.
     */
    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();

            if (files != null) {
                for (File f : files) {
                    deleteRecursively(f);
                }
            }

            boolean deleted = file.delete();
            Log.d(tag, "log directory, " + file.getAbsolutePath()
                    + " deletion: " + deleted);
        } else if (file.isFile()) {
            // The size is read before deletion because length() returns 0 once the file is gone.
            long size = file.length();
            boolean deleted = file.delete();
            Log.d(tag, "log file, " + file.getAbsolutePath() + " (" + FileUtil.formatFileSize(size)
                    + ") deletion: " + deleted);
        }
    }

    public static boolean hasLogFiles(Context context)
    {
        if (TextUtils.isEmpty(logDirName) && context != null)
        {
            logDirName = "app_log_" + context.getPackageName();
        }

        File logDir = new File(Environment.getExternalStorageDirectory(), logDirName);

        return containsLogFiles(logDir);
    }

    /**
     * Checks if a given directory contains any file (not directories) within
     * itself
     */
    public static boolean containsLogFiles(File file) {
        if (file == null || !file.exists() || !file.isDirectory()) {
            return false;
        }

        // Returns true on the first regular file found at any depth, so a tree of empty
        // subdirectories yields false.
        File[] files = file.listFiles();

        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    if (containsLogFiles(f))
                        return true;
                } else if (f.isFile()) {
                    return true;
                }
            }
        }
        return false;
    }

}
