/*
 * Enumerates the media error results as class-based enumeration constants. All but the last get
 * their numbers from an MSMEJNI getter while the class initialises. swigValue and toString expose
 * the number and name, and swigToEnum turns a number back into the matching constant or throws
 * IllegalArgumentException.
 */
package com.m800.msme.jni;

public final class EMsmeMediaError {
  public final static EMsmeMediaError eMSME_CALL_IS_HELD_BY_REMOTE = new EMsmeMediaError("eMSME_CALL_IS_HELD_BY_REMOTE", MSMEJNI.eMSME_CALL_IS_HELD_BY_REMOTE_get());
  public final static EMsmeMediaError eMSME_MEDIA_CALL_IS_ON_HOLD = new EMsmeMediaError("eMSME_MEDIA_CALL_IS_ON_HOLD", MSMEJNI.eMSME_MEDIA_CALL_IS_ON_HOLD_get());
  public final static EMsmeMediaError eMSME_MEDIA_NEGOTIATION_FAILED = new EMsmeMediaError("eMSME_MEDIA_NEGOTIATION_FAILED", MSMEJNI.eMSME_MEDIA_NEGOTIATION_FAILED_get());
  public final static EMsmeMediaError eMSME_MEDIA_ERROR_DEACTIVATING = new EMsmeMediaError("eMSME_MEDIA_ERROR_DEACTIVATING", MSMEJNI.eMSME_MEDIA_ERROR_DEACTIVATING_get());
  public final static EMsmeMediaError eMSME_MEDIA_ERROR_NOT_READY = new EMsmeMediaError("eMSME_MEDIA_ERROR_NOT_READY", MSMEJNI.eMSME_MEDIA_ERROR_NOT_READY_get());
  public final static EMsmeMediaError eMSME_MEDIA_ERROR_NONE = new EMsmeMediaError("eMSME_MEDIA_ERROR_NONE", MSMEJNI.eMSME_MEDIA_ERROR_NONE_get());
  public final static EMsmeMediaError eMSME_MEDIA_ERROR_MEDIA_ALREADY_ENABLED = new EMsmeMediaError("eMSME_MEDIA_ERROR_MEDIA_ALREADY_ENABLED", MSMEJNI.eMSME_MEDIA_ERROR_MEDIA_ALREADY_ENABLED_get());
  public final static EMsmeMediaError eMSME_MEDIA_ERROR_MEDIA_ALREADY_DISABLED = new EMsmeMediaError("eMSME_MEDIA_ERROR_MEDIA_ALREADY_DISABLED", MSMEJNI.eMSME_MEDIA_ERROR_MEDIA_ALREADY_DISABLED_get());
  public final static EMsmeMediaError eMSME_MEDIA_ERROR_MEDIA_DISABLE_INVALID = new EMsmeMediaError("eMSME_MEDIA_ERROR_MEDIA_DISABLE_INVALID", MSMEJNI.eMSME_MEDIA_ERROR_MEDIA_DISABLE_INVALID_get());
  public final static EMsmeMediaError eMSME_MEDIA_ERROR_CALL_TYPE_DOES_NOT_SUPPORT_HOLD = new EMsmeMediaError("eMSME_MEDIA_ERROR_CALL_TYPE_DOES_NOT_SUPPORT_HOLD", MSMEJNI.eMSME_MEDIA_ERROR_CALL_TYPE_DOES_NOT_SUPPORT_HOLD_get());
  public final static EMsmeMediaError eMSME_MEDIA_ERROR_CALL_TYPE_DOES_NOT_SUPPORT_MEDIA_CONTROL = new EMsmeMediaError("eMSME_MEDIA_ERROR_CALL_TYPE_DOES_NOT_SUPPORT_MEDIA_CONTROL", MSMEJNI.eMSME_MEDIA_ERROR_CALL_TYPE_DOES_NOT_SUPPORT_MEDIA_CONTROL_get());
  /**
   * The only auto-numbered entry. The preceding explicit constructor left the counter at its own
   * value plus one, so if CALL_TYPE_DOES_NOT_SUPPORT_MEDIA_CONTROL is 10, this becomes 11.
   */
  public final static EMsmeMediaError eMSME_MEDIA_ERROR_LAST = new EMsmeMediaError("eMSME_MEDIA_ERROR_LAST");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static EMsmeMediaError swigToEnum(int swigValue) {
    // Because the numbers come from getters, they need not equal array positions. When they don't,
    // the guard rejects the shortcut and the scan below returns the first constant in array order
    // that carries the number.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + EMsmeMediaError.class + " with value " + swigValue);
  }

  private EMsmeMediaError(String swigName) {
    this.swigName = swigName;
    swigValue = swigNext++;
  }

  /**
   * Used for every getter-valued constant. Each call also moves the counter, so the last explicit
   * constant decides the number of a following auto-numbered one.
   */
  private EMsmeMediaError(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private EMsmeMediaError(String swigName, EMsmeMediaError swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  /**
   * Element order must mirror declaration order, so that if the values happen to run upward from 0
   * in that order, the index shortcut in swigToEnum finds them directly.
   */
  private static EMsmeMediaError[] swigValues = { eMSME_CALL_IS_HELD_BY_REMOTE, eMSME_MEDIA_CALL_IS_ON_HOLD, eMSME_MEDIA_NEGOTIATION_FAILED, eMSME_MEDIA_ERROR_DEACTIVATING, eMSME_MEDIA_ERROR_NOT_READY, eMSME_MEDIA_ERROR_NONE, eMSME_MEDIA_ERROR_MEDIA_ALREADY_ENABLED, eMSME_MEDIA_ERROR_MEDIA_ALREADY_DISABLED, eMSME_MEDIA_ERROR_MEDIA_DISABLE_INVALID, eMSME_MEDIA_ERROR_CALL_TYPE_DOES_NOT_SUPPORT_HOLD, eMSME_MEDIA_ERROR_CALL_TYPE_DOES_NOT_SUPPORT_MEDIA_CONTROL, eMSME_MEDIA_ERROR_LAST };
  private static int swigNext = 0;
}
