package com.m800.sdk.conference.internal.database;

import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;

import java.util.List;
import java.util.Map;

/**
 * Stores media channels per room and per room participant, readable as a flat list, by participant,
 * or grouped in a map.
 */
public interface DbMediaChannelManager {


    /**
     * Replaces one participant's channels in the room; failure is signalled by
     * ConferenceDbException.
     */
    void replaceParticipantChannels(String roomId, String participantId,
                         List<DomainConferenceMediaChannel> channels) throws ConferenceDbException;

    void saveChannels(String roomId, List<DomainConferenceMediaChannel> channels);

    void deleteChannels(String roomId);

    Map<String, List<DomainConferenceMediaChannel>> getChannelMap(String roomId);

    List<DomainConferenceMediaChannel> getParticipantChannels(String roomId, String participantId);

    List<DomainConferenceMediaChannel> getChannels(String roomId);

    boolean deleteParticipantChannels(String roomId);


}
