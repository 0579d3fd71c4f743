/*
 * Prepares the messaging and calling SDKs at startup. It first copies bundled asset files to
 * storage, copying them again whenever the app's version code changes, and then configures
 * verification, the core SDK, the conference module and the call session manager; each step is
 * skipped if that part is already set up. SDK credentials come from manifest meta-data unless
 * carrier settings are saved in the database, in which case those take precedence. The static
 * methods let sign-up store carrier settings and reconfigure verification. prepareAssetFiles must
 * run before initSdks, because the call configuration uses the tone files it loads.
 */
package com.elvavo.elvavo.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

import com.m800.sdk.M800ApplicationPlatform;
import com.m800.sdk.M800SDK;
import com.m800.sdk.M800SDKConfiguration;
import com.m800.sdk.call.M800CallConfiguration;
import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.common.M800ManagementImpl;
import com.m800.sdk.conference.M800ConferenceManager;
import com.m800.verification.M800VerificationClient;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationManager;
import com.elvavo.Log;
import com.elvavo.connect.carriersettings.M800CarrierSettings;
import com.elvavo.database.M800DBModuleManager;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.SettingUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class M800ComponentsInitHelper {

    private static final String logTag = M800ComponentsInitHelper.class.getSimpleName();

    private Context context;
    private M800DBModuleManager dbModuleManager;
    private File holdToneFile;
    private File bellRingbackFile;
    private File ringToneFile;
    /**
     * Set once, when the stored version code differs from the current one; it makes every later
     * loadAssetFile call copy its asset again.
     */
    private boolean versionChanged;

    /**
     * Package-private, so it can only be created from within this package.
     */
    M800ComponentsInitHelper(Context context, M800DBModuleManager dbModuleManager) {
        this.context = context;
        this.dbModuleManager = dbModuleManager;
    }

    public void initialize() {
        prepareAssetFiles();
        initSdks();
    }

    private void prepareAssetFiles() {
        int currentAppVersion = getAppVersionCode();

        // The default is 0, so a first run counts as a change. For example, a stored 0 and a
        // current 42 store 42, set versionChanged, and copy all five assets.
        int savedAppVersion = PrefStore.getInt("pref_store_saved_version", 0);

        if (currentAppVersion != savedAppVersion) {
            PrefStore.putInt("pref_store_saved_version", currentAppVersion);
            versionChanged = true;
        }

        // versionChanged must already be decided here, since each load reads it.
        holdToneFile = loadAssetFile("hold_tone.raw");
        bellRingbackFile = loadAssetFile("bell_ringback.raw");
        ringToneFile = loadAssetFile("ring_tone.mp3");
        // The results are discarded; these calls only make sure the videos are present in storage.
        loadAssetFile("default_maaiime.mp4");
        loadAssetFile("default_maaiime_tutorial.mp4");
    }

    private int getAppVersionCode() {
        PackageInfo pi;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (NameNotFoundException e) {
            // -1 is then stored and compared like any other version code.
            return -1;
        }
    }

    private File loadAssetFile(String fileName) {
        File file = FileUtil.getFile(FileUtil.FileType.Asset, fileName);
        if (file != null) {
            // Copies when the version changed, the path is missing, or the path is not a regular
            // file; a null file from FileUtil skips copying and is returned as null.
            if (versionChanged || !file.isFile() || !file.exists()) {
                FileUtil.copyAsset(fileName, file);
            }
        }
        return file;
    }

    private void initSdks() {
        // Null carrier settings mean meta-data keys are used, and nothing happens if verification
        // was already configured, for example by sign-up.
        configureVerification(context, null);

        // The configuration can only be applied before the instance exists, so meta-data must be
        // read into it before createInstance.
        if (!M800ManagementImpl.isInstanceCreated()) {
            M800SDKConfiguration config = M800ManagementImpl.createConfiguration();

            applyMetaDataConfig(config);

            M800ManagementImpl.setConfiguration(config);
            M800ManagementImpl.createInstance(dbModuleManager);
        }

        if(!M800SDK.isInitialized()){
            // The conference module is added before initialize so that the SDK starts with it.
            M800SDK.addModule(M800ConferenceManager.getInstance(context));
            M800SDK.initialize();
        }

        if (!M800CallSessionManager.isInitialized()) {
            M800CallSessionManager.setLogLevel(100);

            // Uses the tone files prepared in prepareAssetFiles; any of them may be null if
            // FileUtil returned no file.
            M800CallConfiguration callConfiguration = new M800CallConfiguration.Builder().
                    setHoldToneFile(holdToneFile).
                    setRingbackToneFile(bellRingbackFile).
                    setRingtoneFile(ringToneFile).
                    setVideoEnabled(true).
                    build();
            M800CallSessionManager.init(context, callConfiguration);
            // Both flags read the same call-notification setting. Vibration also needs the vibration
            // preference, which defaults to true.
            M800CallSessionManager.getInstance().setRingtoneEnabled(SettingUtil.getCallNotification(context) == 0);
            M800CallSessionManager.getInstance().setVibrateEnabled(SettingUtil.getCallNotification(context) == 0 && PrefStore.getBoolean("app_setting_call_vibration", true));
        }
    }

    private void applyMetaDataConfig(M800SDKConfiguration configuration) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // If meta-data cannot be read, the configuration keeps the defaults from
            // createConfiguration.
            if (applicationInfo != null && applicationInfo.metaData != null) {
                final String certForIM = applicationInfo.metaData.getString("com.elvavo.sdk.im.cert");
                final String IMHost = applicationInfo.metaData.getString("com.elvavo.sdk.im.host");
                final String IMHostBackup = applicationInfo.metaData.getString("com.elvavo.sdk.im.host.bk");

                final String mainSignupHost = applicationInfo.metaData.getString("com.elvavo.sdk.signup.host");
                final String backupSignupHost = applicationInfo.metaData.getString("com.elvavo.sdk.signup.host.bk");

                // The IM host array always has two entries, even when the backup is null, while
                // the sign-up list drops an empty backup; for example, a backup of "" gives a
                // one-entry array.
                String[] defaultIMHosts = {IMHost, IMHostBackup};

                String[] httpSugnupHosts;
                if (TextUtils.isEmpty(backupSignupHost)) {
                    httpSugnupHosts = new String[] {mainSignupHost};
                } else {
                    httpSugnupHosts = new String[] {mainSignupHost, backupSignupHost};
                }

                configuration.setApplicationContext(context.getApplicationContext());
                configuration.setApplicationPlatform(M800ApplicationPlatform.AndroidPhone);
                configuration.setApplicationVersion(applicationInfo.metaData.getString("com.elvavo.sdk.application.version"));
                configuration.setCapabilities(applicationInfo.metaData.getString("com.elvavo.connect.verity.capabilities"));
                configuration.setExpiration(applicationInfo.metaData.getString("com.elvavo.connect.verity.expires"));
                configuration.setCertificateForIM(certForIM);
                configuration.setDefaultIMHosts(defaultIMHosts);
                configuration.setHTTPSignupHosts(httpSugnupHosts);
                configuration.setAutoResendEnabled(true);

                // update by carrier settings if there is any
                M800CarrierSettings carrierSettings = ElvavoDatabase.System.loadCarrierSettings();
                // All five identity values come from one source together, either meta-data or
                // carrier settings, never a mix of both.
                if (carrierSettings == null) {
                    configuration.setApplicationKey(applicationInfo.metaData.getString("com.elvavo.sdk.application.key"));
                    configuration.setApplicationSecret(applicationInfo.metaData.getString("com.elvavo.sdk.application.secret"));
                    configuration.setApplicationIdentifier(applicationInfo.metaData.getString("com.elvavo.sdk.application.identifier"));
                    configuration.setDeveloperKey(applicationInfo.metaData.getString("com.elvavo.sdk.developer.key"));
                    configuration.setCarrier(applicationInfo.metaData.getString("com.elvavo.sdk.carrier"));
                } else {
                    configuration.setApplicationKey(carrierSettings.getApplicationKey());
                    configuration.setApplicationSecret(carrierSettings.getApplicationSecret());
                    configuration.setApplicationIdentifier(carrierSettings.getApplicationIdentifier());
                    configuration.setDeveloperKey(carrierSettings.getDeveloperKey());
                    configuration.setCarrier(carrierSettings.getCarrierId());
                }
            }
        } catch (NameNotFoundException e) {
            Log.d(logTag, "Failed to read meta-data", e);
        }
    }

    /**
     * Applies the carrier settings fetched at sign-up: they are stored, so that later starts
     * configure the SDK with them, and verification is configured again with the carrier's keys.
     */
    public static void initComponents(Context context, M800CarrierSettings carrierSettings) {
        // The settings are saved first, so later starts configure the SDK with them in
        // applyMetaDataConfig even if reading meta-data fails below. Unlike configureVerification,
        // this replaces any existing verification configuration, though the developer secret and
        // host still come from meta-data.
        ElvavoDatabase.System.saveCarrierSettings(carrierSettings);
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                // A single verification host, read from meta-data.
                String[] verificationSDKHost = {
                        applicationInfo.metaData.getString("com.elvavo.sdk.verification.host")};
                M800VerificationClient.getVerificationManager(context).setConfiguration(new M800VerificationConfiguration.Builder()
                        .applicationKey(carrierSettings.getApplicationKey())
                        .appSecret(carrierSettings.getApplicationSecret())
                        .developerKey(carrierSettings.getDeveloperKey())
                        .devSecret(applicationInfo.metaData.getString("com.elvavo.sdk.developer.secret"))
                        .hosts(new ArrayList<>(Arrays.asList(verificationSDKHost)))
                        .build());
            }
        } catch (NameNotFoundException e) {
            Log.d(logTag, "Failed to read verification meta-data", e);
        }
    }

    /**
     * Does nothing if verification is already configured, so a configuration set earlier, such as
     * one from initComponents, is kept.
     */
    public static void configureVerification(Context context, M800CarrierSettings carrierSettings) {
        M800VerificationManager verificationManager = M800VerificationClient.getVerificationManager(context);

        // Configure only if no configuration exists yet
        if (!verificationManager.isConfigured()) {
            M800VerificationClient.setLogLevel(10);

            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    String[] verificationSDKHost = {
                            applicationInfo.metaData.getString("com.elvavo.sdk.verification.host")};

                    // The keys come from meta-data when carrierSettings is null and from the
                    // carrier settings otherwise; the developer secret and host come from
                    // meta-data in both cases.
                    M800VerificationConfiguration configuration = carrierSettings == null
                            ? new M800VerificationConfiguration.Builder()
                            .applicationKey(applicationInfo.metaData.getString("com.elvavo.sdk.application.key"))
                            .appSecret(applicationInfo.metaData.getString("com.elvavo.sdk.application.secret"))
                            .developerKey(applicationInfo.metaData.getString("com.elvavo.sdk.developer.key"))
                            .devSecret(applicationInfo.metaData.getString("com.elvavo.sdk.developer.secret"))
                            .hosts(new ArrayList<>(Arrays.asList(verificationSDKHost)))
                            .build()
                            : new M800VerificationConfiguration.Builder()
                            .applicationKey(carrierSettings.getApplicationKey())
                            .appSecret(carrierSettings.getApplicationSecret())
                            .developerKey(carrierSettings.getDeveloperKey())
                            .devSecret(applicationInfo.metaData.getString("com.elvavo.sdk.developer.secret"))
                            .hosts(new ArrayList<>(Arrays.asList(verificationSDKHost)))
                            .build();

                    verificationManager.setConfiguration(configuration);
                    // Phone number info is loaded only after a configuration has been set.
                    verificationManager.loadPhoneNumberInfo();
                }
            } catch (NameNotFoundException e) {
                Log.d(logTag, "Failed to read verification meta-data", e);
            }
        }
    }
}
