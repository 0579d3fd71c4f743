/*
 * Coordinates the call engine, push notifications, call sessions and the app's call listeners for
 * one SDK instance. create builds the collaborators and calls initialize, which registers engine,
 * SDK, phone-state and push callbacks. From then on, SDK account events drive startEngine,
 * stopEngine and restart. Outgoing requests and push bundles pass configuration, occupancy and
 * permission checks, then run at once if the engine is STARTED or wait in pendingRunnable until it
 * is; they then build, cache and register an InternalCallSession. Outcomes reach listeners on the
 * executor in descending priority order, while sessionCache, missedCallTimestamps and
 * reconciledPushCallId carry state between successive pushes.
 */
package com.m800.sdk.call.internal.core;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.audio.M800ClientFactory;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800SDK;
import com.m800.sdk.call.IM800AudioController;
import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800MergedCallSession;
import com.m800.sdk.call.M800CallConfiguration;
import com.m800.sdk.call.M800CallEngineConfiguration;
import com.m800.sdk.call.M800CallEngineState;
import com.m800.sdk.call.M800CallEngineStateListener;
import com.m800.sdk.call.M800CallListener;
import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.call.M800IncomingCallCustomHeadersAdapter;
import com.m800.sdk.call.M800LoadCallSDKConfiguration;
import com.m800.sdk.call.M800PendingCallInfo;
import com.m800.sdk.call.internal.CallEngine;
import com.m800.sdk.call.internal.CallEngineUser;
import com.m800.sdk.call.internal.CallEnvironment;
import com.m800.sdk.call.internal.CallBundleReader;
import com.m800.sdk.call.internal.CallSessionCache;
import com.m800.sdk.call.internal.CallSessionStateManager;
import com.m800.sdk.call.internal.ClientProvider;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.call.internal.InternalMergedCallSession;
import com.m800.sdk.call.internal.M800SDKCallInternal;
import com.m800.sdk.call.internal.history.CallHistoryLogger;
import com.m800.sdk.call.internal.logging.AbstractLogger;
import com.m800.sdk.call.internal.media.AudioControllerImpl;
import com.m800.sdk.call.internal.media.AudioDelegateImpl;
import com.m800.sdk.call.internal.media.CallVideoControllerImpl;
import com.m800.sdk.call.internal.media.MediaControllerFactory;
import com.m800.sdk.call.internal.media.SharedSurfaceProvider;
import com.m800.sdk.call.internal.media.SurfaceViewProvider;
import com.m800.sdk.call.internal.media.VideoController;
import com.m800.sdk.call.internal.util.AlertController;
import com.m800.sdk.call.internal.util.MainThreadExecutor;
import com.m800.sdk.call.internal.util.Preconditions;
import com.m800.sdk.common.M800Allocation;
import com.m800.sdk.common.M800ProvisionInformation;
import com.m800.sdk.common.M800SDKInternal;
import com.m800.sdk.common.M800SDKInternalAccessor;
import com.m800.sdk.common.M800SDKInternalListener;
import com.m800.sdk.notification.M800PushNotification;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as the internal call-manager entry point, as the session-state manager other internal
 * code uses to build sessions, and as the audio delegate's listener for headset changes.
 */
