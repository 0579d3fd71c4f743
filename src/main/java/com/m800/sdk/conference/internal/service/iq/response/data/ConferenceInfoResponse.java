package com.m800.sdk.conference.internal.service.iq.response.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.m800.sdk.conference.internal.event.ConferenceInfoEvent;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.service.data.Channels;
import com.m800.sdk.conference.internal.service.data.Member;
import com.m800.sdk.conference.internal.service.data.Members;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON body of the conference info query: the group, its version, the group channels and the
 * members' channels, in the same shape as the conference joined/media messages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConferenceInfoResponse {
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

    /**
     * A full state: the event is marked so that no version gap triggers another sync. Members
     * without a jid are skipped; a member without channels maps to null.
     */
    @JsonIgnore
    public ConferenceInfoEvent getConferenceInfoEvent() {
        List<DomainConferenceMediaChannel> groupChannels = channels == null ? null : channels.getMediaChannels(false);
        Map<String, List<DomainConferenceMediaChannel>> memberChannels = new HashMap<>();
        if (members != null && members.getMembers() != null) {
            for (Member member : members.getMembers()) {
                if (member.getJid() == null) {
                    continue;
                }
                if (member.getChannels() != null && member.getChannels().getChannels() != null) {
                    memberChannels.put(member.getJid(), member.getChannels().getMediaChannels(true));
                } else {
                    memberChannels.put(member.getJid(), null);
                }
            }
        }
        return new ConferenceInfoEvent(groupId, version, groupChannels, memberChannels, true);
    }
}
