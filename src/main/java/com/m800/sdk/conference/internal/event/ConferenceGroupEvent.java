/*
 * Abstract base for events tied to one group, holding the group id given at construction.
 */
package com.m800.sdk.conference.internal.event;

public abstract class ConferenceGroupEvent extends ConferenceEvent {

    protected String groupId;

    public ConferenceGroupEvent(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
