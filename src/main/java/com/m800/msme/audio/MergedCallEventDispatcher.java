/*
 * Receives merged call events from the native engine as one shared delegate and passes them on to
 * the M800MergedCallDelegate objects registered for that merged call. Each event locks the native
 * merged call reference, finds or creates its MergedCallImpl wrapper, maps the native event type
 * to the public one and calls every delegate stored under the wrapper's merged call id. Delegates
 * are added and removed through MergedCallImpl, keyed first by merged call id and then by the
 * delegate's hash code.
 */
package com.m800.msme.audio;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800MergedCall;
import com.m800.msme.api.M800MergedCallDelegate;
import com.m800.msme.jni.MSMECallRef;
import com.m800.msme.jni.MSMEMergedCallDelegate;
import com.m800.msme.jni.MSMEMergedCallEventType;
import com.m800.msme.jni.MSMEMergedCallRef;
import com.m800.msme.jni.MSMEMergedSingleCallEventType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class MergedCallEventDispatcher extends  MSMEMergedCallDelegate{
    /**
     * Created lazily under the class lock in getInstance, so all merged calls share one
     * dispatcher.
     */
    private static MergedCallEventDispatcher instance = null;
    private final static String TAG = "u";

    // mergedCallId -> Map<String(hashcode), M800MergedCallDelegate>
    private Map<Long, Map<String, M800MergedCallDelegate>> delegatesByCall = new ConcurrentHashMap<Long, Map<String, M800MergedCallDelegate>>();

    public static synchronized MergedCallEventDispatcher getInstance() {
        if (instance == null) {
            instance = new MergedCallEventDispatcher();
        }
        return instance;
    }

    private MergedCallEventDispatcher() {}

    @Override
    public String uniqueKey() {
        // This class does not override toString, so the key is the default Object form of this
        // single instance.
        return toString();
    }

    @Override
    public void onMergedCallEvent(MSMEMergedCallRef arg0,
            MSMEMergedCallEventType eventType, long mergedCallId) {
        Log.debug(TAG, "onMergedCallEvent");
        // If lock() returns null, getCall falls back to the single cached merged call. If that is
        // also null, no delegate is notified.
        MergedCallImpl call = MergedCallImpl.getCall(arg0.lock());
        M800MergedCallDelegate.M800MergedCallEvent event = toMergedCallEvent(eventType);

        // Delegates are found by the wrapper's merged call id, not by the mergedCallId argument;
        // if lock() gave null and the fallback wrapper has id 7, the delegates for 7 get the event
        // with whatever id the engine sent.
        Map<String, M800MergedCallDelegate> delegates = getDelegates(call);
        for (M800MergedCallDelegate delegate : delegates.values()) {
            if (delegate != null) {
                // Each delegate runs in its own try, so one delegate that throws does not stop the
                // rest; the failure is only logged at debug level.
                try {
                    delegate.onMergedCallEvent( call, event, mergedCallId);
                } catch (Exception e) {
                  Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void onCallEvent(MSMEMergedCallRef arg0,
            MSMEMergedSingleCallEventType singleCallEventType,
            MSMECallRef callRef, long mergedCallId) {
        Log.debug(TAG, "onCallEvent");
        // Same merged call lookup as onMergedCallEvent; the single call is wrapped separately by
        // CallSession from its own locked reference.
        MergedCallImpl mergedCall = MergedCallImpl.getCall(arg0.lock());
        M800MergedCallDelegate.M800CallEvent event = toCallEvent(singleCallEventType);

        CallSession call = CallSession.getCall(callRef.lock());

        Map<String, M800MergedCallDelegate> delegates = getDelegates(mergedCall);
        for (M800MergedCallDelegate delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    delegate.onCallEvent( mergedCall, event, call, mergedCallId);
                } catch (Exception e) {
                  Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public boolean isNeedToRemove() {
        return false;
    }
    
    private static M800MergedCallDelegate.M800MergedCallEvent toMergedCallEvent(MSMEMergedCallEventType eventType) {
        // Compares by identity, so a null or unknown native type ends as Undefined with an error
        // log; for example SwapIn maps to SwapIn.
        M800MergedCallDelegate.M800MergedCallEvent event = M800MergedCallDelegate.M800MergedCallEvent.Undefined;
        if (MSMEMergedCallEventType.Started== eventType) {
            event = M800MergedCallDelegate.M800MergedCallEvent.Started;
        } else if (MSMEMergedCallEventType.SwapIn== eventType) {
            event = M800MergedCallDelegate.M800MergedCallEvent.SwapIn;
        } else if (MSMEMergedCallEventType.SwapOut== eventType) {
            event = M800MergedCallDelegate.M800MergedCallEvent.SwapOut;
        } else if (MSMEMergedCallEventType.Ended== eventType) {
            event = M800MergedCallDelegate.M800MergedCallEvent.Ended;
        } else {
            event = M800MergedCallDelegate.M800MergedCallEvent.Undefined;
            Log.error(TAG, "getMergedCallEvent() cannot find mapping state");
        }
        return event;
    }

    private static M800MergedCallDelegate.M800CallEvent toCallEvent(MSMEMergedSingleCallEventType eventType) {
        // Native Hold and Unhold become Held and Unheld; a null or unmatched type maps to
        // Undefined with an error log.
        M800MergedCallDelegate.M800CallEvent event = M800MergedCallDelegate.M800CallEvent.Undefined;
        if (MSMEMergedSingleCallEventType.Added== eventType) {
            event = M800MergedCallDelegate.M800CallEvent.Added;
        } else if (MSMEMergedSingleCallEventType.Exited== eventType) {
            event = M800MergedCallDelegate.M800CallEvent.Exited;
        } else if (MSMEMergedSingleCallEventType.Hold== eventType) {
            event = M800MergedCallDelegate.M800CallEvent.Held;
        } else if (MSMEMergedSingleCallEventType.Unhold== eventType) {
            event = M800MergedCallDelegate.M800CallEvent.Unheld;
        } else {
            event = M800MergedCallDelegate.M800CallEvent.Undefined;
            Log.error(TAG, "getMergedSingleCallEvent() cannot find mapping state");
        }
        return event;
    }
    
    void addCallDelegate(M800MergedCall mergedCall, M800MergedCallDelegate delegate) {
        Log.debug(TAG, "addCallDelegate:" + delegate);
        if (mergedCall == null) {
            Log.error(TAG, "Error: invalid parameter - call session is null.");
            return;
        }

        if (delegate == null) {
            Log.error(TAG, "Error: cannot add null delegate.");
            return;
        }

        long callId = mergedCall.getMergedCallId();
        Log.debug(TAG, "addCallDelegate for call:" + callId);

        Map<String, M800MergedCallDelegate> delegates;
        // The get and put happen under one lock, so two threads adding the first delegate for the
        // same call cannot each create a map and lose one registration.
        synchronized (delegatesByCall) {
            delegates = delegatesByCall.get(callId);
            if (delegates == null) {
                delegates = new ConcurrentHashMap<String, M800MergedCallDelegate>();
                delegatesByCall.put(callId, delegates);
            }
        }

        // Delegates are keyed by their hash code as a string, so adding the same delegate twice is
        // ignored with a warning, and a delegate whose hashCode equals a stored one is refused
        // too.
        String hashCodeStr = String.valueOf(delegate.hashCode());
        if (delegates.containsKey(hashCodeStr)) {
            Log.warn(TAG, "Warning: already had this delegate:" + delegate);
            return;
        }

        delegates.put(hashCodeStr, delegate);

        Log.debug(TAG, "addCallDelegate()-Exit");
    }

    void removeCallDelegate(M800MergedCall mergedCall, M800MergedCallDelegate delegate) {
        Log.debug(TAG, "removeCallDelegate:" + delegate);
        if (mergedCall == null) {
            Log.error(TAG, "Error: invalid parameter - call session is null.");
            return;
        }

        if (delegate == null) {
            Log.warn(TAG, "Warning: cannot remove null delegate");
            return;
        }

        long callId = mergedCall.getMergedCallId();
        Log.debug(TAG, "removeCallDelegate for call:" + callId);

        // Removal only reads the outer map, and an inner map stays in place, empty, after its last
        // delegate is removed.
        Map<String, M800MergedCallDelegate> delegates = delegatesByCall.get(callId);
        if (delegates == null) {
            Log.debug(TAG, "Not contains this delegate.");
            return;
        }

        // Removal is by hash code, so it drops whatever delegate is stored under that code.
        delegates.remove(String.valueOf(delegate.hashCode()));

        Log.debug(TAG, "removeCallDelegate()-Exit");
    }

    /**
     * Always returns a map, empty when the call is null or has no delegates, so the dispatch loops
     * need no null check.
     */
    private Map<String, M800MergedCallDelegate> getDelegates(M800MergedCall call) {
        if (call != null) {
            long callId = call.getMergedCallId();
            Map<String, M800MergedCallDelegate> delegates = delegatesByCall.get(callId);
            // no delegate registered for this call yet
            return delegates != null ? delegates : new HashMap<String, M800MergedCallDelegate>();
        } else {
            Log.error(TAG, "Error: invalid parameter - call is null.");
            return new HashMap<String, M800MergedCallDelegate>();// empty map
        }
    }
}
