/*
 * Group event whose only payload is the id of the group concerned.
 */
package com.m800.sdk.conference.internal.event;

public class CurrentUserLeftGroupEvent extends ConferenceGroupEvent {
    public CurrentUserLeftGroupEvent(String groupId) {
        super(groupId);
    }
}
