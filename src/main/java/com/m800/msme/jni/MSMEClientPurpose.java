/*
 * Defines a fixed set of client purpose constants, each pairing a name with an int code for
 * crossing the native boundary. swigValue() gives the code to pass down, and swigToEnum maps a
 * returned code back to the same shared instance.
 */
package com.m800.msme.jni;

public final class MSMEClientPurpose {
  public final static MSMEClientPurpose Normal = new MSMEClientPurpose("Normal");
  public final static MSMEClientPurpose ProcessPush = new MSMEClientPurpose("ProcessPush");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static MSMEClientPurpose swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMEClientPurpose.class + " with value " + swigValue);
  }

  private MSMEClientPurpose(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MSMEClientPurpose(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSMEClientPurpose(String swigName, MSMEClientPurpose swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  /**
   * Declared after the constants so it captures them once they are built. Normal sits at index 0
   * and ProcessPush at index 1, matching their codes, so swigToEnum takes its fast path for both.
   */
  private static MSMEClientPurpose[] swigValues = { Normal, ProcessPush };
  private static int swigNext = 0;
}
