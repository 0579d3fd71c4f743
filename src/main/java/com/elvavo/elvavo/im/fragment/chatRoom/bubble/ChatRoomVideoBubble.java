/*
 * Binds a chat message that carries a video. It shows a rounded thumbnail, optional caption text
 * with clickable links, the clip length, the file size, and a bubble background chosen by
 * direction and by whether the previous message has the same sender. bindBubbleContent runs the
 * superclass binding and then the five bind steps. The transfer hooks inherited from
 * ChatRoomProgressBaseBubble rewrite the size label as bytes move, and rebind size and thumbnail
 * when a transfer ends. videoSizeText is shared state: bindVideoSize sets it, and the started and
 * progress hooks reuse it as the total, so it must be bound before a transfer reports.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.json.ElvavoMessageReplacer;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.media.image.GlideLoader;
import com.elvavo.elvavo.widget.CircularProgressBar;
import com.elvavo.utils.ElvavoStringUtils;
import com.thefinestartist.finestwebview.FinestWebView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ChatRoomVideoBubble extends ChatRoomProgressBaseBubble {
    private static final String TAG = "ChatRoomVideoBubble";
    /**
     * Two bubble layouts, with the right-hand variant at index 0 and the left-hand one at index 1.
     */
    protected static final int[] LAYOUT_IDS = new int[]{
            R.layout.chat_room_bubble_video_right,
            R.layout.chat_room_bubble_video_left,
            };
    /**
     * Prints at most one decimal digit and drops a trailing zero, so 1.5 MB prints "1.5" and
     * exactly 1 MB prints "1".
     */
    private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("#.#");
    protected static final EmojiImageGetter EMOJI_IMAGE_GETTER = new EmojiImageGetter(23, ApplicationClass.getInstance());
    protected static final ElvavoMessageReplacer MESSAGE_REPLACER = new ElvavoMessageReplacer() {
        @Override
        public Spanned toSpanned(String msg) {
            if (TextUtils.isEmpty(msg)) {
                return new SpannableString("");
            }

            return ElvavoEmoticonUtils.toSpannable(ElvavoStringUtils.normalize(msg), EMOJI_IMAGE_GETTER);
        }

        @Override
        public String replaceText(String text) {
            return ApplicationClass.getInstance().getResources().getString(R.string.system_message_goto,
                    text.replaceAll("inapp://", ""));
        }
    };

    private ImageView bubbleBackground;
    private ImageView thumbnailView;
    private View paddingTopView;
    private TextView videoLengthView;
    private TextView videoSizeView;
    private TextView messageBodyView;
    /**
     * Total size label set by bindVideoSize, for example "1.5MB". It is empty when there is no
     * embedded file or its size is not positive, and it serves as the right-hand side of the
     * progress text.
     */
    private String videoSizeText;

    protected ChatRoomVideoBubble(View itemView) {
        super(itemView);

        bubbleBackground = (ImageView) itemView.findViewById(R.id.iv_bubble_bg);
        thumbnailView = (ImageView) itemView.findViewById(R.id.msg_image);
        paddingTopView = itemView.findViewById(R.id.layout_padding_top);
        videoLengthView = (TextView) itemView.findViewById(R.id.video_length);
        videoSizeView = (TextView) itemView.findViewById(R.id.video_size);
        messageBodyView = (TextView) itemView.findViewById(R.id.msg_body);

        // Only the background view is bound here, so the onClick below handles taps that carry the
        // id R.id.iv_bubble_bg.
        bindClickListener(bubbleBackground, this);
    }

    @Override
    protected void bindBubbleContent(List<DBChatMessageView> messageViews, boolean animate) {
        super.bindBubbleContent(messageViews, animate);

        // loadThumbnail only starts background work; the image arrives later, after the remaining
        // bind steps have already run.
        loadThumbnail();
        bindMessageBody();
        bindBubbleBackground(messageViews);
        bindVideoLength();
        bindVideoSize();
    }

    @Override
    protected CircularProgressBar createProgressBar() {
        return (CircularProgressBar) itemView.findViewById(R.id.media_progress_bar);
    }

    @Override
    protected ImageView createStatusImage() {
        return (ImageView) itemView.findViewById(R.id.media_control_button);
    }

    @Override
    protected TextView createCompressionText() {
        return (TextView) itemView.findViewById(R.id.tv_compress);
    }

    @Override
    protected void showTransferStarted(IM800Message.MessageDirection direction) {
        // Shown as soon as a transfer starts, before any bytes are counted; with an empty
        // videoSizeText the label reads "0KB / ".
        videoSizeView.setText("0KB / " + videoSizeText);
    }

    @Override
    protected void onProgress(long progress, long size, IM800Message.MessageDirection direction) {
        // Incoming transfers take the total from the message's embedded file (videoSizeText),
        // while outgoing ones use the size the transfer reports; an upload at 524288 of 2097152
        // bytes shows "512KB / 2MB".
        if (direction.equals(IM800Message.MessageDirection.INCOMING)) {
            videoSizeView.setText(formatSize(progress) + " / " + videoSizeText);
        } else {
            videoSizeView.setText(formatSize(progress) + " / " + formatSize(size));
        }
    }

    @Override
    protected void showTransferFinished(IM800Message.MessageDirection direction) {
        // Rebinding the size replaces the "done / total" text with the plain total. Reloading the
        // thumbnail picks up a preview or thumbnail file that may only exist once the transfer is
        // over.
        bindVideoSize();
        loadThumbnail();
    }

    @Override
    protected void showTransferFailed(IM800Message.MessageDirection direction) {
        // Restores the plain total size label and leaves the thumbnail as it was.
        bindVideoSize();
    }

    // Loads the preview image (or the thumbnail as fallback) off the main thread
    private void loadThumbnail() {
        // The callable returns null when neither a preview nor a thumbnail file exists.
        Subscription subscription = Observable.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                File imageFile = fileManager.getPreviewImage(message.getMessageId());
                return imageFile == null ? fileManager.getThumbnail(message.getMessageId()) : imageFile;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        if (file != null && isActivityAlive(context)) {
                            GlideLoader.getInstance().loadRoundedImage(context, "file://" + file.getAbsolutePath(), thumbnailView, R.drawable.default_image, null, 10);
                        }
                    }
                });

        // Kept in the inherited subscriptions collection together with the other work started by
        // this bubble.
        subscriptions.add(subscription);
    }

    private void bindMessageBody() {
        // Visibility follows the raw message content, but the text shown is the inherited
        // spannedText. Null or empty content hides the view entirely (GONE), so it takes no space.
        if (!TextUtils.isEmpty(message.getContent())) {
            messageBodyView.setVisibility(View.VISIBLE);
            messageBodyView.setText(spannedText);
            // Links found in the body are routed to linkClickListener below.
            BetterLinkMovementMethod.linkify(1, messageBodyView).setOnLinkClickListener(linkClickListener);
        } else {
            messageBodyView.setVisibility(View.GONE);
        }
    }

    private void bindBubbleBackground(List<DBChatMessageView> messages) {
        // A message from the same sender as the one before it hides the top spacer and uses the
        // "_same" drawable variants.
        boolean isSameSender = isSameSenderAsPrevious(messages);
        paddingTopView.setVisibility(isSameSender ? View.GONE : View.VISIBLE);

        int bubbleBgId = 0;
        int bubbleBgColor = 0;

        // 根据方向设置不同的气泡
        if (message.getDirection() == IM800Message.MessageDirection.OUTGOING) {
            bubbleBgId = isSameSender ? R.drawable.talking_bubble_right_same : R.drawable.talking_bubble_right;
            bubbleBgColor = R.color.chat_bubble_view_background_color_right;
        } else {
            bubbleBgId = isSameSender ? R.drawable.talking_bubble_left_same : R.drawable.talking_bubble_left;
            bubbleBgColor = R.color.chat_bubble_view_background_color_left;
        }
        Drawable bubbleDrawable = context.getResources().getDrawable(bubbleBgId);
        // The drawable is tinted with the direction's colour before it becomes the background.
        ImageUtils.setDrawableTint(bubbleDrawable, context.getResources().getColor(bubbleBgColor));
        bubbleBackground.setBackground(bubbleDrawable);
    }

    private void bindVideoSize() {
        // Reset first so that a rebind for a message with no usable size clears the earlier label
        // instead of keeping it.
        videoSizeText = "";
        if (messageView.getEmbeddedFile() != null) {
            long size = messageView.getEmbeddedFile().getSize();
            // A size of 0 or less leaves the label empty rather than showing "0B".
            if (size > 0) {
                videoSizeText = formatSize(size);
            }
        }
        videoSizeView.setText(videoSizeText);
    }

    private void bindVideoLength() {
        if (messageView.getEmbeddedFile() != null) {
            // The duration is truncated to whole seconds and minutes are not folded into hours:
            // 125 gives "02:05" and 3725 gives "62:05". Without an embedded file, the view keeps
            // its earlier text.
            int duration = (int) messageView.getEmbeddedFile().getDuration();
            int minutes = duration / 60;
            int seconds = duration % 60;
            videoLengthView.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
        }
    }

    private String formatSize(long bytes) {
        // Traced: -5 gives "0KB", 500 gives "500B", 1536 gives "1KB" because integer division
        // drops the remainder, and 1572864 gives "1.5MB".
        if (bytes < 0) {
            return "0KB";
        } else if (bytes < 1024) { // < 1KB
            return bytes + "B";
        } else if (bytes < 1048576) { //  < 1MB
            return (bytes/1024) + "KB";
        } else {
            double mb = bytes/1048576.0;
            return SIZE_FORMAT.format(mb) + "MB";
        }
    }

    /**
     * Opens the tapped link in a FinestWebView and returns true, marking the click as handled.
     */
    private final BetterLinkMovementMethod.OnLinkClickListener linkClickListener = new BetterLinkMovementMethod.OnLinkClickListener() {
        @Override
        public boolean onClick(TextView textView, String url) {
            new FinestWebView.Builder(context).show(url);
            return true;
        }
    };

    @Override
    public void onClick(View v, int pos) {
        // In selection mode, taps skip all of this and go straight to super.onClick.
        if (!callback.isSelectionEnabled()) {
            if (v.getId() == R.id.iv_bubble_bg) {
                // A local copy decides which running transfer is cancelled: with the file present
                // it is an upload, otherwise a download. A failed send is retried.
                boolean isFileExist = null != fileManager.getLocalFile(messageId);
                // Order matters: an active transfer is cancelled first, then a failed one is
                // retried, and only then is the file shown or fetched again.
                if (transferring) {
                    if (isFileExist) {
                        cancelUpload();
                    } else {
                        cancelDownload();
                    }
                } else if (message.getStatus() == IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED
                        || message.getStatus() == IM800Message.MessageStatus.OUTGOING_PROCESSING_FAILED) {
                    retry();
                } else {
                    if (isFileExist) {
                        callback.showImage(messageId);
                    } else {
                        retry();
                    }
                }
                // Returning here keeps super.onClick from also handling a background tap.
                return;
            }
        }
        super.onClick(v, pos);
    }
}
