/*
 * Wraps one native client configuration object behind a Java class whose every accessor forwards
 * to a static JNI entry point in MSMEJNI, passing the stored native address together with the
 * wrapper itself. An instance comes from createConfiguration(), which returns an owning wrapper,
 * or from the protected constructor with an explicit ownership flag. The native object is released
 * once, by delete() or by finalize() when the garbage collector reclaims the wrapper, and only if
 * this wrapper owns it. Enum arguments cross the boundary as plain ints through swigValue(), and
 * int results come back through each enum's swigToEnum lookup. The two nested classes build
 * typesafe constants whose int values are read from native getters when each class is initialised.
 */
package com.m800.msme.jni;

/**
 * Holds no configuration data in Java; each getter reads from and each setter writes to the native
 * object, so two wrappers around the same address see the same values.
 */
public class MSMEClientConfiguration {
  /**
   * Native address of the wrapped object, or 0 once delete() has run or when no object was
   * supplied; transient so serialization never carries a raw address across.
   */
  private transient long swigCPtr;
  /**
   * True only when this wrapper is responsible for freeing the native object; delete() clears it
   * before freeing so the free call runs at most once.
   */
  private transient boolean swigCMemOwn;
  
  /**
   * Protected so that only this package and subclasses can wrap an arbitrary address; passing
   * false for cMemoryOwn leaves the native object alive after delete().
   */
  protected MSMEClientConfiguration(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  /**
   * Maps a null wrapper to address 0, so a caller can pass a null Java object where the native
   * side takes a pointer without hitting a NullPointerException here.
   */
  protected static long getCPtr(MSMEClientConfiguration obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * Garbage-collector path into delete(); it frees the native object only when this wrapper still
   * owns it and has not already been deleted explicitly.
   */
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized so that an explicit call and the finalizer cannot both see a non-zero address and
   * free the same native object twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is dropped before the native call, so if the delete call throws, a later
        // delete() still will not try to free the same address again.
        swigCMemOwn = false;
        MSMEJNI.delete_MSMEClientConfiguration(swigCPtr);
      }
      // The address is zeroed even for a non-owning wrapper, which makes every later delete() a
      // no-op; accessors read this field as it stands, so use of the object must end before
      // delete().
      swigCPtr = 0;
    }
  }
  
  /**
   * A zero address from the native factory yields null rather than a wrapper around 0; a non-zero
   * address is wrapped with ownership true, so the caller's delete() or the finalizer frees it.
   */
  public static MSMEClientConfiguration createConfiguration() {
    long cPtr = MSMEJNI.MSMEClientConfiguration_createConfiguration();
    return (cPtr == 0) ? null : new MSMEClientConfiguration(cPtr, true);
  }

  /**
   * Each accessor passes this alongside swigCPtr; an argument keeps the wrapper reachable while
   * the native call runs, so finalize cannot free the object in the middle of the call.
   */
  public void setUsername(String username) {
    MSMEJNI.MSMEClientConfiguration_setUsername(swigCPtr, this, username);
  }

  public String username() {
    return MSMEJNI.MSMEClientConfiguration_username(swigCPtr, this);
  }

  public void setCarrier(String carrier) {
    MSMEJNI.MSMEClientConfiguration_setCarrier(swigCPtr, this, carrier);
  }

  public String carrier() {
    return MSMEJNI.MSMEClientConfiguration_carrier(swigCPtr, this);
  }

  public void setPassword(String password) {
    MSMEJNI.MSMEClientConfiguration_setPassword(swigCPtr, this, password);
  }

  public String password() {
    return MSMEJNI.MSMEClientConfiguration_password(swigCPtr, this);
  }

  public void setCaCertPath(String caCertPath) {
    MSMEJNI.MSMEClientConfiguration_setCaCertPath(swigCPtr, this, caCertPath);
  }

  public String caCertPath() {
    return MSMEJNI.MSMEClientConfiguration_caCertPath(swigCPtr, this);
  }

  /**
   * Sends both the raw address, which is 0 when resource is null, and the Java object, so the
   * resource wrapper also stays reachable for the duration of the native call.
   */
  public void setResource(MSMEClientResource resource) {
    MSMEJNI.MSMEClientConfiguration_setResource(swigCPtr, this, MSMEClientResource.getCPtr(resource), resource);
  }

  public void setUserAgent(String userAgent) {
    MSMEJNI.MSMEClientConfiguration_setUserAgent(swigCPtr, this, userAgent);
  }

  public String userAgent() {
    return MSMEJNI.MSMEClientConfiguration_userAgent(swigCPtr, this);
  }

  public void setEnabledICE(boolean enabled) {
    MSMEJNI.MSMEClientConfiguration_setEnabledICE(swigCPtr, this, enabled);
  }

  public boolean isEnabledICE() {
    return MSMEJNI.MSMEClientConfiguration_isEnabledICE(swigCPtr, this);
  }

  /**
   * The two-argument, one-argument and no-argument overloads map to three distinct native entry
   * points; each returns null for address 0, otherwise a new resource wrapper that owns its
   * address and will free it on delete or collection.
   */
  public MSMEClientResource resource(String key, String value) {
    long cPtr = MSMEJNI.MSMEClientConfiguration_resource__SWIG_0(swigCPtr, this, key, value);
    return (cPtr == 0) ? null : new MSMEClientResource(cPtr, true);
  }

  public MSMEClientResource resource(String key) {
    long cPtr = MSMEJNI.MSMEClientConfiguration_resource__SWIG_1(swigCPtr, this, key);
    return (cPtr == 0) ? null : new MSMEClientResource(cPtr, true);
  }

  /**
   * Every call builds a fresh owning wrapper, so two calls that return the same native address
   * would give two owners of it.
   */
  public MSMEClientResource resource() {
    long cPtr = MSMEJNI.MSMEClientConfiguration_resource__SWIG_2(swigCPtr, this);
    return (cPtr == 0) ? null : new MSMEClientResource(cPtr, true);
  }

  /**
   * The enum is flattened to its int with swigValue(); a null purpose throws NullPointerException
   * here, before the native call is made.
   */
  public void setPurpose(MSMEClientPurpose purpose) {
    MSMEJNI.MSMEClientConfiguration_setPurpose(swigCPtr, this, purpose.swigValue());
  }

  /**
   * The native int is turned back into an MSMEClientPurpose constant by that enum's own swigToEnum
   * lookup.
   */
  public MSMEClientPurpose purpose() {
    return MSMEClientPurpose.swigToEnum(MSMEJNI.MSMEClientConfiguration_purpose(swigCPtr, this));
  }

  /**
   * Asks the native side whether a given purpose is supported, independently of the purpose
   * currently stored by setPurpose.
   */
  public boolean supportedPurpose(MSMEClientPurpose purpose) {
    return MSMEJNI.MSMEClientConfiguration_supportedPurpose(swigCPtr, this, purpose.swigValue());
  }

  /**
   * Like setPurpose, a null destination fails in Java at swigValue() before reaching native code.
   */
  public void setLogsDestination(MSMELogsDestination destination) {
    MSMEJNI.MSMEClientConfiguration_setLogsDestination(swigCPtr, this, destination.swigValue());
  }

  public MSMELogsDestination logsDestination() {
    return MSMELogsDestination.swigToEnum(MSMEJNI.MSMEClientConfiguration_logsDestination(swigCPtr, this));
  }

  public void setLogPath(String path) {
    MSMEJNI.MSMEClientConfiguration_setLogPath(swigCPtr, this, path);
  }

  public String logPath() {
    return MSMEJNI.MSMEClientConfiguration_logPath(swigCPtr, this);
  }

  /**
   * The port is handed over as a Java int with no range check on this side; any validation happens
   * natively.
   */
  public void setLocalNetworkPort(int port) {
    MSMEJNI.MSMEClientConfiguration_setLocalNetworkPort(swigCPtr, this, port);
  }

  public int localNetworkPort() {
    return MSMEJNI.MSMEClientConfiguration_localNetworkPort(swigCPtr, this);
  }

  /**
   * The boolean selects one of two separately stored values, so dns(true) and dns(false) read
   * different settings that setDns writes with the matching flag.
   */
  public String dns(boolean isDataNetwork) {
    return MSMEJNI.MSMEClientConfiguration_dns(swigCPtr, this, isDataNetwork);
  }

  public void setDns(String address, boolean isDataNetwork) {
    MSMEJNI.MSMEClientConfiguration_setDns(swigCPtr, this, address, isDataNetwork);
  }

  public String audioProcessingFeatures() {
    return MSMEJNI.MSMEClientConfiguration_audioProcessingFeatures(swigCPtr, this);
  }

  public void setAudioProcessingFeatures(String features) {
    MSMEJNI.MSMEClientConfiguration_setAudioProcessingFeatures(swigCPtr, this, features);
  }

  public String videoProcessingFeatures() {
    return MSMEJNI.MSMEClientConfiguration_videoProcessingFeatures(swigCPtr, this);
  }

  public void setVideoProcessingFeatures(String features) {
    MSMEJNI.MSMEClientConfiguration_setVideoProcessingFeatures(swigCPtr, this, features);
  }

  public String iceSettings() {
    return MSMEJNI.MSMEClientConfiguration_iceSettings(swigCPtr, this);
  }

  public void setIceSettings(String settings) {
    MSMEJNI.MSMEClientConfiguration_setIceSettings(swigCPtr, this, settings);
  }

  /**
   * Read-only here: there is no setter in this class, so its value can only come from the native
   * side, for example from what setIceSettings stored.
   */
  public boolean turnIsEnabled() {
    return MSMEJNI.MSMEClientConfiguration_turnIsEnabled(swigCPtr, this);
  }

  public String deviceBuildProperties() {
    return MSMEJNI.MSMEClientConfiguration_deviceBuildProperties(swigCPtr, this);
  }

  public void setDeviceBuildProperties(String deviceBuildProperties) {
    MSMEJNI.MSMEClientConfiguration_setDeviceBuildProperties(swigCPtr, this, deviceBuildProperties);
  }

  public void setPacketLossThreshold(int packetLossThreshold) {
    MSMEJNI.MSMEClientConfiguration_setPacketLossThreshold(swigCPtr, this, packetLossThreshold);
  }

  public int packetLossThreshold() {
    return MSMEJNI.MSMEClientConfiguration_packetLossThreshold(swigCPtr, this);
  }

  /**
   * The two-argument form calls a different native entry point from the one-argument form below;
   * the Java long is passed through unchanged with no check of its range.
   */
  public void setMediaSecurity(int mediaSecurity, long securePortRangeBegin) {
    MSMEJNI.MSMEClientConfiguration_setMediaSecurity__SWIG_0(swigCPtr, this, mediaSecurity, securePortRangeBegin);
  }

  public void setMediaSecurity(int mediaSecurity) {
    MSMEJNI.MSMEClientConfiguration_setMediaSecurity__SWIG_1(swigCPtr, this, mediaSecurity);
  }

  /**
   * Getter overloads mirror the setters: the argument picks which native entry point answers, and
   * the int result is returned as is.
   */
  public int mediaSecurity(long securePortRangeBegin) {
    return MSMEJNI.MSMEClientConfiguration_mediaSecurity__SWIG_0(swigCPtr, this, securePortRangeBegin);
  }

  public int mediaSecurity() {
    return MSMEJNI.MSMEClientConfiguration_mediaSecurity__SWIG_1(swigCPtr, this);
  }

  public void setSupportMediaSecurityFallbackToInsecure(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportMediaSecurityFallbackToInsecure(swigCPtr, this, value);
  }

  public boolean supportMediaSecurityFallbackToInsecure() {
    return MSMEJNI.MSMEClientConfiguration_supportMediaSecurityFallbackToInsecure(swigCPtr, this);
  }

  /**
   * The cipher is a long while the eMediaSecurityCipherType constants below carry int values, so a
   * constant's swigValue() widens implicitly when passed here; the boolean result comes straight
   * from native code.
   */
  public boolean setMediaSecurityCipher(long cipher) {
    return MSMEJNI.MSMEClientConfiguration_setMediaSecurityCipher(swigCPtr, this, cipher);
  }

  /**
   * Returned as a long; to map it back onto an eMediaSecurityCipherType it has to be narrowed to
   * int before calling swigToEnum.
   */
  public long mediaSecurityCipher() {
    return MSMEJNI.MSMEClientConfiguration_mediaSecurityCipher(swigCPtr, this);
  }

  public void setRingBack(String ringBack) {
    MSMEJNI.MSMEClientConfiguration_setRingBack(swigCPtr, this, ringBack);
  }

  public String ringBack() {
    return MSMEJNI.MSMEClientConfiguration_ringBack(swigCPtr, this);
  }

  public void setHoldTone(String holdTone) {
    MSMEJNI.MSMEClientConfiguration_setHoldTone(swigCPtr, this, holdTone);
  }

  public String holdTone() {
    return MSMEJNI.MSMEClientConfiguration_holdTone(swigCPtr, this);
  }

  public void setStopTone(String stopTone) {
    MSMEJNI.MSMEClientConfiguration_setStopTone(swigCPtr, this, stopTone);
  }

  public String stopTone() {
    return MSMEJNI.MSMEClientConfiguration_stopTone(swigCPtr, this);
  }

  public void setCallWaitingToneURL(String callWaitingToneURL) {
    MSMEJNI.MSMEClientConfiguration_setCallWaitingToneURL(swigCPtr, this, callWaitingToneURL);
  }

  public String callWaitingToneURL() {
    return MSMEJNI.MSMEClientConfiguration_callWaitingToneURL(swigCPtr, this);
  }

  public void setHeldCallGoneToneURL(String heldCallGoneToneURL) {
    MSMEJNI.MSMEClientConfiguration_setHeldCallGoneToneURL(swigCPtr, this, heldCallGoneToneURL);
  }

  public String heldCallGoneToneURL() {
    return MSMEJNI.MSMEClientConfiguration_heldCallGoneToneURL(swigCPtr, this);
  }

  public void setMergedCallGoneToneURL(String mergedCallGoneToneURL) {
    MSMEJNI.MSMEClientConfiguration_setMergedCallGoneToneURL(swigCPtr, this, mergedCallGoneToneURL);
  }

  public String mergedCallGoneToneURL() {
    return MSMEJNI.MSMEClientConfiguration_mergedCallGoneToneURL(swigCPtr, this);
  }

  public void setRtpLossTone(String rtpLossTone) {
    MSMEJNI.MSMEClientConfiguration_setRtpLossTone(swigCPtr, this, rtpLossTone);
  }

  public String rtpLossTone() {
    return MSMEJNI.MSMEClientConfiguration_rtpLossTone(swigCPtr, this);
  }

  public void setCallReconnectingTone(String callReconnectingTone) {
    MSMEJNI.MSMEClientConfiguration_setCallReconnectingTone(swigCPtr, this, callReconnectingTone);
  }

  public String callReconnectingTone() {
    return MSMEJNI.MSMEClientConfiguration_callReconnectingTone(swigCPtr, this);
  }

  public String deviceId() {
    return MSMEJNI.MSMEClientConfiguration_deviceId(swigCPtr, this);
  }

  public void setDeviceId(String deviceId) {
    MSMEJNI.MSMEClientConfiguration_setDeviceId(swigCPtr, this, deviceId);
  }

  public String applicationId() {
    return MSMEJNI.MSMEClientConfiguration_applicationId(swigCPtr, this);
  }

  public void setApplicationId(String applicationId) {
    MSMEJNI.MSMEClientConfiguration_setApplicationId(swigCPtr, this, applicationId);
  }

  public String SSOToken() {
    return MSMEJNI.MSMEClientConfiguration_SSOToken(swigCPtr, this);
  }

  public void setSSOToken(String SSOToken) {
    MSMEJNI.MSMEClientConfiguration_setSSOToken(swigCPtr, this, SSOToken);
  }

  public int getNetworkQualityReportLevel() {
    return MSMEJNI.MSMEClientConfiguration_getNetworkQualityReportLevel(swigCPtr, this);
  }

  public void setNetworkQualityReportLevel(int networkQualityReportLevel) {
    MSMEJNI.MSMEClientConfiguration_setNetworkQualityReportLevel(swigCPtr, this, networkQualityReportLevel);
  }

  public boolean supportAutoRejectIncomingCall() {
    return MSMEJNI.MSMEClientConfiguration_supportAutoRejectIncomingCall(swigCPtr, this);
  }

  public void setSupportAutoRejectIncomingCall(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportAutoRejectIncomingCall(swigCPtr, this, value);
  }

  public boolean supportCallingWithoutRegistration() {
    return MSMEJNI.MSMEClientConfiguration_supportCallingWithoutRegistration(swigCPtr, this);
  }

  public void setSupportCallingWithoutRegistration(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportCallingWithoutRegistration(swigCPtr, this, value);
  }

  public boolean supportAutoRejectIncomingPushCallSinceBusy() {
    return MSMEJNI.MSMEClientConfiguration_supportAutoRejectIncomingPushCallSinceBusy(swigCPtr, this);
  }

  public void setSupportAutoRejectIncomingPushCallSinceBusy(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportAutoRejectIncomingPushCallSinceBusy(swigCPtr, this, value);
  }

  public boolean supportAutoEndCallWhenReceivingMissedCallNotification() {
    return MSMEJNI.MSMEClientConfiguration_supportAutoEndCallWhenReceivingMissedCallNotification(swigCPtr, this);
  }

  public void setSupportAutoEndCallWhenReceivingMissedCallNotification(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportAutoEndCallWhenReceivingMissedCallNotification(swigCPtr, this, value);
  }

  public boolean supportRejectIncomingPushCall() {
    return MSMEJNI.MSMEClientConfiguration_supportRejectIncomingPushCall(swigCPtr, this);
  }

  public void setSupportRejectIncomingPushCall(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportRejectIncomingPushCall(swigCPtr, this, value);
  }

  public boolean supportAcknowledgePushCall() {
    return MSMEJNI.MSMEClientConfiguration_supportAcknowledgePushCall(swigCPtr, this);
  }

  public void setSupportAcknowledgePushCall(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportAcknowledgePushCall(swigCPtr, this, value);
  }

  public boolean supportSessionTimer() {
    return MSMEJNI.MSMEClientConfiguration_supportSessionTimer(swigCPtr, this);
  }

  public void setSupportSessionTimer(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportSessionTimer(swigCPtr, this, value);
  }

  public boolean supportSendDTMFWithSIPInfo() {
    return MSMEJNI.MSMEClientConfiguration_supportSendDTMFWithSIPInfo(swigCPtr, this);
  }

  public void setSupportSendDTMFWithSIPInfo(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportSendDTMFWithSIPInfo(swigCPtr, this, value);
  }

  public boolean targetServerToMSS() {
    return MSMEJNI.MSMEClientConfiguration_targetServerToMSS(swigCPtr, this);
  }

  public void setTargetServerToMSS(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setTargetServerToMSS(swigCPtr, this, value);
  }

  public boolean supportSSOToken() {
    return MSMEJNI.MSMEClientConfiguration_supportSSOToken(swigCPtr, this);
  }

  public void setSupportSSOToken(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportSSOToken(swigCPtr, this, value);
  }

  public boolean supportPlayRingbackToneInEngine() {
    return MSMEJNI.MSMEClientConfiguration_supportPlayRingbackToneInEngine(swigCPtr, this);
  }

  public void setSupportPlayRingbackToneInEngine(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportPlayRingbackToneInEngine(swigCPtr, this, value);
  }

  public boolean supportPlayStopToneInEngine() {
    return MSMEJNI.MSMEClientConfiguration_supportPlayStopToneInEngine(swigCPtr, this);
  }

  public void setSupportPlayStopToneInEngine(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportPlayStopToneInEngine(swigCPtr, this, value);
  }

  public boolean supportVideoCall() {
    return MSMEJNI.MSMEClientConfiguration_supportVideoCall(swigCPtr, this);
  }

  public void setSupportVideoCall(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportVideoCall(swigCPtr, this, value);
  }

  /**
   * The shaping mode is stored per media type; mediaType is flattened with swigValue(), so a null
   * type throws before the native call.
   */
  public void setMediaShapingMode(EMsmeMediaType mediaType, long mode) {
    MSMEJNI.MSMEClientConfiguration_setMediaShapingMode(swigCPtr, this, mediaType.swigValue(), mode);
  }

  public long mediaShapingMode(EMsmeMediaType mediaType) {
    return MSMEJNI.MSMEClientConfiguration_mediaShapingMode(swigCPtr, this, mediaType.swigValue());
  }

  public boolean supportAutoReconfiguration() {
    return MSMEJNI.MSMEClientConfiguration_supportAutoReconfiguration(swigCPtr, this);
  }

  public void setSupportAutoReconfiguration(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportAutoReconfiguration(swigCPtr, this, value);
  }

  /**
   * Returns the native result unchanged; flushPriorityNetworkInterfaces() is the only call in this
   * class that removes entries added here.
   */
  public boolean addPriorityNetworkInterface(String networkInterface) {
    return MSMEJNI.MSMEClientConfiguration_addPriorityNetworkInterface(swigCPtr, this, networkInterface);
  }

  public void flushPriorityNetworkInterfaces() {
    MSMEJNI.MSMEClientConfiguration_flushPriorityNetworkInterfaces(swigCPtr, this);
  }

  public void setSupportCallReconnection(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportCallReconnection(swigCPtr, this, value);
  }

  public boolean supportCallReconnection() {
    return MSMEJNI.MSMEClientConfiguration_supportCallReconnection(swigCPtr, this);
  }

  /**
   * Same round trip as purpose(): the native int is mapped to a constant by
   * MSMECallReconnectionMode's swigToEnum.
   */
  public MSMECallReconnectionMode callReconnectionMode() {
    return MSMECallReconnectionMode.swigToEnum(MSMEJNI.MSMEClientConfiguration_callReconnectionMode(swigCPtr, this));
  }

  public void setCallReconnectionMode(MSMECallReconnectionMode mode) {
    MSMEJNI.MSMEClientConfiguration_setCallReconnectionMode(swigCPtr, this, mode.swigValue());
  }

  public int callReconnectionPacketLossThresholdInMs() {
    return MSMEJNI.MSMEClientConfiguration_callReconnectionPacketLossThresholdInMs(swigCPtr, this);
  }

  public void setCallReconnectionPacketLossThresholdInMs(int callReconnectionPacketLossThresholdInMs) {
    MSMEJNI.MSMEClientConfiguration_setCallReconnectionPacketLossThresholdInMs(swigCPtr, this, callReconnectionPacketLossThresholdInMs);
  }

  public int callReconnectionMaxRetries() {
    return MSMEJNI.MSMEClientConfiguration_callReconnectionMaxRetries(swigCPtr, this);
  }

  public void setCallReconnectionMaxRetries(int maxRetries) {
    MSMEJNI.MSMEClientConfiguration_setCallReconnectionMaxRetries(swigCPtr, this, maxRetries);
  }

  public int callReconnectionTimeoutInSec() {
    return MSMEJNI.MSMEClientConfiguration_callReconnectionTimeoutInSec(swigCPtr, this);
  }

  public void setCallReconnectionTimeoutInSec(int callReconnectionTimeoutInSec) {
    MSMEJNI.MSMEClientConfiguration_setCallReconnectionTimeoutInSec(swigCPtr, this, callReconnectionTimeoutInSec);
  }

  public void setCallReconnectionOnRtpLossThresholdInMs(int rtpLossTime) {
    MSMEJNI.MSMEClientConfiguration_setCallReconnectionOnRtpLossThresholdInMs(swigCPtr, this, rtpLossTime);
  }

  public int callReconnectionOnRtpLossThresholdInMs() {
    return MSMEJNI.MSMEClientConfiguration_callReconnectionOnRtpLossThresholdInMs(swigCPtr, this);
  }

  public void setSupportCallFailover(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportCallFailover(swigCPtr, this, value);
  }

  public boolean supportCallFailover() {
    return MSMEJNI.MSMEClientConfiguration_supportCallFailover(swigCPtr, this);
  }

  public void setCallFailoverTimeoutInMs(int nTimeQuietbeforeDisconnect) {
    MSMEJNI.MSMEClientConfiguration_setCallFailoverTimeoutInMs(swigCPtr, this, nTimeQuietbeforeDisconnect);
  }

  public int callFailoverTimeoutInMs() {
    return MSMEJNI.MSMEClientConfiguration_callFailoverTimeoutInMs(swigCPtr, this);
  }

  public void setSupportCallReconciliation(boolean value) {
    MSMEJNI.MSMEClientConfiguration_setSupportCallReconciliation(swigCPtr, this, value);
  }

  public boolean supportCallReconciliation() {
    return MSMEJNI.MSMEClientConfiguration_supportCallReconciliation(swigCPtr, this);
  }

  public void setCallHeartbeatPeriod(long callHeartbeatPeriod) {
    MSMEJNI.MSMEClientConfiguration_setCallHeartbeatPeriod(swigCPtr, this, callHeartbeatPeriod);
  }

  public long callHeartbeatPeriod() {
    return MSMEJNI.MSMEClientConfiguration_callHeartbeatPeriod(swigCPtr, this);
  }

  public void setMaxCallSessions(long maxCallSessions) {
    MSMEJNI.MSMEClientConfiguration_setMaxCallSessions(swigCPtr, this, maxCallSessions);
  }

  public long maxCallSessions() {
    return MSMEJNI.MSMEClientConfiguration_maxCallSessions(swigCPtr, this);
  }

  public void setMaxMergedCallSessions(long maxMergedCallSessions) {
    MSMEJNI.MSMEClientConfiguration_setMaxMergedCallSessions(swigCPtr, this, maxMergedCallSessions);
  }

  public long maxMergedCallSessions() {
    return MSMEJNI.MSMEClientConfiguration_maxMergedCallSessions(swigCPtr, this);
  }

  public void setMaxCallPerMergedSession(long maxCallPerMergedSession) {
    MSMEJNI.MSMEClientConfiguration_setMaxCallPerMergedSession(swigCPtr, this, maxCallPerMergedSession);
  }

  public long maxCallPerMergedSession() {
    return MSMEJNI.MSMEClientConfiguration_maxCallPerMergedSession(swigCPtr, this);
  }

  /**
   * Log nodes are kept natively; addLogNode, removeLogNode and disableLogNode change that state,
   * and the getters below read it back either as an opaque map handle or as a Java string.
   */
  public void addLogNode(String node, boolean flush) {
    MSMEJNI.MSMEClientConfiguration_addLogNode(swigCPtr, this, node, flush);
  }

  public void removeLogNode(String node) {
    MSMEJNI.MSMEClientConfiguration_removeLogNode(swigCPtr, this, node);
  }

  public void disableLogNode(String node, boolean disable) {
    MSMEJNI.MSMEClientConfiguration_disableLogNode(swigCPtr, this, node, disable);
  }

  /**
   * The native result is wrapped directly with true as the second constructor argument and without
   * the zero check that resource() performs.
   */
  public SWIGTYPE_p_std__mapT_std__string_bool_t getLogNodes() {
    return new SWIGTYPE_p_std__mapT_std__string_bool_t(MSMEJNI.MSMEClientConfiguration_getLogNodes(swigCPtr, this), true);
  }

  public SWIGTYPE_p_std__mapT_std__string_bool_t getDisabledLogNodes() {
    return new SWIGTYPE_p_std__mapT_std__string_bool_t(MSMEJNI.MSMEClientConfiguration_getDisabledLogNodes(swigCPtr, this), true);
  }

  /**
   * Returns the log nodes as a single Java string built by the native side, which spares callers
   * from working with the opaque map type.
   */
  public String getLogNodesAsString() {
    return MSMEJNI.MSMEClientConfiguration_getLogNodesAsString(swigCPtr, this);
  }

  public String getDisabledLogNodesAsString() {
    return MSMEJNI.MSMEClientConfiguration_getDisabledLogNodesAsString(swigCPtr, this);
  }

