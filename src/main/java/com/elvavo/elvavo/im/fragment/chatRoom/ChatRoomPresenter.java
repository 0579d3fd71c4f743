/*
 * Defines the contract between the chat room screen and its presenter. The outer methods are
 * driven by the screen's lifecycle, its saved-state handling and user actions such as calling,
 * reporting or blocking. The nested View interface is what the presenter calls back to render
 * titles, avatars, banners, tutorials, call controls and input state, so the presenter never
 * touches widgets directly.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.os.Bundle;

import com.m800.sdk.call.IM800CallControl;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.elvavo.ui.contacts.BlockUserHelper;
import com.elvavo.elvavo.ui.contacts.ReportUserHelper;

public interface ChatRoomPresenter {

    void initialize();

    void onResume();

    void onStart();

    void onStop();

    /**
     * Together with resumeUpdates this toggles a paused flag; the implementation reads it only in
     * onResume, where it decides whether native rooms show call controls.
     */
    void suspendUpdates();

    void resumeUpdates();

    /**
     * Reads the same Bundle keys that saveState writes, so the two methods must keep their key
     * names in step.
     */
    void restoreState(Bundle savedInstanceState);

    void saveState(Bundle savedInstanceState);

    void setChatName(String name);

    String getChatName();

    void hideTutorial();

    void setMessageState(ElvavoMessage.MessageState state);

    void refreshHeader();

    void onReportUser(ReportUserHelper reportUserHelper);

    void onBlockUser(BlockUserHelper blockUserHelper);

    void markChatStarted();

    void refreshGroupState();

    /**
     * When a call is already in progress, the implementation opens that call's screen instead, and
     * the requested type is not used.
     */
    void startCall(IM800CallControl.CallType type);

    void showMembers();

    /**
     * Public so the screen can re-check conference availability; the implementation also calls it
     * from initialize, onStart and after restoring state.
     */
    void updateConferenceState();

    /**
     * Rendering surface for the presenter; every call is made on the main thread, either directly
     * from lifecycle methods or through an Rx main-thread observer or the scheduler.
     */
    interface View {
        void showCallControls();

        void showSmsBanner();

        void setCallButtonEnabled(boolean enabled);

        void setBannerVisible(boolean visible);

        void setUnknownUserBanner(boolean visible);

        void setTitle(String name);

        void setChatRoom(ElvavoChatRoom chatRoom);

        void showEphemeralTutorial();

        void restoreChatRoom(ElvavoChatRoom chatRoom, Bundle savedInstanceState);

        void setAvatar(String jid, ElvavoChatType chatType);

        void showCallUnavailable();

        void hideNewUserTutorial();

        void setInputEnabled(boolean enabled);

        void setTitleResource(int resid);

        void showTutorialLayout(int id, boolean showOptions);

        void hideEphemeralTutorial();

        void setTutorialDismissable(boolean dismissable);

        void setOptionsVisible(boolean visible);

        void setMenuEnabled(boolean enabled);

        void showSituationMessage(String situation);

        void setChatTheme(String theme, String jid);

        void refreshContent();

        void setSendButtonEnabled(boolean enabled);

        void showMemberList();

        void showGroupHeader();

        void showAddMemberButton();

        void showJoinBanner();

        void showCallUi(IM800CallControl.CallType type);

        void setSmsMode(boolean enabled);

        void setInfoBarVisible(boolean visible);

        void setConferenceEnabled(boolean enabled);
    }
}
