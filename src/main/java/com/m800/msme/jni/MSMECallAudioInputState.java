/*
 * Maps the two native audio input states, unmuted and muted, to named Java constants whose numbers
 * are read from MSMEJNI at class load, and turns a native int back into one of them with
 * swigToEnum.
 */
package com.m800.msme.jni;

public final class MSMECallAudioInputState {
  public final static MSMECallAudioInputState Unmuted = new MSMECallAudioInputState("Unmuted", MSMEJNI.MSMECallAudioInputState_Unmuted_get());
  public final static MSMECallAudioInputState Muted = new MSMECallAudioInputState("Muted", MSMEJNI.MSMECallAudioInputState_Muted_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Checks swigValues[swigValue] first, then scans both entries; an int matching neither constant
   * throws IllegalArgumentException.
   */
  public static MSMECallAudioInputState swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMECallAudioInputState.class + " with value " + swigValue);
  }

  private MSMECallAudioInputState(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MSMECallAudioInputState(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSMECallAudioInputState(String swigName, MSMECallAudioInputState swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Must follow the two constants so it holds them rather than nulls; the index fast path only
   * hits when a constant's value equals its slot.
   */
  private static MSMECallAudioInputState[] swigValues = { Unmuted, Muted };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
