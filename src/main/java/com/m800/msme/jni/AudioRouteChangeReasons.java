/*
 * Wraps the route-change reasons as class-based enumeration constants that pair a name with an
 * int. They are numbered 0 to 6 in declaration order, from NEW_DEVICE_AVAILABLE to UNKNOWN.
 * swigToEnum turns a number back into a constant, or throws IllegalArgumentException when none
 * matches.
 */
package com.m800.msme.jni;

public final class AudioRouteChangeReasons {
  public final static AudioRouteChangeReasons NEW_DEVICE_AVAILABLE = new AudioRouteChangeReasons("NEW_DEVICE_AVAILABLE");
  public final static AudioRouteChangeReasons OLD_DEVICE_UNAVAILABLE = new AudioRouteChangeReasons("OLD_DEVICE_UNAVAILABLE");
  public final static AudioRouteChangeReasons CATEGORY_CHANGE = new AudioRouteChangeReasons("CATEGORY_CHANGE");
  public final static AudioRouteChangeReasons APPLICATION_OVERRIDE = new AudioRouteChangeReasons("APPLICATION_OVERRIDE");
  public final static AudioRouteChangeReasons WAKE_FROM_SLEEP = new AudioRouteChangeReasons("WAKE_FROM_SLEEP");
  public final static AudioRouteChangeReasons NO_SUITABLE_ROUTE = new AudioRouteChangeReasons("NO_SUITABLE_ROUTE");
  public final static AudioRouteChangeReasons UNKNOWN = new AudioRouteChangeReasons("UNKNOWN");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static AudioRouteChangeReasons swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + AudioRouteChangeReasons.class + " with value " + swigValue);
  }

  /**
   * Auto-numbering takes the shared counter and advances it. Static fields initialise in textual
   * order, so the constants above are numbered while the counter still holds its default 0. The
   * later swigNext = 0 initialiser only resets it after all seven constants exist.
   */
  private AudioRouteChangeReasons(String swigName) {
    this.swigName = swigName;
    swigValue = swigNext++;
  }

  /**
   * Assigns an explicit number and makes the next auto-numbered constant continue from that number
   * plus one.
   */
  private AudioRouteChangeReasons(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private AudioRouteChangeReasons(String swigName, AudioRouteChangeReasons swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  private static AudioRouteChangeReasons[] swigValues = { NEW_DEVICE_AVAILABLE, OLD_DEVICE_UNAVAILABLE, CATEGORY_CHANGE, APPLICATION_OVERRIDE, WAKE_FROM_SLEEP, NO_SUITABLE_ROUTE, UNKNOWN };
  private static int swigNext = 0;
}
