package com.m800.sdk.call;

import android.content.Context;

import com.m800.msme.api.Log;
import com.m800.sdk.M800SDK;
import com.m800.sdk.call.internal.M800SDKCallInternal;
import com.m800.sdk.call.internal.core.CallHistoryManagerImpl;
import com.m800.sdk.call.internal.core.CallManagerImpl;
import com.m800.sdk.call.internal.util.Preconditions;
import com.m800.sdk.call.internal.logging.AbstractLogger;
import com.m800.sdk.call.internal.logging.AsyncFileLogProxy;
import com.m800.sdk.call.internal.logging.MsmeLogger;
import com.m800.sdk.call.internal.database.CallDatabaseHelper;
import com.m800.sdk.call.internal.database.DaoProvider;
import com.m800.sdk.call.internal.database.model.DaoMaster;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public final class M800CallSessionManager {

    private final Context context;
    /**
     * Nothing in this class changes this value, so getMaxSessions always returns 100.
     */
    private int maxSessions = 100;
    private CallManagerImpl callManager;
    private IM800CallHistoryManager callHistoryManager;
    private DaoProvider database;

    /**
     * Log level configured via {@link M800CallSessionManager#setLogLevel(int)}
     */
    private static int logLevel = 6;
    private static M800CallSessionManager instance;

    private M800CallSessionManager(Context context,
                                    M800CallConfiguration configuration,
                                   AbstractLogger logger) {
        // The history manager is built over the database session, so it must be created after it.
        this.context = context;
        callManager = CallManagerImpl.create(context, configuration, logger);

        DaoMaster daoMaster = new DaoMaster((new CallDatabaseHelper(context)).getEncryptedWritableDb("<DATABASE_KEY>"));
        database = new DaoProvider(daoMaster.newSession());
        callHistoryManager = new CallHistoryManagerImpl(context, database);
    }

    /** Get the singleton instance of M800CallSessionManager
     *
     * @return The shared M800CallSessionManager object.
     */
    public static M800CallSessionManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You need to call M800CallSessionManager.init(..) first.");
        }
        return instance;
    }

    /** Returns a Boolean value indicating whether or not
     * the instance has been initialized.
     *
     * @return Whether or not M800CallSessionManager has been initialized.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Set the call sdk log level. Must be called before init; a level of 100 disables logging.
     *
     * @param level the log level
     */
    public static void setLogLevel(int level) {
        // init reads the level once when it builds the logger. A change after init would not reach
        // that logger, so this check throws instead.
        if (isInitialized()) {
            throw new IllegalStateException("Cannot set log level after init");
        }

        logLevel = level;
        // Any level other than 100 keeps logging on. 100 turns it off and is still passed on as
        // the level.
        Log.enabled = logLevel != 100;
        Log.setLevel(logLevel);
    }

    public static void init(Context context,
                            M800CallConfiguration configuration) {
        try {
            // M800SDK is required to execute CallSDK API
            Class.forName("com.m800.sdk.M800SDK");

            // Checks run in order: the M800SDK class must load, then M800SDK must be initialized,
            // and only then is a repeated init rejected.
            if (!M800SDK.isInitialized()) {
                throw new IllegalStateException("M800SDK is not initialized");
            }

            // A second init throws instead of replacing the instance, so existing listeners and
            // the database stay with the first one.
            if (isInitialized()) {
                throw new IllegalStateException("M800CallSessionManager initialized already");
            }

            // Load the configuration if not provided, or fill in missing files
            if (configuration == null) {
                M800LoadCallSDKConfiguration loadCallSDKConfiguration = M800LoadCallSDKConfiguration.getInstance();
                configuration = loadCallSDKConfiguration.buildConfiguration(context);
            } else if (configuration.getHoldToneFile() == null ||
                    configuration.getRingbackToneFile() == null) {
                // Only a missing hold tone or ringback tone file triggers filling. A missing
                // ringtone file alone leaves the configuration as given.
                configuration = M800LoadCallSDKConfiguration.getInstance().fillMissingFiles(context, configuration);
            }

            initLogger();

            AbstractLogger logger = new MsmeLogger();
            logger.setLevel(logLevel);
            // The instance is assigned last, so if construction throws, isInitialized stays false
            // and init can be called again.
            instance = new M800CallSessionManager(context, configuration, logger);

        } catch (ClassNotFoundException e) {
            // Thrown when the M800SDK class cannot be loaded by the app.
            throw new IllegalStateException("Missing M800SDK. M800SDK is required to initialize M800CallSessionManager");
        }
    }

    private static void initLogger() {
        Log.proxy = new AsyncFileLogProxy();
    }

    public void addCallListener(M800CallListener l) {
        callManager.addCallListener(l);
    }

    public void removeCallListener(M800CallListener l) {
        callManager.removeCallListener(l);
    }

    /**
     * Duplicate media collapse in the enum set, and passing no media gives an audio-only on-net
     * call.
     */
    public void dial(String to, IM800CallSession.Media... media) {
        Set<IM800CallSession.Media> mediaSet = EnumSet.noneOf(IM800CallSession.Media.class);
        mediaSet.addAll(Arrays.asList(media));
        if (mediaSet.isEmpty()) {
            mediaSet.add(IM800CallSession.Media.AUDIO);
        }
        callManager.placeOnnetCall(to, mediaSet, null);
    }

    /**
     * A call with no media arguments binds to this overload rather than the varargs one and places
     * an off-net call. Pass media to place an on-net call.
     */
    public void dial(String to) {
        dialWithHeaders(to, null);
    }

    public void dialWithHeaders(String to, Map<String, String> headers) {
        callManager.placeOffnetCall(to, headers);
    }

    /**
     * Get call session object by call id
     *
     * @param callId call id
     * @return the call session
     */
    public IM800CallSession getCallSession(String callId) {
        return callManager.getCallSession(callId);
    }

    /**
     * Returns active call session
     */
    public IM800CallSession getActiveCall() {
        return callManager.getCurrentSession();
    }

    public M800CallEngineConfiguration getEngineConfiguration() {
        return callManager.getEngineConfiguration();
    }

    /**
     *
     * @param config the new engine configuration
     * @return false if CallEngine does not need update
     */
    public boolean updateEngineConfiguration(M800CallEngineConfiguration config) {
        return callManager.restart(config);
    }

    public void addEngineStateListener(M800CallEngineStateListener l) {
        callManager.addEngineStateListener(l);
    }

    public void removeEngineStateListener(M800CallEngineStateListener l) {
        callManager.removeEngineStateListener(l);
    }

    public File getStorageDirectory() {
        return callManager.getFileDirectory();
    }

    M800SDKCallInternal getInternal() {
        return callManager;
    }

    public void setRingtoneEnabled(boolean enabled) {
        callManager.setRingtoneEnabled(enabled);
    }

    public void setVibrateEnabled(boolean enabled) {
        callManager.setVibrateEnabled(enabled);
    }

    public IM800AudioController getAudioController() {
        return callManager.getAudioController();
    }

    public Set<IM800CallSession> getCallSessions() {
        return callManager.getActiveSessions();
    }

    /**
     * Both ids must be non-empty strings. The merge itself is done by the call manager.
     */
    public IM800MergedCallSession mergeCalls(String callIdA, String callIdB) {
        Preconditions.requireNonEmptyString(callIdA);
        Preconditions.requireNonEmptyString(callIdB);

        return callManager.mergeCalls(callIdA, callIdB);
    }

    /**
     * Return the merged call session
     */
    public IM800MergedCallSession getMergedCall() {
        return callManager.getMergedSession();
    }

    public DaoProvider getDatabase() {
        return database;
    }

    /**
     * Returns the max calls allowed for the application, defaults to 100
     *
     * @return max calls allowed
     */
    public int getMaxSessions() {
        return maxSessions;
    }

    public Context getContext() {
        return context;
    }

    public static String getVersion() {
        return "3.5.0.102";
    }
}
