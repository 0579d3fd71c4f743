/*
 * Shows a voice sticker as a tappable bubble. ChatRoomAssetBubble does the asset work through the
 * type, image view and progress view that this class hands back. bindBubbleContent picks the frame
 * background, and onClick plays the sticker's sound. Playback runs through the callback's
 * playAsset, and the listener passed there switches the play button to a stop icon on start and
 * back again on stop.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.elvavo.utils.media.audio.AudioPlayer;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.util.List;

public class ChatRoomVoiceStickerBubble extends ChatRoomAssetBubble {
    protected static final int[] LAYOUT_IDS = new int[]{
            R.layout.chat_room_bubble_voice_sticker_right,
            R.layout.chat_room_bubble_voice_sticker_left
    };
    private static final AssetUtils.AssetType ASSET_TYPE = AssetUtils.AssetType.VoiceSticker;

    private ViewGroup imageFrame;
    private ImageView thumbnailView;
    private ImageView playButton;
    private ProgressBar progressBar;

    protected ChatRoomVoiceStickerBubble(View itemView) {
        super(itemView);

        imageFrame = (ViewGroup) itemView.findViewById(R.id.msg_image_frame);
        thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
        playButton = (ImageView) itemView.findViewById(R.id.btn_play);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);

        // Only the play button is bound to onClick here.
        bindClickListener(playButton, this);

        // The thumbnail starts out invisible when the holder is created.
        thumbnailView.setVisibility(ViewGroup.INVISIBLE);
    }

    @Override
    protected void bindBubbleContent(List<DBChatMessageView> messageViews, boolean animate) {
        super.bindBubbleContent(messageViews, animate);

        // Layouts without R.id.msg_image_frame get no background, while the superclass binding
        // above has still run.
        if (imageFrame != null) {
            // These left-hand defaults stay in place if the direction is neither INCOMING nor
            // OUTGOING.
            int bubbleBgId = R.drawable.talking_bubble_left;
            int bubbleBgColor = R.color.chat_bubble_view_background_color_left;

            // 根据方向设置不同的气泡
            if (message.getDirection() == IM800Message.MessageDirection.INCOMING) {
                bubbleBgId = isSameSenderAsPrevious(messageViews) ? R.drawable.talking_bubble_left_same : R.drawable.talking_bubble_left;
                bubbleBgColor = R.color.chat_bubble_view_background_color_left;
            } else if (message.getDirection() == IM800Message.MessageDirection.OUTGOING) {
                // Only OUTGOING_DELIVERY_FAILED picks the error drawable, and it uses a
                // transparent tint colour. Other statuses, including OUTGOING_PROCESSING_FAILED,
                // get the normal right-hand bubble.
                if (message.getStatus() == IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED) {
                    bubbleBgId = isSameSenderAsPrevious(messageViews) ? R.drawable.talking_bubble_error_same : R.drawable.talking_bubble_error;
                    bubbleBgColor = android.R.color.transparent;
                } else {
                    bubbleBgId = isSameSenderAsPrevious(messageViews) ? R.drawable.talking_bubble_right_same : R.drawable.talking_bubble_right;
                    bubbleBgColor = R.color.chat_bubble_view_background_color_right;
                }
            }

            Drawable bubbleDrawable = context.getResources().getDrawable(bubbleBgId);
            ImageUtils.setDrawableTint(bubbleDrawable, context.getResources().getColor(bubbleBgColor));
            imageFrame.setBackground(bubbleDrawable);
        }
    }

    @Override
    protected AssetUtils.AssetType getAssetType() {
        return ASSET_TYPE;
    }

    @Override
    protected ImageView getAssetView() {
        // The image view that the asset base class fills with the sticker image.
        return thumbnailView;
    }

    @Override
    protected View getProgressView() {
        return progressBar;
    }

    @Override
    protected double getScale() {
        return 0;
    }

    @Override
    public void onClick(View v, int pos) {
        if (!callback.isSelectionEnabled()) {
            if (v.getId() == R.id.btn_play) {
                // Playback starts only when isInCallRestricted returns false.
                if (!ChatRoomBubbleHelper.isInCallRestricted(context, true)) {
                    // Plays the asset named by getResourceId, which comes from the asset base
                    // class, as a VoiceSticker.
                    callback.playAsset(AssetUtils.AssetType.VoiceSticker, getResourceId(), new AudioPlayer.AudioPlayerEventListener() {
                        @Override
                        public void onPlaybackStarted() {
                            // The icon change is posted through ElvavoServiceExecutor rather than
                            // made directly inside the listener.
                            ElvavoServiceExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The stop icon matches the bubble side: left for incoming,
                                    // right for any other direction.
                                    if (message.getDirection() == IM800Message.MessageDirection.INCOMING) {
                                        playButton.setImageResource(R.drawable.audio_stop_left);
                                    } else {
                                        playButton.setImageResource(R.drawable.audio_stop_right);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onPlaybackStopped(String filePath, boolean completed, int reason) {
                            ElvavoServiceExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Goes back to share_audio whether playback completed or
                                    // stopped for another reason.
                                    playButton.setImageResource(R.drawable.share_audio);
                                }
                            });
                        }

                        // Progress and pause events are ignored, so the icon stays on stop while
                        // playback is paused.
                        @Override
                        public void onPlaybackProgress(double percentage) {

                        }

                        @Override
                        public void onPlaybackPaused(int reason) {

                        }
                    });
                }
            }
        }
        // super.onClick runs for every tap, including one that has just started playback.
        super.onClick(v, pos);
    }
}
