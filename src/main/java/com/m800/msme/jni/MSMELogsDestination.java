/*
 * Enumerates where native logs go (disabled, standard output, file, or both) as constants with int
 * codes 0 to 3 in declaration order. swigToEnum maps codes back to the shared instances.
 */
package com.m800.msme.jni;

public final class MSMELogsDestination {
  public final static MSMELogsDestination MSME_LOGS_DISABLED = new MSMELogsDestination("MSME_LOGS_DISABLED");
  public final static MSMELogsDestination MSME_LOGS_STDOUT = new MSMELogsDestination("MSME_LOGS_STDOUT");
  public final static MSMELogsDestination MSME_LOGS_FILE = new MSMELogsDestination("MSME_LOGS_FILE");
  public final static MSMELogsDestination MSME_LOGS_STDOUT_AND_FILE = new MSMELogsDestination("MSME_LOGS_STDOUT_AND_FILE");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * For codes 0 to 3 the index check succeeds at once; for example, 2 yields MSME_LOGS_FILE. Any
   * other code falls through the scan and throws IllegalArgumentException.
   */
  public static MSMELogsDestination swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMELogsDestination.class + " with value " + swigValue);
  }

  private MSMELogsDestination(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MSMELogsDestination(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSMELogsDestination(String swigName, MSMELogsDestination swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  /**
   * This array must stay below the constants, because a static array declared before them would be
   * filled with nulls.
   */
  private static MSMELogsDestination[] swigValues = { MSME_LOGS_DISABLED, MSME_LOGS_STDOUT, MSME_LOGS_FILE, MSME_LOGS_STDOUT_AND_FILE };
  private static int swigNext = 0;
}
