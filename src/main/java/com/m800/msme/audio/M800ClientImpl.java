/*
 * Adapts the native client to the M800Client interface and keeps one shared wrapper per process.
 * obtainClient caches the first wrapper under a fixed key and registers the client event center as
 * that native client's delegate. Every later call returns the cached wrapper, even when a
 * different native client is passed in. Calls, push notifications, camera selection and call
 * swapping go to the native client after a null check, and native calls and merged calls are
 * wrapped through CallSession and MergedCallImpl. Client delegates are held by the shared
 * ClientEventCenter, not by this instance, and with no native client most methods log an error and
 * return a default.
 */
package com.m800.msme.audio;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallNotification;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800ClientDelegate;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800MergedCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.jni.MSMECall;
import com.m800.msme.jni.MSMEClient;
import com.m800.msme.jni.MSMEClientConfiguration;
import com.m800.msme.jni.MSMEClientState;
import com.m800.msme.jni.MSMEVideoCameraSelection;
import com.m800.msme.jni.StringMap;

import java.util.HashMap;
import java.util.Map;

public class M800ClientImpl implements M800Client {

    /**
     * obtainClient stores entries under one fixed key only, so this map holds at most one wrapper.
     */
    private static Map<String, M800ClientImpl> instances = new HashMap<String, M800ClientImpl>();
    private final MSMEClient client;
    /**
     * Set by createClientWithContext, which also overwrites the context of a wrapper that is
     * already cached; null for a wrapper built any other way until then.
     */
    private Context context;

    private void setContext(Context arg0) {
        context = arg0;
    }

    public Context getContext() {
        return context;
    }

    protected static M800ClientImpl createClientWithContext(Context arg0) {
        // A new native client is made on every call, but once a wrapper is cached obtainClient
        // returns it and ignores the new native client; only the context is updated.
        M800ClientImpl m800Client = obtainClient(MSMEClient.createClient());
        m800Client.setContext(arg0);
        return m800Client;        
    }
    
    protected static M800ClientImpl createDefaultClient() {
        return obtainClient(MSMEClient.createClient());
    }

    /**
     * Returns the cached wrapper whenever one exists, whatever client is passed; otherwise it
     * wraps this client, registers the event center as its delegate and caches the wrapper.
     */
    protected static M800ClientImpl obtainClient(MSMEClient client) {
        M800ClientImpl m800Client = instances.get("MSMEClient-Singleton");
        if (m800Client == null) {
            m800Client = new M800ClientImpl(client);
            // This runs only when the wrapper is first created, so the event center is registered
            // once on the cached native client.
            client.addClientDelegate(ClientEventCenter.getInstance());

            instances.put("MSMEClient-Singleton", m800Client);
        }
        return m800Client;
    }
    
    public M800ClientImpl(MSMEClient newClient) {
        client = newClient;
        Log.debug("M800Client", "Create client with c++ object:" + client);
        // getMediaEngineName returns an empty string for a null client, so this logging does not
        // throw before the null check below.
        Log.debug("M800Client", "Using media engine:" + getMediaEngineName());

        // Client features are attached only when there is a native client.
        if (client != null) {
            client.setClientFeature(ClientFeature.getInstance());
        }
    }

    @Override
    public M800ClientState getState() {
        if (client == null) {
            Log.error("M800Client", "getState()-Exit(), NO JNI CLIENT");
            return M800ClientState.Stopped;
        }
        MSMEClientState _state = client.clientState();

        // Starts at Stopped, so a native state matching no branch is reported as Stopped after the
        // error log; Finialized also maps to Stopped.
        M800ClientState state = M800ClientState.Stopped;
        // States are compared by their numeric values, one branch each; for example a native Ready
        // maps to M800ClientState.Ready.
        if (_state.swigValue() == MSMEClientState.Finialized.swigValue()) {
            state = M800ClientState.Stopped;
        } else if (_state.swigValue() == MSMEClientState.Initializing.swigValue()) {
            state = M800ClientState.Initializing;
        } else if (_state.swigValue() == MSMEClientState.Initialized.swigValue()) {
            state = M800ClientState.Initialized;
        } else if (_state.swigValue() == MSMEClientState.Configurating.swigValue()) {
            state = M800ClientState.Configurating;
        } else if (_state.swigValue() == MSMEClientState.Ready.swigValue()) {
            state = M800ClientState.Ready;
        } else if (_state.swigValue() == MSMEClientState.Registered.swigValue()) {
            state = M800ClientState.Registered;
        } else {
            Log.error("M800Client", "NOT APPLICABLE");
        }

        return state;
    }

