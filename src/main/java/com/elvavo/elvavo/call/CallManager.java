/*
 * Manages VoIP calls on top of the M800 call engine client. It configures and starts the client
 * from database values, preferences and bundled certificate files, turns incoming push bundles and
 * engine callbacks into CallSession objects, and creates outgoing on-net and off-net calls after a
 * chain of readiness checks. Sessions live in a static map keyed by getCallId, and mActiveCallId
 * and mActiveNativeCallId point at the one the UI shows; cleanUpCall clears that state together
 * with audio, the notification, the sensor and the wake locks. Push calls that arrive before the
 * client is ready are parked in mPushCallBundle and replayed from the delegate's onClientReady.
 * While a call is up, the proximity sensor and wake locks dim or restore the screen, and a delayed
 * task checks the resulting screen state one second after each change.
 */
package com.elvavo.elvavo.call;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800ClientDelegate;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800LogsDestination;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.impl.M800Factory;
import com.m800.msme.impl.M800Utils;
import com.m800.msme.jni.StringMap;
import com.m800.sdk.call.internal.util.AlertController;
import com.elvavo.Log;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.debug.DebugUtils;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.CertUtil;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.DeviceInfoUtil;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.IceUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.asset.ElvavoRingerUtils;
import com.elvavo.elvavo.utils.PhoneUtil;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.utils.DeviceInfoHelper;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Used as a process-wide singleton: initialize must run once before getInstance returns anything
 * but null, and the nested call requests reach this object through getInstance.
 */
public class CallManager {
    private static final String DEBUG_TAG = CallManager.class.getSimpleName();

    private static CallManager sInstance;
    private static NativePhoneManager sNativePhoneManager;

    protected static final Map<Integer, TerminateCodeEnum> ERROR_CODE_TO_ENUM_MAP = new HashMap<>();
    /**
     * Concurrent set, so listeners can be added or removed while notifyCallSessionListener
     * iterates it.
     */
    private final Set<CallSessionListener> mCallSessionListenerSet = Sets.newConcurrentHashSet();

    private MySensorListener mMySensorListener = new MySensorListener(this);

    /**
     * Static and shared by every CallManager method; entries are put only from runnables posted to
     * mHandler, and removed by resetActiveCall. Keys come from getCallId, so a push call's entry
     * is keyed by its push call id rather than the engine id.
     */
    private static final Map<String, CallSession> CALL_SESSIONS = new HashMap<>(); //keys : call id
    private static final int PUSH_CALL_ID_CACHE_CAPACITY = 16;
    /**
     * One hour in milliseconds; it is compared against SystemClock.elapsedRealtime, so a push call
     * id seen within the last hour counts as a duplicate.
     */
    private static final long PUSH_CALL_ID_TIME_OUT = 60 * 60 * 1000;
    /**
     * A LinkedHashMap in insertion order, so the first key of its key set is the oldest inserted
     * id; stackPushCallIdCache relies on this to evict first-in-first-out once 16 ids are stored.
     */
    private static final Map<String, Long> PUSH_CALL_ID_CACHE = new LinkedHashMap<>(PUSH_CALL_ID_CACHE_CAPACITY);

    /**
     * Static and set from the alert controller's real state in startRinging; stopRinging only
     * stops the alert when this is true, so it must stay in step with the controller.
     */
    private static boolean sIsRinging = false;
    /**
     * Set by onCallMissed just before the posted stopRinging runs, which clears it again;
     * isPendingToStopRinging reports the window between the two.
     */
    private static boolean mPendingToStopRinging = false;
    /**
     * new Handler() binds to the looper of the thread that constructs the CallManager, so every
     * runnable posted here runs on that thread in posting order.
     */
    private Handler mHandler = new Handler();
    private SensorManager mSensorManager;
    private Sensor mProxySensor;

    /**
     * Key into CALL_SESSIONS for the session the UI follows; it may be a push call id, while
     * mActiveNativeCallId always holds the engine's own call id.
     */
    private String mActiveCallId; // calling-out/receiving one
    private String mActiveNativeCallId;
    /**
     * Stays null unless start ran with logging enabled and the external call log directory exists
     * or could be created.
     */
    private File mCallLogDir;

    /**
     * Starts false, so onSensorChanged ignores proximity readings until
     * toggleProximityScreenLock(true) is called.
     */
    private boolean mProximityScreenLockEnabled;

    private final M800Client mM800Client;
    private final AlertController mAlertController;

    /**
     * Holds an incoming push bundle received while the client was not ready; hasPendingCall
     * reports whether one is waiting, and onClientReady and onIncomingCallReceived consume it.
     */
    private Bundle mPushCallBundle;

    /**
     * The most recently posted screen-state check; setScreenDimAndTouchLock cancels it before
     * posting a new one, so only the last request within one second is verified.
     */
    private ProximityWakeLockGuaranteeTask lastProximityWakeLockGuaranteeTask;
    /**
     * proximityWakeLock turns the screen off while something is near the sensor; standardWakeLock
     * is acquired by the guarantee task to force the screen back on.
     */
    private PowerManager.WakeLock proximityWakeLock, standardWakeLock;
    private Handler proximityWakeLockGuaranteeHandler;


    /**
     * True only between a start call that reached mM800Client.start and the next logout.
     */
    private AtomicBoolean isStarted;

    private CallManager(Application application) {

        // CPU_ABI is the single-ABI field used before API 21; from API 21 the SUPPORTED_ABIS array
        // is logged instead.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            Log.d(DEBUG_TAG, "Build.CPU_ABI: " + Build.CPU_ABI);
        } else {
            Log.d(DEBUG_TAG, "Build.CPU_ABI: " + Arrays.toString(Build.SUPPORTED_ABIS));
        }

        // When the model is filtered out, mSensorManager and mProxySensor stay null, and
        // registerProxySensor and unregisterProxySensor then skip all sensor calls.
        if (isProxySensorAvailable(Build.MODEL)) {
            mSensorManager = (SensorManager) ApplicationClass.getInstance()
                    .getSystemService(Context.SENSOR_SERVICE);
            mProxySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            Log.d(DEBUG_TAG, "possible proxy Sensor");
        } else {
            Log.e(DEBUG_TAG, "No proxy Sensor");
        }


        isStarted = new AtomicBoolean(false);

