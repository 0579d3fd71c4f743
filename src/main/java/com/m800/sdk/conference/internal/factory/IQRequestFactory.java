/*
 * Builds the IQ requests sent for conference operations. Creating a conference group assembles a
 * chat group with a subject, one member per participant username and a channels extension holding
 * one media channel extension per domain channel, then wraps it in a create request. Every other
 * method wraps a single session- or conference-keyed payload in a ConferenceRequest. The chat
 * group and members come from the injected ChatRoomEntitiesFactory, which must be set before the
 * create method is called.
 */
package com.m800.sdk.conference.internal.factory;

import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.service.extension.ChannelsExtension;
import com.m800.sdk.conference.internal.service.extension.ConferenceChatGroup;
import com.m800.sdk.conference.internal.service.extension.MediaChannelExtension;
import com.m800.sdk.conference.internal.service.iq.request.ConferenceGroupCreateRequest;
import com.m800.sdk.conference.internal.service.iq.request.ConferenceRequest;
import com.m800.sdk.conference.internal.service.iq.request.get.JoinConference;
import com.m800.sdk.conference.internal.service.iq.request.get.QueryConferenceInfo;
import com.m800.sdk.conference.internal.service.iq.request.set.CreateGroupChannels;
import com.m800.sdk.conference.internal.service.iq.request.set.RemoveGroupChannels;
import com.m800.sdk.conference.internal.service.iq.request.set.SetParticipantChannels;
import com.m800.sdk.conference.internal.service.iq.request.set.TerminateConference;
import com.elvavo.chat.packet.element.ChatMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Factory to create conference IQ requests
 */
public class IQRequestFactory {
	private ChatRoomEntitiesFactory chatRoomEntitiesFactory;

	public IQRequestFactory(ChatRoomEntitiesFactory chatRoomEntitiesFactory) {
		this.chatRoomEntitiesFactory = chatRoomEntitiesFactory;
	}

	/**
	 * Both the username array and the channel list are iterated directly, so neither may be null;
	 * empty inputs give a group with no members or an empty channel list.
	 */
	public ConferenceGroupCreateRequest createConferenceGroupCreateRequest(String subject, String[] participantUsernames, List<DomainConferenceMediaChannel> mediaChannels) {

		ConferenceChatGroup chatGroup = chatRoomEntitiesFactory.createConferenceChatGroup();
		chatGroup.setSubject(subject);
        for (String username : participantUsernames) {
            ChatMember member = chatRoomEntitiesFactory.createChatMember();
            // Each username is used as the member's JID as given, with no conversion.
            member.setJid(username);
            chatGroup.addMember(member);
        }

        ChannelsExtension channels = new ChannelsExtension();
        List<MediaChannelExtension> mediaChannelExtensionList = new ArrayList<>();
        for (DomainConferenceMediaChannel channel : mediaChannels) {
            mediaChannelExtensionList.add(new MediaChannelExtension(channel));
        }
        // The channels extension is attached even when the list is empty.
        channels.setMediaChannels(mediaChannelExtensionList);
        chatGroup.setChannels(channels);

        return new ConferenceGroupCreateRequest(chatGroup);
    }

    public ConferenceRequest createJoinConferenceRequest(String sessionId) {
        return new ConferenceRequest(new JoinConference(sessionId));
    }

    public ConferenceRequest createCreateGroupChannelsRequest(String sessionId, List<DomainConferenceMediaChannel> mediaChannels) {
        return new ConferenceRequest(new CreateGroupChannels(sessionId, mediaChannels));
    }

    public ConferenceRequest createRemoveGroupChannelsRequest(String sessionId) {
        return new ConferenceRequest(new RemoveGroupChannels(sessionId));
    }

    /**
     * The reset flag and the map are passed straight into the SetParticipantChannels payload; this
     * factory does not check them.
     */
    public ConferenceRequest createSetParticipantChannelsRequest(String sessionId, boolean reset, Map<String, List<DomainConferenceMediaChannel>> mediaChannelsMap) {
        return new ConferenceRequest(new SetParticipantChannels(sessionId, reset, mediaChannelsMap));
    }

    /**
     * Query and terminate requests are keyed by conference JID, while the join and channel
     * requests above take a session ID.
     */
    public ConferenceRequest createQueryConferenceInfoRequest(String conferenceJid) {
        return new ConferenceRequest(new QueryConferenceInfo(conferenceJid));
    }

    public ConferenceRequest createTerminateConferenceRequest(String conferenceJid) {
        return new ConferenceRequest(new TerminateConference(conferenceJid));
    }
}
