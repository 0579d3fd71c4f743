/*
 * Group event carrying only the id of the group concerned.
 */
package com.m800.sdk.conference.internal.event;

public class GroupDemotedEvent extends ConferenceGroupEvent {
    public GroupDemotedEvent(String groupId) {
        super(groupId);
    }
}