        // Created once per CallManager; it is final, but start, the call methods and the delegate
        // still check it for null because the factory may not return a client.
        mM800Client = M800Factory.createClient(application);
        mAlertController = new AlertController(application);
    }

    public static CallManager getInstance() {
        return sInstance;
    }

    /**
     * Only the first call builds the singleton and the NativePhoneManager; later calls ignore
     * their Application argument and return the existing instance.
     */
    public static CallManager initialize(Application application) {
        if (sInstance == null) {
            sInstance = new CallManager(application);
            sNativePhoneManager = new NativePhoneManager();
        }

        return sInstance;
    }
    
    /*
     * return valid complexity. Based on CPU
     */
    public static int getOpusComplexityDefault() {
        // Returns a complexity between 3 and 9: 3 for ARMv6-class CPUs, 9 for any multicore
        // device, and for a single core a value scaled linearly from the maximum CPU frequency.
        final int minComplexity = 3;
        final int maxComplexity = 9;
        
        int opusComplexityDefault = minComplexity;
        if (DeviceInfoUtil.isArmeabiCpu()) {
            Log.d("Device is using ARMv6 CPU");
            opusComplexityDefault = minComplexity;
        } else { // not cheap CPU
            int numCpu = Runtime.getRuntime().availableProcessors();
            Log.d("Number of CPU : " + numCpu);
            if (numCpu > 1) { // more than 1 CPU
                opusComplexityDefault = maxComplexity;
                Log.d("Device has multicore CPU");
            } else { // 1 CPU
                // test CPU speed
                float cpuSpeed = DeviceInfoHelper.getCpuMaxFreq();
                Log.d("CPU speed : " + cpuSpeed);

                final float powerfulCpuClock = 800000f; // 800MHz
                final float cheapCpuClockRange = 700000f; // (1500 - 800)MHz = 700 MHz.
                final float opusComplexityRange = maxComplexity - minComplexity;

                // cpuAnchor = 0 ~ 1
                float cpuAnchor = Math.min(1f, (cpuSpeed - powerfulCpuClock) / (cheapCpuClockRange));

                // normalize opusComplexityRange by cpuAnchor
                opusComplexityDefault = (int) (minComplexity + (cpuAnchor * opusComplexityRange));

                // safety fallback
                if (opusComplexityDefault < minComplexity) {
                    opusComplexityDefault = minComplexity;
                } else if (opusComplexityDefault > maxComplexity) {
                    opusComplexityDefault = maxComplexity;
                }
            }
        }

        Log.d("Default recommended OPUS complexity based on CPU : " + opusComplexityDefault);
        
        return opusComplexityDefault;
    }

    /**
     * Synchronized so two starts cannot build configurations concurrently. It reads credentials,
     * server allocations, certificates, security and log settings into one
     * M800ClientConfiguration, then starts the client; returning early at any check leaves
     * isStarted false and no delegate attached.
     */
    public synchronized void start() {
        Log.d("Call Manager start.");
        final String currentUser = ElvavoDatabase.User.getCurrentUser();
        final String userPassword = ElvavoDatabase.User.getPassword();
        if (mM800Client == null) {
            Log.e("Cannot initialize M800Client!!!");
            return;
        }

        // Both the user identity and the password are required because the carrier, username and
        // password of the configuration are all derived from them below.
        if (currentUser == null || userPassword == null) {
            Log.wtf("Cannot initialize M800Client!!!" +
                    " Because of some critical information is not ready");
            return;
        }

        com.m800.msme.api.Log.setLevel(Log.getLogLevel());

        String mediaEngine = mM800Client.getMediaEngineName();
        Log.d("Client state:" + mM800Client.getState());
        Log.d("media engine:" + mediaEngine);

        M800ClientConfiguration config = M800Factory.createConfiguration();
        if (config == null) {
            Log.e("M800ClientConfiguration cannot be prepared.");
            return;
        }

        config.setLogsDestination(M800LogsDestination.LOGS_STDOUT_AND_FILE);

        int packetLossThreshold = ElvavoDatabase.System.voipPacketLossThreshold.getIntOrDefault(7);
        config.setPacketLossThreshold(packetLossThreshold);

        // Add our server instances
        for (MUMSInstanceAllocation.Priority priority : MUMSInstanceAllocation.Priority.values()) {
            for (MUMSInstanceAllocation.Type type : new MUMSInstanceAllocation.Type[] { MUMSInstanceAllocation.Type.SBC, MUMSInstanceAllocation.Type.SBC_PUSH }) {
                MUMSInstanceAllocation allocatedInstance = null;

                /**Get the allocated resources and add it. The debug server settings override them in the database.*/
                allocatedInstance = ElvavoDatabase.System.findAllocationByPriority(type, priority);
                if (allocatedInstance != null) {
                    M800ClientConfiguration.M800ClientResource instanceResource = M800Factory.createResource();
                    if (instanceResource == null) {
                        Log.wtf("M800ClientConfiguration.M800ClientResource is null!!!" +
                                " Not possible as M800ClientConfiguration can be prepared.");
                        return;
                    }

                    instanceResource.setHost(allocatedInstance.getHost());
                    // A port that does not parse as an integer, including a null one, falls back
                    // to 5222.
                    try {
                        int port = Integer.parseInt(allocatedInstance.getPort());
                        instanceResource.setPort(port);
                    } catch (NumberFormatException e) {
                        Log.e(DEBUG_TAG, "No port info for SBC host, use default 5222");
                        instanceResource.setPort(5222);
                    }
                    instanceResource.setProtocol(allocatedInstance.getProtocol());
                    instanceResource.setType(allocatedInstance.getType());
                    instanceResource.setPriority(priority.name());

                    config.setResource(instanceResource);

                    Log.d(DEBUG_TAG, "Host:" + instanceResource.getHost());
                    Log.d(DEBUG_TAG, "port:" + instanceResource.getPort());
                    Log.d(DEBUG_TAG, "protocol:" + instanceResource.getProtocol());
                    Log.d(DEBUG_TAG, "type:" + instanceResource.getType());
                    Log.d(DEBUG_TAG, "priority:" + instanceResource.getPriority());
                } else {
                    Log.e(DEBUG_TAG, "Cannot get MUMSInstanceAllocation for type: "
                            + type.name()
                            + " of "
                            + priority.name());
                }
            }
        }

        // With a single CA certificate a missing file still sets an empty path; with two, each
        // missing file becomes an empty entry, so a missing second file yields a path like
        // "/dir/one.pem|".
        if (ConfigUtils.isUsingSingleCaCallCert()) {
            Log.d(DEBUG_TAG, "App has single CA cert");

            File caCertFile = CertUtil.getCACert();
            if (caCertFile != null) {
                final String caCertFilePath = caCertFile.getAbsolutePath();
                config.setCaCertPath(caCertFilePath);
                Log.d("Loaded CA cert for call engine. - " + caCertFilePath);
            } else {
                Log.e(DEBUG_TAG, "No CaCert path for single cert");
                config.setCaCertPath("");
            }
        } else {
            Log.d(DEBUG_TAG, "App has two CA certs");

            File caCertFileOne = CertUtil.getsCallEngineCACertOne();
            File caCertFileTwo = CertUtil.getsCallEngineCACertTwo();

            String certOnFilePath;
            String certTwoFilePath;

            if (caCertFileOne != null) {
                certOnFilePath = caCertFileOne.getAbsolutePath();
            } else {
                Log.w(DEBUG_TAG, "no path for cert one");
                certOnFilePath = "";
            }

            if (caCertFileTwo != null) {
                certTwoFilePath = caCertFileTwo.getAbsolutePath();
            } else {
                Log.w(DEBUG_TAG, "no path for cert two");
                certTwoFilePath = "";
            }

            // Add multiple cert files, each with filepath separated by "|" character
            String caCertFilePath = certOnFilePath + "|" + certTwoFilePath;
            config.setCaCertPath(caCertFilePath);
            Log.d("Loaded CA certs for call engine. - " + caCertFilePath);
        }

        // currentUser is a JID such as "name@server": parseServer gives the carrier and parseName
        // the username.
        config.setCarrier(StringUtils.parseServer(currentUser));
        config.setUsername(StringUtils.parseName(currentUser));
        config.setPassword(userPassword);
        boolean isEnableICE = IceUtil.isIceEnabled();
        Log.d(DEBUG_TAG, "config.SetIceEnabled(): " + isEnableICE);
        Log.d("ICE_TAG", "config.SetIceEnabled(): " + isEnableICE);

        config.setEnabledICE(isEnableICE);
        config.setSupportAutoRejectIncomingPushCallSinceBusy(true);
        config.setSupportSendDTMFWithSIPInfo(true);

        boolean enabledSrtp = ElvavoDatabase.System.enabledCallSrtp.getBooleanOrDefault(false);
        // The database flag is only the default here; a stored "ENABLED_SRTP" preference decides,
        // and SRTP media security is set only when the result is true.
        boolean enabledSrtpBackdoor = PrefStore.getBoolean("ENABLED_SRTP", enabledSrtp);

        if (enabledSrtpBackdoor) {
            Log.d("Call engine has enabled SRTP.");
            config.setMediaSecurity(M800ClientConfiguration.M800_MEDIA_SECURITY_IS_SECURE);
        }

        boolean mssServerFlag = ElvavoDatabase.System.isVoipMssEnabled();
        // The same resolved flag switches four features together: SSO token support, routing to
        // MSS, session timers and calling without registration.
        boolean mssServerFlagBackDoor = ElvavoDatabase.System.enabledMssBackdoor.getBooleanOrDefault(mssServerFlag);

        config.setSupportSSOToken(mssServerFlagBackDoor);
        config.setTargetServerToMSS(mssServerFlagBackDoor);
        config.setSupportSessionTimer(mssServerFlagBackDoor);
        config.setSupportCallingWithoutRegistration(mssServerFlagBackDoor);

        // With MSS on, an empty SSO token is logged and not set, but the device id and application
        // id are still added.
        if (mssServerFlagBackDoor) {
            //for SessionTimer
            Log.d("Session Timer enabled --> connect to MSS. Add also SSO info.");
            String ssoToken = ElvavoDatabase.User.getToken();
            if (TextUtils.isEmpty(ssoToken)) {
                Log.e("No SSO Token for call engine!!!");
            } else {
                config.setSSOToken(ssoToken);
            }

            config.setDeviceId(new DeviceInfoHelper(ApplicationClass.getInstance()).getDeviceId());
            config.setApplicationId(ElvavoDatabase.System.applicationIdentifier.getString());
        }

        config.setSupportAcknowledgePushCall(true);
        config.setSupportCallReconnection(false);

        // The hold tone must exist as a real file because the engine receives its absolute path;
        // if preparing it fails the client starts without a hold tone.
        File holdToneFile = prepareHoldToneFile();
        if (holdToneFile != null) {
            config.setHoldTone(holdToneFile.getAbsolutePath());
        } else {
            Log.e("Cannot prepare hold tone file!!!");
        }

        // Builds the audio-processing feature string from defaults, server values and preference
        // overrides; see setMSMEAudioFeatures.
        setMSMEAudioFeatures(config);

        Log.d(DEBUG_TAG, "carrier:" + config.getCarrier());
        Log.d(DEBUG_TAG, "username:" + config.getUsername());


        // Logging on sends engine logs to the external call log directory when it can be created;
        // logging off disables engine logs completely, overriding the destination set earlier.
        if (Log.isLogEnabled()) {
            // for debug build, write call log to log folder
            File dir = FileUtil.getDirectory(FileUtil.FileType.ExternalStorage);

            if (dir != null) {
                final File callLogDir = new File(dir, "CALL_LOG_" + ApplicationClass.getInstance().getPackageName());
                if (callLogDir.isDirectory() || callLogDir.mkdirs()) {
                    mCallLogDir = callLogDir;
                    final String callLogDirPath = callLogDir.getAbsolutePath();
                    config.setLogPath(callLogDirPath);
                    config.setLogsDestination(M800LogsDestination.LOGS_STDOUT_AND_FILE);
                    Log.d(DEBUG_TAG, "M800Call log path : " + callLogDirPath);
                }
            } else {
                Log.e(DEBUG_TAG, "Cannot set up call log path!");
                config.setLogsDestination(M800LogsDestination.LOGS_STDOUT);
            }
        } else {
            // disable all call engine log for others
            config.setLogsDestination(M800LogsDestination.LOGS_DISABLE);
        }

        // The delegate is attached after start; the client's ready and incoming-call callbacks
        // reach this class only through mClientDelegate.
        mM800Client.start(config);
        mM800Client.addDelegate(mClientDelegate);
        isStarted.set(true);
    }

    /**
     * Stops the client and clears isStarted, but leaves sessions, active ids and the delegate
     * registration untouched.
     */
    public void logout() {
        if (mM800Client != null) {
            Log.d(DEBUG_TAG, "Logout M800Client");
            mM800Client.stop(true);
            isStarted.set(false);
        }
    }

    public boolean isStarted() {
        return isStarted.get();
    }


    public CallSession getCallSessionById(String callId) {
        return CALL_SESSIONS.get(callId);
    }

    /**
     * Besides returning the active session, this has a side effect: when an active id is set but
     * has no session and no push bundle is waiting, it runs cleanUpCall, which also hides the
     * notification and broadcasts the end-call event.
     */
    public CallSession getCallSession() {
        CallSession ret = null;
        String temp = mActiveCallId;
        if (!TextUtils.isEmpty(temp)) {
            ret = CALL_SESSIONS.get(temp);

            if (ret == null) {
                if (!hasPendingCall()) {
                    Log.d(DEBUG_TAG, "No active call session nor even hasPendingCall() but found activeCallId " + getFormattedCallId() + ", will remove activeCallId. Destroy the screen");
                    cleanUpCall();
                }
            }
        } else {
            Log.d(DEBUG_TAG, "No active call session currently");
        }
        return ret;
    }

    /**
     * Accepts both short and long bundle keys ("c"/"callId", "t"/"type", "f"/"from"). Only
     * incoming-call push types go on; duplicates within an hour or calls that the call log reports
     * as not new are dropped. If the client is not ready, the bundle is stored for onClientReady
     * to replay.
     */
    public void handleInComingPushCall(Bundle bundle) {
        Log.d(DEBUG_TAG, "handleInComingPushCall");

        if (mM800Client == null) {
            Log.e("M800Client is null. Can't handle push call");
            return;
        }

        if (bundle == null) {
            Log.e("Bundle is null. Can't handle push call");
            return;
        }

        String callId = bundle.getString("c");
        if (TextUtils.isEmpty(callId)) {
            callId = bundle.getString("callId");
            Log.d(DEBUG_TAG, "callId got by key: 'callId' " + callId);
        }

        if (TextUtils.isEmpty(callId)) {
            Log.e(DEBUG_TAG, "Cannot find any callId!!! ");
            return;
        }

        String pushType = bundle.getString("t");
        if (TextUtils.isEmpty(pushType)) {
            pushType = bundle.getString("type");
        }
        Log.d(DEBUG_TAG, "type got by key: 'type' " + pushType);

        ElvavoPushNotificationType type = ElvavoPushNotificationType.fromString(pushType);

        if (type == ElvavoPushNotificationType.IncomingCall ||
                type == ElvavoPushNotificationType.IncomingCallSocial) {
            // cool what we want, do nothing
        } else {
            Log.wtf(DEBUG_TAG, "What is received here? " + pushType);
            return;
        }

        String from = bundle.getString("f");
        if (TextUtils.isEmpty(from)) {
            from = bundle.getString("from");
        }

        if (!TextUtils.isEmpty(from)) {
            // Example: "alice@example" gives caller "alice" and carrier "example"; a value without
            // "@" passes a null carrier to isNewCall.
            String[] caller = from.split("@");

            Long timeCallIdStamp = PUSH_CALL_ID_CACHE.get(callId);
            // The cache timestamp comes from elapsedRealtime, so a stamp taken 30 minutes ago plus
            // the one-hour timeout is still in the future and the push is treated as a duplicate.
            boolean isDuplicatedPushCall = timeCallIdStamp != null
                    && timeCallIdStamp + PUSH_CALL_ID_TIME_OUT > SystemClock.elapsedRealtime();
            if (isDuplicatedPushCall || !isNewCall(callId, caller[0], (caller.length > 1) ? caller[1] : null)) {
                // this is the old call, do not process again
                Log.e(DEBUG_TAG, "This call is not new, do not create any call session from bundle " + callId);
                return;
            }

            Log.d(DEBUG_TAG, "Is a new call, will continue to process.");
        } else {
            Log.e(DEBUG_TAG, "Cannot find Caller, haven't make the isNewCall check.");
        }

        SocialIdentity socialIdentity = null;
        // A social identity is built only for IncomingCallSocial pushes, and only when the caller
        // name "n", social info "sT" and social id "sI" are all non-empty.
        if (type == ElvavoPushNotificationType.IncomingCallSocial) {
            String callerName = bundle.getString("n");
            String socialInfo = bundle.getString("sT");
            String socialId = bundle.getString("sI");

            if (!(TextUtils.isEmpty(callerName)
                    || TextUtils.isEmpty(socialInfo)
                    || TextUtils.isEmpty(socialId))) {
                socialIdentity = new SocialIdentity(socialId, callerName, socialInfo);
            }
        }

        if (isM800ClientReady()) {
            // The id is cached only when the client is ready, so a bundle parked in
            // mPushCallBundle is not seen as a duplicate when onClientReady replays it.
            stackPushCallIdCache(callId);
            if (isPhoneBusy()) {
                Log.d("User is under native call. Reject the incoming push call.");
                // The whole bundle goes to the engine so it can reject that push call as busy
                // while a native phone call is active.
                mM800Client.rejectCallSinceBusy(bundle);
            } else {
                try {
                    M800IncomingCall call = mM800Client.createIncomingCall(bundle);
                    if (call != null) {
                        handleIncomingCall(call, socialIdentity, bundle);
                        // A push call handled successfully clears any parked bundle so
                        // onClientReady will not replay it.
                        mPushCallBundle = null;
                    } else {
                        Log.e(DEBUG_TAG, "Cannot get call from mM800Client.catchRemoteNotification(bundle)" +
                                ", is currently talking?");
                    }
                } catch (Exception e) {
                    Log.wtf(DEBUG_TAG, "Cannot get call from mM800Client.catchRemoteNotification(bundle)", e);
                }
            }
        } else {
            Log.e(DEBUG_TAG, "Receives an incoming push call bundle but MSME call engine cannot be loaded, wait.");
            mPushCallBundle = bundle;
        }
    }

    /**
     * Returns silently while another engine call or a native call is active. Blocked callers are
     * rejected only for non-push calls, and listeners hear about the call before its session is
     * created on the handler thread.
     */
    private void handleIncomingCall(final M800IncomingCall call, SocialIdentity socialInfo, final Bundle bundle) {
        Log.d(DEBUG_TAG, "HandleIncomingCall");

        if (call.hasOtherActiveCalls() || isPhoneBusy()) {
            Log.d(DEBUG_TAG, "Cannot handleIncomingCall. Already talking in a call, cannot handle the new incoming call");
            return;
        }

        // The remote JID is "username@carrier", or only the username when the call has no carrier;
        // the blocked-user lookup and the CallSession use this form.
        final String remoteJid = call.getRemoteUsername()
                + ((call.getRemoteCarrier() != null) ? "@" + call.getRemoteCarrier() : "");

        if (!call.isPushCall() && isUserBlocked(remoteJid)) {
            call.reject("Blocked user");
            Log.e(DEBUG_TAG, "We have blocked the user , reject him/she! " + remoteJid);
            return;
        }

        notifyCallSessionListener(call);

        Log.d(DEBUG_TAG, "handleIncomingCall, will create call session and start call screen  remoteJid = " +
                remoteJid + "  callState = " + call.getState() + "  startTime = " + call.getStartTime() + "  endTime = " + call.endTime());

        final String nativeCallId = call.getCallId();
        final String callId = getCallId(call);

        String finalSocialName = null;
        String finalSocialId = null;

        if (socialInfo != null && socialInfo.isInfoValid()) {
            finalSocialName = socialInfo.getSocialName();
            finalSocialId = socialInfo.getSocialId();
        }

        // Copies into new final locals because the runnable below may only capture effectively
        // final variables, and the two originals are assigned more than once.
        final String finalSocialId1 = finalSocialId;
        final String finalSocialName1 = finalSocialName;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A push bundle's "n" value, when present, becomes the session's default display
                // name.
                final CallSession callSession = new CallSession(call, remoteJid, finalSocialId1, finalSocialName1);

                if (bundle != null && bundle.containsKey("n")) {
                    callSession.setDefaultDisplayName(bundle.getString("n"));
                }

                Log.d(DEBUG_TAG, String.format("CallSession: callId = %s", callId));
                CALL_SESSIONS.put(callId, callSession);

                // The active ids must be assigned before startRinging, which reads
                // mActiveNativeCallId to check that no other engine call is ongoing.
                mActiveCallId = callId;
                mActiveNativeCallId = nativeCallId;

                // Passing false schedules a check that forces the screen on if it is off, so the
                // incoming call is visible.
                acquireWakeLockForCall(false);

                String displayName = callSession.getDisplayName();
                displayCallStateNotification(M800Call.M800CallState.Incoming, displayName);

                startRinging();
                startCallScreen();

            }
        });
    }

    private boolean isUserBlocked(String jid) {
        return ManagedObjectFactory.UserProfile.isBlockedUser(jid);
    }

    /**
     * Called when the user answers or declines the ringing call: it registers the proximity wake
     * lock and posts stopRinging, so the ringer stops on the handler thread after any runnables
     * already queued.
     */
    public void onUserResponseToIncomingCall() { // the user click answer/decline/... the incoming call
        Log.d(DEBUG_TAG, "onUserResponseToIncomingCall");

        acquireWakeLockForCall(true);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                stopRinging();
            }
        });
    }

    /**
     * Missed-call bundles use the same call id keys as push calls. The bundle is still given to
     * createIncomingCall so the engine sees the call, though the returned call is ignored;
     * onCallMissed then stops ringing if this call is the one ringing.
     */
    public void onReceiveMissCallBundle(Bundle bundle) {
        if (bundle == null) {
            Log.e("Bundle is null. Return");
            return;
        }

        String callId = bundle.getString("c");
        if (TextUtils.isEmpty(callId)) {
            callId = bundle.getString("callId");
        }

        if (TextUtils.isEmpty(callId)) {
            Log.d(DEBUG_TAG, "Cannot handle missed call as callId " + callId
                    + " cannot be found");
        } else {
            if (mM800Client != null) {
                mM800Client.createIncomingCall(bundle);
            }
            onCallMissed(callId);
        }
    }

    /**
     * Acts only while ringing and when the id matches the active call or no call is active, so a
     * missed call for another id leaves the current ring alone.
     */
    public void onCallMissed(final String callId) {
        Log.d(DEBUG_TAG, "OnCallMissed (active:target) " + getActiveCallId() + ":" + callId);
        if (sIsRinging
                && (mActiveCallId == null || callId.equals(mActiveCallId))) { //stop ringing when current callId == mActiveCallId
            mPendingToStopRinging = true;
            onUserResponseToIncomingCall();
            hideCallStateNotification();
            cleanUpCall(callId);
        }
    }

    /**
     * To make Onnet call
     *
     * @param jid         The JID of the user to call.
     * @param socialId    The social id if call from social.
     * @param forceToDial If force to make call.
     */
    public synchronized void onNetCallToUserWithJID(
            String jid,
            String socialId,
            boolean forceToDial) {

        // Does not dial directly: the request goes to MainActivity to obtain permission, and the
        // request's call() later runs makeOnNetCall. Nothing happens when MainActivity has no
        // instance.
        requestOutgoingCallAction(new OnnetCallRequest(
                jid, socialId, forceToDial));
    }

    /**
     * To make Offnet call.
     *
     * @param phone       The phone number to call.
     * @param jid         The JID related to the number.
     * @param forceToDial If force to make call.
     */
    public synchronized void offNetCallToPhoneNumber(
            String phone,
            String jid,
            boolean forceToDial) {

        requestOutgoingCallAction(new OffnetCallRequest(
            phone, jid, forceToDial));
    }

    /**
     * A null request or a missing MainActivity drops the call request without any result or
     * callback.
     */
    private synchronized void requestOutgoingCallAction(CallRequest callRequest) {
        if (callRequest == null) {
            return;
        }

        MainActivity mainActivity = MainActivity.getInstance();

        if (mainActivity == null) {
            return;
        }

        mainActivity.requestOutgoingCallPermission(callRequest);
    }

    /**
     * Returns the first failing pre-check or a creation failure; on SUCCESS the session is only
     * scheduled, and dialing happens later in the posted runnable. targetJid must contain "@"
     * because both halves of the split are read.
     */
    private synchronized OUT_GOING_CALL_RESULT makeOnNetCall (
        final String targetJid, final String socialId, boolean forceToDial) {

        OUT_GOING_CALL_RESULT out_going_call_result_code = doPreOutgoingCallChecking(forceToDial);
        if (out_going_call_result_code != null) {
            return out_going_call_result_code;
        }

        final String userName = ElvavoDatabase.UserProfile.getProfile().getName();

        // only get username(phone number) and carrier. example: username@carrier
        final String[] targetJidArray = targetJid.split("\\s*@\\s*");

        // An empty id is passed to createOutgoingCall; the call's real id is read back from the
        // created call below.
        final String callId = "";
        String selectedSocialName;
        String selectedSocialId;

        Map<String,String> userInfo = new HashMap<>();

        String base64EncodedUserName;
        if(TextUtils.isEmpty(userName)) {
            base64EncodedUserName = "";
        } else {
            // The caller's own profile name is sent Base64 encoded as the display name, or an
            // empty string when the profile has no name.
            base64EncodedUserName = getBase64EncodedString(userName);
        }

        final String displayName;
        if (TextUtils.isEmpty(base64EncodedUserName)) {
            displayName = "";
        } else {
            displayName = base64EncodedUserName;
        }

        final String remoteNumber = targetJidArray[0];
        final String carrier = targetJidArray[1];

        selectedSocialName = ElvavoDatabase.Social.facebookDisplayName.getString();
        selectedSocialId = ElvavoDatabase.Social.facebookId.getString();

        final M800OutgoingCall outgoingCall;

        DBSocialContact socialContact = null;
        if(socialId != null) {
            socialContact = ManagedObjectFactory.SocialContact.getSocialContact(socialId, SocialNetworkType.FACEBOOK);
        }

        // Social headers are added only when the target social contact is found and this user has
        // a stored Facebook id: X-Social-Identity carries the caller's own Facebook identity and
        // X-Social-SocialNameBase64 the contact's encoded name.
        boolean socialContactExist =
            socialContact != null && selectedSocialId != null;

        if (socialContactExist) {
            String selectedSocialNetwork = socialContact.getName();

            String remoteSocialInfo =  SocialIdentity.getInfoString(selectedSocialName, selectedSocialId, SocialNetworkType.FACEBOOK);
            if (!TextUtils.isEmpty(remoteSocialInfo)) {
                userInfo.put("X-Social-Identity", remoteSocialInfo);
                Log.d(DEBUG_TAG, "X-Social-Identity: " + remoteSocialInfo);
            }

            String encodedSocialName = getBase64EncodedString(selectedSocialNetwork);

            userInfo.put("X-Social-SocialNameBase64", encodedSocialName);
            Log.d(DEBUG_TAG, "X-Social-SocialNameBase64 " + encodedSocialName);
        }

        if(mM800Client == null) {
            outgoingCall = null;
        } else {
            outgoingCall = mM800Client.createOutgoingCall(remoteNumber, displayName, carrier, userInfo, callId);
        }

        if(outgoingCall == null) {
            Log.e("Cannot create outgoing call!!! - " + remoteNumber + "|" + carrier);
            out_going_call_result_code = OUT_GOING_CALL_RESULT.FAIL_cannotCreateM800Call;
            return out_going_call_result_code;
        }

        notifyCallSessionListener(outgoingCall);
        final String nativeCallId = outgoingCall.getCallId();
        final String callId2 = getCallId(outgoingCall);

        // ICE is set on the call itself from the current IceUtil setting, which may differ from
        // the value given to the configuration in start.
        if (IceUtil.isIceEnabled()) {
            Log.d(DEBUG_TAG, "call.enableICE(true)");
            Log.d("ICE_TAG", "call.enableICE(true)");
            outgoingCall.setIceEnabled(true);
        } else {
            Log.d(DEBUG_TAG, "call.enableICE(false)");
            Log.d("ICE_TAG", "call.enableICE(false)");
            outgoingCall.setIceEnabled(false);
        }

        // The social id is kept on the session only when the social headers were sent.
        final String finalSocialId = socialContactExist ? socialId : null;
        // The session is created, made active and shown before dial, so the call screen can find
        // it through getCallSession when it opens.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final CallSession callSession = new CallSession(outgoingCall, targetJid, finalSocialId, null);
                CALL_SESSIONS.put(callId2, callSession);
                mActiveCallId = callId2;
                mActiveNativeCallId = nativeCallId;
                startCallScreen();
                callSession.dial();
            }
        });

        Context context = ApplicationClass.getInstance();
        Intent intent = new Intent();
        intent.setAction("action_update_call_session_ui");
        // This broadcast is sent from the calling thread right away, so receivers may run before
        // the posted runnable has stored the session.
        context.sendBroadcast(intent);

        out_going_call_result_code = OUT_GOING_CALL_RESULT.SUCCESS;
        return out_going_call_result_code;
    }


    /**
     * Same flow as makeOnNetCall but for a plain number: empty display name and carrier, no social
     * headers and no ICE setting on the call.
     */
    private synchronized OUT_GOING_CALL_RESULT makeOffnetCall(String remoteNumber, final String jid, boolean forceToDial) {
        OUT_GOING_CALL_RESULT out_going_call_result_code = doPreOutgoingCallChecking(forceToDial);
        if (out_going_call_result_code != null) {
            return out_going_call_result_code;
        }

        final String callId = "";
        final String displayName = "";
        final String carrier = "";

        Map<String, String> userInfo = new HashMap<>();

        final M800OutgoingCall outgoingCall;
        if(mM800Client == null) {
            Log.e("mM800Client is null!!!!");
            out_going_call_result_code = OUT_GOING_CALL_RESULT.FAIL_M800ClientUnavailable;
            return out_going_call_result_code;
        }

        outgoingCall = mM800Client.createOutgoingCall(remoteNumber, displayName, carrier, userInfo, callId);

        if(outgoingCall == null) {
            Log.e("Cannot create outgoing call!!! - " + remoteNumber);
            out_going_call_result_code = OUT_GOING_CALL_RESULT.FAIL_cannotCreateM800Call;
            return out_going_call_result_code;
        }

        notifyCallSessionListener(outgoingCall);
        Log.d(DEBUG_TAG, "OffNetCall Object: " + outgoingCall.getRemoteUsername());

        final String nativeCallId = outgoingCall.getCallId();
        final String callId2 = getCallId(outgoingCall);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CallSession callSession = new CallSession(outgoingCall, jid, null, null);
                CALL_SESSIONS.put(callId2, callSession);
                mActiveCallId = callId2;
                mActiveNativeCallId = nativeCallId;
                startCallScreen();
                callSession.dial();
            }
        });


        Context context = ApplicationClass.getInstance();
        Intent intent = new Intent();
        intent.setAction("action_update_call_session_ui");
        context.sendBroadcast(intent);

        out_going_call_result_code = OUT_GOING_CALL_RESULT.SUCCESS;
        return out_going_call_result_code;
    }

    /**
     * Checks run in a fixed order and the first failure is returned: network, native call, client
     * existence, client readiness, then existing VoIP calls. A null result means the caller may go
     * ahead.
     */
    private OUT_GOING_CALL_RESULT doPreOutgoingCallChecking(boolean forceToDial) {
        OUT_GOING_CALL_RESULT out_going_call_result_code;

        if (!isNetworkReady()) {
            out_going_call_result_code = OUT_GOING_CALL_RESULT.FAIL_networkUnavailable;
            return out_going_call_result_code;
        }

        if(isPhoneBusy()) {
            out_going_call_result_code = OUT_GOING_CALL_RESULT.FAIL_havingActiveNativeCall;
            return out_going_call_result_code;
        }

        if (!isM800ClientAvailable()) {
            Log.e(DEBUG_TAG, "M800Client is not available!!! Will not make call!");
            out_going_call_result_code = OUT_GOING_CALL_RESULT.FAIL_M800ClientUnavailable;
            return out_going_call_result_code;
        }

        if (!isM800ClientReady()) {
            Log.e(DEBUG_TAG, "M800Client is not ready!!! Will not make call!");
            out_going_call_result_code = OUT_GOING_CALL_RESULT.FAIL_M800ClientNotReady;
            return out_going_call_result_code;
        }

        // With forceToDial, the existing call is cleaned up (its session hung up and state reset)
        // instead of failing with FAIL_havingActiveCallSession.
        if (isVOIPPhoneBusy()) {
            if (forceToDial) {
                cleanUpCall();
                //go ahead making call
            }else{
                Log.e(DEBUG_TAG, "There is an active callSession!!! Will not make call!");
                out_going_call_result_code = OUT_GOING_CALL_RESULT.FAIL_havingActiveCallSession;
                return out_going_call_result_code;
            }
        }
        return null;
    }

    private String getBase64EncodedString(String src) {
        return ElvavoStringUtils.encodeBase64(src);
    }

    public boolean isM800ClientAvailable() {
        return mM800Client != null;
    }

    public M800Client getM800Client() {
        return mM800Client;
    }

    /**
     * Initialized, Ready and Registered all count as ready; any other client state blocks dialing,
     * answering and push call handling.
     */
    public boolean isM800ClientReady() {
        return (mM800Client != null &&
                (mM800Client.getState() == M800Client.M800ClientState.Ready ||
                        mM800Client.getState() == M800Client.M800ClientState.Initialized ||
                        mM800Client.getState() == M800Client.M800ClientState.Registered));
    }

    public String getActiveCallId() {
        return mActiveCallId;
    }

    private String getFormattedCallId() {
        String activeCallId = mActiveCallId;
        return TextUtils.isEmpty(activeCallId) ? "#null" : "#" + activeCallId;
    }
    
    /**
     * Synchronized with the other locked methods; removes only the active session, hangs it up and
     * clears both active ids. Other entries in CALL_SESSIONS stay.
     */
    public synchronized void resetActiveCall() {
        Log.d(DEBUG_TAG, "resetActiveCallId");
        String activeCallId = mActiveCallId;
        if (!TextUtils.isEmpty(activeCallId)) {
            Log.d(DEBUG_TAG, "remove mActiveCallId : " + activeCallId);

            final CallSession session = CALL_SESSIONS.remove(activeCallId);
            if (session != null) {
                session.hangup();
            }

            mActiveCallId = null;
            mActiveNativeCallId = null;
        }
    }

    /**
     * Returns element 0 of PhoneUtil's result for the user's number, or "" when the user has no
     * phone number; getCallRegion reads element 1 of the same result.
     */
    public static String getCountryCode() { // mobile's country code/ region code
        String currentUserPhoneNumber = ElvavoDatabase.User.getPhoneNumber();
        String callRegion = "";
        if (TextUtils.isEmpty(currentUserPhoneNumber)) {
            callRegion = "";
        } else {
            Log.d(DEBUG_TAG, "initialize Country Code / Region code for number " + currentUserPhoneNumber);
            List<?> countryCodeAndRegionCode = PhoneUtil.countryRegionPhoneNumber(currentUserPhoneNumber);
            callRegion = (String) countryCodeAndRegionCode.get(0);
        }
        return callRegion;
    }

    public static String getCallRegion() {
        String currentUserPhoneNumber = ElvavoDatabase.User.getPhoneNumber();
        String callRegion = "";
        if (TextUtils.isEmpty(currentUserPhoneNumber)) {
            callRegion = "";
        } else {
            Log.d(DEBUG_TAG, "initialize Country Code / Region code for number " + currentUserPhoneNumber);
            List<?> countryCodeAndRegionCode = PhoneUtil.countryRegionPhoneNumber(currentUserPhoneNumber);
            callRegion = (String) countryCodeAndRegionCode.get(1);
        }
        return callRegion;
    }

    public boolean isRinging() {
        return sIsRinging;
    }

    public boolean isPendingToStopRinging() {
        return mPendingToStopRinging;
    }

    public boolean isPhoneBusy() {
        return sNativePhoneManager.isNativePhoneBusy();
    }

    protected boolean hasPendingCall() {
        return mPushCallBundle != null;
    }

    /**
     * Busy means the engine reports any call at all, whatever its state.
     */
    public boolean isVOIPPhoneBusy() { // voip is busy when there is a call ringing,canceling, making, ..
        if(mM800Client != null && (mM800Client.hasCalls())){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Same check while ignoring one call, so the ringing call's own id does not count as another
     * call in startRinging.
     */
    public boolean isVOIPPhoneBusy(String exceptCallId) { // voip is busy when there is a call ringing,canceling, making, ..
        if(mM800Client != null && (mM800Client.hasCallActiveExcept(exceptCallId))){
            return true;
        }else{
            return false;
        }
    }

    /**
     * True only when an active id is set, the engine has calls and getCallSession finds the
     * session; that last step can run cleanUpCall when the session is missing.
     */
    public boolean isVOIPPhoneInCall() {
        boolean ret = false;
        if (!StringUtils.isNullOrEmpty(mActiveCallId)) {
            if (isVOIPPhoneBusy()) {
                CallSession session = getCallSession();
                if (session != null) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public boolean canAnswerCall()
    {
        boolean status = true;

        if (isM800ClientReady()) {//can answer voip call only when M800Client is ready
            status = true;
        } else {
            status = false;
            Log.e(DEBUG_TAG, "Cannot answer call since M800Client is not ready:");
        }

        return status;
    }

    public boolean isVoiceEnabled() {
        return M800Factory.getAudio() != null;
    }

    private boolean isNetworkReady() {
        return ElvavoNetworkUtil.isNetworkConnected(ApplicationClass.getInstance());
    }

    /**
     * At capacity the oldest inserted id is evicted before the new one is stored. Re-putting an
     * existing id refreshes its timestamp but keeps its original position in the order.
     */
    private void stackPushCallIdCache(String callId) {
        if (PUSH_CALL_ID_CACHE.size() >= PUSH_CALL_ID_CACHE_CAPACITY) {
            Log.d(DEBUG_TAG, "PUSH_CALL_ID_CACHE_CAPACITY reached");
            Set<String> keySet = PUSH_CALL_ID_CACHE.keySet();
            Object[] idArray = keySet.toArray();
            String eldestId = (String) idArray[0];
            PUSH_CALL_ID_CACHE.remove(eldestId);
        }

        PUSH_CALL_ID_CACHE.put(callId, SystemClock.elapsedRealtime());
    }

    private boolean isNewCall(String callId, String remoteJid, String carrier) {
        return ElvavoCallLogHelper.isNewCall(callId, remoteJid, carrier, 86400000);
    }

    public void notifyNetworkChange() {
        if (mM800Client == null) {
            Log.d(DEBUG_TAG, "NotifyNetworkChange failure because M800Client is not set ");
            return;
        }

        mM800Client.notifyNetworkChange();
    }

    /**
     * Native call starting: a ringing VoIP call is hung up or, without a session, silenced and
     * cleaned up; a talking call is put on forced hold; any other session is hung up. Native call
     * ending: a held VoIP call is released, its audio resumed and the call screen reopened.
     */
    public void alertNativePhoneStateChange(boolean nativeIsBusy) { // see if  it should hold or resume for the active voip call
        Log.d(DEBUG_TAG, "alertNativePhoneStateChange. NativeIsBusy == " + nativeIsBusy);
        final CallSession callSession = getCallSession();

        if(nativeIsBusy) { // if native phone is active, we hold the call, and block for new voip incoming call
            if (isRinging()) {
                Log.d(DEBUG_TAG, "cancel INCOMING but not yet took VOIP call for incoming native call");
                if (callSession != null) {
                    callSession.hangup();
                } else {
                    onUserResponseToIncomingCall();
                    cleanUpCall();
                }

            } else if (callSession != null) {
                if (callSession.isInTalk()) {
                    Log.d(DEBUG_TAG, "holding VOIP call for incoming native call");
                    callSession.forceHold(true);
                } else {
                    Log.d(DEBUG_TAG, "cancelling VOIP call for incoming native call");
                    callSession.hangup();
                }
            }else {
                Log.d(DEBUG_TAG, "No active call session, do not need to handle anything.");
            }
        } else { // if native phone call ends, we resume the voip call and bring back the call screen
                Log.d(DEBUG_TAG, "Bringing back elvavo callscreen after nativePhoneCall terminated");

                if (isVOIPPhoneInCall()) {
                    if (callSession != null) {
                        callSession.forceHold(false);
                        callSession.resumeAudioChannel();
                    }
                    mHandler.post(new Runnable() {
                        public void run() {
                            startCallScreen();
                        }
                    });
                }
        }
    }
    
    /**
     * The extra tells MainActivity which content to show; CLEAR_TOP with SINGLE_TOP reuses an
     * existing MainActivity instead of stacking a new one, and NEW_TASK is needed because the
     * Application context starts it.
     */
    public void startCallScreen() {
        Log.d(DEBUG_TAG, "startCallScreen");
        ApplicationClass app = ApplicationClass.getInstance();
        Intent intent = new Intent(app, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CALL_SCREEN.ordinal());
        app.startActivity(intent);
    }

    /**
     * Passes the finished call's details as extras so MainActivity can open its end-call dialog.
     */
    protected void startEndCallScreen(String jid, String number, String socialId, int terminateCode, long duration, double creditUsed, String callId) {
        ApplicationClass app = ApplicationClass.getInstance();
        Intent intent = new Intent(app, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_END_CALL_DIALOG.ordinal());
        intent.putExtra("com.elvavo.elvavo.end_call.jid", jid);
        intent.putExtra("com.elvavo.elvavo.call.id", callId);
        intent.putExtra("com.elvavo.elvavo.end_call.number", number);
        intent.putExtra("com.elvavo.elvavo.end_call.social_id", socialId);
        intent.putExtra("com.elvavo.elvavo.end_call.terminate_code", terminateCode);
        intent.putExtra("com.elvavo.elvavo.end_call.duration", duration);
        intent.putExtra("com.elvavo.elvavo.end_call.credit_used", creditUsed);
        app.startActivity(intent);
    }


    private void startRinging() {
        String callId = mActiveNativeCallId;
        Log.d(DEBUG_TAG, "Start ringing for callId = " + callId);
        // Rings only when an engine call id is active and the engine has no call other than that
        // one.
        if (callId != null && !isVOIPPhoneBusy(callId)) {
            mAlertController.startAlert(new AlertController.AlertOption(
                    FileUtil.getFile(FileUtil.FileType.Asset, "ring_tone.mp3"),
                    ElvavoRingerUtils.getInstance().shouldVibrate(ApplicationClass.getInstance())));
            // Reads the controller's state instead of assuming success, so a failed alert leaves
            // sIsRinging false and stopRinging will not try to stop it.
            sIsRinging = mAlertController.isAlerting();
        } else {
            Log.i(DEBUG_TAG, "There is another call under going. Not playing ringing.");
        }
    }

    /**
     * Always turns the speakerphone off and clears both ringing flags. The ringer is stopped only
     * if a ring had started.
     */
    protected void stopRinging() {
        AudioManager audioManager = (AudioManager) ApplicationClass.getInstance()
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        if (sIsRinging) {
            mAlertController.stopAlert();
        }
        sIsRinging = false;
        mPendingToStopRinging = false;
    }

    /**
     * Cleans up only when the id matches the active call or no call is active, so a late event for
     * an older call cannot tear down the current one.
     */
    public void cleanUpCall(String callId) {
        Log.d(DEBUG_TAG, "cleanUpCall active:target " + getFormattedCallId() + ":" + callId);
        if (mActiveCallId == null || callId.equals(mActiveCallId)) {
            cleanUpCall();
        } else {
            Log.d(DEBUG_TAG, "cleanUpCall not works because callId is unmatched " + getFormattedCallId() + ":" + callId);
        }
    }

    /**
     * Order matters: the session is hung up and ids cleared first, then audio is reset to
     * earpiece, unmuted and out of communication mode, the notification is removed, the end-call
     * broadcast is sent and the sensor and wake locks are released.
     */
    public void cleanUpCall() {
        Log.d(DEBUG_TAG, "cleanUpCall " + getFormattedCallId());

        resetActiveCall();

        M800Audio audio = M800Factory.getAudio();

        if (audio != null) {
            audio.setSpeaker(false);
            audio.unmute();
            audio.setCommunicationMode(false, false, null);
        }

        hideCallStateNotification();
        ApplicationClass app = ApplicationClass.getInstance();
        Intent intent = new Intent();
        intent.setAction("com.elvavo.elvavo.event.end_call");
        app.sendBroadcast(intent);

        unregisterProxySensor();
        unregisterProximityWakeLock();
    }

    /**
     * Uses the same notification id that hideCallStateNotification cancels, so each new state
     * replaces the previous notification.
     */
    private void showCallStateNotification(Notification notification) {
        ApplicationClass app = ApplicationClass.getInstance();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(44, notification);
    }

    public void hideCallStateNotification() {
        Log.d(DEBUG_TAG, "hideCallStatusInNotificationBar");
        ApplicationClass app = ApplicationClass.getInstance();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(44);
    }
    
    /**
     * Builds the status-bar entry for a call state; states outside the switch return without
     * touching the current notification. Only the Incoming notification is cancelled when tapped.
     */
    public void displayCallStateNotification(M800Call.M800CallState condition, String displayName) {
        Log.d(DEBUG_TAG, "displayCallStateNotification");
        
        ApplicationClass app = ApplicationClass.getInstance();
      
        Intent gotoMainIntent = new Intent(app, MainActivity.class);
        gotoMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        gotoMainIntent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CALL_SCREEN.ordinal());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time a notification is built.
        PendingIntent contentIntent = PendingIntent.getActivity(app, 0, gotoMainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Resources resources = app.getResources();
        String message;
        switch (condition) {
            case Incoming:
            case Answering:
                if (!TextUtils.isEmpty(displayName)) {
                    message = String.format(resources.getString(R.string.NEW_CALLING_ELVAVO), displayName);
                } else {
                    message = resources.getString(R.string.ss_incoming_calls);
                }
                break;
            case Outgoing:
                message = resources.getString(R.string.CALLING);
                break;
            case LocalHeld:
            case RemoteHeld:
                message = resources.getString(R.string.HOLD_TXT);
                break;
            case Talking:
                message = resources.getString(R.string.ONGOING_CALL);
                break;
            default:
                return;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.conf_notification_icon)
                .setContentTitle(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(condition == M800Call.M800CallState.Incoming);

        Notification notification = notificationBuilder.build();

        showCallStateNotification(notification);
    }
    
    /**
     * Engine callbacks; each one reaches CallManager state through the enclosing instance.
     */
    private final M800ClientDelegate mClientDelegate = new M800ClientDelegate() {

        @Override
        public void onClientInitialized(M800Client client, Bundle bundle) {
            Log.d(DEBUG_TAG, "onClientInitialized");
            // An initialized client is handled like a ready one, matching isM800ClientReady, which
            // accepts both states.
            onClientReady(client, bundle);
        }

        @Override
        public void onClientReady(M800Client client, Bundle bundle) {
            Log.d(DEBUG_TAG, "onClientReady");
            if (hasPendingCall()) {
                // The field is cleared before the replay so handleInComingPushCall can park the
                // bundle again if the client is still not ready.
                Bundle temp = mPushCallBundle;
                mPushCallBundle = null;
                handleInComingPushCall(temp);
            } else if (getCallSession() != null && getCallSession().isPendingToAnswer()){
                Log.d(DEBUG_TAG, "Has pending call to answer, try to answer now");
                getCallSession().answer();
                mPushCallBundle = null;
            }
        }

        @Override
        public void onClientNotReady(M800Client client, int reason, Bundle bundle) {
            Log.d(DEBUG_TAG, "onClientNotReady: " + reason);
        }

        @Override
        public void onClientRegistered(M800Client client, Bundle bundle) {
            Log.d(DEBUG_TAG, "onClientRegistered");
        }

        @Override
        public void onOodResponse(M800Client client, long status, long code, short platform, boolean param) {
            Log.d(DEBUG_TAG, "onOodResponse");
        }

        @Override
        public void onCallReconcile(M800Client client, M800IncomingCall incomingCall, M800OutgoingCall outgoingCall, boolean redirected, StringMap headers) {
            Log.d(DEBUG_TAG, "onCallReconcile");
        }

        @Override
        public void onIncomingCallReceived(M800Client client, M800IncomingCall call, StringMap userInfo) {
            Log.d(DEBUG_TAG, "onIncomingCall");

            // The call's user info may carry the caller's X-Social-Identity header, which
            // makeOnNetCall adds on the calling side.
            Map<String, String> infoMap = M800Utils.fromStringMap(userInfo);
            SocialIdentity socialIdentity = null;

            if(infoMap.size() > 0) {

                String socialInfo = infoMap.get("X-Social-Identity");
                if (!TextUtils.isEmpty(socialInfo)) {
                    Log.d(DEBUG_TAG, "Found socialInfo in userInfo: " + socialInfo);
                    socialIdentity = new SocialIdentity(socialInfo);
                }
            }
            // Passes any parked push bundle so its "n" display name can be used; the bundle is
            // null when none is waiting.
            handleIncomingCall(call, socialIdentity, mPushCallBundle);
        }
    };

    /**
     * Disabling also forces the screen out of the dimmed state at once; enabling takes effect at
     * the next sensor reading.
     */
    public void toggleProximityScreenLock(boolean bEnable) {
        Log.d(DEBUG_TAG, "toggleProximityScreenLock " + bEnable);
        mProximityScreenLockEnabled = bEnable;
        if(mProximityScreenLockEnabled == false){
            setScreenDimAndTouchLock(false);
        }
    }

    //====================================Proximity Sensor Related function =======================================
    private void acquireWakeLockForCall(boolean screenOn) {
        setScreenDimAndTouchLock(screenOn);
    }

    /**
     * Enabling acquires the proximity wake lock at once; in either case a check runs one second
     * later. A newer call cancels the previous check, so only the last request is enforced.
     */
    private void setScreenDimAndTouchLock(boolean enableLock) {
        if(proximityWakeLockGuaranteeHandler == null) {
            proximityWakeLockGuaranteeHandler = new Handler(ApplicationClass.getInstance().getMainLooper());
        }

        if(enableLock) {
            registerProximityWakeLock();
        }

        if(lastProximityWakeLockGuaranteeTask != null) {
            proximityWakeLockGuaranteeHandler.removeCallbacks(lastProximityWakeLockGuaranteeTask);
        }

        lastProximityWakeLockGuaranteeTask = new ProximityWakeLockGuaranteeTask(enableLock);
        proximityWakeLockGuaranteeHandler.postDelayed(lastProximityWakeLockGuaranteeTask, 1000L);
    }

    /**
     * Runs one second after a lock change and corrects the screen: when dimming was requested and
     * the screen is on, it drops the forcing lock; when undimming was requested but the screen is
     * still off, it acquires a bright lock that wakes it. In the other two cases nothing changes.
     */
    private class ProximityWakeLockGuaranteeTask implements Runnable {
        private boolean mExpectResult;

        public ProximityWakeLockGuaranteeTask(boolean expectResult) {
            mExpectResult = expectResult;
        }

        public void run() {
            boolean isScreenOn = false;

            // Cleared first so setScreenDimAndTouchLock will not try to cancel a task that has
            // already run.
            lastProximityWakeLockGuaranteeTask = null;

            PowerManager powerManager = (PowerManager) ApplicationClass.getInstance().getSystemService(Context.POWER_SERVICE);

            //noinspection deprecation
            isScreenOn = Build.VERSION.SDK_INT >= 20 ? powerManager.isInteractive() : powerManager.isScreenOn();

            if (mExpectResult && isScreenOn) {
                if(standardWakeLock != null && standardWakeLock.isHeld()) {
                    try {
                        standardWakeLock.release();
                    } catch(Exception e) {
                        Log.e(DEBUG_TAG, e);
                    }
                    standardWakeLock = null;
                }
            } else if(!mExpectResult && !isScreenOn){
                if(standardWakeLock != null && standardWakeLock.isHeld()) {
                    try {
                        standardWakeLock.release();
                    } catch (Exception e) {
                        Log.e(DEBUG_TAG, e);
                    }
                    standardWakeLock = null;
                }

                // Not reference counted, so one release frees it however often acquire is called.
                if(standardWakeLock == null) {
                    standardWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, DEBUG_TAG);
                    standardWakeLock.setReferenceCounted(false);
                }

                try {
                    standardWakeLock.acquire();
                } catch (Exception e) {}
            }
        }
    }

    public void addCallSessionListener(CallSessionListener callSessionListener) {
        mCallSessionListenerSet.add(callSessionListener);
    }

    public boolean removeCallSessionListener(CallSessionListener callSessionListener) {
        return mCallSessionListenerSet.remove(callSessionListener);
    }

    /**
     * Runs each listener on the calling thread; an exception from a listener stops the loop and
     * reaches the caller.
     */
    private void notifyCallSessionListener(M800Call call) {
        for (CallSessionListener callSessionListener : mCallSessionListenerSet)
            callSessionListener.onCall(call);
    }

    /**
     * Returns false only for an exact match with one of the two listed model strings; every other
     * model uses the proximity sensor.
     */
    private boolean isProxySensorAvailable(String phoneSpecString) {
        String[] filter = new String[] { "SKY IM-A630K", "EV-S100" };
        // for phone who needn't sensor service
        for (String PhoneID : filter) {
            if (PhoneID.equals(phoneSpecString))
                return false;
        }
        return true;
    }

    /**
     * Synchronized on the instance, as are the other locked methods, so registering and
     * unregistering the listener cannot interleave.
     */
    public void registerProxySensor() {
        synchronized (this) {
            Log.d(DEBUG_TAG, "try registerFor ProxySensor");

            if (mSensorManager != null) {
                Boolean registered = mSensorManager.registerListener(mMySensorListener, mProxySensor, SensorManager.SENSOR_DELAY_NORMAL);
                if(registered) {
                    Log.d(DEBUG_TAG, "ProxySensor registered. Range ->" + mProxySensor.getMaximumRange()
                            + " Resolution ->" + mProxySensor.getResolution());
                }
            }
        }
    }

    /**
     * Also asks for the screen to be undimmed, so leaving a call never leaves the screen forced
     * off.
     */
    public void unregisterProxySensor() {
        synchronized (this) {
            Log.d(DEBUG_TAG, "unregisterFor ProxySensor");
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(mMySensorListener, mProxySensor);
            }
            setScreenDimAndTouchLock(false);
        }
    }

    /**
     * A lock that is no longer held is dropped and rebuilt; a lock still held is kept, so repeated
     * calls during a call create at most one lock.
     */
    public void registerProximityWakeLock() {
        if(proximityWakeLock != null && !proximityWakeLock.isHeld()) {
            proximityWakeLock = null;
        }

        if(proximityWakeLock == null) {
            PowerManager powerManager = (PowerManager) ApplicationClass.getInstance().getSystemService(Context.POWER_SERVICE);

            // Fallback used only when the platform field cannot be read by reflection.
            int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;

            try { // no guarantee in the support of this field
                PROXIMITY_SCREEN_OFF_WAKE_LOCK = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
            } catch(Exception e) {}

            // ON_AFTER_RELEASE is combined with the proximity flag; without reference counting, a
            // single release ends the lock.
            proximityWakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, DEBUG_TAG);
            proximityWakeLock.setReferenceCounted(false);
            try { // acquiring may throw, ignore it
                proximityWakeLock.acquire();
            } catch (Exception e) {}
        }
    }

    public void unregisterProximityWakeLock() {
        if(proximityWakeLock != null) {
            // From API 21 a plain release is used; older versions first try the hidden
            // release(int) with the wait-for-no-proximity flag found by reflection, then fall back
            // to the plain release.
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    proximityWakeLock.release();
                } catch (Exception e) {}
            } else {
                int RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY  = 1;

                try { // no guarantee in the support of this field
                    RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY = PowerManager.class.getField("RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY").getInt(null);
                } catch (Exception e) {}

                boolean isCallHiddenMethodSuccess = false;

                try { // no guarantee in the support of this method
                    Method releaseMethod = proximityWakeLock.getClass().getDeclaredMethod("release", int.class);
                    releaseMethod.invoke(proximityWakeLock, RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                    isCallHiddenMethodSuccess = true;
                } catch (Exception e) {
                    // fall back to the plain release below
                }

                if(!isCallHiddenMethodSuccess) {
                    try {
                        proximityWakeLock.release();
                    } catch (Exception e) {
                        // release may throw (e.g. under-locked), ignore it
                    }
                }
            }

            // Dropped after release so registerProximityWakeLock builds a fresh lock next time.
            proximityWakeLock = null;
        }

        // The forcing lock is released too, but the field keeps the object; the guarantee task
        // checks isHeld before reusing or replacing it.
        if (standardWakeLock != null) {
            try {
                standardWakeLock.release();
            } catch (Exception e) {}
        }
    }



    /**
     * Makes sure the hold tone asset exists as a file at FileUtil's asset path, copying it from
     * the APK when absent. A directory with the same name is deleted first; the method returns
     * null if no file exists after the copy.
     */
    private File prepareHoldToneFile() {
        final String fileName = "hold_tone.raw";

        File caCert = FileUtil.getFile(FileUtil.FileType.Asset, fileName);
        if (caCert == null) {
            Log.wtf("Cannot create a path for storing CA cert!!!");
            return null;
        }

        if (!caCert.isFile()) {
            if (caCert.isDirectory()) {
                FileUtil.deleteRecursively2(caCert);
            }
            FileUtil.copyAsset(fileName, caCert);
        }

        if (!caCert.isFile()) {
            Log.e("Failed to copy CA cert from assets!!");
            return null;
        }

        return caCert;
    }

    /**
     * Static with a weak reference, so the registered sensor listener does not keep the
     * CallManager reachable by itself.
     */
    private static class MySensorListener implements SensorEventListener {

        private final WeakReference<CallManager> mCallManagerRef;

        public MySensorListener(CallManager callManger) {
            mCallManagerRef = new WeakReference<CallManager> (callManger);
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            final CallManager callManager = mCallManagerRef.get();
            if (callManager == null) {
                Log.e("The registered CallManager has been released!");
                return;
            }
            callManager.onSensorChanged(sensorEvent);
        }
    };

    /**
     * Built only by CallManager and handed to MainActivity; call() runs makeOnNetCall on the
     * singleton, and mCallActionCount tells how many times the request has been executed, for
     * example after a permission retry.
     */
    public static class OnnetCallRequest implements CallRequest {
        private final String jid;
        private final String socialId;
        private final boolean forceToDial;

        private int mCallActionCount;

        private OnnetCallRequest(String jid, String socialId, boolean forceToDial) {
            mCallActionCount = 0;

            this.jid = jid;
            this.socialId = socialId;

            this.forceToDial = forceToDial;
        }

        @Override
        public OUT_GOING_CALL_RESULT call() {
            ++mCallActionCount;

            return getInstance().makeOnNetCall(
                jid, socialId, forceToDial);
        }

        public int getCallActionCount() {
            return mCallActionCount;
        }
    }

    /**
     * Off-net counterpart of OnnetCallRequest; call() dials the phone number through
     * makeOffnetCall and counts each execution.
     */
    public static class OffnetCallRequest implements CallRequest {
        private final String phone;
        private final String jid;
        private final boolean forceToDial;

        private int mCallActionCount;

        private OffnetCallRequest(String phone, String jid, boolean forceToDial) {
            mCallActionCount = 0;

            this.phone = phone;
            this.jid = jid;

            this.forceToDial = forceToDial;
        }

        @Override
        public OUT_GOING_CALL_RESULT call() {
            ++mCallActionCount;

            return getInstance().makeOffnetCall(phone, jid, forceToDial);
        }

        public int getCallActionCount() {
            return mCallActionCount;
        }
    }

    /**
     * Deferred call action: the receiver decides when to run it and gets the outcome as the
     * result.
     */
    public interface CallRequest {
        public OUT_GOING_CALL_RESULT call();
    }

    public static enum CallType {
        ONNET,
        OFFNET,
        ONNET_FACEBOOK,
    }

    /**
     * Results of doPreOutgoingCallChecking and the make-call methods; only SUCCESS means a session
     * was scheduled.
     */
    public static enum OUT_GOING_CALL_RESULT {
        SUCCESS,
        FAIL_M800ClientUnavailable,
        FAIL_M800ClientNotReady,
        FAIL_havingActiveCallSession,
        FAIL_havingActiveNativeCall,
        FAIL_networkUnavailable,
        FAIL_cannotCreateM800Call,
    }

    /**
     * Each key's default type decides its parsing: Boolean defaults read "1"/"0" from the server
     * and are written as 1 or 0, the rest are parsed and written as integers.
     */
    public static enum MSMEConfigKey {
        // Using Enum to define MSME config keys

        EC              ("CALL_MANAGER_EC_LEVEL_KEY",                 4),
        AGC             ("CALL_MANAGER_AGC_KEY",                      true),
        SPKFIR          ("CALL_MANAGER_SPKFIR_KEY",                   true),
        OPUS_DTX        ("CALL_MANAGER_OPUS_DTX_KEY",                 true),
        NS              ("CALL_MANAGER_NS_KEY",                       4),
        OPUS_FRAMESIZE  ("CALL_MANAGER_OPUS_FRAMESIZE_KEY",           40),
        OPUS_BITRATE    ("CALL_MANAGER_OPUS_BITRATE_KEY",             10000),
        OPUS_BITRATE_MIN("CALL_MANAGER_OPUS_BITRATE_MIN_KEY",         7000),
        OPUS_BITRATE_MAX("CALL_MANAGER_OPUS_BITRATE_MAX_KEY",         30000),
        /**
         * Evaluated once when the enum class loads, so the CPU-based default is computed a single
         * time per process.
         */
        OPUS_COMPLEXITY ("CALL_MANAGER_OPUS_COMPLEXITY_KEY",          getOpusComplexityDefault()),
        CALL_REPORT_BEGIN_TALKING_UPON_RTP
                        ("CALL_REPORT_BEGIN_TALKING_UPON_RTP_BOOLEAN_KEY",  true);


        private final String mPrefKey;
        private final boolean mIsBoolean;
        private final Object mDefaultValue;

        private MSMEConfigKey(String prefKey, Object defaultValue) {
            mPrefKey = prefKey;
            // Only Boolean defaults mark a key as boolean; every other default is later cast to
            // int in setMSMEAudioFeatures.
            mIsBoolean = defaultValue instanceof Boolean;
            mDefaultValue = defaultValue;
        }

        public boolean isBooleanValue() {
            return mIsBoolean;
        }

        public String getPreferenceKey() {
            return mPrefKey;
        }

        public Object getDefaultValue() {
            return mDefaultValue;
        }
    }


    /**
     * Merges three sources into a "KEY=value:KEY=value" string: enum defaults, the server's
     * colon-separated list, then a stored preference per key. Example: server "EC=2:AGC=0:FOO=bar"
     * gives EC=2 and AGC=0 unless preferences override them, and FOO=bar is appended after all
     * enum keys.
     */
    private static void setMSMEAudioFeatures(M800ClientConfiguration config) {
        String audioProcessingFeatures = ElvavoDatabase.System.voipAudioProcessingFeatures.getStringOrDefault("");
        Map<String, Object> configMap = Maps.newHashMap();
        // If no more setting from server then use default.
        for (MSMEConfigKey key : MSMEConfigKey.values()) {
            configMap.put(key.name(), key.getDefaultValue());
        }

        // An empty server string splits into one empty entry, which the index check below skips,
        // so only defaults and preferences apply.
        String [] kvPairs = audioProcessingFeatures.split(":");

        for (String kvPair : kvPairs) {
            final int idx = kvPair.indexOf('=');

            // Avoid special character entered (could be a crash)
            if (idx < 0 || idx >= kvPair.length() - 1) {
                Log.w("Unknown audioProcessingFeatures : " + kvPair);
                continue;
            }

            // Keys are upper-cased to match enum names; values keep their case.
            final String key = kvPair.substring(0, idx).toUpperCase();
            // The server value for OPUS_COMPLEXITY is ignored, so the CPU-based default or a
            // stored preference decides it.
            if ("OPUS_COMPLEXITY".equals(key)) {
                Log.d("Got setting for OPUS_COMPLEXITY from server. But we skipped it.");
                continue;
            }

            String val = kvPair.substring(idx + 1);
            MSMEConfigKey msmeConfigKey = null;
            try {
                // valueOf throws for names not in the enum; the key is then treated as a
                // server-only setting and msmeConfigKey stays null.
                msmeConfigKey = MSMEConfigKey.valueOf(key);
            } catch (Exception e) {
                Log.e("Unknown config : " + key, e);
            }

            if (msmeConfigKey != null && msmeConfigKey.isBooleanValue()) {
                if ("1".equals(val)) {
                    configMap.put(key, true);
                } else if ("0".equals(val)) {
                    configMap.put(key, false);
                } else { // server gives wrong value
                    Log.e("How come a boolean value set a non boolean! : " + val);
                    Log.e("Put the key as true, anyway! : " + key);
                    configMap.put(key, true); // Unfortunately
                }
            } else {
                // Digit-only values become Integers; a value too large for an int throws in
                // valueOf and the previous value for that key is kept.
                if (TextUtils.isDigitsOnly(val)) {
                    try {
                        configMap.put(key, Integer.valueOf(val));
                    } catch (Exception e) {
                        Log.e("Unknown audioProcessingFeatures : " + kvPair, e);
                    }
                } else {
                    Log.w("Non-digit or boolean value audioProcessingFeatures : " + kvPair);
                    // A non-numeric value replaces nothing for a known integer key, which keeps
                    // its default; for an unknown key it is kept as text.
                    if (msmeConfigKey == null) {
                        configMap.put(key, val);
                    }
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (MSMEConfigKey key : MSMEConfigKey.values()) {
            if (sb.length() != 0) {
                sb.append(":");
            }
            String keyName = key.name();
            sb.append(keyName).append("=");
            if (key.isBooleanValue()) {
                // remove takes each enum key out of the map, so the loop below only sees keys the
                // enum does not define; the merged value is passed as the default to PrefStore
                // under the key's preference key.
                sb.append(PrefStore.getBoolean(key.getPreferenceKey(), (boolean) configMap.remove(keyName)) ? "1" : "0");
            } else {
                sb.append(PrefStore.getInt(key.getPreferenceKey(), (int) configMap.remove(keyName)));
            }
        }

        // Keys given by the server that are not defined in MSMEConfigKey are passed on as they are.
        for (Map.Entry<String, Object> entry : configMap.entrySet()) {
            if (sb.length() != 0) {
                sb.append(":");
            }
            sb.append(entry.getKey()).append("=").append(String.valueOf(entry.getValue()));
            Log.i("Got a new MSME setting from server. " + entry.getKey() + " : " + entry.getValue());
        }

        audioProcessingFeatures = sb.toString();
        config.setAudioProcessingFeatures(audioProcessingFeatures);
        Log.d("Set audioProcessingFeatures : " + audioProcessingFeatures);
    }



    public File getCallLogDir() {
        return mCallLogDir;
    }

    /**
     * Reacts only to proximity readings. It stops listening when no VoIP call is up, undims when
     * the app is in the background, a wired headset is in or the lock is disabled, and otherwise
     * dims for a reading of 0 and undims for any reading above 0.
     */
    private void onSensorChanged(SensorEvent sensorEvent) {
        Sensor sensor = sensorEvent.sensor;

        if(sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // No VOIP call going on, stop listening to the sensor
            if (!getInstance().isVOIPPhoneInCall()) {
                Log.d("VOIP call is not under going unregister sensor for screen dim.");
                unregisterProxySensor();
                unregisterProximityWakeLock();
                return;
            }

            ApplicationClass appInstance = ApplicationClass.getInstance();
            if(!ApplicationClass.isAppInForeground()) {
                Log.d(DEBUG_TAG, "Ignore sensor change (force screenlock to false). App is not in foreground || wired headset is plugged in || proximityScreenLock is Disabled");
                setScreenDimAndTouchLock(false);
                unregisterProximityWakeLock();
            }else{
                AudioManager audioManager = (AudioManager) appInstance.getSystemService(Context.AUDIO_SERVICE);
                if(audioManager.isWiredHeadsetOn()){
                    Log.d(DEBUG_TAG, "Ignore sensor change (force screenlock to false). App is not in foreground || wired headset is plugged in || proximityScreenLock is Disabled");
                    setScreenDimAndTouchLock(false);
                    unregisterProximityWakeLock();
                }else {
                    if(mProximityScreenLockEnabled) {
                        Log.d(DEBUG_TAG, "<onSensorChanged> Proxi sensor test x : " + sensorEvent.values[0]);

                        // Example: a reading of 5.0 means nothing is near, so the screen is
                        // restored; 0.0 means something is near, so the screen is dimmed.
                        if (sensorEvent.values[0] > 0) {
                            Log.d(DEBUG_TAG, "<onSensorChanged> Restoring screen brightness");
                            setScreenDimAndTouchLock(false);
                        } else {
                            Log.d(DEBUG_TAG, "<onSensorChanged> Dimming screen");
                            setScreenDimAndTouchLock(true);
                        }
                    } else {
                        Log.d(DEBUG_TAG, "Ignore sensor change (force screenlock to false). App is not in foreground || wired headset is plugged in || proximityScreenLock is Disabled");
                        setScreenDimAndTouchLock(false);
                        unregisterProximityWakeLock();
                    }
                }
            }
        }

    }

    /**
     * Sessions in CALL_SESSIONS are keyed by this id: the push call id when the call came from a
     * push and has one, otherwise the engine's getCallId(). mActiveNativeCallId always holds
     * getCallId(), which is what the engine's busy check in startRinging needs.
     */
    public static String getCallId(M800Call call) {
        if (call == null) {
            return null;
        }

        if (call.isPushCall() && !TextUtils.isEmpty(call.getPushCallId())) {
            return call.getPushCallId();
        } else {
            return call.getCallId();
        }
    }
}
