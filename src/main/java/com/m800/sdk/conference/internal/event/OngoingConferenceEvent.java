/*
 * Notification event that takes its session id from the supplied SbcInfo and keeps that info along
 * with a copy of the media set.
 */
package com.m800.sdk.conference.internal.event;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.conference.internal.SbcInfo;
import com.m800.sdk.conference.internal.event.notification.NotificationEvent;

import java.util.EnumSet;
import java.util.Set;

public class OngoingConferenceEvent extends NotificationEvent {

    private SbcInfo sbcInfo;
    private Set<IM800CallSession.Media> media;

    public OngoingConferenceEvent(String groupId, SbcInfo sbcInfo, Set<IM800CallSession.Media> media) {
        // sbcInfo must not be null. Its session id fills the session id slot.
        super(groupId, sbcInfo.getSessionId());
        this.sbcInfo = sbcInfo;
        // EnumSet.copyOf throws on null, and on an empty set unless it is an EnumSet, so at least
        // one media value is expected.
        this.media = EnumSet.copyOf(media);
    }
}