/**
 * Typesafe-enum class: each constant pairs a name with an int read from native code when the class
 * is initialised, and swigToEnum maps an int back to its constant.
 */
public final static class eMediaSecurityCipherType {
  /**
   * These initialisers call into MSMEJNI, so the native library must already be loaded when this
   * class is first used, or initialisation fails.
   */
  public final static eMediaSecurityCipherType MEDIA_SECURITY_CIPHER_NONE = new eMediaSecurityCipherType("MEDIA_SECURITY_CIPHER_NONE", MSMEJNI.MSMEClientConfiguration_MEDIA_SECURITY_CIPHER_NONE_get());
  public final static eMediaSecurityCipherType MEDIA_SECURITY_CIPHER_AES_128_CM = new eMediaSecurityCipherType("MEDIA_SECURITY_CIPHER_AES_128_CM", MSMEJNI.MSMEClientConfiguration_MEDIA_SECURITY_CIPHER_AES_128_CM_get());
  public final static eMediaSecurityCipherType MEDIA_SECURITY_CIPHER_AES_192_CM = new eMediaSecurityCipherType("MEDIA_SECURITY_CIPHER_AES_192_CM", MSMEJNI.MSMEClientConfiguration_MEDIA_SECURITY_CIPHER_AES_192_CM_get());
  public final static eMediaSecurityCipherType MEDIA_SECURITY_CIPHER_AES_256_CM = new eMediaSecurityCipherType("MEDIA_SECURITY_CIPHER_AES_256_CM", MSMEJNI.MSMEClientConfiguration_MEDIA_SECURITY_CIPHER_AES_256_CM_get());
  public final static eMediaSecurityCipherType MEDIA_SECURITY_CIPHER_ALL = new eMediaSecurityCipherType("MEDIA_SECURITY_CIPHER_ALL", MSMEJNI.MSMEClientConfiguration_MEDIA_SECURITY_CIPHER_ALL_get());

