/*
 * Fills one grid ImageView with a thumbnail for a photo or video file. For videos, the background
 * step reuses or creates a MINI_KIND video thumbnail in Universal Image Loader's memory cache, and
 * the main-thread step sets it on the view. For photos, the background step produces nothing, and
 * the main-thread step asks the image loader to load the file at a fixed thumbnail size. Tasks
 * compare by file path, which the adapter's and activity's task sets rely on to avoid duplicate
 * work.
 */
package com.elvavo.elvavo.multiplemediaselect.multimediafile;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.ImageOption;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;

public class ProcessMediaFile extends AsyncTask<Void, Void, Bitmap> {
    /**
     * These fields are static, so the value written by the most recent constructor is shared by
     * every task.
     */
    private static int THUMBNAIL_WIDTH = 120;
    private static int THUMBNAIL_HEIGHT = 120;

    private ImageView imageView;
    private MediaType mediaType;
    private String filePath;

    @Override
    protected Bitmap doInBackground(Void... p) {
        return createThumbnail(p);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showThumbnail(bitmap);
    }

    public ProcessMediaFile(ImageView view, String path, MediaType type) {
        // The dimension is converted to pixels and truncated to an int, then used for both width
        // and height.
        THUMBNAIL_WIDTH = (int) view.getContext().getResources().getDimension(R.dimen.thumbnail_width);
        THUMBNAIL_HEIGHT = THUMBNAIL_WIDTH;

        filePath = path;
        imageView = view;
        mediaType = type;
    }


    protected Bitmap createThumbnail(Void... p) {
        if (isCancelled()) {
            return null;
        }

        Log.d(getClass().getSimpleName(), "" + Thread.getAllStackTraces().keySet().size());
        Bitmap rotatedBitmap = null;

        // Photos need no background work. They return null here and are loaded in showThumbnail.
        if (mediaType != MediaType.PHOTO) {

            try {
                // The cache key is the file URI string plus an underscore. Lookup and store use
                // the same key.
                rotatedBitmap = ImageLoader.getInstance().getMemoryCache().get(Uri.fromFile(new File(filePath)).toString() + "_");
            } catch (Exception e) {
                Log.e(ProcessMediaFile.class.getSimpleName(), "" + e);
            }

            if (rotatedBitmap == null) {
                try {
                    rotatedBitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);

                    if (rotatedBitmap != null)
                        ImageLoader.getInstance().getMemoryCache().put(Uri.fromFile(new File(filePath)).toString() + "_",   rotatedBitmap);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Exception when rotating thumbnail for gallery", e);
                } catch (OutOfMemoryError e) {
                    // An out-of-memory error leaves the result null, and the view then shows the
                    // default color.
                    Log.e(ProcessMediaFile.class.getSimpleName(), "" + e);
                }
            }
        }

        return rotatedBitmap;
    }

    protected void showThumbnail(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (mediaType == MediaType.PHOTO) {
            // report the fixed thumbnail size to the image loader
            ImageViewAware imageAware = new ImageViewAware(imageView, false) {

                @Override
                public int getWidth() {
                    return THUMBNAIL_WIDTH;
                }

                @Override
                public int getHeight() {
                    return THUMBNAIL_HEIGHT;
                }
            };

            // The file URI is decoded back to plain characters before it is used as the load
            // address.
            ImageLoader.getInstance().displayImage(Uri.decode(Uri.fromFile(new File(filePath)).toString()), imageAware, ImageOption.GALLERY_OPTIONS.getDisplayImageOptions());

        } else {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                // When there is no video thumbnail, for example because the file cannot be read,
                // the view falls back to the gallery default color.
                imageView.setImageResource(R.color.gallery_defalut);
            }
        }
    }

    @Override
    public int hashCode() {
        if (filePath != null)
            return filePath.hashCode();
        else
            return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ProcessMediaFile))
            return false;

        ProcessMediaFile task = (ProcessMediaFile) o;
        // Only the path counts, so two tasks for the same file with different views or media types
        // are equal.
        return filePath != null && task.filePath != null && filePath.equals(task.filePath);
    }
}
