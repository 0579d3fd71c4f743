/*
 * Group event whose only payload is the group id given at construction.
 */
package com.m800.sdk.conference.internal.event;

public class ConferenceActiveEvent extends ConferenceGroupEvent {
    public ConferenceActiveEvent(String groupId) {
        super(groupId);
    }
}
