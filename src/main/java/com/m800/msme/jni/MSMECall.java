/*
 * Exposes a native call session to Java through a long pointer and an ownership flag: every
 * accessor and action forwards swigCPtr and the wrapper itself to a matching MSMEJNI function,
 * converting enum arguments with swigValue() and native int results back with swigToEnum.
 * Overloads that omit trailing parameters each reach a separate native entry point rather than
 * filling in defaults in Java. delete, also run from finalize, frees the native object only when
 * this wrapper owns it and then zeroes the pointer, so every later call passes 0. The nested
 * cipher type maps native constants to named Java values.
 */
package com.m800.msme.jni;

public class MSMECall {
  private transient long swigCPtr;
  /**
   * True only when this wrapper must free the native object; delete() clears it before freeing.
   */
  private transient boolean swigCMemOwn;

  protected MSMECall(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null wrapper, so a missing call can still be handed to native code as a zero
   * pointer.
   */
  protected static long getCPtr(MSMECall obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so two threads, or a thread and the finalizer, cannot both see the owned pointer
   * and free it twice. A wrapper that does not own its pointer just forgets it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MSMEJNI.delete_MSMECall(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String callId() {
    return MSMEJNI.MSMECall_callId(swigCPtr, this);
  }

  public String pushCallId() {
    return MSMEJNI.MSMECall_pushCallId(swigCPtr, this);
  }

  public String displayName() {
    return MSMEJNI.MSMECall_displayName(swigCPtr, this);
  }

  public String userAgent() {
    return MSMEJNI.MSMECall_userAgent(swigCPtr, this);
  }

  public MSMECallType callType() {
    return MSMECallType.swigToEnum(MSMEJNI.MSMECall_callType(swigCPtr, this));
  }

  public boolean isElvavoInCall() {
    return MSMEJNI.MSMECall_isElvavoInCall(swigCPtr, this);
  }

  public MSMECallDirection direction() {
    return MSMECallDirection.swigToEnum(MSMEJNI.MSMECall_direction(swigCPtr, this));
  }

  public String remoteUsername() {
    return MSMEJNI.MSMECall_remoteUsername(swigCPtr, this);
  }

  public String remoteCarrier() {
    return MSMEJNI.MSMECall_remoteCarrier(swigCPtr, this);
  }

  public String remoteDisplayName() {
    return MSMEJNI.MSMECall_remoteDisplayName(swigCPtr, this);
  }

  public MSMECallState state() {
    return MSMECallState.swigToEnum(MSMEJNI.MSMECall_state(swigCPtr, this));
  }

  public boolean isHold() {
    return MSMEJNI.MSMECall_isHold(swigCPtr, this);
  }

  public int statusCode() {
    return MSMEJNI.MSMECall_statusCode(swigCPtr, this);
  }

  /**
   * The start, talking-start and end times come back as int second counts from the native side; no
   * conversion happens in Java.
   */
  public int getStartTimeInSecSince1970() {
    return MSMEJNI.MSMECall_getStartTimeInSecSince1970(swigCPtr, this);
  }

  public int getStartTalkingTimeInSecSince1970() {
    return MSMEJNI.MSMECall_getStartTalkingTimeInSecSince1970(swigCPtr, this);
  }

  public int getEndTimeInSecSince1970() {
    return MSMEJNI.MSMECall_getEndTimeInSecSince1970(swigCPtr, this);
  }

  public void enableICE(boolean enable) {
    MSMEJNI.MSMECall_enableICE(swigCPtr, this, enable);
  }

  public boolean isEnableICE() {
    return MSMEJNI.MSMECall_isEnableICE(swigCPtr, this);
  }

  public boolean hasOtherActiveCalls() {
    return MSMEJNI.MSMECall_hasOtherActiveCalls(swigCPtr, this);
  }

  /**
   * Each call builds a fresh StringMap around the returned pointer, passing true in the position
   * this class uses for memory ownership.
   */
  public StringMap userInfo() {
    return new StringMap(MSMEJNI.MSMECall_userInfo(swigCPtr, this), true);
  }

  public void addCustomSIPHeader(String header, String content) {
    MSMEJNI.MSMECall_addCustomSIPHeader(swigCPtr, this, header, content);
  }

  public void removeCustomSIPHeader(String header) {
    MSMEJNI.MSMECall_removeCustomSIPHeader(swigCPtr, this, header);
  }

  public boolean isMediaOffered(EMsmeMediaType mediaType) {
    return MSMEJNI.MSMECall_isMediaOffered(swigCPtr, this, mediaType.swigValue());
  }

  /**
   * Both the delegate's native pointer and the Java object go to native code; removeCallDelegate
   * below passes the same pair.
   */
  public void addCallDelegate(MSMECallDelegate pDelegate) {
    MSMEJNI.MSMECall_addCallDelegate(swigCPtr, this, MSMECallDelegate.getCPtr(pDelegate), pDelegate);
  }

  public void removeCallDelegate(MSMECallDelegate pDelegate) {
    MSMEJNI.MSMECall_removeCallDelegate(swigCPtr, this, MSMECallDelegate.getCPtr(pDelegate), pDelegate);
  }

  /**
   * Only the other session's raw pointer is passed, not the wrapper object as the delegate calls
   * do.
   */
  public boolean swapDelegates(SWIGTYPE_p_std__shared_ptrT_MSME__ICallSession_t pOtherSession) {
    return MSMEJNI.MSMECall_swapDelegates(swigCPtr, this, SWIGTYPE_p_std__shared_ptrT_MSME__ICallSession_t.getCPtr(pOtherSession));
  }

  /**
   * The three hangup overloads reach three distinct native functions; the shorter ones pass no
   * value for the omitted arguments, so any defaults live on the native side.
   */
  public void hangup(String reason, boolean doNotRemoveCallFromService) {
    MSMEJNI.MSMECall_hangup__SWIG_0(swigCPtr, this, reason, doNotRemoveCallFromService);
  }

  public void hangup(String reason) {
    MSMEJNI.MSMECall_hangup__SWIG_1(swigCPtr, this, reason);
  }

  public void hangup() {
    MSMEJNI.MSMECall_hangup__SWIG_2(swigCPtr, this);
  }

  public void hold() {
    MSMEJNI.MSMECall_hold(swigCPtr, this);
  }

  public void unhold() {
    MSMEJNI.MSMECall_unhold(swigCPtr, this);
  }

  public void sendDTMF(String digit) {
    MSMEJNI.MSMECall_sendDTMF(swigCPtr, this, digit);
  }

  /**
   * All five arguments pass through unchanged; receiverHandle here and the player argument of
   * stopFilePlayback are raw long handles, not wrappers.
   */
  public void startFilePlayback(String fileName, boolean separateAudioDevice, int repeatCount, boolean mixWithMicrophone, long receiverHandle) {
    MSMEJNI.MSMECall_startFilePlayback(swigCPtr, this, fileName, separateAudioDevice, repeatCount, mixWithMicrophone, receiverHandle);
  }

  public void startInterruptTone(String tonekey, boolean separateAudioInput, int repeatCount, long receiverHandle) {
    MSMEJNI.MSMECall_startInterruptTone(swigCPtr, this, tonekey, separateAudioInput, repeatCount, receiverHandle);
  }

  public void stopFilePlayback(long player) {
    MSMEJNI.MSMECall_stopFilePlayback(swigCPtr, this, player);
  }

  /**
   * Seven overloads drop trailing arguments one at a time, from scalingMode down to x, each
   * calling its own native variant; forSurface and scalingMode must be non-null because
   * swigValue() is called on them.
   */
  public void setVideoRenderSurface(Object pView, EMsmeVideoRenderSurface forSurface, long x, long y, long width, long height, long zOrder, EVideoScalingMode scalingMode) {
    MSMEJNI.MSMECall_setVideoRenderSurface__SWIG_0(swigCPtr, this, pView, forSurface.swigValue(), x, y, width, height, zOrder, scalingMode.swigValue());
  }

  public void setVideoRenderSurface(Object pView, EMsmeVideoRenderSurface forSurface, long x, long y, long width, long height, long zOrder) {
    MSMEJNI.MSMECall_setVideoRenderSurface__SWIG_1(swigCPtr, this, pView, forSurface.swigValue(), x, y, width, height, zOrder);
  }

  public void setVideoRenderSurface(Object pView, EMsmeVideoRenderSurface forSurface, long x, long y, long width, long height) {
    MSMEJNI.MSMECall_setVideoRenderSurface__SWIG_2(swigCPtr, this, pView, forSurface.swigValue(), x, y, width, height);
  }

  public void setVideoRenderSurface(Object pView, EMsmeVideoRenderSurface forSurface, long x, long y, long width) {
    MSMEJNI.MSMECall_setVideoRenderSurface__SWIG_3(swigCPtr, this, pView, forSurface.swigValue(), x, y, width);
  }

  public void setVideoRenderSurface(Object pView, EMsmeVideoRenderSurface forSurface, long x, long y) {
    MSMEJNI.MSMECall_setVideoRenderSurface__SWIG_4(swigCPtr, this, pView, forSurface.swigValue(), x, y);
  }

  public void setVideoRenderSurface(Object pView, EMsmeVideoRenderSurface forSurface, long x) {
    MSMEJNI.MSMECall_setVideoRenderSurface__SWIG_5(swigCPtr, this, pView, forSurface.swigValue(), x);
  }

  public void setVideoRenderSurface(Object pView, EMsmeVideoRenderSurface forSurface) {
    MSMEJNI.MSMECall_setVideoRenderSurface__SWIG_6(swigCPtr, this, pView, forSurface.swigValue());
  }

  /**
   * The native error code is converted with EMsmeMediaError.swigToEnum, so the caller gets an enum
   * constant rather than a raw int.
   */
  public EMsmeMediaError enableMedia(EMsmeMediaType mediaType, boolean enable) {
    return EMsmeMediaError.swigToEnum(MSMEJNI.MSMECall_enableMedia(swigCPtr, this, mediaType.swigValue(), enable));
  }

  public boolean isMediaEnabled(EMsmeMediaType mediaType) {
    return MSMEJNI.MSMECall_isMediaEnabled(swigCPtr, this, mediaType.swigValue());
  }

  /**
   * statusCode is a long here while statusCode() returns an int; the one-argument overload leaves
   * it to the native variant.
   */
  public void rejectMediaOffer(EMsmeMediaType mediaType, long statusCode) {
    MSMEJNI.MSMECall_rejectMediaOffer__SWIG_0(swigCPtr, this, mediaType.swigValue(), statusCode);
  }

  public void rejectMediaOffer(EMsmeMediaType mediaType) {
    MSMEJNI.MSMECall_rejectMediaOffer__SWIG_1(swigCPtr, this, mediaType.swigValue());
  }

  public void setVideoRotation(EMsmeVideoRotation rotation) {
    MSMEJNI.MSMECall_setVideoRotation(swigCPtr, this, rotation.swigValue());
  }

  /**
   * Both enum arguments must be non-null, since swigValue() is read from each before the native
   * call.
   */
  public void SetRtpShaping(boolean mandatory, boolean state, EMsmeMediaType mediaType, MsmeShapingFeatures shapingFeature) {
    MSMEJNI.MSMECall_SetRtpShaping(swigCPtr, this, mandatory, state, mediaType.swigValue(), shapingFeature.swigValue());
  }

  public boolean isShaping(EMsmeMediaType mediaType, MsmeShapingFeatures shapingFeature) {
    return MSMEJNI.MSMECall_isShaping(swigCPtr, this, mediaType.swigValue(), shapingFeature.swigValue());
  }

  /**
   * Each security setter and getter has a full and a shorter overload bound to separate native
   * functions; the getters' update flag is only forwarded.
   */
  public void setMediaSecurity(boolean enable, boolean mandatory) {
    MSMEJNI.MSMECall_setMediaSecurity__SWIG_0(swigCPtr, this, enable, mandatory);
  }

  public void setMediaSecurity(boolean enable) {
    MSMEJNI.MSMECall_setMediaSecurity__SWIG_1(swigCPtr, this, enable);
  }

  public boolean mediaSecurity(boolean update) {
    return MSMEJNI.MSMECall_mediaSecurity__SWIG_0(swigCPtr, this, update);
  }

  public boolean mediaSecurity() {
    return MSMEJNI.MSMECall_mediaSecurity__SWIG_1(swigCPtr, this);
  }

  public void setMediaSecurityFallbackToInsecure(boolean enable, boolean mandatory) {
    MSMEJNI.MSMECall_setMediaSecurityFallbackToInsecure__SWIG_0(swigCPtr, this, enable, mandatory);
  }

  public void setMediaSecurityFallbackToInsecure(boolean enable) {
    MSMEJNI.MSMECall_setMediaSecurityFallbackToInsecure__SWIG_1(swigCPtr, this, enable);
  }

  public boolean mediaSecurityFallbackToInsecure(boolean update) {
    return MSMEJNI.MSMECall_mediaSecurityFallbackToInsecure__SWIG_0(swigCPtr, this, update);
  }

  public boolean mediaSecurityFallbackToInsecure() {
    return MSMEJNI.MSMECall_mediaSecurityFallbackToInsecure__SWIG_1(swigCPtr, this);
  }

  /**
   * Takes and returns a raw long rather than eCallMediaSecurityCipherType, so converting between
   * the nested type and this value, via swigValue() and swigToEnum, is left to the caller;
   * swigToEnum takes an int, so a returned long must be narrowed first.
   */
  public void setMediaSecurityCipherSuite(long eCipherType) {
    MSMEJNI.MSMECall_setMediaSecurityCipherSuite(swigCPtr, this, eCipherType);
  }

  public long mediaSecurityCipherSuite() {
    return MSMEJNI.MSMECall_mediaSecurityCipherSuite(swigCPtr, this);
  }

  public boolean isPushCall() {
    return MSMEJNI.MSMECall_isPushCall(swigCPtr, this);
  }

  public void answer() {
    MSMEJNI.MSMECall_answer(swigCPtr, this);
  }

  public void reject(String reason) {
    MSMEJNI.MSMECall_reject(swigCPtr, this, reason);
  }

  public void dial(String url) {
    MSMEJNI.MSMECall_dial__SWIG_0(swigCPtr, this, url);
  }

  public void dial() {
    MSMEJNI.MSMECall_dial__SWIG_1(swigCPtr, this);
  }

  /**
   * Each constant takes its number from a native getter at class load and keeps its name for
   * toString(); the class is final and its constructors private, so no other instances exist.
   */
  public final static class eCallMediaSecurityCipherType {
    public final static eCallMediaSecurityCipherType MEDIA_SECURITY_CIPHER_NONE = new eCallMediaSecurityCipherType("MEDIA_SECURITY_CIPHER_NONE", MSMEJNI.MSMECall_MEDIA_SECURITY_CIPHER_NONE_get());
    public final static eCallMediaSecurityCipherType MEDIA_SECURITY_CIPHER_AES_128_CM = new eCallMediaSecurityCipherType("MEDIA_SECURITY_CIPHER_AES_128_CM", MSMEJNI.MSMECall_MEDIA_SECURITY_CIPHER_AES_128_CM_get());
    public final static eCallMediaSecurityCipherType MEDIA_SECURITY_CIPHER_AES_192_CM = new eCallMediaSecurityCipherType("MEDIA_SECURITY_CIPHER_AES_192_CM", MSMEJNI.MSMECall_MEDIA_SECURITY_CIPHER_AES_192_CM_get());
    public final static eCallMediaSecurityCipherType MEDIA_SECURITY_CIPHER_AES_256_CM = new eCallMediaSecurityCipherType("MEDIA_SECURITY_CIPHER_AES_256_CM", MSMEJNI.MSMECall_MEDIA_SECURITY_CIPHER_AES_256_CM_get());
    public final static eCallMediaSecurityCipherType MEDIA_SECURITY_CIPHER_ALL = new eCallMediaSecurityCipherType("MEDIA_SECURITY_CIPHER_ALL", MSMEJNI.MSMECall_MEDIA_SECURITY_CIPHER_ALL_get());

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * Tries the array slot equal to the value first, then scans every entry. For a value of 2,
     * swigValues[2] is returned if its own value is 2; otherwise each constant is checked, and if
     * none holds 2 an IllegalArgumentException is thrown. Negative or too-large values skip
     * straight to the scan.
     */
    public static eCallMediaSecurityCipherType swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + eCallMediaSecurityCipherType.class + " with value " + swigValue);
    }

    private eCallMediaSecurityCipherType(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    /**
     * Used by every constant here; setting swigNext one past the given value would let a later
     * name-only constant continue the sequence.
     */
    private eCallMediaSecurityCipherType(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private eCallMediaSecurityCipherType(String swigName, eCallMediaSecurityCipherType swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * Declared after the constants so it holds the built instances, not nulls; its order decides
     * which entries the fast path in swigToEnum can hit.
     */
    private static eCallMediaSecurityCipherType[] swigValues = { MEDIA_SECURITY_CIPHER_NONE, MEDIA_SECURITY_CIPHER_AES_128_CM, MEDIA_SECURITY_CIPHER_AES_192_CM, MEDIA_SECURITY_CIPHER_AES_256_CM, MEDIA_SECURITY_CIPHER_ALL };
    /**
     * Its 0 initializer runs after the constants are built, so it ends at 0 rather than one past
     * the last value; only the private constructors read it.
     */
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}
