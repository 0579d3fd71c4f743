/*
 * Defines the two call directions as fixed instances whose integer codes are read from the native
 * library when the class initializes, and maps codes back to instances with swigToEnum.
 */
package com.m800.msme.jni;

public final class MSMECallDirection {
  public final static MSMECallDirection Incoming = new MSMECallDirection("Incoming", MSMEJNI.MSMECallDirection_Incoming_get());
  public final static MSMECallDirection Outgoing = new MSMECallDirection("Outgoing", MSMEJNI.MSMECallDirection_Outgoing_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static MSMECallDirection swigToEnum(int swigValue) {
    // The fast path works only when a code equals its array index; otherwise a linear scan runs,
    // and an unknown code ends in IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMECallDirection.class + " with value " + swigValue);
  }

  private MSMECallDirection(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MSMECallDirection(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSMECallDirection(String swigName, MSMECallDirection swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Must stay below the constants, because static fields initialize in textual order; placing it
   * earlier would fill the array with nulls.
   */
  private static MSMECallDirection[] swigValues = { Incoming, Outgoing };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
