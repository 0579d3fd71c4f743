package com.m800.sdk.conference.internal.service.presence;

import com.m800.sdk.conference.internal.event.ConferenceEvent;
import com.elvavo.channel.packet.ElvavoPresence;

/**
 * Maps a presence from a conference room to a conference event, or gives null when the presence
 * is not for this mapper.
 */
public interface PresenceEventMapper {

    ConferenceEvent toConferenceEvent(ElvavoPresence presence, String roomId);
}
