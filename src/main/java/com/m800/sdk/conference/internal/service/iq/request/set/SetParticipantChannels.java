/*
 * Builds a set-request body from a map of participant jid to domain channels. Each map entry
 * becomes one Member, and its channels go through the shared toChannels. The reset flag is sent as
 * given, next to the member list.
 */
package com.m800.sdk.conference.internal.service.iq.request.set;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.service.data.Member;
import com.m800.sdk.conference.internal.service.data.Members;
import com.m800.sdk.conference.internal.service.iq.request.ConferenceRequest;

import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sets the channels of the listed participants. With reset, participants left out go back to the
 * group channels.
 */
@JsonTypeName("SetParticipantChannels")
public class SetParticipantChannels extends ConferenceRequest.Body {

    private final String sessionId;
    private final boolean reset;
    private final Members members;

    public SetParticipantChannels(String sessionId, boolean reset,
                                  Map<String, List<DomainConferenceMediaChannel>> mediaChannelsMap) {
        this.sessionId = sessionId;
        this.reset = reset;
        // Members follow the map's iteration order, so a HashMap gives no fixed order. An empty
        // map sends an empty member list. A null channel list for any entry fails inside
        // toChannels.
        List<Member> memberList = new ArrayList<>();
        for (Map.Entry<String, List<DomainConferenceMediaChannel>> entry : mediaChannelsMap.entrySet()) {
            Member member = new Member();
            member.setJid(entry.getKey());
            member.setChannels(toChannels(entry.getValue()));
            memberList.add(member);
        }
        members = new Members();
        members.setMembers(memberList);
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Jackson reads this is-prefixed boolean getter as the "reset" property.
     */
    public boolean isReset() {
        return reset;
    }

    public Members getMembers() {
        return members;
    }

    @Override
    public IQ.Type getIQType() {
        return IQ.Type.SET;
    }
}