    @Override
    public void start(M800ClientConfiguration config) {
        if (client == null) {
            Log.error("M800Client", "start()-Exit(), NO JNI CLIENT");
            return;
        }
        // The configuration must be a ClientConfigurationImpl, as createConfiguration returns; any
        // other M800ClientConfiguration fails this cast with a ClassCastException.
        MSMEClientConfiguration jniConfig = ((ClientConfigurationImpl) config).getConfiguration();
        // ICE is switched on in the caller's configuration before every start, whatever it held
        // before.
        jniConfig.setEnabledICE(true);
        client.start(jniConfig);
    }

    @Override
    public void stop(boolean stopAll) {
        if (client == null) {
            Log.error("M800Client", "stop()-Exit(), NO JNI CLIENT");
            return;
        }
        client.stop(stopAll);
    }

    @Override
    public void addDelegate(M800ClientDelegate delegate) {
        Log.debug("M800Client", "addClientDelegate:" + delegate);
        // Delegates go to the shared event center, so they receive events for the one cached
        // native client whichever wrapper reference the caller holds.
        ClientEventCenter.getInstance().addDelegate(delegate);
    }

    @Override
    public void removeDelegate(M800ClientDelegate delegate) {
        Log.debug("M800Client", "removeClientDelegate" + delegate);
        ClientEventCenter.getInstance().removeDelegate(delegate);
    }

    @Override
    public M800OutgoingCall createOutgoingCall(String localRefId,
            String destination, String destinationId,
            Map<String, String> config, String extraInfo) {

        // The config entries are copied key by key into a native string map; a null config sends
        // an empty map.
        StringMap configMap = new StringMap();
        if (config != null) {
            for (String key : config.keySet()) {
                configMap.set(key, config.get(key));
                Log.debug("M800Client", "CreateCall key:" + key + " value:"
                        + config.get(key));
            }
        }

        MSMECall outgoingcallRef = null;
        if (client != null) {
            // An empty or null destinationId blanks the destination, and a null destination
            // becomes empty, so the native call never gets a null destination; for example
            // destination "x" with destinationId "" is sent as "".
            if (TextUtils.isEmpty(destinationId)) {
                destination = "";
            }
            if (destination == null) {
                destination = "";
            }
            outgoingcallRef = client.createCall(localRefId, destination, destinationId, configMap, extraInfo, false);
        } else {
            Log.error("M800Client", "createCall()-Exit(), NO JNI CLIENT");
            return null;
        }

        M800OutgoingCall callSession = outgoingcallRef != null ? CallSession
                .getCall(outgoingcallRef) : null;
        return callSession;
    }
    
    @Override
    public M800Call getCall() {
        // No native call is given, so which call comes back depends on how CallSession.getCall
        // handles null.
        M800Call call = CallSession.getCall((MSMECall) null);
        return call;
    }
    
    @Override
    public M800IncomingCall createIncomingCall(Bundle pushInfo) {
        Log.debug("M800Client", "catchRemoteNotification()");
        if (pushInfo == null) {
            Log.error("M800Client", "catchRemoteNotification()-Exit(-1) push info is null.");
            return null;
        }
        if (client == null) {
          Log.error("M800Client", "catchRemoteNotification()-Exit(-2), NO JNI CLIENT");
          return null;
        }
        
        // Only a missed call or incoming call notification goes on; any other bundle returns null.
        if (!M800CallNotification.isMissedCall(pushInfo)
                && !M800CallNotification.isIncomingCall(pushInfo)) {
            Log.error("M800Client", "catchRemoteNotification()-Exit(-3), Neither incoming call nor missed call notification");
            return null;
        }

        Log.debug("M800Client", "catchRemoteNotification()-pushInfo:"+pushInfo);

        // The whole bundle is converted first, then short keys are added beside the originals:
        // type as t, and caller as f with callId as c when a caller is present.
        StringMap pushInfoMap = Converters.fromBundle(pushInfo);
        pushInfoMap.set("t",  pushInfo.getString("type"));
        if (pushInfo.containsKey("caller")) {
            pushInfoMap.set("f", pushInfo.getString("caller"));
            // callId is copied only together with caller, so a bundle that has callId but no
            // caller gets no c key.
            pushInfoMap.set("c", pushInfo.getString("callId"));
        }
        if (pushInfo.containsKey("m")) {
          pushInfoMap.set("media", pushInfo.getString("m"));
        }

        MSMECall call = null;
        // Exceptions from the native call are logged and swallowed; both a failure and a null
        // native call end in the null return below.
        try {
            call = client.catchRemoteNotification(pushInfoMap);
            if (call != null) {
              M800IncomingCall session = CallSession.getCall(call);
              Log.debug("M800Client", "catchRemoteNotification()-Exit(0)");
              return session;
            }
        } catch (Exception e) {
            Log.warn("M800Client", "CatchRemoteNotification() throw a exception:", e);
        }
        return null;
    }
    
