/*
 * Gives Java code a handle on a native client. The static factory createClient returns an owning
 * wrapper, or null when native code yields no pointer. Each instance method passes swigCPtr and
 * this to the matching MSMEJNI native method. Native pointers that come back are wrapped in new
 * owning Java objects, and native integers are turned into enum constants. Configuration,
 * delegates, the feature object and notification maps are passed down as their native pointers,
 * with the Java object alongside.
 */
package com.m800.msme.jni;

public class MSMEClient {
  /**
   * Zero means no native client: either none was given or delete has already run.
   */
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected MSMEClient(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MSMEClient obj)
  {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clears ownership before the native delete and zeroes the pointer, so repeated calls and the
   * later finalize call are harmless.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MSMEJNI.delete_MSMEClient(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static MSMEClient createClient() {
    long cPtr = MSMEJNI.MSMEClient_createClient();
    return (cPtr == 0) ? null : new MSMEClient(cPtr, true);
  }

  public void start(MSMEClientConfiguration configuration) {
    // getCPtr turns a null configuration into pointer 0.
    MSMEJNI.MSMEClient_start__SWIG_0(swigCPtr, this, MSMEClientConfiguration.getCPtr(configuration), configuration);
  }

  public void start() {
    MSMEJNI.MSMEClient_start__SWIG_1(swigCPtr, this);
  }

  public void stop(boolean unregister) {
    MSMEJNI.MSMEClient_stop__SWIG_0(swigCPtr, this, unregister);
  }

  public void stop() {
    MSMEJNI.MSMEClient_stop__SWIG_1(swigCPtr, this);
  }

  public String version() {
    return MSMEJNI.MSMEClient_version(swigCPtr, this);
  }

  public void connect() {
    MSMEJNI.MSMEClient_connect(swigCPtr, this);
  }

  /**
   * Each call builds a separate owning wrapper, which frees its own native pointer when deleted or
   * finalized.
   */
  public MSMEClientConfiguration configuration() {
    long cPtr = MSMEJNI.MSMEClient_configuration(swigCPtr, this);
    return (cPtr == 0) ? null : new MSMEClientConfiguration(cPtr, true);
  }

  public MSMEClientState clientState() {
    return MSMEClientState.swigToEnum(MSMEJNI.MSMEClient_clientState(swigCPtr, this));
  }

  public void addClientDelegate(MSMEClientDelegate delegate) {
    // The delegate travels both as its native pointer and as the Java object itself. Removal uses
    // the same pair.
    MSMEJNI.MSMEClient_addClientDelegate(swigCPtr, this, MSMEClientDelegate.getCPtr(delegate), delegate);
  }

  public void removeClientDelegate(MSMEClientDelegate delegate) {
    MSMEJNI.MSMEClient_removeClientDelegate(swigCPtr, this, MSMEClientDelegate.getCPtr(delegate), delegate);
  }

  public void setClientFeature(MSMEClientFeature feature) {
    MSMEJNI.MSMEClient_setClientFeature(swigCPtr, this, MSMEClientFeature.getCPtr(feature), feature);
  }

  public long SendOod(String messageData, long targetUserIdLong) {
    return MSMEJNI.MSMEClient_SendOod(swigCPtr, this, messageData, targetUserIdLong);
  }

  /**
   * The four createCall overloads use separate native entry points, SWIG_0 to SWIG_3, chosen by
   * whether unique and errorCode are supplied. Each overload returns null when native code yields
   * 0.
   */
  public MSMECall createCall(String targetUserId, String callId, String channelId, StringMap remoteNotification, String extraCallInfo, boolean unique) {
    long cPtr = MSMEJNI.MSMEClient_createCall__SWIG_0(swigCPtr, this, targetUserId, callId, channelId, StringMap.getCPtr(remoteNotification), remoteNotification, extraCallInfo, unique);
    return (cPtr == 0) ? null : new MSMECall(cPtr, true);
  }

  public MSMECall createCall(String targetUserId, String callId, String channelId, StringMap remoteNotification, String extraCallInfo) {
    long cPtr = MSMEJNI.MSMEClient_createCall__SWIG_1(swigCPtr, this, targetUserId, callId, channelId, StringMap.getCPtr(remoteNotification), remoteNotification, extraCallInfo);
    return (cPtr == 0) ? null : new MSMECall(cPtr, true);
  }

  public MSMECall createCall(String targetUserId, String callId, String channelId, StringMap remoteNotification, String extraCallInfo, boolean unique, SWIGTYPE_p_int errorCode) {
    // Only the native address of errorCode is passed, taken through SWIGTYPE_p_int.getCPtr, not a
    // Java value.
    long cPtr = MSMEJNI.MSMEClient_createCall__SWIG_2(swigCPtr, this, targetUserId, callId, channelId, StringMap.getCPtr(remoteNotification), remoteNotification, extraCallInfo, unique, SWIGTYPE_p_int.getCPtr(errorCode));
    return (cPtr == 0) ? null : new MSMECall(cPtr, true);
  }

  public MSMECall createCall(String targetUserId, String callId, String channelId, StringMap remoteNotification, String extraCallInfo, SWIGTYPE_p_int errorCode) {
    long cPtr = MSMEJNI.MSMEClient_createCall__SWIG_3(swigCPtr, this, targetUserId, callId, channelId, StringMap.getCPtr(remoteNotification), remoteNotification, extraCallInfo, SWIGTYPE_p_int.getCPtr(errorCode));
    return (cPtr == 0) ? null : new MSMECall(cPtr, true);
  }

  public MSMECall getCall(String callId) {
    long cPtr = MSMEJNI.MSMEClient_getCall(swigCPtr, this, callId);
    return (cPtr == 0) ? null : new MSMECall(cPtr, true);
  }

  public MSMEMergedCall getMergedCall() {
    // The overload with no arguments and the one taking a numeric id use different native entry
    // points. Both return null on a zero pointer.
    long cPtr = MSMEJNI.MSMEClient_getMergedCall__SWIG_0(swigCPtr, this);
    return (cPtr == 0) ? null : new MSMEMergedCall(cPtr, true);
  }

  public MSMEMergedCall getMergedCall(long mergedCallId) {
    long cPtr = MSMEJNI.MSMEClient_getMergedCall__SWIG_1(swigCPtr, this, mergedCallId);
    return (cPtr == 0) ? null : new MSMEMergedCall(cPtr, true);
  }

  public StringList getCurrentCalls() {
    // Unlike the other getters, this one has no zero check, so it always wraps the result in an
    // owning StringList.
    return new StringList(MSMEJNI.MSMEClient_getCurrentCalls(swigCPtr, this), true);
  }

  public boolean SwapToThisCall(String callId) {
    return MSMEJNI.MSMEClient_SwapToThisCall__SWIG_0(swigCPtr, this, callId);
  }

  /**
   * Takes a numeric call id instead of the string form, through its own native entry point.
   */
  public boolean SwapToThisCall(long callId) {
    return MSMEJNI.MSMEClient_SwapToThisCall__SWIG_1(swigCPtr, this, callId);
  }

  public MSMECall catchRemoteNotification(StringMap remoteNotification) {
    // Returns null when native code yields no call for the notification.
    long cPtr = MSMEJNI.MSMEClient_catchRemoteNotification(swigCPtr, this, StringMap.getCPtr(remoteNotification), remoteNotification);
    return (cPtr == 0) ? null : new MSMECall(cPtr, true);
  }

  public void rejectCallSinceBusyWithRemoteNotification(StringMap remoteNotification) {
    MSMEJNI.MSMEClient_rejectCallSinceBusyWithRemoteNotification(swigCPtr, this, StringMap.getCPtr(remoteNotification), remoteNotification);
  }

  public int getNumOfCalls() {
    return MSMEJNI.MSMEClient_getNumOfCalls(swigCPtr, this);
  }

  public int getNumOfActiveCallsExcept(String callId) {
    return MSMEJNI.MSMEClient_getNumOfActiveCallsExcept(swigCPtr, this, callId);
  }

  public boolean hasCallActiveExcept(String callId) {
    return MSMEJNI.MSMEClient_hasCallActiveExcept(swigCPtr, this, callId);
  }

  public void selectVideoCamera(MSMEVideoCameraSelection selection) {
    // Calls selection.swigValue() before the native call, so a null selection throws
    // NullPointerException in Java.
    MSMEJNI.MSMEClient_selectVideoCamera(swigCPtr, this, selection.swigValue());
  }

  public MSMEVideoCameraSelection getSelectedVideoCamera() {
    return MSMEVideoCameraSelection.swigToEnum(MSMEJNI.MSMEClient_getSelectedVideoCamera(swigCPtr, this));
  }

  public void setVideoCallProfile(EMSMEVideoCallProfile videoCallProfile) {
    // A null profile likewise fails with NullPointerException before reaching native code.
    MSMEJNI.MSMEClient_setVideoCallProfile(swigCPtr, this, videoCallProfile.swigValue());
  }

  public String getMediaEngineName() {
    return MSMEJNI.MSMEClient_getMediaEngineName(swigCPtr, this);
  }

  public void notifyNetworkChange() {
    MSMEJNI.MSMEClient_notifyNetworkChange(swigCPtr, this);
  }

  public void lifecycleUpdate() {
    MSMEJNI.MSMEClient_lifecycleUpdate(swigCPtr, this);
  }

}
