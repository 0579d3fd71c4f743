/*
 * Creates a new event mapper on each call: two message mappers, for joined-conference and
 * media-conference events, and one presence mapper for participant presence. Callers see only the
 * MessageEventMapper or PresenceEventMapper type, not the concrete class.
 */
package com.m800.sdk.conference.internal.factory;

import com.m800.sdk.conference.internal.service.message.JoinedConferenceEventMapper;
import com.m800.sdk.conference.internal.service.message.MediaConferenceEventMapper;
import com.m800.sdk.conference.internal.service.message.MessageEventMapper;
import com.m800.sdk.conference.internal.service.presence.ParticipantPresenceEventMapper;
import com.m800.sdk.conference.internal.service.presence.PresenceEventMapper;

/**
 * Factory to create event mappers
 */
public class EventMapperFactory {
    public MessageEventMapper createJoinedConferenceEventMapper() {
        return new JoinedConferenceEventMapper();
    }

    public MessageEventMapper createMediaConferenceEventMapper() {
        return new MediaConferenceEventMapper();
    }

    public PresenceEventMapper createParticipantPresenceEventMapper() {
        return new ParticipantPresenceEventMapper();
    }
}
