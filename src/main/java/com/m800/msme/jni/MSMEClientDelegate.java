/*
 * Links a Java callback object to a native delegate so that client events can be handled in Java.
 * The constructor creates the native object and then connects this Java instance to it. Each
 * callback checks whether the runtime class is exactly the base class. If it is, it calls the
 * plain native method; for a subclass it calls the SwigExplicit variant. The ownership methods
 * decide whether Java delete or finalize frees the native object, and they report the change to
 * native code.
 */
package com.m800.msme.jni;

public class MSMEClientDelegate {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected MSMEClientDelegate(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MSMEClientDelegate obj)
  {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * The pointer is zeroed even when this wrapper does not own it, so later calls pass 0 to native
   * code.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MSMEJNI.delete_MSMEClientDelegate(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Clears ownership first, so delete only zeroes the pointer and never calls
   * delete_MSMEClientDelegate.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * After this call, delete and finalize no longer free the native object. Native code is told
   * ownership is now false.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    MSMEJNI.MSMEClientDelegate_change_ownership(this, swigCPtr, false);
  }

  /**
   * Makes this wrapper responsible for freeing the native object again, and informs native code of
   * the change.
   */
  public void swigTakeOwnership() {
    swigCMemOwn = true;
    MSMEJNI.MSMEClientDelegate_change_ownership(this, swigCPtr, true);
  }

