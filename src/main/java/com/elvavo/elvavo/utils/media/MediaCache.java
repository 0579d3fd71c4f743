/*
 * Keeps a two-level cache, in RAM and on disk, that maps URL strings to local File objects. The
 * entries are File references serialized as JSON, not the file contents. init() builds the single
 * shared instance once and stores the context; getInstance() returns that instance through init().
 * getFile() checks on every lookup that the file still exists, so an entry whose file was deleted
 * outside the cache is dropped instead of returned. clear() invalidates both levels, close() only
 * the RAM level and delete() only the disk level.
 */
package com.elvavo.elvavo.utils.media;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.elvavo.elvavo.utils.FileUtil;
import com.vincentbrison.openlibraries.android.dualcache.Builder;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import com.vincentbrison.openlibraries.android.dualcache.JsonSerializer;

import java.io.File;

public class MediaCache {
    private final static String TAG = MediaCache.class.getSimpleName();

    private static MediaCache instance = null;
    private static Context appContext;

    private DualCache<File> cache;

    /**
     * Only the first call does anything: later calls return at once, even with a different
     * context, so the first context passed is the one kept.
     */
    public static void init(Context context) {
        if (instance != null) {
            return;
        }
        appContext = context;
        instance = new MediaCache(context);
    }

    public static MediaCache getInstance() {
        init(appContext);
        return instance;
    }

    public MediaCache(Context context) {
        int versionCode = getVersionCode(context);
        JsonSerializer<File> fileJsonSerializer = new JsonSerializer<>(File.class);
        // The RAM limit comes from getMemoryCacheSize and the disk limit is 100 * 1024 * 1024 =
        // 104,857,600 bytes. The TAG and the app's version code are handed to the builder as the
        // cache's identity, and the same JSON serializer is used for both levels.
        this.cache = new Builder<File>(TAG, versionCode).enableLog().useSerializerInRam(getMemoryCacheSize(context), fileJsonSerializer).useSerializerInDisk(100 * 1024 * 1024, getDiskCacheDir(context), fileJsonSerializer).build();
    }

    public File getFile(String url) {
        File file = cache.get(url);

        // An entry whose file is gone is deleted from the cache, so later lookups for that URL
        // miss straight away rather than checking the disk again.
        if (file != null && !file.exists()) {
            remove(url);
            file = null;
        }

        return file;
    }

    public void putFile(String url, File file) {
        cache.put(url, file);
    }

    public void remove(String url) {
        cache.delete(url);
    }

    public void clear() {
        cache.invalidate();
    }

    public void close() {
        cache.invalidateRAM();
    }

    public void delete() {
        cache.invalidateDisk();
    }

    /**
     * Uses one sixteenth of the per-app memory class, in bytes. For example, a memory class of 64
     * MB gives 1024 * 1024 * 64 / 16 = 4,194,304 bytes.
     */
    private int getMemoryCacheSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();

        return 1024 * 1024 * memoryClass / 16;
    }

    private int getVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // Returns 1 when there is no PackageManager, and also, through the catch below, when
            // the package cannot be found.
            return pm == null ? 1 : pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
        }

        return 1;
    }

    private File getDiskCacheDir(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            // No external cache dir, fall back to the app's cache directory
            cacheDir = FileUtil.getDirectory(FileUtil.FileType.Cache);
        }

        // Return a directory for media cache
        return new File(cacheDir, "MediaCache");
    }
}
