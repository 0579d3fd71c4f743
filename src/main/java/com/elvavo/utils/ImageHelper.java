/*
 * Turns base64 image data into PNG files at three size tiers inside a cache directory, naming each
 * file by the MD5 hex hash of the encoded string, and reports the outcome through callbacks.
 * processBase64ImageData first looks for valid cached files for every tier. If they are all there,
 * it answers at once. Otherwise it either joins the in-flight task for the same hash or submits a
 * new DecodeBase64ImageDataTask to a lazily created single-thread executor. cacheDir, executor and
 * pendingTasks are static state shared by every caller, and setCacheDirectory must run before any
 * processing. Each task writes every tier to a temp file, renames the files into the tier folders,
 * removes itself from pendingTasks, and then notifies strong callbacks before weak ones.
 */
package com.elvavo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.elvavo.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.Base64;

public class ImageHelper {
    /**
     * With IMAGE_IS_READY the callback has already run on the calling thread. With
     * PROCESS_IN_PROGRESS it runs later on the executor thread. Each ERROR_ value means the
     * callback was invoked at once with success false and null token and files.
     */
    public enum ProcessBase64ImageDataResult {
        IMAGE_IS_READY,
        PROCESS_IN_PROGRESS,
        ERROR_IMAGE_DATA_INCORRECT,
        ERROR_CACHE_DIRECTORY_NOT_FOUND,
        ERROR_GENERATE_IMAGE_TOKEN_FAILURE,
    }

    private static final String logTag = "ImageHelper";
    /**
     * Stays null until setCacheDirectory is called, and while it is null processBase64ImageData
     * returns ERROR_CACHE_DIRECTORY_NOT_FOUND.
     */
    private static File cacheDir;
    /**
     * Built on the first cache miss; having one worker thread means tasks run one at a time in
     * submission order.
     */
    private static ExecutorService executor;
    /**
     * Maps an image token to its running task, so repeated requests for the same data share one
     * decode; the task removes its own entry when it ends.
     */
    private static Map<String, DecodeBase64ImageDataTask> pendingTasks = new ConcurrentHashMap<>();

    public static void setCacheDirectory(File cacheDirectory) {
        cacheDir = cacheDirectory;
    }

    /**
     * Only a file whose bounds decode to a width and height both above zero counts, so an existing
     * file that is empty or not an image is rejected.
     */
    public static boolean isValidImageFile(File file) {
        if (file == null || !file.isFile() || !file.exists()) return false;

        int[] result = getImageResolutionFromPath(file.getPath());
        return (result != null && result[0] > 0 && result[1] > 0);
    }

