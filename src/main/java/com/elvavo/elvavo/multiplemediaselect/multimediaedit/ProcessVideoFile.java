/*
 * Builds a video thumbnail on a background thread and hands it to a listener on the UI thread. It
 * first checks Universal Image Loader's memory cache under the file URI plus "_". On a miss it
 * generates a MINI_KIND thumbnail with ThumbnailUtils and caches it under that key. The result is
 * kept only through a weak reference, and the listener can be replaced or cleared while the task
 * runs. Two tasks count as equal when they have the same non-null path.
 */
package com.elvavo.elvavo.multiplemediaselect.multimediaedit;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;

public class ProcessVideoFile extends AsyncTask {
    private String path;
    private OnDisplayListener listener;
    private WeakReference<Bitmap> thumbnail;

    public static interface OnDisplayListener {
        void onDisplay(Bitmap bitmap);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Callers start the task with new Void[0], so the runtime array type matches this cast.
        return createThumbnail((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object object) {
        deliverThumbnail((Bitmap) object);
    }

    public ProcessVideoFile(String path, OnDisplayListener listener) {
        this.path = path;
        this.listener = listener;
    }

    protected Bitmap createThumbnail(Void... ignore) {
        // A task cancelled before it starts skips all work. AsyncTask then calls onCancelled
        // instead of onPostExecute, so no listener fires.
        if (isCancelled()) {
            return null;
        }
        Log.d(this.getClass().getSimpleName(), "" +
                Thread.getAllStackTraces().keySet().size());

        Bitmap thumbnail = null;
        try{
            thumbnail = ImageLoader.getInstance().getMemoryCache().get(Uri.fromFile(new File(path)).toString() + "_");
        }catch (Exception e){
            Log.e(ProcessVideoFile.class.getSimpleName(), ""+e);
        }

        if(null == thumbnail){
            try {
                thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                if(null != thumbnail){
                    ImageLoader.getInstance().getMemoryCache().put(Uri.fromFile(new File(path)).toString() + "_", thumbnail);
                }
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "Exception when rotating thumbnail for gallery", e);
            }catch (OutOfMemoryError e){
                Log.e(ProcessVideoFile.class.getSimpleName(), ""+e);
            }
        }
        return thumbnail;
    }

    protected void deliverThumbnail(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // A weak reference lets the bitmap be freed while the task object lives on in the
        // adapter's map. A null result still makes isThumbnailLoaded true with getThumbnail null,
        // and the adapter takes that as a reason to start a new task.
        thumbnail = new WeakReference<Bitmap>(bitmap);
        if (listener != null) {
            listener.onDisplay(bitmap);
        }
    }

    public void setOnDisplayListener(OnDisplayListener listener) {
        this.listener = listener;
    }

    public boolean isThumbnailLoaded() {
        return thumbnail != null;
    }

    public Bitmap getThumbnail() {

        // Precondition: isThumbnailLoaded must be true first, because the reference is null until
        // delivery.
        return thumbnail.get();
    }

    public void clearThumbnail() {
        if (thumbnail != null && thumbnail.get() != null) {
            // Keeps isThumbnailLoaded true but makes getThumbnail return null. The bitmap itself
            // stays in the memory cache.
            thumbnail = new WeakReference<Bitmap>(null);
        }
    }

    @Override
    public int hashCode() {
            // A null path falls back to identity hashing, which matches equals, since equals never
            // treats a null-path task as equal to another.
            return path != null ? path.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ProcessVideoFile)) {
            return false;
        }
        ProcessVideoFile otherFile = (ProcessVideoFile) o;
        return path != null &&
                otherFile.path != null &&
                path.equals(otherFile.path);
    }
}
