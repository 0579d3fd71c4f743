/*
 * Snapshot of a conference's media channels, kept both as one list and grouped by participant id,
 * together with a version number and a full-state flag. The constructor copies the given lists so
 * the caller's later edits to those lists do not reach the event, and the list getters return
 * read-only views. checkGroupExists asks the chat room manager whether the conference still has a
 * matching room.
 */
package com.m800.sdk.conference.internal.event;

import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds a snapshot of a conference's channels, overall and per participant.
 */
public class ConferenceInfoEvent extends ConferenceGroupEvent {
    private static final String TAG = ConferenceInfoEvent.class.getSimpleName();

    private final int version;
    private final List<DomainConferenceMediaChannel> channels;
    private final String conferenceId;
    private final Map<String, List<DomainConferenceMediaChannel>> channelsByParticipant;
    private final boolean fullState;

    public ConferenceInfoEvent(String conferenceId,
                               int version,
                               List<DomainConferenceMediaChannel> channels,
                               Map<String, List<DomainConferenceMediaChannel>> channelsByParticipant,
                               boolean fullState) {
        super(conferenceId);
        this.version = version;
        this.conferenceId = conferenceId;
        this.fullState = fullState;

        // A null list is kept as null rather than emptied, so getChannels can return null; callers
        // must tell absent from empty.
        if (channels != null) {
            this.channels = new ArrayList<>();
            this.channels.addAll(channels);
        } else {
            this.channels = null;
        }

        // Each participant's list is copied, and null entries are kept as null. A null map becomes
        // empty, so channelsByParticipant is never null.
        if (channelsByParticipant != null) {
            this.channelsByParticipant = new HashMap<>();

            for (String participantId : channelsByParticipant.keySet()) {
                List<DomainConferenceMediaChannel> value = null;

                if (channelsByParticipant.get(participantId) != null) {
                    value = new ArrayList<>(channelsByParticipant.get(participantId));
                }

                this.channelsByParticipant.put(participantId, value);
            }

        } else {
            this.channelsByParticipant = new HashMap<>();
        }

    }

    public boolean isFullState() {
        return fullState;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String getGroupId() {
        // Reads the final conferenceId field instead of the base class's protected groupId; both
        // start as the same value.
        return conferenceId;
    }

    public List<DomainConferenceMediaChannel> getChannels() {
        // Wraps the internal copy in a read-only view; the list itself is not copied again.
        if (channels != null) {
            return Collections.unmodifiableList(channels);
        }

        return null;
    }

    public Set<String> getParticipantIds() {
        // The constructor never leaves this map null, so a set is always returned; it is the map's
        // own key set, not a copy.
        if (channelsByParticipant != null) {
            return channelsByParticipant.keySet();
        }

        return null;
    }

    /**
     * Never returns null. An unknown participant or a null entry yields an empty list.
     */
    public List<DomainConferenceMediaChannel> getChannelsFor(String participantId) {
        if (channelsByParticipant != null && channelsByParticipant.get(participantId) != null) {
            return Collections.unmodifiableList(channelsByParticipant.get(participantId));
        }

        return Collections.emptyList();
    }

    public boolean checkGroupExists(GroupChatRoomManager groupChatRoomManager, Logger logger) {
        // Relies on the manager having a chat room whose id equals this conference id; on false
        // the miss is logged at info level.
        if (groupChatRoomManager.hasChatRoom(conferenceId)) {
            return true;
        }

        logger.logInfo(TAG, "The group doesn't exists.");

        return false;
    }

}
