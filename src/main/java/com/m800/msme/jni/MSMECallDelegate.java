/*
 * Java-side handle for a native call-event listener whose event methods can be overridden in Java
 * and reached from native code. The public constructor allocates a native object, takes ownership
 * of it and connects it back to this instance. delete, finalize and the two ownership methods then
 * decide whether and when that native object is freed. Every event method chooses between two
 * native entry points by checking whether the runtime class is exactly this base class. Each
 * object argument is passed as its raw pointer together with the Java object itself, and each enum
 * as its integer value.
 */
package com.m800.msme.jni;

public class MSMECallDelegate {
  /**
   * Address of the native object, where 0 means none is attached: after delete(), or when built
   * from a 0 pointer; getCPtr also reports 0 for a null instance.
   */
  private transient long swigCPtr;
  /**
   * True only while this Java object is responsible for freeing the native object; delete() clears
   * it before freeing, so the native object is never freed twice.
   */
  private transient boolean swigCMemOwn;
  /**
   * Wraps an existing native pointer without allocating anything; cMemoryOwn decides whether
   * delete() will later free it.
   */
  protected MSMECallDelegate(long cPtr, boolean cMemoryOwn) {    swigCMemOwn = cMemoryOwn;    swigCPtr = cPtr;  }
  /**
   * Static so that it can accept null and return 0 for it, which is how a null argument reaches
   * the native calls as a null pointer.
   */
  protected static long getCPtr(MSMECallDelegate obj) {    return (obj == null) ? 0 : obj.swigCPtr;  }
  /**
   * Garbage collection runs delete(), so an owned native object is freed once this wrapper becomes
   * unreachable, unless delete() already ran.
   */
  @SuppressWarnings("deprecation")
protected void finalize() {    delete();  }
  /**
   * Synchronized and repeatable: the pointer is zeroed in both branches, so later calls, including
   * the one from finalize, do nothing. A pointer that is not owned is only forgotten, never freed.
   * After this, the event methods pass 0 as this object's pointer.
   */
  public synchronized void delete() {    if (swigCPtr != 0) {      if (swigCMemOwn) {        swigCMemOwn = false;        MSMEJNI.delete_MSMECallDelegate(swigCPtr);      }      swigCPtr = 0;    }  }
  /**
   * Ownership is cleared before delete(), so the native object survives and only this wrapper's
   * pointer is dropped.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }
  /**
   * Hands the job of freeing to native code. Java will no longer free the object on delete() or
   * collection, and the native side is told through change_ownership with false.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    MSMEJNI.MSMECallDelegate_change_ownership(this, swigCPtr, false);
  }
  /**
   * Reverse of swigReleaseOwnership: Java becomes responsible again, so delete() or finalization
   * will free the native object.
   */
  public void swigTakeOwnership() {
    swigCMemOwn = true;
    MSMEJNI.MSMECallDelegate_change_ownership(this, swigCPtr, true);
  }
  /**
   * Allocates a native delegate owned by this wrapper, then connects it back to this instance so
   * native calls can reach Java overrides. The connect step must follow this(...), because it
   * needs swigCPtr already set.
   */
  public MSMECallDelegate() {    this(MSMEJNI.new_MSMECallDelegate(), true);    MSMEJNI.MSMECallDelegate_director_connect(this, swigCPtr, swigCMemOwn, true);  }
  /**
   * The exact-class test picks the route. A plain MSMECallDelegate uses the regular native entry.
   * In a subclass this code runs only when an override calls super, so the SwigExplicit entry runs
   * the native base implementation directly instead of dispatching back into the Java override and
   * recursing. Every event method below follows this same rule.
   */
  public boolean isNeedToRemove() {
    return (getClass() == MSMECallDelegate.class) ? MSMEJNI.MSMECallDelegate_isNeedToRemove(swigCPtr, this) : MSMEJNI.MSMECallDelegate_isNeedToRemoveSwigExplicitMSMECallDelegate(swigCPtr, this);
  }

  /**
   * Same routing as isNeedToRemove; it returns whatever String the native implementation produces.
   */
  public String uniqueKey() {
    return (getClass() == MSMECallDelegate.class) ? MSMEJNI.MSMECallDelegate_uniqueKey(swigCPtr, this) : MSMEJNI.MSMECallDelegate_uniqueKeySwigExplicitMSMECallDelegate(swigCPtr, this);
  }

