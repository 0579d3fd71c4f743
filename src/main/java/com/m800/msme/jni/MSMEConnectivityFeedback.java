/*
 * Bridges a native feedback callback to Java. The public constructor creates the native object and
 * connects it to this instance, so a subclass that overrides feedback can receive connectivity
 * results. swigReleaseOwnership and swigTakeOwnership move ownership of the native object, which
 * decides whether delete frees it.
 */
package com.m800.msme.jni;

public class MSMEConnectivityFeedback {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected MSMEConnectivityFeedback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MSMEConnectivityFeedback obj) {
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
        MSMEJNI.delete_MSMEConnectivityFeedback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Ownership is dropped first so that the delete below only zeroes the pointer and leaves the
   * native object alive.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    MSMEJNI.MSMEConnectivityFeedback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    MSMEJNI.MSMEConnectivityFeedback_change_ownership(this, swigCPtr, true);
  }

  public MSMEConnectivityFeedback() {
    this(MSMEJNI.new_MSMEConnectivityFeedback(), true);
    MSMEJNI.MSMEConnectivityFeedback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void feedback(boolean success, double avgDelayMS, double avgJitterMS, int receivedPackets, int packetNumber, int lostNumber, String remark) {
    // An exact instance goes through native dispatch. A subclass reaching this method, for example
    // through super.feedback, takes the explicit base entry instead, so the call does not bounce
    // back into its own override.
    if (getClass() == MSMEConnectivityFeedback.class) MSMEJNI.MSMEConnectivityFeedback_feedback(swigCPtr, this, success, avgDelayMS, avgJitterMS, receivedPackets, packetNumber, lostNumber, remark); else MSMEJNI.MSMEConnectivityFeedback_feedbackSwigExplicitMSMEConnectivityFeedback(swigCPtr, this, success, avgDelayMS, avgJitterMS, receivedPackets, packetNumber, lostNumber, remark);
  }

}
