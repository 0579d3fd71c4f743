package com.elvavo.elvavo.conference.helper;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomListener;
import com.m800.sdk.conference.IM800ConferenceCallListener;
import com.m800.sdk.conference.IM800ConferenceSession;
import com.m800.sdk.conference.M800ConferenceMediaChannel;

import java.util.List;

/**
 * No-op defaults so that subclasses override only the callbacks they need.
 */
public abstract class BaseConferenceListener implements IM800MultiUserChatRoomListener,
        IM800ConferenceCallListener {
    @Override
    public void onSessionAdded(IM800ConferenceSession session) {
    }

    @Override
    public void onParticipantMediaChannelsUpdated(String roomId, String participantId, List<M800ConferenceMediaChannel> newMediaChannels) {
    }

    @Override
    public void onMediaChannelsUpdated(String participantId, List<M800ConferenceMediaChannel> newMediaChannels) {

    }

    /**
     * No-op like the rest. Subclasses may override it.
     */
    public void onRoomDeleted(String roomId) {
    }

    @Override
    public void onConferenceEnded(String roomId) {
    }

    @Override
    public void onParticipantLeft(String participantId) {

    }

    @Override
    public void onParticipantJoined(String participantId) {

    }
}
