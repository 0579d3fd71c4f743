/*
 * Carries the local lifecycle shared by incoming and joined conference sessions before a real
 * engine call exists. Decline and terminate both end in a single, atomic switch to Terminated.
 * That switch publishes a user-left event at once and then tells the session's listeners on the
 * main thread.
 */
package com.m800.sdk.conference.internal.call;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.UserLeftConferenceSessionEvent;
import com.m800.sdk.conference.internal.util.Logger;
import com.m800.sdk.conference.internal.util.MainThreadExecutor;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PreJoinConferenceCallSession extends BaseConferenceCallSession {
    /**
     * Atomic so that concurrent terminate or decline calls still notify only once.
     */
    private AtomicBoolean terminated = new AtomicBoolean(false);
    private ConferenceEventCenter eventCenter;
    /**
     * Starts as Created and is only ever set to Terminated in this class.
     */
    private State state = State.Created;
    /**
     * Never changed here, so getTerminateCode always returns 0.
     */
    private int stateIndex = 0;
    private MainThreadExecutor mainThreadExecutor;

    public PreJoinConferenceCallSession(InternalCallSession callSession, String conferenceId, Logger logger, ConferenceEventCenter eventCenter, MainThreadExecutor mainThreadExecutor) {
        super(callSession, conferenceId, logger);
        this.eventCenter = eventCenter;
        this.mainThreadExecutor = mainThreadExecutor;
    }

    @Override
    protected void declineCall() {
        // Locally, declining is the same as terminating; subclasses add server calls before this.
        terminateCall();
    }

    @Override
    protected void terminateCall() {
        // compareAndSet lets only the first caller through; later calls do nothing and send no
        // duplicate events.
        if (terminated.compareAndSet(false, true)) {
            notifyTerminated();
        }
    }

    @Override
    public int getTerminateCode() {
        return stateIndex;
    }

    @Override
    public IM800CallSession.State getState() {
        return state;
    }

    public boolean isTerminated() {
        return terminated.get();
    }

    private void notifyTerminated() {
        // The state changes before any notice goes out, so anyone reacting to the event or the
        // listener callback sees Terminated.
        state = State.Terminated;
        eventCenter.publish(new UserLeftConferenceSessionEvent(conferenceId));
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : getListeners()) {
                    listener.onStateChanged(PreJoinConferenceCallSession.this, State.Terminated);
                }
            }
        });
    }
}
