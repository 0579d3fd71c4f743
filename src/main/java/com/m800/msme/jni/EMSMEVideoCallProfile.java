/*
 * Lists the video call profiles as class-based enumeration constants, each a name plus an int.
 * Only the first constant takes its number from MSMEJNI; every later one is auto-numbered from it,
 * so the set forms a contiguous run. swigToEnum maps a number back to a profile, trying an index
 * shortcut before a full scan.
 */
package com.m800.msme.jni;

public final class EMSMEVideoCallProfile {
  /**
   * This explicit number sets the counter to that number plus one. If the getter returned N,
   * QCIF_30FPS becomes N+1, CIF_15FPS N+2 and 1024_768_30FPS N+10. Reordering or inserting a
   * constant shifts the numbers of every constant after it.
   */
  public final static EMSMEVideoCallProfile eMSME_VIDEO_CALL_PROFILE_QCIF_15FPS = new EMSMEVideoCallProfile("eMSME_VIDEO_CALL_PROFILE_QCIF_15FPS", MSMEJNI.eMSME_VIDEO_CALL_PROFILE_QCIF_15FPS_get());
  public final static EMSMEVideoCallProfile eMSME_VIDEO_CALL_PROFILE_QCIF_30FPS = new EMSMEVideoCallProfile("eMSME_VIDEO_CALL_PROFILE_QCIF_30FPS");
  public final static EMSMEVideoCallProfile eMSME_VIDEO_CALL_PROFILE_CIF_15FPS = new EMSMEVideoCallProfile("eMSME_VIDEO_CALL_PROFILE_CIF_15FPS");
  public final static EMSMEVideoCallProfile eMSME_VIDEO_CALL_PROFILE_CIF_30FPS = new EMSMEVideoCallProfile("eMSME_VIDEO_CALL_PROFILE_CIF_30FPS");
  public final static EMSMEVideoCallProfile eMSME_VIDEO_CALL_PROFILE_480P_15FPS = new EMSMEVideoCallProfile("eMSME_VIDEO_CALL_PROFILE_480P_15FPS");
  public final static EMSMEVideoCallProfile eMSME_VIDEO_CALL_PROFILE_480P_30FPS = new EMSMEVideoCallProfile("eMSME_VIDEO_CALL_PROFILE_480P_30FPS");
  public final static EMSMEVideoCallProfile eMSME_VIDEO_CALL_PROFILE_VGA_15FPS = new EMSMEVideoCallProfile("eMSME_VIDEO_CALL_PROFILE_VGA_15FPS");
  public final static EMSMEVideoCallProfile eMSME_VIDEO_CALL_PROFILE_VGA_30FPS = new EMSMEVideoCallProfile("eMSME_VIDEO_CALL_PROFILE_VGA_30FPS");
  public final static EMSMEVideoCallProfile eMSME_VIDEO_CALL_PROFILE_720HD_15FPS = new EMSMEVideoCallProfile("eMSME_VIDEO_CALL_PROFILE_720HD_15FPS");
  public final static EMSMEVideoCallProfile eMSME_VIDEO_CALL_PROFILE_720HD_30FPS = new EMSMEVideoCallProfile("eMSME_VIDEO_CALL_PROFILE_720HD_30FPS");
  public final static EMSMEVideoCallProfile eMSME_VIDEO_CALL_PROFILE_1024_768_30FPS = new EMSMEVideoCallProfile("eMSME_VIDEO_CALL_PROFILE_1024_768_30FPS");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static EMSMEVideoCallProfile swigToEnum(int swigValue) {
    // The index shortcut succeeds only when the first value N is 0. For any other N the guard
    // fails; for example, with N=2 and input 3, swigValues[3] holds 5. The loop below then finds
    // the profile at position input minus N.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + EMSMEVideoCallProfile.class + " with value " + swigValue);
  }

  private EMSMEVideoCallProfile(String swigName) {
    this.swigName = swigName;
    swigValue = swigNext++;
  }

  private EMSMEVideoCallProfile(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private EMSMEVideoCallProfile(String swigName, EMSMEVideoCallProfile swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  private static EMSMEVideoCallProfile[] swigValues = { eMSME_VIDEO_CALL_PROFILE_QCIF_15FPS, eMSME_VIDEO_CALL_PROFILE_QCIF_30FPS, eMSME_VIDEO_CALL_PROFILE_CIF_15FPS, eMSME_VIDEO_CALL_PROFILE_CIF_30FPS, eMSME_VIDEO_CALL_PROFILE_480P_15FPS, eMSME_VIDEO_CALL_PROFILE_480P_30FPS, eMSME_VIDEO_CALL_PROFILE_VGA_15FPS, eMSME_VIDEO_CALL_PROFILE_VGA_30FPS, eMSME_VIDEO_CALL_PROFILE_720HD_15FPS, eMSME_VIDEO_CALL_PROFILE_720HD_30FPS, eMSME_VIDEO_CALL_PROFILE_1024_768_30FPS };
  /**
   * Runs after every constant above has been built, so this reset does not change their numbers.
   */
  private static int swigNext = 0;
}
