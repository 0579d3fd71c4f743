/*
 * Pairs a boolean check with each M800CallListener callback, so an implementer answers per event
 * whether it will handle it. The invite, failure and message checks take a call id where the
 * listener callbacks take the sender.
 */
package com.m800.sdk.call;

import java.util.Set;

public interface M800CallPriorityListener {
    boolean shouldHandleCallStarted(IM800CallSession session);
    boolean shouldHandleCallInvite(String callId, String callee, Set<IM800CallSession.Media> mediaSet, long timeInMilli);
    boolean shouldHandleCallEnded(IM800CallSession session);
    boolean shouldHandleCallFailed(int statusCode, String callId, String message, IM800CallControl.Direction direction);
    boolean shouldHandlePendingCall(M800PendingCallInfo callInfo, String[] permissions);
    boolean shouldHandleMessage(String callId, String message);
}
