/*
 * Lets Java receive merged-call events: subclasses override onMergedCallEvent and onCallEvent, and
 * the native side can query isNeedToRemove and uniqueKey. The public constructor creates the
 * native object and connects it to this instance, after which the delegate can be registered with
 * MSMEMergedCall.addDelegate. Each overridable method picks one of two native entry points by
 * checking whether the runtime class is exactly this one.
 */
package com.m800.msme.jni;

public class MSMEMergedCallDelegate {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected MSMEMergedCallDelegate(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MSMEMergedCallDelegate obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MSMEJNI.delete_MSMEMergedCallDelegate(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * Only the flag and the native side change. The pointer stays set, so later calls still work,
   * but delete no longer frees the object.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    MSMEJNI.MSMEMergedCallDelegate_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    MSMEJNI.MSMEMergedCallDelegate_change_ownership(this, swigCPtr, true);
  }

  public MSMEMergedCallDelegate() {
    this(MSMEJNI.new_MSMEMergedCallDelegate(), true);
    MSMEJNI.MSMEMergedCallDelegate_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public boolean isNeedToRemove() {
    // The exact class uses native dispatch. A subclass falling back to this base code, such as
    // through super, uses the explicit base entry so it does not re-enter its own override.
    return (getClass() == MSMEMergedCallDelegate.class) ? MSMEJNI.MSMEMergedCallDelegate_isNeedToRemove(swigCPtr, this) : MSMEJNI.MSMEMergedCallDelegate_isNeedToRemoveSwigExplicitMSMEMergedCallDelegate(swigCPtr, this);
  }

  public String uniqueKey() {
    return (getClass() == MSMEMergedCallDelegate.class) ? MSMEJNI.MSMEMergedCallDelegate_uniqueKey(swigCPtr, this) : MSMEJNI.MSMEMergedCallDelegate_uniqueKeySwigExplicitMSMEMergedCallDelegate(swigCPtr, this);
  }

  public void onMergedCallEvent(MSMEMergedCallRef mergedCall, MSMEMergedCallEventType type, long error) {
    // The event type crosses as its int code, so a null type throws NullPointerException here. A
    // null mergedCall passes pointer 0.
    if (getClass() == MSMEMergedCallDelegate.class) MSMEJNI.MSMEMergedCallDelegate_onMergedCallEvent(swigCPtr, this, MSMEMergedCallRef.getCPtr(mergedCall), mergedCall, type.swigValue(), error); else MSMEJNI.MSMEMergedCallDelegate_onMergedCallEventSwigExplicitMSMEMergedCallDelegate(swigCPtr, this, MSMEMergedCallRef.getCPtr(mergedCall), mergedCall, type.swigValue(), error);
  }

  public void onCallEvent(MSMEMergedCallRef mergedCall, MSMEMergedSingleCallEventType type, MSMECallRef call, long error) {
    if (getClass() == MSMEMergedCallDelegate.class) MSMEJNI.MSMEMergedCallDelegate_onCallEvent(swigCPtr, this, MSMEMergedCallRef.getCPtr(mergedCall), mergedCall, type.swigValue(), MSMECallRef.getCPtr(call), call, error); else MSMEJNI.MSMEMergedCallDelegate_onCallEventSwigExplicitMSMEMergedCallDelegate(swigCPtr, this, MSMEMergedCallRef.getCPtr(mergedCall), mergedCall, type.swigValue(), MSMECallRef.getCPtr(call), call, error);
  }

}
