package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.elvavo.utils.media.audio.AudioPlayer;

import java.io.File;

/**
 * Actions the chat room bubbles hand over to their host, such as playback, opening files and
 * links, downloads and resending.
 */
public interface MessageItemContextualCallback {
    void handleMessage(ElvavoMessage message);

    void handleDbMessage(DBChatMessage message);

    void handleMessageView(DBChatMessageView messageView);

    void downloadFile(DBChatMessageView messageView, ProgressListener listener);

    void saveThumbnail(DBChatMessageView messageView, byte[] thumbnail);

    /**
     * The listener receives the playback events; the voice sticker bubble switches its play and
     * stop icons from them.
     */
    void playAsset(AssetUtils.AssetType type, String assetId, AudioPlayer.AudioPlayerEventListener listener);

    void openFile(File file);

    void resendMessage(String messageId);

    /**
     * While this returns true, the bubbles shown here skip their own tap actions and pass the tap
     * to the base onClick.
     */
    boolean isSelectionEnabled();

    void showMessageMenu(DBChatMessageView messageView);

    void openLink(String url);

    void deleteMessage(DBChatMessageView messageView);

    void showImage(String messageId);

    void playVideo(String messageId);

    void openWebPage(String url);

    boolean isDownloading(String messageId);

    boolean shouldPlayAudioMessage(String messageId);

    void onAudioPlaybackStopped(String messageId);

    void shareLink(String link);

    void openMap(String metaData);
}