  /**
   * The director_connect call must follow this(...) because it needs swigCPtr and swigCMemOwn to
   * be set already. It passes the current ownership flag, true here.
   */
  public MSMEClientDelegate() {
    this(MSMEJNI.new_MSMEClientDelegate(), true);
    MSMEJNI.MSMEClientDelegate_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public boolean isNeedToRemove() {
    // A subclass instance reaches the SwigExplicit branch when it does not override this method or
    // calls super. A plain base-class instance uses the ordinary native method.
    return (getClass() == MSMEClientDelegate.class) ? MSMEJNI.MSMEClientDelegate_isNeedToRemove(swigCPtr, this) : MSMEJNI.MSMEClientDelegate_isNeedToRemoveSwigExplicitMSMEClientDelegate(swigCPtr, this);
  }

  public String uniqueKey() {
    return (getClass() == MSMEClientDelegate.class) ? MSMEJNI.MSMEClientDelegate_uniqueKey(swigCPtr, this) : MSMEJNI.MSMEClientDelegate_uniqueKeySwigExplicitMSMEClientDelegate(swigCPtr, this);
  }

  public void onClientInitialized(MSMEClientRef clientRef, StringMap MSMEClientData) {
    // Every reference argument is reduced to its native pointer through getCPtr, and a null
    // becomes 0. The same pattern applies to the callbacks below.
    if (getClass() == MSMEClientDelegate.class) MSMEJNI.MSMEClientDelegate_onClientInitialized(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, StringMap.getCPtr(MSMEClientData), MSMEClientData); else MSMEJNI.MSMEClientDelegate_onClientInitializedSwigExplicitMSMEClientDelegate(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, StringMap.getCPtr(MSMEClientData), MSMEClientData);
  }

  public void onClientReady(MSMEClientRef clientRef, StringMap MSMEClientData) {
    if (getClass() == MSMEClientDelegate.class) MSMEJNI.MSMEClientDelegate_onClientReady(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, StringMap.getCPtr(MSMEClientData), MSMEClientData); else MSMEJNI.MSMEClientDelegate_onClientReadySwigExplicitMSMEClientDelegate(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, StringMap.getCPtr(MSMEClientData), MSMEClientData);
  }

  public void onClientNotReady(MSMEClientRef clientRef, int cause, StringMap MSMEClientData) {
    // The integer cause is passed through unchanged. Its meaning is defined in native code.
    if (getClass() == MSMEClientDelegate.class) MSMEJNI.MSMEClientDelegate_onClientNotReady(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, cause, StringMap.getCPtr(MSMEClientData), MSMEClientData); else MSMEJNI.MSMEClientDelegate_onClientNotReadySwigExplicitMSMEClientDelegate(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, cause, StringMap.getCPtr(MSMEClientData), MSMEClientData);
  }

  public void onClientRegistered(MSMEClientRef clientRef, StringMap MSMEClientData) {
    if (getClass() == MSMEClientDelegate.class) MSMEJNI.MSMEClientDelegate_onClientRegistered(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, StringMap.getCPtr(MSMEClientData), MSMEClientData); else MSMEJNI.MSMEClientDelegate_onClientRegisteredSwigExplicitMSMEClientDelegate(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, StringMap.getCPtr(MSMEClientData), MSMEClientData);
  }

  public void onClientUnRegistered(MSMEClientRef clientRef, StringMap MSMEClientData) {
    if (getClass() == MSMEClientDelegate.class) MSMEJNI.MSMEClientDelegate_onClientUnRegistered(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, StringMap.getCPtr(MSMEClientData), MSMEClientData); else MSMEJNI.MSMEClientDelegate_onClientUnRegisteredSwigExplicitMSMEClientDelegate(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, StringMap.getCPtr(MSMEClientData), MSMEClientData);
  }

  public void onClientRegistrationFailed(MSMEClientRef clientRef, StringMap MSMEClientData) {
    if (getClass() == MSMEClientDelegate.class) MSMEJNI.MSMEClientDelegate_onClientRegistrationFailed(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, StringMap.getCPtr(MSMEClientData), MSMEClientData); else MSMEJNI.MSMEClientDelegate_onClientRegistrationFailedSwigExplicitMSMEClientDelegate(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, StringMap.getCPtr(MSMEClientData), MSMEClientData);
  }

  public void onIncomingCall(MSMEClientRef clientRef, MSMECallRef callRef, StringMap MSMECallData) {
    // The call reference and the call data travel as native pointers, each paired with its Java
    // object.
    if (getClass() == MSMEClientDelegate.class) MSMEJNI.MSMEClientDelegate_onIncomingCall(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, MSMECallRef.getCPtr(callRef), callRef, StringMap.getCPtr(MSMECallData), MSMECallData); else MSMEJNI.MSMEClientDelegate_onIncomingCallSwigExplicitMSMEClientDelegate(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, MSMECallRef.getCPtr(callRef), callRef, StringMap.getCPtr(MSMECallData), MSMECallData);
  }

  public void onCallReconcile(MSMEClientRef clientRef, MSMECallRef ongoingCall, MSMECallRef incomingCall, boolean ongoingCallFirst, StringMap MSMECallData) {
    // Both call references are passed, together with ongoingCallFirst, so native code gets the
    // order flag along with the two calls.
    if (getClass() == MSMEClientDelegate.class) MSMEJNI.MSMEClientDelegate_onCallReconcile(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, MSMECallRef.getCPtr(ongoingCall), ongoingCall, MSMECallRef.getCPtr(incomingCall), incomingCall, ongoingCallFirst, StringMap.getCPtr(MSMECallData), MSMECallData); else MSMEJNI.MSMEClientDelegate_onCallReconcileSwigExplicitMSMEClientDelegate(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, MSMECallRef.getCPtr(ongoingCall), ongoingCall, MSMECallRef.getCPtr(incomingCall), incomingCall, ongoingCallFirst, StringMap.getCPtr(MSMECallData), MSMECallData);
  }

  public void onOodResponse(MSMEClientRef clientRef, long sequence, long messageId, short responseStatus, boolean isSucceed) {
    // Only primitives follow the client reference here: sequence, messageId, the short status and
    // the success flag.
    if (getClass() == MSMEClientDelegate.class) MSMEJNI.MSMEClientDelegate_onOodResponse(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, sequence, messageId, responseStatus, isSucceed); else MSMEJNI.MSMEClientDelegate_onOodResponseSwigExplicitMSMEClientDelegate(swigCPtr, this, MSMEClientRef.getCPtr(clientRef), clientRef, sequence, messageId, responseStatus, isSucceed);
  }

}
