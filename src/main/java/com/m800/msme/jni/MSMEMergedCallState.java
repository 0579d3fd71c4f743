/*
 * Converts merged-call state codes between native code and Java constants. Idle, Merged,
 * Merged_On_Held and Terminating take Unknown+1 to Unknown+4 through swigNext, in declaration
 * order. swigToEnum resolves a native code by position first, then by scanning swigValues.
 */
package com.m800.msme.jni;

/**
 * State of a merged call. Unknown reads its code from native code; the others count up from it.
 */
public final class MSMEMergedCallState {
  public final static MSMEMergedCallState Unknown = new MSMEMergedCallState("Unknown", MSMEJNI.MSMEMergedCallState_Unknown_get());
  public final static MSMEMergedCallState Idle = new MSMEMergedCallState("Idle");
  public final static MSMEMergedCallState Merged = new MSMEMergedCallState("Merged");
  public final static MSMEMergedCallState Merged_On_Held = new MSMEMergedCallState("Merged_On_Held");
  public final static MSMEMergedCallState Terminating = new MSMEMergedCallState("Terminating");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * A code that no constant holds, such as Unknown+5, throws IllegalArgumentException rather than
   * returning null.
   */
  public static MSMEMergedCallState swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMEMergedCallState.class + " with value " + swigValue);
  }

  private MSMEMergedCallState(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MSMEMergedCallState(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSMEMergedCallState(String swigName, MSMEMergedCallState swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static MSMEMergedCallState[] swigValues = { Unknown, Idle, Merged, Merged_On_Held, Terminating };
  /**
   * Static fields initialize top to bottom, so this reset to 0 runs only after all five constants
   * have their codes. The constant declarations must stay above it.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
