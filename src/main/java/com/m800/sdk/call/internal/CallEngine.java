package com.m800.sdk.call.internal;

import android.os.Bundle;

import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800MergedCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.sdk.call.M800CallConfiguration;
import com.m800.sdk.call.M800CallEngineConfiguration;
import com.m800.sdk.call.M800CallEngineState;
import com.m800.sdk.call.M800CallEngineStateListener;

import java.io.File;
import java.util.Map;

/**
 * Operations on the underlying call engine: configuration, starting and stopping, creating
 * incoming and outgoing calls, rejecting a pushed call while busy, and swapping between single and
 * merged calls.
 */
public interface CallEngine {
    boolean swapToSingleCall(String callId);
    void selectVideoCamera(M800Client.M800VideoCameraSelection selection);
    void setStateListener(M800CallEngineStateListener listener);
    M800MergedCall getMergedCall();
    boolean hasExistingCall();
    M800CallEngineState getState();
    M800IncomingCall createIncomingCall(Bundle bundle);
    void startEngine();
    void setEngineConfiguration(M800CallEngineConfiguration configuration);
    boolean isConfigured();
    void setCallConfiguration(M800CallConfiguration configuration);
    M800OutgoingCall createOutgoingCall(String remoteNumber, String type, String apiKey, Map<String, String> headers, String customUserAgent);
    void setCallCreatedListener(CallEngine.CallCreatedListener listener);
    void notifyNetworkChange();
    void stopEngine();
    boolean swapToMergedCall(long mergedCallId);
    void rejectCallSinceBusy(Bundle bundle);
    File getLogFile();

    interface CallCreatedListener{
        /**
         * Receives the incoming and the outgoing call the engine reconciles (its onCallReconcile
         * event) together with the engine's returning flag.
         */
        void onCallReconcile(M800IncomingCall incomingCall,
                           M800OutgoingCall outgoingCall,
                           boolean returning);

    }
}
