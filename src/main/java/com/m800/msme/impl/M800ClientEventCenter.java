/*
 * Singleton bridge that receives native client callbacks and fans them out to registered public
 * client delegates. Each callback locks the native client reference, and for incoming calls also
 * the call reference. The results are wrapped through M800ClientImpl.getInstance and
 * M800CallImpl.getCall before each delegate is invoked. Delegates are held weakly, so a collected
 * one is skipped, and an exception from one delegate is logged without stopping the rest. Only
 * onIncomingCall passes its native info map on; the other callbacks pass null.
 */
package com.m800.msme.impl;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientDelegate;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.jni.MSMECall;
import com.m800.msme.jni.MSMECallRef;
import com.m800.msme.jni.MSMEClient;
import com.m800.msme.jni.MSMEClientDelegate;
import com.m800.msme.jni.MSMEClientRef;
import com.m800.msme.jni.StringMap;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class M800ClientEventCenter extends MSMEClientDelegate {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking or null check.
     */
    private static M800ClientEventCenter ourInstance = new M800ClientEventCenter();

    public static M800ClientEventCenter getInstance() {
        return ourInstance;
    }

    private M800ClientEventCenter() {
    }

    /**
     * Keyed by the delegate's hashCode, so a different delegate with an equal hash is rejected as
     * a duplicate. Only removeClientDelegate drops an entry; collected delegates are skipped. The
     * concurrent map lets callbacks iterate while delegates are added.
     */
    private Map<String,WeakReference<M800ClientDelegate>> _clientDelegates = new ConcurrentHashMap<>();

    /**
     * Computes an outcome code only for the exit log: -1 for null, 1 for an already-present key, 0
     * when added. The caller receives nothing back.
     */
    public void addClientDelegate(M800ClientDelegate delegate) {
        Log.d("M800ClientEventCenter", "addClientDeleate()");
        int ret = 0;
        if (delegate == null) {
            Log.e("M800ClientEventCenter", "Error: cannot add null delegate.");
            ret = -1;
        } else {
            String key = String.valueOf(delegate.hashCode());
            if (_clientDelegates.containsKey(key)) {
                Log.w("M800ClientEventCenter", "Warning: already had this delegate:" + delegate);
                ret = 1;
            } else {
                _clientDelegates.put(key, new WeakReference<>(delegate));
            }
        }
        Log.d("M800ClientEventCenter", "addClientDelegate()-Exit:"+ret);
    }

    public void removeClientDelegate(M800ClientDelegate delegate) {
        if (delegate == null) {
            Log.w("M800ClientEventCenter", "Warning: cannot remove null delegate");
        } else {
            // Removes by hash key, so it also drops a different delegate that happens to share
            // that hash.
            _clientDelegates.remove(String.valueOf(delegate.hashCode()));
        }
    }

    @Override
    public boolean isNeedToRemove() {
        return false;
    }

    @Override
    public String uniqueKey() {
        return toString();
    }

    @Override
    public void onClientInitialized(MSMEClientRef clientRef, StringMap info) {
        Log.d("M800ClientEventCenter", "onClientInitialized");
        for (WeakReference<M800ClientDelegate> ref : _clientDelegates.values()) {
            M800ClientDelegate delegate = ref.get();
            if (null != delegate) {
                // The client reference is locked and wrapped once per live delegate inside the
                // loop; when no delegate is alive it is never locked.
                MSMEClient client = clientRef.lock();
                M800Client mc = M800ClientImpl.getInstance(client);
                try {
                    // The native info map is not forwarded; delegates receive null.
                    delegate.onClientInitialized(mc, null);
                } catch (Exception e) {
                    Log.e("M800ClientEventCenter", "onClientInitialized() - Cannot execute on delegate:"+delegate);
                }
            }
        }
    }

    @Override
    public void onClientReady(MSMEClientRef clientRef, StringMap info) {
        Log.d("M800ClientEventCenter", "onClientReady");
        for (WeakReference<M800ClientDelegate> ref : _clientDelegates.values()) {
            M800ClientDelegate delegate = ref.get();
            if (null != delegate) {
                MSMEClient client = clientRef.lock();
                M800Client mc = M800ClientImpl.getInstance(client);
                try {
                    delegate.onClientReady(mc, null);
                } catch (Exception e) {
                    Log.e("M800ClientEventCenter", "onClientReady() - Cannot execute on delegate:"+delegate);
                }
            }
        }
    }

    @Override
    public void onClientNotReady(MSMEClientRef clientRef, int reason, StringMap info) {
        Log.d("M800ClientEventCenter", "onClientNotReady");
        for (WeakReference<M800ClientDelegate> ref : _clientDelegates.values()) {
            M800ClientDelegate delegate = ref.get();
            if (null != delegate) {
                MSMEClient client = clientRef.lock();
                M800Client mc = M800ClientImpl.getInstance(client);
                try {
                    // The reason code is passed through unchanged, while the info map is again
                    // replaced by null.
                    delegate.onClientNotReady(mc, reason, null);
                } catch (Exception e) {
                    Log.e("M800ClientEventCenter", "onClientNotReady() - Cannot execute on delegate:"+delegate);
                }
            }
        }
    }

    @Override
    public void onClientRegistered(MSMEClientRef clientRef, StringMap info) {
        Log.d("M800ClientEventCenter", "onClientRegistered");
        for (WeakReference<M800ClientDelegate> ref : _clientDelegates.values()) {
            M800ClientDelegate delegate = ref.get();
            if (null != delegate) {
                MSMEClient client = clientRef.lock();
                M800Client mc = M800ClientImpl.getInstance(client);
                try {
                    delegate.onClientRegistered(mc, null);
                } catch (Exception e) {
                    Log.e("M800ClientEventCenter", "onClientRegistered() - Cannot execute on delegate:"+delegate);
                }
            }
        }
    }

    @Override
    public void onIncomingCall(MSMEClientRef clientRef, MSMECallRef callRef, StringMap callerInfo) {
        Log.d("M800ClientEventCenter", "onIncomingCall");
        for (WeakReference<M800ClientDelegate> ref : _clientDelegates.values()) {
            M800ClientDelegate delegate = ref.get();
            if (null != delegate) {
                MSMEClient client = clientRef.lock();
                MSMECall call = callRef.lock();
                M800Client mc = M800ClientImpl.getInstance(client);
                // The first event for a call id makes getCall create and cache the wrapper, which
                // also registers the call event center on that native call.
                M800IncomingCall m800Call = M800CallImpl.getCall(call);
                try {
                    // Unlike the other callbacks, the native callerInfo map is forwarded as
                    // received.
                    delegate.onIncomingCallReceived(mc, m800Call, callerInfo);
                } catch (Exception e) {
                    Log.e("M800ClientEventCenter", "onIncomingCall() - Cannot execute on delegate:"+delegate);
                }
            }
        }
    }
}
