package com.m800.msme.api;

/**
 * Every setter is abstract, so the subclass decides validation, defaults and storage.
 */
public abstract class M800ClientConfiguration {

    public static final int M800_MEDIA_SECURITY_IS_SECURE = 1;

    public enum M800ClientPurpose {
        Normal,
        ProcessPush
    }

    public abstract void setResource(M800ClientResource resource);

    public abstract void setLogsDestination(M800LogsDestination logsDestination);

    public abstract void setAppId(String applicationID);

    public abstract void setDebugMode(boolean debugMode);

    /**
     * The keep-alive flag and its timeout are always set together in one call.
     */
    public abstract void setKeepAlive(boolean alive, long timeout);

    public abstract void setPort(int port);

    /**
     * Only setTimeoutMillis and setReconnectDelay name milliseconds. Expiry, interval and the
     * keep-alive timeout carry no unit here.
     */
    public abstract void setExpiry(long expiry);

    public abstract void setTimeoutMillis(long timeout);

    public abstract void setUserAgent(String userAgent);

    public abstract void setMaxRetries(int maxRetries);

    public abstract void setSecure(boolean secure);

    public abstract void setRegion(int region);

    public abstract void setInterval(long interval);

    public abstract void setDomain(String domain);

    public abstract void setVerbose(boolean verbose);

    public abstract void setBufferSize(int bufferSize);

    public abstract void setReconnectDelay(long millis);

    public abstract void setProxyHost(String proxyHost);

    public abstract void setAutoReconnect(boolean reconnect);

    public abstract void setMediaPort(int mediaPort);

    public abstract void setStunServer(String stunServer);

    public abstract void setEncryption(boolean enable);

    public abstract void setTurnServer(String turnServer);

    public abstract void setVideoEnabled(boolean enable);

    public abstract void setAudioCodec(String audioCodec);

    public abstract void setEchoCancel(boolean enable);

    public abstract void setVideoCodec(String videoCodec);

    public abstract void setNoiseSuppression(boolean enable);

    public abstract void setCertificatePath(String certificatePath);

    public abstract void setDtlsEnabled(boolean enable);

    public abstract void setPushToken(String pushToken);

    public abstract void setPushEnabled(boolean enable);

    public abstract void setDeviceId(String deviceId);

    public abstract void setCallRecording(boolean enable);

    public abstract void setLocale(String locale);

    public abstract void setBackgroundMode(boolean background);

    public abstract void setIpv6Enabled(boolean enable);

    public abstract void setIceEnabled(boolean enable);

    public abstract void setTlsVerify(boolean verify);

    public abstract String getUsername();

    public abstract String getCarrier();

    public abstract void setMediaSecurity(int security);

    public abstract void setSupportAcknowledgePushCall(boolean support);

    /**
     * Each setter here has a matching getter for type, path, label, description and uri.
     */
    public abstract static class  M800ClientResource {
        public abstract void setType(int type);

        public abstract void setPath(String path);

        public abstract String getPath();

        public abstract void setLabel(String label);

        public abstract int getType();

        public abstract void setDescription(String description);

        public abstract String getDescription();

        public abstract void setUri(String uri);

        public abstract String getUri();

        public abstract String getLabel();
    }
}
