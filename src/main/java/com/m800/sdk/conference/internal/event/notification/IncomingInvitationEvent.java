/*
 * Notification event that also keeps SbcInfo, exposed through getSbcInfo, and a copy of the
 * offered media set.
 */
package com.m800.sdk.conference.internal.event.notification;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.conference.internal.SbcInfo;

import java.util.EnumSet;
import java.util.Set;

public class IncomingInvitationEvent extends NotificationEvent {

    private SbcInfo sbcInfo;
    private Set<IM800CallSession.Media> media;

    public IncomingInvitationEvent(String groupId, String sessionId, SbcInfo sbcInfo, Set<IM800CallSession.Media> media) {
        super(groupId, sessionId);
        this.sbcInfo = sbcInfo;
        // EnumSet.copyOf rejects null and, unless given an EnumSet, an empty set.
        this.media = EnumSet.copyOf(media);
    }

    public SbcInfo getSbcInfo() {
        return sbcInfo;
    }
}
