/*
 * Actions a chat-room bubble hands to its host: copying, forwarding, deleting and resending
 * messages, opening images, files, locations and contacts, downloading, and playing assets. The
 * bubbles shown here check isSelectionEnabled before acting on a tap, and they call showImage and
 * playAsset.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.elvavo.utils.media.audio.AudioPlayer;

import java.io.File;

public interface MessageItemContextualCallback {
    void copyMessage(ElvavoMessage message);

    void showLocation(DBChatMessage message);

    void toggleMessageSelection(DBChatMessageView messageView);

    void downloadFile(DBChatMessageView messageView, ProgressListener listener);

    void showEphemeralMessage(DBChatMessageView messageView, byte[] data);

    /**
     * The voice sticker bubble passes the asset type, its resource id and a listener that changes
     * its play button icon on start and stop.
     */
    void playAsset(AssetUtils.AssetType type, String assetId, AudioPlayer.AudioPlayerEventListener listener);

    void openFile(File file);

    void resendMessage(String messageId);

    boolean isSelectionEnabled();

    void showMessageMenu(DBChatMessageView messageView);

    void forwardMessage(String messageId);

    void deleteMessage(DBChatMessageView messageView);

    void showImage(String messageId);

    void showContactOptions(String senderId);

    void requestWritePermission(String pendingFilePath);

    boolean isDownloading(String messageId);

    boolean shouldPlayAudioMessage(String messageId);

    void onAudioPlaybackStopped(String messageId);

    void openContact(String senderId);

    void expandMessage(String messageId);
}
