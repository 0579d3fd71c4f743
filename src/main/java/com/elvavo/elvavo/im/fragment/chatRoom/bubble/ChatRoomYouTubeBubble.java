/*
 * Binds a shared YouTube video link. bindBubbleContent reads id, title, view count, duration and
 * thumbnail URL from the message's embedded resource metadata into a YoutubeItem, shows the
 * duration with DateUtil.formatSecondsClock, and loads the thumbnail. It then tints a background
 * chosen by direction and sender grouping. A tap on the background opens
 * YoutubeVideoDetailsActivity for the item from the latest bind.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.EmbeddedResourceMetadata;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.share.youtube.YoutubeItem;
import com.elvavo.elvavo.im.share.youtube.YoutubeVideoDetailsActivity;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.media.image.GlideLoader;

import java.util.List;

public class ChatRoomYouTubeBubble extends ChatRoomBubble  {
    @SuppressWarnings("unused")
    private static final String TAG = "ChatRoomYouTubeBubble";
    protected static final int[] LAYOUT_IDS = new int[] {
            R.layout.chat_room_bubble_youtube_right,
            R.layout.chat_room_bubble_youtube_left,
    };

    private ImageView bubbleBackground;
    private ImageView thumbnailView;
    private TextView videoLengthView;
    private ImageView playButton;
    private ProgressBar progressBar;
    /**
     * Rebuilt on every bind; null before the first one, which onClick guards against.
     */
    private YoutubeItem youtubeItem;
    private View paddingTopView;

    protected ChatRoomYouTubeBubble(View itemView) {
        super(itemView);

        bubbleBackground = (ImageView) itemView.findViewById(R.id.iv_bubble_bg);
        thumbnailView = (ImageView) itemView.findViewById(R.id.msg_image);
        videoLengthView = (TextView) itemView.findViewById(R.id.video_length);
        playButton = (ImageView) itemView.findViewById(R.id.btn_play);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        paddingTopView = itemView.findViewById(R.id.layout_padding_top);

        // Only the background view is bound, so onClick acts on taps with id iv_bubble_bg.
        bindClickListener(bubbleBackground, this);
    }

    @Override
    protected void bindBubbleContent(List<DBChatMessageView> messageViews, boolean animate) {
        // The message must carry an embedded resource; getMetaData is called on it directly.
        EmbeddedResourceMetadata metadata = messageView.getEmbeddedResource().getMetaData();
        String youtubeID = ChatRoomUtil.getMetadataAttribute(metadata, "videoId");
        String title = ChatRoomUtil.getMetadataAttribute(metadata, "videoName");
        // viewCount and duration arrive as text, are parsed as double and then truncated, so
        // "12.9" becomes 12; missing or non-numeric text gives 0.
        long viewCount = (long) parseMetadataNumber(ChatRoomUtil.getMetadataAttribute(metadata, "viewCount"));
        int duration = (int) parseMetadataNumber(ChatRoomUtil.getMetadataAttribute(metadata, "duration"));
        String url = ChatRoomUtil.getMetadataAttribute(metadata, "thumbnail");
        youtubeItem = new YoutubeItem(youtubeID, title, viewCount, duration, url);
        videoLengthView.setText(DateUtil.formatSecondsClock(duration));

        // Loaded only while the activity is alive, with progressBar and the default_image
        // placeholder passed to the loader.
        if (isActivityAlive(context)) {
            GlideLoader.getInstance().loadRoundedImage(context, url, thumbnailView, R.drawable.default_image, progressBar, 10);
        }

        // Layouts lacking iv_bubble_bg skip the padding and background work entirely.
        if (bubbleBackground != null) {
            boolean isSameSender = isSameSenderAsPrevious(messageViews);
            paddingTopView.setVisibility(isSameSender ? View.GONE : View.VISIBLE);

            // The right_same default survives only when the direction is neither INCOMING nor
            // OUTGOING.
            int bubbleBgId = R.drawable.talking_bubble_right_same;
            int bubbleBgColor = R.color.chat_bubble_view_background_color_right;

            // 根据方向设置不同的气泡
            if (message.getDirection() == IM800Message.MessageDirection.INCOMING) {
                bubbleBgId = isSameSender ? R.drawable.talking_bubble_left_same : R.drawable.talking_bubble_left;
                bubbleBgColor = R.color.chat_bubble_view_background_color_left;
            } else if (message.getDirection() == IM800Message.MessageDirection.OUTGOING) {
                bubbleBgId = isSameSender ? R.drawable.talking_bubble_right_same : R.drawable.talking_bubble_right;
                bubbleBgColor = R.color.chat_bubble_view_background_color_right;
                if (!isSameSender) {
                    bubbleBgId = R.drawable.talking_bubble_right;
                }
            }

            // The tinted drawable object itself becomes the background.
            Drawable bubbleDrawable = context.getResources().getDrawable(bubbleBgId);
            ImageUtils.setDrawableTint(bubbleDrawable, context.getResources().getColor(bubbleBgColor));
            bubbleBackground.setBackground(bubbleDrawable);
        }
    }

    private static double parseMetadataNumber(String text) {
        // Null gives 0, and text is trimmed before parsing. Forms such as "2.5e2" give 250, "NaN"
        // gives NaN, which the callers' casts make 0, and non-numeric text gives 0.
        if (text == null) {
            return 0;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onClick(View v, int pos) {
        if (!callback.isSelectionEnabled()) {
            // Acts only outside selection mode, without a call restriction, once an item has been
            // bound and on a background tap.
            if (!ChatRoomBubbleHelper.isInCallRestricted(context, true) && youtubeItem != null && v.getId() == R.id.iv_bubble_bg) {
                Intent intent = new Intent(context, YoutubeVideoDetailsActivity.class);
                Bundle data = new Bundle();
                // Sends the whole item as a Serializable plus its id as a separate "youtubeID"
                // string.
                data.putSerializable("youtubeItem", youtubeItem);
                data.putString("youtubeID", youtubeItem.getYoutubeID());
                intent.putExtras(data);
                // With FLAG_ACTIVITY_CLEAR_TOP, if the details activity is already in the task,
                // the activities above it are closed instead of a second copy being stacked on
                // top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        }
        // super.onClick runs for every tap, including one that opened the details screen.
        super.onClick(v, pos);
    }
}
