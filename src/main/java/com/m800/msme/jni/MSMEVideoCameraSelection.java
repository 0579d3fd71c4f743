/*
 * A typesafe enumeration of camera choices backed by integer values. Each constant takes its value
 * from a shared counter, and swigToEnum maps an integer back to its constant.
 */
package com.m800.msme.jni;

public final class MSMEVideoCameraSelection {
  public final static MSMEVideoCameraSelection eMSME_VC_BACK =
    new MSMEVideoCameraSelection("eMSME_VC_BACK");
  public final static MSMEVideoCameraSelection eMSME_VC_FRONT =
    new MSMEVideoCameraSelection("eMSME_VC_FRONT");
  public final static MSMEVideoCameraSelection eMSME_VC_UNSPECIFIED =
    new MSMEVideoCameraSelection("eMSME_VC_UNSPECIFIED");
  
  public final int swigValue() {
    return swigValue;
  }
  
  public String toString() {
    return swigName;
  }
  
  /**
   * Tries direct indexing first, which works when values equal array positions (BACK=0, FRONT=1,
   * UNSPECIFIED=2), then falls back to a linear scan; values that match nothing throw.
   */
  public static MSMEVideoCameraSelection swigToEnum(int swigValue) {
    if(swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for(int i = 0; i < swigValues.length; i++)
      if(swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMEVideoCameraSelection.class + " with value " + swigValue);
  }
  
  private MSMEVideoCameraSelection(String swigName) {
    this.swigName = swigName;
    // The constants are built before swigNext's own initializer runs, so they count up from the
    // field's default of 0; the later = 0 then resets the counter.
    this.swigValue = swigNext++;
  }
  
  private MSMEVideoCameraSelection(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    // Later constants continue counting from this explicit value plus one.
    swigNext = swigValue+1;
  }
  
  private MSMEVideoCameraSelection(String swigName, MSMEVideoCameraSelection swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }
  
  private final int swigValue;
  private final String swigName;
  /**
   * The order here must match the declared values so that direct indexing in swigToEnum finds
   * them.
   */
  private static MSMEVideoCameraSelection[] swigValues = { eMSME_VC_BACK, eMSME_VC_FRONT, eMSME_VC_UNSPECIFIED };
  private static int swigNext = 0;
  
}
