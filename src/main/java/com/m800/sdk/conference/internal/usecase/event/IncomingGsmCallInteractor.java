/*
 * Reacts to an incoming phone call event by putting an error on each active conference session.
 * For every session the manager lists, it checks isActive on the event thread and posts setError
 * to the main thread with code 3023 and the error_gsm_call string resource. Inactive sessions are
 * left alone, and the event's contents are not read.
 */
package com.m800.sdk.conference.internal.usecase.event;

import com.m800.sdk.conference.M800ConferenceError;
import com.m800.sdk.conference.R;
import com.m800.sdk.conference.internal.ConferenceSessionInternal;
import com.m800.sdk.conference.internal.ConferenceSessionManager;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.event.IncomingGsmCallEvent;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;
import com.m800.sdk.conference.internal.util.MainThreadExecutor;

public class IncomingGsmCallInteractor extends EventInteractor<IncomingGsmCallEvent, Void> {
    private ConferenceSessionManager conferenceSessionManager;
    private MainThreadExecutor mainThreadExecutor;

    public IncomingGsmCallInteractor(InteractorDependenciesProvider provider) {
        super(provider);
        mainThreadExecutor = provider.getMainThreadExecutor();
        conferenceSessionManager = provider.getSessionManager();
    }

    @Override
    protected Void handleEvent(IncomingGsmCallEvent event)
            throws M800ConferenceException {

        // The loop variable is final so that each posted Runnable captures its own session from
        // this iteration.
        for (final ConferenceSessionInternal session : conferenceSessionManager.getSessions()) {
            if (session.isActive()) {
                // Only the error call is moved to the main thread; isActive has already been read
                // on the event thread when the Runnable is queued.
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        session.setError(new M800ConferenceError(
                                3023,
                                R.string.error_gsm_call));
                    }
                });
            }
        }
        return null;
    }
}
