/*
 * Mirrors a native enumeration naming the two video render surfaces, local camera capture as 0 and
 * peer video feed as 1. swigToEnum converts an int back to its constant and toString returns the
 * name.
 */
package com.m800.msme.jni;

public final class EMsmeVideoRenderSurface {
  public final static EMsmeVideoRenderSurface eMSME_VRS_LOCAL_CAMERA_CAPTURE = new EMsmeVideoRenderSurface("eMSME_VRS_LOCAL_CAMERA_CAPTURE");
  public final static EMsmeVideoRenderSurface eMSME_VRS_PEER_VIDEO_FEED = new EMsmeVideoRenderSurface("eMSME_VRS_PEER_VIDEO_FEED");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * 0 or 1 return from the direct table check; any other int runs the scan, finds nothing and
   * throws IllegalArgumentException.
   */
  public static EMsmeVideoRenderSurface swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + EMsmeVideoRenderSurface.class + " with value " + swigValue);
  }

  /**
   * Takes the next number from swigNext and advances it, so a constant added after
   * eMSME_VRS_PEER_VIDEO_FEED would become 2.
   */
  private EMsmeVideoRenderSurface(String swigName) {
    this.swigName = swigName;
    swigValue = swigNext++;
  }

  private EMsmeVideoRenderSurface(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private EMsmeVideoRenderSurface(String swigName, EMsmeVideoRenderSurface swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static EMsmeVideoRenderSurface[] swigValues = { eMSME_VRS_LOCAL_CAMERA_CAPTURE, eMSME_VRS_PEER_VIDEO_FEED };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
