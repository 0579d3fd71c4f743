/*
 * Converts the codes of events on one call within a merged call between native code and Java
 * constants. Exited, Hold and Unhold take Added+1, +2 and +3 in declaration order, so reordering
 * them changes their codes. toString gives a constant's name, and swigValue gives the code to pass
 * to native code.
 */
package com.m800.msme.jni;

/**
 * Events of one call inside a merged call. Added reads its code from native code; the others count up from it.
 */
public final class MSMEMergedSingleCallEventType {
  public final static MSMEMergedSingleCallEventType Added = new MSMEMergedSingleCallEventType("Added", MSMEJNI.MSMEMergedSingleCallEventType_Added_get());
  public final static MSMEMergedSingleCallEventType Exited = new MSMEMergedSingleCallEventType("Exited");
  public final static MSMEMergedSingleCallEventType Hold = new MSMEMergedSingleCallEventType("Hold");
  public final static MSMEMergedSingleCallEventType Unhold = new MSMEMergedSingleCallEventType("Unhold");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static MSMEMergedSingleCallEventType swigToEnum(int swigValue) {
    // The index shortcut applies only while codes equal their positions in swigValues, which holds
    // when Added's code is 0. Otherwise the linear scan does the lookup.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMEMergedSingleCallEventType.class + " with value " + swigValue);
  }

  private MSMEMergedSingleCallEventType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * Besides storing the code, this seeds swigNext, so the next declared constant gets this code
   * plus one.
   */
  private MSMEMergedSingleCallEventType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSMEMergedSingleCallEventType(String swigName, MSMEMergedSingleCallEventType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static MSMEMergedSingleCallEventType[] swigValues = { Added, Exited, Hold, Unhold };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
