/*
 * Drives one M800Client for call signalling and media. Both configurations must be set before
 * startEngine, which creates the client through the provider on first use, starts it with a
 * configuration built from the engine and call settings, and attaches a delegate. The engine state
 * goes from STOPPED to STARTING and then to STARTED, either at once when the client is already
 * usable or later from the delegate's onClientInitialized; onClientNotReady and stopEngine return
 * it to STOPPED. Call operations reach the client only while the state is STARTED and otherwise
 * return null, false or nothing. Every state change is reported to the single state listener.
 */
package com.m800.sdk.call.internal.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800ClientDelegate;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800LogsDestination;
import com.m800.msme.api.M800MergedCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.audio.M800ClientFactory;
import com.m800.msme.jni.StringMap;
import com.m800.sdk.call.M800CallConfiguration;
import com.m800.sdk.call.M800CallEngineConfiguration;
import com.m800.sdk.call.M800CallEngineState;
import com.m800.sdk.call.M800CallEngineStateListener;
import com.m800.sdk.call.internal.CallEngine;
import com.m800.sdk.call.internal.ClientProvider;
import com.m800.sdk.call.internal.logging.AbstractLogger;

import java.io.File;
import java.util.Map;

class CallEngineImpl implements CallEngine {

    private Context context;
    private AbstractLogger logger;
    /**
     * Used only to build the per-call log directory path.
     */
    private String callId;

    private ClientProvider clientFactory;
    private M800Client client;
    /**
     * Relative path fixed at construction. For package com.example.app and callId abc it is
     * M800SDK-log-com.example.app/abc/M800Call with the / separator, and getLogFile resolves it
     * under external storage.
     */
    private final String logDirName;

    private M800CallConfiguration callConfiguration;
    /**
     * Volatile, so a configuration set on one thread is seen by startEngine, isConfigured and
     * createClientConfiguration running on another.
     */
    private volatile M800CallEngineConfiguration engineConfiguration;

    private M800CallEngineStateListener stateListener;

    /**
     * Changed only through setState, which also notifies the listener.
     */
    private M800CallEngineState state = M800CallEngineState.STOPPED;

    /**
     * One instance for the engine's lifetime, so removeDelegate in stopEngine detaches the same
     * object that startEngine attached.
     */
    private ClientDelegate clientDelegate = new ClientDelegate();
    private CallEngine.CallCreatedListener reconcileListener;

    private File certFile;

    /**
     * context and callId must be assigned before getLogDirectory runs, because it reads both.
     */
    CallEngineImpl(Context context, ClientProvider clientFactory, String callId, AbstractLogger logger, File certFile) {
        this.context = context;
        this.logger = logger;
        this.callId = callId;
        this.clientFactory = clientFactory;
        this.logDirName = getLogDirectory();
        this.certFile = certFile;
    }

    @Override
    public void setEngineConfiguration(M800CallEngineConfiguration configuration) {
        engineConfiguration = configuration;
    }

    @Override
    public void setCallConfiguration(M800CallConfiguration configuration) {
        callConfiguration = configuration;
    }

    @Override
    public void startEngine() {
        // Both checks run before any state change, so a start that throws here leaves the state
        // and the listener untouched.
        if (engineConfiguration == null) {
            throw new IllegalStateException("Missing call configuration");
        }

        if (callConfiguration == null) {
            throw new IllegalStateException("Missing call resources");
        }

        // STARTING is reported before the client is created or started.
        setState(M800CallEngineState.STARTING);

        if (client == null) {
            // The client is created once and reused, so isAudioEnabled is read only here; later
            // starts only reconfigure the existing client.
            client = clientFactory.getClient(context, callConfiguration.isAudioEnabled());
        }

        client.start(createClientConfiguration());
        client.addDelegate(clientDelegate);

        // STARTED is set at once only if the client is already Ready, Initialized or Registered.
        // Otherwise the state stays STARTING until the delegate's onClientInitialized.
        if (isClientReady()) {
            setState(M800CallEngineState.STARTED);
        }
    }