public class CallManagerImpl implements CallSessionStateManager, M800SDKCallInternal,
                                        AudioDelegateImpl.AudioListener {

    /**
     * Turns an invite push into a ringing incoming session. Each early return below happens before
     * cacheCallSession, so a rejected invite leaves no new session cached.
     */
    private class IncomingPushHandler extends PushHandler {
        @Override
        void handleCall(final String pushCallId, final String remoteUserName, final Bundle extras, final Map<String, String> customHeaders) {
            // A busy cellular line makes the engine reject the pushed call before reporting 100.
            // An occupied microphone reports 106 without touching the engine.
            if (deviceStateChecker.isCellularActive(context)) {
                logger.logWarn(TAG, "<handlePushNotification> Reject call since TelephonyManager is busy");
                callEngine.rejectCallSinceBusy(extras);
                notifyError(100, "<handlePushNotification> Reject call since TelephonyManager is busy", remoteUserName, IM800CallControl.Direction.Incoming);
                return;
            }
            if (deviceStateChecker.isMicrophoneOccupied(context)) {
                notifyError(106, "The mediarecorder has been occupied", remoteUserName, IM800CallControl.Direction.Incoming);
                return;
            }
            // A session already cached under this push id means the same invite has been seen
            // before.
            InternalCallSession call = sessionCache.getSession(pushCallId);

            if (call != null) {
                // diff is measured from the cached session's start time. A session that started
                // two hours ago gives 7,200,000 ms, which is under DateUtils.DAY_IN_MILLIS
                // (86,400,000), so the push is dropped. Math.abs makes a start time in the future
                // count as recent too.
                long diff = System.currentTimeMillis() - call.getStartTime().getTime();
                if (Math.abs(diff) < DateUtils.DAY_IN_MILLIS) {
                    logger.logWarn(TAG, "<handlePushNotification> Received duplicate push, call is already handled");
                    return;
                } else {
                    // An entry a day old or more counts as stale: it is removed and the invite is
                    // handled as a new call.
                    removeSession(pushCallId);
                }
            } else if (pushCallId != null && missedCallTimestamps.containsKey(pushCallId)) {
                // The stored value is the time a cancel push arrived before any session existed.
                // The entry is consumed here either way, so only the first invite after a cancel
                // can be dropped. Example: a cancel at t and an invite at t + 30,000 ms gives
                // 30,000 < 60,000, so the invite is ignored; at t + 90,000 ms it proceeds.
                long difference = (missedCallTimestamps.get(pushCallId));
                missedCallTimestamps.remove(pushCallId);
                if ((System.currentTimeMillis() - difference) < 60000) {
                    return;
                }
            }

            // The engine decides whether an incoming call can be created from the bundle. A null
            // result is examined below and is not treated as a crash.
            M800IncomingCall inboundCall = callEngine.createIncomingCall(extras);
            // A cached session for this id flagged by isReconciled ends handling here, before
            // headers, ringing or listeners are touched.
            InternalCallSession tempCall = sessionCache.getSession(pushCallId);
            if ((tempCall != null) && tempCall.isReconciled()){
                logger.logDebug(TAG,"mReconcileCallId:" + tempCall.getCallId());
                return;
            }

            // With no engine call, nothing is reported when the invite matches the outgoing call
            // that onReconcile recorded. Otherwise listeners get 101 if the registry still has an
            // active call, else 109.
            if (inboundCall == null) {
                IM800CallSession session = getCurrentSession();
                if (!matchesReconciledCall(session, pushCallId, remoteUserName)) {
                    if (sessionRegistry.hasActiveCall()) {
                        notifyError(
                                101,
                                "There is an existing call session!", remoteUserName, IM800CallControl.Direction.Incoming);
                    } else {
                        logger.logError(TAG, "failed to create incoming call session for unknown reason.");
                        notifyError(109, "failed to create incoming call session for unknown reason.",
                                remoteUserName, IM800CallControl.Direction.Incoming);
                    }
                }
                return;
            }

            // Headers are set on the engine call before the session wraps it.
            attachHeaders(inboundCall, customHeaders);
            logger.logDebug(TAG, "<handlePushNotification> Received incoming push call...");

            // The media set comes from the push bundle, not from the call configuration.
            Set<IM800CallSession.Media> mediaSet = pushParser.readMediaSet(extras);
            InternalCallSession session =
                    deviceStateChecker.wrapSession(buildSession(inboundCall, mediaSet));

            // Caching comes before any notification, so a later duplicate, cancel or end push for
            // this id finds the session.
            cacheCallSession(session);
            // Ringing starts only when audio is enabled in the call configuration and the file
            // from getRingtoneFile exists.
            if (callConfiguration.isAudioEnabled()
                    && (ringtoneFile != null) && ringtoneFile.exists()) {
                audioController.configure(true, session.getCallId());
                logger.logDebug(TAG, "<handlePushNotification> Start ring tone");
                startRingtone();
            }
            logger.logDebug(TAG, "<handlePushNotification> Notify new incoming call");
            // notifyIncoming only posts to the executor, while the registry is told of the session
            // right away on the current thread.
            notifyIncoming(session);
            sessionRegistry.onSessionStarted(session);
        }
    }

    /**
     * Handles a push for an unanswered call. Any cancel timestamp for the id is discarded first,
     * an empty id or caller name is rejected, and the rest goes to handleMissedCall.
     */
    private class MissedCallPushHandler extends PushHandler {
        @Override
        void handleCall(String pushCallId, String remoteUserName, Bundle extras, Map<String, String> customHeaders) {
            if (pushCallId != null && missedCallTimestamps.containsKey(pushCallId)) {
                missedCallTimestamps.remove(pushCallId);
            }
            logger.logDebug(TAG, "<handlePushNotification> Received missed call push...");
            if (isEmpty(pushCallId) || isEmpty(remoteUserName)) {
                logger.logError(TAG, "<handlePushNotification> Empty remote user name or callId!");
                return;
            }
            handleMissedCall(pushCallId, remoteUserName, extras);
        }

        /**
         * The engine call created from the bundle is not kept. A null value cached under the id
         * marks it as a missed call, so a repeated missed-call push for the same id stops at the
         * containsSession check.
         */
        private void handleMissedCall(String callId, String remoteUserName, Bundle extras) {
            callEngine.createIncomingCall(extras);

            // Already cached as a missed call
            if (sessionCache.containsSession(callId) &&  sessionCache.getSession(callId) == null) {
                return;
            }
            cacheMissedCall(callId);

            // A missed-call push for the invite that onReconcile folded into the current outgoing
            // call to the same user is not reported, although the marker above has already been
            // cached.
            if (isOutgoingCallTo(remoteUserName) && !TextUtils.isEmpty(reconciledPushCallId) && reconciledPushCallId.equals(callId)) {
                return;
            }

            Set<IM800CallSession.Media> mediaSet = pushParser.readMediaSet(extras);
            // ts is read as a decimal string of milliseconds. Without it the current time is used,
            // and a non-numeric value makes Long.valueOf throw NumberFormatException.
            long receivedTime = Long.valueOf(extras.getString("ts", String.valueOf(System.currentTimeMillis())));
            logger.logDebug(TAG, "<handlePushNotification> Save missed call into database");
            // Listeners are notified before the history entry is written.
            notifyMissedCall(callId, remoteUserName, mediaSet, receivedTime);
            saveMissedCallHistory(callId, receivedTime, remoteUserName, mediaSet);
        }

        /**
         * True only while the current session is outgoing and its remote number equals this caller
         * name exactly.
         */
        private boolean isOutgoingCallTo(String remoteUserName) {
            IM800CallSession call = getCurrentSession();
            return call != null && call.getDirection() == IM800CallControl.Direction.Outgoing && call.getRemoteNumber().equals(remoteUserName);
        }
    }

    /**
     * An end push terminates and uncaches a cached session for the id. An unknown id is ignored
     * and, unlike a cancel, leaves no timestamp behind.
     */
    private class CallEndPushHandler extends PushHandler {
        @Override
        void handleCall(String pushCallId, String remoteUserName, Bundle extras, Map<String, String> customHeaders) {
            InternalCallSession call = sessionCache.getSession(pushCallId);
            if (call != null) {
                call.terminate();
                removeSession(pushCallId);
            }
        }
    }

    private class CancelPushHandler extends PushHandler {
        @Override
        void handleCall(String pushCallId, String remoteUserName, Bundle extras, Map<String, String> customHeaders) {
            InternalCallSession call = sessionCache.getSession(pushCallId);

            // A session whose isAnswered() is true survives the cancel push. With no session, the
            // time is recorded so that an invite arriving within a minute is dropped by
            // IncomingPushHandler.
            if (call != null) {
                if (!call.isAnswered()) {
                    call.terminate();
                    removeSession(pushCallId);
                }
            } else {
                missedCallTimestamps.put(pushCallId, System.currentTimeMillis());
            }
        }
    }

    /**
     * Base for the four push kinds: dispatch pulls out the shared fields and the subclass decides
     * what to do. A bundle with no call id under either key is logged and dropped before any
     * subclass runs.
     */
    private abstract class PushHandler {
        final void dispatch(Bundle extras, Map<String, String> customHeaders) {
            // The call id is read from callId, falling back to c. The caller comes from
            // getCallerId, which reads caller and falls back to f, so it may still be null when
            // handleCall runs.
            String pushCallId = extras.getString("callId",
                    extras.getString("c", null));
            if (isEmpty(pushCallId)) {
                logger.logError(TAG,
                        "Invalid push notification! Cannot find call id.");
                return;
            }
            String remoteUserName = getCallerId(extras);
            handleCall(pushCallId, remoteUserName, extras, customHeaders);
        }

        abstract void handleCall(
                String pushCallId, String remoteUserName, Bundle extras, Map<String, String> customHeaders);
    }

    /**
     * Forwards engine state changes to the outer onEngineStateChanged, which runs pending work and
     * fans the state out to engineStateListeners.
     */
    private class EngineStateListener implements M800CallEngineStateListener {
        @Override
        public void onEngineStateChanged(M800CallEngineState state) {
            CallManagerImpl.this.onEngineStateChanged(state);
        }
    }

    /**
     * Follows SDK account events. Each event decides whether the engine configuration is cleared,
     * replaced or left alone.
     */
    private class SdkStateListener extends M800SDKInternalListener {
        @Override
        public void onSignOut() {
            // Sign-out always stops the engine and clears its configuration. onAllocationUpdate
            // starts the engine again once a configuration can be built.
            stopEngine();
        }

        @Override
        public void onAllocationUpdate() {
            // While another engine user holds the engine, allocation updates are ignored.
            // isCallOccupied may also reset engineUser to the default as a side effect.
            if (isCallOccupied()) {
                return;
            }

            M800CallEngineConfiguration config = buildEngineConfiguration();
            // No provisioning information or an empty allocation list yields null, which leaves
            // the engine as it is.
            if (config == null) {
                return;
            }

            // While running, a new configuration is applied only when it differs from a non-null
            // current one. The engine is then stopped and started again unless already STOPPED,
            // and a missing current configuration does not count as a change.
            if (engineRunning.get()) {
                boolean configuationChanged = (engineConfiguration != null) && !config.equals(engineConfiguration);
                if (configuationChanged) {
                    applyConfiguration(config);
                    if (callEngine.getState() != M800CallEngineState.STOPPED) {
                        callEngine.stopEngine();
                        callEngine.startEngine();
                    }
                }
            } else {
                // When the engine is not running, startEngine only stores the configuration and
                // sets engineRunning.
                startEngine(config);
            }
        }

        @Override
        public void onError(String url) {
            // Errors are ignored while the engine is stopped, because stopEngine clears
            // engineConfiguration.
            if (isCallOccupied() || engineConfiguration == null) {
                return;
            }

            // A reported URL that differs from the configured SSO token triggers a rebuilt
            // configuration and a restart. An error naming the current SSO token changes
            // nothing.
            if (engineRunning.get() && !TextUtils.equals(engineConfiguration.getSsoToken(), url)) {
                M800CallEngineConfiguration star = buildEngineConfiguration();
                if (star == null) {
                    return;
                }
                applyConfiguration(star);
                if (callEngine.getState() != M800CallEngineState.STOPPED) {
                    callEngine.stopEngine();
                    callEngine.startEngine();
                }
            }
        }
    }

    /**
     * Receives the engine's notice that an incoming and an outgoing call were reconciled, and
     * passes both calls with the negotiate flag to onReconcile.
     */
    private class ReconcileListener implements CallEngine.CallCreatedListener {
        @Override
        public void onCallReconcile(M800IncomingCall inboundCall,
				M800OutgoingCall outBoundCall, boolean negotiate) {
			onReconcile(inboundCall, outBoundCall, negotiate);
		}
	}

    /**
     * Answers readiness and activity from this manager's own sessions. A merged session, when one
     * exists, takes precedence over the current single session.
     */
    private class DefaultCallEngineUser implements CallEngineUser {
        @Override
        public boolean isReady() {
            // Ready means a session exists that has not ended. For a merged session only
            // Terminated counts as ended; for a single session Terminated and Destroyed both do.
            IM800MergedCallSession mergedSession = getMergedSession();
            if (mergedSession != null) {
                return (mergedSession.getState() != IM800MergedCallSession.State.Terminated);
            } else {
                IM800CallSession session = getCurrentSession();
                return ((session != null) &&
                        ((session.getState() != IM800CallSession.State.Terminated) &&
                                (session.getState() != IM800CallSession.State.Destroyed)));
            }
        }

        @Override
        public boolean isActive() {
            // Active means the merged session, or failing that the current session, is in Talking.
            IM800MergedCallSession mergedSession = getMergedSession();
            if (mergedSession != null) {
                return (mergedSession.getState() == IM800MergedCallSession.State.Talking);
            } else {
                IM800CallSession session = getCurrentSession();
                return ((session != null) && (session.getState() == IM800CallSession.State.Talking));
            }
        }
    }

    /**
     * Defers a chosen push handler until permissions and engine start allow it. The bundle and
     * headers are held as given and passed to dispatch when the task runs.
     */
    private class PushDispatchTask implements Runnable {
        private Bundle bundle;
        private Map<String, String> customHeaders;
        private PushHandler pushHandler;

        PushDispatchTask(Bundle bundle, Map<String, String> customHeaders, PushHandler pushHandler) {
            this.bundle = bundle;
            this.customHeaders = customHeaders;
            this.pushHandler = pushHandler;
        }

        @Override
        public void run() {
            pushHandler.dispatch(bundle, customHeaders);
        }
    }

    /**
     * Ties one session's lifetime to an SDK keep-alive reason and stops the alert when ringing
     * ends. connectionKept makes each true call to setKeepAliveReason pair with exactly one false
     * call, however often Created or Talking repeat.
     */
    private class CallSessionListener implements IM800CallSession.Listener {
        private boolean connectionKept = false;
        private String connectionKey;

        private CallSessionListener(String callId) {
            // The key is the prefix plus the call id, so each session holds its own keep-alive
            // reason.
            this.connectionKey = CALL_SESSION_CONNECTION_KEY_PREFIX + callId;
        }

        @Override
        public void onStateChanged(IM800CallSession session, IM800CallSession.State state) {
            switch (state) {
                case Answering:
                    // Answering stops the alert at once, without waiting for Talking.
                    stopRingtone();
                    break;

                case Created:
                    if (!connectionKept) {
                        connectionKept = true;
                        logger.logDebug(TAG, "Call session exists, keep connection in background.");
                        sdkInternal.setKeepAliveReason(true, connectionKey);
                    }
                    break;

                case Terminated:
                case Destroyed:
                    // End states also stop the alert, which covers a call that ends while still
                    // ringing.
                    stopRingtone();
                    if (connectionKept) {
                        connectionKept = false;
                        logger.logDebug(TAG, "Call session ended, do not keep connection in background.");
                        sdkInternal.setKeepAliveReason(false, connectionKey);
                    }
                    break;

                case Talking:
                    if (!connectionKept) {
                        connectionKept = true;
                        logger.logDebug(TAG, "Call session exists, keep connection in background.");
                        sdkInternal.setKeepAliveReason(true, connectionKey);
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onSpeakerChanged(boolean speakerOn) {
        }
    }

    /**
     * Creates, caches, dials and announces an outgoing session once the engine is started and
     * permissions are present.
     */
    private class OutgoingCallTask implements Runnable {
        private String callerId;
        private String remoteUserName;
        private String carrier;
        private Set<IM800CallSession.Media> media;
        private Map<String, String> customHeaders;
        private boolean iceEnabled;

        /**
         * startOutgoing passes its remote user name as callerId and its domain as remoteUserName,
         * so these fields do not hold what their names say. createOutgoingCall receives them in
         * that positional order.
         */
        OutgoingCallTask(String callerId, String remoteUserName, String carrier, Set<IM800CallSession.Media> media, Map<String, String> customHeaders, boolean iceEnabled) {
            this.callerId = callerId;
            this.remoteUserName = remoteUserName;
            this.carrier = carrier;
            this.media = media;
            this.customHeaders = customHeaders;
            this.iceEnabled = iceEnabled;
        }

        @Override
        public void run() {
            // The microphone is checked when the task runs, not when it is requested, so a call
            // waiting for permissions or engine start can still fail with 106.
            if (deviceStateChecker.isMicrophoneOccupied(context)) {
                notifyError(106, "The mediarecorder has been occupied", callerId, IM800CallControl.Direction.Outgoing);
                return;
            }
            // For placeOnnetCall the arguments cross twice. startOutgoing takes the Jid domain as
            // carrier and the encoded platform name as domain, and the task constructor swaps them
            // back. createOutgoingCall therefore receives the user name, the encoded platform name
            // and then the Jid domain, the same order createOutgoingSession uses. For
            // placeOffnetCall the last two are empty strings.
            M800OutgoingCall call = callEngine.createOutgoingCall(callerId, remoteUserName, carrier, null, "");

            // A null engine call is only logged; no error reaches the listeners.
            if (call == null) {
                logger.logError(TAG, "Failed to create outgoing call to: " + callerId);
                return;
            }
            logger.logDebug(TAG, "Make call to userName: " + callerId + "  carrier: " + carrier);

            // deviceStateChecker.wrapSession receives the built session, and its return value is
            // what gets cached, dialled and announced.
            InternalCallSession session = deviceStateChecker.wrapSession(buildSession(call, media));

            cacheCallSession(session);
            attachHeaders(call, customHeaders);
            // Headers are set before dial is called. iceEnabled was captured from
            // engineConfiguration when the call was requested, not when the task runs.
            session.dial(iceEnabled);
            notifyOutgoing(session);
            sessionRegistry.onSessionUpdated(session);
        }
    }

    /**
     * Static listener that holds an explicit manager reference and maps cellular call state onto a
     * forced hold of the VoIP session.
     */
    private static class CallStateListener extends PhoneStateListener {
        private CallManagerImpl manager;
        private AbstractLogger logger;

        private CallStateListener(CallManagerImpl manager, AbstractLogger LOG) {
            this.manager = manager;
            this.logger = LOG;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            logger.logDebug(TAG, "<onCallStateChanged> state: " + state + " incomingNumber: " + incomingNumber);
            // Cellular RINGING or OFFHOOK puts the call on hold, and IDLE releases it. A merged
            // session that is not terminated is force-held. Otherwise the current session is held
            // only while isEnded() is false.
            boolean onHold = (state == TelephonyManager.CALL_STATE_RINGING) || (state == TelephonyManager.CALL_STATE_OFFHOOK);
            InternalMergedCallSession mergedSession = (InternalMergedCallSession) manager.getMergedSession();

            if (mergedSession != null && !mergedSession.isTerminated()) {
                mergedSession.setForceHeld(onHold);
            } else {
                InternalCallSession session = (InternalCallSession) manager.getCurrentSession();
                if ((session != null) && !session.isEnded()) {
                    session.setForceHeld(onHold);
                }
            }
        }
    }

	private static final String TAG = "g";
    /**
     * Prefix for per-call keep-alive keys; CallSessionListener appends the call id.
     */
    private static final String CALL_SESSION_CONNECTION_KEY_PREFIX = "com.m800.sdk.call.internal.impl.M800CallManagerImpl.CALL_SESSION.";
    /**
     * Sorts listeners by descending priority. Comparing priorities 5 and 3 gives 3 - 5 = -2, so
     * the listener with 5 comes first.
     */
    private final Comparator<CallListenerFactory.PriorityCallListener> callListenerComparator = new Comparator<CallListenerFactory.PriorityCallListener>() {
        @Override
        public int compare(CallListenerFactory.PriorityCallListener priorityCallListener, CallListenerFactory.PriorityCallListener t1) {
            return t1.getPriority() - priorityCallListener.getPriority();
        }
    };
    /**
     * Records whether startEngine has accepted a configuration. The same object serves as the lock
     * for startEngine and stopEngine.
     */
    private final AtomicBoolean engineRunning = new AtomicBoolean(false);
    /**
     * Keyed by the app's listener object, so adding the same listener again replaces its priority
     * wrapper and does not create a duplicate.
     */
    private final Map<Object, CallListenerFactory.PriorityCallListener> callListeners;
    /**
     * Maps a push call id to the wall-clock millisecond time of a cancel push that arrived before
     * any session existed.
     */
    private final Map<String, Long> missedCallTimestamps;
    private final CallSessionRegistry sessionRegistry;
    /**
     * Null while the engine is stopped: stopEngine clears it and applyConfiguration sets it.
     * onError and startOutgoing read it without taking the lock.
     */
    private volatile M800CallEngineConfiguration engineConfiguration;
    private M800CallConfiguration callConfiguration;
    private AbstractLogger logger;
    /**
     * Replaced with a new list on every add or remove rather than changed in place, so a notify
     * loop that is already iterating keeps its own snapshot.
     */
    private List<CallListenerFactory.PriorityCallListener> sortedCallListeners;
    /**
     * Holds at most one piece of work waiting for STARTED or for permissions; a newer assignment
     * overwrites it.
     */
    private Runnable pendingRunnable;
    /**
     * Call info from the last permission request that was dispatched. It prevents the same request
     * from being sent again for the same call.
     */
    private M800PendingCallInfo pendingCallInfo;
    private IncomingPushHandler incomingPushHandler;
    private MissedCallPushHandler missedCallPushHandler;
    private CallEndPushHandler endPushHandler;
    private CancelPushHandler cancelPushHandler;
    /**
     * Copy-on-write set, so listeners can be added or removed while onEngineStateChanged iterates
     * over it.
     */
    private Set<M800CallEngineStateListener> engineStateListeners = new CopyOnWriteArraySet<M800CallEngineStateListener>();
    /**
     * When set, it supplies custom headers for each push bundle. When null, pushes are handled
     * without custom headers.
     */
    private M800IncomingCallCustomHeadersAdapter customHeadersAdapter;
    private Executor executor;
    private Context context;
    private CallEngine callEngine;
    private M800SDKInternal sdkInternal;
    private CallSessionCache sessionCache;
    private AudioControllerImpl audioController;
    private VideoController notificationController;
    private SurfaceViewProvider mediaController;
    private CallEnvironment deviceStateChecker;
    private AlertController ringtoneController;
    private CallBundleReader pushParser;
    private MediaControllerFactory sessionFactory;
    /**
     * The manager's own engine user. engineUser points back to it whenever no other user holds the
     * engine.
     */
    private final DefaultCallEngineUser defaultUser = new DefaultCallEngineUser();
    /**
     * Replaced through setEngineUser, and reset by release or by isCallOccupied once the other
     * user stops being ready.
     */
    private CallEngineUser engineUser = defaultUser;
    private boolean ringtoneEnabled = true;
    private boolean vibrateEnabled = true;
    /**
     * Push call id of the incoming side of a reconciliation where negotiate was true. Later invite
     * and missed-call pushes are compared with it.
     */
    private String reconciledPushCallId;
    private File ringtoneFile;
    private CallStateListener phoneStateListener;
    /**
     * Every intent this receiver gets is treated as a network change; which intents arrive depends
     * on how deviceStateChecker registers it.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callEngine.notifyNetworkChange();
        }
    };

    /**
     * Takes every collaborator as a parameter. Collaborator fields are assigned before
     * sessionRegistry is built, because building it reads this.callEngine, this.executor and
     * this.logger.
     */
    CallManagerImpl(Context context, M800CallConfiguration callConfig, M800Audio audioClient,
                    CallSessionCache cache, AbstractLogger logger, CallEngine callEngine,
                    CallEnvironment deviceStateChecker, CallBundleReader pushParser,
                    MediaControllerFactory sessionFactory, M800SDKInternalAccessor sdkAccessor,
                    Executor defaultExecutor, AudioDelegateImpl audioDelegate,
                    SurfaceViewProvider surfaceControl, AlertController ringtoneController) {

        Preconditions.requireNonNull(callConfig);

        callListeners = new ConcurrentHashMap<>();
        sortedCallListeners = new ArrayList<>();
        callConfiguration = callConfig;
        // The parameter is used here, not the field, because this.callEngine is only assigned
        // further down.
        callEngine.setCallConfiguration(callConfig);
        this.logger = logger;
        this.ringtoneController = ringtoneController;
        this.deviceStateChecker = deviceStateChecker;
        this.pushParser = pushParser;
        this.sessionFactory = sessionFactory;
        this.mediaController = surfaceControl;
        // The audio controller receives this manager, and its delegate then registers this manager
        // as listener, so headset changes reach onHeadsetConnectionChanged.
        this.audioController = sessionFactory.createAudioController(audioClient, this, defaultExecutor, audioDelegate, logger);
        this.notificationController = sessionFactory.createVideoController(logger, defaultExecutor, callEngine, this);
        this.audioController.getDelegate().setListener(this);
        this.executor = defaultExecutor;
        this.context = context;
        this.callEngine = callEngine;
        this.sessionCache = cache;
        this.sdkInternal = sdkAccessor.getSDKInternal(new InternalAccessToken());
        // The ringtone file is captured once from the configuration at construction.
        this.ringtoneFile = callConfig.getRingtoneFile();
        this.incomingPushHandler = new IncomingPushHandler();
        this.cancelPushHandler = new CancelPushHandler();
        this.missedCallPushHandler = new MissedCallPushHandler();
        this.endPushHandler = new CallEndPushHandler();
        this.missedCallTimestamps = new ConcurrentHashMap<>();
        this.sessionRegistry = new CallSessionRegistry(this.callEngine, this.executor, this.logger);
    }

    /**
     * Builds the production collaborators and calls initialize before returning, so callers
     * receive a manager whose callbacks are already registered. The session cache is constructed
     * with the argument 20, and the CA certificate asset is copied to a file for the engine.
     */
    public static CallManagerImpl create(Context context, M800CallConfiguration callConfig, AbstractLogger LOG) {
        M800Audio audioClient = M800ClientFactory.getAudio();
        CallEngine callEngine = new CallEngineImpl(context,
                new ClientProvider(), M800SDK.getInstance().getSDKVersion(), LOG,
                M800LoadCallSDKConfiguration.getInstance().copyAssetToFile(context, M800LoadCallSDKConfiguration.caCertFileName));

        CallManagerImpl manager = new CallManagerImpl(context, callConfig, audioClient,
                new CallSessionCache(20),
                LOG, callEngine,
                new CallHelper(LOG),
                new CallNotificationParser(),
                new MediaControllerFactory(),
                new M800SDKInternalAccessor(),
                new MainThreadExecutor(),
                new AudioDelegateImpl(audioClient),
                new SharedSurfaceProvider(),
                new AlertController(context));

        manager.initialize();

        return manager;
    }

    /**
     * create calls this once after construction. It registers the engine state and reconcile
     * listeners, the phone and network listeners, and the SDK account and push listeners, and then
     * starts the engine for a signed-up user.
     */
    public void initialize() {
        callEngine.setStateListener(new EngineStateListener());
        callEngine.setCallCreatedListener(new ReconcileListener());

        // The phone listener is constructed and registered on the executor, which create()
        // supplies as a MainThreadExecutor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                phoneStateListener = new CallStateListener(CallManagerImpl.this, logger);
                deviceStateChecker.registerPhoneListener(context, phoneStateListener);
                deviceStateChecker.registerReceiver(context, configReceiver);
            }
        });

        M800SDK sdk = sdkInternal.getSDK();
        sdkInternal.addListener(new SdkStateListener());
        // Each push is copied into a bundle, with the title under type and every payload entry as
        // a string extra, and then handled on the executor. The listener always returns false.
        sdkInternal.getSDK().getManagement().addPushNotificationListener(new IM800Management.M800PushNotificationListener() {
            @Override
            public boolean onPushNotification(final M800PushNotification notification) {
                logger.logDebug(TAG, "Received system notification: " + notification.toString());
                final Bundle extras = deviceStateChecker.getExtras();
                extras.putString("type", notification.getTitle());
                if (notification.getPayload() != null) {
                    for (Map.Entry<String, String> entry : notification.getPayload().entrySet()) {
                        extras.putString(entry.getKey(), entry.getValue());
                    }
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (customHeadersAdapter != null) {
                            Map<String, String> customHeaders =
                                    customHeadersAdapter.getCustomHeaders(extras);
                            handlePushNotification(extras, customHeaders);
                        } else {
                            handlePushNotification(extras, null);
                        }
                    }
                });
                return false;
            }
        });

        // The engine starts here only for a signed-up user. Otherwise
        // SdkStateListener.onAllocationUpdate starts it once a configuration can be built.
        if (sdk.hasUserSignedUp()) {
            // buildEngineConfiguration may return null, in which case startEngine returns false
            // and engineRunning stays false.
            startEngine(buildEngineConfiguration());
        }
    }

    /**
     * Stores the configuration and marks the engine running; no start call is made on the engine
     * here. A null configuration leaves both unchanged and returns false.
     */
    public boolean startEngine(M800CallEngineConfiguration config) {
        synchronized (engineRunning) {
            if (config == null) {
                return false;
            }
            applyConfiguration(config);
            engineRunning.set(true);
        }

        return true;
    }

    public boolean stopEngine() {
        // The configuration is cleared even when the engine was not running, so onError returns
        // early afterwards. The method returns true in every case.
        synchronized (engineRunning) {
            engineConfiguration = null;
            callEngine.setEngineConfiguration(null);
            if (!engineRunning.get()) {
                return true;
            }
            engineRunning.set(false);
            callEngine.stopEngine();
        }
        return true;
    }

    /**
     * Preconditions rejects null. The field and the engine always receive the same configuration
     * object.
     */
    public void applyConfiguration(M800CallEngineConfiguration config) {
        Preconditions.requireNonNull(config);
        engineConfiguration = config;
        callEngine.setEngineConfiguration(config);
    }
	
    /**
     * A null listener throws IllegalArgumentException. The wrapper from CallListenerFactory
     * carries the priority used for ordering, and the sorted list is rebuilt at once.
     */
    public void addCallListener(M800CallListener l) {
        if (l == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }
        callListeners.put(l, CallListenerFactory.createPriorityListener(l));
        refreshListenerOrder();
    }

    public void removeCallListener(M800CallListener l) {
        if (l == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }
        callListeners.remove(l);
        refreshListenerOrder();
    }

    /**
     * Copies the map values into an array, sorts it by descending priority and wraps it as a
     * fixed-size list. An empty map yields a fresh empty list.
     */
    private void refreshListenerOrder() {
        if (callListeners.isEmpty()) {
            sortedCallListeners = new ArrayList<CallListenerFactory.PriorityCallListener>();
        } else {
            CallListenerFactory.PriorityCallListener[] temp = new CallListenerFactory.PriorityCallListener[callListeners.size()];
            temp = callListeners.values().toArray(temp);
            Arrays.sort(temp, callListenerComparator);
            sortedCallListeners = Arrays.asList(temp);
        }
    }

    @Override
    public InternalCallSession createOutgoingSession(String remoteUserName, String domain, Set<IM800CallSession.Media> media, Map<String, String> customHeaders) {
        String platName = deviceStateChecker.getPlatformName();
        String carrier = isEmpty(platName) ? "" : deviceStateChecker.encodeBase64(platName);
        M800OutgoingCall outCall = callEngine.createOutgoingCall(remoteUserName, carrier, domain, null, "");
        attachHeaders(outCall, customHeaders);
        return buildSession(outCall, media);
    }

    @Override
    public boolean isReady() {
        // Delegates to whichever engine user is current, so another component can take over
        // readiness through setEngineUser.
        return engineUser.isReady();
    }

    @Override
    public boolean isActive() {
        return engineUser.isActive();
    }

    /**
     * Every session gets a video controller bound to defaultUser, not to the current engineUser,
     * plus a CallSessionListener for keep-alive and alert handling. The session is neither cached
     * nor registered here.
     */
    private InternalCallSession buildSession(M800Call call, Set<IM800CallSession.Media> media) {
        CallVideoControllerImpl controller =
                sessionFactory.createCallController(
                        defaultUser,
                        executor,
                        logger,
                        call,
                        notificationController,
                        mediaController);
        InternalCallSession session = deviceStateChecker.createSession(call,
                media,
                controller,
                audioController,
                executor,
                logger
        );
        session.addListener(new CallSessionListener(session.getCallId()));
        return session;
    }

    @Override
    public InternalCallSession createSession(M800Call c, Set<IM800CallSession.Media> media) {
        return buildSession(c, media);
    }

    @Override
    public M800CallEngineConfiguration createEngineConfiguration() {
        return buildEngineConfiguration();
    }

    @Override
    public void setEngineUser(CallEngineUser user) {
        engineUser = user;
    }

    /**
     * The engine user returns to the default and the engine is restarted with a rebuilt
     * configuration. For a user who has not signed up, restart changes nothing.
     */
    @Override
    public void release() {
        //reset engine user
        engineUser = defaultUser;
        restart(null);
    }

    /**
     * Posts 104 to the listeners when the engine has no configuration; the caller must return when
     * this gives false.
     */
    private boolean checkCallConfiguration(String remoteUserName, IM800CallControl.Direction direction) {
        if (!callEngine.isConfigured()) {
            notifyError(104, "missing call configuration.", remoteUserName, direction);
            return false;
        }

        return true;
    }

    /**
     * Jid splits the user name into user and domain parts before they are passed on. The
     * configuration check here is repeated inside startOutgoing.
     */
    public void placeOnnetCall(
            String userName,
            Set<IM800CallSession.Media> media,
            Map<String, String> customHeaders) {
        if (!checkCallConfiguration(userName, IM800CallControl.Direction.Outgoing)) {
            return;
        }
        Jid jid = new Jid(userName);
        String platName = deviceStateChecker.getPlatformName();
        String carrier = isEmpty(platName) ? "" : deviceStateChecker.encodeBase64(platName);
        startOutgoing(
                new M800PendingCallInfo.Builder()
                        .setRemoteUserId(userName)
                        .setCallType(IM800CallControl.CallType.Onnet)
                        .setDirection(IM800CallControl.Direction.Outgoing)
                        .setMediaSet(media)
                        .build(),
                jid.getUsername(),
                jid.getDomain(),
                carrier,
                media,
                customHeaders);
    }

    public File getFileDirectory() {
        return callEngine.getLogFile();
    }

    public IM800AudioController getAudioController() {
        return audioController;
    }

    public Set<IM800CallSession> getActiveSessions() {
        return sessionRegistry.getSessions();
    }

    public IM800MergedCallSession mergeCalls(String callIdA, String callIdB) {
        IM800MergedCallSession session = sessionRegistry.mergeCalls(callIdA, callIdB);
        // Listeners hear about a merge only when sessionRegistry.mergeCalls returns null.
        if (session == null) {
            notifyMergedCall(callIdA, callIdB);
        }
        return session;
    }

    public IM800MergedCallSession getMergedSession() {
        return sessionRegistry.findActiveMergedSession();
    }

    public void placeOffnetCall(String phoneNumber, Map<String, String> customHeaders) {
        if (!checkCallConfiguration(phoneNumber, IM800CallControl.Direction.Outgoing)) {
            return;
        }
        // The empty check runs before startsWith, so a null number posts 102 and does not throw.
        if (isEmpty(phoneNumber)) {
            notifyError(102, "missing phone number", phoneNumber, IM800CallControl.Direction.Outgoing);
            return;
        }

        // A number without a leading plus gets a plus and deviceStateChecker.getDeviceModel()
        // prepended before validation.
        if (!phoneNumber.startsWith("+")) {
            phoneNumber = "+" + deviceStateChecker.getDeviceModel() + phoneNumber;
        }

        M800PendingCallInfo callInfo = new M800PendingCallInfo.Builder()
                .setRemoteUserId(phoneNumber)
                .setDirection(IM800CallControl.Direction.Outgoing)
                .setCallType(IM800CallControl.CallType.Offnet)
                .setMediaSet(EnumSet.of(IM800CallSession.Media.AUDIO))
                .build();

        // Validation runs on the prefixed number. On failure 108 is posted and the call info built
        // above is not used.
        if (!isValidNumber(phoneNumber)) {
            notifyError(108, "Phonenumber is not valid", phoneNumber, IM800CallControl.Direction.Outgoing);
            return;
        }
        Set<IM800CallSession.Media> media = EnumSet.of(IM800CallSession.Media.AUDIO);
        // Offnet calls are audio only and pass empty carrier and domain.
        startOutgoing(callInfo, phoneNumber, "", "", media, customHeaders);
    }

    /**
     * Offers the missing permissions to listeners in priority order. Unlike the notify methods,
     * isHandled is overwritten rather than ORed, so it holds the answer of the last listener
     * actually called. Once it is true, positive-priority listeners are skipped, while zero or
     * negative ones are still asked.
     */
    private void dispatchPermissionRequest(M800PendingCallInfo callInfo, String[] permission) {
        boolean isHandled = false;
        for (CallListenerFactory.PriorityCallListener l : sortedCallListeners) {
            if (isHandled && (l.getPriority() > 0)) {
                continue;
            }
            isHandled = l.shouldHandlePendingCall(callInfo, permission);
        }
    }

    /**
     * Only one runnable waits at a time, and a newer request replaces an older one. The waiting
     * runnable runs from the STARTED event in onEngineStateChanged, and a STOPPED event discards
     * it, so a start is requested here when the engine sits in STOPPED.
     */
    private void runWhenStarted(Runnable runnable) {
        pendingCallInfo = null;
        if (callEngine.getState() == M800CallEngineState.STARTED) {
            runnable.run();
        } else {
            pendingRunnable = runnable;
        }
        if (callEngine.getState() == M800CallEngineState.STOPPED) {
            callEngine.startEngine();
        }
    }

    private void startOutgoing(final M800PendingCallInfo callInfo, final String remoteUserName, String carrier, final String domain,
			final Set<IM800CallSession.Media> media, final Map<String, String> customHeaders) {
        // Checks run in this order, each posting its own error and stopping: engine not configured
        // (104), an existing call (100), call client occupied (105).
        if (!checkCallConfiguration(remoteUserName, IM800CallControl.Direction.Outgoing)) {
            return;
        }

		if (callEngine.hasExistingCall()) {
			logger.logError(TAG, "There is an existing system call!");
            notifyError(100, "There is an existing system call!", remoteUserName, IM800CallControl.Direction.Outgoing);
			return;
		}

		if (isCallOccupied()) {
			logger.logError(TAG, "The call client is occupied!");
            notifyError(105, "The call client is occupied!", remoteUserName, IM800CallControl.Direction.Outgoing);
			return;
		}
		// The ICE flag is captured now from the current engine configuration and travels with the
		// task.
		OutgoingCallTask task = new OutgoingCallTask(remoteUserName, domain, carrier, media,
                customHeaders, engineConfiguration.isIceEnabled());
		requestCallStart(callInfo, task);
	}

    /**
     * Classifies a push and routes it to one handler. Pushes for the incoming handler go through
     * requestCallStart and may wait for permissions. Cancel, missed and end pushes skip the
     * permission check and only wait for engine start.
     */
    public void handlePushNotification(final Bundle extras, Map<String, String> customHeaders) {
        final String remoteUserName = getCallerId(extras);
        // An unconfigured engine posts 104 from checkCallConfiguration and then 107, so listeners
        // see two failures for one push.
        if (!checkCallConfiguration(getCallerId(extras), IM800CallControl.Direction.Incoming)) {
            notifyError(107,
                        "Have you added android.permission.CAMERA and android.permission.RECORD_AUDIO permissions in your app manifest?", remoteUserName, IM800CallControl.Direction.Incoming);
            return;
        }

        // While another engine user holds the engine, only pushes flagged by isVideoCall reach the
        // engine, through createIncomingCall with the result discarded. No session or listener
        // notice follows.
        if (isCallOccupied()) {
            if (pushParser.isVideoCall(extras)) {
                callEngine.createIncomingCall(extras);
            }
            return;
        }

        boolean isVideoCall = pushParser.isVideoCall(extras);
        boolean isMissedCall = pushParser.isMissedCall(extras);
        boolean isRemoveCall = pushParser.isHeldCall(extras);
        boolean isEndCall = pushParser.isPendingCall(extras);
        PushHandler handler = null;

        // isVideoCall selects the incoming handler, isHeldCall the cancel handler, isMissedCall
        // the missed handler and isPendingCall the end handler. The first true check wins, so a
        // bundle flagged for several kinds is handled only as the earliest.
        if (isVideoCall) {
            handler = incomingPushHandler;
        } else if (isRemoveCall) {
            handler = cancelPushHandler;
        } else if (isMissedCall) {
            handler = missedCallPushHandler;
        } else if (isEndCall) {
            handler = endPushHandler;
        }

        if (handler == null) {
            logger.logWarn(TAG, "<handlePushNotification> Not a call push!");
            return;
        }

        PushDispatchTask task = new PushDispatchTask(extras, customHeaders, handler);
        M800PendingCallInfo pendingCallInfo = pushParser.readPendingCallInfo(extras);

        if (isVideoCall) {
            requestCallStart(pendingCallInfo, task);
        } else {
            // runWhenStarted also clears pendingCallInfo and overwrites any runnable still waiting
            // for permissions.
            this.pendingCallInfo = null;
            runWhenStarted(task);
        }
    }

	/**
	 * A null call is ignored. Otherwise the custom headers map, which may be null, becomes the
	 * call's SIP headers, and the SDK version header is added.
	 */
	private static void attachHeaders(M800Call call, Map<String, String> customHeaders) {
		if (call == null) {
			return;
		}
		call.setHeaders(customHeaders);
		call.setHeader("X-SDK-Version", M800CallSessionManager.getVersion());
	}

    /**
     * A null or empty id returns null without consulting the registry.
     */
    public IM800CallSession getCallSession(String callId) {
        if (isEmpty(callId)) {
            return null;
        }
        return sessionRegistry.findSessionById(callId);
    }

    public IM800CallSession getCurrentSession() {
        return sessionRegistry.findActiveSession();
    }

    public M800CallEngineConfiguration getEngineConfiguration() {
        return engineConfiguration;
    }

    /**
     * The configuration is rebuilt only when none is given and the user has signed up. With no
     * configuration nothing changes and false is returned. The engine is stopped and started
     * whatever engineRunning says, and the flag is left as it is.
     */
    public boolean restart(M800CallEngineConfiguration config) {
        if ((config == null) && sdkInternal.getSDK().hasUserSignedUp()) {
            config = buildEngineConfiguration();
        }
        if (config == null) {
            return false;
        }
        applyConfiguration(config);
        callEngine.stopEngine();

        callEngine.startEngine();
        return true;
    }

    /**
     * Listeners receive every state, after pending work has been handled in onEngineStateChanged.
     */
    public void addEngineStateListener(M800CallEngineStateListener listener) {
        engineStateListeners.add(listener);
    }

    public void removeEngineStateListener(M800CallEngineStateListener listener) {
        engineStateListeners.remove(listener);
    }

    /**
     * A null call info or runnable is silently ignored. With all permissions granted the work goes
     * to runWhenStarted. Otherwise it waits in pendingRunnable, and listeners are asked for
     * permissions only when this call info differs from the last one asked about. A repeated
     * request for the same call therefore replaces the work without asking again.
     */
    private void requestCallStart(M800PendingCallInfo callInfo, Runnable r) {
        if ((callInfo == null) || (r == null)) {
            return;
        }

        String[] missingPermissions = getMissingPermissions();

        if (missingPermissions.length == 0) {
            // Do not need to request permissions
            pendingCallInfo = null;
            runWhenStarted(r);
        } else {
            // Request permissions
            pendingRunnable = r;
            if ((pendingCallInfo == null) || !pendingCallInfo.equals(callInfo)) {
                pendingCallInfo = callInfo;
                dispatchPermissionRequest(callInfo, missingPermissions);
            }
        }
    }

    public void setRingtoneEnabled(boolean enabled) {
        this.ringtoneEnabled = enabled;
    }

    public void setVibrateEnabled(boolean enabled) {
        this.vibrateEnabled = enabled;
    }

    private void cacheCallSession(InternalCallSession session) {
        logger.logDebug(TAG, "Cache call id = " + session.getCallId());
        sessionCache.putSession(session.getCallId(), session);
    }

    /**
     * A null session under the id is the missed-call marker that handleMissedCall tests for.
     */
    private void cacheMissedCall(String callId) {
        logger.logDebug(TAG, "Cache missed call id = " + callId);
        sessionCache.putSession(callId, null);
    }

    /**
     * Each notify method posts its loop to the executor and walks whatever sorted list is current
     * when it runs. isHandled accumulates with OR: once any listener returns true, later
     * positive-priority listeners are skipped, but zero or negative ones are still called. Example
     * with priorities 5, 3 and 0: if 5 handles it, 3 is skipped and 0 is still called.
     */
    private void notifyOutgoing(final IM800CallSession session) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                logger.logDebug(TAG, "Notify outgoing call");
                boolean isHandled = false;
                for (CallListenerFactory.PriorityCallListener l : sortedCallListeners) {
                    if (isHandled && (l.getPriority() > 0)) {
                        continue;
                    }
                    isHandled |= l.shouldHandleCallEnded(session);
                }
            }
        });
    }

    private void notifyIncoming(final IM800CallSession session) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                logger.logDebug(TAG, "Notify incoming call");
                boolean isHandled = false;
                for (CallListenerFactory.PriorityCallListener l : sortedCallListeners) {
                    if (isHandled && (l.getPriority() > 0)) {
                        continue;
                    }
                    isHandled |= l.shouldHandleCallStarted(session);
                }
            }
        });
    }

    private void notifyMissedCall(final String callId, final String remoteUserId, final Set<IM800CallSession.Media> media, final long timestamp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean isHandled = false;
                for (CallListenerFactory.PriorityCallListener l : sortedCallListeners) {
                    if (isHandled && (l.getPriority() > 0)) {
                        continue;
                    }
                    isHandled |= l.shouldHandleCallInvite(callId, remoteUserId, media, timestamp);
                }
            }
        });
    }

    /**
     * Failure codes posted in this class are 100, 101, 102, 104, 105, 106, 107, 108 and 109. Each
     * is sent with the remote user and the call direction.
     */
    private void notifyError(final int cause, final String errorMessage, final String remoteUserName, final IM800CallControl.Direction direction) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean isHandled = false;
                for (CallListenerFactory.PriorityCallListener l : sortedCallListeners) {
                    if (isHandled && (l.getPriority() > 0)) {
                        continue;
                    }
                    isHandled |= l.shouldHandleCallFailed(cause, errorMessage, remoteUserName, direction);
                }
            }
        });
    }

    private void notifyMergedCall(final String callId1, final String callId2) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean isHandled = false;
                for (CallListenerFactory.PriorityCallListener l : sortedCallListeners) {
                    if (isHandled && (l.getPriority() > 0)) {
                        continue;
                    }
                    isHandled |= l.shouldHandleMessage(callId1, callId2);
                }
            }
        });
    }

    /**
     * STARTED posts the waiting runnable to the executor instead of running it inline, then clears
     * it; STOPPED drops it. Registered engine-state listeners are then called on the current
     * thread for every state, including the states ignored here.
     */
    private void onEngineStateChanged(M800CallEngineState state) {
        switch (state) {
            case STARTED:
                if (pendingRunnable != null) {
                    executor.execute(pendingRunnable);
                    pendingRunnable = null;
                }
                break;

            case STOPPED:
                pendingRunnable = null;
                break;

            default:
                break;
        }

        for (M800CallEngineStateListener listener : engineStateListeners) {
            listener.onEngineStateChanged(state);
        }
    }

	private void onReconcile(M800IncomingCall incomingCall,
			M800OutgoingCall outBoundCall, boolean negotiate) {
		logger.logDebug(TAG, "isWin:" + negotiate + " "
				+ incomingCall.getPushCallId() + " "
				+ outBoundCall.getPushCallId());
		// When negotiate is false, the session cached under the outgoing call id stays the object
		// callers hold. It is re-backed by a session built on the incoming call with the same
		// media, re-cached, marked connected and answered. Both calls must be non-null because
		// the log line above dereferences them.
		if (!negotiate) {
			logger.logDebug(TAG, "swapReconciledCallSession");
			InternalCallSession session = sessionCache
					.getSession(outBoundCall.getCallId());
			
			if (session != null) {
                session.setReconciled(true);
				session.replaceSession(buildSession(incomingCall, session.getMedia()));
				cacheCallSession(session);
                sessionRegistry.onSessionConnected(session);
				session.answer();
			}
		} else {
			// When negotiate is true, only the incoming call's push call id is remembered. The
			// push handlers compare it with the push call ids they receive.
			reconciledPushCallId = incomingCall.getPushCallId();
		}
	}

    private static boolean isEmpty(String text) {
        return (text == null) || (text.isEmpty());
    }

    /**
     * Null is rejected here before the environment's validator is consulted.
     */
    private boolean isValidNumber(String phoneNumber) {
        return ((phoneNumber != null) && deviceStateChecker.isValidPhoneNumber(phoneNumber));
    }

    /**
     * Builds a fresh configuration from the SDK credentials and provisioning data, or returns null
     * when no allocations are provisioned. onAllocationUpdate relies on equals between two such
     * objects to tell whether anything changed.
     */
    private M800CallEngineConfiguration buildEngineConfiguration() {
        M800SDK sdk = sdkInternal.getSDK();
        M800ProvisionInformation info = sdkInternal.getProvisionInformation();

        if ((info == null) || (info.getAllocations() == null)
                || info.getAllocations().isEmpty()) {
            return null;
        }
		List<M800CallEngineConfiguration.Allocation> allocations = new ArrayList<M800CallEngineConfiguration.Allocation>();
        // Each provisioned allocation is copied field by field into the engine's own allocation
        // type, keeping list order.
        for (M800Allocation a : info.getAllocations()) {
            allocations.add(new M800CallEngineConfiguration.Allocation.Builder()
                    .setProtocol(a.getProtocol())
                    .setType(a.getType())
                    .setPriority(a.getPriority())
                    .setPort(a.getPort())
                    .setHost(a.getHost())
                    .build());
        }
        M800CallEngineConfiguration.Builder ctb = new M800CallEngineConfiguration.Builder();
        // Values are taken as mapped here: the device id comes from the session token, the SSO
        // token from the user id and the user agent from the phone country code. onError compares
        // this SSO token value with the reported URL.
        ctb.setUsername(sdk.getUsername())
                .setPassword(sdk.getPassword())
                .setCarrier(sdk.getCarrier())
                .setApplicationId(sdk.getApplicationIdentifier())
                .setDeviceId(sdkInternal.getSessionToken())
                .setSsoToken(sdkInternal.getUserId())
                .setUserAgent(sdk.getUserPhoneNumberCountryCode())
                .setAllocations(allocations)
                .setIceSettings(info.getIceSettings())
                .setIceEnabled(info.isIceEnabled())
                .setCodecSettings(info.getCodecSettings());
        // The packet loss threshold is set only for a positive value. Otherwise the builder keeps its own
        // default.
        if (info.getPacketLossThreshold() > 0) {
            ctb.setPacketLossThreshold(info.getPacketLossThreshold());
        }
        return ctb.build();
    }

    /**
     * Returns null when neither caller nor f is present.
     */
    private String getCallerId(Bundle extras) {
        String callerId = extras.getString("caller", extras.getString("f", null));
        return callerId;
    }

    private String[] getMissingPermissions() {
        List<String> unauthorizedPermissions = new ArrayList<String>();

        // CAMERA is required only when callConfiguration.isVideoEnabled() is true, while
        // RECORD_AUDIO is always required. An empty array lets the call proceed.
        if (callConfiguration.isVideoEnabled() && !deviceStateChecker.hasPermission(context, Manifest.permission.CAMERA)) {
            String errorMsg = "missed this permission for video call:" + Manifest.permission.CAMERA;
            logger.logError(TAG, errorMsg);
            unauthorizedPermissions.add(Manifest.permission.CAMERA);
        }

        if (!deviceStateChecker.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
            String errorMsg = "missed this permission for audio call:" + Manifest.permission.RECORD_AUDIO;
            logger.logError(TAG, errorMsg);
            unauthorizedPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        return unauthorizedPermissions.toArray(new String[0]);
    }

    @Override
    public void onHeadsetConnectionChanged(boolean connected) {
        // The default speaker follows headset changes only while at least one session exists.
        if (!getActiveSessions().isEmpty()) {
            audioController.setDefaultSpeaker(connected);
        }
    }

    /**
     * Occupied means a non-default engine user is set and still ready. A non-default user that
     * reports not ready is replaced by defaultUser here, so this check also releases a stale user.
     */
    private boolean isCallOccupied() {
        boolean occupied = !(engineUser instanceof DefaultCallEngineUser);
        if (occupied && !engineUser.isReady()) {
            occupied = false;
            engineUser = defaultUser;
        }
        return occupied;
    }

    private void removeSession(String callId) {
        logger.logDebug(TAG, "Remove call: pushCallId = [" + callId + "]");
        sessionCache.removeSession(callId);
    }

    /**
     * Splits at each @: a name of the form user@domain logs user and domain, and a name without @
     * logs a null domain. The video flag comes from the media set, and the final false is passed
     * unchanged.
     */
    private void saveMissedCallHistory(String pushCallId, long timestamp, String remoteUserName, Set<IM800CallSession.Media> media) {
        String[] split = remoteUserName.split("@");
        String username = split[0];
        String domain = (split.length > 1) ? split[1] : null;
        CallHistoryLogger.logMissedCall(pushCallId, timestamp, username, domain, media.contains(IM800CallSession.Media.VIDEO), false);
    }

    /**
     * True when the current session is outgoing to the same remote user and the push id equals the
     * one onReconcile recorded. In that case the invite has already been merged into that outgoing
     * call.
     */
    private boolean matchesReconciledCall(IM800CallSession session,
                                          String pushCallId, String remoteUserName) {
        return ((session != null) && (session.getDirection() == IM800CallControl.Direction.Outgoing)
                && isSameRemoteUser(session.getRemoteNumber(), remoteUserName) && isSamePushCall(reconciledPushCallId, pushCallId));
    }

    private boolean isSameRemoteUser(String currentRemoteUserName, String remoteUserName) {
        logger.logDebug(TAG, "isReconciledWinner currentRemoteUserId: " + currentRemoteUserName + ", remoteUserId: " + remoteUserName);
        return TextUtils.equals(currentRemoteUserName, remoteUserName);
    }

    private boolean isSamePushCall(String reconciledPushCallId, String pushCallId) {
        logger.logDebug(TAG, "isReconciledWinner reconciledPushCallId: " + reconciledPushCallId + ", pushCallId: " + pushCallId);
        return TextUtils.equals(reconciledPushCallId, pushCallId);
    }

    /**
     * A disabled ringtone passes a null file to the alert, while vibration follows vibrateEnabled
     * on its own.
     */
    private void startRingtone() {
        AlertController.AlertOption option = new AlertController.AlertOption(ringtoneEnabled?ringtoneFile:null, vibrateEnabled);
        ringtoneController.startAlert(option);
    }

    private void stopRingtone() {
        ringtoneController.stopAlert();
    }

    /**
     * The private constructor means only this outer class can create one; the constructor above
     * hands it to getSDKInternal.
     */
    public static class InternalAccessToken {
        private InternalAccessToken() {};
    }
}
