package com.elvavo.elvavo.im.fragment.chatRoom.message;

import android.content.Intent;
import android.graphics.Bitmap;

import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.DBNativeContact;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.utils.asset.AssetUtils;

import java.util.List;

/**
 * Contract between the chat message list screen and its presenter. The UI implements View, and the
 * presenter implements the rest.
 */
public interface ChatMessageListPresenter {
    interface View {
        // Init
        void showToast(int messageResId);

        void showTutorialLayout(int layoutId, boolean showOptions);

        void showSelectedMessage(long oldDate, String oldMessageId, String selectedRoomId);

        // Option
        void launchIntent(Intent intent);

        void clearNotificationsAndUpdateRoom(String roomId);

        void showChatRoom(ElvavoChatRoom chatRoom);

        // Content
        void showMessages(LoadMsgsType loadMsgsType, List<DBChatMessageView> messageList);

        void showEphemeralImage(DBChatMessageView chatMessage, Bitmap bitmap);

        void showContactInfo(DBNativeContact contact, String msisdn);

        void showContactPhones(DBNativeContact contact, String[] msisdns);

        void showAsset(AssetUtils.AssetType assetType, String path);

        void showGroupChatOptions(String roomId, ElvavoChatType type);

        void showMediaPager(String roomId, ElvavoChatType type, String messageId);

        void showUnknownUserInfo(String jid, String displayName);

        void disableInput();

        void showTitle(String title);

        void requestWriteExternalPermission();

        void showSingleChatOptions(String roomId, ElvavoChatType type);
    }

    /**
     * Tells the view why a list arrived. Only FIRST_LOAD makes GetChatMessageTask look up unread
     * messages and call onUnreadLoaded.
     */
    enum LoadMsgsType {
        FIRST_LOAD,
        LOAD_MORE,
        OUTGOING,
        INCOMING_MSG,
        REMOVE_MSG,
        UPDATE_MESSAGE,
        USER_PROFILE_CHANGED,
        UI_REFRESH
    }

    /**
     * Checks if a message is outgoing
     */
    boolean isOutgoing(String messageId);

    /**
     * Saves the draft message of a room
     */
    void saveDraft(String roomId);

    /**
     * Marks the messages of a room as read
     */
    void markAsRead(String roomId);

    /**
     * Checks if a room is muted
     */
    boolean isRoomMuted(String roomId);

    /**
     * Opens a chat room
     */
    void openChatRoom(String newRoomId);

    /**
     * Forward a message to another chat room
     */
    void forwardMessage(String messageId);

    void clearMessages();

    /**
     * Delete all messages of a chat room
     */
    void deleteRoomMessages(String roomId);

    /**
     * Load more messages
     */
    void loadMoreMessages();

    /**
     * Opens an ephemeral message
     */
    void openEphemeralMessage(String messageId);

    /**
     * Scroll to bottom
     */
    void scrollToBottom();

    /**
     * Connect to the joined chat room
     */
    void connectToChat(final String roomId, ElvavoConnectMassMarket elvavoConnectMassMarket);

    /**
     * Disconnect from the joined chat room
     */
    void disconnectFromChat(final String roomId, ElvavoConnectMassMarket elvavoConnectMassMarket);

    /**
     * Check if more messages are being loaded
     *
     * @return <code>true</code> if is loading more messages
     */
    boolean isLoadingMore();

    /**
     * Checks if it can load more messages
     *
     * @return <code>true</code> if can load more
     */
    boolean canLoadMore();

    /**
     * Checks if a load is pending
     *
     * @return <code>true</code> if a load is pending
     */
    boolean hasPendingLoad();

    /**
     * Takes the room id together with its chat type, the same pair that showGroupChatOptions and
     * showSingleChatOptions receive.
     */
    void startChat(final String roomId, final ElvavoChatType type);

    void showMessage(DBChatMessage chatMessage);

    void sendMessage(ElvavoMessage elvavoMessage);

    void sendFileData(final DBChatMessageView chatMessageView, final byte[] data);

    void downloadFile(final DBChatMessageView chatMessageView, final ProgressListener progressListener);

    /**
     * Ties the running countdown task to the message id of the ephemeral message it shows.
     */
    void setEphemeralTask(final String messageId, ShowEphemeralTask ephemeralTask);

    void reloadList();

    void refresh();
}
