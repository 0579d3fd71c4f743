/*
 * Defines a fixed set of audio category constants as a class-based enumeration, each carrying a
 * name and an int value. swigValue exposes the number, toString the name, and swigToEnum maps a
 * number back to its constant. The constants are numbered in declaration order from 0, so
 * AMBIENT_SOUND is 0 and UNKNOWN is 6.
 */
package com.m800.msme.jni;

public final class AudioCategories {
  public final static AudioCategories AMBIENT_SOUND = new AudioCategories("AMBIENT_SOUND");
  public final static AudioCategories SOLO_AMBIENT_SOUND = new AudioCategories("SOLO_AMBIENT_SOUND");
  public final static AudioCategories MEDIA_PLAYBACK = new AudioCategories("MEDIA_PLAYBACK");
  public final static AudioCategories RECORD_AUDIO = new AudioCategories("RECORD_AUDIO");
  public final static AudioCategories PLAY_AND_RECORD = new AudioCategories("PLAY_AND_RECORD");
  public final static AudioCategories AUDIO_PROCESSING = new AudioCategories("AUDIO_PROCESSING");
  public final static AudioCategories UNKNOWN = new AudioCategories("UNKNOWN");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static AudioCategories swigToEnum(int swigValue) {
    // Fast path: if the number used as an array index lands on a constant carrying that same
    // number, return it. For example, 4 hits PLAY_AND_RECORD directly, while 7 or -1 fall through
    // to the scan, find nothing and throw.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + AudioCategories.class + " with value " + swigValue);
  }

  private AudioCategories(String swigName) {
    this.swigName = swigName;
    swigValue = swigNext++;
  }

  private AudioCategories(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private AudioCategories(String swigName, AudioCategories swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  private static AudioCategories[] swigValues = { AMBIENT_SOUND, SOLO_AMBIENT_SOUND, MEDIA_PLAYBACK, RECORD_AUDIO, PLAY_AND_RECORD, AUDIO_PROCESSING, UNKNOWN };
  private static int swigNext = 0;
}
