/*
 * Mirrors the engine's status codes as Java constants with integer codes. The constants are built
 * in declaration order during class initialization. One with a native getter takes that code and
 * sets swigNext to the code plus one, and one without takes swigNext and advances it. Each run of
 * counted constants therefore follows the nearest native-read constant above it, and moving a
 * declaration changes codes. swigToEnum maps a code returned by native calls back to its constant.
 */
package com.m800.msme.jni;

/**
 * Engine status codes. Base, Last and the constants with a native getter read their codes from native code; each other constant is the one before it plus one.
 */
public final class MSMEStatusCode {
  public final static MSMEStatusCode MSMEOK = new MSMEStatusCode("MSMEOK", MSMEJNI.MSMEOK_get());
  public final static MSMEStatusCode MSMEStatusCodeBase = new MSMEStatusCode("MSMEStatusCodeBase", MSMEJNI.MSMEStatusCodeBase_get());
  public final static MSMEStatusCode MSMEEngineCodeBase = new MSMEStatusCode("MSMEEngineCodeBase", MSMEJNI.MSMEEngineCodeBase_get());
  /**
   * These three follow MSMEEngineCodeBase: NotReady is base+1, FailToRegister base+2 and
   * FailToConfigurate base+3. MSMEEngineCodeLast reads its own native code instead of continuing
   * the count.
   */
  public final static MSMEStatusCode MSMEEngineNotReady = new MSMEStatusCode("MSMEEngineNotReady");
  public final static MSMEStatusCode MSMEEngineFailToRegister = new MSMEStatusCode("MSMEEngineFailToRegister");
  public final static MSMEStatusCode MSMEEngineFailToConfigurate = new MSMEStatusCode("MSMEEngineFailToConfigurate");
  public final static MSMEStatusCode MSMEEngineCodeLast = new MSMEStatusCode("MSMEEngineCodeLast", MSMEJNI.MSMEEngineCodeLast_get());
  public final static MSMEStatusCode MSMECallCodeBase = new MSMEStatusCode("MSMECallCodeBase", MSMEJNI.MSMECallCodeBase_get());
  /**
   * The twenty call-ended causes count up from MSMECallCodeBase, from base+1 for RecipientNotValid
   * to base+20 for Error. Inserting a constant among them shifts every cause after it.
   */
  public final static MSMEStatusCode MSMECallEndedCauseRecipientNotValid = new MSMEStatusCode("MSMECallEndedCauseRecipientNotValid");
  public final static MSMEStatusCode MSMECallEndedCauseEngineNotInitialized = new MSMEStatusCode("MSMECallEndedCauseEngineNotInitialized");
  public final static MSMEStatusCode MSMECallEndedCauseEngineNotReady = new MSMEStatusCode("MSMECallEndedCauseEngineNotReady");
  public final static MSMEStatusCode MSMECallEndedCauseEngineNotRegistered = new MSMEStatusCode("MSMECallEndedCauseEngineNotRegistered");
  public final static MSMEStatusCode MSMECallEndedCauseConfigurationNotSupport = new MSMEStatusCode("MSMECallEndedCauseConfigurationNotSupport");
  public final static MSMEStatusCode MSMECallEndedCauseFailedToRegister = new MSMEStatusCode("MSMECallEndedCauseFailedToRegister");
  public final static MSMEStatusCode MSMECallEndedCauseBusy = new MSMEStatusCode("MSMECallEndedCauseBusy");
  public final static MSMEStatusCode MSMECallEndedCauseMissed = new MSMEStatusCode("MSMECallEndedCauseMissed");
  public final static MSMEStatusCode MSMECallEndedCauseNoNetwork = new MSMEStatusCode("MSMECallEndedCauseNoNetwork");
  public final static MSMEStatusCode MSMECallEndedCausePoorNetwork = new MSMEStatusCode("MSMECallEndedCausePoorNetwork");
  public final static MSMEStatusCode MSMECallEndedCauseNetworkChangedToCellular = new MSMEStatusCode("MSMECallEndedCauseNetworkChangedToCellular");
  public final static MSMEStatusCode MSMECallEndedCauseNetworkChangedToWiFi = new MSMEStatusCode("MSMECallEndedCauseNetworkChangedToWiFi");
  public final static MSMEStatusCode MSMECallEndedCauseNetworkChangedToUnknown = new MSMEStatusCode("MSMECallEndedCauseNetworkChangedToUnknown");
  public final static MSMEStatusCode MSMECallEndedCauseTimeout = new MSMEStatusCode("MSMECallEndedCauseTimeout");
  public final static MSMEStatusCode MSMECallEndedCauseNotAnswered = new MSMEStatusCode("MSMECallEndedCauseNotAnswered");
  public final static MSMEStatusCode MSMECallEndedCauseCancelled = new MSMEStatusCode("MSMECallEndedCauseCancelled");
  public final static MSMEStatusCode MSMECallEndedCauseDenied = new MSMEStatusCode("MSMECallEndedCauseDenied");
  public final static MSMEStatusCode MSMECallEndedCauseHungup = new MSMEStatusCode("MSMECallEndedCauseHungup");
  public final static MSMEStatusCode MSMECallEndedCauseNetworkChanged = new MSMEStatusCode("MSMECallEndedCauseNetworkChanged");
  public final static MSMEStatusCode MSMECallEndedCauseError = new MSMEStatusCode("MSMECallEndedCauseError");
  /**
   * From here to the end of the list, each constant reads its code from native code, so none
   * depends on swigNext.
   */
  public final static MSMEStatusCode MSMECallCodeLast = new MSMEStatusCode("MSMECallCodeLast", MSMEJNI.MSMECallCodeLast_get());
  public final static MSMEStatusCode MSME_M5T_ENGINE_BASE = new MSMEStatusCode("MSME_M5T_ENGINE_BASE", MSMEJNI.MSME_M5T_ENGINE_BASE_get());
  public final static MSMEStatusCode MSME_M5T_ENGINE_LAST = new MSMEStatusCode("MSME_M5T_ENGINE_LAST", MSMEJNI.MSME_M5T_ENGINE_LAST_get());
  public final static MSMEStatusCode MSMEStatusCodeLast = new MSMEStatusCode("MSMEStatusCodeLast", MSMEJNI.MSMEStatusCodeLast_get());
  public final static MSMEStatusCode MSMECallProgressIncomingCallRejected = new MSMEStatusCode("MSMECallProgressIncomingCallRejected", MSMEJNI.MSMECallProgressIncomingCallRejected_get());
  public final static MSMEStatusCode MSMECallProgressUpdateResumeSessionId = new MSMEStatusCode("MSMECallProgressUpdateResumeSessionId", MSMEJNI.MSMECallProgressUpdateResumeSessionId_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static MSMEStatusCode swigToEnum(int swigValue) {
    // A code that equals its own position in swigValues is found directly. Any other code goes to
    // the scan.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    // If two native getters returned the same code, the scan returns the constant that comes
    // earlier in swigValues. The index shortcut can return a later one when it sits at that code's
    // position.
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    // A code that no constant holds throws rather than returning null, so callers passing native
    // codes must expect the exception.
    throw new IllegalArgumentException("No enum " + MSMEStatusCode.class + " with value " + swigValue);
  }

  private MSMEStatusCode(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * Each native-read constant restarts the count here. For example, MSMECallCodeBase resets
   * swigNext, so the causes after it do not continue from the engine codes.
   */
  private MSMEStatusCode(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSMEStatusCode(String swigName, MSMEStatusCode swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Array order matches declaration order, and ties in swigToEnum's scan depend on it. This
   * initializer runs after every constant exists.
   */
  private static MSMEStatusCode[] swigValues = { MSMEOK, MSMEStatusCodeBase, MSMEEngineCodeBase, MSMEEngineNotReady, MSMEEngineFailToRegister, MSMEEngineFailToConfigurate, MSMEEngineCodeLast, MSMECallCodeBase, MSMECallEndedCauseRecipientNotValid, MSMECallEndedCauseEngineNotInitialized, MSMECallEndedCauseEngineNotReady, MSMECallEndedCauseEngineNotRegistered, MSMECallEndedCauseConfigurationNotSupport, MSMECallEndedCauseFailedToRegister, MSMECallEndedCauseBusy, MSMECallEndedCauseMissed, MSMECallEndedCauseNoNetwork, MSMECallEndedCausePoorNetwork, MSMECallEndedCauseNetworkChangedToCellular, MSMECallEndedCauseNetworkChangedToWiFi, MSMECallEndedCauseNetworkChangedToUnknown, MSMECallEndedCauseTimeout, MSMECallEndedCauseNotAnswered, MSMECallEndedCauseCancelled, MSMECallEndedCauseDenied, MSMECallEndedCauseHungup, MSMECallEndedCauseNetworkChanged, MSMECallEndedCauseError, MSMECallCodeLast, MSME_M5T_ENGINE_BASE, MSME_M5T_ENGINE_LAST, MSMEStatusCodeLast, MSMECallProgressIncomingCallRejected, MSMECallProgressUpdateResumeSessionId };
  /**
   * This runs last among these static fields, after every constant has its code, so the reset to 0
   * changes nothing already built.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
