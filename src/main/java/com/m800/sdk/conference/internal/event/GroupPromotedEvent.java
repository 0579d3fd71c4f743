/*
 * Group event carrying only the id of the group concerned.
 */
package com.m800.sdk.conference.internal.event;

public class GroupPromotedEvent extends ConferenceGroupEvent {
    public GroupPromotedEvent(String groupId) {
        super(groupId);
    }
}
