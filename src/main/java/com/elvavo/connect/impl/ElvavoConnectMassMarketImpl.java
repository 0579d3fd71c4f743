/*
 * Client side of the mass-market account API. It builds signup, login, identity, device,
 * push-token, preference, social, user-search, recommendation and credit requests from the shared
 * connection configuration. Signup by signupUser goes over HTTP through requestManager; most other
 * requests go as IQ packets on the current channel, returning sendIQ's result or
 * NOT_CONNECTED_SERVER's code when getChannel() yields null. Wrapped callbacks write reply data
 * into ElvavoDatabase before the caller's callback fires. Contact sync is guarded by an atomic
 * flag and a minimum interval, which the status getters also read.
 */
package com.elvavo.connect.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.m800.sdk.user.contact.M800NativeAddressBookLoader;
import com.elvavo.Log;
import com.elvavo.account.ContactSyncTask;
import com.elvavo.channel.ChannelConfiguration;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.ElvavoJid;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoJsonResponseIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.ElvavoRequest;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.channel.packet.devices.DeviceManagerRequest;
import com.elvavo.channel.packet.earncredit.EarnCreditRequest;
import com.elvavo.channel.packet.findfriends.UserSourcingFactory;
import com.elvavo.connect.HttpRequestManager;
import com.elvavo.connect.ElvavoConnectInteractor;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.carriersettings.M800CarrierSettings;
import com.elvavo.connect.carriersettings.RetrieveCarrierSettings;
import com.elvavo.connect.carriersettings.RetrieveCarrierSettingsException;
import com.elvavo.connect.httptask.AuthorizationHeaderGenerator;
import com.elvavo.connect.httptask.AuthorizationHeaderGeneratorImpl;
import com.elvavo.connect.httptask.GetCarrierSettingsRequestTask;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.contact.DefaultNativeAddressBookLoader;
import com.elvavo.database.DBAdditionalIdentity;
import com.elvavo.database.DBSuggestedProfile;
import com.elvavo.database.DBUserIdentity;
import com.elvavo.database.M800DBModuleManager;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.MCESEarnCreditRequest;
import com.elvavo.management.messages.MCESEarnCreditResponse;
import com.elvavo.management.messages.MCESInviteMappingRequest;
import com.elvavo.management.messages.MCESInviteMappingResponse;
import com.elvavo.management.messages.MCESRequest;
import com.elvavo.management.messages.MCESResponse;
import com.elvavo.management.messages.MUMSActiveDeviceListRequest;
import com.elvavo.management.messages.MUMSDeactivateAllDevicesRequest;
import com.elvavo.management.messages.MUMSDeactivateDeviceRequest;
import com.elvavo.management.messages.MUMSNumberValidationRequest;
import com.elvavo.management.messages.MUMSQrCodeValidationRequest;
import com.elvavo.management.messages.MUMSUpdatePushTokenRequest;
import com.elvavo.management.messages.MUMSUpdatePushTokenResponse;
import com.elvavo.management.messages.MUMSUserDeactivationRequest;
import com.elvavo.management.messages.MUMSUserLoginRequest;
import com.elvavo.management.messages.MUMSUserLoginResponse;
import com.elvavo.management.messages.MUMSUserPreferencesRequest;
import com.elvavo.management.messages.MUMSUserSignupRequest;
import com.elvavo.management.messages.MUMSUserSignupResponse;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.MUSSFindSingleUserResponse;
import com.elvavo.management.messages.MUSSFindUsersByLocationRequest;
import com.elvavo.management.messages.MUSSGetRecommendationsRequest;
import com.elvavo.management.messages.MUSSGetRecommendationsResponse;
import com.elvavo.management.messages.MUSSRemoveRecommendationRequest;
import com.elvavo.management.messages.MUSSRemoveRecommendationResponse;
import com.elvavo.management.messages.MUSSReportUserRequest;
import com.elvavo.management.messages.dto.EarnCreditReason;
import com.elvavo.management.messages.dto.MUMSAdditionalIdentity;
import com.elvavo.management.messages.dto.MUMSApplication;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;
import com.elvavo.management.messages.dto.MUMSPushToken;
import com.elvavo.management.messages.dto.MUMSPushTokenValue;
import com.elvavo.management.messages.dto.MUMSSocialIdentity;
import com.elvavo.management.messages.dto.MUMSVersionUpgrade;
import com.elvavo.management.messages.dto.UserDetails;
import com.elvavo.management.messages.dto.UserRecommendation;
import com.elvavo.management.messages.enums.AttributeAction;
import com.elvavo.management.messages.enums.IdentityType;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.management.messages.http.MUMSHttpErrorResponse;
import com.elvavo.management.messages.social.MUMSSocialDeactivationRequest;
import com.elvavo.management.messages.social.MUMSUpdateSocialAuthorizationTokenRequest;
import com.elvavo.management.messages.v2.MUMSUserAddIdentityRequestV2;
import com.elvavo.management.messages.v2.MUMSUserIdentity;
import com.elvavo.management.messages.v2.MUMSUserRemoveIdentityRequestV2;
import com.elvavo.management.messages.v2.MUMSUserSignupRequestV2;
import com.elvavo.management.messages.v2.MUMSUserSignupResponseV2;
import com.elvavo.management.messages.v2.MUMSUserVerifyRequestV2;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.DeviceInfoHelper;
import com.elvavo.utils.ElvavoScheduler;
import com.elvavo.utils.ElvavoSchedulerImpl;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.ElvavoSimpleCrypto;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Inherits configuration, context, channel access, reconnect, refreshAllocations and
 * handleVersionUpgrade from ElvavoConnectImpl or its supertypes, since they are called here
 * unqualified and not declared in this class.
 */
public class ElvavoConnectMassMarketImpl extends ElvavoConnectImpl implements ElvavoConnectMassMarket {

    private static final String TAG = ElvavoConnectMassMarketImpl.class.getSimpleName();

    /**
     * Set true while a syncContacts run holds the sync slot. compareAndSet in syncContacts makes
     * taking the slot atomic, and each return after the slot is taken sets it back to false.
     */
    private final AtomicBoolean syncing;
    /**
     * Minimum gap in milliseconds between the end of one completed sync and the start of the next;
     * syncContacts reads it once per call.
     */
    private final AtomicLong minSyncIntervalMs;
    /**
     * Wall-clock time in milliseconds when the last sync completed. It starts at 0, so the first
     * call passes the interval check on any realistic clock, and a sync that throws leaves it
     * unchanged.
     */
    private final AtomicLong lastSyncTimeMs;
    /**
     * Built once in the constructor from the phone number and country code stored at that moment;
     * signup writes new values to the database but does not rebuild this loader.
     */
    private M800NativeAddressBookLoader addressBookLoader;

    private M800DBModuleManager dbModuleManager;
    /**
     * Scheduler shared by carrierSettingsRetriever and the GetCarrierSettingsRequestTask it is
     * given.
     */
    private ElvavoScheduler scheduler2;
    /**
     * HTTP transport used by signupUser; setConfiguration rebuilds it so it reads the replacement
     * configuration.
     */
    private HttpRequestManager requestManager;
    private AuthorizationHeaderGenerator authHeaderGenerator;
    /**
     * Runs carrier-settings lookups, using the db helper defined in the constructor to keep the
     * last fetched settings.
     */
    private RetrieveCarrierSettings carrierSettingsRetriever;

    /**
     * The order in this constructor matters. scheduler2 and authHeaderGenerator must be assigned
     * before createCarrierSettingsRequestTask, which reads them.
     */
    public ElvavoConnectMassMarketImpl(ElvavoConnectConfiguration configuration, M800DBModuleManager dbModuleManager) {
        // super runs first, as Java requires; the code below reads the configuration through
        // this.configuration and getConfiguration(), both from the parent.
        super(configuration);

        requestManager = new HttpRequestManagerImpl(configuration);

        syncing = new AtomicBoolean(false);
        // The minimum contact sync interval defaults to one minute, and setMinContactSyncInterval changes
        // it.
        minSyncIntervalMs = new AtomicLong(60000L);
        lastSyncTimeMs = new AtomicLong(0);
        addressBookLoader = new DefaultNativeAddressBookLoader(ElvavoDatabase.User.getPhoneNumber(), ElvavoDatabase.User.getIsoCountryCode());


        this.dbModuleManager = dbModuleManager;
        this.scheduler2 = new ElvavoSchedulerImpl();
        this.authHeaderGenerator = new AuthorizationHeaderGeneratorImpl();

        // The db helper keeps a single carrier settings record in the system table: saveSettings
        // overwrites it, and loadSettings returns it only when its alias equals the alias asked
        // for, so a lookup for another carrier yields null.
        RetrieveCarrierSettings.DbHelper dbHelper = new RetrieveCarrierSettings.DbHelper() {
            @Override
            public void saveSettings(M800CarrierSettings carrierSettings) {
                ElvavoDatabase.System.saveCarrierSettings(carrierSettings);
            }

            @Override
            public M800CarrierSettings loadSettings(String forCarrierAlias) {
                M800CarrierSettings settings = ElvavoDatabase.System.loadCarrierSettings();
                // forCarrierAlias must be non-null because equals is called on it; a stored record
                // with a null alias just fails the match.
                if ((settings != null) && (forCarrierAlias.equals(settings.getCarrierAlias()))) {
                    return settings;
                }

                return null;
            }
        };
        // The retriever receives this instance as its interactor and the configuration object as
        // it stands now; setConfiguration does not rebuild it.
        this.carrierSettingsRetriever = new RetrieveCarrierSettings(scheduler2, this.configuration, this.createCarrierSettingsRequestTask(), this, dbHelper);
    }

