/*
 * Adapts a plain M800CallListener to the priority-listener interface. Each should-handle method
 * forwards to the matching listener callback with the same arguments and then returns false, and
 * the priority is fixed at 0, so an adapted listener behaves like any priority listener that never
 * claims an event.
 */
package com.m800.sdk.call.internal.core;

import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallListener;
import com.m800.sdk.call.M800CallPriorityListener;
import com.m800.sdk.call.M800PendingCallInfo;

import java.util.Set;

class CallListenerFactory {
    /**
     * Creates a {@link PriorityCallListener} from given {@link M800CallListener}.
     * @param originalListener The given {@link M800CallListener} instance
     * @return The converted {@link PriorityCallListener} instance
     */
    public static PriorityCallListener createPriorityListener(M800CallListener originalListener) {
        return new CallListenerAdapter(originalListener);
    }

    /**
     * Adds a numeric priority to M800CallPriorityListener.
     */
    interface PriorityCallListener extends M800CallPriorityListener {
        int getPriority();
    }

    private static class CallListenerAdapter implements PriorityCallListener {
        /**
         * Not null-checked; a null listener throws on the first forwarded event.
         */
        private M800CallListener listener;

        public CallListenerAdapter(M800CallListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean shouldHandleCallStarted(IM800CallSession session) {
            listener.onCallStarted(session);
            // Returns false after forwarding, whatever the listener does, as every other method of
            // this adapter does.
            return false;
        }

        @Override
        public boolean shouldHandleCallEnded(IM800CallSession session) {
            listener.onCallEnded(session);
            return false;
        }

        @Override
        public boolean shouldHandleCallInvite(String sessionId, String displayName, Set<IM800CallSession.Media> mediaSet, long timeoutMillis) {
            listener.onCallInvited(sessionId, displayName, mediaSet, timeoutMillis);
            return false;
        }

        @Override
        public boolean shouldHandleCallFailed(int errorCode, String reason, String sessionId, IM800CallControl.Direction direction) {
            listener.onCallFailed(errorCode, reason, sessionId, direction);
            return false;
        }

        @Override
        public boolean shouldHandlePendingCall(M800PendingCallInfo pendingCallInfo, String[] action) {
            listener.onPendingCall(pendingCallInfo, action);
            return false;
        }

        @Override
        public boolean shouldHandleMessage(String senderId, String messageContent) {
            listener.onMessageReceived(senderId, messageContent);
            return false;
        }

        @Override
        public int getPriority() {
            // Every adapted listener has the same priority, 0.
            return 0;
        }
    }
}
