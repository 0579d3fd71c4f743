/*
 * Implements the SDK management layer as a process-wide singleton. It checks a static
 * M800SDKConfiguration and lazily builds one ElvavoConnectMassMarket connection object from it.
 * Signup, identity, device, push-token and carrier-settings requests all go through that object.
 * Work is submitted to ElvavoServiceExecutor, or results are posted back through it, and the
 * HttpCallback and IQCallbackWrapper inner classes turn server replies into M800ManagementCallback
 * calls. setConfiguration must run before the first instance is built, and setInternalCallback
 * before any path that calls internalCallback. Two AtomicBooleans hold signup state and gate
 * identity and device requests, while push notifications become M800PushNotification objects for
 * registered listeners, with incoming-call pushes deduplicated by call id.
 */
package com.m800.sdk.common;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.IM800Management;
import com.m800.sdk.M800ApplicationPlatform;
import com.m800.sdk.M800Device;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDKConfiguration;
import com.m800.sdk.M800UserIdentity;
import com.m800.sdk.M800ValidationToken;
import com.m800.sdk.notification.M800PushNotification;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.chat.outgoing.SendMessageConfiguration;
import com.elvavo.connect.HttpRequestManager;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectInteractor;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.carriersettings.M800CarrierSettings;
import com.elvavo.connect.carriersettings.RetrieveCarrierSettingsException;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.object.IElvavoPacketListener;
import com.elvavo.connect.object.IElvavoServiceListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBUserIdentity;
import com.elvavo.database.M800DBModuleManager;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.MUMSActiveDeviceListResponse;
import com.elvavo.management.messages.MUMSDevice;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.MUMSVersionUpgrade;
import com.elvavo.management.messages.enums.IdentityType;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.management.messages.http.MUMSHttpErrorResponse;
import com.elvavo.management.messages.v2.MUMSUserIdentity;
import com.elvavo.management.messages.v2.MUMSUserSignupResponseV2;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.notification.ElvavoPushNotificationListener;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.notification.VersionUpgradeNotificationListener;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.DeviceInfoHelper;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.ElvavoSimpleCrypto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.filter.PacketFilter;

/**
 * Holds the single shared instance created through createInstance or getInstance. The constructor
 * validates the static configuration, so a missing required field fails construction with a
 * RuntimeException instead of failing later during a request.
 */
public class M800ManagementImpl implements IM800Management {
    private static final String logTag = "M800ManagementImpl";

    /**
     * Static so it can be supplied before any instance exists; the constructor throws if it is
     * still null. applyCarrierSettings changes this same object in place, and every instance
     * method reads it from here.
     */
    private static M800SDKConfiguration configuration = null;
    /**
     * Set only by createInstance, and never cleared in this class, so after the first successful
     * construction every later createInstance call returns false.
     */
    private static M800ManagementImpl instance = null;
    /**
     * Overwritten by every construction. getInstance passes this stored value back into
     * createInstance, so a lazily created instance reuses whatever manager was last stored, and
     * that is null if none was ever stored.
     */
    private static M800DBModuleManager dbModuleManager;

    /**
     * Guarded by synchronizing on the set itself. The dispatch loops in ConnectionListener iterate
     * it while holding that same lock.
     */
    private final Set<M800ManagementConnectionListener> connectionListeners;
    /**
     * Guarded by synchronizing on the set itself, like connectionListeners.
     */
    private final Set<DeviceListener> deviceListeners;

    /**
     * A CopyOnWriteArraySet, so the notification dispatch loops can iterate without a lock while
     * listeners are added or removed concurrently. Adding a listener that is already present has
     * no effect.
     */
    private Set<M800PushNotificationListener> pushNotificationListeners = new CopyOnWriteArraySet<>();

    /**
     * Created lazily under the instance lock by getOrCreateMassMarket and set back to null by
     * disconnect. While it is null, the request methods report not connected instead of sending
     * anything.
     */
    private ElvavoConnectMassMarket massMarket;
    /**
     * getOrCreateMassMarket, the signup success path and several ConnectionListener events call
     * this without a null check, so it must be set before any of them run.
     */
    private ManagementInternalCallback internalCallback;

    private String deviceId;

    private final ConnectionListener serviceListener;
    private final PushListener pushListener;

    private SystemUpdateListener systemUpdateListener;
    /**
     * Starts null; validateConfiguration defaults it to "0" and keeps any existing value on later
     * validations.
     */
    private String capabilitiesVersion;
    /**
     * Recomputed on every validateConfiguration call from the application key, capabilities and
     * capabilitiesVersion, and passed into the connection configuration when the connection object
     * is built.
     */
    private String capabilitiesSignature;

    private IncomingCallNotificationListener incomingCallListener;
    /**
     * The last accepted incoming-call push. handleIncomingCallNotification replays it to
     * listeners, and isDuplicateIncomingCall compares new pushes against its call id.
     */
    private M800PushNotification incomingCallNotification;
    /**
     * Wall-clock milliseconds at which incomingCallNotification was last accepted; it starts at
     * zero, so the first push is never inside the 24-hour duplicate window.
     */
    private long lastIncomingCallTime;

    /**
     * True once stored credentials exist at startup or a signup succeeds, and cleared by
     * clearAllUserData. It is package-private so code in the same package can read it directly.
     */
    AtomicBoolean signedUp;
    /**
     * Claimed atomically by doSignup so that at most one signup request is in flight; it is
     * released on both the success and the error callback.
     */
    private AtomicBoolean signingUp;

    /**
     * The order of steps matters. The configuration must already be set, and initialize runs
     * before validation because it needs the application context and the stored credentials. The
     * listener sets are built before addConnectionListener, because that method synchronizes on
     * connectionListeners and would fail on a null field.
     */
    public M800ManagementImpl(M800DBModuleManager paramElvavoDBModuleManager) {
        Log.info(logTag, "ElvavoManagementImpl");
        if (configuration == null) {
            throw new RuntimeException("ERROR: No M800Configuration attached!");
        }

        Log.info(logTag, "Current M800SDK version:2.6.0");

        dbModuleManager = paramElvavoDBModuleManager;

        initialize();
        validateConfiguration();

        ImageHelper.setCacheDirectory(configuration.getApplicationContext().getCacheDir());

        connectionListeners = new HashSet<>();
        deviceListeners = new HashSet<>();

        serviceListener = new ConnectionListener();
        pushListener = new PushListener();
        addConnectionListener(new InternalConnectionListener());
    }

