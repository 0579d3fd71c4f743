/*
 * Names three call kinds, numbered 0, 1 and 2 in declaration order, and converts those integers
 * back into constants with swigToEnum.
 */
package com.m800.msme.jni;

public final class MSMECallType {
  public final static MSMECallType Onnet = new MSMECallType("Onnet");
  public final static MSMECallType Offnet = new MSMECallType("Offnet");
  public final static MSMECallType Conference = new MSMECallType("Conference");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static MSMECallType swigToEnum(int swigValue) {
    // Values here match array positions. For example, 1 returns Offnet straight from
    // swigValues[1], while -1 or 3 fails the scan and throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMECallType.class + " with value " + swigValue);
  }

  private MSMECallType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MSMECallType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSMECallType(String swigName, MSMECallType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static MSMECallType[] swigValues = { Onnet, Offnet, Conference };
  /**
   * This initializer runs after the constants are built. While they are constructed swigNext still
   * holds its default 0, so the assignment only resets the counter afterwards.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