    /**
     * The caller's callback may be null. It hears success only after handleSignUpResponse has
     * stored the account. A reply missing a required field is reported as
     * HTTP_INVALID_RESPONSE_CONTENT with a null error body.
     */
    @Override
    public void signupUser(MUMSUserIdentity userIdentity,
                       String validationRequestId,
                       String validationCode,
                       ValidationType validationType,
                       boolean isNonVerifiedMode,
                       String language,
                       HttpRequestManager.Callback<MUMSUserSignupResponseV2> callback,
                       boolean isRestoring) {

        final MUMSUserSignupRequestV2 signupRequest = new MUMSUserSignupRequestV2();

        // The application group is sent as the carrier identifier; the IQ requests further down
        // send the same value as carrierName.
        signupRequest.setCarrierIdentifier(getConfiguration().getApplicationGroup());
        signupRequest.setNonVerifiedMode(isNonVerifiedMode);
        signupRequest.setApplicationKey(getConfiguration().getApplicationKey());
        signupRequest.setUserIdentity(userIdentity);
        signupRequest.setMobileDevice(getConfiguration().getMobileDevice());

        // Without a validation type the request ID and code are not set at all, so passing only
        // those two sends no validation data.
        if (validationType != null) {
            signupRequest.setValidationType(validationType.name());
            signupRequest.setValidationRequestId(validationRequestId);
            signupRequest.setValidationCode(validationCode);
        }

        requestManager.sendRequest(getContext(),
                HttpRequestManager.RequestMethod.Signup,
                null,
                signupRequest, MUMSUserSignupResponseV2.class,
                new HttpRequestManager.Callback<MUMSUserSignupResponseV2>() {
                    @Override
                    public void onSuccess(MUMSUserSignupResponseV2 response) {
                        Log.debug(TAG, "Signup onComplete");
                        // Local storage runs inside the HTTP callback before the caller is told,
                        // so when callback.onSuccess fires the user, credentials and flags are
                        // saved and reconnect has been called.
                        boolean processOk = handleSignUpResponse(response, userIdentity, isNonVerifiedMode, language, isRestoring);
                        if (callback != null) {
                            if (processOk) {
                                callback.onSuccess(response);
                            } else {
                                callback.onError(ElvavoError.HTTP_INVALID_RESPONSE_CONTENT.getCode(), null);
                            }
                        }
                    }

                    @Override
                    public void onError(
                            long requestIden,
                            MUMSHttpErrorResponse error) {
                        Log.debug(TAG, "Signup onError");
                        if (callback != null) {
                            // The HTTP error path skips handleSignUpResponse, so nothing is
                            // written locally when signup fails.
                            callback.onError(requestIden, error);
                        }
                    }
                });
    }

    @Override
    public void retrieveCarrierSettings(String carrierAlias, boolean useCache, ElvavoConnectInteractor.Callback<M800CarrierSettings, RetrieveCarrierSettingsException> callback) {
        // carrierAlias and useCache are packed into Params unchanged and the caller's callback is
        // handed straight to the retriever.
        this.carrierSettingsRetriever.execute(new RetrieveCarrierSettings.Params(carrierAlias, useCache), callback);
    }

    /**
     * Builds a new task on each call; the constructor calls it once, after scheduler2 and
     * authHeaderGenerator are assigned.
     */
    private GetCarrierSettingsRequestTask createCarrierSettingsRequestTask() {
        return new GetCarrierSettingsRequestTask(this.configuration.getContext(),
                this.scheduler2, this.authHeaderGenerator, this.configuration);
    }

    /**
     * @param isNonVerifyMode Is Nonverify mode <br>
     * @param userIdentity    User identity <br>
     * @return Result of response handling <br>
     *         DEV NOTE<br>
     *         Below response attributes must exist.<br>
     *         <code> MUMSUserSignupResponse.getUsername() </code><br>
     *         <code>MUMSUserSignupResponse.getCarrierName()</code><br>
     *         <code>MUMSUserSignupResponse.getPassword() </code><br>
     *         <code>MUMSUserSignupResponse.getSsoToken()</code><br>
     */
    private boolean handleSignUpResponse(MUMSUserSignupResponse response,
                                         MUMSUserIdentity userIdentity,
                                         boolean isNonVerifyMode,
                                         String languageCode,
                                         boolean isRestoring) {
        // The non-short-circuit | evaluates all four isEmpty checks. Any empty field returns false
        // before anything is stored, and signupUser then reports HTTP_INVALID_RESPONSE_CONTENT.
        String username = response.getUsername();
        String carrierName = response.getCarrierName();
        String password = response.getPassword();
        String ssoToken = response.getSsoToken();

        if (TextUtils.isEmpty(username) | TextUtils.isEmpty(carrierName)
                | TextUtils.isEmpty(password) | TextUtils.isEmpty(ssoToken)) {
            return false;
        }
        // This bare JID is the account key for the remembered current-user marker, the restore
        // owner check and everything saveSignUpUserData writes.
        String userJid = new ElvavoJid(username, carrierName).getBareAddress();

        // Backup & Restore DB
        if (!isRestoring) {
            // A fresh signup compares the JID, ignoring case, with the one remembered in
            // preferences. A different account, or none remembered since the default is empty,
            // wipes and recreates the database before the marker changes; the same account keeps
            // its data. Mode 0 is MODE_PRIVATE.
            SharedPreferences settings = getContext().getSharedPreferences("M800ImportantConfig", 0);
            if (!userJid.equalsIgnoreCase(
                    settings.getString("com.elvavo.user.current.user", ""))) {
                ElvavoDB.deleteAndRecreateWithFlag(getContext(), true, dbModuleManager);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("com.elvavo.user.current.user", userJid);
                // commit writes synchronously, so the new marker is persisted before any user data
                // is saved below.
                editor.commit();
            }
            // The crypto seed is set from the configured unique identifier before any of the user
            // data below is written.
            ElvavoSimpleCrypto.setSeed(getConfiguration().getUniqueIdentifier());
        } else {
            // A restoring signup hands the choice of keeping, replacing or discarding the database
            // to restoreDatabase instead of the marker check above.
            restoreDatabase(userJid);
        }

        // Save user signup data
        saveSignUpUserData(isNonVerifyMode, userIdentity, languageCode, userJid, response);

        // Save social account if any
        saveSocialIdentity(response);

        // Credentials
        saveCredentials(response, username);

        // Save system flags
        ElvavoDatabase.User.setSignedIn(true);
        // Both startup flags are raised on every signup that reaches this point, restoring or not,
        // after identity, social data and credentials are stored.
        ElvavoDatabase.System.freshStartup.setBoolean(true);
        ElvavoDatabase.System.newSignup.setBoolean(true);

        // Save provisional information

        saveProvisionalInformation(response);
        // Reconnecting is the final step, after saveCredentials has put the new user ID, session
        // ID and device token into the configuration.
        reconnect(true);
        return true;
    }

    /**
     * Replaces app.db with app.db.bak when the backup belongs to the same account and the device
     * ID still matches the configured unique identifier; otherwise it keeps or recreates the
     * current database. A backup that exists as a file is deleted afterwards whether or not it was
     * used.
     */
    private void restoreDatabase(String userJid) {
        Log.debug(TAG, "<SignUp> Start to restore DB...");
        File dbFilePath = getContext().getDatabasePath("app.db");
        File dbBackupFilePath = new File(dbFilePath.getPath() + ".bak");
        if (dbBackupFilePath.exists() && dbBackupFilePath.isFile()) {
            // Check current user with pertained user in the backup
            SharedPreferences sharedPref = getContext().getSharedPreferences(
                    "ElvavoImportantConfig", Context.MODE_PRIVATE);
            // The backup owner is read from this preferences file; a missing entry gives an empty
            // string, which never equals a non-empty userJid, so the backup is not used.
            String backupUserJid = sharedPref.getString("com.elvavo.user.current.user", "");
            // Check JID first
            if (!userJid.isEmpty() && userJid.equalsIgnoreCase(backupUserJid)) {
                // Remove current DB first
                if (dbFilePath.exists() && dbFilePath.delete()) {
                    Log.debug(TAG, "<SignUp> Removed the current DB file for restore :" +
                            dbFilePath.getAbsolutePath());
                }
                // Resume backuped DB
                if (dbBackupFilePath.renameTo(dbFilePath)) {
                    // Reopen the database from the restored file
                    ElvavoDB.reset(getContext(), dbModuleManager);
                    // The restored data is kept only if DeviceInfoHelper's device ID is non-empty
                    // and equals the configured unique identifier; otherwise the database is
                    // recreated empty and the seed is set to the current identifier.
                    String storedCryptoSeed = new DeviceInfoHelper(getContext()).getDeviceId();
                    String currentCryptoSeed = getConfiguration().getUniqueIdentifier();
                    if (!storedCryptoSeed.isEmpty() && storedCryptoSeed.equals(currentCryptoSeed)) {
                        Log.error(TAG, "<SignUp> Restored back up DB");
                        // Group membership sync markers are reset, so the restored database holds
                        // no membership sync position.
                        ElvavoDatabase.Chat.membershipSyncLastGroupId.setString(null);
                        ElvavoDatabase.Chat.membershipSyncTime.setString(null);
                        ElvavoDatabase.Chat.membershipSynced.setBoolean(false);
                    } else {
                        // Crypto seed is wrong!
                        Log.error(TAG, "Failed to recover crypto seed, abandon database restore!");
                        ElvavoDB.deleteAndRecreateWithFlag(getContext(), true, dbModuleManager);
                        ElvavoSimpleCrypto.setSeed(currentCryptoSeed);
                    }
                } else {
                    // A failed rename leaves whatever current file remains, and the backup is
                    // still deleted just below.
                    Log.error(TAG, "<SignUp> DB backup file cannot be restore!");
                }
            }
            // Reached for matching and non-matching owners alike, so a backup for another account
            // is discarded rather than kept.
            if (dbBackupFilePath.delete()) {
                Log.debug(TAG, "<SignUp> Removed backup DB : " +
                        dbBackupFilePath.getAbsolutePath());
            }
        } else {
            // With no backup file there is nothing to restore; only the seed is set, as in the
            // fresh-signup branch, and the current database is left as it is.
            ElvavoSimpleCrypto.setSeed(getConfiguration().getUniqueIdentifier());
        }
        Log.debug(TAG, "<SignUp> Restore DB done");
    }

