/*
 * Exposes native global values as static Java accessors, where each getter or setter makes one
 * MSMEJNI call and nothing is cached here. The string values cover call user-info keys, client
 * resource keys such as host, port, protocol, priority and type, and values for resource types and
 * priorities. The three media shaping values are returned as long.
 */
package com.m800.msme.jni;

public class MSME {
  /**
   * These three user-info keys have getters only, so Java code here cannot change them.
   */
  public static String getMSMECallUserInfoIsErrorKey() {
    return MSMEJNI.MSMECallUserInfoIsErrorKey_get();
  }

  public static String getMSMECallUserInfoStatusCodeKey() {
    return MSMEJNI.MSMECallUserInfoStatusCodeKey_get();
  }

  public static String getMSMECallUserInfoIncomingCallerKey() {
    return MSMEJNI.MSMECallUserInfoIncomingCallerKey_get();
  }

  /**
   * A zero native pointer comes back as null; otherwise the pointer is wrapped with false passed
   * as its ownership flag.
   */
  public static SWIGTYPE_p_std__mapT_MSME__EMsmeMediaEventType_std__string_t getEMsmeMediaEventTypeNames() {
    long cPtr = MSMEJNI.EMsmeMediaEventTypeNames_get();
    return (cPtr == 0) ? null : new SWIGTYPE_p_std__mapT_MSME__EMsmeMediaEventType_std__string_t(cPtr, false);
  }

  public static long getMSME_MEDIA_SHAPING_DISABLED() {
    return MSMEJNI.MSME_MEDIA_SHAPING_DISABLED_get();
  }

  public static long getMSME_MEDIA_SHAPING_PACKET_HEADERS() {
    return MSMEJNI.MSME_MEDIA_SHAPING_PACKET_HEADERS_get();
  }

  public static long getMSME_MEDIA_SHAPING_PACKET_SIZE() {
    return MSMEJNI.MSME_MEDIA_SHAPING_PACKET_SIZE_get();
  }

  /**
   * Writes the given string through MSMEJNI; the matching getter reads it back with a separate
   * call, so each read goes back to MSMEJNI.
   */
  public static void setMSMEClientResourceKeyHost(String value) {
    MSMEJNI.MSMEClientResourceKeyHost_set(value);
  }

  public static String getMSMEClientResourceKeyHost() {
    return MSMEJNI.MSMEClientResourceKeyHost_get();
  }

  public static void setMSMEClientResourceKeyPort(String value) {
    MSMEJNI.MSMEClientResourceKeyPort_set(value);
  }

  public static String getMSMEClientResourceKeyPort() {
    return MSMEJNI.MSMEClientResourceKeyPort_get();
  }

  public static void setMSMEClientResourceKeyProtocol(String value) {
    MSMEJNI.MSMEClientResourceKeyProtocol_set(value);
  }

  public static String getMSMEClientResourceKeyProtocol() {
    return MSMEJNI.MSMEClientResourceKeyProtocol_get();
  }

  public static void setMSMEClientResourceKeyPriority(String value) {
    MSMEJNI.MSMEClientResourceKeyPriority_set(value);
  }

  public static String getMSMEClientResourceKeyPriority() {
    return MSMEJNI.MSMEClientResourceKeyPriority_get();
  }

  public static void setMSMEClientResourceKeyType(String value) {
    MSMEJNI.MSMEClientResourceKeyType_set(value);
  }

  public static String getMSMEClientResourceKeyType() {
    return MSMEJNI.MSMEClientResourceKeyType_get();
  }

  public static void setMSMEClientResourceTypeSBC(String value) {
    MSMEJNI.MSMEClientResourceTypeSBC_set(value);
  }

  public static String getMSMEClientResourceTypeSBC() {
    return MSMEJNI.MSMEClientResourceTypeSBC_get();
  }

  public static void setMSMEClientResourceTypeSBCPush(String value) {
    MSMEJNI.MSMEClientResourceTypeSBCPush_set(value);
  }

  public static String getMSMEClientResourceTypeSBCPush() {
    return MSMEJNI.MSMEClientResourceTypeSBCPush_get();
  }

  public static void setMSMEClientResourcePriorityMain(String value) {
    MSMEJNI.MSMEClientResourcePriorityMain_set(value);
  }

  public static String getMSMEClientResourcePriorityMain() {
    return MSMEJNI.MSMEClientResourcePriorityMain_get();
  }

  public static void setMSMEClientResourcePriorityFallback(String value) {
    MSMEJNI.MSMEClientResourcePriorityFallback_set(value);
  }

  public static String getMSMEClientResourcePriorityFallback() {
    return MSMEJNI.MSMEClientResourcePriorityFallback_get();
  }

}
