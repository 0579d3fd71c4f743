/*
 * Starts native connectivity probes: an RTP connectivity check and a bandwidth check. Both are
 * static, and both send their results to a caller-supplied MSMEConnectivityFeedback. The
 * instance-side code only manages the lifetime of the native pointer.
 */
package com.m800.msme.jni;

public class MSMEConnectivity {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected MSMEConnectivity(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MSMEConnectivity obj) {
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
        MSMEJNI.delete_MSMEConnectivity(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The feedback object is passed both as its native pointer and as the Java reference, which
   * keeps it reachable for the duration of the call. A null feedback passes pointer 0.
   */
  public static void checkRTPConnectivity(String targetIP, String localIP, int localPort, long receivedWithoutLoss, long lossPeriod, long loss, MSMEConnectivityFeedback to) {
    MSMEJNI.MSMEConnectivity_checkRTPConnectivity(targetIP, localIP, localPort, receivedWithoutLoss, lossPeriod, loss, MSMEConnectivityFeedback.getCPtr(to), to);
  }

  public static void checkBandwidth(String targetIP, String localIP, int localPort, int eventRate, int totalLoss, int totalLast, int events, MSMEConnectivityFeedback to) {
    MSMEJNI.MSMEConnectivity_checkBandwidth(targetIP, localIP, localPort, eventRate, totalLoss, totalLast, events, MSMEConnectivityFeedback.getCPtr(to), to);
  }

}