    /**
     * setCurrentUser comes first. The additional identities are all tagged with the same JID and
     * saved together in one context.
     */
    private void saveSignUpUserData(boolean isNonVerifyMode,
                                    MUMSUserIdentity userIdentity,
                                    String languageCode,
                                    String userJid,
                                    MUMSUserSignupResponse response) {

        ElvavoDatabase.User.setCurrentUser(userJid);
        Log.debug(TAG, "<SignUp> nonVerifiedMode: " + isNonVerifyMode);
        // The user is unverified only in non-verified mode when the server also reports
        // unverified. Example: mode false gives true whatever the reply says; mode true with
        // verified true gives true; mode true with verified false gives false.
        boolean isVerified = !(isNonVerifyMode && (!response.isVerified()));
        Log.debug(TAG, "<SignUp> isVerified: " + isVerified);
        // The signup identity is saved with flag true; addUserIdentity saves later identities with
        // false.
        ManagedObjectFactory.UserIdentity.saveUserIdentity(userIdentity, true, isVerified);

        // A null identity stores a null country code instead of failing.
        ElvavoDatabase.User.setIsoCountryCode(userIdentity == null ? null : userIdentity.getCountryCode());
        ClientPreferences.languagePreference.setValue(languageCode);
        // The language goes both to the persisted client preference and to the live configuration.
        getConfiguration().setLanguage(languageCode);

        if (response.getCreditInfo() != null) {
            ElvavoDatabase.UserCredit.saveCreditInformation(response.getCreditInfo());
        }

        if (response.getUserProfile() != null) {
            UserProfile userProfile = new UserProfile();
            userProfile.addAttributes(response.getUserProfile());
            ManagedObjectFactory.UserProfile.saveUserProfileByJid(userJid, userProfile);
        }

        String e164PhoneNumber = response.getE164PhoneNumber();
        if (e164PhoneNumber != null) {
            ElvavoDatabase.User.setPhoneNumber(e164PhoneNumber);
        }

        // The context is saved with save(true) even when no additional identity was registered.
        ManagedObjectContext context = new ManagedObjectContext();
        Collection<MUMSAdditionalIdentity> additionalIdentities = response.getAdditionalIdentities();
        if (additionalIdentities != null && !additionalIdentities.isEmpty()) {
            for (DBAdditionalIdentity identity : DBAdditionalIdentity.fromIdentities(additionalIdentities)) {
                identity.setJid(userJid);
                context.register(identity);
            }
        }

        context.save(true);

        if (response.getPreferences() != null) {
            // Server preferences are applied last, after the database writes above.
            ClientPreference.applyAttributes(response.getPreferences());
        }
    }

    /**
     * Only the first social identity in the collection is stored, and it goes into the facebook
     * fields without any check of its network. The display name joins the non-null first, middle
     * and last names with single spaces, e.g. first "A", no middle, last "C" gives "A C"; all null
     * gives an empty name.
     */
    private void saveSocialIdentity(MUMSUserSignupResponse response) {
        Collection<MUMSSocialIdentity> socialIdentities = response.getSocialIdentities();
        if (socialIdentities != null && !socialIdentities.isEmpty()) {
            MUMSSocialIdentity identity = socialIdentities.iterator().next();

            StringBuilder nickName = new StringBuilder();

            final String lastName = " ";

            if (identity.getFirstNameOrFullName() != null) {
                nickName.append(identity.getFirstNameOrFullName());
            }
            if (identity.getMiddleName() != null) {
                // A space goes in only when the name built so far is non-empty, so a missing first
                // name does not leave a gap at the start.
                nickName.append(nickName.length() > 0 ? lastName : "").append(identity.getMiddleName());
            }
            if (identity.getLastName() != null) {
                nickName.append(nickName.length() > 0 ? lastName : "").append(identity.getLastName());
            }

            String fbName = nickName.toString();
            Log.debug(TAG, "<SignUp> FaceBook Name: " + fbName);
            ElvavoDatabase.Social.facebookToken.setString(identity.getAuthorizationToken());
            ElvavoDatabase.Social.facebookDisplayName.setString(fbName);
            ElvavoDatabase.Social.facebookId.setString(identity.getUserId());
        }
    }

    /**
     * Stores the password and SSO token in the user table and copies them into the configuration
     * as session ID and device token, with the username as user ID. The capability signature and
     * list are saved only when non-empty, so an absent value keeps any earlier stored one.
     */
    private void saveCredentials(MUMSUserSignupResponse response, String username) {
        // Credentials
        String password = response.getPassword();
        String ssoToken = response.getSsoToken();
        ElvavoDatabase.User.setPassword(password);
        ElvavoDatabase.User.setToken(ssoToken);

        ElvavoConnectConfiguration configuration = getConfiguration();
        configuration.setUserId(username);
        configuration.setSessionId(password);
        configuration.setDeviceToken(ssoToken);

        String capabilities = response.getCapabilities();
        String capsig = response.getCapsig();
        String cappo = response.getDeviceSecret();
        // String.valueOf never returns an empty string, so the expires isEmpty check below passes
        // for every value and expires is always written.
        String expire = String.valueOf(response.getExpires());

        if (!TextUtils.isEmpty(capsig)) {
            ElvavoDatabase.Connection.verifyCapabilitySignature.setString(capsig);
        }

        if (!TextUtils.isEmpty(capabilities)) {
            ElvavoDatabase.Connection.verityCapabilities.setString(capabilities);
        }

        if (!TextUtils.isEmpty(expire)) {
            ElvavoDatabase.Connection.verityExpires.setString(expire);
        }

        // The device secret is stored whenever it is non-null, even if it is empty, unlike the
        // isEmpty checks above.
        if (cappo != null) {
            ElvavoDatabase.Connection.setDeviceSecret(cappo);
        }

        // The carrier name from the reply is recorded as the user's carrier regardless of the
        // configured application group.
        ElvavoDatabase.AppConfig.userCarrier.setString(response.getCarrierName());
    }

    /**
     * Does nothing when the reply has no provisional information. Otherwise it applies it and
     * always refreshes allocations, whereas processVersionUpgrade refreshes only when the apply
     * returns a positive value.
     */
    private void saveProvisionalInformation(MUMSUserSignupResponse response) {
        MUMSApplicationProvisionalInformation info = response.getProvisionalInformation();
        if (info == null) {
            return;
        }

        ElvavoDatabase.System.applyProvisionalInformation(info);
        refreshAllocations();
        Log.debug(TAG, "<SignUp> Save provision done");
    }

