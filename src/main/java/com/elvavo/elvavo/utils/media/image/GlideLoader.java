/*
 * Turns ImageHolder data and plain URI strings into Glide loads through GlideApp, which ties each
 * load to the lifecycle of the given context. Every view load uses the default image as both
 * placeholder and error drawable. The variants differ in crop (circle, rounded corners or none),
 * in whether a progress view is hidden when the load ends, and in whether the ImageView is resized
 * by a factor once Glide knows the target size. loadRoundBitmap is the only blocking call, and it
 * returns a bitmap instead of filling a view.
 */
package com.elvavo.elvavo.utils.media.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.elvavo.Log;

import java.util.concurrent.ExecutionException;

public class GlideLoader {
    private static final String TAG = GlideLoader.class.getSimpleName();

    private static GlideLoader instance;

    /**
     * Creates the shared instance lazily on the first call.
     */
    public static GlideLoader getInstance() {
        if (instance == null) {
            instance = new GlideLoader();
        }
        return instance;
    }

    /**
     * Rounded holders get a circle crop with factor 0, which leaves the view size alone; all
     * others get a plain load with no progress view.
     */
    public void load(Context context, ImageHolder holder) {
        final int defaultImage = holder.getDefaultImage();
        final ImageView imgView = holder.getImageView();
        final boolean roundedBitmap = holder.isRoundedBitmap();
        final String uri = holder.getUri();
        if (roundedBitmap) {
            loadImageDefaultOptions(context, uri, imgView, defaultImage, 0);
        } else {
            loadImageWithProgress(context, uri, imgView, defaultImage, null);
        }
    }

    /**
     * Accepts null so callers can pass no progress view.
     */
    private void setViewVisibility(final View view, final int visibility) {
        if(view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * The progress view is shown before the request starts, and the listener hides it again on
     * success or failure.
     */
    public void loadImageWithProgress(final Context context, final String uri, final ImageView imgView, final int defaultImage, final View progressView) {
        setViewVisibility(progressView, View.VISIBLE);
        GlideApp.with(context)
                .loadString(uri)
                .placeholder(defaultImage)
                .error(defaultImage)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                        setViewVisibility(progressView, View.GONE);
                        // Returning false lets Glide go on to put the error drawable into the
                        // view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                        setViewVisibility(progressView, View.GONE);
                        // Returning false lets Glide set the loaded drawable into the view as
                        // usual.
                        return false;
                    }
                })
                .into(imgView);
    }

    /**
     * A defaultImage of -1 becomes 0, which is never a valid resource id. useFullInfo wins over
     * factor: it circle-crops and resizes only when factor > 0. Otherwise a positive factor scales
     * without a crop, and anything else gives a plain load.
     */
    public void loadImageAdaptive(Context context, final String uri, final ImageView imgView, boolean useFullInfo, int defaultImage, double factor) {
        if(defaultImage == -1){
            defaultImage = 0;
        }
        if(useFullInfo) {
            loadImageDefaultOptions(context, uri, imgView, defaultImage, factor);
        } else if(factor > 0) {
            loadImageWithScale(context, uri, imgView, defaultImage, factor);
        } else {
            loadImageWithProgress(context, uri, imgView, defaultImage, null);
        }
    }

    /**
     * Center-crops first and then rounds the corners with radius in pixels. The listener only
     * hides progressView on either outcome, so showing it is up to the caller.
     */
    public void loadRoundedImage(final Context context, final String uri, final ImageView imgView, final int defaultImage, final View progressView, int radius) {
        RequestOptions myOptions = new RequestOptions()
                .transforms(new Transformation[] {new CenterCrop(), new RoundedCorners(radius)});
        GlideApp.with(context)
                .loadString(uri)
                .placeholder(defaultImage)
                .error(defaultImage)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                        setViewVisibility(progressView, View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                        setViewVisibility(progressView, View.GONE);
                        return false;
                    }
                }).applyOptions(myOptions).into(imgView);
    }

    /**
     * into returns the view target, and getSize calls back once the view's size is known. For
     * example, a 200 x 100 target with factor 0.5 gets new 100 x 50 RelativeLayout params. The
     * view is therefore expected to sit in a RelativeLayout, and any rules on its old params are
     * dropped.
     */
    private void loadImageWithScale(final Context context, final String uri, final ImageView imgView, final int defaultImage, final double factor) {
        GlideApp.with(context)
                .loadString(uri)
                .placeholder(defaultImage)
                .error(defaultImage)
                .into(imgView).getSize(new SizeReadyCallback() {
                    @Override
                    public void onSizeReady(int width, int height) {
                        imgView.setLayoutParams(new RelativeLayout.LayoutParams((int) (width * factor), (int) (height * factor)));
                    }
                });
    }

    /**
     * Always applies a circle crop; it resizes only when factor > 0, using the same math as
     * loadImageWithScale.
     */
    private void loadImageDefaultOptions(Context context, final String uri, final ImageView imgView, final int defaultImage, final double factor) {
        GlideApp.with(context)
                .loadString(uri)
                .placeholder(defaultImage)
                .error(defaultImage)
                .applyOptions(RequestOptions.circleCropTransform())
                .into(imgView).getSize(new SizeReadyCallback() {
                    @Override
                    public void onSizeReady(int width, int height) {
                        if(factor > 0) {
                            imgView.setLayoutParams(new RelativeLayout.LayoutParams((int) (width * factor), (int) (height * factor)));
                        }
                    }
                });
    }

    /**
     * get() blocks until Glide finishes, so this must run off the main thread, where Glide refuses
     * the call. The result is null when the wait is interrupted or the load fails.
     */
    public Bitmap loadRoundBitmap(Context context, final String uri) {
        Bitmap bitmap = null;
        try {
            bitmap = GlideApp.with(context)
                    .asBitmap()
                    .loadString(uri)
                    .applyOptions(RequestOptions.circleCropTransform())
                    .submit().get();
        } catch (InterruptedException | ExecutionException e) {
            Log.d(TAG, "getRoundImage", e);
        }
        return bitmap;
    }


}
