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
 * Holds a snapshot of a conference's channels, overall and per group.
 */
public class ConferenceInfoEvent extends ConferenceGroupEvent {
    private static final String TAG = ConferenceInfoEvent.class.getSimpleName();

    private final int count;
    private final List<DomainConferenceMediaChannel> channels;
    private final String conferenceId;
    private final Map<String, List<DomainConferenceMediaChannel>> channelsByGroup;
    private final boolean flag;

    public ConferenceInfoEvent(String conferenceId,
                               int count,
                               List<DomainConferenceMediaChannel> channels,
                               Map<String, List<DomainConferenceMediaChannel>> channelsByGroup,
                               boolean flag) {
        // The conference id doubles as the group id, so getGroupId and the inherited groupId
        // agree.
        super(conferenceId);
        this.count = count;
        this.conferenceId = conferenceId;
        this.flag = flag;

        // Copied so later changes to the caller's list are not seen; a null list stays null.
        if (channels != null) {
            this.channels = new ArrayList<>();
            this.channels.addAll(channels);
        } else {
            this.channels = null;
        }

        // Each group's list is copied, and null entries are kept as null. A null map becomes
        // empty, so channelsByGroup is never null.
        if (channelsByGroup != null) {
            this.channelsByGroup = new HashMap<>();

            for (String groupId : channelsByGroup.keySet()) {
                List<DomainConferenceMediaChannel> value = null;

                if (channelsByGroup.get(groupId) != null) {
                    value = new ArrayList<>(channelsByGroup.get(groupId));
                }

                this.channelsByGroup.put(groupId, value);
            }

        } else {
            this.channelsByGroup = new HashMap<>();
        }

    }

    public boolean isFlag() {
        return flag;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String getGroupId() {
        return conferenceId;
    }

    public List<DomainConferenceMediaChannel> getChannels() {
        if (channels != null) {
            return Collections.unmodifiableList(channels);
        }

        return null;
    }

    public Set<String> getChannelGroupIds() {
        if (channelsByGroup != null) {
            return channelsByGroup.keySet();
        }

        return null;
    }

    /**
     * Never returns null. An unknown group or a null entry yields an empty list.
     */
    public List<DomainConferenceMediaChannel> getChannelsFor(String groupId) {
        if (channelsByGroup != null && channelsByGroup.get(groupId) != null) {
            return Collections.unmodifiableList(channelsByGroup.get(groupId));
        }

        return Collections.emptyList();
    }

    /**
     * Logs and returns false when no chat room exists for the conference id.
     */
    public boolean checkGroupExists(GroupChatRoomManager groupChatRoomManager, Logger logger) {
        if (groupChatRoomManager.hasChatRoom(conferenceId)) {
            return true;
        }

        logger.logInfo(TAG, "The group doesn't exists.");

        return false;
    }

}
