/*
 * Drives the progress overlay of chat bubbles whose message carries an image, a file or a video: a
 * round progress bar, a status icon and an optional compression label. Each bind resets those
 * views and picks the icon from the content type and from whether the file is already stored
 * locally. It then registers listeners, keyed by message id, with the shared transfer and
 * video-compression singletons. Two static nested listeners hold the bubble weakly and forward
 * events for the bubble's current message id only. Private handlers then set the compressing and
 * transferring flags, redraw the views and call the abstract show hooks for subclass-specific
 * work.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.IM800Message.MessageDirection;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.filetransfer.M800MessageFileTransferListener;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.camera.videocompress.VideoCompressor;
import com.elvavo.elvavo.im.fragment.chatRoom.message.MessageFileTransferListenersWrapper;
import com.elvavo.elvavo.widget.CircularProgressBar;

import java.lang.ref.WeakReference;
import java.util.List;

abstract class ChatRoomProgressBaseBubble extends ChatRoomBubble
{
    private static final String TAG = ChatRoomProgressBaseBubble.class.getSimpleName();

    /**
     * One listener of each kind is built per bubble and reused on every bind. Because each holds
     * the bubble only through a WeakReference, registering it with the long-lived singletons does
     * not by itself keep the bubble from being garbage collected.
     */
    private FileProgressListener fileProgressListener = new FileProgressListener(this);
    private VideoCompressListener compressListener = new VideoCompressListener(this);

    protected M800MessageFileManager fileManager = M800MessageFileManager.getInstance();
    private MessageFileTransferListenersWrapper transferListeners = MessageFileTransferListenersWrapper.getInstance();
    private VideoCompressor videoCompressor = VideoCompressor.getInstance();

    /**
     * Resolved on each bind and read again by every transfer callback to choose which icons to
     * show. Any value other than image, file or video matches no case, so the views keep their
     * earlier state.
     */
    private IM800Message.MessageContentType messageContentType;

    /**
     * These flags are set to true by the start/progress handlers and cleared by the
     * finish/fail/done/error handlers. Subclasses can read them to tell what the bubble is
     * currently showing.
     */
    protected boolean compressing;
    protected boolean transferring;

    protected CircularProgressBar progressBar;
    protected ImageView statusImage;
    private TextView compressionText;

    protected ChatRoomProgressBaseBubble(View baseView)
    {
        super(baseView);
    }

    @Override
    protected void bindBubbleContent(List<DBChatMessageView> prevMsgs, boolean isCallBack)
    {
        // The views are obtained first because every later step dereferences them. progressBar and
        // statusImage are used without null checks, so subclasses must return real views from
        // these two methods. Only compressionText may be null.
        progressBar = createProgressBar();
        statusImage = createStatusImage();
        compressionText = createCompressionText();

        // The content type is derived from the message's declared type together with its embedded
        // file, not from the declared type alone.
        messageContentType = ChatRoomBubbleHelper.resolveContentType(message.getContentType(), messageView.getEmbeddedFile());

        // Both flags are reset so that state left over from a message this bubble showed before
        // does not carry into the new bind.
        compressing = false;
        transferring = false;

        // Local presence is checked through the file manager by message id. For image and file
        // messages it hides the status icon; for video it shows the play icon instead of a
        // download icon.
        final boolean hasLocalFile = fileManager.getLocalFile(messageId) != null;

        progressBar.setProgress(0f);
        if (compressionText != null)
        {
            compressionText.setVisibility(View.GONE);
        }
        // The icon is made visible by default here, so the cases below only need to hide it or
        // change its image.
        statusImage.setVisibility(View.VISIBLE);

        switch (messageContentType)
        {
            case image:
                if (hasLocalFile)
                {
                    statusImage.setVisibility(View.GONE);
                }
                else
                {
                    statusImage.setImageResource(R.drawable.btn_video_download);
                    // A transfer listener is registered only when the file is not yet local, so
                    // that a later download reports its progress on this bubble.
                    transferListeners.addListener(message.getMessageId(), fileProgressListener);
                }
                break;

            case file:
                if (hasLocalFile)
                {
                    statusImage.setVisibility(View.GONE);
                }
                else
                {
                    statusImage.setImageResource(R.drawable.icon_download_line);
                    transferListeners.addListener(message.getMessageId(), fileProgressListener);
                }
                break;

            case video:
                if (hasLocalFile)
                {
                    statusImage.setImageResource(R.drawable.btn_video_play);
                }
                else
                {
                    statusImage.setImageResource(R.drawable.btn_video_download);
                    transferListeners.addListener(message.getMessageId(), fileProgressListener);
                }
                break;
        }

        // This second switch is independent of the content switch above. An outgoing message still
        // being transcoded listens for compression events, and one being sent listens for transfer
        // events. Any other status adds nothing here.
        switch (message.getStatus())
        {
            // Message is being transcoded
            case OUTGOING_PROCESSING:
                videoCompressor.addListener(message.getMessageId(), compressListener);
                break;

            // Message is being transferred
            case OUTGOING_DELIVERING:
                transferListeners.addListener(message.getMessageId(), fileProgressListener);
                break;
        }
    }

    /**
     * Subclass hook returning the round progress bar. It must not return null.
     */
    abstract protected CircularProgressBar createProgressBar();

    abstract protected ImageView createStatusImage();

    /**
     * Subclass hook that may return null when the layout has no compression label. Every use of
     * the label checks for null.
     */
    abstract protected TextView createCompressionText();

    /**
     * Calls cancel on the shared compressor instance without passing a message id.
     */
    protected void stopCompression()
    {
        videoCompressor.cancel();
    }

    /**
     * Upload cancellation is keyed by the message id and is handled by the file manager singleton.
     */
    protected void cancelUpload()
    {
        fileManager.cancelFileUpload(message.getMessageId());
    }

    protected void retry()
    {
        // An expired message is never resent or fetched; a dialog is shown instead. A received
        // file goes to the room's download step (openWebPage asks the storage permission, then
        // downloads the message's file); a sent one is resent.
        if (isExpired())
        {
            showExpiredDialog();
        }
        else if (message.getDirection() == MessageDirection.INCOMING)
        {
            callback.requestWritePermission(message.getMessageId());
        }
        else
        {
            callback.resendMessage(message.getMessageId());
        }
    }

    /**
     * Like cancelUpload, this asks the file manager to stop the transfer for this message id.
     */
    protected void cancelDownload()
    {
        fileManager.cancelFileDownload(message.getMessageId());
    }

    /**
     * Called after the base class has already updated the progress bar, so a subclass only adds
     * its own display, such as byte counts.
     */
    abstract protected void onProgress(long bytesTransferred, long totalBytes, MessageDirection direction);

    abstract protected void showTransferStarted(MessageDirection direction);

    abstract protected void showTransferFinished(MessageDirection direction);

    abstract protected void showTransferFailed(MessageDirection direction);

    /**
     * Switches the icon to its cancel form and restarts the bar at zero. Image and video use the
     * video cancel icon; file uses the line-style cancel icon. After updating the views it hands
     * control to showTransferStarted.
     */
    private void onTransferStarted(String filePath, long fileSize, MessageDirection messageDirection)
    {
        transferring = true;
        switch (messageContentType)
        {
            case image:
            case video:
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageResource(R.drawable.btn_video_cancel);

                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0f);
                break;
            case file:
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageResource(R.drawable.icon_download_cancel_line);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0f);
                break;
        }
        // The bar colour shows the direction: green for outgoing uploads and blue for incoming
        // downloads. It is set on every start, so a recycled bubble does not keep the previous
        // colour.
        progressBar.setColor(context.getResources().getColor(messageDirection == MessageDirection.OUTGOING ?
                R.color.elvavo_green : R.color.elvavo_blue));
        showTransferStarted(messageDirection);
    }

    /**
     * Repeats the start-time icon and visibility setup on every progress event. This way a bubble
     * bound in the middle of a transfer, which missed transferStarted, still shows the cancel
     * state.
     */
    private void onTransferProgress(long bytesTransferred, long totalBytes, MessageDirection messageDirection)
    {
        transferring = true;
        switch (messageContentType)
        {
            case image:
            case video:
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageResource(R.drawable.btn_video_cancel);

                progressBar.setVisibility(View.VISIBLE);
                // The fraction is computed in float. For example, 512 of 2048 bytes gives 0.25. If
                // totalBytes is 0, float division yields NaN or Infinity instead of throwing.
                progressBar.setProgress(bytesTransferred / (float) totalBytes);
                break;
            case file:
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageResource(R.drawable.icon_download_cancel_line);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(bytesTransferred / (float) totalBytes);
                break;
        }
        onProgress(bytesTransferred, totalBytes, messageDirection);
    }

    /**
     * On success, image and file bubbles hide both the bar and the icon. Video keeps the icon
     * visible and switches it to play, so the user can start playback.
     */
    private void onTransferFinished(int totalBytesTransferred, String oldFilePath, String newCloudFilePath, MessageDirection messageDirection)
    {
        transferring = false;
        switch (messageContentType)
        {
            case image:
            case file:
                progressBar.setVisibility(View.GONE);
                statusImage.setVisibility(View.GONE);
                break;
            case video:
                progressBar.setVisibility(View.GONE);
                statusImage.setImageResource(R.drawable.btn_video_play);
                break;
        }
        showTransferFinished(messageDirection);
    }

    /**
     * On failure the bar is hidden. The icon falls back to the same state that bindBubbleContent
     * would choose, based on whether a local file now exists.
     */
    private void onTransferFailed(int totalBytesTransferred, String filePath, MessageDirection messageDirection)
    {
        transferring = false;
        // The local file is checked again instead of reusing the bind-time result, because the
        // failed transfer may have changed what is stored.
        final boolean hasFile = fileManager.getLocalFile(messageId) != null;
        switch (messageContentType)
        {
            case image:
                progressBar.setVisibility(View.GONE);
                if (hasFile)
                {
                    statusImage.setVisibility(View.GONE);
                }
                else
                {
                    statusImage.setImageResource(R.drawable.btn_video_download);
                }
                break;

            case file:
                progressBar.setVisibility(View.GONE);
                if (hasFile)
                {
                    statusImage.setVisibility(View.GONE);
                }
                else
                {
                    statusImage.setImageResource(R.drawable.icon_download_line);
                }
                break;
            case video:
                progressBar.setVisibility(View.GONE);
                if (hasFile)
                {
                    statusImage.setImageResource(R.drawable.btn_video_play);
                }
                else
                {
                    statusImage.setImageResource(R.drawable.btn_video_download);
                }
                break;
        }
        showTransferFailed(messageDirection);
    }

    /**
     * Compression start shows the label, sets a cancel icon and starts the bar at zero. Unlike the
     * transfer handlers, it does not change the icon's visibility or the bar colour.
     */
    private void showCompressionStart()
    {
        compressing = true;
        if (compressionText != null)
        {
            compressionText.setVisibility(View.VISIBLE);
            compressionText.setText(R.string.compression_progress_shatel);
        }
        statusImage.setImageResource(R.drawable.btn_video_cancel);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0f);
    }

    private void showCompressionProgress(int percent)
    {
        compressing = true;
        if (compressionText != null)
        {
            compressionText.setVisibility(View.VISIBLE);
            compressionText.setText(R.string.compression_progress_shatel);
        }
        statusImage.setImageResource(R.drawable.btn_video_cancel);
        progressBar.setVisibility(View.VISIBLE);
        // Compression reports an integer percent, so it uses setProgressPercent rather than the 0
        // to 1 fraction used for transfers.
        progressBar.setProgressPercent(percent);
    }

    /**
     * Both compression end handlers unregister this message's compression listener before
     * resetting the views. Both leave the play icon showing.
     */
    private void showCompressionDone()
    {
        compressing = false;
        videoCompressor.removeListener(message.getMessageId());
        if (compressionText != null)
        {
            compressionText.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
        statusImage.setImageResource(R.drawable.btn_video_play);
    }

    /**
     * The error text is not displayed. The views end in the same state as after a successful
     * compression.
     */
    private void showCompressionError(String error)
    {
        compressing = false;
        videoCompressor.removeListener(message.getMessageId());
        if (compressionText != null)
        {
            compressionText.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
        statusImage.setImageResource(R.drawable.btn_video_play);
    }

    /**
     * Returns false when the weak reference has been cleared (null bubble) or when the event's id
     * differs from the bubble's current messageId. This covers events for a message the bubble
     * showed on an earlier bind.
     */
    private static boolean isSameBubble(ChatRoomProgressBaseBubble bubble, String messageId) {
        return bubble != null && bubble.messageId.equals(messageId);
    }

    /**
     * Adapts file-manager transfer callbacks to the bubble's private handlers. Each callback
     * fetches the bubble once into a local variable, so the null check and the forwarded call use
     * the same object.
     */
    private static class FileProgressListener implements M800MessageFileTransferListener
    {
        private WeakReference<ChatRoomProgressBaseBubble> bubbleRef;

        public FileProgressListener(ChatRoomProgressBaseBubble bubble)
        {
            bubbleRef = new WeakReference<>(bubble);
        }

        @Override
        public void transferStarted(String M800TrxId, String messageId,
                                    String filePath, long fileSize, MessageDirection messageDirection)
        {
            ChatRoomProgressBaseBubble bubble = bubbleRef.get();
            if (isSameBubble(bubble, messageId))
            {
                bubble.onTransferStarted(filePath, fileSize, messageDirection);
            }
        }

        @Override
        public void transferred(String M800TrxId, String messageId,
                                long totalBytesTransferred, long totalFileSize, MessageDirection messageDirection)
        {
            ChatRoomProgressBaseBubble bubble = bubbleRef.get();
            if (isSameBubble(bubble, messageId))
            {
                bubble.onTransferProgress(totalBytesTransferred, totalFileSize, messageDirection);
            }
        }

        @Override
        public void transferFinished(String M800TrxId, String messageId,
                                     int totalBytesTransferred, String oldFilePath, String newCloudFilePath, MessageDirection messageDirection)
        {
            ChatRoomProgressBaseBubble bubble = bubbleRef.get();
            if (isSameBubble(bubble, messageId))
            {
                bubble.onTransferFinished(totalBytesTransferred, oldFilePath, newCloudFilePath, messageDirection);
            }
        }

        @Override
        public void transferFailed(String M800TrxId, String messageId,
                                   int totalBytesTransferred, String filePath, MessageDirection messageDirection)
        {
            ChatRoomProgressBaseBubble bubble = bubbleRef.get();
            if (isSameBubble(bubble, messageId))
            {
                bubble.onTransferFailed(totalBytesTransferred, filePath, messageDirection);
            }
        }
    }

    /**
     * Works the same way as FileProgressListener, but forwards video-compression events to the
     * compression display methods.
     */
    private static class VideoCompressListener implements VideoCompressor.VideoCompressListener
    {
        private WeakReference<ChatRoomProgressBaseBubble> bubbleRef;

        public VideoCompressListener(ChatRoomProgressBaseBubble bubble)
        {
            bubbleRef = new WeakReference<>(bubble);
        }

        @Override
        public void onCompressStarted(String messageId)
        {
            ChatRoomProgressBaseBubble bubble = bubbleRef.get();
            if (isSameBubble(bubble, messageId))
            {
                bubble.showCompressionStart();
            }
        }

        @Override
        public void onCompressProgress(String messageId, int progress)
        {
            ChatRoomProgressBaseBubble bubble = bubbleRef.get();
            if (isSameBubble(bubble, messageId))
            {
                bubble.showCompressionProgress(progress);
            }
        }

        @Override
        public void onCompressFinished(String messageId)
        {
            ChatRoomProgressBaseBubble bubble = bubbleRef.get();
            if (isSameBubble(bubble, messageId))
            {
                bubble.showCompressionDone();
            }
        }

        @Override
        public void onCompressError(String messageId, String error)
        {
            ChatRoomProgressBaseBubble bubble = bubbleRef.get();
            if (isSameBubble(bubble, messageId))
            {
                bubble.showCompressionError(error);
            }
        }
    }
}
