/*
 * Converts merged-call event codes between native code and named Java constants. The constants are
 * built in declaration order while the class initializes: Started stores its native code plus one
 * in swigNext, and each later constructor takes swigNext and advances it. Ended, SwapIn and
 * SwapOut therefore get Started+1, +2 and +3.
 */
package com.m800.msme.jni;

/**
 * Events of a merged call as a whole. Started reads its code from native code; the others count up from it.
 */
public final class MSMEMergedCallEventType {
  public final static MSMEMergedCallEventType Started = new MSMEMergedCallEventType("Started", MSMEJNI.MSMEMergedCallEventType_Started_get());
  public final static MSMEMergedCallEventType Ended = new MSMEMergedCallEventType("Ended");
  public final static MSMEMergedCallEventType SwapIn = new MSMEMergedCallEventType("SwapIn");
  public final static MSMEMergedCallEventType SwapOut = new MSMEMergedCallEventType("SwapOut");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * For example, if Started's native code were 0, code 2 passes the index check and returns SwapIn
   * directly. If it were 5, code 7 fails that check and the scan finds SwapIn. A code that no
   * constant holds throws.
   */
  public static MSMEMergedCallEventType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMEMergedCallEventType.class + " with value " + swigValue);
  }

  private MSMEMergedCallEventType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MSMEMergedCallEventType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSMEMergedCallEventType(String swigName, MSMEMergedCallEventType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static MSMEMergedCallEventType[] swigValues = { Started, Ended, SwapIn, SwapOut };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
