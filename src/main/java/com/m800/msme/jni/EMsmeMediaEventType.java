/*
 * Mirrors a native enumeration of media events as a fixed set of Java constants. Each constant
 * pairs the name that toString returns with the int that swigValue returns. Constants built with
 * the one-argument constructor take consecutive ints from the shared counter swigNext, so
 * declaration order fixes the numbers: eMSME_EV_MEDIA_OFFERED is 0 and eMSME_EV_MEDIA_IS_INSECURE
 * is 11. swigToEnum turns an int back into its constant through the swigValues table.
 */
package com.m800.msme.jni;

public final class EMsmeMediaEventType {
  public final static EMsmeMediaEventType eMSME_EV_MEDIA_OFFERED = new EMsmeMediaEventType("eMSME_EV_MEDIA_OFFERED");
  public final static EMsmeMediaEventType eMSME_EV_MEDIA_OFFER_ACCEPTED = new EMsmeMediaEventType("eMSME_EV_MEDIA_OFFER_ACCEPTED");
  public final static EMsmeMediaEventType eMSME_EV_MEDIA_OFFER_REJECTED = new EMsmeMediaEventType("eMSME_EV_MEDIA_OFFER_REJECTED");
  public final static EMsmeMediaEventType eMSME_EV_MEDIA_REMOVED = new EMsmeMediaEventType("eMSME_EV_MEDIA_REMOVED");
  public final static EMsmeMediaEventType eMSME_EV_NEGOTIATION_REJECTED = new EMsmeMediaEventType("eMSME_EV_NEGOTIATION_REJECTED");
  public final static EMsmeMediaEventType eMSME_EV_MEDIA_NEGOTIATED = new EMsmeMediaEventType("eMSME_EV_MEDIA_NEGOTIATED");
  public final static EMsmeMediaEventType eMSME_EV_MEDIA_NEGOTIATION_FAILED = new EMsmeMediaEventType("eMSME_EV_MEDIA_NEGOTIATION_FAILED");
  public final static EMsmeMediaEventType eMSME_EV_MEDIA_ERROR = new EMsmeMediaEventType("eMSME_EV_MEDIA_ERROR");
  public final static EMsmeMediaEventType eMSME_EV_MEDIA_STREAM_LOST = new EMsmeMediaEventType("eMSME_EV_MEDIA_STREAM_LOST");
  public final static EMsmeMediaEventType eMSME_EV_MEDIA_STREAM_RESUMED = new EMsmeMediaEventType("eMSME_EV_MEDIA_STREAM_RESUMED");
  public final static EMsmeMediaEventType eMSME_EV_MEDIA_IS_SECURE = new EMsmeMediaEventType("eMSME_EV_MEDIA_IS_SECURE");
  public final static EMsmeMediaEventType eMSME_EV_MEDIA_IS_INSECURE = new EMsmeMediaEventType("eMSME_EV_MEDIA_IS_INSECURE");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Tries the table slot at the given index first and falls back to a linear scan when that slot's
   * value differs, throwing IllegalArgumentException if nothing matches. For example, 3 returns
   * eMSME_EV_MEDIA_REMOVED directly, while 12 or -1 skip the direct check, find nothing in the
   * scan and throw.
   */
  public static EMsmeMediaEventType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + EMsmeMediaEventType.class + " with value " + swigValue);
  }

  private EMsmeMediaEventType(String swigName) {
    this.swigName = swigName;
    // swigNext is still at its default zero when the constants are built, because its own
    // initializer comes later in the class, so the twelve constants get 0 through 11.
    swigValue = swigNext++;
  }

  private EMsmeMediaEventType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private EMsmeMediaEventType(String swigName, EMsmeMediaEventType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Must stay below the constants it lists, because static initializers run in textual order and
   * an earlier array would hold nulls.
   */
  private static EMsmeMediaEventType[] swigValues = { eMSME_EV_MEDIA_OFFERED, eMSME_EV_MEDIA_OFFER_ACCEPTED, eMSME_EV_MEDIA_OFFER_REJECTED, eMSME_EV_MEDIA_REMOVED, eMSME_EV_NEGOTIATION_REJECTED, eMSME_EV_MEDIA_NEGOTIATED, eMSME_EV_MEDIA_NEGOTIATION_FAILED, eMSME_EV_MEDIA_ERROR, eMSME_EV_MEDIA_STREAM_LOST, eMSME_EV_MEDIA_STREAM_RESUMED, eMSME_EV_MEDIA_IS_SECURE, eMSME_EV_MEDIA_IS_INSECURE };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
