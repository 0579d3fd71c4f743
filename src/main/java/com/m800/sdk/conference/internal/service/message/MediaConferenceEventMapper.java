package com.m800.sdk.conference.internal.service.message;

import com.m800.sdk.conference.internal.event.ConferenceEvent;

import org.jivesoftware.smack.packet.Packet;

/**
 * Maps the <media> conference update of a message to a conference info event.
 */
public class MediaConferenceEventMapper implements MessageEventMapper {

    @Override
    public ConferenceEvent toConferenceEvent(Packet packet) {
        return MessageEventMapper.toConferenceInfoEvent(packet, "media");
    }
}