    /**
     * Synchronized on the class, so two threads cannot both build an instance. It returns false
     * and keeps the existing instance and its database manager when one already exists.
     */
    public static synchronized boolean createInstance(M800DBModuleManager paramElvavoDBModuleManager)
    {
        if (instance != null) {
            return false;
        }
        instance =  new M800ManagementImpl(paramElvavoDBModuleManager);
        return true;
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    /**
     * Lazily creates the instance if needed by reusing the static dbModuleManager, then returns
     * the single instance. It holds the same class lock as createInstance.
     */
    public synchronized static M800ManagementImpl getInstance() {
        createInstance(dbModuleManager);
        return instance;
    }

    public static M800SDKConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Must be called before the first construction. The instance reads the configuration through
     * this static field on every use, so replacing it later changes what getOrCreateMassMarket
     * builds next.
     */
    public static void setConfiguration(M800SDKConfiguration configuration) {
        M800ManagementImpl.configuration = configuration;
    }

    public static M800SDKConfiguration createConfiguration() {
        return new M800SDKConfigurationImpl();
    }

    /**
     * Always throws CloneNotSupportedException, either from super.clone() or from the explicit
     * throw, so the singleton cannot be duplicated by cloning.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        super.clone();

        throw new CloneNotSupportedException("Forbidden!");
    }

    /**
     * Initialize ElvavoManagementImpl.
     */
    private void initialize() {
        // The device id is read once, cached for getDeviceId and the connection setup, and used to
        // seed ElvavoSimpleCrypto before anything else in this method runs.
        DeviceInfoHelper deviceInfoHelper = new DeviceInfoHelper(configuration.getApplicationContext());
        deviceId = deviceInfoHelper.getDeviceId();
        ElvavoSimpleCrypto.setSeed(deviceId);

        ElvavoDatabase.System.freshStartup.setBoolean(true);

        // Counts as signed up only when the stored user, password and token are all non-empty. For
        // example, a stored user and password with an empty token gives false, so a new signup is
        // accepted.
        signedUp = new AtomicBoolean(!TextUtils.isEmpty(ElvavoDatabase.User.getFormattedUser())
                && !TextUtils.isEmpty(ElvavoDatabase.User.getPassword())
                && !TextUtils.isEmpty(ElvavoDatabase.User.getToken()));
        signingUp = new AtomicBoolean(false);

        // Load country list
        ManagedObjectFactory.Country.loadDefaultCountries(configuration.getApplicationContext());
    }

    /**
     * Overwrites five configuration fields with the carrier values and then revalidates, which
     * recomputes capabilitiesSignature from the new application key. A required value that comes
     * back null makes the validation throw. An existing connection object keeps the configuration
     * it was built with; the new values are only used the next time getOrCreateMassMarket builds
     * one after a disconnect.
     */
    private void applyCarrierSettings(M800CarrierSettings carrierSettings) {
        // Assign new carrier settings to configuration
        configuration.setApplicationKey(carrierSettings.getApplicationKey());
        configuration.setApplicationIdentifier(carrierSettings.getApplicationIdentifier());
        configuration.setApplicationSecret(carrierSettings.getApplicationSecret());
        configuration.setDeveloperKey(carrierSettings.getDeveloperKey());
        configuration.setCarrier(carrierSettings.getCarrierId());

        validateConfiguration();
    }

    /**
     * Checks each required field in turn and throws a RuntimeException naming the first one
     * missing. The signup host array must contain at least one entry, so an empty array fails the
     * same way as null.
     */
    private void validateConfiguration() {
        if (configuration.getApplicationContext() == null) {
            throw new RuntimeException("ERROR: Application context not provided.");
        }

        if (configuration.getApplicationKey() == null) {
            throw new RuntimeException("ERROR: Application key not provided.");
        }

        if (configuration.getApplicationIdentifier() == null) {
            throw new RuntimeException("ERROR: Application identifier not provided.");
        }

        if (configuration.getCarrier() == null) {
            throw new RuntimeException("ERROR: Application carrier name not provided.");
        }

        if (configuration.getApplicationVersion() == null) {
            throw new RuntimeException("ERROR: Application version not provided.");
        }

        if (configuration.getApplicationPlatform() == null) {
            throw new RuntimeException("ERROR: Application platform not provided.");
        }

        if (configuration.getDeveloperKey() == null) {
            throw new RuntimeException("ERROR: Developer key not provided.");
        }

        if (configuration.getCapabilities() == null) {
            throw new RuntimeException("ERROR: Application Capabilities not provided.");
        }

        if (configuration.getHTTPSignupHosts() == null || configuration.getHTTPSignupHosts().length == 0) {
            throw new RuntimeException("ERROR: Signup server not provided.");
        }

        // Keeps an already set version and defaults to "0" on the first call. The signature below
        // is therefore always computed against a non-null version string.
        capabilitiesVersion = capabilitiesVersion == null ? "0"
                : capabilitiesVersion;
        capabilitiesSignature = computeCapabilitiesSignature(configuration.getApplicationKey(),
                configuration.getCapabilities(), capabilitiesVersion);
    }

    /**
     * Computes an HMAC-SHA256 over the capabilities and version, keyed by the application key,
     * through IM800Utils.Security. Any exception is only logged, and the empty string is returned,
     * so a signing failure yields an empty signature instead of stopping construction.
     */
    private String computeCapabilitiesSignature(String applicationKey, String capabilities, String capabilitiesVersion) {
        String capabilitiesSignature = "";

        try {
            capabilitiesSignature = IM800Utils.Security.hmacSha256(capabilities, capabilitiesVersion, applicationKey);
        } catch (Exception e) {
            Log.d(logTag, "Failed to get Capabilities Signature!", e);
        }

        return capabilitiesSignature;
    }

    /**
     * Add M800 service connection listener for receiving the connection
     * status at M800 service.
     */
    @Override
    public void addConnectionListener(M800ManagementConnectionListener listener)
    {
        // Null listeners are ignored. Because the set is a HashSet, adding the same listener twice
        // registers it only once.
        if (listener == null) {
            return;
        }

        // Uses the same lock as the dispatch loops, so a registration from another thread waits
        // until any dispatch in progress has finished.
        synchronized (connectionListeners)
        {
            connectionListeners.add(listener);
        }
    }

    /**
     * Remove M800 connection listener for removing the connection status at M800 service.
     */
    @Override
    public void removeConnectionListener(M800ManagementConnectionListener listener)
    {
        // Null is ignored, and removing a listener that was never added has no effect.
        if (listener == null) {
            return;
        }

        synchronized (connectionListeners)
        {
            connectionListeners.remove(listener);
        }
    }

    /**
     * Clear all user data.
     */
    @Override
    public void clearAllUserData() {
        // Disconnects first so the connection object is detached and its session cleared before
        // the database is deleted and recreated. signedUp is then reset so that a new signup is
        // accepted; signingUp is not touched.
        Log.info(logTag, "<clearAllUserData> start...");

        disconnect();

        ElvavoDB.deleteAndRecreate(configuration.getApplicationContext(), dbModuleManager);

        signedUp.set(false);
    }

    /**
     * Connect to M800 service.
     */
    @Override
    public void connect() {
        // Returns immediately. Creating the connection object and calling reconnect(false) both
        // happen on the executor, and the outcome reaches callers only through the connection
        // listeners.
        ElvavoServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                getOrCreateMassMarket().reconnect(false);
            }
        });
    }

    /**
     * Disconnect from M800 service.
     */
    @Override
    public void disconnect() {
        Log.verbose(logTag, "<disconnect> start...");

        ElvavoConnectMassMarket massMarket;

        // The field is read and cleared under the instance lock that getOrCreateMassMarket also
        // holds, so a concurrent creation cannot interleave with the release. The slower teardown
        // calls then run outside the lock.
        synchronized (this) {
            massMarket = getMassMarket();

            releaseMassMarket();
        }

        if (massMarket != null) {
            // Detaches serviceListener before the session is cleared, so that connection listeners
            // stop receiving this object's service events.
            massMarket.removeServiceListener(serviceListener);
            massMarket.clearSession();
        }

        Log.verbose(logTag, "<disconnect> end");
    }

    /**
     * Check whether Management is connected to M800 service.
     */
    @Override
    public boolean isConnected()
    {
        // Reports false whenever no connection object exists, without creating one.
        final ElvavoConnectMassMarket massMarket = getMassMarket();
        return massMarket != null && massMarket.isConnected();
    }

    /**
     * Return the M800 connection state.
     */
    @Override
    public M800ManagementConnectionState getConnectionState() {
        return isConnected() ? M800ManagementConnectionState.M800ManagementConnectionConnected
                : M800ManagementConnectionState.M800ManagementConnectionDisconnected;
    }

    @Override
    public void signup(M800UserIdentity identity, M800ValidationToken validationToken, M800Language language,
                             M800ManagementCallback callback) {
        // Builds the arguments for doSignup. With no identity, the identity is sent as null. With
        // no validation token, the request is passive and has a null request id and code. With a
        // token, it is active: a token whose source is M800VerificationSDK maps to
        // VERIFICATION_SDK, and any other source maps to EXT_VERIFICATION_SDK.
        Log.info(logTag, "Start to signup...");

        MUMSUserIdentity mumsIdentity = null;
        String requestId = null;
        String validationCode = null;
        boolean passive = true;
        ValidationType validationType = ValidationType.PASSIVE;

        if (identity != null) {
            mumsIdentity = toMumsIdentity(identity);
        }

        if (validationToken != null) {
            requestId = validationToken.getRequestId();
            validationCode = validationToken.getToken();
            passive = false;

            validationType = validationToken.getSource() == M800ValidationToken.ValidationSource.M800VerificationSDK
                    ? ValidationType.VERIFICATION_SDK : ValidationType.EXT_VERIFICATION_SDK;
        }

        doSignup(mumsIdentity, requestId, validationCode, validationType, passive, language, callback);
    }

    private void doSignup(final MUMSUserIdentity identity, final String requestId,
                          final String validationCode, final ValidationType validationType,
                          final boolean isPassive, final M800Language language, final M800ManagementCallback callback) {
        // Refuses when the user is already signed up or another signup holds signingUp. The
        // short-circuit leaves signingUp untouched when signedUp is true. This refusal calls the
        // callback directly on the caller's thread, while the other results are posted through the
        // executor.
        if (signedUp.get() || ! signingUp.compareAndSet(false, true)) {
            if (callback != null) {
                callback.complete(false, new M800Error(M800Error.M800ErrorCode.Redundant.ordinal(),
                        "User has signed up or is signing up!"), null);
            }
            return;
        }

        // The signup request is sent from the executor. On success, signedUp is set before the
        // result is posted, so the caller's callback already sees hasUserSignedUp return true.
        ElvavoServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ElvavoConnectMassMarket massMarket = getOrCreateMassMarket();
                massMarket.signupUser(identity,
                        requestId, validationCode, validationType,
                        isPassive, getLanguageCode(language),
                        new HttpCallback<MUMSUserSignupResponseV2>(callback) {
                    @Override
                    public void onSuccess(MUMSUserSignupResponseV2 data) {
                        signedUp.set(true);
                        signingUp.set(false);

                        // internalCallback is notified of new allocations on the thread that
                        // delivers the HTTP response, before super.onSuccess posts the caller's
                        // result.
                        internalCallback.onAllocationUpdate();
                        super.onSuccess(data);
                    }

                    @Override
                    public void onError(long code, MUMSHttpErrorResponse error) {
                        // Releasing the in-progress flag on error lets the caller retry. Without
                        // this, every later signup would be refused as redundant.
                        signingUp.set(false);
                        super.onError(code, error);
                    }
                }, true);
            }
        });
    }

    @Override
    public boolean hasUserSignedUp() {
        // Guards against signedUp being null, since that field is only assigned inside initialize
        // during construction.
        return signedUp != null && signedUp.get();
    }

    @Override
    public void retrieveCarrierSettings(final String countryCode, final boolean isDefaultHostValidated, final M800ManagementCallback callback) {
        // Runs on the executor. On success the carrier values are written into the shared
        // configuration, and the callback gets a Bundle holding the settings under the key string
        // shown. The callback is used without a null check, so it must be supplied, and it is
        // called from inside the interactor's callback rather than through
        // ElvavoServiceExecutor.post.
        ElvavoServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                getOrCreateMassMarket().retrieveCarrierSettings(countryCode, isDefaultHostValidated,
                        new ElvavoConnectInteractor.Callback<M800CarrierSettings, RetrieveCarrierSettingsException>() {
                            @Override
                            public void onSuccess(M800CarrierSettings m800CarrierSettings) {
                                Log.info(logTag, "<signupWithCarrier> signupWithCarrier");
                                applyCarrierSettings(m800CarrierSettings);

                                Bundle extra = new Bundle();
                                extra.putSerializable("com.elvavo.connect.carriersettings.M800CarrierSettings", m800CarrierSettings);
                                callback.complete(true, null, extra);
                            }

                            @Override
                            public void onError(RetrieveCarrierSettingsException e) {
                                Log.info(logTag, "<signupWithCarrier> exception");

                                // With no error body the code is -1, and the message then comes
                                // from ElvavoError.fromCode(-1).
                                int statusCode = (int) getErrorCode(e.getErrorResponse());
                                // When an error body is present but has no inner error,
                                // getErrorCode gives -1 and the message is the
                                // HTTP_INVALID_RESPONSE_CONTENT description. When the inner error
                                // is present, both the code and the message come from the server.
                                String errorMessage = getErrorMessage(statusCode, e.getErrorResponse());

                                callback.complete(false, new M800Error(statusCode, errorMessage), null);
                            }
                        });
            }
        });
    }

    @Override
    public void addAdditionalIdentity(M800UserIdentity identity, String verificationCode, final M800ManagementCallback callback) {
        // Checks in order: the user must be signed up, then a connection object must exist. Only
        // then is the request sent, and its asynchronous outcome is delivered through
        // IQCallbackWrapper.
        ElvavoConnectMassMarket massMarket = getMassMarket();
        M800Error error = null;

        if (! signedUp.get()) {
            error = new M800Error(M800Error.M800ErrorCode.Redundant.ordinal(), "User has not signed up yet!");
        } else if (massMarket == null) {
            error = new M800Error(M800Error.M800ErrorCode.IllegalState, "Not connected!");
        } else {
            // An empty or null verification code makes the request passive. A non-empty code is
            // sent with type VERIFICATION_SDK.
            boolean isPassive = TextUtils.isEmpty(verificationCode);
            int responseCode = massMarket.addUserIdentity(toMumsIdentity(identity), verificationCode, null,
                    isPassive ? ValidationType.PASSIVE : ValidationType.VERIFICATION_SDK,
                    isPassive, new IQCallbackWrapper(callback));
            if (responseCode != ElvavoError.NO_ERROR.getCode()) {
                error = new M800Error(M800Error.M800ErrorCode.IllegalState, "Not connected!");
            }
        }

        // Immediate failures are posted through the executor rather than reported inline, and a
        // null callback simply drops them.
        if (error != null) {
            final M800Error pendingError = error;
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.complete(false, pendingError, null);
                    }
                }
            });
        }
    }

    @Override
    public void removeAdditionIdentity(M800UserIdentity identity, final M800ManagementCallback callback) {
        // Uses the same precondition chain as addAdditionalIdentity. The removal is only sent once
        // the user is signed up and a connection object exists, and a non-success return code from
        // the send is reported through the posted callback.
        ElvavoConnectMassMarket massMarket = getMassMarket();
        M800Error error = null;

        if (! signedUp.get()) {
            error = new M800Error(M800Error.M800ErrorCode.Redundant.ordinal(), "User has not signed up yet!");
        } else if (massMarket == null) {
            error = new M800Error(M800Error.M800ErrorCode.IllegalState, "Not connected!");
        } else if (massMarket.removeUserIdentity(toMumsIdentity(identity), new IQCallbackWrapper(callback))
                != ElvavoError.NO_ERROR.getCode()) {
            error = new M800Error(M800Error.M800ErrorCode.IllegalState, "Not connected!");
        }

        if (error != null) {
            final M800Error pendingError = error;
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.complete(false, pendingError, null);
                    }
                }
            });
        }
    }

    /**
     * The identity must be non-null. The SDK type becomes the server enum's name, and the display
     * name is attached as a single profile attribute only when it is non-empty.
     */
    private MUMSUserIdentity toMumsIdentity(M800UserIdentity identity) {
        MUMSUserIdentity mumsIdentity = new MUMSUserIdentity();
        mumsIdentity.setIdentifier(identity.getIdentifier());
        mumsIdentity.setIdentifierType(toIdentityType(identity.getType()).name());
        mumsIdentity.setCountryCode(identity.getCountryCode());

        String displayName = identity.getDisplayName();
        if (!TextUtils.isEmpty(displayName)) {
            mumsIdentity.setProfileAttributes(buildProfileAttributes(displayName));
        }

        return mumsIdentity;
    }

    @Override
    public List<M800UserIdentity> getUserIdentities() {
        // Reads identities from the local database only, with no server call, and returns a new
        // list each time. An empty store gives an empty list.
        List<M800UserIdentity> m800UserIdentities = new ArrayList<>();

        for (DBUserIdentity dbUserIdentity : ManagedObjectFactory.UserIdentity.listUserIdentities()) {
            m800UserIdentities.add(toUserIdentity(dbUserIdentity));
        }

        return m800UserIdentities;
    }

    private M800UserIdentity toUserIdentity(DBUserIdentity dbUserIdentity) {
        return new M800UserIdentity(
                dbUserIdentity.getIdentifier(),
                dbUserIdentity.getCountryCode(),
                toSdkIdentityType(dbUserIdentity.getType())
        );
    }

    /**
     * Maps the two known server types; a null type or any other value gives null.
     */
    private  M800UserIdentity.Type toSdkIdentityType(IdentityType identityType) {
        if (identityType == null) {
            return null;
        }
        switch (identityType) {
            case PHONE_NUMBER:
                return M800UserIdentity.Type.PhoneNumber;

            case SDK:
                return M800UserIdentity.Type.SourceNetwork;
        }

        return null;
    }

    /**
     * The reverse of toSdkIdentityType. A null type or an unmatched value gives null.
     */
    private IdentityType toIdentityType(M800UserIdentity.Type sdkIdentityType) {
        if (sdkIdentityType == null) {
            return null;
        }

        switch (sdkIdentityType) {
            case PhoneNumber:
                return IdentityType.PHONE_NUMBER;

            case SourceNetwork:
                return IdentityType.SDK;
        }

        return null;
    }

    /**
     * Gives -1 when either the response or its inner error is missing, which getErrorMessage then
     * turns into the description for code -1.
     */
    private long getErrorCode(MUMSHttpErrorResponse errorResponse) {
        if (errorResponse != null && errorResponse.getError() != null) {
            return errorResponse.getError().getCode();
        }
        return -1;
    }

    /**
     * Picks the message in three cases. With a body and an inner error, the server's message is
     * used. With a body but no inner error, the message is the HTTP_INVALID_RESPONSE_CONTENT
     * description. With no body at all, the message is the description that ElvavoError.fromCode
     * gives for the code, for example -1 when getErrorCode found nothing.
     */
    private String getErrorMessage(long code, MUMSHttpErrorResponse errorResponse) {
        String errorMessage;
        if (errorResponse != null) {
            if (errorResponse.getError() != null) {
                errorMessage = errorResponse.getError().getMessage();
            } else {
                errorMessage = ElvavoError.HTTP_INVALID_RESPONSE_CONTENT.getDescription();
            }
        } else {
            errorMessage = ElvavoError.fromCode((int) code).getDescription();
        }
        return errorMessage;
    }

    @Override
    public void getDeviceList(final GetDeviceListCallback callback) {
        // Starts from NO_ERROR and is replaced by the first failing precondition or by the code
        // that the send returns. Only a non-success value triggers the posted error at the end.
        int responseCode = ElvavoError.NO_ERROR.getCode();
        ElvavoConnectMassMarket massMarket = getMassMarket();
        if (!signedUp.get()) {
            responseCode = ElvavoError.UNAUTHORIZED_USER.getCode();
        } else if (massMarket == null) {
            responseCode = ElvavoError.NOT_CONNECTED_SERVER.getCode();
        } else {
            // The current device id is captured when the request is made, so isCurrentDevice is
            // judged against the id at that moment.
            final String currentDeviceId = massMarket.getDeviceId();
            responseCode = massMarket.fetchActiveDevices(new ElvavoIQCallback() {
                @Override
                public void onIQResultForId(String id, ElvavoIQ iq) {
                    if (iq instanceof ElvavoResponse) {
                        ElvavoResponse response = (ElvavoResponse) iq;
                        // A success posts the converted list and returns early. A result that is
                        // not an ElvavoResponse, or that has a missing body or device collection,
                        // falls through to the INVALID_PACKET error below. The callback is used
                        // without a null check, so it must be supplied.
                        MUMSActiveDeviceListResponse body = response.getBodyAs(MUMSActiveDeviceListResponse.class);
                        if (body != null) {
                            Collection<MUMSDevice> mumsDevices = body.getDevices();
                            if (mumsDevices != null) {
                                final List<M800Device> devices = new ArrayList<>();
                                for (MUMSDevice mumsDevice : mumsDevices) {
                                    devices.add(toM800Device(mumsDevice, currentDeviceId));
                                }
                                ElvavoServiceExecutor.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess(devices);
                                    }
                                });
                                return;
                            }
                        }
                    }

                    ElvavoServiceExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ElvavoError.INVALID_PACKET.getCode(), ElvavoError.INVALID_PACKET.getDescription());
                        }
                    });
                }

                @Override
                public void onIQError(final ElvavoIQ iq) {
                    ElvavoServiceExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            // Without a packet error, the INVALID_PACKET code and description are
                            // reported; otherwise the server's code and message are passed on.
                            ElvavoPacketError error = iq.getPacketError();
                            int code = ElvavoError.INVALID_PACKET.getCode();
                            String description = ElvavoError.INVALID_PACKET.getDescription();
                            if (error != null) {
                                code = error.getErrorCode();
                                description = error.getMessage();
                            }
                            callback.onError(code, description);
                        }
                    });
                }
            });
        }

        if (responseCode != ElvavoError.NO_ERROR.getCode()) {
            final int code = responseCode;
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(code, ElvavoError.fromCode(code).getDescription());
                }
            });
        }
    }

    /**
     * Each server device becomes an M800Device. isCurrentDevice is true only when the current id
     * is non-null and equals the device id.
     */
    private M800Device toM800Device(MUMSDevice mumsDevice, String currentDeviceId) {
        M800Device m800Device = new M800Device();
        String deviceId = mumsDevice.getId();
        m800Device.setId(deviceId);
        m800Device.setIsCurrentDevice(currentDeviceId != null && currentDeviceId.equals(deviceId));
        m800Device.setApplicationIdentifier(mumsDevice.getApplicationIdentifier());
        m800Device.setCity(mumsDevice.getCity());
        m800Device.setCountry(mumsDevice.getCountry());
        m800Device.setCountry(mumsDevice.getCountry());
        m800Device.setDeviceModel(mumsDevice.getDevice_model());
        m800Device.setIp(mumsDevice.getIp());
        m800Device.setLastSeenTimestamp(mumsDevice.getLast_seen_timestamp());
        m800Device.setOSVersion(mumsDevice.getOs_version());

        // An unrecognised platform identifier is only logged, so the device is still returned with
        // its platform unset.
        try {
            m800Device.setApplicationPlatform(M800ApplicationPlatform.fromIdentifier(mumsDevice.getPlatform()));
        } catch (IllegalArgumentException ex) {
            Log.d(logTag, "Invalid platform!", ex);
        }

        return m800Device;
    }

    @Override
    public void validateDeviceCode(String deviceCode, final M800ManagementCallback callback) {
        // Follows the same pattern as getDeviceList, using IQCallbackWrapper, so a null callback
        // is allowed and any result is then dropped.
        int responseCode = ElvavoError.NO_ERROR.getCode();
        ElvavoConnectMassMarket massMarket = getMassMarket();
        if (!signedUp.get()) {
            responseCode = ElvavoError.UNAUTHORIZED_USER.getCode();
        } else if (massMarket == null) {
            responseCode = ElvavoError.NOT_CONNECTED_SERVER.getCode();
        } else {
            responseCode = massMarket.validateQrCode(deviceCode, new IQCallbackWrapper(callback));
        }

        // Only failures detected before or while sending are handled here. Replies from the server
        // reach the callback through IQCallbackWrapper.
        if (responseCode != ElvavoError.NO_ERROR.getCode() && callback != null) {
            final int code = responseCode;
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    callback.complete(false, new M800Error(code, ElvavoError.fromCode(code).getDescription()), null);
                }
            });
        }
    }

    @Override
    public void kickDevice(String deviceId, final M800ManagementCallback callback) {
        // Follows the same precondition chain as validateDeviceCode: signed up first, then
        // connected, then the deactivation request for the given device id.
        int responseCode = ElvavoError.NO_ERROR.getCode();
        ElvavoConnectMassMarket massMarket = getMassMarket();
        if (!signedUp.get()) {
            responseCode = ElvavoError.UNAUTHORIZED_USER.getCode();
        } else if (massMarket == null) {
            responseCode = ElvavoError.NOT_CONNECTED_SERVER.getCode();
        } else {
            responseCode = massMarket.deactivateDevice(deviceId, new IQCallbackWrapper(callback));
        }

        if (responseCode != ElvavoError.NO_ERROR.getCode() && callback != null) {
            final int code = responseCode;
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    callback.complete(false, new M800Error(code, ElvavoError.fromCode(code).getDescription()), null);
                }
            });
        }
    }

    @Override
    public void kickAllDevices(boolean isOtherUsers, final M800ManagementCallback callback) {
        // Follows the same precondition chain as kickDevice. The isOtherUsers flag is passed
        // unchanged to the connection object.
        int responseCode = ElvavoError.NO_ERROR.getCode();
        ElvavoConnectMassMarket massMarket = getMassMarket();
        if (!signedUp.get()) {
            responseCode = ElvavoError.UNAUTHORIZED_USER.getCode();
        } else if (massMarket == null) {
            responseCode = ElvavoError.NOT_CONNECTED_SERVER.getCode();
        } else {
            responseCode = massMarket.deactivateAllDevices(isOtherUsers, new IQCallbackWrapper(callback));
        }

        if (responseCode != ElvavoError.NO_ERROR.getCode() && callback != null) {
            final int code = responseCode;
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    callback.complete(false, new M800Error(code, ElvavoError.fromCode(code).getDescription()), null);
                }
            });
        }
    }

    @Override
    public boolean addDeviceListener(DeviceListener deviceListener) {
        synchronized (deviceListeners) {
            // Returns the HashSet result, so adding a listener that is already registered returns
            // false.
            return deviceListeners.add(deviceListener);
        }
    }

    @Override
    public boolean removeDeviceListener(DeviceListener deviceListener) {
        synchronized (deviceListeners) {
            // Returns false when the listener was not registered.
            return deviceListeners.remove(deviceListener);
        }
    }

    @Override
    public void updatePushToken(String pushToken, final PushType pushType, final M800ManagementCallback callback) {
        Log.verbose(logTag, "<updatePushToken>");

        // Rejects an empty or null token synchronously with an exception, before any network work.
        if (TextUtils.isEmpty(pushToken)) {
            throw new IllegalArgumentException("Invalid push token: " + pushToken);
        }

        // Maps the push type to the token type string sent to the server. Any type not listed
        // throws an IllegalArgumentException.
        String tokenType = null;
        switch (pushType) {
            case JPUSH:
                tokenType = "JPUSH";
                break;
            case FCM:
                tokenType = "FCM";
                break;
            case MQTT:
                tokenType = "MQTT";
                break;
            default:
                throw new IllegalArgumentException("Invalid push type: " + pushType);
        }

        // Unlike the device methods, this call does not require signup; only a missing connection
        // object fails it early.
        int responseCode = ElvavoError.NO_ERROR.getCode();
        ElvavoConnectMassMarket massMarket = getMassMarket();
        if (massMarket == null) {
            responseCode = ElvavoError.NOT_CONNECTED_SERVER.getCode();
        } else {
            responseCode = massMarket.updatePushToken(pushToken, tokenType, new IQCallbackWrapper(callback));
        }

        if (responseCode != ElvavoError.NO_ERROR.getCode() && callback != null) {
            final int code = responseCode;
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    callback.complete(false, new M800Error(code, ElvavoError.fromCode(code).getDescription()), null);
                }
            });
        }
    }

    @Override
    public String getUploadedPushToken(PushType pushType) {
        // Returns the token stored locally for that push type, with no server call. A type not
        // listed gives null.
        switch (pushType) {
            case JPUSH:
                return ElvavoDatabase.System.jpushToken.getString();

            case FCM:
                return ElvavoDatabase.System.fcmPushToken.getString();

            case MQTT:
                return ElvavoDatabase.System.mqttPushToken.getString();

            default:
                return null;
        }
    }

    @Override
    public boolean needKickUserForError(M800Error error) {
        // True only for an error whose code is the NotAuthorized ordinal and whose domain is the
        // Connect name. That is the error ConnectionListener.onServiceError builds for
        // STREAM_NO_AUTHORIZED.
        return error != null
                && error.getCode() == M800Error.M800ErrorCode.NotAuthorized.ordinal()
                && error.getDomain().equals(M800Error.M800ErrorDomain.Connect.name());
    }

    @Override
    public void setSystemVersionUpdateListener(SystemUpdateListener listener) {
        // Stored under the instance lock, and read back under the same lock by
        // registerUpgradeListener.
        synchronized (this) {
            systemUpdateListener = listener;
        }

        // With no connection object yet, registration is deferred: getOrCreateMassMarket registers
        // the stored listener when it builds the object.
        ElvavoConnectMassMarket massMarket = getMassMarket();
        if (massMarket == null) {
            return;
        }

        registerUpgradeListener(massMarket);
    }

    @Override
    public void setIncomingCallNotificationListener(IncomingCallNotificationListener l) {
        // A plain field with no lock; notifyIncomingCall reads it on the thread that delivers the
        // push.
        incomingCallListener = l;
    }

    @Override
    public void addPushNotificationListener(M800PushNotificationListener listener) {
        // Listeners are called in iteration order by every push dispatch path in this class.
        pushNotificationListeners.add(listener);
    }

    @Override
    public void removePushNotificationListener(M800PushNotificationListener listener) {
        pushNotificationListeners.remove(listener);
    }

    /**
     * Takes a snapshot of the listener under the lock. A null listener is passed to the connection
     * as null, while a non-null one is wrapped so that each upgrade notice is copied into a
     * notification object and posted through the executor. The wrapper keeps this snapshot, so a
     * later listener change takes effect only through another registration.
     */
    private void registerUpgradeListener(IElvavoConnect connect) {
        final SystemUpdateListener listener;
        synchronized (this) {
            listener = systemUpdateListener;
        }

        if (listener == null) {
            connect.addVersionUpgradeListener((VersionUpgradeNotificationListener) null);
        } else {
            connect.addVersionUpgradeListener(new VersionUpgradeNotificationListener() {
                @Override
                public void processUpgradeNotification(MUMSVersionUpgrade mumsVersionUpgrade) {
                    final M800SystemUpdateNotificationImpl notification = new M800SystemUpdateNotificationImpl();
                    notification.setUpdateUrl(mumsVersionUpgrade.getUpdateUrl());
                    notification.setCritical(mumsVersionUpgrade.isCritical());
                    notification.setReleaseNote(mumsVersionUpgrade.getReleaseNotes());
                    notification.setMajorVersion(mumsVersionUpgrade.getMajor());
                    notification.setMinorVersion(mumsVersionUpgrade.getMinor());
                    notification.setPatchVersion(mumsVersionUpgrade.getPatch());

                    ElvavoServiceExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSystemUpdateReceived(notification);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void ignoreSystemVersionUpdate(int major, int minor, int patch) {
        // Delegates to ElvavoConnectImpl, which records the ignored version against the
        // application context; nothing here changes the connection object.
        ElvavoConnectImpl.saveIgnoredVersionUpgrade(major, minor, patch, configuration.getApplicationContext());
    }

    /**
     * Synchronized with releaseMassMarket and getMassMarket. The object is built once from the
     * configuration as it is at that moment; later configuration changes do not affect an existing
     * object.
     */
    private synchronized ElvavoConnectMassMarket getOrCreateMassMarket() {
        if (massMarket == null) {
            final ElvavoConnectConfiguration elvavoConnectConfig = new ElvavoConnectConfiguration.Builder(configuration.getApplicationContext())
                    .withApplicationKey(configuration.getApplicationKey())
                    .withApplicationGroup(configuration.getCarrier())
                    .withApplicationIdentifier(configuration.getApplicationIdentifier())
                    .withApplicationVersion(configuration.getApplicationVersion())
                    .withPlatformIdentifier(configuration.getApplicationPlatform().getPlatformIdentifier())
                    .withDeveloperKey(configuration.getDeveloperKey())
                    .withClientBuild(configuration.getCapabilities())
                    .withLocale(capabilitiesSignature)
                    .withClientType(capabilitiesVersion)
                    .withSlimEnabled(!Log.enabled)
                    .withAuthenticationSecret(configuration.getCertificateForIM())
                    .withHostStrings(configuration.getDefaultIMHosts())
                    .withServerHosts(configuration.getHTTPSignupHosts())
                    .withRosterDisabled(configuration.isM800RosterDisabled())
                    .withNativeContactSyncDisabled(configuration.isNativeContactSyncDisabled())
                    .withSendMessageConfiguration(new SendMessageConfiguration.Builder()
                            .setEnabled(configuration.isAutoResendEnabled())
                            .build())
                    .build();

            // Service, push and upgrade listeners are attached before the object is stored in the
            // field. internalCallback is then notified while the instance lock is still held.
            final ElvavoConnectMassMarket massMarket = new ElvavoConnectMassMarketImpl(elvavoConnectConfig, dbModuleManager);
            massMarket.addServiceListener(serviceListener);
            massMarket.addPushNotificationListener(pushListener);

            registerUpgradeListener(massMarket);

            this.massMarket = massMarket;
            internalCallback.onElvavoConnectCreated();
        }

        return massMarket;
    }

    private synchronized void releaseMassMarket() {
        massMarket = null;
    }

    /**
     * Returns the current object without creating one. It is null before the first connect, signup
     * or carrier lookup and after every disconnect.
     */
    public synchronized ElvavoConnectMassMarket getMassMarket()
    {
        return massMarket;
    }

    /**
     * An empty display name gives an empty list. Otherwise the list holds one attribute named by
     * the stored profile-name key, with the display name as its value.
     */
    private Collection<MUMSAttribute> buildProfileAttributes(String displayName) {
        Collection<MUMSAttribute> attributes = new ArrayList<>();

        if (!TextUtils.isEmpty(displayName)) {
            MUMSAttribute attribute = new MUMSAttribute();
            attribute.setName(ElvavoDatabase.UserProfile.profileName.getKey());
            attribute.setValue(displayName);
            attributes.add(attribute);
        }

        return attributes;
    }

    /**
     * Maps each listed language to the code sent with signup; any other value falls back to "en".
     * Both Chinese variants share a "zh" prefix, with the simplified one sent as "zh_cn".
     */
    private String getLanguageCode(M800Language language) {
        switch (language) {
            case M800LanguageEnglish:
                return "en";
            case M800LanguageArabic:
                return "ar";
            case M800LanguageEspanol:
                return "es";
            case M800LanguageFrench:
                return "fr";
            case M800LanguageIndonesian:
                return "id";
            case M800LanguageJapanese:
                return "ja";
            case M800LanguageKorean:
                return "ko";
            case M800LanguageThai:
                return "th";
            case M800LanguageVietnamese:
                return "vi";
            case M800LanguageSimplifiedChinese:
                return "zh_cn";
            case M800LanguageTraditionalChinese:
                return "zh";
            default:
                return "en";
        }
    }

    /**
     * Builds a push object from the service notification. An incoming-call type goes only to
     * notifyIncomingCall and returns false, so the general listeners never see it here. Any other
     * type returns the OR of every listener's result.
     */
    private boolean handleSystemNotification(ElvavoNotification notification) {
        Log.info(logTag,"handleSystemNotification type: " + notification.getType()
                + " attributes: " + notification.getNotificationAttributes());

        final M800PushNotification m800PushNotification = new M800PushNotification();
        m800PushNotification.setTitle(notification.getType());
        m800PushNotification.setPayload(notification.getNotificationAttributes());
        m800PushNotification.setBody(notification.genMessageBody());

        if (isIncomingCallType(m800PushNotification.getTitle())) {
            notifyIncomingCall(m800PushNotification);
            return false;
        }

        boolean processed = false;
        for (M800PushNotificationListener listener : pushNotificationListeners) {
            // Using |= rather than a short-circuit OR calls every listener even after one has
            // returned true. For example, if the results are false, true and false, all three
            // listeners run and the method returns true.
            processed |= listener.onPushNotification(m800PushNotification);
        }

        return processed;
    }

    /**
     * Builds a push from an Android Bundle. The title comes from the "type" key and the body from
     * the "message" key. Every non-null value, including type and message, is copied into the
     * payload as a string.
     */
    public void handleNotification(Bundle data) {
        Log.info(logTag, "handleNotification " + data);
        M800PushNotification m800PushNotification = new M800PushNotification();

        Map<String, String> payload = new HashMap<>();
        m800PushNotification.setTitle(data.getString("type"));
        m800PushNotification.setBody(data.getString("message"));
        for (String key: data.keySet()) {
            Object value = data.get(key);
            if (value != null) {
                payload.put(key, value.toString());
            }
        }
        m800PushNotification.setPayload(payload);

        // Incoming calls take the deduplicating path, and the other pushes go to every listener,
        // whose return values are ignored here.
        if (isIncomingCallType(m800PushNotification.getTitle())) {
            notifyIncomingCall(m800PushNotification);
        } else {
            for (M800PushNotificationListener listener :pushNotificationListeners) {
                listener.onPushNotification(m800PushNotification);
            }
        }
    }

    /**
     * Replays the last accepted incoming-call push to the general listeners. It relies on
     * notifyIncomingCall having stored one and only logs an error if none exists.
     */
    public void handleIncomingCallNotification() {
        Log.info(logTag, "handleIncomingCallNotification");

        if (incomingCallNotification != null) {
            for (M800PushNotificationListener listener :pushNotificationListeners) {
                listener.onPushNotification(incomingCallNotification);
            }
        } else {
            Log.e(logTag, "mIncomingCallNotification is null");
        }
    }

    /**
     * An empty or null type is never an incoming call, so fromString is only reached with a
     * non-empty string.
     */
    private boolean isIncomingCallType(String type) {
        return !TextUtils.isEmpty(type)
                && ElvavoPushNotificationType.fromString(type)
                == ElvavoPushNotificationType.IncomingCall;
    }

    /**
     * Without a registered incoming-call listener, the push is neither stored nor forwarded.
     * Otherwise a push is dropped when it repeats the stored call id within 24*60*60*1000 ms, that
     * is 86,400,000 ms.
     */
    private void notifyIncomingCall(M800PushNotification m800PushNotification) {
        Log.info(logTag, "onIncomingCallNotificationReceived");
        if (incomingCallListener != null) {
            if (isDuplicateIncomingCall(m800PushNotification)
                    && (System.currentTimeMillis() - lastIncomingCallTime) < 24*60*60*1000 ) {
                Log.info(logTag, "receive duplicate incoming call push notification and within not allow same call id threshold");
            } else {
                // Accepting a push resets the window and replaces the stored push. For example,
                // call A at t0 is accepted, call A at t0 plus one hour is dropped, call B is
                // accepted, and a later A then counts as new because the stored id is now B.
                lastIncomingCallTime = System.currentTimeMillis();
                incomingCallNotification = m800PushNotification;
                incomingCallListener.onIncomingCallNotificationReceived();
            }
        } else {
            Log.e(logTag, "mIncomingCallNotificationListener is null");
        }
    }

    private boolean isDuplicateIncomingCall(M800PushNotification incomingCallNotification) {
        String pushCallId = "";
        String oldCallId = "";

        // Not a duplicate when there is no earlier push or when either payload is null. When
        // neither payload has a call id, both ids are null and TextUtils.equals counts them as
        // equal, so such a push arriving within the window is dropped.
        if (this.incomingCallNotification != null && this.incomingCallNotification.getPayload() != null
                && incomingCallNotification.getPayload() != null) {
            oldCallId = getCallId(this.incomingCallNotification.getPayload());
            pushCallId = getCallId(incomingCallNotification.getPayload());
            return TextUtils.equals(oldCallId, pushCallId);
        }

        return false;
    }

    private String getCallId(Map<String, String> payload) {
        // Prefers the "callId" key and falls back to "c"; null when neither key is present.
        if (payload.containsKey("callId")) {
            return payload.get("callId");
        } else if (payload.containsKey("c")) {
            return payload.get("c");
        }

        return null;
    }

    public M800ProvisionInformation getProvisionInformation() {
        // Built from locally stored VoIP settings and allocations, with no server call. When the
        // ICE-disabled flag is unset, getBooleanOrDefault(true) treats ICE as disabled, so
        // iceEnabled is false.
        M800ProvisionInformation provisionInformation = new M800ProvisionInformation.Builder()
                .setAllocations(buildAllocations())
                .setIceSettings(ElvavoDatabase.System.voipPacketLossThreshold.getString())
                .setPacketLossThreshold(ElvavoDatabase.System.voipIceSettings.getString())
                .setIceEnabled(!ElvavoDatabase.System.voipIceDisabled.getBooleanOrDefault(true))
                .setCodecSettings(ElvavoDatabase.System.voipDefaultSettings.getString())
                .build();
        return provisionInformation;
    }

    private List<M800Allocation> buildAllocations() {
        List<M800Allocation> allocations = new ArrayList<>();

        // Walks priorities in enum declaration order and checks SBC then SBC_PUSH for each, so the
        // list is ordered by priority first and then by type.
        for (MUMSInstanceAllocation.Priority priority : MUMSInstanceAllocation.Priority.values()) {
            for (MUMSInstanceAllocation.Type type : new MUMSInstanceAllocation.Type[]{
                    MUMSInstanceAllocation.Type.SBC,
                    MUMSInstanceAllocation.Type.SBC_PUSH}) {
                MUMSInstanceAllocation instanceAllocation = ElvavoDatabase.System.findAllocationByPriority(type, priority);
                if (instanceAllocation != null) {
                    // An allocation that is missing, or that has an empty host, is logged and left
                    // out of the list, so the result can be empty.
                    if (!TextUtils.isEmpty(instanceAllocation.getHost())) {
                        M800Allocation.Builder builder = new M800Allocation.Builder();
                        builder.setHost(instanceAllocation.getHost());

                        // A port that does not parse, including a null port, which
                        // Integer.parseInt also rejects with NumberFormatException, falls back to
                        // 5222. For example, a port of "abc" gives 5222.
                        int port = 5222;
                        try {
                            port = Integer.parseInt(instanceAllocation.getPort());
                        } catch (NumberFormatException e) {
                            Log.e(logTag, "No port info for SBC host, use default " + port);
                        }
                        builder.setPort(port);
                        builder.setProtocol(instanceAllocation.getProtocol());
                        builder.setType(instanceAllocation.getType());
                        builder.setPriority(priority.name());
                        allocations.add(builder.build());
                    } else {
                        Log.d(logTag, "MUMSInstanceAllocation has null host! Type: " + type + "  Priority: " + priority);
                    }
                } else {
                    Log.e(logTag, "Cannot get MUMSInstanceAllocation! Type: " + type + "  Priority: " + priority);
                }
            }
        }

        return allocations;
    }

    public void setInternalCallback(ManagementInternalCallback internalCallback) {
        // Must be called before any path that uses internalCallback, which the constructor alone
        // does not set.
        this.internalCallback = internalCallback;
    }

    public String getCarrier() {
        return configuration.getCarrier();
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void deactivateUser(M800ManagementCallback callback) {
    }

    /**
     * Attaches the listener directly to the current channel. When there is no connection object or
     * no channel, nothing is kept for later, so the caller must register again after a new
     * connection object is built.
     */
    public void addPacketListener(IElvavoPacketListener listener, PacketFilter filter) {
        ElvavoConnectMassMarket massMarket = getMassMarket();
        if (massMarket != null) {
            ElvavoChannel channel = massMarket.getChannel();
            if (channel != null) {
                channel.addListener(listener, filter);
            }
        } else {
            Log.info("No ElvavoConnectMassMarket");
        }
    }

    public void removePacketListener(IElvavoPacketListener listener) {
        // Does nothing when there is no connection object or no channel.
        ElvavoConnectMassMarket massMarket = getMassMarket();
        if (massMarket != null) {
            ElvavoChannel channel = massMarket.getChannel();
            if (channel != null) {
                channel.removeListener(listener);
            }
        }
    }

    /**
     * Registered by the constructor; both callbacks ignore the event.
     */
    private class InternalConnectionListener implements M800ManagementConnectionListener {

        @Override
        public void onConnectedToM800() {
            //do nothing
        }

        @Override
        public void onDisconnectedFromM800(M800Error m800Error) {
            //do nothing
        }
    }

    /**
     * Passes the result of handleSystemNotification back to the service, false for incoming calls
     * and otherwise whether any listener handled the push.
     */
    private class PushListener implements ElvavoPushNotificationListener {
        @Override
        public boolean processSystemNotification(ElvavoNotification elvavoNotification) {
            return handleSystemNotification(elvavoNotification);
        }
    }

    /**
     * A wrapper to convert interal ElvavoIQCallback to M800ManagementCallback
     */
    private class IQCallbackWrapper implements ElvavoIQCallback {
        private final M800ManagementCallback callback;

        private IQCallbackWrapper(M800ManagementCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onIQResultForId(String packetId, ElvavoIQ iq) {
            // A null callback discards the result.
            if (callback == null) {
                return;
            }

            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    callback.complete(true, null, null);
                }
            });
        }

        @Override
        public void onIQError(final ElvavoIQ iq) {
            if (callback == null) {
                return;
            }

            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    ElvavoPacketError error = iq.getPacketError();
                    // Without a packet error, the reported error is INVALID_PACKET in the
                    // "Connect" domain with a null description. With a packet error, its code,
                    // source and message are used.
                    int code = ElvavoError.INVALID_PACKET.getCode();
                    String domain = "Connect";
                    String description = null;
                    if (error != null) {
                        code = error.getErrorCode();
                        domain = error.getSource();
                        description = error.getMessage();
                    }
                    callback.complete(false, new M800Error(code, domain, description), null);
                }
            });
        }
    }

    /**
     * A wrapper to convert interal ElvavoServiceListener to M800ManagementConnectionListener
     */
    private class ConnectionListener implements IElvavoServiceListener {

        @Override
        public void onServiceStarted() {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    // Listeners are called on a posted runnable while the set's lock is held. A
                    // listener must not add or remove connection listeners from inside the
                    // callback, because changing a HashSet while it is being iterated throws
                    // ConcurrentModificationException.
                    synchronized (connectionListeners) {
                        for (M800ManagementConnectionListener listener : connectionListeners) {
                            listener.onDisconnectedFromM800(new M800Error(M800Error.M800ErrorCode.None, ""));
                        }
                    }
                }
            });
        }

        @Override
        public void onMessageReceived(final String message) {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (connectionListeners) {
                        for (M800ManagementConnectionListener listener : connectionListeners) {
                            listener.onDisconnectedFromM800(new M800Error(M800Error.M800ErrorCode.None, message));
                        }
                    }
                }
            });
        }

        @Override
        public void onServiceStopped() {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (connectionListeners) {
                        for (M800ManagementConnectionListener listener : connectionListeners) {
                            listener.onConnectedToM800();
                        }
                    }
                }
            });
        }

        @Override
        public void onProgress(int code) {
            //do nothing
        }

        @Override
        public void onServiceError(ElvavoError error, String errorMessage) {
            // Only STREAM_NO_AUTHORIZED is forwarded, as a NotAuthorized error in the Connect
            // domain that needKickUserForError recognises; all other service errors are ignored
            // here.
            if (error.equals(ElvavoError.STREAM_NO_AUTHORIZED)) {
                ElvavoServiceExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (connectionListeners) {
                            for (M800ManagementConnectionListener listener : connectionListeners) {
                                listener.onDisconnectedFromM800(new M800Error(M800Error.M800ErrorCode.NotAuthorized.ordinal(),
                                        M800Error.M800ErrorDomain.Connect.name(),
                                        "Not authorized user, please clear user data and sign-up again!"));
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onServiceReset() {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    // A reset is passed on to the internal callback as an allocation update on a
                    // posted runnable.
                    internalCallback.onAllocationUpdate();
                }
            });
        }

        @Override
        public void onStatusReceived(String networkId, Date deviceLocalTimestamp, final String sso) {
            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    // Connection listeners are told first, and the SSO token is then handed to the
                    // internal callback within the same posted runnable.
                    synchronized (connectionListeners) {
                        for (M800ManagementConnectionListener listener : connectionListeners) {
                            listener.onConnectedToM800();
                        }
                    }

                    internalCallback.onSSOTokenUpdated(sso);
                }
            });
        }

        @Override
        public void onAccountChanged(String elvavoUserId) {
            //do nothing
        }
    }

    /**
     * Adapts HTTP results to M800ManagementCallback. doSignup subclasses it, updates the signup
     * flags and then calls these methods through super.
     */
    private class HttpCallback<T> implements HttpRequestManager.Callback<T> {
        private M800ManagementCallback callback;
        private HttpCallback(M800ManagementCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(T data) {
            // A null callback discards the result.
            if (callback == null) {
                return;
            }

            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    callback.complete(true, null, null);
                }
            });
        }

        @Override
        public void onError(final long code, final MUMSHttpErrorResponse error) {
            if (callback == null) {
                return;
            }

            ElvavoServiceExecutor.post(new Runnable() {
                @Override
                public void run() {
                    String errorMessage;
                    // Chooses the message the same way as getErrorMessage. The long code is
                    // narrowed to int for M800Error, so a code outside the int range would wrap.
                    if (error != null) {
                        if (error.getError() != null) {
                            errorMessage = error.getError().getMessage();
                        } else {
                            errorMessage = ElvavoError.HTTP_INVALID_RESPONSE_CONTENT.getDescription();
                        }
                    } else {
                        // With no error body, the message is the description for the HTTP code.
                        // For example, a code of 500 gives the description that
                        // ElvavoError.fromCode(500) returns.
                        errorMessage = ElvavoError.fromCode((int) code).getDescription();
                    }

                    callback.complete(false, new M800Error((int) code, errorMessage), null);
                }
            });
        }
    }
}
