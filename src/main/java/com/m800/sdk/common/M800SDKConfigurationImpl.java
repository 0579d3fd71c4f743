/*
 * Mutable holder behind M800SDKConfiguration: each setter stores its argument as given and each
 * getter returns it, with no validation, defaults or conversion. Strings and the context read
 * null, and the three flags read false, until their setters run. Because nothing is checked here,
 * a missing or empty key or identifier shows up only in whatever code later reads this object.
 */
package com.m800.sdk.common;

import android.content.Context;

import com.m800.sdk.M800ApplicationPlatform;
import com.m800.sdk.M800SDKConfiguration;

/**
 * Plain holder of the SDK settings the application supplies before M800ManagementImpl is created.
 */
public class M800SDKConfigurationImpl implements M800SDKConfiguration {
    /**
     * Stored exactly as passed, with no call to getApplicationContext, so whichever Context the
     * caller supplies is the one held.
     */
    private Context applicationContext;
    private String applicationIdentifier;
    private String developerKey;
    private String applicationKey;
    private String applicationSecret;
    private String applicationVersion;
    private String carrier;
    private M800ApplicationPlatform applicationPlatform;
    /**
     * These flags start false, so auto resend is off and both the M800 roster and native contact
     * sync stay enabled until the matching setter changes them.
     */
    private boolean autoResendEnabled;
    private boolean m800RosterDisabled;
    private boolean nativeContactSyncDisabled;
    private String capabilities;
    private String[] defaultIMHosts;
    private String expiration;
    private String certificateForIM;
    private String[] httpSignupHosts;

    @Override
    public void setApplicationContext(Context val) {
        applicationContext = val;
    }

    @Override
    public Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void setApplicationIdentifier(String val) {
        applicationIdentifier = val;
    }

    @Override
    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    @Override
    public void setDeveloperKey(String val) {
        developerKey = val;
    }

    @Override
    public String getDeveloperKey() {
        return developerKey;
    }

    @Override
    public void setApplicationKey(String val) {
        applicationKey = val;
    }

    @Override
    public String getApplicationKey() {
        return applicationKey;
    }

    @Override
    public void setApplicationSecret(String val) {
        applicationSecret = val;
    }

    @Override
    public String getApplicationSecret() {
        return applicationSecret;
    }

    @Override
    public void setApplicationVersion(String val) {
        applicationVersion = val;
    }

    @Override
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @Override
    public void setCarrier(String val) {
        carrier = val;
    }

    @Override
    public String getCarrier() {
        return carrier;
    }

    @Override
    public void setApplicationPlatform(M800ApplicationPlatform val) {
        applicationPlatform = val;
    }

    @Override
    public M800ApplicationPlatform getApplicationPlatform() {
        return applicationPlatform;
    }

    @Override
    public void setAutoResendEnabled(boolean val) {
        autoResendEnabled = val;
    }

    @Override
    public boolean isAutoResendEnabled() {
        return autoResendEnabled;
    }

    @Override
    public void setM800RosterDisabled(boolean val) {
        m800RosterDisabled = val;
    }

    @Override
    public boolean isM800RosterDisabled() {
        return m800RosterDisabled;
    }

    @Override
    public void setNativeContactSyncDisabled(boolean val) {
        nativeContactSyncDisabled = val;
    }

    @Override
    public boolean isNativeContactSyncDisabled() {
        return nativeContactSyncDisabled;
    }

    @Override
    public void setCapabilities(String val) {
        capabilities = val;
    }

    @Override
    public String getCapabilities() {
        return capabilities;
    }

    @Override
    public void setDefaultIMHosts(String[] val) {
        // The array reference is kept, not copied, so later changes to the caller's array show
        // through getDefaultIMHosts, and the getter hands out that same array.
        defaultIMHosts = val;
    }

    @Override
    public String[] getDefaultIMHosts() {
        return defaultIMHosts;
    }

    @Override
    public void setExpiration(String val) {
        // The expiration stays text; no parsing or format check happens at this point.
        expiration = val;
    }

    @Override
    public String getExpiration() {
        return expiration;
    }

    @Override
    public void setCertificateForIM(String val) {
        certificateForIM = val;
    }

    @Override
    public String getCertificateForIM() {
        return certificateForIM;
    }

    @Override
    public void setHTTPSignupHosts(String[] val) {
        // As with the IM hosts, this array is stored and returned by reference.
        httpSignupHosts = val;
    }

    @Override
    public String[] getHTTPSignupHosts() {
        return httpSignupHosts;
    }
}
