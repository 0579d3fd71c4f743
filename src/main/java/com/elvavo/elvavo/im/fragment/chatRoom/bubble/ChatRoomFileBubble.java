/*
 * Renders a chat bubble for a file attachment. It shows a type icon chosen from the MIME type, the
 * file name, an upper-case extension and a formatted size, and it tints a left or right background
 * by direction. Transfer state arrives through the base class's progress hooks. These hide the
 * status text and reserve room for the progress button while bytes move, then restore the size
 * label when the transfer finishes or fails. A click on the background either cancels a running
 * transfer, opens the local copy or retries, depending on whether a local file exists.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.outgoing.util.MimeTypeRetriver;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.widget.CircularProgressBar;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class ChatRoomFileBubble extends ChatRoomProgressBaseBubble {
    private static final String logTag = "ChatRoomFileBubble";

    protected static final int[] layoutIds = new int[]{R.layout.chat_room_bubble_file_right, R.layout.chat_room_bubble_file_left};

    /**
     * The pattern allows one optional decimal place, so 1.5 MB prints as "1.5MB" and exactly 5 MB
     * as "5MB".
     */
    private static final DecimalFormat sizeFormat = new DecimalFormat("#.#");

    private ImageView backgroundView;
    private ImageView fileTypeIcon;
    private View progressSpaceView;
    private TextView fileNameView;
    private TextView fileSizeView;
    private TextView extensionView;
    /**
     * Holds the last label computed by updateFileSize, which showTransferStarted reuses. It is
     * empty when the size is unknown or not positive.
     */
    private String sizeText;
    private TextView statusView;
    private View paddingTopView;

    protected ChatRoomFileBubble(View view) {
        super(view);
        backgroundView = (ImageView) view.findViewById(R.id.iv_bubble_bg);
        fileTypeIcon = (ImageView) view.findViewById(R.id.iv_file_type);
        progressSpaceView = view.findViewById(R.id.space_of_file_progress_button);
        fileNameView = (TextView) view.findViewById(R.id.tv_file_name);
        fileSizeView = (TextView) view.findViewById(R.id.tv_file_size);
        extensionView = (TextView) view.findViewById(R.id.tv_file_extension);
        statusView = (TextView) view.findViewById(R.id.tv_file_status);
        paddingTopView = view.findViewById(R.id.layout_padding_top);
        // Only the background is wired to this bubble's onClick. The progress ring and control
        // button come from createProgressBar and createStatusImage.
        bindClickListener(backgroundView, this);
    }

    @Override
    protected void bindBubbleContent(List<DBChatMessageView> messageViewList, boolean isFirstMessageInPerson) {
        // The base class binds first. The bubble's own views are then refreshed in this order:
        // background, progress space, icon, name, extension, size.
        super.bindBubbleContent(messageViewList, isFirstMessageInPerson);
        updateBackground(messageViewList);
        updateProgressVisibility();
        showCompressionStart();
        showCompressionDone();
        updateExtension();
        updateFileSize();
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
        // File bubbles have no compression label, so this returns null.
        return null;
    }

    @Override
    protected void showTransferStarted(IM800Message.MessageDirection direction) {
        statusView.setVisibility(View.GONE);
        // The label is rewritten from the cached sizeText rather than recomputed.
        fileSizeView.setText(" | " + sizeText);
    }

    @Override
    protected void onProgress(long done, long total, IM800Message.MessageDirection direction) {
        statusView.setVisibility(View.GONE);
        // The progress space is made visible on every progress tick, even if binding hid it
        // because a local file existed.
        progressSpaceView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showTransferFinished(IM800Message.MessageDirection direction) {
        progressSpaceView.setVisibility(View.GONE);
        // On completion the progress space is hidden without checking for a local file, and the
        // size label is recomputed.
        updateFileSize();
    }

    @Override
    protected void showTransferFailed(IM800Message.MessageDirection direction) {
        // After a failure the progress space follows whether a local copy exists. A failed
        // download therefore keeps the space visible.
        updateProgressVisibility();
        updateFileSize();
    }

    private void updateBackground(List<DBChatMessageView> messageViewList) {
        // This is true when the previous message in the list has the same sender. The top padding
        // is then dropped and the "_same" shape is used, so consecutive messages read as one
        // group.
        final boolean isFirstMessageInPerson = isSameSenderAsPrevious(messageViewList);
        paddingTopView.setVisibility(isFirstMessageInPerson ? View.GONE : View.VISIBLE);

        int colorResId, drawableId;
        // Outgoing messages get the right-hand shape and color. Every other direction gets the
        // left ones.
        if (message.getDirection() == IM800Message.MessageDirection.OUTGOING) {
            colorResId = R.color.chat_bubble_view_background_color_right;
            if (isFirstMessageInPerson) {
                drawableId = R.drawable.talking_bubble_right_same;
            } else {
                drawableId = R.drawable.talking_bubble_right;
            }
        } else {
            if (isFirstMessageInPerson) {
                drawableId = R.drawable.talking_bubble_left_same;
            } else {
                drawableId = R.drawable.talking_bubble_left;
            }
            colorResId = R.color.chat_bubble_view_background_color_left;
        }
        Drawable drawable = context.getResources().getDrawable(drawableId);
        ImageUtils.setDrawableTint(drawable, context.getResources().getColor(colorResId));
        backgroundView.setBackground(drawable);
    }

    private void showCompressionStart() {
        if (messageView.getEmbeddedFile() != null) {
            // A file with a MIME type gets a matched icon. For example, "application/pdf" resolves
            // to the PDF icon. Without an embedded file, the generic icon is shown.
            fileTypeIcon.setImageResource(FileIcon.resolveIconResource(messageView.getEmbeddedFile().getMimeType()));
        } else {
            fileTypeIcon.setImageResource(R.drawable.ico_file_others);
        }
    }

    private void showCompressionDone() {
        if (messageView.getEmbeddedFile() != null) {
            fileNameView.setText(messageView.getEmbeddedFile().getName());
        } else {
            fileNameView.setText("");
        }
    }

    private void updateExtension() {
        if (messageView.getEmbeddedFile() != null) {
            // The extension is taken from the file name, not from the MIME type, and is shown
            // upper-cased.
            String extension = new MimeTypeRetriver().getExtensionFromUrl(messageView.getEmbeddedFile().getName());
            extensionView.setText(extension.toUpperCase());
        } else {
            extensionView.setText("");
        }
    }

    private void updateProgressVisibility() {
        // A local file for this message means nothing is left to transfer, so the progress space
        // collapses. Without one, the space stays visible.
        File file = fileManager.getLocalFile(messageId);
        progressSpaceView.setVisibility(file != null ? View.GONE : View.VISIBLE);
    }

    private void updateFileSize() {
        // sizeText is reset first, so a bubble bound to a message without a size does not keep the
        // previous label.
        sizeText = "";
        if (messageView.getEmbeddedFile() != null) {
            long size = messageView.getEmbeddedFile().getSize();
            // A size of zero or less leaves the label as just " | ".
            if (size > 0) {
                sizeText = formatSize(size);
            }
        }
        fileSizeView.setText(" | " + sizeText);
    }

    /**
     * Uses 1024-based units, with integer division below a megabyte. For example, 1023 bytes gives
     * "1023B" and 1536 bytes gives "1KB". 1,572,864 bytes divides to 1.5 and prints "1.5MB".
     */
    private String formatSize(long size) {
        if (size < 0) {
            return "0KB";
        }
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return (size / 1024) + "KB";
        }
        return sizeFormat.format(((double) size) / (1024 * 1024)) + "MB";
    }

    @Override
    public void onClick(View view, int className) {
        // In selection mode every click is handed to the base class.
        if (callback.isSelectionEnabled()) {
            super.onClick(view, className);
            return;
        }
        switch (view.getId()) {
            case R.id.iv_bubble_bg:
                File file = fileManager.getLocalFile(messageId);
                // Whether a local copy exists decides both branches. During a transfer, a local
                // copy leads to cancelUpload and its absence to cancelDownload. When idle, the
                // copy is opened through the callback, or the transfer is retried if there is no
                // copy.
                boolean isDownloaded = file != null;
                if (transferring) {
                    if (isDownloaded) {
                        cancelUpload();
                    } else {
                        cancelDownload();
                    }
                } else {
                    if (isDownloaded) {
                        callback.openFile(file);
                    } else {
                        retry();
                    }
                }
                break;
            default:
                super.onClick(view, className);
                break;
        }
    }

    /**
     * Maps file extensions to icons for types the MIME prefix checks don't cover. A match needs
     * the exact extension string as listed.
     */
    private enum FileIcon {
        TXT(R.drawable.ico_file_text, "txt"),
        PDF(R.drawable.ico_file_pdf, "pdf"),
        DOC(R.drawable.ico_file_doc, "doc", "docx", "dotx"),
        EXCEL(R.drawable.ico_file_xls, "xls", "xlsx", "xltx"),
        PPT(R.drawable.ico_file_ppt, "ppt", "pptx", "potx", "ppsx");

        private final List<String> mFileTypes;
        private final int mIconResource;

        private FileIcon(int iconRes, String... fileTypes) {
            mFileTypes = Arrays.asList(fileTypes);
            mIconResource = iconRes;
        }

        /**
         * Image, audio and video MIME types are matched by prefix first. Any other type is turned
         * into an extension with Android's MimeTypeMap and searched in declaration order. An
         * unknown type or empty extension falls through to the generic icon.
         */
        private static int resolveIconResource(final String mimeType) {
            if (mimeType.startsWith("image/")) {
                return R.drawable.ico_file_image;
            } else if (mimeType.startsWith("audio/")) {
                return R.drawable.ico_file_audio;
            } else if (mimeType.startsWith("video/")) {
                return R.drawable.ico_file_video;
            } else {
                final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (!TextUtils.isEmpty(extension)) {
                    for (FileIcon fileIcon : FileIcon.values()) {
                        if (fileIcon.mFileTypes.contains(extension)) {
                            return fileIcon.mIconResource;
                        }
                    }
                }
            }

            return R.drawable.ico_file_others;
        }
    }
}
