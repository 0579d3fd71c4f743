/*
 * Wraps an engine merged call as a conference session, turning the engine's merged-call and
 * per-call events into a session State and listener callbacks. The constructor registers the
 * object as the merged call's delegate, and the Ended event unregisters it. Child sessions are
 * added to and removed from the engine by their tag, and incoming per-call events are matched to
 * children by that same tag; events for unknown calls are ignored. Listener callbacks are queued
 * on the executor, while the state field is updated on the thread that delivers the event.
 */
package com.m800.sdk.call.internal.core;

import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800MergedCall;
import com.m800.msme.api.M800MergedCallDelegate;
import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800MergedCallSession;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.call.internal.InternalMergedCallSession;
import com.m800.sdk.call.internal.logging.AbstractLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class MergedCallSessionImpl implements M800MergedCallDelegate, InternalMergedCallSession {

    private static final String tag = MergedCallSessionImpl.class.getSimpleName();

    private final M800MergedCall mergedCall;
    private final String callId;
    private final Set<IM800MergedCallSession.Listener> listeners;
    private final Executor executor;
    private IM800MergedCallSession.State state;
    private AbstractLogger logger;

    private final AtomicBoolean forceHeld;
    private final AtomicBoolean hangingUp;
    /**
     * Set through setSessionActive; when false, setForceHeld, setOnHold and hangUp log an error
     * and return without touching the engine.
     */
    private boolean active;

    private final Set<InternalCallSession> childSessions;

    /**
     * For looking for whether all the calls call were added or removed.
     */
    private Set<String> childCallIds = new HashSet<>();

    MergedCallSessionImpl(M800MergedCall mergedCall,
                          Executor executor,
                          AbstractLogger logger) {
        this.mergedCall = mergedCall;
        this.executor = executor;
        this.logger = logger;
        // The engine's numeric merged call id as text; equals and hashCode are based on it.
        this.callId = String.valueOf(this.mergedCall.getMergedCallId());

        // Copy-on-write sets let executor tasks iterate listeners and children without failing if
        // another thread changes them meanwhile.
        this.listeners = new CopyOnWriteArraySet<>();
        this.childSessions = new CopyOnWriteArraySet<>();

        this.forceHeld = new AtomicBoolean(false);
        this.hangingUp = new AtomicBoolean(false);
        this.state = IM800MergedCallSession.State.Created;
        this.active = true;

        // Engine events start arriving from here on; onMergedCallEvent removes this delegate again
        // when the call ends.
        this.mergedCall.addDelegate(this);
    }

    /**
     * @return true if this conference is all terminated.
     */
    @Override
    public boolean isTerminated() {
        return state == IM800MergedCallSession.State.Terminated;
    }

    @Override
    public void setForceHeld(boolean onHold) {
        if (!isSessionActive()) {
            logger.logError(tag, "Failed to setIsForceHeld() - call session is inactive");
            return;
        }

        // Leaves forceHeld equal to onHold whatever it held before. Unlike setOnHold, the hold or
        // unhold below is sent whatever the current state is.
        forceHeld.compareAndSet(!onHold, onHold);

        if (onHold) {
            mergedCall.hold();
        } else {
            mergedCall.unhold();
        }
    }

    @Override
    public void setSessionActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isSessionActive() {
        return active;
    }

    @Override
    public boolean isHangingUp() {
        return hangingUp.get();
    }

    @Override
    public void terminate() {
        // Skips the engine call once the state has reached Terminated by comparing enum ordinals,
        // so this check depends on the declaration order of State.
        if (state.ordinal() < IM800MergedCallSession.State.Terminated.ordinal()) {
            mergedCall.terminate();
        }
    }

    @Override
    public Set<? extends IM800CallSession> getCallSessions() {
        // A read-only view of the live set, so it reflects children added or removed later.
        return Collections.unmodifiableSet(childSessions);
    }

    @Override
    public boolean isEstablished() {
        // Talking, Held and Established all count as established; only Created and Terminated do
        // not.
        return state != IM800MergedCallSession.State.Created && state != IM800MergedCallSession.State.Terminated;
    }

    public boolean addCallSession(IM800CallSession callSession) {
        String targetTag;
        // Null, a session already present, and a session that is not an InternalCallSession are
        // each rejected with an error log and false.
        if (callSession == null) {
            logger.logError(tag, "Try to add a null call session!!");
            return false;
        }

        if (childSessions.contains(callSession)) {
            logger.logError(tag, "call session already in list: " + callSession.getCallId());
            return false;
        }

        if (!(callSession instanceof InternalCallSession)){
            logger.logError(tag, "Try to add an call session not be an instance of InternalCallSession !!");
            return false;
        }

        InternalCallSession session = (InternalCallSession) callSession;

        targetTag = session.getTag();

        // The engine is asked by tag, and the session is recorded only when it accepts; the Added
        // event later reported for that tag is what moves the conference towards Established.
        boolean hasAdded = this.mergedCall.addCall(targetTag);
        if (hasAdded) {
            childSessions.add(session);
        }
        return hasAdded;
    }

    @Override
    public boolean removeCallSession(InternalCallSession internalCallSession) {
        String targetTag;

        if (internalCallSession == null) {
            logger.logError(tag, "removeCallSession() : Try to add a null call session!!");
            return false;
        }

        if (!childSessions.contains(internalCallSession)) {
            logger.logError(tag, "removeCallSession() : call session not in list: " + internalCallSession.getCallId());
            return false;
        }

        targetTag = internalCallSession.getTag();

        // As with adding, the local set changes only when the engine reports success, so a refused
        // removal leaves the child in the set.
        boolean hasRemoved = this.mergedCall.removeCall(targetTag);
        if (hasRemoved) {
            childSessions.remove(internalCallSession);
        }
        return hasRemoved;
    }

    @Override
    public void addListener(Listener listener) {
        // Null listeners throw IllegalArgumentException; adding the same listener twice keeps a
        // single entry.
        checkListener(listener);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        checkListener(listener);
        listeners.remove(listener);
    }

    private void checkListener(final IM800MergedCallSession.Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }
    }

    @Override
    public String getCallId() {
        return callId;
    }

    @Override
    public IM800MergedCallSession.State getState() {
        return state;
    }

    private void setState(IM800MergedCallSession.State newState) {
        logger.logDebug(tag, "setState : current state = " + state + ", new state = " + newState);
        // Repeated events for the current state, such as two SwapIn events in a row, produce no
        // listener callback.
        if (this.state == newState) {
            return;
        }

        this.state = newState;
        notifyStateChanged(this, newState);
    }

    private void notifyStateChanged(final IM800MergedCallSession session, final IM800MergedCallSession.State currentState) {
        // The session and new state are captured when the task is queued, so each listener
        // receives the state of this change even if the field has moved on by the time the task
        // runs.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (IM800MergedCallSession.Listener listener : listeners) {
                    listener.onStateChanged(session, currentState);
                }
            }
        });
    }

    private void notifyCallAdded(final IM800MergedCallSession session, final IM800CallSession callSession) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (IM800MergedCallSession.Listener listener : listeners) {
                    listener.onSessionAdded(session, callSession);
                }
            }
        });
    }

    private void notifyCallRemoved(final IM800MergedCallSession session, final IM800CallSession callSession) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (IM800MergedCallSession.Listener listener : listeners) {
                    listener.onSessionRemoved(session, callSession);
                }
            }
        });
    }

    @Override
    public IM800CallControl.Direction getDirection() {
        return IM800CallControl.Direction.Multiple;
    }

    @Override
    public String getRemoteNumber() {
        // Joins each child's remote number with a trailing ';', e.g. children with "111" and "222"
        // give "111;222;" in set iteration order; no children gives an empty string.
        StringBuilder result = new StringBuilder();
        for (InternalCallSession session : childSessions) {
            result.append(session.getRemoteNumber()).append(";");
        }
        return result.toString();
    }

    @Override
    public IM800CallControl.CallType getCallType() {
        return IM800CallControl.CallType.Mixed;
    }

    @Override
    public boolean isOnHold() {
        return state == IM800MergedCallSession.State.Held;
    }

    @Override
    public void setOnHold(boolean hold) {
        if (!isSessionActive()) {
            logger.logError(tag, "Failed to setHold() - call session is inactive");
            return;
        }

        // Hold requests act only while Talking or Held; in Created, Established or Terminated they
        // are logged and ignored.
        switch (state) {
            case Talking:
            case Held:
                if (hold) {
                    mergedCall.hold();
                } else {
                    mergedCall.unhold();
                }
                break;
            default:
                logger.logDebug(tag, "setHold() : Unhandled state = " + state);
                //NO-OP for other state
                break;
        }
    }

    @Override
    public void hangUp() {
        if (!isSessionActive()) {
            logger.logError(tag, "Failed to hangup() - merged call (" + callId + ")  session is inactive");
            return;
        }

        // isHangingUp() reports hangingUp, so after the first hangUp later calls do not terminate
        // the merged call again.
        if (!isHangingUp()) {
            // The flag is set before terminate and nothing in this class clears it, so later
            // hangUp calls do nothing.
            hangingUp.set(true);
            mergedCall.terminate();
        }
    }

    @Override
    public void onMergedCallEvent(M800MergedCall mergedCall, M800MergedCallEvent event, long reason) {
        logger.logDebug(tag, "onMergedCallEvent() : mergedCall ID = ["+ mergedCall.getMergedCallId() + "], event = ["+ event + "], status = [" + reason + "]");
        // Started and SwapIn map to Talking and SwapOut to Held; any other event is only logged.
        switch (event) {
            case Started:
            case SwapIn:
                setState(IM800MergedCallSession.State.Talking);
                break;
            case SwapOut:
                setState(IM800MergedCallSession.State.Held);
                break;
            case Ended:
                // On Ended the added-tag record is cleared, listeners are told Terminated, and the
                // delegate is removed so no further engine events reach this object.
                childCallIds.clear();
                setState(IM800MergedCallSession.State.Terminated);
                this.mergedCall.removeDelegate(this);
                break;
            default:
                logger.logError(tag, "[onMergedCallEvent] Undefined event: " + event);
                break;
        }
    }

    @Override
    public void onCallEvent(M800MergedCall mergedCall, M800CallEvent event, M800Call call, long status) {
        logger.logDebug(tag, "onCallEvent() : mergedCall ID = ["+ mergedCall.getMergedCallId() + "], event = ["+ event + "], call ID = [" + call.getCallId() + "], status = [" + status + "]");
        // Children are matched by comparing their tag with the engine call id; events for calls
        // not in childSessions stop here.
        InternalCallSession childSession = findChildSession(call.getCallId());
        if (childSession == null) {
            return;
        }

        switch (event) {
            case Added:
                notifyCallAdded(this, childSession);
                // childCallIds holds the tags reported as Added; once its size equals the child
                // count the state becomes Established. Example: with two children, the first Added
                // gives 1 of 2 and no change, the second gives 2 of 2 and Established. The added
                // callback is queued before this state change.
                childCallIds.add(childSession.getTag());
                if (childCallIds.size() == childSessions.size()) {
                    setState(IM800MergedCallSession.State.Established);
                }
                break;
            case Exited:
            case Removed:
                // Exited and Removed both remove the child through the engine; only if that
                // succeeds is its tag forgotten and onSessionRemoved queued.
                boolean success = removeCallSession(childSession);
                if (success) {
                    childCallIds.remove(childSession.getTag());
                    notifyCallRemoved(this, childSession);
                } else {
                    logger.logError(tag, "onCallEvent() : Remove call session from merged call failed !");
                }
                break;
            case Held:
            case Unheld:
                // Recomputed from all children on each Held or Unheld event: Held only when every
                // child is Held or RemoteHeld, otherwise Talking.
                setState(areAllChildrenHeld() ? IM800MergedCallSession.State.Held : IM800MergedCallSession.State.Talking);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MergedCallSessionImpl)) return false;

        MergedCallSessionImpl session = (MergedCallSessionImpl) o;
        // Sessions compare equal by call id alone, matching hashCode.
        return getCallId().equals(session.getCallId());
    }

    @Override
    public int hashCode() {
        return getCallId().hashCode();
    }

    @Override
    public String toString() {
        return "MergedCallSession {" +
                "callId='" + callId + '\'' +
                ", state=" + state +
                ", children" + childSessions +
                '}';
    }

    private InternalCallSession findChildSession(String callId){
        for (InternalCallSession childSession : this.childSessions) {
            // Linear search comparing each child's tag with the given id; returns null when none
            // matches.
            if(childSession.getTag().equals(callId)){
                return childSession;
            }
        }
        return null;
    }

    private boolean areAllChildrenHeld(){
        // Returns true for an empty child set, since no child fails the check.
        for (InternalCallSession child : this.childSessions) {
            if ((child.getState() != IM800CallSession.State.Held) &&
                    (child.getState() != IM800CallSession.State.RemoteHeld)){
                return false;
            }
        }
        return true;
    }
}
