/*
 * Receives client-level events from the native engine as a single shared delegate and passes each
 * one on to every API delegate registered with addDelegate. Delegates are held weakly in a
 * concurrent map keyed by the decimal string of their hash code. As a result, registration does
 * not keep them alive, and the map can change while a callback loop runs. Every callback walks the
 * live delegates and wraps the native client reference with M800ClientImpl.obtainClient. Call
 * references are resolved through CallSession.getCall, and any exception a delegate throws is
 * caught and logged, so the remaining delegates are still notified.
 */
package com.m800.msme.audio;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800ClientDelegate;
import com.m800.msme.jni.MSMECall;
import com.m800.msme.jni.MSMECallRef;
import com.m800.msme.jni.MSMEClient;
import com.m800.msme.jni.MSMEClientDelegate;
import com.m800.msme.jni.MSMEClientRef;
import com.m800.msme.jni.StringMap;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientEventCenter extends MSMEClientDelegate {

    private static final String TAG = "M800ClientEventCenter";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this one object.
     */
    private static ClientEventCenter instance = new ClientEventCenter();

    /**
     * Keys come from hashCode, so two distinct delegates with equal hash codes share a key and the
     * second is refused as a duplicate. Entries whose delegate was collected stay until
     * removeDelegate is called with an object of that hash code.
     */
    private Map<String, WeakReference<M800ClientDelegate>> delegates =
            new ConcurrentHashMap<String, WeakReference<M800ClientDelegate>>();

    public static ClientEventCenter getInstance() {
        return instance;
    }

    private ClientEventCenter() {
    }

    public void addDelegate(M800ClientDelegate clientDelegate) {
        Log.debug(TAG, "addClientDeleate()");
        // The codes are -1 for null, 1 for an already registered key and 0 when added; the code is
        // only logged, never returned.
        int errorCode = 0;
        if (clientDelegate == null) {
            Log.error(TAG, "Error: cannot add null delegate.");
            errorCode = -1;
        } else {
            String key = String.valueOf(clientDelegate.hashCode());
            if (delegates.containsKey(key)) {
                errorCode = 1;
                Log.warn(TAG, "Warning: already had this delegate:"
                        + clientDelegate);
            } else {
                delegates.put(key, new WeakReference<M800ClientDelegate>(
                        clientDelegate));
            }
        }
        Log.debug(TAG, "addClientDelegate()-Exit:" + errorCode);
    }

    public void removeDelegate(M800ClientDelegate clientDelegate) {
        if (clientDelegate == null) {
            Log.warn(TAG, "Warning: cannot remove null delegate");
        } else {
            // Removal matches on the hash-code key alone, so any object with the same hash code
            // removes the entry; an unknown key is ignored.
            String key = String.valueOf(clientDelegate.hashCode());
            delegates.remove(key);
        }
    }

    @Override
    public String uniqueKey() {
        return this.toString();
    }


    @Override
    public void onClientInitialized(MSMEClientRef ref, StringMap extras) {
        Log.debug(TAG, "onClientInitialized");
        for (WeakReference<M800ClientDelegate> delegateRef : delegates
                .values()) {
            // A cleared reference is skipped silently. The native client is locked and wrapped
            // once per live delegate, and the engine's extras are dropped: delegates receive null.
            M800ClientDelegate delegate = delegateRef.get();
            if (delegate != null) {
                M800ClientImpl client = M800ClientImpl
                        .obtainClient(ref.lock());
                try {
                    delegate.onClientInitialized(client, null);
                } catch (Exception e) {
                    Log.error(TAG, "onClientInitialized() - Cannot execute on delegate:" + delegate);
                }
            }
        }
    }

    @Override
    public void onClientReady(MSMEClientRef ref, StringMap extras) {
        Log.debug(TAG, "onClientReady");
        for (WeakReference<M800ClientDelegate> delegateRef : delegates
                .values()) {
            M800ClientDelegate delegate = delegateRef.get();
            if (delegate != null) {
                M800ClientImpl client = M800ClientImpl
                        .obtainClient(ref.lock());
                try {
                    delegate.onClientReady(client, null);
                } catch (Exception e) {
                    Log.error(TAG, "onClientReady() - Cannot execute on delegate:" + delegate);
                }

            }
        }
    }

    @Override
    public void onClientNotReady(MSMEClientRef ref, int reason, StringMap extras) {
        Log.debug(TAG, "onClientNotReady");
        for (WeakReference<M800ClientDelegate> delegateRef : delegates
                .values()) {
            M800ClientDelegate delegate = delegateRef.get();
            if (delegate != null) {
                M800ClientImpl client = M800ClientImpl
                        .obtainClient(ref.lock());
                try {
                    // The engine's reason code is passed through unchanged, while the extras are
                    // again replaced by null.
                    delegate.onClientNotReady(client, reason, null);
                } catch (Exception e) {
                    Log.error(TAG, "onClientNotReady() - Cannot execute on delegate:" + delegate);
                }
            }
        }
    }

    @Override
    public void onClientRegistered(MSMEClientRef ref, StringMap extras) {
        Log.debug(TAG, "onClientRegistered");
        for (WeakReference<M800ClientDelegate> delegateRef : delegates
                .values()) {
            M800ClientDelegate delegate = delegateRef.get();
            if (delegate != null) {
                M800ClientImpl client = M800ClientImpl
                        .obtainClient(ref.lock());
                try {
                    delegate.onClientRegistered(client, null);
                } catch (Exception e) {
                    Log.error(TAG, "onClientRegistered() - Cannot execute on delegate:" + delegate);
                }
            }
        }
    }

    @Override
    public void onIncomingCall(MSMEClientRef ref, MSMECallRef callRef,
                               StringMap headers) {
        Log.debug(TAG, "onIncomingCall");
        for (WeakReference<M800ClientDelegate> delegateRef : delegates
                .values()) {
            M800ClientDelegate delegate = delegateRef.get();
            if (delegate != null) {
                MSMEClient msmeClient = ref.lock();
                // Resolved through getCall, so every delegate normally receives the same cached
                // session for this call.
                MSMECall call = callRef.lock();

                M800ClientImpl client =
                        M800ClientImpl.obtainClient(msmeClient);
                CallSession callSession = CallSession.getCall(call);

                try {
                    // Unlike the status callbacks, this one forwards the headers map as received.
                    delegate.onIncomingCallReceived(client, callSession,
                            headers);
                } catch (Exception e) {
                    Log.error(TAG, "onIncomingCall() - Cannot execute on delegate:" + delegate);
                }
            }
        }
    }

    @Override
    public void onOodResponse(MSMEClientRef ref, long startTime, long endTime,
                              short statusCode, boolean isVideoCall) {
        Log.debug(TAG, "onOodResponse");
        for (WeakReference<M800ClientDelegate> delegateRef : delegates
                .values()) {
            M800ClientDelegate delegate = delegateRef.get();
            if (delegate != null) {
                M800ClientImpl client = M800ClientImpl
                        .obtainClient(ref.lock());
                try {
                    // Start time, end time, status code and video flag are forwarded as received;
                    // this event carries no extras.
                    delegate.onOodResponse(client, startTime, endTime, statusCode, isVideoCall);
                } catch (Exception e) {
                    Log.error(TAG, "onOodResponse() - Cannot execute on delegate:" + delegate);
                }
            }
        }
    }

    @Override
    public void onCallReconcile(MSMEClientRef ref,MSMECallRef envelopingCallId,
                                 MSMECallRef envelopedCallId, boolean isCallReconcile, StringMap extras) {
        Log.debug(TAG, "CallReconcile");
        for (WeakReference<M800ClientDelegate> delegateRef : delegates
                .values()) {
            M800ClientDelegate delegate = delegateRef.get();
            if (delegate != null) {

                MSMEClient msmeClient = ref.lock();
                MSMECall envelopingCallIdCall = envelopingCallId.lock();
                MSMECall envelopedCallIdCall = envelopedCallId.lock();

                M800ClientImpl client = M800ClientImpl
                        .obtainClient(msmeClient);
                // If a lock yields null, getCall falls back to the sole cached session or returns
                // null. Both arguments may therefore be the same session, or null.
                CallSession envelopingCallIdCallSession = CallSession.getCall(envelopingCallIdCall);
                CallSession envelopedCallIdCallSession = CallSession.getCall(envelopedCallIdCall);
                try {
                    // This is the only callback that forwards the engine's extras instead of null.
                    delegate.onCallReconcile(client, envelopingCallIdCallSession, envelopedCallIdCallSession,isCallReconcile,extras);
                } catch (Exception e) {
                    Log.error(TAG, "onCallReconcile() - Cannot execute on delegate:" + delegate);
                }
            }
        }
    }

    @Override
    public boolean isNeedToRemove() {
        // Always false, however many delegates are registered.
        return false;
    }

}
