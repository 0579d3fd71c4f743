/*
 * Group event pairing a group id with a single enabled flag set at construction.
 */
package com.m800.sdk.conference.internal.event;

public class MediaChangedEvent extends ConferenceGroupEvent {

    private boolean enabled;

    public MediaChangedEvent(String groupId, boolean enabled) {
        super(groupId);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
