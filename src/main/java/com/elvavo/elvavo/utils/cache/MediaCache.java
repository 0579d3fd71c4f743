/*
 * Caches media in two tiers: decoded bitmaps in a byte-sized in-memory LRU with a per-entry
 * expiry, and raw bytes or files in a DiskLruCache kept in external or fallback cache storage. One
 * process-wide instance comes from getSharedMediaCache. Each method that takes a key URL-encodes
 * it first, so RAM and disk entries share one key format. Most disk methods first call
 * checkDiskCache, which reopens the disk cache lazily when it was closed, deleted or never opened.
 * Disk failures are logged and turned into misses or no-ops rather than thrown.
 */
package com.elvavo.elvavo.utils.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.LruCache;

import com.elvavo.Log;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.SystemTools;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MediaCache {
    private static final String DEBUG_TAG = MediaCache.class.getSimpleName();

    /**
     * The limit is in bytes, because sizeOf below returns each bitmap's byte count.
     */
    private LruCache<String, CachedBitmap> mMemoryCache;
    private DiskLruCache mDiskCache;
    private File mDirectory;

    private static MediaCache sImageCache; // shared access to image cache

    private MediaCache(int cacheSize) {
        mMemoryCache = new LruCache<String, CachedBitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, CachedBitmap cb) {
                // An entry adds 0 when an equal entry (CachedBitmap.equals compares bitmaps) is
                // already in the cache, so a shared bitmap counts once; a null bitmap also adds 0.
                // Otherwise size is bytes per row × height, so a 100×50 ARGB_8888 bitmap counts
                // 400 × 50 = 20000 bytes.
                int size = 0;
                if(!isObjectAlreadyInCache(cb)) {
                    final Bitmap bitmap = cb.getBitmap();

                    if (bitmap != null) {
                        size = bitmap.getRowBytes() * bitmap.getHeight();
                    }
                }
                return size;
            }
        };
        // Tries to open the disk cache at once; if that fails, later disk calls retry through
        // checkDiskCache.
        checkDiskCache();
    }

    public static MediaCache getSharedMediaCache() {
        final ApplicationClass appClass = ApplicationClass.getInstance();
        // Built once on first use. For example, a memory class of 64 MB gives 1024 × 1024 × 64 /
        // 16 = 4194304 bytes (4 MB) of RAM cache.
        if (sImageCache == null) {
            final ActivityManager am = (ActivityManager) appClass.getSystemService(Context.ACTIVITY_SERVICE);
            final int mem = am.getMemoryClass();

            // one sixteenth of the app's memory class, in bytes
            final int cacheSize = 1024 * 1024 * mem / 16;

            sImageCache = new MediaCache(cacheSize);
        }
        return sImageCache;
    }

    /**
     * Reports whether a usable disk cache exists after trying to open one. False means the folder
     * was unavailable or unwritable or the open failed, and callers then skip disk work.
     */
    private boolean checkDiskCache() {

        if (mDiskCache == null || mDiskCache.isClosed()) {
            openDiskCache();
        }

        return mDiskCache != null && !mDiskCache.isClosed();
    }

    /**
     * Removes a URL from the RAM cache.
     * @param cacheKey The URL of the media to remove from the RAM cache
     */
    public void removeFromRAMCache(String cacheKey) {
        Log.d(DEBUG_TAG, "removing from RAM cache: " + cacheKey);

        if (cacheKey != null) {
            // Escaped the same way as in storeToRAM, so the caller passes the raw URL.
            cacheKey = escapeCacheKey(cacheKey);
            if (mMemoryCache.remove(cacheKey) != null) {
                Log.d(DEBUG_TAG, "succesfully removed");
            }
            else {
                Log.d(DEBUG_TAG, "Didn't remove. Nothing was mapped to key");
            }
        }
    }

    /**
     * Removes a URL from the Disk cache.
     * @param cacheKey The URL of the media to remove from the Disk cache
     */
    public void removeFromDiskCache(String cacheKey) {
        Log.d(DEBUG_TAG, "removing from DISK cache: " + cacheKey);

        // Does nothing when no disk cache can be opened. DiskLruCache.remove returns false when no
        // entry exists under the key.
        if (checkDiskCache()) {
            if (cacheKey != null) {
                cacheKey = escapeCacheKey(cacheKey);
                try {
                    if (mDiskCache.remove(cacheKey)) {
                        Log.d(DEBUG_TAG, "succesfully removed");
                    }
                    else {
                        Log.d(DEBUG_TAG, "Didn't remove. Nothing was mapped to key");
                    }
                } catch (final IOException e) {
                    Log.e(DEBUG_TAG, "failed to remove from Disk Cache");
                }
            }
        }
    }

    /**
     * Returns null for a null key, a miss or an expired entry. Expired entries are only dropped
     * when read here, not in the background.
     */
    public Bitmap queryRAMCacheForImage(String cacheKey) {
        Bitmap bitmap = null;

        if (cacheKey != null) {
            cacheKey = escapeCacheKey(cacheKey);
            final CachedBitmap cb = mMemoryCache.get(cacheKey);
            if (cb != null) {
                long currentTime = System.currentTimeMillis();

                // A validity of -1 selects the default lifetime from getExpiredDuration. For
                // example, an entry stored at 0 and read at 600000 ms is removed and null is
                // returned.
                if (cb.getValidityTime() == -1) { // Use Default lifetime
                    // Check if the bitmap is expiry
                    if (currentTime - cb.creationTime >= getExpiredDuration()) {
                        // Drop the expired bitmap
                        mMemoryCache.remove(cacheKey);
                        return bitmap;
                    }
                } else {
                    // Check if the bitmap is expiry
                    if (currentTime - cb.creationTime >= cb.getValidityTime()) {
                        // Drop the expired bitmap
                        mMemoryCache.remove(cacheKey);
                        return bitmap;
                    }
                }

                bitmap = cb.getBitmap();
            }
        }
        return bitmap;
    }

    public Bitmap queryDiskCacheForImage(String cacheKey) {
        // The cast picks the two-argument overload. With no bitmap to reuse, options stay null and
        // the bytes are decoded plainly.
        return queryDiskCacheForImage(cacheKey, (Bitmap)null);
    }

    public Bitmap queryDiskCacheForImage(String cacheKey, Bitmap bitmapToReUse) {
        Bitmap bitmap = null;

        if (cacheKey != null) {
            cacheKey = escapeCacheKey(cacheKey);
            if (checkDiskCache()) {
                try {
                    final DiskLruCache.Snapshot snapshot = mDiskCache.get(cacheKey);
                    if (snapshot != null) {
                        // The whole value is read into memory so it can be decoded more than once:
                        // bounds first, then pixels.
                        final byte[] data = readValue(snapshot);
                        BitmapFactory.Options options = null;
                        if (bitmapToReUse != null) {
                            options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            // Each decode works on the bytes of value index 0, which are read
                            // once from the snapshot.
                            BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            if (bitmapToReUse != null) {
                                options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;  //avoid actually decoding the bitmap

                                //just get the size
                                BitmapFactory.decodeByteArray(data, 0, data.length, options);

                                //check if we have size info
                                if (options.outHeight > 0 && options.outWidth > 0) {

                                    // Assumes 4 bytes per pixel, so a 100×50 image needs an
                                    // allocation of at least 20000 bytes to reuse.
                                    final int targetOutputSize = options.outWidth * options.outHeight * 4;

                                    // From KitKat on, any large-enough bitmap qualifies.
                                    // Otherwise, from Honeycomb on, only an exact width and height
                                    // match is reused, and below Honeycomb nothing is reused.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                                            bitmapToReUse.getAllocationByteCount() >= targetOutputSize) {

                                        Log.d(DEBUG_TAG, "KITKAT using reusable bitmap :)");
                                        options.inBitmap = bitmapToReUse;

                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        if (bitmapToReUse.getWidth() == options.outWidth
                                                && bitmapToReUse.getHeight() == options.outHeight) {

                                            Log.d(DEBUG_TAG, "using reusable bitmap :)");
                                            options.inBitmap = bitmapToReUse;
                                        } else {
                                            Log.d(DEBUG_TAG, "cant use reusable bitmap");
                                        }
                                    }
                                }
                            }
                            // Set whether or not inBitmap was chosen, so the result is mutable
                            // either way and the next decode produces pixels.
                            options.inMutable = true;
                            options.inJustDecodeBounds = false;  //okay now give me the thing
                        }

                        try {
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            // Identity comparison shows whether the decoder wrote into the
                            // supplied bitmap.
                            if (bitmap == bitmapToReUse) {
                                Log.d(DEBUG_TAG, "Bitmap REUSED");
                            }

                        } catch (OutOfMemoryError e) {
                            // Out-of-memory during decoding is swallowed: a GC is requested and
                            // null returned, so callers see a miss.
                            SystemTools.performGc();

                            Log.w("OOM do GC!!");
                            Log.e(DEBUG_TAG, e.getMessage(), e);

                            bitmap = null;
                        }
                        finally {
                            // Closes the snapshot on every decode path; readValue closes it itself
                            // when reading fails.
                            snapshot.close();
                        }
                    }
                } catch (final IOException e) {
                    // Failures from get or readValue end here, and the method returns null.
                    Log.e(DEBUG_TAG, "<queryDiskCache>", e);
                }
            }
        }
        return bitmap;
    }

    /**
     * Checks if a disk URL already exists in the cache or not
     * @param cacheKey The URL to check for
     * @return true if the cache exists, false otherwise
     */
    public boolean isImageCached(String cacheKey) {
        boolean diskCacheExists = false;

        if (cacheKey != null) {
            cacheKey = escapeCacheKey(cacheKey);
            if (!checkDiskCache()) {
                Log.e(DEBUG_TAG, "ERROR with DiskCache");
            }
            else {
                // Only checks that the value file exists on disk; the entry is not read.
                diskCacheExists = getCleanFile(cacheKey) != null;
            }
        }

        return diskCacheExists;
    }

    public File queryDiskCacheForFile(String cacheKey) {
        File cachedMedia = null;

        if (cacheKey != null) {
            if (!checkDiskCache()) {
                Log.e(DEBUG_TAG, "ERROR with DiskCache");
            }
            else {
                cacheKey = escapeCacheKey(cacheKey);
                // Returns the cache's own value file for the caller to read in place, or null when
                // absent or when the disk cache is unusable.
                cachedMedia = getCleanFile(cacheKey);
            }
        }

        return cachedMedia;
    }

    public void storeToDisk(File fileToCache, String cacheKey) {
        try {
            // The stream is opened and closed here; if the file cannot be opened, that is logged
            // and nothing is stored.
            final InputStream fis = new FileInputStream(fileToCache);
            storeToDisk(fis, cacheKey);
            fis.close();
        } catch (IOException ioe) {
            Log.w(DEBUG_TAG, ioe.toString());
        }
    }

    /**
     * Cache a media file to disk
     */
    public void storeToDisk(InputStream mediaStream, String cacheKey) {
        if (!checkDiskCache()) {
            Log.e(DEBUG_TAG, "ERROR with DiskCache");
        }
        else {
            // The stream is read to its end but not closed, so the caller still owns it.
            cacheKey = escapeCacheKey(cacheKey);
            DiskLruCache.Editor diskCacheEditor = null;
            try {
                // DiskLruCache.edit returns null while the entry is already being edited, which is
                // handled below like a failed edit.
                diskCacheEditor = mDiskCache.edit(cacheKey);
            } catch (final IOException e) {
                Log.e(DEBUG_TAG, "", e);
            }

            if (diskCacheEditor == null) {
                Log.e(DEBUG_TAG, "editor is NULL");
            }
            else {
                OutputStream os = null;
                try {
                    // Index 0 is the only value slot, since the cache is opened with one value per
                    // entry.
                    os = diskCacheEditor.newOutputStream(0);
                } catch (final IOException ioe) {
                    Log.e(DEBUG_TAG, "Can't open output Stream", ioe);
                    try {
                        diskCacheEditor.abort();
                    } catch (final IOException e) {
                        Log.e(DEBUG_TAG, "", e);
                    }
                    return;
                }

                byte[] buff = null;
                final int buffSize = 1024;
                // Commits only after the whole stream is copied. A read or write error aborts
                // instead, so a partial file is never published under the key.
                boolean copied = false;
                try {
                    buff = new byte[buffSize];
                    int len = -1;

                    while ((len = mediaStream.read(buff, 0, buffSize)) != -1) {
                        os.write(buff, 0, len);
                    }
                    copied = true;
                } catch (final IOException e) {
                    Log.e(DEBUG_TAG, "", e);
                } finally {
                    try {
                        if (copied) {
                            diskCacheEditor.commit();
                        } else {
                            diskCacheEditor.abort();
                        }
                    } catch (final IOException e) {
                        Log.e(DEBUG_TAG, "", e);
                    }
                    try {
                        // Closed after commit or abort. It is never null here, because a failure
                        // to open it returned earlier.
                        os.close();
                    } catch (final IOException e) {
                        Log.e(DEBUG_TAG, "", e);
                    }
                }
            }
        }
    }

    public void storeToRAM(Bitmap bm, String cacheKey) {
        storeToRAM(bm, cacheKey, -1);
    }

    /**
     * Cache a bitmap to RAM
     */
    public void storeToRAM(Bitmap bm, String cacheKey, long validityTime) {
        cacheKey = escapeCacheKey(cacheKey);

        // A validity of -1 (the two-argument form) makes queryRAMCacheForImage use the default
        // lifetime; any other value is a lifetime in milliseconds.
        final CachedBitmap cb = new CachedBitmap(bm, System.currentTimeMillis(), validityTime);

        mMemoryCache.put(cacheKey, cb);
    }

    /**
     * Restarts the lifetime of a bitmap in the RAM cache with a new validity time
     * @param cacheKey
     * @param validityTime
     */
    public void resetValidityTime(String cacheKey, long validityTime) {
        cacheKey = escapeCacheKey(cacheKey);
        final CachedBitmap cb = mMemoryCache.get(cacheKey);
        if (cb != null) {
            // Expiry now counts from this moment, so a validity of 5000 ms keeps the bitmap for 5
            // s after the reset.
            cb.creationTime = System.currentTimeMillis();
            cb.validityTime = validityTime;
            mMemoryCache.put(cacheKey, cb);
        }
    }

    /**
     * Clears items in the RAM. The disk cache is kept.
     */
    public void clearRAM() {
        // Disk entries are untouched, so a later disk query can still rebuild a bitmap.
        mMemoryCache.evictAll();
    }

    /**
     * WARNING!!! Makes call to Disk cache.
     * Clears the disk cache.
     */
    public void clearDisk() {
        if (checkDiskCache()) {
            try {
                Log.d(DEBUG_TAG, "deleting directory " + mDiskCache.getDirectory().getAbsolutePath());
                // delete closes the cache and removes its contents, which is why the check that
                // follows has to open a new, empty one.
                mDiskCache.delete();
                checkDiskCache(); // will re-create the directory
            } catch (final IOException e) {
                Log.e(DEBUG_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Overwrites the start of each file in disk cache with zeroed data
     */
    public void fUpDiskCache() {
        Log.d(DEBUG_TAG, "FUpDiskCache");
        if (checkDiskCache()) {
            try {
                final File cachedMediaDir = mDiskCache.getDirectory();
                if (cachedMediaDir != null) {
                    // Each listed file gets its first 4500 bytes overwritten with zeros, and
                    // shorter files grow to 4500 bytes. The first failure, such as a subdirectory
                    // that cannot be opened as a file, ends the loop through the outer catch.
                    final byte[] buf = new byte[4500];
                    final File[] files = cachedMediaDir.listFiles();
                    final int len = buf.length;

                    if (files == null) {
                        Log.w("No cached files.");
                    } else {
                        for (File file : files) {
                            RandomAccessFile raf = new RandomAccessFile(file, "rw");
                            try {
                                raf.write(buf, 0, len);
                            } finally {
                                raf.close();
                            }
                        }
                    }
                } else {
                    Log.e("diskCacheDir directory is null!");
                }
            } catch (final Exception e) {
                Log.e(DEBUG_TAG, e);
            }
        }
    }

    /**
     * Ensures that data in ram is written to disk
     */
    public void flushDiskCache() {
        Log.d(DEBUG_TAG, "flushDiskCache");
        if (checkDiskCache()) {
            try {
                // Writes pending journal changes for the disk cache to storage.
                mDiskCache.flush();
            } catch (final IOException e) {
                Log.e(DEBUG_TAG, e);
            }
        }
    }

    private void openDiskCache() {
        // Find the dir to save cached images
        final ApplicationClass appClass = ApplicationClass.getInstance();
        // Prefers the app's external cache folder and falls back to FileUtil's cache folder. If
        // neither is writable, mDiskCache is not set and checkDiskCache reports false.
        File rootExternalCacheFolder = appClass.getExternalCacheDir();
        if (rootExternalCacheFolder == null) {
            rootExternalCacheFolder = FileUtil.getDirectory(FileUtil.FileType.Cache);
        }

        if (rootExternalCacheFolder != null && rootExternalCacheFolder.canWrite()) {

            mDirectory = new File(rootExternalCacheFolder, "MediaCache");

            // Create subfolder if not-existence
            if(!mDirectory.isDirectory() && !mDirectory.mkdirs()) {
                // The open is still attempted after a failed mkdirs; an error there is logged by
                // the catch below.
                Log.d(DEBUG_TAG, "openDiskCache Failed. Cannot access cache directory");
            }

            Log.d(DEBUG_TAG, "opening disk cache @ " + mDirectory);
            // open disk cache
            int appVersion = 0;

            // The package versionCode becomes the cache's app version, and DiskLruCache discards
            // stored entries when it differs from the recorded one. If the version is not found, 0
            // is used; if there is no PackageManager, the cache is not opened.
            try {
                final PackageManager pckManager = appClass.getPackageManager();
                if (pckManager == null) {
                    Log.wtf("Cannot get version code!");
                    return;
                }
                final PackageInfo pckInfo = pckManager.getPackageInfo(appClass.getPackageName(), 0);

                appVersion = pckInfo.versionCode;

            } catch (final PackageManager.NameNotFoundException e1) {
                Log.e(DEBUG_TAG, e1.getMessage(), e1);
            }

            try {
                // One value per entry and a limit of 100 × 1024 × 1024 = 104857600 bytes.
                mDiskCache = DiskLruCache.open(mDirectory, appVersion, 1, 100 * 1024 * 1024); // 100MB

            } catch (final IOException e) {
                Log.e(DEBUG_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Ensures disk cache is closed safely.
     */
    public void closeDiskCache() {
        // After this, isClosed is true, so the next call through checkDiskCache reopens the cache.
        if (mDiskCache != null && !mDiskCache.isClosed()) {
            try {
                mDiskCache.flush();
                mDiskCache.close();

            } catch (final IOException e) {
                Log.e(DEBUG_TAG, "Error closing diskcache", e);
            }
        }
    }

    public File getDiskCacheDirectory() {
        // Set by openDiskCache even when the open then fails; null until a writable cache folder
        // has been found.
        return mDirectory;
    }

    public long getExpiredDuration() {
        // Default Expired time is 10 minutes
        return 10 * 60 * 1000;
    }

    /**
     * The disk cache keeps value 0 of an entry in the file named key + ".0"; null when it is not
     * there.
     */
    private File getCleanFile(String cacheKey) {
        File file = new File(mDiskCache.getDirectory(), cacheKey + ".0");
        return file.exists() ? file : null;
    }

    /**
     * Reads value index 0 of a snapshot fully; the snapshot is closed if reading fails.
     */
    private static byte[] readValue(DiskLruCache.Snapshot snapshot) throws IOException {
        final InputStream in = snapshot.getInputStream(0);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        int len;
        try {
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (final IOException e) {
            snapshot.close();
            throw e;
        }
        return out.toByteArray();
    }

    /**
     * True when the RAM cache already holds the same bitmap under another key, so it is counted
     * once.
     */
    private boolean isObjectAlreadyInCache(CachedBitmap cb) {
        // snapshot copies the whole map and containsValue compares with CachedBitmap.equals, so
        // each size calculation costs a copy and a linear scan.
        return mMemoryCache.snapshot().containsValue(cb);
    }

    private String escapeCacheKey(String url) {
        String res = null;
        try {
            res = URLEncoder.encode(url, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            Log.e("Error on Encoding URL!!!", e);
        }

        return res;
    }

    /**
     *  An wrap object holds the Bitmap with its creation timestamp information.
     */
    protected static class CachedBitmap {
        private Bitmap bitmap;
        private long creationTime;
        /**
         * creationTime and validityTime are changed in place by resetValidityTime; -1 means the
         * default lifetime.
         */
        private long validityTime;

        CachedBitmap(Bitmap bm, long creationTime, long validityTime) {
            this.bitmap = bm;
            this.creationTime = creationTime;
            this.validityTime = validityTime;
        }

        @Override
        public boolean equals(Object obj) {
            // Two wrappers are equal when their bitmaps are equal, regardless of timestamps. A
            // null bitmap throws inside the try and gives false.
            boolean res = false;
            if (obj instanceof CachedBitmap) {
                try {
                    if (this.bitmap.equals(((CachedBitmap) obj).getBitmap()))
                        res = true;
                } catch (Exception e) {
                }
            }
            return res;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public long getValidityTime() {
            return validityTime;
        }
    }
}
