/*
 * Static facade that forwards each call unchanged to a SipProjectJNI native method and keeps no
 * Java-side state. Pointer arguments are unwrapped to raw addresses through getCPtr before the
 * call, so a null wrapper reaches native code as address 0. Implementing SipProjectConstants makes
 * those constants usable here without qualification.
 */
package com.elvavo.engine.jni;

public class SipProject implements SipProjectConstants {
  /**
   * The four ICE getters ask native code on every call instead of caching, unlike the fields of
   * SipProjectConstants, which are read once.
   */
  public static int getICE_UNKNOWN() {
    return SipProjectJNI.ICE_UNKNOWN_get();
  }

  public static int getICE_DISABLED() {
    return SipProjectJNI.ICE_DISABLED_get();
  }

  public static int getICE_ENABLED_NOT_USED() {
    return SipProjectJNI.ICE_ENABLED_NOT_USED_get();
  }

  public static int getICE_ENABLED_USED() {
    return SipProjectJNI.ICE_ENABLED_USED_get();
  }

  public static void setMeidaEngineLogPath(String szLogPath) {
    SipProjectJNI.setMeidaEngineLogPath(szLogPath);
  }

  public static void createJLHHMediaEngine(String localIP, int localPort) {
    SipProjectJNI.createJLHHMediaEngine(localIP, localPort);
  }

  /**
   * The int result comes straight from native code, and usrData is unwrapped to a raw address,
   * null becoming 0.
   */
  public static int startTransRTP(String remoteIP, int remoteVoicePort, String localIP, int localPort, SWIGTYPE_p_void usrData) {
    return SipProjectJNI.startTransRTP(remoteIP, remoteVoicePort, localIP, localPort, SWIGTYPE_p_void.getCPtr(usrData));
  }

  /**
   * Takes the same arguments as startTransRTP but returns nothing, so any native failure is not
   * visible here.
   */
  public static void resumeTransRTP(String remoteIP, int remoteVoicePort, String localIP, int localPort, SWIGTYPE_p_void usrData) {
    SipProjectJNI.resumeTransRTP(remoteIP, remoteVoicePort, localIP, localPort, SWIGTYPE_p_void.getCPtr(usrData));
  }

  public static void closeTransRTP() {
    SipProjectJNI.closeTransRTP();
  }

  public static void destroyMediaCall() {
    SipProjectJNI.destroyMediaCall();
  }

  public static void destroyJLHHMediaEngine() {
    SipProjectJNI.destroyJLHHMediaEngine();
  }

  public static void setEncode(String strEncode) {
    SipProjectJNI.setEncode(strEncode);
  }

  public static void sendDTMF(String strTone) {
    SipProjectJNI.sendDTMF(strTone);
  }

  public static void setSpeaker(boolean bEnable) {
    SipProjectJNI.setSpeaker(bEnable);
  }

  public static void setMute(boolean bMute) {
    SipProjectJNI.setMute(bMute);
  }

  /**
   * jinfo and bEnable are passed through with no Java-side validation.
   */
  public static void enableVoiceQos(String jinfo, boolean bEnable) {
    SipProjectJNI.enableVoiceQos(jinfo, bEnable);
  }

  public static void setLevel(int level) {
    SipProjectJNI.setLevel(level);
  }

  public static int getLevel() {
    return SipProjectJNI.getLevel();
  }

  /**
   * No Java-side check ties otherInfosArraySize to the buffer behind otherInfosArray; both values
   * go to native code unchanged.
   */
  public static int getVoiceNetQos(SWIGTYPE_p_int otherInfosArray, int otherInfosArraySize) {
    return SipProjectJNI.getVoiceNetQos(SWIGTYPE_p_int.getCPtr(otherInfosArray), otherInfosArraySize);
  }

  /**
   * Only the raw address and len cross into native code; nothing here checks that len fits the
   * packet.
   */
  public static void parseRTP(SWIGTYPE_p_void pPacket, int len) {
    SipProjectJNI.parseRTP(SWIGTYPE_p_void.getCPtr(pPacket), len);
  }

  public static void parseRTCP(SWIGTYPE_p_void pPacket, int len) {
    SipProjectJNI.parseRTCP(SWIGTYPE_p_void.getCPtr(pPacket), len);
  }

  public static void StopPcmStream() {
    SipProjectJNI.StopPcmStream();
  }

  /**
   * The boolean result is the native result, with no Java-side check of the file name or the
   * repeat count.
   */
  public static boolean StartPcmStream(String szPcmFileName, boolean bRemote, int repeat, boolean loop) {
    return SipProjectJNI.StartPcmStream(szPcmFileName, bRemote, repeat, loop);
  }

  /**
   * eState is a plain int, and nothing here limits it to the values returned by the ICE getters.
   */
  public static boolean setICEState(int eState) {
    return SipProjectJNI.setICEState(eState);
  }

}
