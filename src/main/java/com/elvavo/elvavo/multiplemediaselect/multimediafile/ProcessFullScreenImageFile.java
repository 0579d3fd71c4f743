/*
 * Decodes one image file on a background thread, scaled to a square as wide as the screen, and
 * hands the bitmap to an OnDisplayListener on the main thread. After delivery the task keeps only
 * a weak reference, which hasBitmap, getBitmap and recycleBitmap read. Equality by path lets
 * callers keep at most one task per file in a set.
 */
package com.elvavo.elvavo.multiplemediaselect.multimediafile;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.elvavo.elvavo.utils.ImageUtils;

import java.lang.ref.WeakReference;

public class ProcessFullScreenImageFile extends AsyncTask<Void, Void, Bitmap> {

    public interface OnDisplayListener {
        void onDisplay(Bitmap bitmap);
    }

    /**
     * This is null until onImageLoaded runs. After that it is non-null, although its referent may
     * be null or already collected.
     */
    private WeakReference<Bitmap> bitmapRef;

    private String path;
    private int targetWidth;
    private int targetHeight;
    private OnDisplayListener listener;

    public ProcessFullScreenImageFile(Context context, String path, OnDisplayListener listener) {
        this.path = path;
        this.listener = listener;

        // choose reference image size
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // This is the screen width in physical pixels. For example, a 1080 px wide screen gives
        // a 1080 x 1080 target square.
        int referenceDimension = Math.round(metrics.widthPixels * 1.0F);

        targetWidth = referenceDimension;
        targetHeight = referenceDimension;
    }

    @Override
    protected Bitmap doInBackground(Void... p) {
        return loadBitmap(p);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        onImageLoaded(bitmap);
    }

    protected Bitmap loadBitmap(Void... p) {
        // A task cancelled before its background step starts skips decoding. A cancelled task gets
        // no onPostExecute, so the listener is never called.
        if (isCancelled()) {
            return null;
        }
        // Logs the number of live threads.
        Log.d(getClass().getSimpleName(), "" + Thread.getAllStackTraces().keySet().size());
        return ImageUtils.loadScaledBitmapCached(path, targetWidth, targetHeight, false);
    }

    protected void onImageLoaded(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        bitmapRef = new WeakReference<Bitmap>(bitmap);

        if (null != listener) {
            listener.onDisplay(bitmap);
        }
    }

    public void setListener(OnDisplayListener listener) {
        this.listener = listener;
    }

    public boolean hasBitmap() {
        // false until onPostExecute() has run; the stored bitmap itself may still be null
        return bitmapRef != null;
    }

    /**
     * Call this only after hasBitmap() returns true, because bitmapRef is null before that.
     */
    public Bitmap getBitmap() {
        return bitmapRef.get();
    }

    public void recycleBitmap() {
        Bitmap bitmap = bitmapRef != null ? bitmapRef.get() : null;
        if (bitmap != null) {
            if (!bitmap.isRecycled())
                bitmap.recycle();

            // Stores an empty reference rather than null, so hasBitmap stays true while getBitmap
            // returns null.
            bitmapRef = new WeakReference<Bitmap>(null);
        }
    }

    @Override
    public int hashCode() {
        if (path != null)
            return path.hashCode();
        else
            return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ProcessFullScreenImageFile))
            return false;

        ProcessFullScreenImageFile task = (ProcessFullScreenImageFile) o;
        // With a null path, a task equals nothing, not even itself, and hashCode falls back to
        // identity.
        return path != null && task.path != null && path.equals(task.path);
    }
}
