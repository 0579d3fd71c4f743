/*
 * A typesafe enumeration of shaping features with integer values taken from a shared counter in
 * declaration order. swigToEnum turns an integer back into its constant.
 */
package com.m800.msme.jni;

public final class MsmeShapingFeatures {
  public final static MsmeShapingFeatures Header = new MsmeShapingFeatures("Header");
  public final static MsmeShapingFeatures Padding = new MsmeShapingFeatures("Padding");
  public final static MsmeShapingFeatures last = new MsmeShapingFeatures("last");
  
  public final int swigValue() {
    return swigValue;
  }
  
  public String toString() {
    return swigName;
  }
  
  /**
   * Header=0, Padding=1 and last=2 match their array positions, so the first check returns them
   * directly; other values go through the scan and then throw.
   */
  public static MsmeShapingFeatures swigToEnum(int swigValue) {
    if(swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for(int i = 0; i < swigValues.length; i++)
      if(swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MsmeShapingFeatures.class + " with value " + swigValue);
  }
  
  private MsmeShapingFeatures(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }
  
  private MsmeShapingFeatures(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    // Resets the counter so that following constants number on from this value.
    swigNext = swigValue+1;
  }
  
  private MsmeShapingFeatures(String swigName, MsmeShapingFeatures swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }
  
  private final int swigValue;
  private final String swigName;
  /**
   * Must list the constants in value order for the direct lookup in swigToEnum.
   */
  private static MsmeShapingFeatures[] swigValues = { Header, Padding, last };
  private static int swigNext = 0;
  
}