  /**
   * fromCallRef is sent both as its raw pointer (0 when null) and as the Java object; timestampMs
   * is forwarded unchanged.
   */
  public void callHoldByLocal(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callHoldByLocal(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callHoldByLocalSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  public void callUnholdByLocal(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callUnholdByLocal(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callUnholdByLocalSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  public void callHoldByRemote(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callHoldByRemote(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callHoldByRemoteSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  public void callUnHoldByRemote(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callUnHoldByRemote(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callUnHoldByRemoteSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  public void callMuted(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callMuted(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callMutedSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  public void callUnmuted(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callUnmuted(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callUnmutedSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  public void callStartPlayingFilePlayback(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callStartPlayingFilePlayback(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callStartPlayingFilePlaybackSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  public void callRestartPlayingFilePlayback(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callRestartPlayingFilePlayback(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callRestartPlayingFilePlaybackSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  public void callFailedToPlayFilePlayback(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callFailedToPlayFilePlayback(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callFailedToPlayFilePlaybackSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  public void callFinishedFilePlayback(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callFinishedFilePlayback(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callFinishedFilePlaybackSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  public void callBeginTalking(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callBeginTalking(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callBeginTalkingSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  /**
   * callInfo travels the same way as fromCallRef, as pointer plus object, so a null map reaches
   * native code as pointer 0.
   */
  public void callTerminated(MSMECallRef fromCallRef, long timestampMs, StringMap callInfo) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callTerminated(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs, StringMap.getCPtr(callInfo), callInfo); else MSMEJNI.MSMECallDelegate_callTerminatedSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs, StringMap.getCPtr(callInfo), callInfo);
  }

  public void callDial(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callDial(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callDialSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  public void callWillStartMedia(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callWillStartMedia(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callWillStartMediaSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  public void callEstablishing(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callEstablishing(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callEstablishingSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  public void callAnswering(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callAnswering(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callAnsweringSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  public void callAnswered(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callAnswered(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callAnsweredSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  /**
   * Same shape as callTerminated: the call reference, the timestamp, and the map as pointer plus
   * object.
   */
  public void callProgress(MSMECallRef fromCallRef, long timestampMs, StringMap callInfo) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callProgress(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs, StringMap.getCPtr(callInfo), callInfo); else MSMEJNI.MSMECallDelegate_callProgressSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs, StringMap.getCPtr(callInfo), callInfo);
  }

  public void callWillDestroy(MSMECallRef fromCallRef, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callWillDestroy(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs); else MSMEJNI.MSMECallDelegate_callWillDestroySwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs);
  }

  /**
   * score is forwarded as a long, with no range check on the Java side.
   */
  public void networkQualityReport(MSMECallRef fromCallRef, long timestampMs, long score) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_networkQualityReport(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs, score); else MSMEJNI.MSMECallDelegate_networkQualityReportSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, timestampMs, score);
  }

  /**
   * The media type is converted with swigValue(), so a null newMediaType throws
   * NullPointerException before any native call is made; unlike most events, this one carries no
   * timestamp.
   */
  public void callNewMediaOffer(MSMECallRef fromCallRef, EMsmeMediaType newMediaType) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callNewMediaOffer(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, newMediaType.swigValue()); else MSMEJNI.MSMECallDelegate_callNewMediaOfferSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, newMediaType.swigValue());
  }

  public void callMediaAccepted(MSMECallRef fromCallRef, EMsmeMediaType newMediaType, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callMediaAccepted(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, newMediaType.swigValue(), timestampMs); else MSMEJNI.MSMECallDelegate_callMediaAcceptedSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, newMediaType.swigValue(), timestampMs);
  }

  /**
   * Takes the same arguments as callMediaAccepted; the enum is converted first, so a null type
   * fails before reaching native code.
   */
  public void callMediaRejected(MSMECallRef fromCallRef, EMsmeMediaType mediaType, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callMediaRejected(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, mediaType.swigValue(), timestampMs); else MSMEJNI.MSMECallDelegate_callMediaRejectedSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, mediaType.swigValue(), timestampMs);
  }

  public void callMediaRemoved(MSMECallRef fromCallRef, EMsmeMediaType mediaType, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callMediaRemoved(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, mediaType.swigValue(), timestampMs); else MSMEJNI.MSMECallDelegate_callMediaRemovedSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, mediaType.swigValue(), timestampMs);
  }

  public void callMediaError(MSMECallRef fromCallRef, EMsmeMediaType mediaType, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callMediaError(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, mediaType.swigValue(), timestampMs); else MSMEJNI.MSMECallDelegate_callMediaErrorSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, mediaType.swigValue(), timestampMs);
  }

  public void callMediaStreamLost(MSMECallRef fromCallRef, EMsmeMediaType mediaType, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callMediaStreamLost(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, mediaType.swigValue(), timestampMs); else MSMEJNI.MSMECallDelegate_callMediaStreamLostSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, mediaType.swigValue(), timestampMs);
  }

  public void callMediaStreamResumed(MSMECallRef fromCallRef, EMsmeMediaType mediaType, long timestampMs) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callMediaStreamResumed(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, mediaType.swigValue(), timestampMs); else MSMEJNI.MSMECallDelegate_callMediaStreamResumedSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, mediaType.swigValue(), timestampMs);
  }

  /**
   * The camera selection is sent as its integer value, and a null selection throws before the
   * native call.
   */
  public void callPeerCameraStatusChange(MSMECallRef fromCallRef, MSMEVideoCameraSelection newCameraSelection) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callPeerCameraStatusChange(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, newCameraSelection.swigValue()); else MSMEJNI.MSMECallDelegate_callPeerCameraStatusChangeSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, newCameraSelection.swigValue());
  }

  /**
   * location is an untyped Object passed through unchanged, so nothing on the Java side checks its
   * type; the call reference follows the usual pointer-plus-object rule.
   */
  public void callEvLocalSurfaceViewCreated(MSMECallRef mMSMEVideoCallRef, Object location) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callEvLocalSurfaceViewCreated(swigCPtr, this, MSMECallRef.getCPtr(mMSMEVideoCallRef), mMSMEVideoCallRef, location); else MSMEJNI.MSMECallDelegate_callEvLocalSurfaceViewCreatedSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(mMSMEVideoCallRef), mMSMEVideoCallRef, location);
  }

  public void callEvRemoteSurfaceViewCreated(MSMECallRef mMSMEVideoCallRef, Object location) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callEvRemoteSurfaceViewCreated(swigCPtr, this, MSMECallRef.getCPtr(mMSMEVideoCallRef), mMSMEVideoCallRef, location); else MSMEJNI.MSMECallDelegate_callEvRemoteSurfaceViewCreatedSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(mMSMEVideoCallRef), mMSMEVideoCallRef, location);
  }

  /**
   * The route type is converted with swigValue(), so a null route throws before the native call.
   */
  public void callMediaRouteChanged(MSMECallRef fromCallRef, EMsmeMediaRouteType newMediaRouteType) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callMediaRouteChanged(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, newMediaRouteType.swigValue()); else MSMEJNI.MSMECallDelegate_callMediaRouteChangedSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, newMediaRouteType.swigValue());
  }

  public void callMediaSecurity(MSMECallRef fromCallRef, EMsmeMediaType newMediaType, boolean secure) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callMediaSecurity(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, newMediaType.swigValue(), secure); else MSMEJNI.MSMECallDelegate_callMediaSecuritySwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, newMediaType.swigValue(), secure);
  }

  /**
   * retryAttempt and automatic are forwarded unchanged; nothing here bounds retryAttempt.
   */
  public void callReconnecting(MSMECallRef fromCallRef, int retryAttempt, boolean automatic) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callReconnecting(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, retryAttempt, automatic); else MSMEJNI.MSMECallDelegate_callReconnectingSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, retryAttempt, automatic);
  }

  /**
   * Same routing as the other events; only the attempt number goes along with the call reference.
   */
  public void callFailedToReconnect(MSMECallRef fromCallRef, int retryAttempt) {
    if (getClass() == MSMECallDelegate.class) MSMEJNI.MSMECallDelegate_callFailedToReconnect(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, retryAttempt); else MSMEJNI.MSMECallDelegate_callFailedToReconnectSwigExplicitMSMECallDelegate(swigCPtr, this, MSMECallRef.getCPtr(fromCallRef), fromCallRef, retryAttempt);
  }

}
