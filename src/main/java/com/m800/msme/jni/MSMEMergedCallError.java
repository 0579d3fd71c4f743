/*
 * Lists merged-call error codes as constants whose int values partly come from native code, and
 * maps returned codes back to these shared instances.
 */
package com.m800.msme.jni;

public final class MSMEMergedCallError {
  /**
   * The first two constants take their codes from native getters, and each of those constructors
   * sets the next automatic code to one past its value. Whatever code N Unspecified receives,
   * EmptyCallId gets N+1, AddInexistCallSession N+2 and RemoveNotPartOfMergedCall N+3.
   */
  public final static MSMEMergedCallError MSMEMergedCallErrorNone = new MSMEMergedCallError("MSMEMergedCallErrorNone", MSMEJNI.MSMEMergedCallError_MSMEMergedCallErrorNone_get());
  public final static MSMEMergedCallError MSMEMergedCallErrorUnspecified = new MSMEMergedCallError("MSMEMergedCallErrorUnspecified", MSMEJNI.MSMEMergedCallError_MSMEMergedCallErrorUnspecified_get());
  public final static MSMEMergedCallError MSMEMergedCallErrorEmptyCallId = new MSMEMergedCallError("MSMEMergedCallErrorEmptyCallId");
  public final static MSMEMergedCallError MSMEMergedCallErrorAddInexistCallSession = new MSMEMergedCallError("MSMEMergedCallErrorAddInexistCallSession");
  public final static MSMEMergedCallError MSMEMergedCallErrorRemoveNotPartOfMergedCall = new MSMEMergedCallError("MSMEMergedCallErrorRemoveNotPartOfMergedCall");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * The index fast path works only when a constant's code equals its array position. Natively
   * assigned codes may not match, and then the linear scan over all five constants finds them; a
   * code matching none throws IllegalArgumentException.
   */
  public static MSMEMergedCallError swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMEMergedCallError.class + " with value " + swigValue);
  }

  private MSMEMergedCallError(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MSMEMergedCallError(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSMEMergedCallError(String swigName, MSMEMergedCallError swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  private static MSMEMergedCallError[] swigValues = { MSMEMergedCallErrorNone, MSMEMergedCallErrorUnspecified, MSMEMergedCallErrorEmptyCallId, MSMEMergedCallErrorAddInexistCallSession, MSMEMergedCallErrorRemoveNotPartOfMergedCall };
  /**
   * This reset runs after every constant is built, so it changes none of the assigned codes.
   */
  private static int swigNext = 0;
}
