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
     * True for the head of the audio play queue: the message playing or about to play.
     */
    boolean shouldPlayAudioMessage(String messageId);

    /**
     * Offers the call and chat options for a number, by the room's type.
     */
    void showContactOptions(String number);

    /**
     * Opens the media pager of the room at this message.
     */
    void showMediaPager(String messageId);

    /**
     * True while this message is downloading or waiting in the download queue.
     */
    boolean isDownloading(String messageId);

    void deleteMessage(String messageId);

    /**
     * Called when audio stops; playback moves on to the sender's next message.
     */
    void onAudioPlaybackStopped(String messageId);

    void stop();

    void resendMessage(String messageId);

    /**
     * Shuts down the executors and the Rx work.
     */
    void destroy();

    void removeEphemeralTask(String messageId);

    /**
     * Dismisses every ephemeral popup and ends the ephemeral display.
     */
    void endEphemeralDisplay();

    /**
     * Queries the profile of a user the app has none for.
     */
    void queryUserProfile(final String jid, ElvavoConnectMassMarket elvavoConnectMassMarket);

    /**
     * Opens the one-to-one chat room with this user.
     */
    void openOneToOneChat(final String jid, ElvavoConnectMassMarket elvavoConnectMassMarket);

    /**
     * Queues a load of more messages when the last load reported more.
     *
     * @return <code>true</code> if a load was queued
     */
    boolean loadMore();

    /**
     * @return <code>true</code> while an ephemeral message is shown
     */
    boolean isEphemeralDisplayed();

    /**
     * Dismisses every ephemeral popup.
     *
     * @return <code>true</code> if a popup was dismissed
     */
    boolean dismissEphemeralPopups();

    /**
     * Takes the number together with its chat type, the same pair that showGroupChatOptions and
     * showSingleChatOptions receive.
     */
    void openContact(final String number, final ElvavoChatType type);

    void showLocation(DBChatMessage chatMessage);

    void copyMessage(ElvavoMessage elvavoMessage);

    void showEphemeralMessage(final DBChatMessageView chatMessageView, final byte[] data);

    void downloadFile(final DBChatMessageView chatMessageView, final ProgressListener progressListener);

    /**
     * Ties the running countdown task to the message id of the ephemeral message it shows.
     */
    void setEphemeralTask(final String messageId, ShowEphemeralTask ephemeralTask);

    void startPendingDownload();

    void start();
}
