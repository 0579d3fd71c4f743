/*
 * Wraps a native client configuration, with each accessor forwarding to it. A new instance either
 * wraps a given native configuration or creates one through the native factory. jniObject hands
 * that object to other code in this package. A few setters translate values before forwarding: the
 * log destination enum, the resource (unwrapped to its native object), the boolean media-security
 * flag, and the ring-back tone, which is skipped when null or empty. setDebugMode does nothing.
 */
package com.m800.msme.impl;

import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800LogsDestination;
import com.m800.msme.jni.MSMEClientConfiguration;
import com.m800.msme.jni.MSMELogsDestination;

public class M800ClientConfigurationImpl extends M800ClientConfiguration {

    /**
     * Assigned once in a constructor and never replaced, so every setter changes the same native
     * configuration.
     */
    private final MSMEClientConfiguration _jniConfig;

    /**
     * Stores the given reference itself. Changes made here are visible to any other holder of the
     * same native object.
     */
    protected M800ClientConfigurationImpl(MSMEClientConfiguration config) {
        _jniConfig = config;
    }

    public M800ClientConfigurationImpl() {
        // Creates a fresh native configuration through the native factory.
        _jniConfig = MSMEClientConfiguration.createConfiguration();
    }

    /**
     * Returns the wrapped native object itself, so callers read and change the same configuration
     * this wrapper does.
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
        // LOGS_DISABLE and LOGS_STDOUT map directly; any other value, including null, maps to
        // stdout plus file.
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
    public void setResource(M800ClientResource resource) {
        // The cast requires an M800ClientResourceImpl; any other implementation throws
        // ClassCastException. A null resource passes the cast and then throws NullPointerException
        // at jniObject().
        M800ClientResourceImpl impl = (M800ClientResourceImpl)resource;
        _jniConfig.setResource(impl.jniObject());
    }

    @Override
    public void setAudioProcessingFeatures(String features) {
        _jniConfig.setAudioProcessingFeatures(features);
    }

    @Override
    public void setSupportSendDTMFWithSIPInfo(boolean value) {
        _jniConfig.setSupportSendDTMFWithSIPInfo(value);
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
    public void setSSOToken(String SSOToken) {
        _jniConfig.setSSOToken(SSOToken);
    }

    @Override
    public void setTargetServerToMSS(boolean value) {
        _jniConfig.setTargetServerToMSS(value);
    }

    @Override
    public void setSupportSSOToken(boolean value) {
        _jniConfig.setSupportSSOToken(value);
    }

    @Override
    public void setSupportAutoRejectIncomingPushCallSinceBusy(boolean value) {
        _jniConfig.setSupportAutoRejectIncomingPushCallSinceBusy(value);
    }

    @Override
    public void setSupportCallingWithoutRegistration(boolean value) {
        _jniConfig.setSupportCallingWithoutRegistration(value);
    }

    @Override
    public void setSupportSessionTimer(boolean value) {
        _jniConfig.setSupportSessionTimer(value);
    }

    @Override
    public void setCaCertPath(String caCertPath) {
        _jniConfig.setCaCertPath(caCertPath);
    }

    /**
     * This and the other numeric settings in this class are forwarded unchanged, with no range
     * checks here.
     */
    @Override
    public void setPacketLossThreshold(int packetLossThreshold) {
        _jniConfig.setPacketLossThreshold(packetLossThreshold);
    }

    @Override
    public void setHoldTone(String holdTone) {
        _jniConfig.setHoldTone(holdTone);
    }

    @Override
    public void setMediaSecurity(int security) {
        // The integer is forwarded as given; the boolean overload below sends 1 or 0 instead.
        _jniConfig.setMediaSecurity(security);
    }

    @Override
    public void setSupportAcknowledgePushCall(boolean support) {
        _jniConfig.setSupportAcknowledgePushCall(support);
    }

    @Override
    public void setSupportCallReconnection(boolean value) {
        _jniConfig.setSupportCallReconnection(value);
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        // No-op
    }

    @Override
    public void setMediaSecurity(boolean secure, long securePortRangeBegin) {
        // true becomes 1 and false becomes 0, forwarded together with the start of the secure port
        // range.
        _jniConfig.setMediaSecurity(secure ? 1 : 0, securePortRangeBegin);
    }

    @Override
    public void setIceSettings(String settings) {
        _jniConfig.setIceSettings(settings);
    }

    @Override
    public void setRingBack(String ringBack) {
        // A null or empty value leaves the native ring-back setting untouched instead of clearing
        // it.
        if (ringBack == null || ringBack.isEmpty()) {
            return;
        }
        _jniConfig.setRingBack(ringBack);
    }

    @Override
    public void setSupportPlayRingbackToneInEngine(boolean value) {
        _jniConfig.setSupportPlayRingbackToneInEngine(value);
    }

    @Override
    public void setSupportAutoReconfiguration(boolean value) {
        _jniConfig.setSupportAutoReconfiguration(value);
    }

    @Override
    public void setCallReconnectionPacketLossThresholdInMs(int thresholdInMs) {
        _jniConfig.setCallReconnectionPacketLossThresholdInMs(thresholdInMs);
    }

    @Override
    public void setCallReconnectionMaxRetries(int maxRetries) {
        _jniConfig.setCallReconnectionMaxRetries(maxRetries);
    }

    @Override
    public void setCallReconnectionTimeoutInSec(int timeoutInSec) {
        _jniConfig.setCallReconnectionTimeoutInSec(timeoutInSec);
    }

    @Override
    public void setSupportVideoCall(boolean value) {
        _jniConfig.setSupportVideoCall(value);
    }

    @Override
    public void setSupportCallFailover(boolean value) {
        _jniConfig.setSupportCallFailover(value);
    }

    @Override
    public void setCallFailoverTimeoutInMs(int timeoutInMs) {
        _jniConfig.setCallFailoverTimeoutInMs(timeoutInMs);
    }

    @Override
    public void setSupportCallReconciliation(boolean value) {
        _jniConfig.setSupportCallReconciliation(value);
    }

    @Override
    public void setCallHeartbeatPeriod(long callHeartbeatPeriod) {
        _jniConfig.setCallHeartbeatPeriod(callHeartbeatPeriod);
    }

    @Override
    public void setSupportMediaSecurityFallbackToInsecure(boolean value) {
        _jniConfig.setSupportMediaSecurityFallbackToInsecure(value);
    }

    @Override
    public void setMaxCallSessions(long maxCallSessions) {
        _jniConfig.setMaxCallSessions(maxCallSessions);
    }

    @Override
    public void setMaxMergedCallSessions(long maxMergedCallSessions) {
        _jniConfig.setMaxMergedCallSessions(maxMergedCallSessions);
    }

    @Override
    public void setMaxCallPerMergedSession(long maxCallPerMergedSession) {
        _jniConfig.setMaxCallPerMergedSession(maxCallPerMergedSession);
    }
}