    /**
     * Used on the login path. It applies the provisional information, then decides whether to
     * raise an upgrade prompt by comparing the offered version with a baseline. A critical offer
     * is compared with the running version. Any other offer is compared with the later of the
     * running version and the last ignored version kept in preferences.
     */
    private void processVersionUpgrade(MUMSApplicationProvisionalInformation info) {
        if (info == null) {
            return;
        }
        /**
         * Update version info
         */
        long updatedProvision = ElvavoDatabase.System.applyProvisionalInformation(info);
        if (updatedProvision > 0) {
            refreshAllocations();
        }

        MUMSVersionUpgrade versionUpgrade = info.getVersionUpgrade();

        SharedPreferences sharedPref = getContext().getSharedPreferences("M800Config",
                Context.MODE_PRIVATE);
        int lastIgnoredMajor;
        int lastIgnoredMinor;
        int lastIgnoredPatch;

        int currentMajor;
        int currentMinor;
        int currentPatch;

        MUMSApplication application = getConfiguration().getApplication();
        currentMajor = application.getVersionMajor();
        currentMinor = application.getVersionMinor();
        currentPatch = application.getVersionPatch();

        // Missing preference entries give -1, so any running version is newer and becomes the
        // baseline for a non-critical offer.
        lastIgnoredMajor = sharedPref.getInt("ElvavoConnect_LAST_IGNORED_VERSION_UPGRADE_MAJOR", -1);
        lastIgnoredMinor = sharedPref.getInt("ElvavoConnect_LAST_IGNORED_VERSION_UPGRADE_MINOR", -1);
        lastIgnoredPatch = sharedPref.getInt("ElvavoConnect_LAST_IGNORED_VERSION_UPGRADE_PATCH", -1);

        if (null != versionUpgrade) {

            Log.info(TAG, String.format(Locale.US, "Upgrade version message received.\n" +
                            "Current Version: %d.%d.%d\n" +
                            "Ignored Version: %d.%d.%d\n" +
                            "Upgrade Version: %d.%d.%d\n" +
                            "Version isCritical: %b",
                    currentMajor, currentMinor, currentPatch,
                    lastIgnoredMajor, lastIgnoredMinor, lastIgnoredPatch,
                    versionUpgrade.getMajor(), versionUpgrade.getMinor(), versionUpgrade.getPatch(),
                    versionUpgrade.isCritical()));

            // A critical upgrade is compared with the current version, any other with the newer of the current and the last ignored version
            if (!versionUpgrade.isCritical() && currentMajor > lastIgnoredMajor) {
                // Example: running 2.3.1 with nothing ignored gives 2 > -1, baseline 2.3.1, and an
                // offer of 2.4.0 is shown. With 2.5.0 ignored, no branch matches, the baseline
                // stays 2.5.0 and 2.4.0 is not shown. A critical 2.4.0 resets the baseline to
                // 2.3.1, so it is shown.
                lastIgnoredMajor = currentMajor;
                lastIgnoredMinor = currentMinor;
                lastIgnoredPatch = currentPatch;
            } else if (!versionUpgrade.isCritical() && currentMajor == lastIgnoredMajor && currentMinor > lastIgnoredMinor) {
                lastIgnoredMinor = currentMinor;
                lastIgnoredPatch = currentPatch;
            } else if (!versionUpgrade.isCritical() && currentMajor == lastIgnoredMajor && currentMinor == lastIgnoredMinor && currentPatch > lastIgnoredPatch) {
                lastIgnoredPatch = currentPatch;
            } else if (versionUpgrade.isCritical()) {
                lastIgnoredMajor = currentMajor;
                lastIgnoredMinor = currentMinor;
                lastIgnoredPatch = currentPatch;
            }

            // Major, then minor, then patch are compared in turn; only a strictly newer offer
            // calls handleVersionUpgrade, so an offer equal to the baseline is dropped.
            if ((versionUpgrade.getMajor() > lastIgnoredMajor) ||
                    (versionUpgrade.getMajor() == lastIgnoredMajor && versionUpgrade.getMinor() > lastIgnoredMinor) ||
                    (versionUpgrade.getMajor() == lastIgnoredMajor && versionUpgrade.getMinor() == lastIgnoredMinor && versionUpgrade.getPatch() > lastIgnoredPatch)) {
                handleVersionUpgrade(versionUpgrade);
            }
        }
    }

    /**
     * Logs in over the channel with the configured device ID, device information and application
     * key; the source IP is sent as null. Success stores the login data before the caller's
     * callback runs; errors pass through with no local changes.
     */
    public int login(String username, String carrierName, final ElvavoIQCallback callback) {
        MUMSUserLoginRequest ums = new MUMSUserLoginRequest();
        ums.setUsername(username);
        ums.setCarrierName(carrierName);
        ums.setSourceIP(null);
        ums.setDeviceId(getConfiguration().getUniqueIdentifier());
        ums.setDeviceInformation(getConfiguration().getMobileDevice());
        ums.setApplicationKey(getConfiguration().getApplicationKey());

        ElvavoRequest req = new ElvavoRequest(ums);

        ElvavoChannel channel = getChannel();
        // Returns NOT_CONNECTED_SERVER's code without sending when there is no channel; otherwise
        // it returns whatever sendIQ returns.
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(req, new ElvavoIQCallback() {
                    @Override
                    public void onIQResultForId(String id, ElvavoIQ iq) {
                        handleUserLoginResponse(iq);
                        if (callback != null) {
                            callback.onIQResultForId(id, iq);
                        }
                    }

                    @Override
                    public void onIQError(ElvavoIQ errorIq) {
                        if (callback != null) {
                            callback.onIQError(errorIq);
                        }
                    }
                });
    }

    /**
     * A reply that is not a ElvavoResponse, or whose body does not parse as MUMSUserLoginResponse,
     * is only logged: nothing is stored, and login still hands the reply to the caller's success
     * callback.
     */
    private void handleUserLoginResponse(ElvavoIQ iq) {
        boolean handleOk = true;

        if (!(iq instanceof ElvavoResponse)) {
            handleOk = false;
            Log.error(TAG, "<handleUserLoginResponse> Not elvavo response!");
        }
        MUMSUserLoginResponse loginResponse = null;
        if (handleOk) {
            loginResponse = ((ElvavoResponse) iq).getBodyAs(MUMSUserLoginResponse.class);
            if (loginResponse == null) {
                handleOk = false;
                Log.error(TAG, "<handleUserLoginResponse> Not user login response!");
            }
        }

        if (handleOk) {
            if (loginResponse.getCreditInfo() != null) {
                ElvavoDatabase.UserCredit.saveCreditInformation(loginResponse.getCreditInfo());
                Log.debug(TAG, "<handleUserLoginResponse> setCreditInformation done");
            }

            String chargingRateETag = loginResponse.getChargingRateEtag();
            // Both ETags are written as received, null included.
            ElvavoDatabase.RateTable.setChargingRateEtag(chargingRateETag);
            Log.debug(TAG, "<handleUserLoginResponse> setChargingRateETag: " + chargingRateETag);
            String exchangeRateETag = loginResponse.getExchangeRateEtag();
            ElvavoDatabase.RateTable.setExchangeRateEtag(exchangeRateETag);
            Log.debug(TAG, "<handleUserLoginResponse> setExchangeRateETag: " + exchangeRateETag);

            processVersionUpgrade(loginResponse.getProvisionalInformation());
            Log.debug(TAG, "<handleUserLoginResponse> processVersionUpgrade done");

            // Capability data is taken only as a pair: both signature and list must be non-empty,
            // or neither is saved. Expires is stored as a long here but as a string on the signup
            // path.
            if (!TextUtils.isEmpty(loginResponse.getCapsig()) && !TextUtils.isEmpty(loginResponse.getCapabilites())) {
                ElvavoDatabase.Connection.verifyCapabilitySignature.setString(loginResponse.getCapsig());
                ElvavoDatabase.Connection.verityCapabilities.setString(loginResponse.getCapabilites());
                ElvavoDatabase.Connection.verityExpires.setLong(loginResponse.getExpires());

                //Update channel if it's already the cached data.
                ElvavoChannel channel = getChannel();
                if (channel != null) {
                    ChannelConfiguration channelConfig = channel.getConfiguration();
                    // A live channel's configuration gets the same three values in place, with
                    // expires converted to a string.
                    channelConfig.setVerifyCapsig(loginResponse.getCapsig());
                    channelConfig.setVerifyCapabilities(loginResponse.getCapabilites());
                    channelConfig.setVerifyExpires(String.valueOf(loginResponse.getExpires()));
                }

                Log.debug(TAG, "<handleUserLoginResponse> processUserVerify done");
            }
        }
    }

    /**
     * Adds another identity for the configured username under the same rule as signupUser: request
     * ID and code go only with a validation type. Any result reply saves the identity locally with
     * flag false and verified set to not isNonVerifiedMode, without reading the reply body.
     */
    @Override
    public int addUserIdentity(MUMSUserIdentity userIdentity,
                                 String validationRequestId,
                                 String validationCode,
                                 ValidationType validationType,
                                 boolean isNonVerifiedMode,
                                 final ElvavoIQCallback callback) {
        final MUMSUserAddIdentityRequestV2 identity = new MUMSUserAddIdentityRequestV2();
        identity.setCarrierIdentifier(getConfiguration().getApplicationGroup());
        identity.setDeviceId(getConfiguration().getUniqueIdentifier());
        identity.setNonVerifiedMode(isNonVerifiedMode);
        identity.setUserIdentity(userIdentity);
        identity.setUsername(getConfiguration().getUserId());

        if (validationType != null) {
            identity.setValidationType(validationType.name());
            identity.setValidationRequestId(validationRequestId);
            identity.setValidationCode(validationCode);
        }

        ElvavoRequest req = new ElvavoRequest(identity);
        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(req, new ElvavoIQCallback() {
                    @Override
                    public void onIQResultForId(String id, ElvavoIQ iq) {
                        Log.error(TAG, "addIdentity onComplete");
                        ManagedObjectFactory.UserIdentity.saveUserIdentity(userIdentity, false, !isNonVerifiedMode);
                        if (callback != null) {
                            callback.onIQResultForId(id, iq);
                        }
                    }

                    @Override
                    public void onIQError(ElvavoIQ iq) {
                        Log.error(TAG, "addIdentity onError");
                        if (callback != null) {
                            callback.onIQError(iq);
                        }
                    }
                });
    }

