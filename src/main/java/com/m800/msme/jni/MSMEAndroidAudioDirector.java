/*
 * Wraps a native audio director object and lets Java subclasses override its methods. The
 * constructor creates the native object, takes ownership and connects this instance as its
 * director. Each public audio method forwards to MSMEJNI, choosing the plain call for this exact
 * class and the explicit variant for a subclass. delete, finalize and the ownership methods share
 * swigCPtr and swigCMemOwn, which decide whether the native object is freed and whether the
 * pointer is still set.
 */
package com.m800.msme.jni;

public class MSMEAndroidAudioDirector {
  /**
   * True only while this wrapper must free the native object; delete clears it before freeing.
   */
  private transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected MSMEAndroidAudioDirector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null wrapper, so the absence of an object is passed on as a zero pointer.
   */
  protected static long getCPtr(MSMEAndroidAudioDirector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that finalize and an explicit call cannot both free the object; later runs do
   * nothing because swigCPtr is already zero.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MSMEJNI.delete_MSMEAndroidAudioDirector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Clears ownership first, so delete only drops the pointer and leaves the native object alone.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    MSMEJNI.MSMEAndroidAudioDirector_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    MSMEJNI.MSMEAndroidAudioDirector_change_ownership(this, swigCPtr, true);
  }

  public MSMEAndroidAudioDirector() {
    this(MSMEJNI.new_MSMEAndroidAudioDirector(), true);
    // Must follow the this(...) call, which sets the swigCPtr and swigCMemOwn passed here.
    MSMEJNI.MSMEAndroidAudioDirector_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void mute() {
    // For a subclass, the explicit variant is called instead of the plain one; the same class test
    // is repeated in every method below.
    if (getClass() == MSMEAndroidAudioDirector.class) MSMEJNI.MSMEAndroidAudioDirector_mute(swigCPtr, this); else MSMEJNI.MSMEAndroidAudioDirector_muteSwigExplicitMSMEAndroidAudioDirector(swigCPtr, this);
  }

  public void unmute() {
    if (getClass() == MSMEAndroidAudioDirector.class) MSMEJNI.MSMEAndroidAudioDirector_unmute(swigCPtr, this); else MSMEJNI.MSMEAndroidAudioDirector_unmuteSwigExplicitMSMEAndroidAudioDirector(swigCPtr, this);
  }

  public boolean isMute() {
    return (getClass() == MSMEAndroidAudioDirector.class) ? MSMEJNI.MSMEAndroidAudioDirector_isMute(swigCPtr, this) : MSMEJNI.MSMEAndroidAudioDirector_isMuteSwigExplicitMSMEAndroidAudioDirector(swigCPtr, this);
  }

  public void setActive(boolean active) {
    if (getClass() == MSMEAndroidAudioDirector.class) MSMEJNI.MSMEAndroidAudioDirector_setActive(swigCPtr, this, active); else MSMEJNI.MSMEAndroidAudioDirector_setActiveSwigExplicitMSMEAndroidAudioDirector(swigCPtr, this, active);
  }

  public void playRingback() {
    if (getClass() == MSMEAndroidAudioDirector.class) MSMEJNI.MSMEAndroidAudioDirector_playRingback(swigCPtr, this); else MSMEJNI.MSMEAndroidAudioDirector_playRingbackSwigExplicitMSMEAndroidAudioDirector(swigCPtr, this);
  }

  public void playDisconnect() {
    if (getClass() == MSMEAndroidAudioDirector.class) MSMEJNI.MSMEAndroidAudioDirector_playDisconnect(swigCPtr, this); else MSMEJNI.MSMEAndroidAudioDirector_playDisconnectSwigExplicitMSMEAndroidAudioDirector(swigCPtr, this);
  }

  public void stop() {
    if (getClass() == MSMEAndroidAudioDirector.class) MSMEJNI.MSMEAndroidAudioDirector_stop(swigCPtr, this); else MSMEJNI.MSMEAndroidAudioDirector_stopSwigExplicitMSMEAndroidAudioDirector(swigCPtr, this);
  }

  public boolean isPlaying() {
    return (getClass() == MSMEAndroidAudioDirector.class) ? MSMEJNI.MSMEAndroidAudioDirector_isPlaying(swigCPtr, this) : MSMEJNI.MSMEAndroidAudioDirector_isPlayingSwigExplicitMSMEAndroidAudioDirector(swigCPtr, this);
  }

}
