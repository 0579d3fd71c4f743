/*
 * Mirrors a native enumeration of video rotations whose int values are not counted here but read
 * from MSMEJNI while the class initializes, so loading this class first calls into MSMEJNI.
 * swigToEnum maps such a value back to its constant and toString returns its name.
 */
package com.m800.msme.jni;

public final class EMsmeVideoRotation {
  public final static EMsmeVideoRotation eRotation_0 = new EMsmeVideoRotation("eRotation_0", MSMEJNI.eRotation_0_get());
  public final static EMsmeVideoRotation eRotation_90 = new EMsmeVideoRotation("eRotation_90", MSMEJNI.eRotation_90_get());
  public final static EMsmeVideoRotation eRotaion_180 = new EMsmeVideoRotation("eRotaion_180", MSMEJNI.eRotaion_180_get());
  public final static EMsmeVideoRotation eRotation_270 = new EMsmeVideoRotation("eRotation_270", MSMEJNI.eRotation_270_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * The direct check succeeds only when a constant's value equals its table index. Otherwise the
   * loop compares every entry, so any of the four values still resolves, and an unknown one throws
   * IllegalArgumentException.
   */
  public static EMsmeVideoRotation swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + EMsmeVideoRotation.class + " with value " + swigValue);
  }

  private EMsmeVideoRotation(String swigName) {
    this.swigName = swigName;
    swigValue = swigNext++;
  }

  /**
   * Keeps the value passed in rather than counting, and moves swigNext just past it.
   */
  private EMsmeVideoRotation(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private EMsmeVideoRotation(String swigName, EMsmeVideoRotation swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static EMsmeVideoRotation[] swigValues = { eRotation_0, eRotation_90, eRotaion_180, eRotation_270 };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
