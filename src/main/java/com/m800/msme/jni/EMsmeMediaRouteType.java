/*
 * Mirrors a native enumeration of media route kinds as four Java constants, numbered 0 to 3 in
 * declaration order by the counting constructor. swigToEnum maps an int back to its constant and
 * toString gives the constant's name.
 */
package com.m800.msme.jni;

public final class EMsmeMediaRouteType {
  public final static EMsmeMediaRouteType eMSME_MEDIA_ROUTE_UNKNOWN = new EMsmeMediaRouteType("eMSME_MEDIA_ROUTE_UNKNOWN");
  public final static EMsmeMediaRouteType eMSME_MEDIA_ROUTE_SBC = new EMsmeMediaRouteType("eMSME_MEDIA_ROUTE_SBC");
  public final static EMsmeMediaRouteType eMSME_MEDIA_ROUTE_P2P = new EMsmeMediaRouteType("eMSME_MEDIA_ROUTE_P2P");
  public final static EMsmeMediaRouteType eMSME_MEDIA_ROUTE_RELAY = new EMsmeMediaRouteType("eMSME_MEDIA_ROUTE_RELAY");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * An in-range int whose slot holds the same value, such as 2 for eMSME_MEDIA_ROUTE_P2P, returns
   * straight from the table. Anything else is scanned for and, when absent, as with 4, raises
   * IllegalArgumentException.
   */
  public static EMsmeMediaRouteType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + EMsmeMediaRouteType.class + " with value " + swigValue);
  }

  private EMsmeMediaRouteType(String swigName) {
    this.swigName = swigName;
    swigValue = swigNext++;
  }

  private EMsmeMediaRouteType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private EMsmeMediaRouteType(String swigName, EMsmeMediaRouteType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static EMsmeMediaRouteType[] swigValues = { eMSME_MEDIA_ROUTE_UNKNOWN, eMSME_MEDIA_ROUTE_SBC, eMSME_MEDIA_ROUTE_P2P, eMSME_MEDIA_ROUTE_RELAY };
  /**
   * This reset to zero runs only after the constants have already drawn their values from the
   * counter.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
