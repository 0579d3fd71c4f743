/*
 * Shows an image chat message in a bubble. The preview file is looked up on an IO thread, falling
 * back to the thumbnail, and loaded as a rounded image on the main thread. Any caption text is
 * shown with web links opened in an in-app browser. The background drawable and tint depend on the
 * message direction and on whether the previous message has the same sender. Tapping the
 * background cancels, opens or retries the transfer, depending on whether a transfer is running
 * and whether a local file exists.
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
import java.util.List;
import java.util.concurrent.Callable;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ChatRoomImageBubble extends ChatRoomProgressBaseBubble {

    /**
     * Right-side layout is at index 0 and left-side layout at index 1.
     */
    protected final static int[] LAYOUT_IDS = {R.layout.chat_room_bubble_image_right, R.layout.chat_room_bubble_image_left};

    protected final static EmojiImageGetter EMOJI_GETTER = new EmojiImageGetter(
            23, ApplicationClass.getInstance());

    protected final static ElvavoMessageReplacer MESSAGE_REPLACER = new ElvavoMessageReplacer() {
        @Override
        public Spanned toSpanned(String html) {
            if (TextUtils.isEmpty(html)) {
                return new SpannableString("");
            }
            return ElvavoEmoticonUtils.toSpannable(ElvavoStringUtils.unescapeXml(html), EMOJI_GETTER);
        }

        @Override
        public String replaceText(String original) {
            return ApplicationClass.getInstance().getResources()
                    .getString(R.string.system_message_goto, original.replaceAll("inapp://", ""));
        }
    };

    /**
     * Returning true marks the tap as handled, so the URL opens only in a FinestWebView built on
     * the bubble's context.
     */
    private final BetterLinkMovementMethod.OnLinkClickListener linkClickListener =
            new BetterLinkMovementMethod.OnLinkClickListener() {
        @Override
        public boolean onClick(TextView textView, String url) {
            new FinestWebView.Builder(context).show(url);
            return true;
        }
    };

    private ImageView bubbleBackground;
    private ImageView messageImage;
    private TextView messageBody;
    private View paddingTopView;

    protected ChatRoomImageBubble(View itemView) {
        super(itemView);
        bubbleBackground = (ImageView) itemView.findViewById(R.id.iv_bubble_bg);
        messageImage = (ImageView) itemView.findViewById(R.id.msg_image);
        messageBody = (TextView) itemView.findViewById(R.id.msg_body);
        paddingTopView = itemView.findViewById(R.id.layout_padding_top);
        // Only the background image view is wired to this bubble's onClick; the caption and image
        // are not.
        bindClickListener(bubbleBackground, ChatRoomImageBubble.this);
    }

    @Override
    protected void bindBubbleContent(List<DBChatMessageView> messageList, boolean animate) {
        super.bindBubbleContent(messageList, animate);

        // The preview load only starts here and finishes later, while the caption and background
        // are set at once. The image can therefore appear after the rest of the bubble, showing
        // whatever the view held until then.
        showCompressionStart();
        showCompressionDone();
        updateBackground(messageList);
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
        //This item doesn't have compression progress
        return null;
    }

    /**
     * Left empty, so the bubble shows no change of its own when a transfer starts, progresses or
     * fails.
     */
    @Override
    protected void showTransferStarted(IM800Message.MessageDirection direction) {

    }

    @Override
    protected void showTransferFinished(IM800Message.MessageDirection direction) {
        // Runs the preview lookup again, because a preview file may only exist once the transfer
        // has finished.
        showCompressionStart();
    }

    @Override
    protected void onProgress(long totalBytes, long progressBytes, IM800Message.MessageDirection direction) {

    }

    @Override
    protected void showTransferFailed(IM800Message.MessageDirection direction) {

    }

    private void showCompressionStart() {

        // Load the preview image, falling back to the thumbnail, off the main thread
        Subscription sub = Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return loadPreviewFile();
            }

            public File loadPreviewFile() {
                // Prefer the preview image and fall back to the thumbnail. The result is null when
                // neither exists, and showPreview then shows the default image.
                File previewFile = fileManager.getPreviewImage(messageId);
                if (previewFile == null) {
                    previewFile = fileManager.getThumbnail(messageId);
                }
                return previewFile;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object ob) {
                showPreview((File) ob);
            }

            /** Runs on Android mainThread */
            public void showPreview(File previewFile) {
                // With neither preview nor thumbnail, the default image is set directly, without
                // needing the activity check below.
                if (previewFile == null) {
                    messageImage.setImageResource(R.drawable.default_image);
                    return;
                }

                // The result arrives later on the main thread, and Glide rejects a destroyed
                // activity, so loading stops here if the activity is gone.
                if (!isActivityAlive(context)) {
                    return;
                }

                GlideLoader.getInstance().loadRoundedImage(
                        context, "file://" + previewFile.getAbsolutePath(), messageImage,
                        R.drawable.default_image, null, 10);
            }
        });

        // Stored with this bubble's other subscriptions rather than dropped, so the pending load
        // stays reachable through that collection.
        subscriptions.add(sub);

    }

    private void showCompressionDone() {
        // The check uses the raw content, but the displayed text is spannedText. Mask 1 is
        // Linkify.WEB_URLS, so only web addresses become links.
        if (!TextUtils.isEmpty(message.getContent())) {
            messageBody.setVisibility(View.VISIBLE);
            messageBody.setText(spannedText);
            //url link
            BetterLinkMovementMethod.linkify(1, messageBody).setOnLinkClickListener(linkClickListener);
        } else {
            messageBody.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the top padding and the tinted background shape. For example, an outgoing message that
     * follows one from the same sender gets talking_bubble_right_same, tinted with the right-side
     * color, and no top padding.
     */
    private void updateBackground(List<DBChatMessageView> messageList) {

        // Check if the view is same as previous
        boolean isSameUserAsPrevious = isSameSenderAsPrevious(messageList);

        // Hide the top padding if consecutive messages are from the same sender
        paddingTopView.setVisibility(isSameUserAsPrevious ? View.GONE : View.VISIBLE);

        int backgroundDrawable;
        int backgroundColor;
        // Any direction other than OUTGOING falls to the left-side drawable and color.
        if (message.getDirection() == IM800Message.MessageDirection.OUTGOING) {
            backgroundDrawable = isSameUserAsPrevious ? R.drawable.talking_bubble_right_same : R.drawable.talking_bubble_right;
            backgroundColor = R.color.chat_bubble_view_background_color_right;
        } else {
            backgroundDrawable = isSameUserAsPrevious ? R.drawable.talking_bubble_left_same : R.drawable.talking_bubble_left;
            backgroundColor = R.color.chat_bubble_view_background_color_left;
        }

        Drawable future = context.getResources().getDrawable(backgroundDrawable);
        ImageUtils.setDrawableTint(future, context.getResources().getColor(backgroundColor));
        bubbleBackground.setBackground(future);
    }

    @Override
    public void onClick(View v, int position) {
        // Selection mode or a tap on another view goes to the superclass. Otherwise there are four
        // cases: transferring with a local file calls cancelUpload, transferring without one calls
        // cancelDownload, idle with a file opens it, and idle without one retries.
        if (!callback.isSelectionEnabled() && v.getId() == R.id.iv_bubble_bg) {
            boolean isLocalFileExists = fileManager.getLocalFile(messageId) != null;
            if(transferring) {
                if (isLocalFileExists) {
                    cancelUpload();
                } else {
                    cancelDownload();
                }
            } else {
                if (isLocalFileExists) {
                    callback.openFile(fileManager.getLocalFile(messageId));
                } else {
                    this.retry();
                }
            }
        } else {
            super.onClick(v, position);
        }
    }
}
