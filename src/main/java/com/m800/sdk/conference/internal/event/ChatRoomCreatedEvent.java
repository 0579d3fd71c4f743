/*
 * Event that carries only a group id, passed unchanged to ConferenceGroupEvent.
 */
package com.m800.sdk.conference.internal.event;

public class ChatRoomCreatedEvent extends ConferenceGroupEvent {
    public ChatRoomCreatedEvent(String groupId) {
        super(groupId);
    }
}