    /**
     * Needs a matching local row: without one it returns ILLEGAL_STATE and sends nothing. The row
     * found now is the one deleted after the reply.
     */
    @Override
    public int removeUserIdentity(MUMSUserIdentity userIdentity, final ElvavoIQCallback callback) {
        final DBUserIdentity existingUserIdentity = ManagedObjectFactory.UserIdentity.findUserIdentity(userIdentity, new ManagedObjectContext());
        if(existingUserIdentity == null) {
            return ElvavoError.ILLEGAL_STATE.getCode();
        }

        final MUMSUserRemoveIdentityRequestV2 identity = new MUMSUserRemoveIdentityRequestV2();
        identity.setUserIdentity(userIdentity);

        ElvavoRequest request = new ElvavoRequest(identity);
        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(request, new ElvavoIQCallback() {
                    @Override
                    public void onIQResultForId(String id, ElvavoIQ iq) {
                        Log.error(TAG, "removeIdentity onComplete");
                        // The local row is deleted only for a ElvavoResponse reply. Any other reply
                        // is passed on through the error path.
                        if (iq instanceof ElvavoResponse) {
                            ManagedObjectFactory.UserIdentity.deleteUserIdentityById(existingUserIdentity.getId());
                            if (callback != null) {
                                callback.onIQResultForId(id, iq);
                            }
                        } else {
                            onIQError(iq);
                        }
                    }

                    @Override
                    public void onIQError(ElvavoIQ iq) {
                        Log.error(TAG, "removeIdentity onError");
                        if (callback != null) {
                            callback.onIQError(iq);
                        }
                    }
                });
    }

    /**
     * QR validation needs a stored primary identity of type PHONE_NUMBER; with none, or another
     * type, it returns UNAUTHORIZED_USER without sending. The phone number and country come from
     * that stored identity, not from the caller.
     */
    @Override
    public int validateQrCode(String validationCode, ElvavoIQCallback callback) {
        final MUMSQrCodeValidationRequest request = new MUMSQrCodeValidationRequest();
        request.setValidationCode(validationCode);
        ElvavoConnectConfiguration configuration = getConfiguration();
        request.setApplicationKey(configuration.getApplicationKey());
        request.setDeviceId(configuration.getUniqueIdentifier());
        DBUserIdentity primaryUserIdentity = ManagedObjectFactory.UserIdentity.findPrimaryUserIdentity();
        if (primaryUserIdentity != null && primaryUserIdentity.getType() == IdentityType.PHONE_NUMBER) {
            request.setPhoneNumber(primaryUserIdentity.getIdentifier());
            request.setCountry(primaryUserIdentity.getCountryCode());
            ElvavoRequest req = new ElvavoRequest(request);
            ElvavoChannel channel = getChannel();
            return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                    channel.sendIQ(req, callback);
        }
        return ElvavoError.UNAUTHORIZED_USER.getCode();
    }

    /**
     * Sends an empty active-device list request inside a DeviceManagerRequest; the reply goes to
     * the caller's callback with no local storage.
     */
    @Override
    public int fetchActiveDevices(ElvavoIQCallback callback) {
        DeviceManagerRequest deviceRequest = new DeviceManagerRequest(new MUMSActiveDeviceListRequest());

        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(deviceRequest, callback);
    }

    /**
     * Sends a device deactivation for targetDeviceId through the device manager.
     */
    @Override
    public int deactivateDevice(String targetDeviceId, ElvavoIQCallback callback) {
        final MUMSDeactivateDeviceRequest dis = new MUMSDeactivateDeviceRequest();
        dis.setTargetDeviceId(targetDeviceId);

        DeviceManagerRequest deviceRequest = new DeviceManagerRequest(dis);

        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() : channel.sendIQ(deviceRequest, callback);
    }

    /**
     * enabled is sent as includeThis, which decides whether this device is part of the
     * deactivation.
     */
    @Override
    public int deactivateAllDevices(boolean enabled, ElvavoIQCallback callback) {
        MUMSDeactivateAllDevicesRequest dis = new MUMSDeactivateAllDevicesRequest();
        dis.setIncludeThis(enabled);
        DeviceManagerRequest deviceRequest = new DeviceManagerRequest(dis);

        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() : channel.sendIQ(deviceRequest, callback);
    }

    /**
     * Registers a token of type pushType stamped with the current UTC time. On success it stores
     * the token echoed by the server in the matching system field; on error it sets that field to
     * an empty string. FCM travels in the GCM slot both ways but is stored in its own fcm field.
     */
    @Override
    public int updatePushToken(final String token, final String pushType,
                                 final ElvavoIQCallback callback) {
        MUMSUpdatePushTokenRequest pushTokenRequest = new MUMSUpdatePushTokenRequest();
        pushTokenRequest.setApplicationKey(getConfiguration().getApplicationKey());
        pushTokenRequest.setCarrierName(getConfiguration().getApplicationGroup());
        pushTokenRequest.setDeviceId(getConfiguration().getUniqueIdentifier());
        pushTokenRequest.setUsername(getConfiguration().getUserId());

        MUMSPushToken pushTokens = new MUMSPushToken();
        MUMSPushTokenValue mumsPushTokenValue;
        mumsPushTokenValue = new MUMSPushTokenValue(token, formatUtcDate(new Date(System.currentTimeMillis())));

        // A switch on a String calls hashCode, so a null pushType throws NullPointerException
        // here; a type with no case sends a request with no token set.
        switch (pushType) {
            case "MQTT":
                pushTokens.setMQTT(mumsPushTokenValue);
                break;
            case "GCM":
                pushTokens.setGCM(mumsPushTokenValue);
                break;
            case "JPUSH":
                pushTokens.setJPUSH(mumsPushTokenValue);
                break;
            case "XIAOMI":
                pushTokens.setXIAOMI(mumsPushTokenValue);
                break;
            case "HUAWEI":
                pushTokens.setHUAWEI(mumsPushTokenValue);
                break;
            case "FCM":
                pushTokens.setGCM(mumsPushTokenValue);
                break;
        }
        pushTokenRequest.setPushTokens(pushTokens);
        ElvavoRequest req = new ElvavoRequest(pushTokenRequest);
        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(req, new ElvavoIQCallback() {
                    @Override
                    public void onIQResultForId(String id, ElvavoIQ iq) {
                        // Any exception while reading the reply, such as a missing slot for the
                        // type, goes to the caller's onIQError. This callback's own onIQError is
                        // not run then, so the stored token is not cleared.
                        try {
                            if (iq instanceof ElvavoResponse) {
                                MUMSUpdatePushTokenResponse pushTokenResposne =
                                        ((ElvavoResponse) iq).getBodyAs(MUMSUpdatePushTokenResponse.class);

                                MUMSPushToken pushTokens = pushTokenResposne.getPushTokens();

                                if (TextUtils.equals(pushType, "GCM")) {
                                    MUMSPushTokenValue gcmTokenValue = pushTokens.getGCM();
                                    ElvavoDatabase.System.gcmPushToken.setString(gcmTokenValue.getToken());
                                } else if (TextUtils.equals(pushType, "JPUSH")) {
                                    MUMSPushTokenValue jpushTokenValue = pushTokens.getJPUSH();
                                    ElvavoDatabase.System.jpushToken.setString(jpushTokenValue.getToken());
                                } else if (TextUtils.equals(pushType, "MQTT")) {
                                    MUMSPushTokenValue mpushTokenValue = pushTokens.getMQTT();
                                    ElvavoDatabase.System.mqttPushToken.setString(mpushTokenValue.getToken());
                                } else if (TextUtils.equals(pushType, "XIAOMI")) {
                                    MUMSPushTokenValue gcmTokenValue = pushTokens.getXIAOMI();
                                    ElvavoDatabase.System.xiaomiPushToken.setString(gcmTokenValue.getToken());
                                } else if (TextUtils.equals(pushType, "HUAWEI")) {
                                    MUMSPushTokenValue hTokenValue = pushTokens.getHUAWEI();
                                    ElvavoDatabase.System.huaweiPushToken.setString(hTokenValue.getToken());
                                } else if (TextUtils.equals(pushType, "FCM")) {
                                    MUMSPushTokenValue fTokenValue = pushTokens.getGCM();
                                    ElvavoDatabase.System.fcmPushToken.setString(fTokenValue.getToken());
                                }

                                if (callback != null) {
                                    callback.onIQResultForId(id, iq);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onIQError(iq);
                                }
                            }
                        } catch (Exception e) {
                            Log.warn(TAG, "Error processing MUMSUpdatePushTokenResponse", e);
                            if (callback != null) {
                                callback.onIQError(iq);
                            }
                        }
                    }

                    @Override
                    public void onIQError(ElvavoIQ iq) {
                        // MQTT has no branch here, so a failed MQTT update leaves mqttPushToken as
                        // it was.
                        if (TextUtils.equals(pushType, "GCM")) {
                            ElvavoDatabase.System.gcmPushToken.setString("");
                        } else if (TextUtils.equals(pushType, "JPUSH")) {
                            ElvavoDatabase.System.jpushToken.setString("");
                        } else if (TextUtils.equals(pushType, "XIAOMI")) {
                            ElvavoDatabase.System.xiaomiPushToken.setString("");
                        } else if (TextUtils.equals(pushType, "HUAWEI")) {
                            ElvavoDatabase.System.huaweiPushToken.setString("");
                        } else if (TextUtils.equals(pushType, "FCM")) {
                            ElvavoDatabase.System.fcmPushToken.setString("");
                        }

                        if (callback != null) {
                            callback.onIQError(iq);
                        }
                    }
                });
    }

