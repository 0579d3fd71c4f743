/*
 * Decodes, caches, scales, rotates and tints images for Android views, and builds the state-list
 * drawables used for tab, store and call-screen icons. Most file-decoding paths go through
 * decodeBitmapReusing; loadScaledBitmapCached decodes on its own, and both can share one static
 * LRU cache keyed by file path and guarded by cacheLock. loadImageIntoView first tries the local
 * cache file for a URL and, on a miss, shows a placeholder, tags the view with the URL and starts
 * a DownloadImageTask, which fills the view on the main thread only if the tag still matches.
 * Orientation comes either from ExifInterface on a file or from getJpegOrientation, which walks
 * the JPEG markers of a byte array by hand.
 */
package com.elvavo.elvavo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.support.v7.content.res.AppCompatResources;
import android.util.LruCache;
import android.widget.ImageView;

import com.elvavo.Log;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.database.DBUserProfile;
import com.elvavo.filetransfer.FileDownload;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.ui.contacts.CallState;

import java.io.File;
import java.io.IOException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();
    /**
     * One process-wide cache; every read or write of it in this class is made while holding
     * cacheLock.
     */
    private static final MemoryCache memoryCache = new MemoryCache();
    private static final Object cacheLock = new Object();

    /**
     * Reads only the header, so no pixel memory is allocated; BitmapFactory reports -1 for both
     * sides when the file cannot be decoded, and null is returned only if decoding throws.
     */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(path, options);
            return new int[] {options.outWidth, options.outHeight};
        } catch (Exception e) {
            Log.warn(TAG, "getImageResolution", e);
            return null;
        }
    }

    /**
     * Full-size decode with no options and no size check; the cache flag given to
     * decodeBitmapCached is not forwarded.
     */
    public static Bitmap loadBitmap(String path) {
        return decodeBitmapCached(path, null, false, true);
    }

    /**
     * @param checkSize if true, a decoded bitmap with zero width or height is discarded and the
     *        memory cache is not used
     */
    public static Bitmap decodeBitmap(String path, BitmapFactory.Options option, boolean checkSize) {
        return decodeBitmapCached(path, option, checkSize, false);
    }

    /**
     * The memory cache flag is not passed on; decoding on this path never uses the cache.
     */
    public static Bitmap decodeBitmapCached(String path, BitmapFactory.Options option, boolean checkSize, boolean useMemoryCache) {
        return decodeBitmapReusing(path, option, checkSize, false, null);
    }

    /**
     * Returns a cached bitmap, or decodes the file, into reusable when it is mutable and large
     * enough; returns null for a missing file, a failed decode or, with checkSize, a zero-sized
     * result.
     */
    public static Bitmap decodeBitmapReusing(String path, BitmapFactory.Options option, boolean checkSize, boolean useMemoryCache, Bitmap reusable) {
        Bitmap bmp = null;
        // The cache is consulted only when size checking is off, so a checked decode always reads
        // the file.
        if (useMemoryCache && !checkSize) {
            synchronized (cacheLock) {
                bmp = memoryCache.getBitmap(path);
                if (bmp != null) {
                    // A recycled bitmap cannot be drawn, so the stale entry is dropped and the
                    // file is decoded again.
                    if (bmp.isRecycled()) {
                        memoryCache.removeBitmap(path);
                    } else {
                        return bmp;
                    }
                }
            }
        }

        File f = new File(path);
        // A path that is a directory or does not exist goes to the final else and returns null
        // without touching the cache.
        if (f.isFile() && f.exists()) {
            if (option == null) {
                option = new BitmapFactory.Options();
            }
            // This changes the caller's options object too; mutable output is what lets a decoded
            // bitmap later serve as inBitmap or be drawn into by setTintedImage.
            option.inMutable = true;
            boolean useRegionDecoder;

            if (reusable != null && reusable.isMutable()) {
                // See if we can use the provided one for inBitmap

                // Before we decode, we must make sure its the correct dimension.
                option.inJustDecodeBounds = true;
                // The caller's sample size is overwritten here, so when a reusable bitmap is given
                // the file is always measured and decoded at full size.
                option.inSampleSize = 1;
                BitmapFactory.decodeFile(f.getAbsolutePath(), option);
                int targetWidth = option.outWidth;
                int targetHeight = option.outHeight;
                if (targetHeight > 0 && targetWidth > 0) {
                    // Worst-case size at 4 bytes per pixel, e.g. a 1000x800 image needs 1000*800*4
                    // = 3,200,000 bytes of backing memory.
                    final int pixelSize = 4;
                    int totalPixels = targetWidth * targetHeight;
                    int totalBytes = totalPixels * pixelSize;

                    option.inJustDecodeBounds = false;
                    // When the reusable bitmap's allocation fits the whole image, the decoder
                    // writes into it instead of allocating a new bitmap.
                    if (reusable.getAllocationByteCount() >= totalBytes) {
                        // We can reuse the bitmap.
                        option.inBitmap = reusable;
                        useRegionDecoder = false;
                    } else if (reusable.getByteCount() >= totalBytes && option.inSampleSize == 1) {
                        useRegionDecoder = true;
                        reusable.eraseColor(Color.BLACK);
                        option.inBitmap = reusable;
                    } else {
                        // We can't reuse then just make a new one.
                        Log.debug(TAG, "cant use reusable bitmap");
                        useRegionDecoder = false;
                    }
                } else {
                    // Invalid width or height for target.
                    useRegionDecoder = false;
                }
            } else {
                useRegionDecoder = false;
            }

            // Decode bitmap with inBitmap set (if available).
            try {
                // The region decoder is given a rectangle covering the whole image, so it yields
                // the same pixels as a plain decode.
                if (useRegionDecoder) {
                    BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(f.getAbsolutePath(), false);
                    Rect region = new Rect();
                    region.set(0, 0, bitmapRegionDecoder.getWidth(), bitmapRegionDecoder.getHeight());
                    bmp = bitmapRegionDecoder.decodeRegion(region, option);
                } else {
                    bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), option);
                }
            } catch (OutOfMemoryError | IOException ex) {
                if (ex instanceof OutOfMemoryError) {
                    SystemTools.performGc();
                    Log.warn("OOM do GC!!");
                }
                Log.warn("ElvavoImageUtil", "", ex);
            }
            if (bmp == null) {
                Log.error(TAG, "error in decoding bitmap for " + path);
            }

            // A bitmap with a zero side means the file is unusable, so the file itself is deleted
            // and null returned.
            if (checkSize) {
                if (bmp != null) {
                    if (bmp.getWidth() == 0 || bmp.getHeight() == 0) {
                        FileUtil.deleteFile(f);
                        Log.warn("Get a 0 width or height Bitmap!");
                        bmp = null;
                    }
                }
            } else if (useMemoryCache) {
                // The result is stored even when null; LruCache rejects null values by throwing,
                // and putBitmap's catch logs that instead of letting it escape.
                synchronized (cacheLock) {
                    memoryCache.putBitmap(path, bmp);
                }
            }

            return bmp;
        } else {
            Log.error(TAG, "File not found: " + path);
            return null;
        }
    }

    /**
     * Bytes a full-size decode of the file takes, at 4 bytes per pixel; 0 when it cannot be read.
     */
    public static int getBitmapSize(String path) {
        // Example: a 100x50 image gives 100*50*4 = 20,000 bytes; an unreadable file reports -1
        // sides, which the max clamps to 0.
        int[] size = getImageSize(path);
        return size == null ? 0 : Math.max(0, size[0]) * Math.max(0, size[1]) * 4;
    }

    /**
     * Decodes the file, into the reusable bitmap when it is large enough, with the image's own
     * size. A file that decodes to nothing is deleted when deleteIfCorrupt is set.
     */
    public static BitmapWrapper getBitmapWrapperByPath(String path, BitmapFactory.Options option, boolean deleteIfCorrupt, Bitmap reusable) {
        int[] size = getImageSize(path);
        // deleteIfCorrupt is passed as checkSize, so a zero-sized decode also deletes the file;
        // the memory cache is not used here.
        Bitmap bmp = decodeBitmapReusing(path, option, deleteIfCorrupt, false, reusable);
        if (bmp == null) {
            return null;
        }
        // A sampled decode is smaller than the file's size, a reused bitmap may be larger.
        return size != null && size[0] > 0 && size[1] > 0
                ? new BitmapWrapper(bmp, Math.min(size[0], bmp.getWidth()), Math.min(size[1], bmp.getHeight()))
                : new BitmapWrapper(bmp, bmp.getWidth(), bmp.getHeight());
    }

    /**
     * Cached variant: a hit for the path is returned regardless of the requested width and height.
     */
    public static Bitmap loadScaledBitmap(String path, int width, int height) {
        return loadScaledBitmapCached(path, width, height, true);
    }

    /**
     * Decodes the file down to roughly the requested size, corrects its EXIF rotation and
     * optionally caches it under the path alone.
     */
    public static Bitmap loadScaledBitmapCached(String path, int width, int height, boolean useMemoryCache) {
        Bitmap bmp = null;
        if (useMemoryCache) {
            synchronized (cacheLock) {
                bmp = memoryCache.getBitmap(path);
                if (bmp != null) {
                    if (bmp.isRecycled()) {
                        memoryCache.removeBitmap(path);
                    } else {
                        return bmp;
                    }
                }
            }
        }

        // Without readable dimensions nothing is decoded and null is returned, since bmp is still
        // null from the cache lookup.
        int[] inputSize = getImageSize(path);
        if (inputSize != null) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = false;
            // Power-of-two sampling lets the decoder skip pixels while reading instead of scaling
            // afterwards.
            option.inSampleSize = calculateInSampleSize(inputSize[0], inputSize[1], width, height);
            // RGB_565 uses 2 bytes per pixel and has no alpha; dithering hides the reduced colour
            // depth.
            option.inPreferredConfig = Bitmap.Config.RGB_565;
            option.inDither = true;

            bmp = BitmapFactory.decodeFile(path, option);
            int rotate = getExifRotation(path);
            // getExifRotation only returns 0, 90, 180 or 270, so 0 means the pixels are already
            // upright.
            if (rotate > 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotate);
                // After the decode, outWidth and outHeight hold the sampled size, so the rotation
                // covers the whole decoded bitmap.
                bmp = Bitmap.createBitmap(bmp, 0, 0, option.outWidth, option.outHeight, matrix,
                        true);
            }
        }

        // Only a successful decode is cached, and the stored bitmap is the rotated one.
        if (bmp != null && useMemoryCache) {
            synchronized (cacheLock) {
                memoryCache.putBitmap(path, bmp);
            }
        }

        return bmp;
    }

    /**
     * Returns the largest power of two that keeps both halved sides at or above the request.
     * Example: 4000x3000 to 500x500 halves to 2000x1500; 1 passes, 2 gives 1000x750 and passes, 4
     * gives 500x375, whose 375 < 500 stops the loop, so 4 is returned and the decode is 1000x750.
     */
    public static int calculateInSampleSize(int inputWdith, int inputHeight, int requestWidth,
                                            int requestHeight) {
        int inSampleSize = 1;
        // An image already within the request on both sides is decoded at full size.
        if (inputHeight > requestHeight || inputWdith > requestWidth) {
            // Calculate ratios of height and width to requested height and width
            final int halfHeight = inputHeight / 2;
            final int halfWidth = inputWdith / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) >= requestHeight)
                    && ((halfWidth / inSampleSize) >= requestWidth)) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees; mirrored and missing orientations give
     * 0.
     */
    public static int getExifRotation(String path) {
        int orientation = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);

            // A file without the tag reads as ORIENTATION_NORMAL, which no case matches.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90;
                break;
            }
        } catch (IOException e) {
            // Unreadable file: treat as not rotated.
        }
        return orientation;
    }

    /**
     * Quick preview decode at a quarter of each side, rotated upright; any exception yields null.
     */
    public static Bitmap decodeSmallBitmap(String path) {
        try {
            int orientation = getExifRotation(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Example: a 4000x3000 photo decodes to 1000x750, one sixteenth of the pixels.
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (orientation > 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(orientation);
                // The rotation covers the whole sampled bitmap, whose size outWidth and outHeight
                // now hold.
                Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth,
                        options.outHeight, matrix, true);
                if (rotateBitmap != null) {
                    // The unrotated bitmap is no longer needed once the rotated copy exists, so
                    // its memory is freed immediately.
                    bitmap.recycle();
                    return rotateBitmap;
                }
            }
            return bitmap;
        } catch (Exception e) {
            Log.debug(e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Shows the file and then redraws the bitmap onto itself through a lighting filter using tint
     * as both multiply and add colour; drawing into it works because decodeBitmapReusing requests
     * mutable bitmaps.
     */
    public static void setTintedImage(final String path, final ImageView imageView, final int tint) {
        Bitmap bitmap = loadBitmap(path);
        Paint paint = new Paint();
        ColorFilter filter = new LightingColorFilter(tint, tint);
        paint.setColorFilter(filter);

        imageView.setImageBitmap(bitmap);
        if (bitmap != null) {
            new Canvas(bitmap).drawBitmap(bitmap, 0.0F, 0.0F, paint);
        }
    }

    /**
     * Returns null when the file cannot be decoded; otherwise the bitmap wrapped as a tinted
     * ThemedBitmapDrawable.
     */
    public static BitmapDrawable createThemedDrawable(final String path, final int tint) {
        ApplicationClass applicationClass = ApplicationClass.getInstance();
        Bitmap bitmap = loadBitmap(path);

        if (bitmap == null) {
            Log.error(TAG, "Cannot get image, path:" + path);
            return null;
        }
        BitmapDrawable bd = new BitmapDrawable(applicationClass.getResources(), bitmap);

        return ImageUtils.applyThemeTint(applicationClass, bd, tint);
    }

    /**
     * Drawable whose colour filter can be set only through applyTint, so views or state changes
     * calling setColorFilter cannot replace the theme tint.
     */
    public static class ThemedBitmapDrawable extends BitmapDrawable {
        public ThemedBitmapDrawable(Resources res, Bitmap bitmap) {
            super(res, bitmap);
        }

        public void applyTint(int tint) {
            // SRC_ATOP paints the tint colour over every visible pixel while keeping each pixel's
            // alpha, turning the image into a one-colour silhouette.
            super.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP));
        }

        /**
         * Deliberately ignores outside filters; applyTint reaches the real implementation through
         * super.
         */
        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            return;
        }
    }

    /**
     * LRU bitmap cache whose capacity is counted in kilobytes of pixel data rather than in
     * entries.
     */
    private static class MemoryCache {
        private LruCache<String, Bitmap> cache;

        public MemoryCache() {
            // Get max available VM memory, exceeding this amount will throw an
            // OutOfMemory exception. Stored in kilobytes as LruCache takes an
            // int in its constructor.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/16th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 16;

            // Example: a 256 MB heap limit is 262,144 KB, giving a cache of 16,384 KB.
            cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return sizeOfBitmap(key, bitmap);
                }

                // Bytes of the pixel rows in kilobytes; integer division makes a bitmap under 1 KB
                // count as 0.
                protected int sizeOfBitmap(String key, Bitmap bitmap) {
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
        }

        /**
         * An existing entry for the key is kept, so a second bitmap for the same path is not
         * stored.
         */
        public void putBitmap(String key, Bitmap bitmap) {
            if (getBitmap(key) == null) {
                try {
                    cache.put(key, bitmap);
                } catch (Exception e) {
                    Log.warn(TAG, "put bitmap in mMemoryCache error ", e);
                }
            }
        }

        public Bitmap getBitmap(String key) {
            return cache.get(key);
        }

        public void removeBitmap(String key) {
            cache.remove(key);
        }
    }

    /**
     * One download of a URL into the cache directory, delivered to an image view afterwards; each
     * instance is used for a single execute.
     */
    private static class DownloadImageTask {
        private String resultPath;
        private String url;
        private ImageView imageView;
        /**
         * Set from the download callbacks or the error handler; once true, applyResult leaves the
         * view untouched.
         */
        private boolean failed;
        /**
         * Both the cache file name and the tag the view must still carry for the result to be
         * applied.
         */
        private String cacheName;
        private boolean useDrawable;

        protected DownloadImageTask(String url, ImageView imageView, String cacheName, boolean useDrawable) {
            this.url = url;
            this.imageView = imageView;
            this.failed = false;
            this.cacheName = cacheName;
            this.useDrawable = useDrawable;
        }

        /**
         * Runs the blocking download on the io scheduler, then calls applyResult on the main
         * thread, so the view is touched only on the main thread.
         */
        public void execute() {
            Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    // Downloads into the cache file named after cacheName, the same file
                    // loadImageIntoView looks for first, so later loads hit it.
                    FileDownload.Download(url, FileUtil.getFile(FileUtil.FileType.Cache, cacheName).getAbsolutePath(), new ProgressListener() {
                        @Override
                        public void onStarted(String fileId, long fileSize) {

                        }

                        @Override
                        public void onProgress(long amount) {
                            // Nothing to do here
                        }

                        @Override
                        public void onFailed(int code, String msg, String resultPath) {
                            // onFailed still counts as usable when it supplies a result path; only
                            // a null path marks the task failed.
                            DownloadImageTask.this.resultPath = resultPath;
                            if (DownloadImageTask.this.resultPath == null) {
                                failed = true;
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            failed = true;
                        }
                    }, null, 60000);
                    // Emitted whether the download succeeded or not; failed and resultPath carry
                    // the outcome to applyResult.
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Void>() {
                @Override
                public void call(Void aVoid) {
                    applyResult();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable e) {
                    // Marking failure first means the following applyResult call leaves the view
                    // as it is.
                    Log.warn(TAG, "Failed to run DownloadImageTask", e);
                    failed = true;

                    applyResult();
                }
            });
        }

        /**
         * Applies the downloaded image only if the view is still tagged with this task's name, so
         * a view reused for another URL keeps its newer content.
         */
        private void applyResult() {
            // Make sure imageView has the right URL
            if (imageView != null && !failed && cacheName.equals(imageView.getTag())) {
                if (useDrawable) {
                    if (resultPath != null) {
                        imageView.setImageDrawable(ImageUtils.createStateDrawableFromPath(resultPath));
                    } else {
                        failed = true;
                        Log.error("Something wrong on loading bitmap from path : " + resultPath);
                    }
                } else {
                    Uri imageUri = Uri.fromFile(new File(resultPath));
                    imageView.setImageURI(imageUri);
                }
                
                // Clearing the tag marks the view as filled, so no other pending result for it
                // will match.
                imageView.setTag(null);
            }
        }
    }

    /**
     * Callers must use the returned drawable: a plain BitmapDrawable is replaced by a
     * ThemedBitmapDrawable on the same bitmap, because only that type carries the tint.
     */
    public static BitmapDrawable applyThemeTint(Context context, BitmapDrawable bd, int tint) {
        // Wrap plain drawables so the tint can be applied
        if(!(bd instanceof ThemedBitmapDrawable)) {
            bd = new ThemedBitmapDrawable(context.getResources(), bd.getBitmap());
        }

        ((ThemedBitmapDrawable) bd).applyTint(tint);

        return bd;
    }

    /**
     * A drawable named contacts_tab_button_selector in the app package takes precedence;
     * getIdentifier returns 0 when it is absent, which selects the generated tinted state
     * drawable.
     */
    public static void setTabIcon(Context context, ImageView view) {
        int tabDrawable = getContactsTabIconRes();
        if (tabDrawable != 0) {
            view.setImageResource(tabDrawable);
        } else {
            Drawable dw = createTabStateDrawable(context, R.drawable.tab_contacts_elvavo);
            view.setImageDrawable(dw);
        }
    }

    /**
     * Wraps the one bitmap twice; each wrapper holds its own filter, giving the normal-colour and
     * theme-colour variants without copying pixels.
     */
    public static StateListDrawable createStateDrawable(Bitmap image) {
        BitmapDrawable bd = new BitmapDrawable(ApplicationClass.getInstance().getApplicationContext().getResources(), image);
        BitmapDrawable normal = applyThemeTint(ApplicationClass.getInstance().getApplicationContext(), bd, ApplicationClass.getInstance().getApplicationContext().getResources().getColor(R.color.tab_normal_color));

        BitmapDrawable selected = new BitmapDrawable(ApplicationClass.getInstance().getApplicationContext().getResources(), image);
        selected = applyThemeTint(ApplicationClass.getInstance().getApplicationContext(), selected, ApplicationClass.getInstance().getApplicationContext().getResources().getColor(R.color.default_theme_color));

        return buildStateList(normal, selected);
    }

    /**
     * Decodes the file for each state; if it cannot be decoded, both states get null.
     */
    public static StateListDrawable createStateDrawableFromPath(String path) {
        BitmapDrawable normal = createThemedDrawable(path, ApplicationClass.getInstance().getApplicationContext().getResources().getColor(R.color.tab_normal_color));
        BitmapDrawable selected = createThemedDrawable(path, ApplicationClass.getInstance().getApplicationContext().getResources().getColor(R.color.default_theme_color));
        return buildStateList(normal, selected);
    }

    /**
     * Colours are resource ids resolved later. IN_CALL tints both states positive, UNABLE tints
     * both normal, and any other state shows the theme colour normally and the normal colour when
     * selected or pressed.
     */
    public static StateListDrawable createCallStateDrawable(Context context, CallState callState, int icon) {
        int normalColor = R.color.tab_normal_color;
        int selectedColor = R.color.tab_normal_color;

        switch (callState) {
            case IN_CALL:
                normalColor = R.color.positive_button_bg_color;
                selectedColor = R.color.positive_button_bg_color;
                break;
            case UNABLE:
                selectedColor = R.color.tab_normal_color;
                break;
            default:
                selectedColor = R.color.tab_normal_color;
                normalColor = R.color.default_theme_color;
                break;
        }

        return createTintedStateDrawable(context, icon, normalColor, selectedColor);
    }

    /**
     * Background of a call-screen toggle button: the icon tinted in the normal colour, and in the
     * theme colour while checked or pressed.
     */
    public static StateListDrawable getCallScreenSaneCheckBoxButton(Context context, int icon) {
        Drawable normalImage = AppCompatResources.getDrawable(context, icon);
        normalImage.setColorFilter(context.getResources().getColor(R.color.tab_normal_color), PorterDuff.Mode.SRC_ATOP);
        Drawable checkedImage = normalImage.getConstantState().newDrawable().mutate();
        checkedImage.setColorFilter(context.getResources().getColor(R.color.default_theme_color), PorterDuff.Mode.SRC_ATOP);

        // A state list uses the first entry whose states match, so the specific checked and
        // pressed entries come before the empty set, which matches every state and acts as the
        // fallback.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checkedImage);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, checkedImage);
        stateListDrawable.addState(new int[]{}, normalImage);
        return stateListDrawable;
    }

    /**
     * Normal tab colour when idle, theme colour when selected or pressed.
     */
    public static StateListDrawable createTabStateDrawable(Context context, int icon) {
        return createTintedStateDrawable(context, icon, R.color.tab_normal_color, R.color.default_theme_color);
    }
    
    /**
     * Store tab icons in the switch have hand-made off and on images; any other icon falls back to
     * a tinted pair built from the one resource.
     */
    public static StateListDrawable createStoreTabDrawable(Context context, int icon) {
        Drawable normalImage = null;
        Drawable selectedImage = null;
        switch (icon) {
            case R.drawable.store_tab_home:
                normalImage = context.getResources().getDrawable(R.drawable.store_tab_home_off);
                selectedImage = context.getResources().getDrawable(R.drawable.store_tab_home);
                break;
            case R.drawable.store_tab_sticker:
                normalImage = context.getResources().getDrawable(R.drawable.store_tab_sticker_off);
                selectedImage = context.getResources().getDrawable(R.drawable.store_tab_sticker);
                break;
            case R.drawable.store_tab_emoticon:
                normalImage = context.getResources().getDrawable(R.drawable.store_tab_emoticon_off);
                selectedImage = context.getResources().getDrawable(R.drawable.store_tab_emoticon);
                break;
            case R.drawable.store_tab_audioeffect:
                normalImage = context.getResources().getDrawable(R.drawable.store_tab_audioeffect_off);
                selectedImage = context.getResources().getDrawable(R.drawable.store_tab_audioeffect);
                break;
            case R.drawable.store_tab_credits:
                normalImage = context.getResources().getDrawable(R.drawable.store_tab_credits_off);
                selectedImage = context.getResources().getDrawable(R.drawable.store_tab_credits);
                break;
            case R.drawable.store_tab_animation:
                normalImage = context.getResources().getDrawable(R.drawable.store_tab_animation_off);
                selectedImage = context.getResources().getDrawable(R.drawable.store_tab_animation);
                break;
            default:
                return createTintedStateDrawable(context, icon, R.color.tab_normal_color, R.color.default_theme_color);
        }
        
        return buildStateList(normalImage, selectedImage);
    }

    /**
     * tintColor is a colour resource id, resolved here and applied with SRC_ATOP.
     */
    public static Drawable getTintedDrawable(Context context, int icon, int tintColor) {
        Drawable d = AppCompatResources.getDrawable(context, icon);
        d.setColorFilter(context.getResources().getColor(tintColor), PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    /**
     * normalColor and selectedColor are colour resource ids, not colour values.
     */
    public static StateListDrawable createTintedStateDrawable(Context context, int icon, int normalColor, int selectedColor) {
        Drawable normalImage = AppCompatResources.getDrawable(context, icon);
        normalImage.setColorFilter(context.getResources().getColor(normalColor), PorterDuff.Mode.SRC_ATOP);

        // A call to mutate  allows me to create a new color filter for only this instance of the drawable
        Drawable selectedImage = normalImage.getConstantState().newDrawable().mutate();
        selectedImage.setColorFilter(context.getResources().getColor(selectedColor), PorterDuff.Mode.SRC_ATOP);

        return buildStateList(normalImage, selectedImage);
    }

    /**
     * Entries are checked in order: not focused, selected or pressed gives normal; selected but
     * not focused or pressed gives selected; any pressed state gives selected.
     */
    private static StateListDrawable buildStateList(Drawable normalImage, Drawable selectedImage) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        // normal
        stateListDrawable.addState(
                new int[]{-android.R.attr.state_focused,
                        -android.R.attr.state_selected,
                        -android.R.attr.state_pressed}, normalImage);
        // selected
        stateListDrawable.addState(
                new int[]{-android.R.attr.state_focused,
                        android.R.attr.state_selected,
                        -android.R.attr.state_pressed}, selectedImage);
        stateListDrawable.addState(
                new int[]{android.R.attr.state_pressed}, selectedImage);
        return stateListDrawable;
    }

    /**
     * Same as setImageWithPlaceholder with no placeholder, so the view is cleared while the image
     * downloads.
     */
    public static void setImage(String url, final ImageView imageView) {
        setImageWithPlaceholder(url, imageView, 0);
    }

    public static void setImageWithPlaceholder(String url, final ImageView imageView, int placeholder) {
        loadImageIntoView(url, imageView, placeholder, false);
    }

    /**
     * Looks for the URL's cached file first; on a hit the image is shown at once, on a miss a
     * placeholder is shown and the download started. If no cache file can be resolved the view is
     * left unchanged.
     */
    public static void loadImageIntoView(String url, final ImageView imageView, int placeholder, boolean useDrawable) {
        File file = FileUtil.getFile(FileUtil.FileType.Cache, url);

        if (file != null) {
            Bitmap bitmap = ImageUtils.loadBitmap(file.getAbsolutePath());
            if (bitmap == null) {
                // With useDrawable the placeholder is treated as a store tab icon so it gets
                // selected and unselected variants; placeholder 0 clears the image.
                if (placeholder > 0) {
                    if (useDrawable) {
                        imageView.setImageDrawable(createStoreTabDrawable(ApplicationClass.getInstance().getApplicationContext(), placeholder));
                    } else {
                        imageView.setImageResource(placeholder);
                    }
                } else {
                    imageView.setImageBitmap(null);
                }

                // Note: use URL as the tag
                imageView.setTag(url);

                // The URL serves both as the cache name and as the tag applyResult compares, so
                // this is the tag set just above.
                new DownloadImageTask(url, imageView, url, useDrawable)
                        .execute();
            } else {
                if (useDrawable) {
                    imageView.setImageDrawable(createStateDrawable(bitmap));
                } else {
                    imageView.setImageBitmap(bitmap);
                }

                // A direct hit clears any earlier URL tag, so a download still running for this
                // view will not overwrite it.
                imageView.setTag(null);
            }
        }
    }

    /**
     * The default avatar for the profile's gender.
     */
    public static int getIconFromGender(DBUserProfile profile) {
        return Gender.fromIndex(profile.getGender()).getIcon();
    }

    public static int getContactsTabIconRes() {
        ApplicationClass applicationClass = ApplicationClass.getInstance();
        return applicationClass.getResources().getIdentifier("contacts_tab_button_selector", "drawable", applicationClass.getPackageName());
    }

    /**
     * Returns the clockwise rotation in degrees stored in a JPEG's EXIF orientation; null,
     * malformed data or a missing tag give 0.
     */
    public static int getJpegOrientation(byte[] jpeg) {
        if (jpeg == null) {
            return 0;
        }

        // After the marker loop, a positive length means offset points at the EXIF TIFF header and
        // length is the bytes left in the segment.
        int offset = 0;
        int length = 0;

        // Walk the JPEG markers.
        while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF) {
            // The loop condition has already consumed the 0xFF prefix, so offset now points at the
            // marker code.
            int marker = jpeg[offset] & 0xFF;

            // Check if the marker is a padding.
            if (marker == 0xFF) {
                // Padding: offset is not advanced, so the next loop pass reads this 0xFF as the
                // prefix of the following marker.
                continue;
            }
            offset++;

            // Check if the marker is SOI or TEM.
            if (marker == 0xD8 || marker == 0x01) {
                continue;
            }
            // Check if the marker is EOI or SOS.
            if (marker == 0xD9 || marker == 0xDA) {
                break;
            }

            // Get the length and check if it is reasonable.
            length = pack(jpeg, offset, 2, false);
            // The segment length includes its own two bytes, so adding it to offset lands on the
            // next marker; a length that runs past the array aborts the parse.
            if (length < 2 || offset + length > jpeg.length) {
                Log.error(TAG, "Invalid length");
                return 0;
            }

            // Break if the marker is EXIF in APP1.
            if (marker == 0xE1 && length >= 8 &&
                    pack(jpeg, offset + 2, 4, false) == 0x45786966 &&
                    pack(jpeg, offset + 6, 2, false) == 0) {
                // Skipping the 2-byte length and 6-byte EXIF header leaves offset on the TIFF
                // header and length as the bytes after it.
                offset += 8;
                length -= 8;
                break;
            }

            // Skip other markers.
            offset += length;
            length = 0;
        }

        // Parse the Exif TIFF header.
        if (length > 8) {
            // Identify the byte order.
            int tag = pack(jpeg, offset, 4, false);
            // The header must match one of the two accepted byte-order words; the first one means
            // every later field is little-endian.
            if (tag != 0x49492A00 && tag != 0x4D4D002A) {
                Log.error(TAG, "Invalid byte order");
                return 0;
            }
            boolean littleEndian = (tag == 0x49492A00);

            // Get the offset and check if it is reasonable.
            int count = pack(jpeg, offset + 4, 4, littleEndian) + 2;
            // The stored IFD offset counts from the TIFF header, and 2 is added to skip the entry
            // count. Example: an IFD at offset 8 gives count 10, the smallest accepted value,
            // since the 8-byte header comes first.
            if (count < 10 || count > length) {
                Log.error(TAG, "Invalid offset");
                return 0;
            }
            offset += count;
            length -= count;

            // Get the count and go through all the elements.
            count = pack(jpeg, offset - 2, 2, littleEndian);
            // Each directory entry is 12 bytes; the loop stops at the stated entry count or when
            // fewer than 12 bytes remain.
            while (count-- > 0 && length >= 12) {
                // Get the tag and check if it is orientation.
                tag = pack(jpeg, offset, 2, littleEndian);
                if (tag == 0x0112) {
                    // The value sits 8 bytes into the entry; EXIF values 1, 3, 6 and 8 map to 0,
                    // 180, 90 and 270 degrees, others log and return 0.
                    int orientation = pack(jpeg, offset + 8, 2, littleEndian);
                    switch (orientation) {
                        case 1:
                            return 0;
                        case 3:
                            return 180;
                        case 6:
                            return 90;
                        case 8:
                            return 270;
                    }
                    Log.info(TAG, "Unsupported orientation");
                    return 0;
                }
                offset += 12;
                length -= 12;
            }
        }

        Log.info(TAG, "Orientation not found");
        return 0;
    }

    /**
     * Reads length bytes as an unsigned integer. Example: bytes 0x12 0x34 give 0x1234 big-endian;
     * little-endian starts at the last byte and walks back, giving 0x3412.
     */
    private static int pack(byte[] bytes, int offset, int length,
                            boolean littleEndian) {
        int step = 1;
        if (littleEndian) {
            offset += length - 1;
            step = -1;
        }

        int value = 0;
        while (length-- > 0) {
            value = (value << 8) | (bytes[offset] & 0xFF);
            offset += step;
        }
        return value;
    }

    /**
     * Returns a new square ARGB bitmap whose side is the source's shorter side, holding the source
     * clipped to a circle; the source is not modified.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        Bitmap outputBitmap;
        //create a bitmap in square shape
        if(bitmap.getWidth() > bitmap.getHeight()) {
            outputBitmap = Bitmap.createBitmap(bitmap.getHeight(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            outputBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint();
        // Source and destination use the same rectangle, so pixels beyond the square output fall
        // off: a 200x100 source keeps its left 100x100 part.
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float radius;
        if(bitmap.getWidth() > bitmap.getHeight()) {
            radius = (bitmap.getHeight()/2);
        } else {
            radius = (bitmap.getWidth()/2);
        }
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The circle is drawn first as an opaque mask filling the square, with centre and radius
        // equal to half the side.
        canvas.drawCircle(radius, radius, radius, paint);
        // With SRC_IN the bitmap is kept only where the mask is opaque, so everything outside the
        // circle stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return outputBitmap;
    }

    /**
     * A null drawable is ignored; tint here is a colour value, not a resource id.
     */
    public static void setDrawableTint(Drawable drawable, int tint) {
        if (drawable != null) {
            drawable.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
