/*
 * Maps native call-state integers to a fixed set of named constants and back again. Unknown takes
 * its number from the native library through MSMEJNI. Each later constant takes the next number in
 * declaration order from the shared counter swigNext. swigToEnum turns an integer from native code
 * back into the matching constant.
 */
package com.m800.msme.jni;

public final class MSMECallState {
  /**
   * Unknown's constructor sets swigNext to its value plus one. If the native call returned 0, for
   * example, Idle would be 1, Outgoing 2 and so on up to Reconnecting at 10.
   */
  public final static MSMECallState Unknown = new MSMECallState("Unknown", MSMEJNI.MSMECallState_Unknown_get());
  public final static MSMECallState Idle = new MSMECallState("Idle");
  public final static MSMECallState Outgoing = new MSMECallState("Outgoing");
  public final static MSMECallState Incoming = new MSMECallState("Incoming");
  public final static MSMECallState Ringing = new MSMECallState("Ringing");
  public final static MSMECallState Answering = new MSMECallState("Answering");
  public final static MSMECallState Talking = new MSMECallState("Talking");
  public final static MSMECallState LocalHold = new MSMECallState("LocalHold");
  public final static MSMECallState RemoteHold = new MSMECallState("RemoteHold");
  public final static MSMECallState Terminating = new MSMECallState("Terminating");
  public final static MSMECallState Reconnecting = new MSMECallState("Reconnecting");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static MSMECallState swigToEnum(int swigValue) {
    // The direct index lookup works only while values equal array positions. Otherwise a linear
    // scan runs, and a value with no match throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMECallState.class + " with value " + swigValue);
  }

  private MSMECallState(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MSMECallState(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  /**
   * Copies the value of an existing constant and continues numbering after it.
   */
  private MSMECallState(String swigName, MSMECallState swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Static initializers run in textual order. This array therefore fills only after the constants
   * above exist; declared earlier, it would hold nulls.
   */
  private static MSMECallState[] swigValues = { Unknown, Idle, Outgoing, Incoming, Ringing, Answering, Talking, LocalHold, RemoteHold, Terminating, Reconnecting };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
