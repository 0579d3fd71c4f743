/*
 * Lists the client lifecycle states as constants with int codes, Finialized 0 through Registered 5
 * in declaration order. Codes coming back from native calls are converted into these shared
 * instances.
 */
package com.m800.msme.jni;

public final class MSMEClientState {
  public final static MSMEClientState Finialized = new MSMEClientState("Finialized");
  public final static MSMEClientState Initializing = new MSMEClientState("Initializing");
  public final static MSMEClientState Initialized = new MSMEClientState("Initialized");
  public final static MSMEClientState Configurating = new MSMEClientState("Configurating");
  public final static MSMEClientState Ready = new MSMEClientState("Ready");
  public final static MSMEClientState Registered = new MSMEClientState("Registered");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * A code equal to its array index, as every constant here has, is returned directly; for
   * example, 4 gives Ready. Any other code goes through the linear scan, and a code with no match,
   * such as 6 or -1, throws IllegalArgumentException.
   */
  public static MSMEClientState swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMEClientState.class + " with value " + swigValue);
  }

  private MSMEClientState(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MSMEClientState(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSMEClientState(String swigName, MSMEClientState swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  private static MSMEClientState[] swigValues = { Finialized, Initializing, Initialized, Configurating, Ready, Registered };
  /**
   * Static fields initialize in textual order, so this reset to 0 runs after the constants have
   * already taken 0 to 5 and leaves them unchanged.
   */
  private static int swigNext = 0;
}