    /**
     * Formats in UTC with millisecond precision and a literal Z, whatever the device's time zone.
     * A new SimpleDateFormat is made per call because its instances are not thread-safe.
     */
    private static String formatUtcDate(Date date) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormatter.format(date);
    }

    /**
     * The caller supplies the username; carrier, device ID and application key come from the
     * configuration. exchange is set to true on every request sent from here.
     */
    @Override
    public int updateSocialAuthorizationToken(
            String username,
            SocialNetworkType socialNetworkType,
            String socialId,
            long expirationTimestamp,
            String authorizationToken,
            ElvavoIQCallback callback) {
        final MUMSUpdateSocialAuthorizationTokenRequest req = new MUMSUpdateSocialAuthorizationTokenRequest();
        req.setUsername(username);
        req.setCarrierName(getConfiguration().getApplicationGroup());
        req.setDeviceId(getConfiguration().getUniqueIdentifier());
        req.setSocialId(socialId);
        req.setApplicationKey(getConfiguration().getApplicationKey());
        req.setSocialAuthorizationToken(authorizationToken);
        req.setNetworkType(socialNetworkType);
        req.setExpirationTimestamp(expirationTimestamp);
        req.setExchange(true);
        ElvavoRequest request = new ElvavoRequest(req);
        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(request, callback);
    }

    /**
     * Unlike the other requests in this class, the username is passed through
     * ElvavoStringUtils.escapeNode before sending.
     */
    @Override
    public int deactivateUser(String username, ElvavoIQCallback callback) {
        final MUMSUserDeactivationRequest req = new MUMSUserDeactivationRequest();
        req.setUsername(ElvavoStringUtils.escapeNode(username));
        req.setCarrierName(getConfiguration().getApplicationGroup());
        req.setDeviceId(getConfiguration().getUniqueIdentifier());
        req.setApplicationKey(getConfiguration().getApplicationKey());
        ElvavoRequest request = new ElvavoRequest(req);

        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(request, callback);
    }

    /**
     * fromSocialProvider is false on every request sent from here; the caller supplies username,
     * network type and social ID.
     */
    @Override
    public int deactivateSocialAccount(String username, SocialNetworkType socialNetworkType, String socialId, ElvavoIQCallback callback) {
        final MUMSSocialDeactivationRequest mumsSocialDeactivationRequest = new MUMSSocialDeactivationRequest();
        mumsSocialDeactivationRequest.setUsername(username);
        mumsSocialDeactivationRequest.setCarrierName(getConfiguration().getApplicationGroup());
        mumsSocialDeactivationRequest.setDeviceId(getConfiguration().getUniqueIdentifier());
        mumsSocialDeactivationRequest.setSocialId(socialId);
        mumsSocialDeactivationRequest.setApplicationKey(getConfiguration().getApplicationKey());
        mumsSocialDeactivationRequest.setFromSocialProvider(false);
        mumsSocialDeactivationRequest.setNetworkType(socialNetworkType);

        ElvavoRequest request = new ElvavoRequest(mumsSocialDeactivationRequest);

        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(request, callback);
    }

    /**
     * Null or empty attributes return ILLEGAL_STATE without sending. The action of each of the
     * caller's attribute objects is set to SET in place before they are attached.
     */
    @Override
    public int updatePreferences(Collection<MUMSPreferenceAttribute> attributes, final ElvavoIQCallback callback) {
        if ((attributes == null) || (attributes.size() == 0)) {
            return ElvavoError.ILLEGAL_STATE.getCode();
        }

        for (MUMSPreferenceAttribute attribute : attributes) {
            attribute.setAction(AttributeAction.SET);
        }
        final MUMSUserPreferencesRequest req = new MUMSUserPreferencesRequest();

        ElvavoConnectConfiguration configuration = getConfiguration();
        req.setDeviceId(configuration.getUniqueIdentifier());
        req.setApplicationKey(configuration.getApplicationKey());
        req.setUsername(configuration.getUserId());
        req.setCarrierName(configuration.getApplicationGroup());

        req.setAttributes(attributes);

        ElvavoRequest ss = new ElvavoRequest(req);
        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(ss, callback);
    }

    /**
     * Refused with BAD_REQUEST while the roster is disabled. Otherwise it needs an
     * authenticated channel and sends a subscription presence with no callback.
     */
    @Override
    public int subscribe(String userJidTo, String note) {
        if (getConfiguration().isRosterDisabled()) {
            return ElvavoError.BAD_REQUEST.getCode();
        }

        ElvavoChannel channel = getChannel();
        ElvavoPresence presence = ElvavoPresence.createSubscription(userJidTo, note);
        // Unlike the IQ methods, a channel that exists but is not authenticated also yields
        // NOT_CONNECTED_SERVER.
        return (channel == null || !channel.isAuthenticated()) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendPresence(presence, null);
    }

    /**
     * Same rules as subscribe. Sends an unsubscribe presence from the current user to
     * contactJid.
     */
    @Override
    public int unsubscribe(String contactJid) {
        if (getConfiguration().isRosterDisabled()) {
            return ElvavoError.BAD_REQUEST.getCode();
        }

        ElvavoPresence presence = new ElvavoPresence();
        // The from address is the stored current user, read at call time.
        presence.setFrom(ElvavoDatabase.User.getCurrentUser());
        presence.setTo(contactJid);
        presence.setType(ElvavoPresence.Type.unsubscribe);

        ElvavoChannel channel = getChannel();
        return (channel == null || !channel.isAuthenticated()) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendPresence(presence, null);
    }

    /**
     * Replaces the stored suggestions with the server's recommendations, keeping only JIDs
     * returned by filterUnknownJids, then passes the reply on. callback is called without a null
     * check on both paths, so it must be non-null.
     */
    @Override
    public int fetchRecommendations(final ElvavoIQCallback callback) {
        MUSSGetRecommendationsRequest recommendationsRequest = new MUSSGetRecommendationsRequest();
        recommendationsRequest.setDeviceIdentifier(getConfiguration().getUniqueIdentifier());
        recommendationsRequest.setCarrierName(getConfiguration().getApplicationGroup());
        recommendationsRequest.setUsername(getConfiguration().getUserId());
        recommendationsRequest.setRequestId(String.valueOf(System.currentTimeMillis()));
        UserSourcingFactory.GetRecommendationsRequest recomRequest;
        recomRequest = UserSourcingFactory.createGetRecommendationsRequest(recommendationsRequest);

        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(recomRequest, new ElvavoIQCallback() {
                    @Override
                    public void onIQResultForId(String id, ElvavoIQ iq) {
                        MUSSGetRecommendationsResponse contactsResponse = null;
                        if (iq instanceof ElvavoResponse) {
                            contactsResponse = ((ElvavoResponse) iq).getBodyAs(MUSSGetRecommendationsResponse.class);
                        }

                        if (contactsResponse != null) {
                            List<UserRecommendation> contacts = contactsResponse.getRecommendations();
                            if (contacts != null && contacts.size() > 0) {
                                // The table is cleared only when the reply has at least one
                                // recommendation; an unparsed reply or an empty or null list keeps
                                // the old suggestions.
                                DBSuggestedProfile.clearTable(ElvavoDB.getDatabase());

                                ArrayList<String> compositeList = Lists.newArrayList();
                                for (UserRecommendation dto : contacts) {
                                    // JIDs are built as username@carrierName and filtered in one
                                    // batch before the second pass.
                                    compositeList.add(dto.getUsername() + "@" + dto.getCarrierName());
                                }

                                List<String> filteredJids = ManagedObjectFactory.ElvavoUser.filterUnknownJids(compositeList);
                                // sequence counts only kept entries, so it has no gaps: three
                                // recommendations with the second filtered out get 0 and 1.
                                int sequence = 0;
                                ManagedObjectContext context = new ManagedObjectContext();
                                for (UserRecommendation dto : contacts) {
                                    if (filteredJids.contains(dto.getUsername() + "@" + dto.getCarrierName())) {
                                        DBSuggestedProfile dbSuggestedProfile;
                                        dbSuggestedProfile = ManagedObjectFactory.newSuggestedProfile();
                                        // getReason() must be non-null because name() is called on
                                        // it.
                                        dbSuggestedProfile.setReason(dto.getReason().name());
                                        dbSuggestedProfile.setSequence(sequence++);
                                        dbSuggestedProfile.setType("GetRecommendations");
                                        dbSuggestedProfile.setVerified(dto.isVerified());
                                        dbSuggestedProfile.setPromoted(dto.isPromoted());
                                        dbSuggestedProfile.setAdditionalInformation(dto.getAdditionalInformation());
                                        dbSuggestedProfile.setJid(dto.getUsername() + "@" + dto.getCarrierName());
                                        if (dto.getAttributes() != null && dto.getAttributes().size() > 0) {
                                            UserProfile userProfile = new UserProfile();
                                            userProfile.addAttributes(dto.getAttributes());
                                            dbSuggestedProfile.copyFromProfile(userProfile);
                                        }

                                        context.register(dbSuggestedProfile);
                                    }
                                }
                                // All kept suggestions are saved together after the loop.
                                context.save();
                            }
                        }
                        callback.onIQResultForId(id, iq);
                    }

                    @Override
                    public void onIQError(ElvavoIQ errorIq) {
                        callback.onIQError(errorIq);
                    }
                });
    }

    /**
     * Asks the server to drop one suggested user. A parsed reply triggers countSuggestedProfiles
     * for targetUsername@targetCarrierName; the caller's success callback runs whether or not the
     * body parsed.
     */
    @Override
    public int removeRecommendation(final String targetUsername, final String targetCarrierName, final ElvavoIQCallback callback) {
        MUSSRemoveRecommendationRequest recommendationsRequest = new MUSSRemoveRecommendationRequest();
        recommendationsRequest.setDeviceIdentifier(getConfiguration().getUniqueIdentifier());
        recommendationsRequest.setCarrierName(getConfiguration().getApplicationGroup());
        recommendationsRequest.setUsername(getConfiguration().getUserId());
        recommendationsRequest.setTargetCarrierName(targetCarrierName);
        recommendationsRequest.setTargetUsername(targetUsername);
        recommendationsRequest.setRequestId(String.valueOf(System.currentTimeMillis()));
        UserSourcingFactory.RemoveRecommendationRequest recomRequest;
        recomRequest = UserSourcingFactory.createRemoveRecommendationRequest(recommendationsRequest);

        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(recomRequest, new ElvavoIQCallback() {
                    @Override
                    public void onIQResultForId(String spam, ElvavoIQ iq) {
                        MUSSRemoveRecommendationResponse removeRecommendationsResponse = null;
                        if (iq instanceof ElvavoResponse) {
                            removeRecommendationsResponse = ((ElvavoResponse) iq).getBodyAs(MUSSRemoveRecommendationResponse.class);
                        }

                        if (removeRecommendationsResponse != null) {
                            ManagedObjectFactory.SuggestedProfile.countSuggestedProfiles(targetUsername + "@" + targetCarrierName);
                        }
                        if (callback != null) {
                            callback.onIQResultForId(spam, iq);
                        }
                    }

                    @Override
                    public void onIQError(ElvavoIQ iq) {
                        if (callback != null) {
                            callback.onIQError(iq);
                        }
                    }
                });
    }

    /**
     * Sends the caller's coordinates and radius, with the current time in milliseconds as the
     * request ID as in the other user-sourcing requests. The reply goes to callback unprocessed.
     */
    @Override
    public int findUsersByLocation(double currentLatitude, double currentLongitude, float radius, ElvavoIQCallback callback) {
        ElvavoChannel channel = getChannel();

        MUSSFindUsersByLocationRequest locationRequest = new MUSSFindUsersByLocationRequest();
        locationRequest.setDeviceIdentifier(getConfiguration().getUniqueIdentifier());
        locationRequest.setCarrierName(getConfiguration().getApplicationGroup());
        locationRequest.setUsername(getConfiguration().getUserId());
        locationRequest.setCurrentLatitude(currentLatitude);
        locationRequest.setCurrentLongitude(currentLongitude);
        locationRequest.setRequestId(String.valueOf(System.currentTimeMillis()));
        locationRequest.setRequiredRadius(radius);

        UserSourcingFactory.FindUsersByLocationsRequest locationRequest2 = UserSourcingFactory.createFindUsersByLocationsRequest(locationRequest);
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(locationRequest2, callback);
    }

    /**
     * A reply that parses and carries a result saves that user's profile under
     * username@carrierName before the callback succeeds. A reply that is not a ElvavoResponse, has
     * no body or has no result reaches the callback as an INVALID_PACKET error built here.
     */
    @Override
    public int searchUser(MUSSFindSingleUserRequest.SearchAttributeType searchAttributeType, String searchKey, final ElvavoIQCallback callback) {
        MUSSFindSingleUserRequest singleUserRequest = new MUSSFindSingleUserRequest();
        singleUserRequest.setDeviceIdentifier(getConfiguration().getUniqueIdentifier());
        singleUserRequest.setCarrierName(getConfiguration().getApplicationGroup());
        singleUserRequest.setUsername(getConfiguration().getUserId());
        singleUserRequest.setRequestId(String.valueOf(System.currentTimeMillis()));
        singleUserRequest.setAttributeType(searchAttributeType);
        singleUserRequest.setAttributeValue(searchKey);

        UserSourcingFactory.FindSingleUserRequest findUserRequest = UserSourcingFactory.createFindSingleUserRequest(singleUserRequest);

        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(findUserRequest, new ElvavoIQCallback() {
                    @Override
                    public void onIQResultForId(String id, ElvavoIQ iq) {
                        boolean handleOk = false;
                        MUSSFindSingleUserResponse singleUserResponse = null;
                        if (iq instanceof ElvavoResponse) {
                            singleUserResponse = ((ElvavoResponse) iq).getBodyAs(MUSSFindSingleUserResponse.class);
                        }

                        if (singleUserResponse != null) {
                            UserDetails user = singleUserResponse.getResult();
                            if (user != null) {
                                UserProfile userProfile = new UserProfile();
                                String userJid = user.getUsername() + "@" + user.getCarrierName();
                                Collection<MUMSAttribute> attrs = user.getAttributes();
                                // A user with no attributes still gets an empty profile saved.
                                if (attrs != null) {
                                    userProfile.addAttributes(attrs);
                                }

                                ManagedObjectContext context = new ManagedObjectContext();

                                ManagedObjectFactory.UserProfile.saveUserProfileWithContext(userJid, userProfile, context);

                                context.save();

                                handleOk = true;
                                if (callback != null) {
                                    callback.onIQResultForId(id, iq);
                                }
                            }
                        }

                        if (!handleOk && callback != null) {
                            callback.onIQError(ElvavoIQ.newIQError(ElvavoError.INVALID_PACKET));
                        }
                    }

                    @Override
                    public void onIQError(ElvavoIQ iq) {
                        if (callback != null) {
                            callback.onIQError(iq);
                        }
                    }
                });

    }

    /**
     * Reports targetUsername at targetCarrierName with the given reason; nothing is stored locally
     * and the reply goes straight to callback.
     */
    @Override
    public int reportUser(String targetUsername, String targetCarrierName, String reportReason, final ElvavoIQCallback callback) {
        ElvavoChannel channel = getChannel();
        MUSSReportUserRequest reportedRequest = new MUSSReportUserRequest();
        reportedRequest.setDeviceIdentifier(getConfiguration().getUniqueIdentifier());
        reportedRequest.setCarrierName(getConfiguration().getApplicationGroup());
        reportedRequest.setUsername(getConfiguration().getUserId());
        reportedRequest.setReason(reportReason);
        reportedRequest.setRequestId(String.valueOf(System.currentTimeMillis()));
        reportedRequest.setTargetUsername(targetUsername);
        reportedRequest.setTargetCarrierName(targetCarrierName);
        UserSourcingFactory.ReportUserRequest reportRequest = UserSourcingFactory.createReportUserRequest(reportedRequest);
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(reportRequest, callback);
    }

    /**
     * Runs the sync on the calling thread and returns its result. Checks run in order: sync
     * disabled, no signed-in user, another sync running, then interval. Only the last two touch
     * the flag. Example with an interval of 60000: a sync completed at 100000 ms and a call at
     * 130000 ms gives 30000 < 60000, so Error_RequestTooFrequent.
     */
    @Override
    public ContactSyncTask.ContactSyncResult syncContacts(boolean fullSync) {
        // When native contact sync is disabled, it is refused before any state is touched.
        if (getConfiguration().isNativeContactSyncDisabled()) {
            Log.error(TAG, "<syncAddressBook> native contact sync is disabled");
            return ContactSyncTask.ContactSyncResult.Error_InvalidRequest;
        }

        Log.debug(TAG, "<syncAddressBook> fullSync = " + fullSync);

        // Check if we are signed
        if (TextUtils.isEmpty(ElvavoDatabase.User.getCurrentUser())) {
            Log.warn(TAG, "Not signed yet!");
            return ContactSyncTask.ContactSyncResult.Error_InvalidUser;
        }

        // compareAndSet lets one concurrent caller through; the others get Error_OtherTaskRunning
        // at once without waiting.
        if (!syncing.compareAndSet(false, true)) {
            return ContactSyncTask.ContactSyncResult.Error_OtherTaskRunning;
        }

        long interval = minSyncIntervalMs.get();
        long lastSyncTime = lastSyncTimeMs.get();
        if (System.currentTimeMillis() - lastSyncTime < interval) {
            // The slot is released before returning, or every later call would see another task
            // running.
            syncing.set(false);
            return ContactSyncTask.ContactSyncResult.Error_RequestTooFrequent;
        }

        ContactSyncTask contactSyncTask = new ContactSyncTask(getContext(), fullSync, getConfiguration().isRosterDisabled(), this);
        try {
            ContactSyncTask.ContactSyncResult result = contactSyncTask.runSync();
            // Only a completed run records the time; the exception path leaves it, so the next
            // call is not throttled.
            lastSyncTimeMs.set(System.currentTimeMillis());
            syncing.set(false);
            return result;
        } catch (Exception e) {
            // Exceptions from runSync are logged and reported as Error_NoResponse after the slot
            // is released.
            Log.info(TAG, "Error on starting native address book!", e);
            syncing.set(false);
            return ContactSyncTask.ContactSyncResult.Error_NoResponse;
        }
    }

    /**
     * Runs syncContacts on a background thread, for callers on the main thread.
     */
    public void syncAddressBook(final boolean fullSync) {
        // The result of syncContacts is dropped here; callers can only poll
        // isContactSyncInProgress or isContactSyncRunning.
        ElvavoServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                syncContacts(fullSync);
            }
        });
    }

    /**
     * Reads the same flag as isContactSyncRunning.
     */
    public boolean isContactSyncInProgress() {
        return syncing.get();
    }

    @Override
    public void setMinContactSyncInterval(long milliseconds) {
        // Takes effect on the next syncContacts call; 0 or less lets calls through whenever the
        // clock has not moved backwards.
        minSyncIntervalMs.set(milliseconds);
    }

    @Override
    public boolean isContactSyncRunning() {
        return syncing.get();
    }

    @Override
    public String getDeviceId() {
        return getConfiguration().getUniqueIdentifier();
    }

    @Override
    public synchronized M800NativeAddressBookLoader getAddressBookLoader() {
        // Synchronized read of the loader assigned once in the constructor.
        return addressBookLoader;
    }

    @Override
    public void setConfiguration(ElvavoConnectConfiguration configuration) {
        // Rebuilds requestManager from the new configuration so later HTTP signups use it; the
        // carrier-settings retriever is not rebuilt here.
        this.configuration = configuration;
        this.requestManager = new HttpRequestManagerImpl(configuration);
    }

    @Override
    public int earnCreditOfType(EarnCreditReason reason, ElvavoIQCallback callback) {
        // sendEarnCreditRequest fills username, carrier and request ID, and parses the reply as
        // MCESEarnCreditResponse.
        MCESEarnCreditRequest request = new MCESEarnCreditRequest();
        request.setReason(reason);
        return sendEarnCreditRequest(request, MCESEarnCreditResponse.class, callback);
    }

    @Override
    public int createInvitationRequestForNumbers(String[] phoneNumbers, String countryCode, ElvavoIQCallback callback) {
        // Same path as earnCreditOfType, with the reply parsed as MCESInviteMappingResponse.
        MCESInviteMappingRequest request = new MCESInviteMappingRequest();
        request.setPhoneNumbers(phoneNumbers);
        request.setCountryCode(countryCode);
        return sendEarnCreditRequest(request, MCESInviteMappingResponse.class, callback);
    }

    /**
     * Asks for a validation code by SMS, IVR or another method. The reply body is a
     * MUMSNumberValidationResponse with the validationRequestId that signup and verify send back.
     */
    public int validateNumber(String phoneNumber, String countryCode, String language, ValidationType validationType, ElvavoIQCallback callback) {
        MUMSNumberValidationRequest request = new MUMSNumberValidationRequest();
        request.setPhoneNumber(phoneNumber);
        request.setCountryCode(countryCode);
        request.setLanguage(language);
        request.setValidationType(validationType);
        // Carrier name, device ID and application key come from the configuration, as in the
        // signup request that follows validation.
        request.setCarrierName(getConfiguration().getApplicationGroup());
        request.setDeviceId(getConfiguration().getUniqueIdentifier());
        request.setApplicationKey(getConfiguration().getApplicationKey());

        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(new ElvavoRequest(request), callback);
    }

    /**
     * Signs up with the typed code and the request ID of the last number validation. The reply
     * body is a MUMSUserSignupResponse.
     */
    public int signup(String phoneNumber, String countryCode, String validationRequestId, String validationCode, String language, String username, ElvavoIQCallback callback) {
        // A typed code means passive validation is false.
        return sendUserSignupRequest(phoneNumber, countryCode, validationRequestId, validationCode, false, language, username, callback);
    }

    /**
     * Signs up after a validation the server made itself, with the request ID and no code.
     */
    public int signupPassively(String phoneNumber, String countryCode, String validationRequestId, String username, String language, ElvavoIQCallback callback) {
        // The code is null and passive validation true. This method takes username before
        // language, and the call reorders them for sendUserSignupRequest.
        return sendUserSignupRequest(phoneNumber, countryCode, validationRequestId, null, true, language, username, callback);
    }

    /**
     * Shared by signup and signupPassively. The code goes in the SMS validation field. Unlike
     * signupUser, nothing is stored locally here; the reply goes straight to callback.
     */
    private int sendUserSignupRequest(String phoneNumber, String countryCode, String validationRequestId, String validationCode,
                                      boolean passiveValidation, String language, String username, ElvavoIQCallback callback) {
        MUMSUserSignupRequest request = new MUMSUserSignupRequest();
        request.setPhoneNumber(phoneNumber);
        request.setCountryCode(countryCode);
        request.setValidationRequestId(validationRequestId);
        request.setSmsValidationCode(validationCode);
        request.setPassiveValidation(passiveValidation);
        request.setLanguage(language);
        request.setUsername(username);
        request.setCarrierName(getConfiguration().getApplicationGroup());
        request.setDeviceId(getConfiguration().getUniqueIdentifier());
        request.setApplicationKey(getConfiguration().getApplicationKey());
        request.setDeviceInformation(getConfiguration().getMobileDevice());

        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(new ElvavoRequest(request), callback);
    }

    /**
     * Verifies the account username@server with the typed code and the request ID of the last
     * number validation. The verify request carries no client ID or country code: the account is
     * named by username and server, the device by this device's identifier.
     */
    public int verifyUser(String username, String server, String clientId, String validationRequestId, String validationCode,
                          String countryCode, String language, String inetAddress, ElvavoIQCallback callback) {
        MUMSUserVerifyRequestV2 request = new MUMSUserVerifyRequestV2();
        request.setUsername(username);
        request.setCarrierName(server);
        // The server value fills both carrier name and carrier identifier.
        request.setCarrierIdentifier(server);
        request.setValidationRequestId(validationRequestId);
        request.setValidationCode(validationCode);
        // A null code marks the request PASSIVE; with a code the validation type is left null.
        request.setValidationType(validationCode == null ? ValidationType.PASSIVE.name() : null);
        request.setLanguage(language);
        request.setInetAddress(inetAddress);
        request.setDeviceId(getConfiguration().getUniqueIdentifier());
        request.setApplicationKey(getConfiguration().getApplicationKey());

        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(new ElvavoRequest(request), callback);
    }

    /**
     * Verifies after a validation the server made itself, with the request ID and no code.
     */
    public int verifyUserPassivly(String username, String server, String clientId, String validationRequestId,
                                  String countryCode, String language, String inetAddress, ElvavoIQCallback callback) {
        return verifyUser(username, server, clientId, validationRequestId, null, countryCode, language, inetAddress, callback);
    }

    /**
     * The reply body is handed to the callback parsed, as an ElvavoJsonResponseIQ of the given
     * response type; a reply that cannot be read reaches it as an INVALID_PACKET error.
     */
    private <T extends MCESResponse> int sendEarnCreditRequest(MCESRequest request, final Class<T> responseType, final ElvavoIQCallback callback) {
        // Username, carrier and request ID are written onto the caller's request object,
        // overwriting any values already set.
        request.setUsername(getConfiguration().getUserId());
        request.setCarrierName(getConfiguration().getApplicationGroup());
        request.setRequestId(String.valueOf(System.currentTimeMillis()));

        ElvavoChannel channel = getChannel();
        return (channel == null) ? ElvavoError.NOT_CONNECTED_SERVER.getCode() :
                channel.sendIQ(new EarnCreditRequest(request), new ElvavoIQCallback() {
                    @Override
                    public void onIQResultForId(String id, ElvavoIQ iq) {
                        // A reply that is not a ElvavoResponse, or whose body does not parse as
                        // responseType, becomes INVALID_PACKET; with a null callback both outcomes
                        // are silent.
                        T response = (iq instanceof ElvavoResponse) ? ((ElvavoResponse) iq).getBodyAs(responseType) : null;
                        if (callback != null) {
                            if (response != null) {
                                callback.onIQResultForId(id, new ElvavoJsonResponseIQ<T>(response));
                            } else {
                                callback.onIQError(ElvavoIQ.newIQError(ElvavoError.INVALID_PACKET));
                            }
                        }
                    }

                    @Override
                    public void onIQError(ElvavoIQ iq) {
                        if (callback != null) {
                            callback.onIQError(iq);
                        }
                    }
                });
    }
}
