/*
 * Controls a merged call made of several call sessions identified by string ids. add and remove
 * change its membership, hangup, hold and unhold act on it, and delegates registered with
 * addDelegate are passed to the native side. State and the start, talking and end times are read
 * from native code on each call, with times as int seconds since 1970.
 */
package com.m800.msme.jni;

public class MSMEMergedCall {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected MSMEMergedCall(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MSMEMergedCall obj) {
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
        MSMEJNI.delete_MSMEMergedCall(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long id() {
    return MSMEJNI.MSMEMergedCall_id(swigCPtr, this);
  }

  public MSMEMergedCallState state() {
    // The native int is mapped through swigToEnum, which throws IllegalArgumentException if the
    // code matches no MSMEMergedCallState constant.
    return MSMEMergedCallState.swigToEnum(MSMEJNI.MSMEMergedCall_state(swigCPtr, this));
  }

  public int startTimeInSecSince1970() {
    return MSMEJNI.MSMEMergedCall_startTimeInSecSince1970(swigCPtr, this);
  }

  public int startTalkingTimeInSecSince1970() {
    return MSMEJNI.MSMEMergedCall_startTalkingTimeInSecSince1970(swigCPtr, this);
  }

  public int endTimeInSecSince1970() {
    return MSMEJNI.MSMEMergedCall_endTimeInSecSince1970(swigCPtr, this);
  }

  public boolean addDelegate(MSMEMergedCallDelegate delegate) {
    return MSMEJNI.MSMEMergedCall_addDelegate(swigCPtr, this, MSMEMergedCallDelegate.getCPtr(delegate), delegate);
  }

  public boolean removeDelegate(MSMEMergedCallDelegate delegate) {
    return MSMEJNI.MSMEMergedCall_removeDelegate(swigCPtr, this, MSMEMergedCallDelegate.getCPtr(delegate), delegate);
  }

  public boolean add(String callId) {
    return MSMEJNI.MSMEMergedCall_add(swigCPtr, this, callId);
  }

  public boolean remove(String callId) {
    return MSMEJNI.MSMEMergedCall_remove(swigCPtr, this, callId);
  }

  /**
   * Each of the three hangup overloads reaches its own native entry point; this one adds the
   * terminateOnly flag to the single-call form.
   */
  public void hangup(String callId, boolean terminateOnly) {
    MSMEJNI.MSMEMergedCall_hangup__SWIG_0(swigCPtr, this, callId, terminateOnly);
  }

  public void hangup(String callId) {
    MSMEJNI.MSMEMergedCall_hangup__SWIG_1(swigCPtr, this, callId);
  }

  public void hangup() {
    MSMEJNI.MSMEMergedCall_hangup__SWIG_2(swigCPtr, this);
  }

  public void hold() {
    MSMEJNI.MSMEMergedCall_hold(swigCPtr, this);
  }

  public void unhold() {
    MSMEJNI.MSMEMergedCall_unhold(swigCPtr, this);
  }

  public boolean isOnHold() {
    return MSMEJNI.MSMEMergedCall_isOnHold(swigCPtr, this);
  }

  public StringList getCalls() {
    // The returned StringList wrapper owns its native pointer and frees it on delete or
    // finalization.
    return new StringList(MSMEJNI.MSMEMergedCall_getCalls(swigCPtr, this), true);
  }

}