    private static int[] getImageResolutionFromPath(String path) {
        int[] result;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixel memory.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(path, options);
            result = new int[] {options.outWidth, options.outHeight};
        } catch (Exception e) {
            Log.d(logTag, "getImageResolution", e);
            result = null;
        }
        return result;
    }

    private static int[] getImageResolutionFromBytes(byte[] data) {
        int[] result;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            // A null array throws on data.length inside the try, so the caller gets null rather
            // than an exception.
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            result = new int[] {options.outWidth, options.outHeight};
        } catch (Exception e) {
            Log.d(logTag, "getImageResolution", e);
            result = null;
        }
        return result;
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, stay above the request.
     * Example: 2048x1536 with 512x512 gives halves 1024x768; 1024>512 and 768>512 gives 2; 512>512
     * fails, so it stops at 2 and decodes at 1024x768. An image already within bounds keeps 1.
     */
    private static int calculateInSampleSize(int originalWidth, int originalHeight, int desiredWidth, int desiredHeight) {
        int inSampleSize = 1;
        if (originalHeight > desiredHeight || originalWidth > desiredWidth) {
            final int halfHeight = originalHeight / 2;
            final int halfWidth = originalWidth / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > desiredHeight
                    && (halfWidth / inSampleSize) > desiredWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static void saveBitmap(File imageFile, Bitmap image, Bitmap.CompressFormat format, int quality) throws IOException {
        // A null bitmap or format returns before any file is opened, leaving the target untouched.
        if (image == null || format == null) return;
        FileOutputStream out = new FileOutputStream(imageFile);
        image.compress(format, quality, out);
        out.close();
    }

    /**
     * Yields null for an empty string or when base64 or bitmap decoding throws, with the exception
     * only logged.
     */
    private static Bitmap decodeBase64Bitmap(String encodedImageData, int desiredWidth, int desiredHeight, int minimumSampleSize) {
        Bitmap bitmap = null;
        try {
            if (!TextUtils.isEmpty(encodedImageData)) {
                bitmap = decodeSampledBitmap(Base64.decode(encodedImageData),
                        desiredWidth,
                        desiredHeight,
                        minimumSampleSize);
            }
        } catch (Exception e) {
            Log.d(logTag, e.toString(), e);
        }

        return bitmap;
    }

    public static Bitmap decodeSampledBitmap(byte[] data, int desiredWidth, int desiredHeight, int minimumSampleSize) {
        Bitmap bitmap = null;
        try {
            if (data != null) {
                // Decode bitmap with inSampleSize set
                int[] size = getImageResolutionFromBytes(data);
                // For bytes that are not an image, the bounds are not positive, so the sample size
                // stays 1 and the full decode below yields null.
                if (size != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = calculateInSampleSize(size[0], size[1], desiredWidth, desiredHeight);

                    // A minimum above 1 acts as a floor: a computed 1 with a minimum of 4 becomes
                    // 4. A minimum of 1 or less leaves the computed value alone.
                    if (minimumSampleSize > 1) {
                        options.inSampleSize = (options.inSampleSize >= minimumSampleSize)
                                ? options.inSampleSize
                                : minimumSampleSize;
                    }

                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
            }
        } catch (Exception e) {
            Log.d(logTag, e.toString(), e);
        }
        return bitmap;
    }

    /**
     * The hex digest serves as the image token and file name, so identical encoded strings always
     * map to the same cache files; null input gives null.
     */
    public static String hashString(String value) {
        return value != null ? MD5.hashString(value) : null;
    }

    public static File getCachedImageFile(String imageToken, ImageCacheType cacheType) {
        File file = null;
        if (!TextUtils.isEmpty(imageToken) && cacheType != null && cacheDir != null && cacheDir.exists()) {
            // Looks up <tier folder>/<token>.png with create false, so a lookup never makes
            // folders.
            file = new File(cacheType.resolveDirectory(cacheDir, false), imageToken + ".png");
        }

        // A file that is missing or cannot be decoded is reported as null, the same as an absent
        // entry.
        if (!isValidImageFile(file)) {
            file = null;
        }

        return file;
    }

    public static Map<ImageCacheType, File> getCachedImageFiles(String imageToken) {
        // Holds only the tiers whose file is valid, and stays empty for an empty token; callers
        // compare its size with the tier count.
        Map<ImageCacheType, File> result = new HashMap<>();
        if (!TextUtils.isEmpty(imageToken)) {
            for (ImageCacheType cacheType : ImageCacheType.values()) {
                File file = getCachedImageFile(imageToken, cacheType);
                if (file != null) {
                    result.put(cacheType, file);
                }
            }
        }
        return result;
    }

    public static ProcessBase64ImageDataResult processBase64ImageData(String encodedImageData, DecodeImageDataCallback callback) {
        ProcessBase64ImageDataResult result;
        // Each check breaks out of this single-pass loop to the shared tail, which reports error
        // results to the callback.
        do {
            if (encodedImageData == null) {
                result = ProcessBase64ImageDataResult.ERROR_IMAGE_DATA_INCORRECT;
                break;
            }
            if (cacheDir == null) {
                result = ProcessBase64ImageDataResult.ERROR_CACHE_DIRECTORY_NOT_FOUND;
                break;
            }
            String imageToken = hashString(encodedImageData);
            if (TextUtils.isEmpty(imageToken)) {
                result = ProcessBase64ImageDataResult.ERROR_GENERATE_IMAGE_TOKEN_FAILURE;
                break;
            }
            Map<ImageCacheType, File> cachedFiles = getCachedImageFiles(imageToken);
            // A hit needs every tier. A partial cache, such as only FULL present, starts a full
            // decode that overwrites the existing files.
            if (ImageCacheType.values().length == cachedFiles.size()) {
                if (callback != null) {
                    callback.onDecodeFinished(true, imageToken, cachedFiles, false);
                }
                result = ProcessBase64ImageDataResult.IMAGE_IS_READY;
            } else {
                DecodeBase64ImageDataTask task = null;
                // The task may remove itself between containsKey and get; get then returns null,
                // which the null check below handles like no task.
                if (pendingTasks.containsKey(imageToken)) {
                    task = pendingTasks.get(imageToken);
                }

                boolean joined = false;
                if (task != null) {
                    // Locks the same monitor that addCallback and the finishing block in run use.
                    // The callback is therefore either queued before finished is set and notified,
                    // or refused so that a fresh task starts.
                    synchronized (task) {
                        if (!task.isFinished()) {
                            task.addCallback(callback);
                            joined = true;
                        }
                    }
                }
                if (!joined) {
                    if (executor == null) {
                        executor = Executors.newSingleThreadExecutor();
                    }
                    task = new DecodeBase64ImageDataTask(imageToken, cacheDir, encodedImageData);
                    task.addCallback(callback);
                    // Replaces any entry left by a task that has already finished.
                    pendingTasks.put(imageToken, task);
                    executor.submit(task);
                }
                result = ProcessBase64ImageDataResult.PROCESS_IN_PROGRESS;
            }
        } while (false);

        // Only error results reach this point; both other outcomes handle the callback themselves.
        if (result != ProcessBase64ImageDataResult.PROCESS_IN_PROGRESS
                && result != ProcessBase64ImageDataResult.IMAGE_IS_READY
                && callback != null) {
            callback.onDecodeFinished(false, null, null, false);
        }

        return result;
    }

    /**
     * isWeak makes the task keep the callback through a WeakReference, so a callback that has been
     * garbage-collected is skipped without notice.
     */
    public static interface DecodeImageDataCallback {
        public boolean isWeak();

        /**
         * @return true if the result was handled; callbacks notified later get dataAlreadyHandled set to true
         */
        public boolean onDecodeFinished(boolean success, String imageToken, Map<ImageCacheType,File> imageFiles, boolean dataAlreadyHandled);
    }

    /**
     * Holds one decode request; it is run once on the executor thread and owns its temp files and
     * result map.
     */
    private static class DecodeBase64ImageDataTask implements Runnable {
        private final String logTag = DecodeBase64ImageDataTask.class.getSimpleName();
        private String imageToken;
        private File cacheDirectory;
        private String encodedImageData;
        /**
         * Volatile so isFinished, read outside the lock, sees the value set at the end of run.
         */
        private volatile boolean finished = false;
        private Queue<DecodeImageDataCallback> callbacks;
        private Queue<WeakReference<DecodeImageDataCallback>> weakCallbacks;
        /**
         * Deduplication is by hashCode text, so a second callback with the same hashCode is
         * ignored even if it is a different object.
         */
        private List<String> callbackIds;
        private Map<ImageCacheType, File> tempFiles;
        private Map<ImageCacheType, File> cacheDirectories;
        private Map<ImageCacheType, File> resultFiles;

        DecodeBase64ImageDataTask(String imageToken, File cacheDirectory, String encodedImageData) {
            this.imageToken = imageToken;
            this.cacheDirectory = cacheDirectory;
            this.encodedImageData = encodedImageData;
            this.callbacks = new ConcurrentLinkedQueue<>();
            this.weakCallbacks = new ConcurrentLinkedQueue<>();
            this.callbackIds = new ArrayList<>();
            this.tempFiles = new HashMap<>();
            this.cacheDirectories = new HashMap<>();
            this.resultFiles = new HashMap<>();
        }

        /**
         * Refuses callbacks after finished is set, because notification has already begun and a
         * late callback would never be called.
         */
        synchronized void addCallback(DecodeImageDataCallback callback) {
            if (!finished && callback != null) {
                String id = String.valueOf(callback.hashCode());
                if (!callbackIds.contains(id)) {
                    callbackIds.add(id);
                    if (callback.isWeak()) {
                        weakCallbacks.add(new WeakReference<>(callback));
                    } else {
                        callbacks.add(callback);
                    }
                }
            }
        }

        /**
         * Steps run in a fixed order: folders, temp files, decode every tier, move every tier,
         * delete leftovers, unregister, notify. A failure in an early step skips the rest and
         * reports success false.
         */
        @Override
        public void run() {
            boolean success;
            do {
                if (TextUtils.isEmpty(imageToken)) {
                    success = false;
                    break;
                }

                if (!prepareCacheDirectories()) {
                    Log.i(logTag, "build cache directory failure");
                    success = false;
                    break;
                }

                if (!createTempFiles()) {
                    Log.i(logTag, "build temp files failure");
                    success = false;
                    break;
                }

                if (TextUtils.isEmpty(encodedImageData)) {
                    Log.i(logTag, "encodedImageData is empty?");
                    success = false;
                    deleteTempFiles();
                    break;
                }

                Log.i(logTag, "start decode image data for " + imageToken);
                success = true;
                // Every tier decodes the whole base64 string again at its own size limit, and the
                // first tier that fails stops the loop.
                for (ImageCacheType cacheType : ImageCacheType.values()) {
                    File tempFile = tempFiles.get(cacheType);
                    if (!writeDecodedPng(tempFile, cacheType)) {
                        success = false;
                        break;
                    }
                }

                if (success) {
                    // Unlike the decode loop, this one keeps going after a failed move, so some
                    // tiers may land in the cache even though callbacks receive success false.
                    for (ImageCacheType cacheType : ImageCacheType.values()) {
                        File tempFile = tempFiles.get(cacheType);
                        File outputFile = moveTempFileToCache(tempFile, cacheType);
                        if (outputFile != null) {
                            resultFiles.put(cacheType, outputFile);
                        } else {
                            success = false;
                        }
                    }
                }

                if (success) {
                    Log.i(logTag, "decode image data success");
                }

                Log.i(logTag, "finish decode image data for " + imageToken);
                // Renamed files no longer exist at their temp paths, so only leftovers get deleted
                // here.
                deleteTempFiles();
            } while (false);

            if (!success) {
                // Callbacks receive a null map whenever any step failed.
                resultFiles = null;
            }

            // Unregistering and setting finished under the task's lock keeps
            // processBase64ImageData from adding a callback that would never be notified.
            synchronized (this) {
                if (!TextUtils.isEmpty(imageToken) && pendingTasks.containsKey(imageToken)) {
                    pendingTasks.remove(imageToken);
                }
                finished = true;
            }

            // Notify callbacks
            boolean consumed = false;
            // Once one callback returns true, later ones receive dataAlreadyHandled true. Strong
            // callbacks go first, and a callback that throws is logged and counted as not handling
            // the result.
            for (DecodeImageDataCallback callback : callbacks) {
                boolean consuming = false;
                try {
                    consuming = callback.onDecodeFinished(success, imageToken, resultFiles, consumed);
                } catch (Exception e) {
                    Log.d(logTag, e.toString(), e);
                }
                if (consuming) {
                    consumed = true;
                }
            }

            for (WeakReference<DecodeImageDataCallback> reference : weakCallbacks) {
                DecodeImageDataCallback callback = reference.get();
                if (callback != null) {
                    boolean consuming = false;
                    try {
                        consuming = callback.onDecodeFinished(success, imageToken, resultFiles, consumed);
                    } catch (Exception e) {
                        Log.d(logTag, e.toString(), e);
                    }
                    if (consuming) {
                        consumed = true;
                    }
                }
            }

            // Clearing drops the references to the callbacks after notification.
            callbacks.clear();
            weakCallbacks.clear();
        }

        public boolean isFinished() {
            return finished;
        }

        /**
         * Creates the folder for each tier and fails when any of them does not exist afterwards;
         * the map it fills is what moveTempFileToCache reads.
         */
        private boolean prepareCacheDirectories() {
            if (cacheDirectory == null || !cacheDirectory.isDirectory()) {
                Log.i(logTag, "directory is incorrect?");
                return false;
            }

            boolean success = true;
            for (ImageCacheType cacheType : ImageCacheType.values()) {
                File dir = cacheType.resolveDirectory(cacheDirectory, true);
                if (dir != null) {
                    cacheDirectories.put(cacheType, dir);
                    success &= dir.exists();
                }
            }
            return success;
        }

        /**
         * Uses the tier limit for both width and height, for example 512x512 for FULL, with no
         * sample-size floor. The bitmap is recycled once saved.
         */
        private boolean writeDecodedPng(File tempImageFile, ImageCacheType imageCacheType) {
            if (tempImageFile == null || imageCacheType == null) {
                Log.i(logTag, "tempImageFile/imageCacheType is null?");
                return false;
            }

            boolean success = false;
            do {
                Bitmap image = decodeBase64Bitmap(encodedImageData,
                        imageCacheType.getSizeLimit(),
                        imageCacheType.getSizeLimit(),
                        1);
                if (image != null) {
                    // write bitmap to temp file
                    try {
                        saveBitmap(tempImageFile, image, Bitmap.CompressFormat.PNG, 100);
                        success = true;
                    } catch (Exception e) {
                        Log.d(logTag, e.toString(), e);
                    }
                    if (!image.isRecycled()) {
                        try {
                            image.recycle();
                        } catch (Exception e) {
                            Log.i(logTag, "Error on recycle image, " + e.toString());
                        }
                    }
                } else {
                    Log.i(logTag, "decode bitmap failure");
                }
            } while (false);



            return success;
        }

        /**
         * Returns the final <tier folder>/<token>.png file, or null on any failure.
         */
        private File moveTempFileToCache(File tempImageFile, ImageCacheType imageCacheType) {
            if (tempImageFile == null || !tempImageFile.exists() || imageCacheType == null) {
                return null;
            }

            File outputFile = null;
            do {
                if (!cacheDirectories.containsKey(imageCacheType)) {
                    Log.i(logTag, "Cache Directory not found (" + imageCacheType.name() + ")?");
                    break;
                }

                File directory = cacheDirectories.get(imageCacheType);
                if (!directory.exists()) {
                    Log.i(logTag, "Cache Directory not exists (" + imageCacheType.name() + ")?");
                    break;
                }

                outputFile = new File(directory, imageToken + ".png");
                // An older copy is deleted first so it does not block the rename.
                if (outputFile.exists()) {
                    boolean deleted = outputFile.delete();
                    Log.i(logTag, "delete old file:" + outputFile.getPath() + " " + deleted);
                }

                if (!tempImageFile.renameTo(outputFile)) {
                    outputFile = null;
                }
            } while (false);

            return outputFile;
        }

        /**
         * Puts each temp file in its own tier folder, so the later rename stays within one
         * directory.
         */
        private boolean createTempFiles() {
            if (cacheDirectory == null || !cacheDirectory.isDirectory()) {
                Log.i(logTag, "directory is incorrect?");
                return false;
            }

            for (ImageCacheType cacheType : ImageCacheType.values()) {
                File temp = cacheType.createTempFile(cacheDirectory);
                if (temp == null) {
                    return false;
                }
                tempFiles.put(cacheType, temp);
            }

            return true;
        }

        private void deleteTempFiles() {
            for (ImageCacheType cacheType : ImageCacheType.values()) {
                if (tempFiles.containsKey(cacheType)) {
                    File temp = tempFiles.get(cacheType);
                    if (temp != null && temp.exists()) {
                        boolean deleted = temp.delete();
                        Log.i(logTag, "delete tempImageFile[" + cacheType.name() + "] " + deleted);
                    }
                }
            }
        }
    }

    /**
     * Each tier pairs a subfolder name with the maximum width and height used for decoding; for
     * example, MICRO writes to <cache>/micro with a limit of 96.
     */
    public static enum ImageCacheType {
        FULL("full", 512),
        MINI("mini", 256),
        MICRO("micro", 96);

        private String mFolderName;
        private int mSizeLimit;

        ImageCacheType(String folderName, int sizeLimit) {
            this.mFolderName = folderName;
            this.mSizeLimit = sizeLimit;
        }

        /**
         * An empty folder name resolves to the parent itself. The directory is returned even if
         * mkdirs fails, so callers check exists.
         */
        public File resolveDirectory(File parent, boolean create) {
            File dir = null;
            if (parent != null) {
                dir = (!TextUtils.isEmpty(mFolderName)) ? new File(parent, mFolderName) : parent;
            }

            if (dir != null && create && !dir.exists()) {
                boolean result = dir.mkdirs();
                Log.i(logTag, "Build dir " + dir.getAbsolutePath() + ", result:" + result);
            }
            return dir;
        }

        /**
         * Yields null when the folder cannot be made or File.createTempFile throws; the IMG_
         * prefix and random part let several temp files share a folder.
         */
        public File createTempFile(File cacheDirectory) {
            File directory = resolveDirectory(cacheDirectory, true);
            File tempFile = null;
            if (directory != null && directory.exists()) {
                try {
                    tempFile = File.createTempFile("IMG_", ".png", directory);
                } catch (Exception e){
                    Log.d(logTag, "Error on create tempFile:" + e.toString(), e);
                }
            }
            return tempFile;
        }

        public int getSizeLimit() {
            return mSizeLimit;
        }
    }
}
