/*
 * Shows a sticker asset in a chat bubble, supplying the asset base class with the sticker image,
 * the progress view, the asset type and a display scale. The scale is a static field recomputed
 * from the screen width each time a bubble is constructed, so every sticker bubble reports the
 * same value.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.view.View;
import android.widget.ImageView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.asset.AssetUtils.AssetType;

public class ChatRoomStickerBubble extends ChatRoomAssetBubble
{
    protected static final int[] layoutIds = {
            R.layout.chat_room_bubble_asset_right,
            R.layout.chat_room_bubble_asset_left};

    private static final AssetType assetType = AssetType.Sticker;
    /**
     * Static and shared by all instances. The value -1 holds only until the first constructor call
     * replaces it.
     */
    private static double scale = -1d;

    private ImageView stickerImage;
    private View progressView;

    protected ChatRoomStickerBubble(View baseView)
    {
        super(baseView);

        stickerImage = (ImageView) baseView.findViewById(R.id.sticker_iv);
        // The sticker starts invisible rather than gone, so it keeps its layout space until the
        // asset is shown.
        stickerImage.setVisibility(View.INVISIBLE);
        progressView = baseView.findViewById(R.id.progressBarView);

        // Recomputed from the current display width on every construction, which overwrites the
        // shared value for all sticker bubbles.
        scale = computeScale(ChatRoomStickerBubble.this.context.getResources().getDisplayMetrics().widthPixels);
    }

    @Override
    protected AssetType getAssetType()
    {
        return assetType;
    }

    @Override
    protected ImageView getAssetView()
    {
        return stickerImage;
    }


    @Override
    protected View getProgressView()
    {
        return progressView;
    }

    @Override
    protected double getScale()
    {
        return scale;
    }

    // Scale factor by screen width
    private static double computeScale(int width)
    {
        // Widths are checked in ascending bands, with the lower bound inclusive and the upper
        // bound exclusive. For example, 1080 gives 1.6 and 1440 or more gives 2.0. Both 540 to 719
        // and anything below 320 fall through to 1.0.
        double scale = 1.0;
        if (width >= 320 && width < 480)
            scale = 0.5;
        else if (width >= 480 && width < 540)
            scale = 0.7;
        else if (width >= 540 && width < 720)
            scale = 1.0;
        else if (width >= 720 && width < 1080)
            scale = 1.2;
        else if (width >= 1080 && width < 1440)
            scale = 1.6;
        else if (width >= 1440)
            scale = 2.0;

        return scale;
    }
}
