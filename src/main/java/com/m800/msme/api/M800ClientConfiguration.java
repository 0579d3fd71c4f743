/*
 * Declares the settings a client is started with: identity and credentials, server resources,
 * media security, reconnection and failover limits, session limits, ICE and audio processing,
 * tones, log output and feature switches. Implementations hold the values; only username and
 * carrier can be read back at this level.
 */
package com.m800.msme.api;

public abstract class M800ClientConfiguration {

    /**
     * The value the int setMediaSecurity overload takes for secure media, matching what the
     * boolean overload passes for true.
     */
    public static final int M800_MEDIA_SECURITY_IS_SECURE = 1;

    /**
     * Distinguishes a client started for normal use from one started to process a push.
     */
    public enum M800ClientPurpose {
        Normal,
        ProcessPush
    }

    public abstract void setResource(M800ClientResource resource);

    public abstract void setLogsDestination(M800LogsDestination logsDestination);

    public abstract void setUsername(String username);

    public abstract void setDebugMode(boolean debugMode);

    /**
     * Passes the flag on as media security 1 or 0.
     */
    public abstract void setMediaSecurity(boolean secure, long securePortRangeBegin);

    /**
     * Reconnection is tuned by this threshold, setCallReconnectionMaxRetries and
     * setCallReconnectionTimeoutInSec; note the mixed units, milliseconds here and seconds for the
     * timeout.
     */
    public abstract void setCallReconnectionPacketLossThresholdInMs(int thresholdInMs);

    /**
     * Session limits come from three longs: this one for calls, setMaxMergedCallSessions for
     * merged sessions, and setMaxCallPerMergedSession for calls inside one merged session.
     */
    public abstract void setMaxCallSessions(long maxCallSessions);

    public abstract void setCallHeartbeatPeriod(long callHeartbeatPeriod);

    public abstract void setCarrier(String carrier);

    public abstract void setPacketLossThreshold(int packetLossThreshold);

    public abstract void setEnabledICE(boolean enabled);

    public abstract void setCallReconnectionMaxRetries(int maxRetries);

    public abstract void setMaxMergedCallSessions(long maxMergedCallSessions);

    public abstract void setPassword(String password);

    public abstract void setSupportSendDTMFWithSIPInfo(boolean value);

    public abstract void setCallReconnectionTimeoutInSec(int timeoutInSec);

    public abstract void setMaxCallPerMergedSession(long maxCallPerMergedSession);

    public abstract void setLogPath(String path);

    public abstract void setTargetServerToMSS(boolean value);

    /**
     * This failover timeout is in milliseconds, so ten seconds must be passed as 10000.
     */
    public abstract void setCallFailoverTimeoutInMs(int timeoutInMs);

    public abstract void setAudioProcessingFeatures(String features);

    public abstract void setSupportSSOToken(boolean value);

    public abstract void setIceSettings(String settings);

    public abstract void setSupportAutoRejectIncomingPushCallSinceBusy(boolean value);

    public abstract void setDeviceId(String deviceId);

    public abstract void setSupportCallingWithoutRegistration(boolean value);

    public abstract void setApplicationId(String applicationId);

    public abstract void setSupportSessionTimer(boolean value);

    public abstract void setSSOToken(String SSOToken);

    public abstract void setSupportPlayRingbackToneInEngine(boolean value);

    public abstract void setCaCertPath(String caCertPath);

    public abstract void setSupportAutoReconfiguration(boolean value);

    public abstract void setHoldTone(String holdTone);

    public abstract void setSupportCallReconnection(boolean value);

    public abstract void setRingBack(String ringBack);

    public abstract void setSupportVideoCall(boolean value);

    public abstract void setSupportCallFailover(boolean value);

    public abstract void setSupportCallReconciliation(boolean value);

    public abstract void setSupportMediaSecurityFallbackToInsecure(boolean value);

    /**
     * Username and carrier are the only settings with getters in this class; every other setting
     * can be written here but not read back.
     */
    public abstract String getUsername();

    public abstract String getCarrier();

    /**
     * Takes the raw security value directly, with M800_MEDIA_SECURITY_IS_SECURE as the secure
     * value.
     */
    public abstract void setMediaSecurity(int security);

    public abstract void setSupportAcknowledgePushCall(boolean support);

    /**
     * Each setter here has a matching getter for host, port, protocol, type and priority.
     */
    public abstract static class  M800ClientResource {
        /**
         * Port is the only int field of a resource; host, type, protocol and priority, priority
         * included, are strings.
         */
        public abstract void setPort(int port);

        public abstract void setHost(String host);

        public abstract String getHost();

        public abstract void setType(String type);

        public abstract int getPort();

        public abstract void setProtocol(String protocol);

        public abstract String getType();

        public abstract void setPriority(String priority);

        public abstract String getProtocol();

        public abstract String getPriority();
    }
}
