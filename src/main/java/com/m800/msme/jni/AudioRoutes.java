/*
 * Represents the audio output routes as class-based enumeration constants, numbered by declaration
 * order: EARPIECE 0, SPEAKER 1, BLUETOOTHSPEAKER 2 and UNKNOWN 3.
 */
package com.m800.msme.jni;

public final class AudioRoutes {
  public final static AudioRoutes EARPIECE = new AudioRoutes("EARPIECE");
  public final static AudioRoutes SPEAKER = new AudioRoutes("SPEAKER");
  public final static AudioRoutes BLUETOOTHSPEAKER = new AudioRoutes("BLUETOOTHSPEAKER");
  public final static AudioRoutes UNKNOWN = new AudioRoutes("UNKNOWN");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static AudioRoutes swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    // Linear scan for values whose constant is not at the matching array index. With the four
    // consecutive values here it runs only for out-of-range input such as 4, and then ends in the
    // exception below.
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + AudioRoutes.class + " with value " + swigValue);
  }

  private AudioRoutes(String swigName) {
    this.swigName = swigName;
    swigValue = swigNext++;
  }

  private AudioRoutes(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private AudioRoutes(String swigName, AudioRoutes swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  /**
   * Must list the constants in declaration order so the index shortcut in swigToEnum hits.
   */
  private static AudioRoutes[] swigValues = { EARPIECE, SPEAKER, BLUETOOTHSPEAKER, UNKNOWN };
  private static int swigNext = 0;
}
