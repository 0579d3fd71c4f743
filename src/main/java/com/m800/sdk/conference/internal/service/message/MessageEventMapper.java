package com.m800.sdk.conference.internal.service.message;

import com.m800.sdk.conference.internal.event.ConferenceEvent;
import com.m800.sdk.conference.internal.event.ConferenceInfoEvent;
import com.m800.sdk.conference.internal.service.extension.ConferenceChannels;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Maps a message to a conference event, or gives null when the message is not for this mapper.
 */
public interface MessageEventMapper {

    ConferenceEvent toConferenceEvent(Packet packet);

    /**
     * A conference channels update carries one version of the room's channels, so a gap to the
     * stored version is checked before it is applied.
     */
    static ConferenceEvent toConferenceInfoEvent(Packet packet, String elementName) {
        PacketExtension extension = packet.getExtension(elementName, "urn:elvavo:conference");
        if (!(extension instanceof ConferenceChannels)) {
            return null;
        }
        ConferenceChannels channels = (ConferenceChannels) extension;
        if (channels.getGroupId() == null) {
            return null;
        }
        return new ConferenceInfoEvent(channels.getGroupId(), channels.getVersion(),
                channels.getMediaChannels(), channels.getMemberChannels(), false);
    }
}
