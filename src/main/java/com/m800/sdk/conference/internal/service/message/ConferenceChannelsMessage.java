package com.m800.sdk.conference.internal.service.message;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.m800.sdk.conference.internal.service.data.Channels;
import com.m800.sdk.conference.internal.service.data.Members;

/**
 * JSON payload of the conference element in joined and media messages: the group, its version,
 * the group channels and the members' channels.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConferenceChannelsMessage {
    private String groupId;
    private int version;
    private Channels channels;
    private Members members;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Channels getChannels() {
        return channels;
    }

    public void setChannels(Channels channels) {
        this.channels = channels;
    }

    public Members getMembers() {
        return members;
    }

    public void setMembers(Members members) {
        this.members = members;
    }
}
