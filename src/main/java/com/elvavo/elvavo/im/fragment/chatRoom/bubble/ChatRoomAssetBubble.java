/*
 * Provides the shared binding for bubbles that show a downloadable asset. Subclasses supply the
 * image view, progress view, asset type and scale, and bindBubbleContent connects them to a
 * download listener. A listener already registered for the same type and resource id is rebound to
 * this bubble's views; otherwise a new one is bound and a download is requested. The progress view
 * is shown and the image hidden unless a new download request returns true; the listener's load
 * callback later reverses that.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.view.View;
import android.widget.ImageView;

import com.elvavo.Log;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.elvavo.utils.asset.AssetUtils.AssetType;

import java.util.List;

/**
 * Parent bubble for bubbles containing image content.
 *
 */
abstract class ChatRoomAssetBubble extends ChatRoomBubble {

    private static final String logTag = ChatRoomAssetBubble.class.getSimpleName();

    private String resourceId;

    protected ChatRoomAssetBubble(View view) {
        super(view);
    }

    @Override
    protected void bindBubbleContent(List<DBChatMessageView> allMessages, boolean lastMessage) {

        // A message without an embedded resource clears the id, so a recycled bubble does not keep
        // the previous message's resource.
        if (messageView.getEmbeddedResource() != null) {
            resourceId = messageView.getEmbeddedResource().getResourceId();
        } else {
            resourceId = null;
        }

        ImageView imageView = getAssetView();
        View progressBarView = getProgressView();
        AssetType assetType = getAssetType();
        double scale = getScale();

        boolean shouldStartDownload = true;

        if (resourceId != null) {
            AssetBubbleDownloadListener listener = AssetUtils.getDownloadListener(assetType,
                    resourceId, AssetBubbleDownloadListener.class);

            if (listener == null) {
                listener = new AssetBubbleDownloadListener(resourceId);
                // Binding before downloadAsset matters, because onAssetLoaded reads the view
                // reference that bind sets.
                listener.bind(imageView, progressBarView, scale);
                shouldStartDownload = !AssetUtils.downloadAsset(assetType, resourceId, listener);
            } else {
                Log.verbose(logTag, "Found a reusable listener. - " + getResourceId());
                listener.bind(imageView, progressBarView, scale);
            }
        }

        // This also stays true when there is no resource id or when a reused listener was found.
        // Those cases also show the progress view and an empty, hidden image.
        if (shouldStartDownload) {
            Log.verbose(logTag, "Start download the asset: " + resourceId);

            // Show the progress and hide the image until the asset is ready.
            progressBarView.setVisibility(View.VISIBLE);
            imageView.setImageResource(0);
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * @return Asset resource ID
     */
    protected String getResourceId() {
        return resourceId;
    }

    /**
     * @return AssetType
     * @see com.elvavo.elvavo.utils.asset.AssetUtils.AssetType
     */
    protected abstract AssetType getAssetType();

    /**
     * @return ImageView for displaying asset content
     */
    protected abstract ImageView getAssetView();

    /**
     * @return View for displaying progress status
     */
    protected abstract View getProgressView();

    /**
     * @return Scale to be applied to Asset
     */
    protected abstract double getScale();
}
