/*
 * Shows an animated sticker in a chat bubble. It gives the shared asset bubble logic its sticker
 * image view, its progress view, the Animation asset type and a display scale. The scale is chosen
 * once per bubble from the screen width in pixels. Tapping the sticker outside selection mode asks
 * the callback to play the animation.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.view.View;
import android.widget.ImageView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.asset.AssetUtils.AssetType;

public class ChatRoomAnimationBubble extends ChatRoomAssetBubble {
    protected static final int[] layoutIds = new int[] {
            R.layout.chat_room_bubble_asset_right,
            R.layout.chat_room_bubble_asset_left
    };

    private final static AssetType assetType = AssetType.Animation;

    private ImageView stickerView;
    private View progressView;
    private double scale;

    protected ChatRoomAnimationBubble(View view) {
        super(view);
        stickerView = (ImageView) view.findViewById(R.id.sticker_iv);
        // Clears any image set in the layout, so a new bubble starts blank.
        stickerView.setImageResource(0);
        bindClickListener(stickerView, this);
        progressView = view.findViewById(R.id.progressBarView);
        scale = computeScale(context.getResources().getDisplayMetrics().widthPixels);
    }

    @Override
    protected AssetType getAssetType() {
        return assetType;
    }

    @Override
    protected ImageView getAssetView() {
        return stickerView;
    }

    @Override
    protected View getProgressView() {
        return progressView;
    }

    @Override
    protected double getScale() {
        return scale;
    }

    @Override
    public void onClick(View view, int i) {
        // Playback is skipped while messages are being selected, but the click is always passed on
        // to the parent handler.
        if (!callback.isSelectionEnabled()) {
            if (view.getId() == R.id.sticker_iv) {
                callback.playAsset(AssetType.Animation, getResourceId(), null);
            }
        }
        super.onClick(view, i);
    }

    /**
     * Widths below 320 keep the default of 1. Widths 320–479 give 0.5, 480–719 give 1.0, 720–1079
     * give 1.3, and 1080 or more give 2.0. For example, an 800-pixel-wide screen falls in the
     * third range and gets 1.3.
     */
    private static double computeScale(int width) {
        double scale = 1;

        if (width >= 320 && width < 480) {
            scale = 0.5;
        } else if (width >= 480 && width < 720) {
            scale = 1.0;
        } else if (width >= 720 && width < 1080) {
            scale = 1.3;
        } else if (width >= 1080) {
            scale = 2.0;
        }
        return scale;
    }

}