    @Override
    public void rejectCallSinceBusy(Bundle pushInfo) {
        Log.debug("M800Client", "rejectCallSinceBusyWithRemoteNotification()");
        if (pushInfo == null) {
            Log.error("M800Client", "rejectCallSinceBusyWithRemoteNotification()-Exit() push info is null.");
            return;
        }
        if (client == null) {
          Log.error("M800Client", "rejectCallSinceBusyWithRemoteNotification()-Exit(), NO JNI CLIENT");
          return;
        }

        Log.debug("M800Client", "rejectCallSinceBusyWithRemoteNotification()-pushInfo:"+pushInfo);

        // Builds the same t, f and c keys as createIncomingCall, but no media key.
        StringMap pushInfoMap = Converters.fromBundle(pushInfo);
        pushInfoMap.set("t", pushInfo.getString("type"));
        if (pushInfo.containsKey("caller")) {
            pushInfoMap.set("f", pushInfo.getString("caller"));
            pushInfoMap.set("c", pushInfo.getString("callId"));
        }
        
        // A failure is only logged; the caller gets no signal that the rejection did not go
        // through.
        try {
            client.rejectCallSinceBusyWithRemoteNotification(pushInfoMap);
        } catch (Exception e) {
            Log.warn("M800Client", "rejectCallSinceBusyWithRemoteNotification() throw a exception:", e);
        }
    }

    public String getMediaEngineName() {
        if (client == null) {
            Log.error("M800Client", "getMediaEngineName()-Exit(), NO JNI CLIENT");
            return "";
        }
        // The constructor calls this for its log line before client features are set.
        return client.getMediaEngineName();
    }

    @Override
    public void notifyNetworkChange() {
        if (client == null) {
            Log.error("M800Client", "notifyNetworkChange()-Exit(), NO JNI CLIENT");
            return;
        }
        client.notifyNetworkChange();
    }

    /**
     * True whenever the engine reports any call at all.
     */
    @Override
    public boolean hasCalls() {
        if (client == null) {
            Log.error("M800Client", "hasCallActiveExcept()-Exit(), NO JNI CLIENT");
            return false;
        }
        return client.getNumOfCalls() > 0;
    }

    @Override
    public boolean hasCallActiveExcept(String callId) {
        if (client == null) {
            Log.error("M800Client", "hasCallActiveExcept()-Exit(), NO JNI CLIENT");
            return false;
        }
        return client.hasCallActiveExcept(callId);
    }
    
    @Override
    public void selectCamera(M800VideoCameraSelection cameraselection) {
        if (client == null) {
          Log.error("M800Client", "selectVideoCamera()-Exit(), NO JNI CLIENT");
          return;
        }
      
        // Defaults to unspecified, so any selection other than front or back reaches the engine as
        // unspecified; a null selection throws NullPointerException at the switch.
        MSMEVideoCameraSelection camera = MSMEVideoCameraSelection.eMSME_VC_UNSPECIFIED;
        switch (cameraselection) {
            case M800_VIDEO_CAMERA_FRONT:
                camera = MSMEVideoCameraSelection.eMSME_VC_FRONT;
                break;
            case M800_VIDEO_CAMERA_BACK:
                camera = MSMEVideoCameraSelection.eMSME_VC_BACK;
                break;
            default:
                break;
        }
        client.selectVideoCamera(camera);
    }
    
    /**
     * A null native merged call makes getCall return the single cached merged call, or null if
     * zero or several are cached.
     */
    @Override
    public M800MergedCall getMergedCall() {
        if (client == null) {
          Log.error("M800Client", "getMergedCall()-Exit(), NO JNI CLIENT");
          return null;
        }

        // MergedCallImpl wraps and caches the native merged call, registering the event dispatcher
        // on it the first time its id is seen.
        return MergedCallImpl.getCall(client.getMergedCall());
    }
    
    /**
     * Both this and swapToMergedCall ask the native client to swap to a call, one by callee id and
     * one by merged call id. The boolean is the native result.
     */
    @Override
    public boolean swapToSingleCall(String calleeId) {
        if (client == null) {
          Log.error("M800Client", "swapToSingleCall()-Exit(), NO JNI CLIENT");
          return false;
        }
      
        return client.SwapToThisCall(calleeId);
    }
    
    @Override
    public boolean swapToMergedCall(long mergedcallId){
        if (client == null) {
          Log.error("M800Client", "swapToMergedCall()-Exit(), NO JNI CLIENT");
          return false;
        }
      
        return client.SwapToThisCall(mergedcallId);
    }
    
}