  /**
   * The value sent across JNI; it is whatever the native getter returned for the constant, not its
   * position in swigValues.
   */
  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Lookup is in two steps: a direct index when the value equals its array position, otherwise a
   * linear scan, so values that are not 0..n-1 still resolve.
   */
  public static eMediaSecurityCipherType swigToEnum(int swigValue) {
    // The bounds test comes before the array access, so a negative or too-large value skips the
    // fast path instead of throwing ArrayIndexOutOfBoundsException; for example, with five
    // constants, 5 fails 5 < 5 and falls through to the scan.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    // The scan returns the first constant with a matching value, so if two native getters returned
    // the same int, the one declared earlier wins.
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    // Any value not held by a constant, such as a new native cipher type, ends here as an
    // IllegalArgumentException rather than a null result.
    throw new IllegalArgumentException("No enum " + eMediaSecurityCipherType.class + " with value " + swigValue);
  }

  /**
   * Auto-numbering form: takes swigNext and advances it; the constants above use only the
   * explicit-value form.
   */
  private eMediaSecurityCipherType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * Explicit-value form used by every constant here; it resets swigNext to one past the given
   * value, so a later auto-numbered constant would follow it.
   */
  private eMediaSecurityCipherType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  /**
   * Alias form: copies another constant's value, so both names map to one int and swigToEnum
   * returns whichever appears first.
   */
  private eMediaSecurityCipherType(String swigName, eMediaSecurityCipherType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Must stay below the constant declarations: static initialisers run in textual order, so
   * placing it above them would fill the array with nulls and break swigToEnum.
   */
  private static eMediaSecurityCipherType[] swigValues = { MEDIA_SECURITY_CIPHER_NONE, MEDIA_SECURITY_CIPHER_AES_128_CM, MEDIA_SECURITY_CIPHER_AES_192_CM, MEDIA_SECURITY_CIPHER_AES_256_CM, MEDIA_SECURITY_CIPHER_ALL };
  /**
   * Runs after the constants have been built, so it resets to 0 whatever the constructors left in
   * swigNext; this only matters for auto-numbered constants, which this class does not declare.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

/**
 * Same typesafe-enum pattern as eMediaSecurityCipherType, applied to call-type constants whose
 * ints also come from native getters.
 */
public final static class eCallType {
  /**
   * As above, the first reference to this class calls four native getters, so the JNI library has
   * to be loaded beforehand.
   */
  public final static eCallType OFFNET_CALL = new eCallType("OFFNET_CALL", MSMEJNI.MSMEClientConfiguration_OFFNET_CALL_get());
  public final static eCallType ONNET_CALLS = new eCallType("ONNET_CALLS", MSMEJNI.MSMEClientConfiguration_ONNET_CALLS_get());
  public final static eCallType ELVAVO_IN_CALLS = new eCallType("ELVAVO_IN_CALLS", MSMEJNI.MSMEClientConfiguration_ELVAVO_IN_CALLS_get());
  public final static eCallType ALL_CALLS = new eCallType("ALL_CALLS", MSMEJNI.MSMEClientConfiguration_ALL_CALLS_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * If, say, the native getters returned 0, 1, 2 and 3, every lookup would take the direct-index
   * path; any other numbering falls back to the scan, and an unknown value throws
   * IllegalArgumentException.
   */
  public static eCallType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + eCallType.class + " with value " + swigValue);
  }

  private eCallType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private eCallType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private eCallType(String swigName, eCallType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Array order matches declaration order, which is what lets the fast path in swigToEnum use a
   * value as an index when values run from 0 upward.
   */
  private static eCallType[] swigValues = { OFFNET_CALL, ONNET_CALLS, ELVAVO_IN_CALLS, ALL_CALLS };
  /**
   * Reset to 0 after the constants are built, as in the cipher class; no constant here relies on
   * it because each one passes an explicit value.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

}