    @Override
    public void stopEngine() {
        // Does nothing if startEngine never created a client or the engine is already stopped, so
        // listeners see STOPPED only once.
        if (client == null || state == M800CallEngineState.STOPPED) {
            return;
        }

        // STOPPED is set before client.stop while the delegate is still attached, so an
        // onClientNotReady fired during stop finds the state already STOPPED and notifies nothing.
        // The client object is kept and reused by the next startEngine.
        setState(M800CallEngineState.STOPPED);

        client.stop(true);
        client.removeDelegate(clientDelegate);
    }

    @Override
    public boolean hasExistingCall() {
        // A not-started engine reports no existing call even while a cellular call is in progress.
        // Once started, a non-idle telephony state (ringing or off-hook) or any call held by the
        // client counts.
        if (!isEngineStarted()) {
            return false;
        } else {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            if(telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                return true;
            } else {
                if(client.getCall() == null) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    @Override
    public M800OutgoingCall createOutgoingCall(String remoteId, String localId, String displayName, Map<String, String> headers, String extra) {
        // Returns null while not started, so callers cannot tell that apart from a null returned
        // by the client.
        return !isEngineStarted() ? null : client.createOutgoingCall(remoteId, localId, displayName, headers, extra);
    }

    @Override
    public void rejectCallSinceBusy(Bundle bundle) {
        if (!isEngineStarted()) {
            return;
        }

        client.rejectCallSinceBusy(bundle);
    }

    @Override
    public M800IncomingCall createIncomingCall(Bundle bundle) {
        if (!isEngineStarted()) {
            return null;
        }

        try {
            // A NullPointerException from the client is logged and turned into null, the same
            // result as a not-started engine.
            return client.createIncomingCall(bundle);
        } catch (NullPointerException e) {
            logger.logException("CallEngine", null, e);
            return null;
        }
    }

    @Override
    public void notifyNetworkChange() {
        if (!isEngineStarted()) {
            return;
        }

        client.notifyNetworkChange();
    }

    @Override
    public void selectVideoCamera(M800Client.M800VideoCameraSelection selection) {
        if (!isEngineStarted()) {
            return;
        }

        client.selectCamera(selection);
    }

    @Override
    public boolean isConfigured() {
        // True once an engine configuration has been set, whatever the call configuration or the
        // engine state.
        return engineConfiguration != null;
    }

    @Override
    public M800CallEngineState getState() {
        return state;
    }

    @Override
    public void setStateListener(M800CallEngineStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void setCallCreatedListener(CallEngine.CallCreatedListener listener) {
        reconcileListener = listener;
    }

    @Override
    public File getLogFile() {
        // Builds a new File on each call; the directory exists only if createClientConfiguration
        // created it earlier with logging on.
        return new File(Environment.getExternalStorageDirectory(), logDirName);
    }

    @Override
    public boolean swapToSingleCall(String callId) {
        if (!isEngineStarted()) {
            return false;
        }

        return client.swapToSingleCall(callId);
    }

    @Override
    public boolean swapToMergedCall(long mergedCallId) {
        if (!isEngineStarted()) {
            return false;
        }

        return client.swapToMergedCall(mergedCallId);
    }

    @Override
    public M800MergedCall getMergedCall() {
        if (!isEngineStarted()) {
            return null;
        }

        return client.getMergedCall();
    }

    private String getLogDirectory() {
        return "M800SDK-log-" + context.getPackageName() + File.separator + callId + File.separator + "M800Call";
    }

    /**
     * Ready, Initialized and Registered all count as usable; any other client state leaves the
     * engine in STARTING after startEngine.
     */
    private boolean isClientReady() {
        return client != null && (client.getState() == M800Client.M800ClientState.Ready ||
                client.getState() == M800Client.M800ClientState.Initialized ||
                client.getState() == M800Client.M800ClientState.Registered);
    }

    /**
     * Notifies only on a real change, so STARTED reached from both startEngine and
     * onClientInitialized is reported once. The listener runs synchronously on the calling thread.
     */
    private void setState(M800CallEngineState state) {
        if (this.state != state) {
            this.state = state;
            if (stateListener != null) {
                stateListener.onEngineStateChanged(state);
            }
        }
    }

    /**
     * Gate for every forwarded operation: both a created client and the STARTED state are needed,
     * so calls made while STARTING are refused.
     */
    private boolean isEngineStarted() {
        return client != null && state == M800CallEngineState.STARTED;
    }

    /**
     * Builds a fresh configuration on every start and returns null if the factory gives none. An
     * allocation whose resource cannot be created is skipped with a warning, and the remaining
     * allocations are still applied.
     */
    private M800ClientConfiguration createClientConfiguration() {
        // A fresh client configuration object comes from the provider on each start.
        M800ClientConfiguration config = clientFactory.getClientConfiguration();
        if (config == null) {
            logger.logError("CallEngine", "M800Factory.createConfiguration failed!");
            return null;
        }

        // Each allocation becomes its own resource passed to setResource in list order; an empty
        // list sets no resources.
        for (M800CallEngineConfiguration.Allocation allocation : engineConfiguration.getAllocations()) {
            M800ClientConfiguration.M800ClientResource resource = M800ClientFactory.createResource();
            if (resource == null) {
                logger.logWarn("CallEngine", "M800Factory.createResource failed!");
                continue;
            }

            resource.setHost(allocation.getHost());
            resource.setPort(allocation.getPort());
            resource.setProtocol(allocation.getProtocol());
            resource.setType(allocation.getType());
            resource.setPriority(allocation.getPriority());

            config.setResource(resource);

            logger.logDebug("CallEngine", "Host:" + resource.getHost());
            logger.logDebug("CallEngine", "port:" + resource.getPort());
            logger.logDebug("CallEngine", "protocol:" + resource.getProtocol());
            logger.logDebug("CallEngine", "type:" + resource.getType());
            logger.logDebug("CallEngine", "priority:" + resource.getPriority());
        }

        config.setCarrier(engineConfiguration.getCarrier());
        config.setUsername(engineConfiguration.getUsername());
        config.setPassword(engineConfiguration.getPassword());
        config.setSSOToken(engineConfiguration.getSsoToken());
        config.setSupportSSOToken(true);

        config.setApplicationId(engineConfiguration.getApplicationId());
        config.setDeviceId(engineConfiguration.getDeviceId());

        // Three outcomes: logging off disables engine logs; a usable directory gives stdout plus
        // file logs at its absolute path; otherwise logs go to stdout only.
        if (logger.isLoggable()) {
            String logDir = logDirName;
            File logFile = getLogFile();
            /*
             * Make sure that log directory exists and accessible
             */
            if (!(logFile.exists() && logFile.isDirectory()) && !logFile.mkdirs()) {
                config.setLogsDestination(M800LogsDestination.LOGS_STDOUT);
            } else {
                String logPath = logFile.getAbsolutePath();

                logger.logDebug("CallEngine", "M800Call log path: " + logPath);

                config.setLogPath(logPath);
                config.setLogsDestination(M800LogsDestination.LOGS_STDOUT_AND_FILE);
            }
        } else {
            config.setLogsDestination(M800LogsDestination.LOGS_DISABLE);
        }

        config.setSupportCallingWithoutRegistration(true);
        config.setSupportSessionTimer(true);
        config.setDebugMode(true);

        config.setSupportSendDTMFWithSIPInfo(false);

        // Fixed limits: two call sessions, one merged session, and two calls per merged session,
        // the same pair size that CallSessionRegistry.mergeCalls combines.
        config.setMaxCallSessions(2L);
        config.setMaxMergedCallSessions(1L);

        config.setMaxCallPerMergedSession(2L);
        config.setSupportAutoRejectIncomingPushCallSinceBusy(true);

        config.setTargetServerToMSS(true);

        // The CA certificate path is set only for an existing regular file; otherwise the client's
        // own setting stays.
        if (certFile != null && certFile.exists() && certFile.isFile()) {
            config.setCaCertPath(certFile.getAbsolutePath());
        }

        // The hold tone follows the same rule: only an existing regular file is passed on.
        File holdToneFile = callConfiguration.getHoldToneFile();
        if (holdToneFile != null && holdToneFile.exists() && holdToneFile.isFile()) {
            config.setHoldTone(holdToneFile.getAbsolutePath());
        }

        // Ringback playback in the engine is switched on only together with this path, so a
        // missing or non-file path leaves both untouched.
        File ringbackToneFile = callConfiguration.getRingbackToneFile();
        if (ringbackToneFile != null && ringbackToneFile.exists() && ringbackToneFile.isFile()) {
            config.setRingBack(ringbackToneFile.getAbsolutePath());
            config.setSupportPlayRingbackToneInEngine(true);
        }

        config.setSupportCallReconnection(true);

        config.setCallReconnectionPacketLossThresholdInMs(1000);
        config.setCallReconnectionMaxRetries(1);
        config.setCallReconnectionTimeoutInSec(10);

        config.setSupportCallReconciliation(true);
        config.setSupportCallFailover(true);

        config.setCallFailoverTimeoutInMs(10000);
        config.setCallHeartbeatPeriod(20000L);

        // These two per-call options are read on every start, unlike isAudioEnabled, which only
        // affects client creation.
        config.setSupportAutoReconfiguration(callConfiguration.isAutoReconfigurationEnabled());

        config.setSupportVideoCall(callConfiguration.isVideoEnabled());

        // The packet loss threshold, ICE flag, ICE settings and codec string come from the engine
        // configuration and are logged at info level before being applied.
        int packetLoss = engineConfiguration.getPacketLossThreshold();
        boolean iceEnabled = engineConfiguration.isIceEnabled();
        String iceSetting = engineConfiguration.getIceSettings();
        String audioProcessingFeatures = engineConfiguration.getCodecSettings();
        logger.logInfo("CallEngine", "packetLoss: " + packetLoss);
        logger.logInfo("CallEngine", "iceDisabled: " + iceEnabled);
        logger.logInfo("CallEngine", "iceSetting: " + iceSetting);
        logger.logInfo("CallEngine", "audioProcessingFeatures: " + audioProcessingFeatures);

        config.setPacketLossThreshold(packetLoss);
        config.setEnabledICE(iceEnabled);

        // ICE settings are passed only when ICE is on and the string is neither null nor empty.
        if (iceEnabled && !TextUtils.isEmpty(iceSetting)) {
            config.setIceSettings(iceSetting);
        }

        config.setAudioProcessingFeatures(audioProcessingFeatures);

        // Media security is always turned on; only the SRTP mode and whether it may fall back to
        // insecure media come from the engine configuration.
        config.setMediaSecurity(true, engineConfiguration.getSrtpMode());

        config.setSupportMediaSecurityFallbackToInsecure(engineConfiguration.isRtpFallbackEnabled());
        return config;
    }

    /**
     * onClientInitialized moves the engine to STARTED. onClientNotReady moves it to STOPPED
     * whatever the code. The other callbacks only log, except onCallReconcile, which is passed to
     * the listener when one is set and dropped otherwise.
     */
    private class ClientDelegate implements M800ClientDelegate {

        @Override
        public void onClientInitialized(M800Client client, Bundle bundle) {
            logger.logDebug("CallEngine", "onClientInitialized");
            setState(M800CallEngineState.STARTED);
        }

        @Override
        public void onClientReady(M800Client client, Bundle bundle) {
            logger.logDebug("CallEngine", "onClientReady");
        }

        @Override
        public void onClientNotReady(M800Client client, int code, Bundle bundle) {
            logger.logDebug("CallEngine", "onClientNotReady");
            // No client.stop is issued here, and since the state is then STOPPED, a later
            // stopEngine returns early without stopping or detaching the client.
            setState(M800CallEngineState.STOPPED);
        }

        @Override
        public void onClientRegistered(M800Client client, Bundle bundle) {
            logger.logDebug("CallEngine", "onClientRegistered");

        }

        @Override
        public void onIncomingCallReceived(M800Client client, M800IncomingCall m800IncomingCall, StringMap stringMap) {
            logger.logDebug("CallEngine", "onIncomingCall");
        }

        @Override
        public void onOodResponse(M800Client client, long firstValue, long secondValue, short statusCode, boolean flag) {
            logger.logDebug("CallEngine", "onOodResponse");
        }

        @Override
        public void onCallReconcile(M800Client m800Client, M800IncomingCall m800IncomingCall, M800OutgoingCall m800OutgoingCall, boolean flag, StringMap stringMap) {
            logger.logDebug("CallEngine", "onCallReconcile");
            if(reconcileListener != null) {
                // The reconcile flag is passed through unchanged; the StringMap is not forwarded.
                reconcileListener.onCallReconcile(m800IncomingCall, m800OutgoingCall, flag);
            }
        }
    }
}
