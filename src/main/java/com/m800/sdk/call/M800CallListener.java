/*
 * Callback set for call events: a session starting or ending, an invitation with its media and
 * timestamp, a failure with status code and direction, a pending call needing permissions, and an
 * incoming message.
 */
package com.m800.sdk.call;

import java.util.Set;

public interface M800CallListener {
    void onCallStarted(IM800CallSession session);
    void onCallInvited(String from, String to, Set<IM800CallSession.Media> media, long timestampMillis);
    void onCallEnded(IM800CallSession session);
    void onCallFailed(int statusCode, String message, String from, IM800CallControl.Direction direction);
    void onPendingCall(M800PendingCallInfo callInfo, String[] permissions);
    void onMessageReceived(String from, String contents);
}
