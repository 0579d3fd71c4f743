/*
 * Tracks the one conference session the user has joined: setSession attaches a state listener to
 * it and detaches the listener from any previous session, and the listener drops the session once
 * the call terminates or is destroyed. A single shared instance holds this state, so setSession
 * and the listener see the same current session.
 */
package com.elvavo.elvavo.conference.helper;

import android.content.Context;

import com.m800.sdk.M800SDK;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.conference.IM800ConferenceSession;

public class JoinedConferenceSessionHelper {

    private static JoinedConferenceSessionHelper instance;
    private Context context;
    private IM800MultiUserChatRoomManager chatRoomManager;

    private IM800ConferenceSession session;
    private SessionListener sessionListener = new SessionListener();

    public static JoinedConferenceSessionHelper getInstance(Context context) {
        if (instance == null) {
            // Only the application context is stored, so the long-lived instance does not hold on
            // to an Activity.
            instance = new JoinedConferenceSessionHelper(context.getApplicationContext());
        }
        return instance;
    }

    private JoinedConferenceSessionHelper(Context context) {
        this.context = context;

        M800SDK m800SDK = M800SDK.getInstance();
        chatRoomManager = m800SDK.getMultiUserChatRoomManager();
    }

    /**
     * Set active conference session and listen to its state changes.
     *
     * @param session The call session.
     */
    public void setSession(final IM800ConferenceSession session) {
        // Passing the same session again returns early, which keeps the listener from being added
        // twice.
        if (this.session == session) {
            return;
        }

        if (this.session != null) {
            this.session.removeListener(sessionListener);
        }

        this.session = session;
        this.session.addListener(sessionListener);

        handleRoomId(session.getConferenceId());
    }

    /**
     * Response to the call session closing.
     */
    private void onSessionEnded() {
        //TODO To be implemented.
    }

    private void handleRoomId(String roomId) {
        //TODO To be implemented.
    }

    private class SessionListener implements IM800CallSession.Listener {

        @Override
        public void onStateChanged(IM800CallSession session, IM800CallSession.State newState) {
            switch (newState){
                // Both states fall through to one branch; the null check lets only the first of
                // them run the cleanup, which acts on the helper's current session.
                case Terminated:
                case Destroyed:
                    if(JoinedConferenceSessionHelper.this.session != null) {
                        onSessionEnded();
                        JoinedConferenceSessionHelper.this.session.removeListener(sessionListener);
                        JoinedConferenceSessionHelper.this.session = null;
                    }
            }
        }

        @Override
        public void onSpeakerChanged(boolean speakerOn) {
            //TODO To be implemented.
        }

    }
}
