package com.m800.sdk.conference.internal.database;

import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;

import java.util.List;
import java.util.Map;

/**
 * Stores media channels per room, readable as a flat list, by type, or grouped in a map.
 */
public interface DbMediaChannelManager {


    /**
     * Replaces the room's channels of one type; failure is signalled by ConferenceDbException.
     */
    void replaceChannels(String roomId, String type,
                         List<DomainConferenceMediaChannel> channels) throws ConferenceDbException;

    void saveChannels(String roomId, List<DomainConferenceMediaChannel> channels);

    void deleteChannels(String roomId);

    Map<String, List<DomainConferenceMediaChannel>> getChannelMap(String roomId);

    List<DomainConferenceMediaChannel> getChannelsOfType(String roomId, String mediaType);

    List<DomainConferenceMediaChannel> getChannels(String roomId);

    boolean hasChannels(String roomId);


}
