/*
 * Reads the member and session child elements of a room presence and turns them into participant
 * events; the room id is passed through from the caller. A presence with no member element, or
 * whose type is neither available nor unavailable, gives null.
 */
package com.m800.sdk.conference.internal.service.presence;

import com.m800.sdk.conference.internal.event.ConferenceEvent;
import com.m800.sdk.conference.internal.event.session.ParticipantAvailableEvent;
import com.m800.sdk.conference.internal.event.session.ParticipantUnavailableEvent;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.service.extension.MemberExtension;
import com.m800.sdk.conference.internal.service.extension.SessionExtension;
import com.elvavo.channel.packet.ElvavoPresence;

import org.jivesoftware.smack.packet.PacketExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * A room presence names the participant in its member element. An available presence brings the
 * participant's channels and conference session; an unavailable one means the participant left.
 */
public class ParticipantPresenceEventMapper implements PresenceEventMapper {

    @Override
    public ConferenceEvent toConferenceEvent(ElvavoPresence presence, String roomId) {
        // Without a member element parsed as MemberExtension, the presence cannot be tied to a
        // participant, so it is not for this mapper.
        PacketExtension memberExtension = presence.getPresence().getExtension("member", "jabber:client");
        if (!(memberExtension instanceof MemberExtension)) {
            return null;
        }
        String participantId = ((MemberExtension) memberExtension).getJid();

        // Checked before channels and session are read, since an unavailable presence needs only
        // the participant id. That id can be null if the member element has no jid.
        if (presence.getType() == ElvavoPresence.Type.unavailable) {
            return new ParticipantUnavailableEvent(roomId, participantId);
        }
        if (presence.getType() != ElvavoPresence.Type.available) {
            return null;
        }

        // Starts as an empty list, so a member without a channels element gives no channels rather
        // than null.
        List<DomainConferenceMediaChannel> channels = new ArrayList<>();
        if (((MemberExtension) memberExtension).getChannels() != null) {
            channels = ((MemberExtension) memberExtension).getChannels().getMediaChannels(true);
        }
        PacketExtension sessionExtension = presence.getPresence().getExtension("session", "jabber:client");
        // A missing session element gives a null session id, and the available event is still
        // produced.
        String sessionId = sessionExtension instanceof SessionExtension
                ? ((SessionExtension) sessionExtension).getSessionId() : null;
        return new ParticipantAvailableEvent(roomId, participantId, channels, sessionId);
    }
}
