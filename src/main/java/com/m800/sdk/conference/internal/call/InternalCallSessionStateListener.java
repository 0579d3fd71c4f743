/*
 * Links conference session state changes to the conference event center. Each added session gets
 * its own listener that publishes a talking event when the call reaches Talking and a user-left
 * event when it reaches Terminated. The map keeps each listener so that removeSession can detach
 * the same instance it attached.
 */
package com.m800.sdk.conference.internal.call;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.conference.internal.ConferenceSessionInternal;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.ConferenceSessionTalkingEvent;
import com.m800.sdk.conference.internal.event.UserLeftConferenceSessionEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InternalCallSessionStateListener {
    private ConferenceEventCenter eventCenter;
    /**
     * A concurrent map lets sessions be added and removed from different threads without external
     * locking.
     */
    private Map<ConferenceSessionInternal, SessionListener> sessionListeners = new ConcurrentHashMap<>();

    public InternalCallSessionStateListener(ConferenceEventCenter eventCenter) {
        this.eventCenter = eventCenter;
    }

    public void addSession(ConferenceSessionInternal session) {
        // The listener is stored first and then read back, so the map entry and the attached
        // listener are the same object.
        sessionListeners.put(session, new SessionListener(session, eventCenter));
        session.addListener(sessionListeners.get(session));
    }

    public void removeSession(ConferenceSessionInternal session) {
        // The listener is detached before its map entry is dropped, because only the map still
        // holds the instance.
        session.removeListener(sessionListeners.get(session));
        sessionListeners.remove(session);
    }

    private static class SessionListener implements IM800CallSession.Listener {
        private ConferenceSessionInternal session;
        private ConferenceEventCenter eventCenter;

        /**
         * Holds the conference session itself rather than the call session from callbacks, so
         * events carry the conference id.
         */
        public SessionListener(ConferenceSessionInternal session, ConferenceEventCenter eventCenter) {
            this.session = session;
            this.eventCenter = eventCenter;
        }

        /**
         * Talking marks the room's conference as active; a terminated call means the user left the
         * conference session.
         */
        @Override
        public void onStateChanged(IM800CallSession callSession, IM800CallSession.State state) {
            if (state == IM800CallSession.State.Talking) {
                eventCenter.publish(new ConferenceSessionTalkingEvent(session.getConferenceId()));
            } else if (state == IM800CallSession.State.Terminated) {
                eventCenter.publish(new UserLeftConferenceSessionEvent(session.getConferenceId()));
            }
        }

        /**
         * Speaker changes have no conference meaning and are ignored.
         */
        @Override
        public void onSpeakerChanged(boolean speakerOn) {

        }
    }
}
