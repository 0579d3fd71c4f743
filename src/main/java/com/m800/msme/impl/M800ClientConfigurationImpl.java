package com.m800.msme.impl;

import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800LogsDestination;
import com.m800.msme.jni.MSMEClientConfiguration;
import com.m800.msme.jni.MSMELogsDestination;

/**
 * Adapter that forwards every setting straight to one native configuration object and keeps no
 * Java-side copy.
 */
public class M800ClientConfigurationImpl extends M800ClientConfiguration {

    private final MSMEClientConfiguration _jniConfig;

    /**
     * Wraps an existing native configuration; the public constructor creates a fresh one instead.
     */
    protected M800ClientConfigurationImpl(MSMEClientConfiguration config) {
        _jniConfig = config;
    }

    public M800ClientConfigurationImpl() {
        _jniConfig = MSMEClientConfiguration.createConfiguration();
    }

    /**
     * Gives package code the native object behind these settings.
     */
    protected MSMEClientConfiguration jniObject() {
        return _jniConfig;
    }

    @Override
    public String getUsername() {
        return _jniConfig.username();
    }

    @Override
    public void setUsername(String username) {
        _jniConfig.setUsername(username);
    }

    @Override
    public String getCarrier() {
        return _jniConfig.carrier();
    }

    @Override
    public void setCarrier(String carrier) {
        _jniConfig.setCarrier(carrier);
    }

    @Override
    public String getPassword() {
        return _jniConfig.password();
    }

    @Override
    public void setPassword(String password) {
        _jniConfig.setPassword(password);
    }

    @Override
    public void setLogPath(String path) {
        _jniConfig.setLogPath(path);
    }

    @Override
    public void setLogsDestination(M800LogsDestination logsDestination) {
        MSMELogsDestination dest;
        // Compared by identity, so null and any other value fall through to stdout-and-file
        // logging.
        if (logsDestination == M800LogsDestination.LOGS_DISABLE) {
            dest = MSMELogsDestination.MSME_LOGS_DISABLED;
        } else if(logsDestination == M800LogsDestination.LOGS_STDOUT) {
            dest = MSMELogsDestination.MSME_LOGS_STDOUT;
        } else {
            dest = MSMELogsDestination.MSME_LOGS_STDOUT_AND_FILE;
        }
        _jniConfig.setLogsDestination(dest);
    }

    @Override
    public void setEnabledICE(boolean enabled) {
        _jniConfig.setEnabledICE(enabled);
    }

    @Override
    public void addResource(M800ClientResource resource) {
        // Only M800ClientResourceImpl is accepted: any other type throws ClassCastException, and
        // null fails when jniObject() is called.
        M800ClientResourceImpl impl = (M800ClientResourceImpl)resource;
        _jniConfig.setResource(impl.jniObject());
    }

    @Override
    public void setAudioProcessingFeatures(String audioProcessingFeatures) {
        _jniConfig.setAudioProcessingFeatures(audioProcessingFeatures);
    }

    @Override
    public void setSupportSendDTMFWithSIPInfo(boolean support) {
        _jniConfig.setSupportSendDTMFWithSIPInfo(support);
    }

    @Override
    public void setDeviceId(String deviceId) {
        _jniConfig.setDeviceId(deviceId);
    }

    @Override
    public void setApplicationId(String applicationId) {
        _jniConfig.setApplicationId(applicationId);
    }

    @Override
    public void setSSOToken(String token) {
        _jniConfig.setSSOToken(token);
    }

    @Override
    public void setTargetServerToMSS(boolean tomss) {
        _jniConfig.setTargetServerToMSS(tomss);
    }

    @Override
    public void setSupportSSOToken(boolean support) {
        _jniConfig.setSupportSSOToken(support);
    }

    @Override
    public void setSupportAutoRejectIncomingPushCallSinceBusy(boolean support) {
        _jniConfig.setSupportAutoRejectIncomingPushCallSinceBusy(support);
    }

    @Override
    public void setSupportCallingWithoutRegistration(boolean support) {
        _jniConfig.setSupportCallingWithoutRegistration(support);
    }

    @Override
    public void setSupportSessionTimer(boolean support) {
        _jniConfig.setSupportSessionTimer(support);
    }

    /**
     * The value is passed on as the native CA certificate path.
     */
    @Override
    public void setCaCertFile(String filepath) {
        _jniConfig.setCaCertPath(filepath);
    }

    @Override
    public void setPacketLossThreshold(int threshold) {
        _jniConfig.setPacketLossThreshold(threshold);
    }

    @Override
    public void setHoldTone(String holdToneFilePath) {
        _jniConfig.setHoldTone(holdToneFilePath);
    }

    /**
     * The int is passed through without range checks.
     */
    @Override
    public void setMediaSecurity(int security) {
        _jniConfig.setMediaSecurity(security);
    }

    @Override
    public void setSupportAcknowledgePushCall(boolean support) {
        _jniConfig.setSupportAcknowledgePushCall(support);
    }

    @Override
    public void setSupportCallResumingAfterNetworkSwitching(boolean support) {
        _jniConfig.setSupportCallResumingAfterNetworkSwitching(support);
    }
}
