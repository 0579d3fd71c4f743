/*
 * Connects an asset download to one chat bubble. bind stores the target image view and progress
 * view as weak references and tags the image view with the resource id. onAssetLoaded later shows
 * the downloaded preview and hides the progress view. The tag check lets a recycled image view
 * that now belongs to another resource ignore a late result. Errors are only logged, and the
 * progress callbacks do nothing.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elvavo.Log;
import com.elvavo.elvavo.utils.asset.Asset;
import com.elvavo.elvavo.utils.asset.IAssetDownloadListener;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;
import com.elvavo.utils.ImageHelper;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * The download listener to handle the UI when asset being downloaded
 *
 */
class AssetBubbleDownloadListener implements IAssetDownloadListener<Asset> {

    private static final String logTag = AssetBubbleDownloadListener.class.getSimpleName();

    /**
     * The weak references mean a pending download does not keep a scrolled-away bubble's views
     * alive. If the image view has been cleared, the load callback returns early.
     */
    private WeakReference<ImageView> imageViewRef = null;
    private WeakReference<View> viewRef = null;

    private final String resourceId;
    /**
     * Stays 0 until bind supplies the bubble's scale.
     */
    private double scale = 0;

    public AssetBubbleDownloadListener(String resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public void onAssetLoaded(Asset asset) {

        String resId = asset.getAssetId();

        // bind must have run first, since imageViewRef is null until then.
        ImageView imageView = imageViewRef.get();
        if (imageView == null || !resId.equals(imageView.getTag())) {
            return;
        }

        // Unset the tag once the asset is downloaded
        imageView.setTag(null);
        imageView.setVisibility(View.VISIBLE);

        String previewPath = asset.getPreviewPath();
        // With an empty preview path or an invalid image file, the view is made visible but gets
        // no new image, and the progress view is still hidden below.
        if (!TextUtils.isEmpty(previewPath)) {
            File previewFile = new File(previewPath);
            if (ImageHelper.isValidImageFile(previewFile)) {
                ImageDownloader.getInstance()
                        .display("file://" + previewFile.getAbsolutePath(),
                                imageView, false, new SimpleBitmapDisplayer(), -1, scale);
            }
        }

        View view = viewRef.get();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDownloadProgress(long progress) {

    }

    @Override
    public void onFileProgress(String filePath, long progress) {

    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.error(logTag, "Failure to download the asset:" + errorMessage + " error code:" + String.valueOf(errorCode));
    }

    /**
     * The tag is set even when the same view is bound again, so a view reused for this resource
     * still accepts the result. On a same-view rebind, the progress view and scale from the first
     * bind are kept.
     */
    public synchronized void bind(ImageView imageView, View progressBarView, double scale) {
        if (imageView == null || progressBarView == null) {
            Log.error("No null bind is allowed!");
            return;
        }

        // Set this to the tag for later usage while download is completed
        imageView.setTag(resourceId);

        if (imageViewRef != null && imageViewRef.get() == imageView) {
            Log.verbose("binding same view");
            return;
        } else {
            imageViewRef = new WeakReference<>(imageView);
        }

        viewRef = new WeakReference<>(progressBarView);
        this.scale = scale;
    }
}
