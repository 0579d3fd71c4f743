/*
 * Group event carrying a group id; the protected no-argument constructor leaves it null.
 */
package com.m800.sdk.conference.internal.event;

public class ConferenceSessionTalkingEvent extends ConferenceGroupEvent {
    protected ConferenceSessionTalkingEvent() {
        super(null);
    }

    public ConferenceSessionTalkingEvent(String groupId) {
        super(groupId);
    }
}
