/*
 * Mirrors a native enumeration of video scaling modes (inside edge, outside edge and automatic
 * edge), numbered 0 to 2 in declaration order. swigToEnum does int-to-constant lookup and toString
 * gives the name.
 */
package com.m800.msme.jni;

public final class EVideoScalingMode {
  public final static EVideoScalingMode eVSM_INSIDE_EDGE = new EVideoScalingMode("eVSM_INSIDE_EDGE");
  public final static EVideoScalingMode eVSM_OUTSIDE_EDGE = new EVideoScalingMode("eVSM_OUTSIDE_EDGE");
  public final static EVideoScalingMode eVSM_AUTOMATIC_EDGE = new EVideoScalingMode("eVSM_AUTOMATIC_EDGE");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * For example, 2 returns eVSM_AUTOMATIC_EDGE through the indexed check, while a negative value
   * skips that check, scans without a match and throws IllegalArgumentException.
   */
  public static EVideoScalingMode swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + EVideoScalingMode.class + " with value " + swigValue);
  }

  private EVideoScalingMode(String swigName) {
    this.swigName = swigName;
    swigValue = swigNext++;
  }

  /**
   * Pins a constant to an explicit value and moves swigNext past it, so a later one-argument
   * constant would continue counting from there.
   */
  private EVideoScalingMode(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private EVideoScalingMode(String swigName, EVideoScalingMode swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static EVideoScalingMode[] swigValues = { eVSM_INSIDE_EDGE, eVSM_OUTSIDE_EDGE, eVSM_AUTOMATIC_EDGE };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
