/*
 * Reports free storage bytes and whether the primary CPU ABI is armeabi.
 */
package com.elvavo.elvavo.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.elvavo.Log;

import java.io.File;

public class DeviceInfoUtil {

    private static final String logTag = DeviceInfoUtil.class.getSimpleName();

    /**
     * 200 MiB, 209,715,200 bytes; the int product stays below Integer.MAX_VALUE before widening to
     * long.
     */
    public static final long LOW_MEMORY_THRESHOLD = 200 * 1024 * 1024;

    private DeviceInfoUtil() {

    }

    /**
     * Measures the public DCIM directory first and returns at once if above the threshold;
     * otherwise it measures the video directory and returns that if above. Failing both, the last
     * measured size is returned: the DCIM figure when the video directory is null or cannot be
     * read, or 0 after a DCIM error.
     */
    public static long getFreeStorageSize() {
        long size = 0;
        try {
            File file = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            StatFs fs = new StatFs(file.getAbsolutePath());
            size = fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
            if (size > LOW_MEMORY_THRESHOLD) {
                return size;
            }
        } catch (Exception e) {
            Log.d(logTag, "Error on getting DCIM free size.", e);
            size = 0;
        }

        try {
            File videoDirectory = FileUtil.getDirectory(FileUtil.FileType.Video);
            if (videoDirectory != null) {
                StatFs fs = new StatFs(videoDirectory.getAbsolutePath());
                size = fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
            }
            if (size > LOW_MEMORY_THRESHOLD) {
                return size;
            }
        } catch (Exception e) {
            Log.d(logTag, "Error on getting Video free size.", e);
        }

        return size;
    }

    /**
     * Check if the cpu architecture is armeabi
     *
     * @return true if build.cpu_abi equals armeabi, ignoring case
     */
    public static boolean isArmeabiCpu() {
        return "armeabi".equalsIgnoreCase(Build.CPU_ABI);
    }

}
