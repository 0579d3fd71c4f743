/*
 * Defines three reconnection modes numbered by their declaration order, with codes converted both
 * ways through swigValue and swigToEnum.
 */
package com.m800.msme.jni;

public final class MSMECallReconnectionMode {
  /**
   * Each name-only constructor takes swigNext and then increments it, giving NETWORK_CHANGE 0,
   * RTP_LOSS 1 and ALL 2; inserting a constant shifts the codes of those after it.
   */
  public final static MSMECallReconnectionMode CALL_RECONNECTION_MODE_NETWORK_CHANGE = new MSMECallReconnectionMode("CALL_RECONNECTION_MODE_NETWORK_CHANGE");
  public final static MSMECallReconnectionMode CALL_RECONNECTION_MODE_RTP_LOSS = new MSMECallReconnectionMode("CALL_RECONNECTION_MODE_RTP_LOSS");
  public final static MSMECallReconnectionMode CALL_RECONNECTION_MODE_ALL = new MSMECallReconnectionMode("CALL_RECONNECTION_MODE_ALL");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static MSMECallReconnectionMode swigToEnum(int swigValue) {
    // swigToEnum(2) finds index 2, whose code is 2, and returns ALL; swigToEnum(5) fails both
    // lookups and throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMECallReconnectionMode.class + " with value " + swigValue);
  }

  private MSMECallReconnectionMode(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MSMECallReconnectionMode(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSMECallReconnectionMode(String swigName, MSMECallReconnectionMode swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static MSMECallReconnectionMode[] swigValues = { CALL_RECONNECTION_MODE_NETWORK_CHANGE, CALL_RECONNECTION_MODE_RTP_LOSS, CALL_RECONNECTION_MODE_ALL };
  /**
   * Its initializer runs after the constants are built, resetting the counter from 3 back to 0;
   * the constants keep the codes they already took.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
