/*
 * Wraps a native audio object behind a long pointer: getAudioRef obtains an owned instance, each
 * call forwards that pointer and the wrapper to MSMEJNI, and delete or finalize releases the
 * native object once.
 */
package com.m800.msme.jni;

public class MSMEAudio {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected MSMEAudio(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MSMEAudio obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Cleared before the native delete so a second delete or a later finalize skips the free.
        swigCMemOwn = false;
        MSMEJNI.delete_MSMEAudio(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static MSMEAudio getAudioRef() {
    long cPtr = MSMEJNI.MSMEAudio_getAudioRef();
    // A zero pointer yields null; otherwise the wrapper owns the pointer.
    return (cPtr == 0) ? null : new MSMEAudio(cPtr, true);
  }

  public void mute() {
    MSMEJNI.MSMEAudio_mute(swigCPtr, this);
  }

  public void unmute() {
    MSMEJNI.MSMEAudio_unmute(swigCPtr, this);
  }

  public boolean isMute() {
    return MSMEJNI.MSMEAudio_isMute(swigCPtr, this);
  }

  public void setEngineAudioRoute(AudioRoutes nAudioRoute) {
    MSMEJNI.MSMEAudio_setEngineAudioRoute(swigCPtr, this, nAudioRoute.swigValue());
  }

  public void setAndriodAudioDirector(MSMEAndroidAudioDirector pDirector) {
    MSMEJNI.MSMEAudio_setAndriodAudioDirector(swigCPtr, this, MSMEAndroidAudioDirector.getCPtr(pDirector), pDirector);
  }

}
