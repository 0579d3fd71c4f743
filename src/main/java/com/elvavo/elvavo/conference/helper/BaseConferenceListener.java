/*
 * Gives each chat-room and conference callback listed here an empty body, so a subclass overrides
 * only the events it needs and ignores the rest. It holds no state and triggers nothing itself;
 * the listener interfaces decide when each method runs.
 */
package com.elvavo.elvavo.conference.helper;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomListener;
import com.m800.sdk.conference.IM800ConferenceCallListener;
import com.m800.sdk.conference.IM800ConferenceSession;
import com.m800.sdk.conference.M800ConferenceMediaChannel;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatParticipant;

import java.util.Date;
import java.util.List;

/**
 * Being abstract, it cannot be registered as is; a concrete subclass such as ConferenceListener is
 * needed.
 */
public abstract class BaseConferenceListener implements IM800MultiUserChatRoomListener,
        IM800ConferenceCallListener {
    /**
     * Left empty here; ConferenceListener overrides this and onConferenceEnded to open the call
     * screen and broadcast.
     */
    @Override
    public void onSessionAdded(IM800ConferenceSession session) {
    }

    @Override
    public void onParticipantMediaChannelsUpdated(String roomId, String participantId, List<M800ConferenceMediaChannel> newMediaChannels) {
    }

    @Override
    public void onMediaChannelsUpdated(String participantId, List<M800ConferenceMediaChannel> newMediaChannels) {

    }

    public void onCurrentUserLeft(String roomId) {
    }

    @Override
    public void onConferenceEnded(String roomId) {
    }

    @Override
    public void onInvitationMissed(String conferenceId) {

    }

    @Override
    public void onConferenceActive(String conferenceId) {

    }
    /**
     * Chat-room callbacks receive the room id plus chat type; empty bodies mean conference-only
     * listeners need not handle them.
     */
    @Override
    public void onChatRoomCreated(String roomId, ElvavoChatType type) {
    }

    @Override
    public void onChatRoomRemoved(String roomId, ElvavoChatType type) {
    }

    @Override
    public void onLastUpdateTimeChanged(String roomId, ElvavoChatType type, Date lastUpdateTime) {
    }

    @Override
    public void onUnreadCountChanged(String roomId, ElvavoChatType type, int count) {
    }

    @Override
    public void groupNameChanged(String roomId, String name) {
    }

    @Override
    public void groupImageChanged(String roomId) {
    }

    @Override
    public void groupThemeChanged(String roomId, String theme) {
    }

    @Override
    public void onRoleChanged(String roomId, DBChatParticipant participant) {
    }

    @Override
    public void onCustomAttributeChanged(String roomId, String customAttribute, String value) {
    }

    @Override
    public void onMemberJoined(String roomId, ElvavoChatType type, DBChatParticipant participant) {
    }

    @Override
    public void onMemberLeft(String roomId, ElvavoChatType type, DBChatParticipant participant) {
    }
}
