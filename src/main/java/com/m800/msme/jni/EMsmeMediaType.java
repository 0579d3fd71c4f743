/*
 * Mirrors a native enumeration of media kinds (audio, video and a last entry) as Java constants
 * numbered 0, 1 and 2 by declaration order, convertible back from an int with swigToEnum and
 * printed by name.
 */
package com.m800.msme.jni;

public final class EMsmeMediaType {
  public final static EMsmeMediaType eMSME_MEDIA_AUDIO = new EMsmeMediaType("eMSME_MEDIA_AUDIO");
  public final static EMsmeMediaType eMSME_MEDIA_VIDEO = new EMsmeMediaType("eMSME_MEDIA_VIDEO");
  public final static EMsmeMediaType eMSME_MEDIA_LAST = new EMsmeMediaType("eMSME_MEDIA_LAST");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * For example, 1 yields eMSME_MEDIA_VIDEO from the direct table lookup, while 3 fails both the
   * lookup and the scan and throws IllegalArgumentException.
   */
  public static EMsmeMediaType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + EMsmeMediaType.class + " with value " + swigValue);
  }

  private EMsmeMediaType(String swigName) {
    this.swigName = swigName;
    swigValue = swigNext++;
  }

  private EMsmeMediaType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private EMsmeMediaType(String swigName, EMsmeMediaType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * The order must match the numbering so that each constant sits at the index equal to its value,
   * which lets swigToEnum skip the scan.
   */
  private static EMsmeMediaType[] swigValues = { eMSME_MEDIA_AUDIO, eMSME_MEDIA_VIDEO, eMSME_MEDIA_LAST };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
