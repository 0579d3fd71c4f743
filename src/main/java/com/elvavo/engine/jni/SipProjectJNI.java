/*
 * Connects Java code to a native SIP calling and audio engine through JNI, in both directions.
 * Calls into native code go through the static native methods, which identify a native object by a
 * raw long address and usually also receive its Java wrapper. Events come back from native code
 * through the SwigDirector_ methods, each of which wraps the native string map it receives and
 * passes it to the matching method on a Java delegate object. The class keeps no state of its own,
 * and its static initializer runs swig_module_init once, before any of these methods can execute.
 */
package com.elvavo.engine.jni;

/**
 * Every member is static, so the class is only a table of entry points. Most native methods pair a
 * long address with the Java wrapper of the same object (jarg1 with jarg1_, jarg2 with jarg2_).
 * Because the wrapper is a call argument, the Java object cannot be collected while the native
 * call runs, and its native memory stays valid for that time.
 */
public class SipProjectJNI {
    /**
     * Native code calls into Java through this method when a registration delegate reports that
     * candidate gathering failed. An objarg0 of 0 reaches the delegate as null, so each delegate
     * method must accept a null map. Any other value is wrapped in a new map_string_string with
     * the ownership flag set to false, so the native side still owns the map. Two callbacks that
     * carry the same address therefore produce two separate Java wrappers around one native map.
     */
    public static void SwigDirector_CElvavoSipRegStateDelegate_gatherCandidateFailed(CElvavoSipRegStateDelegate jself, long objarg0) {
    jself.gatherCandidateFailed(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  /**
   * This is the success counterpart of gatherCandidateFailed above, and it uses the same null and
   * non-owning wrapping rules for objarg0.
   */
  public static void SwigDirector_CElvavoSipRegStateDelegate_gatherCandidateOK(CElvavoSipRegStateDelegate jself, long objarg0) {
    jself.gatherCandidateOK(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  /**
   * The four registration callbacks that start here (failed and OK for register, then for
   * unregister) dispatch on the same jself type. They differ only in which delegate method
   * receives the wrapped map.
   */
  public static void SwigDirector_CElvavoSipRegStateDelegate_sipRegFailed(CElvavoSipRegStateDelegate jself, long objarg0) {
    jself.sipRegFailed(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  public static void SwigDirector_CElvavoSipRegStateDelegate_sipRegOK(CElvavoSipRegStateDelegate jself, long objarg0) {
    // When objarg0 is nonzero, the map passed to sipRegOK is a view of native memory. Holding it
    // after the callback returns depends on how long the native side keeps the map alive, so copy
    // out any values needed later.
    jself.sipRegOK(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  public static void SwigDirector_CElvavoSipRegStateDelegate_sipUnregFailed(CElvavoSipRegStateDelegate jself, long objarg0) {
    jself.sipUnregFailed(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  public static void SwigDirector_CElvavoSipRegStateDelegate_sipUnregOK(CElvavoSipRegStateDelegate jself, long objarg0) {
    jself.sipUnregOK(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  /**
   * The call-state callbacks start here and target CElvavoSipCallStateDelegate instead of the
   * registration delegate. Their order in this file has no effect on the order in which native
   * code raises them.
   */
  public static void SwigDirector_CElvavoSipCallStateDelegate_sipBeginTalking(CElvavoSipCallStateDelegate jself, long objarg0) {
    jself.sipBeginTalking(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  public static void SwigDirector_CElvavoSipCallStateDelegate_sipCallCanceled(CElvavoSipCallStateDelegate jself, long objarg0) {
    jself.sipCallCanceled(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  public static void SwigDirector_CElvavoSipCallStateDelegate_sipCallEnded(CElvavoSipCallStateDelegate jself, long objarg0) {
    jself.sipCallEnded(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  /**
   * This callback signals an incoming call. Like the others, it passes null when native code
   * supplies address 0, so the handler must test for null before reading keys.
   */
  public static void SwigDirector_CElvavoSipCallStateDelegate_sipComeInCalling(CElvavoSipCallStateDelegate jself, long objarg0) {
    jself.sipComeInCalling(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  /**
   * The hold-switch event follows the same wrapping rule as the rest. The delegate learns the new
   * hold state only from the entries in the map.
   */
  public static void SwigDirector_CElvavoSipCallStateDelegate_sipOnSwitchHold(CElvavoSipCallStateDelegate jself, long objarg0) {
    jself.sipOnSwitchHold(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  public static void SwigDirector_CElvavoSipCallStateDelegate_sipOutCalling(CElvavoSipCallStateDelegate jself, long objarg0) {
    jself.sipOutCalling(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  public static void SwigDirector_CElvavoSipCallStateDelegate_sipOutRinging(CElvavoSipCallStateDelegate jself, long objarg0) {
    jself.sipOutRinging(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  /**
   * The engine lifecycle callbacks start here. Seven events (starting, started, failed starting,
   * stopping, stopped, failed stopping and a general error or warning) share one delegate type and
   * one argument shape.
   */
  public static void SwigDirector_CElvavoEngineLifecycleDelegate_signalingStackFailedStarting(CElvavoEngineLifecycleDelegate jself, long objarg0) {
    jself.signalingStackFailedStarting(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  public static void SwigDirector_CElvavoEngineLifecycleDelegate_signalingStackFailedStoping(CElvavoEngineLifecycleDelegate jself, long objarg0) {
    jself.signalingStackFailedStoping(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  /**
   * The general error or warning event is delivered through the same path as state changes. A
   * handler that treats it as a state transition must read the map to tell which case it received.
   */
  public static void SwigDirector_CElvavoEngineLifecycleDelegate_signalingStackGeneralErrorWarning(CElvavoEngineLifecycleDelegate jself, long objarg0) {
    jself.signalingStackGeneralErrorWarning(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  public static void SwigDirector_CElvavoEngineLifecycleDelegate_signalingStackStarted(CElvavoEngineLifecycleDelegate jself, long objarg0) {
    jself.signalingStackStarted(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  public static void SwigDirector_CElvavoEngineLifecycleDelegate_signalingStackStarting(CElvavoEngineLifecycleDelegate jself, long objarg0) {
    jself.signalingStackStarting(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  public static void SwigDirector_CElvavoEngineLifecycleDelegate_signalingStackStoping(CElvavoEngineLifecycleDelegate jself, long objarg0) {
    jself.signalingStackStoping(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  public static void SwigDirector_CElvavoEngineLifecycleDelegate_signalingStackStopped(CElvavoEngineLifecycleDelegate jself, long objarg0) {
    jself.signalingStackStopped(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  /**
   * The three media playback callbacks (completed, failed, restarted) target CElvavoMediaDelegate.
   * They are the return path for playback that startFilePlayback further down can begin.
   */
  public static void SwigDirector_CElvavoMediaDelegate_playbackCompleted(CElvavoMediaDelegate jself, long objarg0) {
    jself.playbackCompleted(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  public static void SwigDirector_CElvavoMediaDelegate_playbackFailed(CElvavoMediaDelegate jself, long objarg0) {
    jself.playbackFailed(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  public static void SwigDirector_CElvavoMediaDelegate_playbackRestarted(CElvavoMediaDelegate jself, long objarg0) {
    jself.playbackRestarted(objarg0 == 0 ? null : new map_string_string(objarg0, false));
  }

  /**
   * These native methods invoke the delegate method through normal virtual dispatch on the native
   * object. If a Java subclass overrides the method and is connected as a director, the call can
   * come back into Java through the SwigDirector_ methods above.
   */
  public final static native void CElvavoSipRegStateDelegate_gatherCandidateFailed(long jarg1, CElvavoSipRegStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipRegStateDelegate_gatherCandidateOK(long jarg1, CElvavoSipRegStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipRegStateDelegate_sipRegFailed(long jarg1, CElvavoSipRegStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipRegStateDelegate_sipRegOK(long jarg1, CElvavoSipRegStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipRegStateDelegate_sipUnregFailed(long jarg1, CElvavoSipRegStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipRegStateDelegate_sipUnregOK(long jarg1, CElvavoSipRegStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipCallStateDelegate_sipOutCalling(long jarg1, CElvavoSipCallStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipCallStateDelegate_sipOutRinging(long jarg1, CElvavoSipCallStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipCallStateDelegate_sipComeInCalling(long jarg1, CElvavoSipCallStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipCallStateDelegate_sipBeginTalking(long jarg1, CElvavoSipCallStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipCallStateDelegate_sipCallEnded(long jarg1, CElvavoSipCallStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipCallStateDelegate_sipCallCanceled(long jarg1, CElvavoSipCallStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipCallStateDelegate_sipOnSwitchHold(long jarg1, CElvavoSipCallStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoMediaDelegate_playbackFailed(long jarg1, CElvavoMediaDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoMediaDelegate_playbackCompleted(long jarg1, CElvavoMediaDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoMediaDelegate_playbackRestarted(long jarg1, CElvavoMediaDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoEngineLifecycleDelegate_signalingStackStarting(long jarg1, CElvavoEngineLifecycleDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoEngineLifecycleDelegate_signalingStackStarted(long jarg1, CElvavoEngineLifecycleDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoEngineLifecycleDelegate_signalingStackFailedStarting(long jarg1, CElvavoEngineLifecycleDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoEngineLifecycleDelegate_signalingStackStoping(long jarg1, CElvavoEngineLifecycleDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoEngineLifecycleDelegate_signalingStackStopped(long jarg1, CElvavoEngineLifecycleDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoEngineLifecycleDelegate_signalingStackFailedStoping(long jarg1, CElvavoEngineLifecycleDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoEngineLifecycleDelegate_signalingStackGeneralErrorWarning(long jarg1, CElvavoEngineLifecycleDelegate jarg1_, long jarg2, map_string_string jarg2_);
  /**
   * Each pair reads or writes one string field of the native device-info object at jarg1. Strings
   * are converted across the JNI boundary on every call, so a returned String does not follow
   * later changes made by the setter.
   */
  public final static native String CElvavoDeviceInfo_m_localIp_get(long jarg1, CElvavoDeviceInfo jarg1_);
  public final static native void CElvavoDeviceInfo_m_localIp_set(long jarg1, CElvavoDeviceInfo jarg1_, String jarg2);
  public final static native String CElvavoDeviceInfo_m_elvavoSDKRootPath_get(long jarg1, CElvavoDeviceInfo jarg1_);
  public final static native void CElvavoDeviceInfo_m_elvavoSDKRootPath_set(long jarg1, CElvavoDeviceInfo jarg1_, String jarg2);
  /**
   * new_CElvavoDeviceInfo returns the address of a freshly allocated native object, and
   * delete_CElvavoDeviceInfo frees it. Each address that Java owns must be passed to delete_ once
   * and never used afterwards.
   */
  public final static native long new_CElvavoDeviceInfo();
  public final static native void delete_CElvavoDeviceInfo(long jarg1);
  public final static native long new_CElvavoSipRegStateDelegate();
  public final static native void delete_CElvavoSipRegStateDelegate(long jarg1);
  /**
   * director_connect attaches the Java object to the native delegate at cptr, so that native
   * virtual calls reach the SwigDirector_ methods. mem_own records whether Java owns the native
   * object, and weak_global chooses a weak rather than a strong JNI global reference to the Java
   * object.
   */
  public final static native void CElvavoSipRegStateDelegate_director_connect(CElvavoSipRegStateDelegate obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * The take_or_release flag selects whether ownership of the native delegate is taken or released
   * for the Java object obj at cptr.
   */
  public final static native void CElvavoSipRegStateDelegate_change_ownership(CElvavoSipRegStateDelegate obj, long cptr, boolean take_or_release);
  /**
   * These variants call the base-class implementation directly and bypass virtual dispatch. That
   * lets a Java override call the base behaviour without looping back into itself through the
   * director.
   */
  public final static native void CElvavoSipRegStateDelegate_sipRegOKSwigExplicitCElvavoSipRegStateDelegate(long jarg1, CElvavoSipRegStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipRegStateDelegate_sipRegFailedSwigExplicitCElvavoSipRegStateDelegate(long jarg1, CElvavoSipRegStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipRegStateDelegate_sipUnregOKSwigExplicitCElvavoSipRegStateDelegate(long jarg1, CElvavoSipRegStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipRegStateDelegate_sipUnregFailedSwigExplicitCElvavoSipRegStateDelegate(long jarg1, CElvavoSipRegStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipRegStateDelegate_gatherCandidateOKSwigExplicitCElvavoSipRegStateDelegate(long jarg1, CElvavoSipRegStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipRegStateDelegate_gatherCandidateFailedSwigExplicitCElvavoSipRegStateDelegate(long jarg1, CElvavoSipRegStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  /**
   * The call-state delegate has the same lifecycle set as the registration delegate: allocate,
   * free, connect the director and change ownership.
   */
  public final static native long new_CElvavoSipCallStateDelegate();
  public final static native void delete_CElvavoSipCallStateDelegate(long jarg1);
  public final static native void CElvavoSipCallStateDelegate_director_connect(CElvavoSipCallStateDelegate obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void CElvavoSipCallStateDelegate_change_ownership(CElvavoSipCallStateDelegate obj, long cptr, boolean take_or_release);
  /**
   * These are the explicit base-class calls for the seven call-state events, so an overriding Java
   * method can reach the native default behaviour without recursing.
   */
  public final static native void CElvavoSipCallStateDelegate_sipOutCallingSwigExplicitCElvavoSipCallStateDelegate(long jarg1, CElvavoSipCallStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipCallStateDelegate_sipOutRingingSwigExplicitCElvavoSipCallStateDelegate(long jarg1, CElvavoSipCallStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipCallStateDelegate_sipComeInCallingSwigExplicitCElvavoSipCallStateDelegate(long jarg1, CElvavoSipCallStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipCallStateDelegate_sipBeginTalkingSwigExplicitCElvavoSipCallStateDelegate(long jarg1, CElvavoSipCallStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipCallStateDelegate_sipCallEndedSwigExplicitCElvavoSipCallStateDelegate(long jarg1, CElvavoSipCallStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipCallStateDelegate_sipCallCanceledSwigExplicitCElvavoSipCallStateDelegate(long jarg1, CElvavoSipCallStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoSipCallStateDelegate_sipOnSwitchHoldSwigExplicitCElvavoSipCallStateDelegate(long jarg1, CElvavoSipCallStateDelegate jarg1_, long jarg2, map_string_string jarg2_);
  /**
   * delete_ comes before new_ here, unlike for the other delegates. Declaration order has no
   * effect in Java, so the pairing rule (one delete_ per owned address) still holds.
   */
  public final static native void delete_CElvavoEngineLifecycleDelegate(long jarg1);
  public final static native long new_CElvavoEngineLifecycleDelegate();
  public final static native void CElvavoEngineLifecycleDelegate_director_connect(CElvavoEngineLifecycleDelegate obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void CElvavoEngineLifecycleDelegate_change_ownership(CElvavoEngineLifecycleDelegate obj, long cptr, boolean take_or_release);
  /**
   * These are the explicit base-class calls for the seven lifecycle events, and they serve the
   * same purpose as the call-state variants above.
   */
  public final static native void CElvavoEngineLifecycleDelegate_signalingStackStartingSwigExplicitCElvavoEngineLifecycleDelegate(long jarg1, CElvavoEngineLifecycleDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoEngineLifecycleDelegate_signalingStackStartedSwigExplicitCElvavoEngineLifecycleDelegate(long jarg1, CElvavoEngineLifecycleDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoEngineLifecycleDelegate_signalingStackFailedStartingSwigExplicitCElvavoEngineLifecycleDelegate(long jarg1, CElvavoEngineLifecycleDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoEngineLifecycleDelegate_signalingStackStopingSwigExplicitCElvavoEngineLifecycleDelegate(long jarg1, CElvavoEngineLifecycleDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoEngineLifecycleDelegate_signalingStackStoppedSwigExplicitCElvavoEngineLifecycleDelegate(long jarg1, CElvavoEngineLifecycleDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoEngineLifecycleDelegate_signalingStackFailedStopingSwigExplicitCElvavoEngineLifecycleDelegate(long jarg1, CElvavoEngineLifecycleDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoEngineLifecycleDelegate_signalingStackGeneralErrorWarningSwigExplicitCElvavoEngineLifecycleDelegate(long jarg1, CElvavoEngineLifecycleDelegate jarg1_, long jarg2, map_string_string jarg2_);
  /**
   * The media delegate repeats the allocate, free, connect and ownership set, and adds three
   * explicit base calls for its playback events.
   */
  public final static native long new_CElvavoMediaDelegate();
  public final static native void delete_CElvavoMediaDelegate(long jarg1);
  public final static native void CElvavoMediaDelegate_director_connect(CElvavoMediaDelegate obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void CElvavoMediaDelegate_change_ownership(CElvavoMediaDelegate obj, long cptr, boolean take_or_release);
  public final static native void CElvavoMediaDelegate_playbackFailedSwigExplicitCElvavoMediaDelegate(long jarg1, CElvavoMediaDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoMediaDelegate_playbackCompletedSwigExplicitCElvavoMediaDelegate(long jarg1, CElvavoMediaDelegate jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void CElvavoMediaDelegate_playbackRestartedSwigExplicitCElvavoMediaDelegate(long jarg1, CElvavoMediaDelegate jarg1_, long jarg2, map_string_string jarg2_);
  /**
   * Each getter returns an integer constant that is defined in native code and read on every call.
   * Java code should therefore compare against these getters rather than copying their values into
   * literals that could drift.
   */
  public final static native int NET_QOS_VOE_RX_JITTER_get();
  public final static native int NET_QOS_VOE_RX_PACKET_CNT_get();
  public final static native int NET_QOS_VOE_RX_LOST_CNT_get();
  public final static native int NET_QOS_VOE_TX_PACKET_CNT_get();
  public final static native int NET_QOS_RR_PACKETS_LOST_get();
  public final static native int NET_QOS_RR_MAX_SEQ_NUM_get();
  public final static native int NET_QOS_RR_JITTER_get();
  public final static native int NET_QOS_RR_LOSS_get();
  public final static native int NET_QOS_RR_ROUND_TRIP_get();
  public final static native int NET_QOS_SR_PACKET_CNT_get();
  public final static native int NET_QOS_SR_LAST_SR_TS_get();
  public final static native int NET_QOS_PEER_RTP_AUDIO_STATE_get();
  public final static native int NET_QOS_LOCAL_RTP_AUDIO_STATE_get();
  public final static native int NET_QOS_ICE_STATE_get();
  public final static native int NET_QOS_PEER_RTP_AUDIO_STATE_CHANGE_REASON_get();
  public final static native int NET_QOS_LOCAL_RTP_AUDIO_STATE_CHANGE_REASON_get();
  public final static native int NET_QOS_VOE_BITRATE_get();
  public final static native int NET_QOS_SIZE_get();
  /**
   * Each KEY getter returns a string constant whose name matches one of the integer getters above
   * (for example, NET_QOS_RR_JITTER pairs with NET_QOS_RR_JITTER_KEY). NET_QOS_ICE_STATE and
   * NET_QOS_SIZE have no KEY getter in this list.
   */
  public final static native String NET_QOS_VOE_RX_JITTER_KEY_get();
  public final static native String NET_QOS_VOE_RX_PACKET_CNT_KEY_get();
  public final static native String NET_QOS_VOE_RX_LOST_CNT_KEY_get();
  public final static native String NET_QOS_VOE_TX_PACKET_CNT_KEY_get();
  public final static native String NET_QOS_RR_PACKETS_LOST_KEY_get();
  public final static native String NET_QOS_RR_MAX_SEQ_NUM_KEY_get();
  public final static native String NET_QOS_RR_JITTER_KEY_get();
  public final static native String NET_QOS_RR_LOSS_KEY_get();
  public final static native String NET_QOS_RR_ROUND_TRIP_KEY_get();
  public final static native String NET_QOS_SR_PACKET_CNT_KEY_get();
  public final static native String NET_QOS_SR_LAST_SR_TS_KEY_get();
  public final static native String NET_QOS_PEER_RTP_AUDIO_STATE_KEY_get();
  public final static native String NET_QOS_LOCAL_RTP_AUDIO_STATE_KEY_get();
  public final static native String NET_QOS_PEER_RTP_AUDIO_STATE_CHANGE_REASON_KEY_get();
  public final static native String NET_QOS_LOCAL_RTP_AUDIO_STATE_CHANGE_REASON_KEY_get();
  public final static native String NET_QOS_VOE_BITRATE_KEY_get();
  /**
   * The ICE constants are also read from native code on each call, so their numeric values are set
   * entirely on the native side.
   */
  public final static native int ICE_UNKNOWN_get();
  public final static native int ICE_DISABLED_get();
  public final static native int ICE_ENABLED_NOT_USED_get();
  public final static native int ICE_ENABLED_USED_get();
  /**
   * These methods operate on a native string-to-string map. new_map_string_string__SWIG_0 creates
   * an empty map, and new_map_string_string__SWIG_1 builds a new map from the one passed in.
   * delete_map_string_string frees a map that Java owns, and must not be called on maps received
   * as non-owning wrappers in the callbacks above.
   */
  public final static native void delete_map_string_string(long jarg1);
  public final static native long new_map_string_string__SWIG_0();
  public final static native long new_map_string_string__SWIG_1(long jarg1, map_string_string jarg1_);
  /**
   * size comes back as a long because the native count is wider than a Java int. An empty map
   * gives 0 here and true from map_string_string_empty.
   */
  public final static native long map_string_string_size(long jarg1, map_string_string jarg1_);
  public final static native boolean map_string_string_empty(long jarg1, map_string_string jarg1_);
  public final static native void map_string_string_clear(long jarg1, map_string_string jarg1_);
  /**
   * What get does for a key that is absent is decided natively. Checking has_key first lets the
   * caller avoid relying on that behaviour.
   */
  public final static native String map_string_string_get(long jarg1, map_string_string jarg1_, String jarg2);
  public final static native boolean map_string_string_has_key(long jarg1, map_string_string jarg1_, String jarg2);
  /**
   * set stores a value under a key, and del removes a key. Both change the native map directly, so
   * every Java wrapper around the same address sees the change.
   */
  public final static native void map_string_string_set(long jarg1, map_string_string jarg1_, String jarg2, String jarg3);
  public final static native void map_string_string_del(long jarg1, map_string_string jarg1_, String jarg2);
  /**
   * The two engine ID constants and the UN_INIT value are native integers, read the same way as
   * the QoS constants.
   */
  public final static native int SIPENGINEPRIMARYID_get();
  public final static native int SIPENGINESECONDARYID_get();
  public final static native int CElvavoSipEngine_UN_INIT_get();
  /**
   * The media functions from here to destroyJLHHMediaEngine take no engine address. They therefore
   * act on native state shared by all callers rather than on a particular _ElvavoSipEngine.
   */
  public final static native void createJLHHMediaEngine(String jarg1, int jarg2);
  public final static native void setLevel(int jarg1);
  public final static native int getLevel();
  public final static native void setSpeaker(boolean jarg1);
  public final static native void setMeidaEngineLogPath(String jarg1);
  public final static native void setMute(boolean jarg1);
  public final static native void setEncode(String jarg1);
  /**
   * StartPcmStream reports success as a boolean, and StopPcmStream takes no arguments, so at most
   * one stream is addressed through this pair.
   */
  public final static native boolean StartPcmStream(String jarg1, boolean jarg2, int jarg3, boolean jarg4);
  public final static native void StopPcmStream();
  /**
   * parseRTP and parseRTCP receive a bare long with no wrapper object. Nothing on the Java side
   * keeps any native memory behind that long alive during the call.
   */
  public final static native void parseRTP(long jarg1, int jarg2);
  public final static native void parseRTCP(long jarg1, int jarg2);
  /**
   * getVoiceNetQos returns an int and takes a bare long plus an int, again with no wrapper to tie
   * the long to a Java object.
   */
  public final static native int getVoiceNetQos(long jarg1, int jarg2);
  /**
   * destroyMediaCall and destroyJLHHMediaEngine tear down the shared media state used by the
   * functions above.
   */
  public final static native void destroyMediaCall();
  public final static native void destroyJLHHMediaEngine();
  /**
   * Two constructor overloads, one taking an int and one taking none. Each returns an owned
   * pointer to be released through delete__ElvavoSipEngine.
   */
  public final static native long new__ElvavoSipEngine__SWIG_0(int jarg1);
  public final static native long new__ElvavoSipEngine__SWIG_1();
  /**
   * This frees the engine allocated by either new__ElvavoSipEngine overload, and must be called
   * only for an address that Java owns.
   */
  public final static native void delete__ElvavoSipEngine(long jarg1);
  /**
   * The second overload of cleanElvavoSipEngine omits the boolean flag and leaves its value to the
   * native side.
   */
  public final static native void _ElvavoSipEngine_cleanElvavoSipEngine__SWIG_0(long jarg1, _ElvavoSipEngine jarg1_, boolean jarg2);
  public final static native void _ElvavoSipEngine_cleanElvavoSipEngine__SWIG_1(long jarg1, _ElvavoSipEngine jarg1_);
  /**
   * Each setDelegate4 call passes both the delegate's native address and its Java wrapper. The
   * wrapper stays reachable only during the call itself. Whether the engine keeps the address
   * afterwards is decided natively, so a delegate that should keep receiving callbacks also needs
   * a Java reference that outlives this call.
   */
  public final static native void _ElvavoSipEngine_setDelegate4Register(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, CElvavoSipRegStateDelegate jarg2_);
  public final static native void _ElvavoSipEngine_setDelegate4Call(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, CElvavoSipCallStateDelegate jarg2_);
  public final static native void _ElvavoSipEngine_setDelegate4Lifecycle(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, CElvavoEngineLifecycleDelegate jarg2_);
  public final static native void _ElvavoSipEngine_setDelegate4Media(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, CElvavoMediaDelegate jarg2_);
  /**
   * setDeviceInfo hands over a CElvavoDeviceInfo by address, so the local IP and SDK root path
   * must be set through the accessors above before this call for the engine to see them.
   */
  public final static native void _ElvavoSipEngine_setDeviceInfo(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, CElvavoDeviceInfo jarg2_);
  /**
   * Several engine calls take their parameters as one native string map. The caller builds and
   * fills a map_string_string, then passes its address and wrapper here.
   */
  public final static native void _ElvavoSipEngine_setExtraParam(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, map_string_string jarg2_);
  /**
   * getExtParam reads a single value by string key and does not return a map.
   */
  public final static native String _ElvavoSipEngine_getExtParam(long jarg1, _ElvavoSipEngine jarg1_, String jarg2);
  public final static native void _ElvavoSipEngine_setVoiceParam(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void _ElvavoSipEngine_addHeader(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, map_string_string jarg2_);
  /**
   * Like the other configuration calls, sipInitialize takes a parameter map and returns nothing.
   * Outcomes are reported back through the lifecycle delegate callbacks instead.
   */
  public final static native void _ElvavoSipEngine_sipInitialize(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void _ElvavoSipEngine_gatherLocalCandidates(long jarg1, _ElvavoSipEngine jarg1_);
  public final static native void _ElvavoSipEngine_sipSwitchAudioOutPut(long jarg1, _ElvavoSipEngine jarg1_, int jarg2);
  public final static native int _ElvavoSipEngine_getAudioOutputType(long jarg1, _ElvavoSipEngine jarg1_);
  public final static native void _ElvavoSipEngine_sipEnableICE(long jarg1, _ElvavoSipEngine jarg1_, boolean jarg2);
  /**
   * getCandidatesList returns a raw native address rather than a Java object. Wrapping that
   * address, and deciding who owns it, is left to the caller.
   */
  public final static native long _ElvavoSipEngine_getCandidatesList(long jarg1, _ElvavoSipEngine jarg1_);
  public final static native int _ElvavoSipEngine_getCandidatesListTimeStamp(long jarg1, _ElvavoSipEngine jarg1_);
  /**
   * sipGetNetQos also returns a raw address. The NET_QOS_ keys above are string names for entries
   * in engine QoS data.
   */
  public final static native long _ElvavoSipEngine_sipGetNetQos(long jarg1, _ElvavoSipEngine jarg1_);
  /**
   * logOpen takes no engine address, so it applies globally rather than to a particular engine
   * instance.
   */
  public final static native void _ElvavoSipEngine_logOpen(boolean jarg1);
  public final static native void _ElvavoSipEngine_logOutSipEngine(long jarg1, _ElvavoSipEngine jarg1_);
  public final static native void _ElvavoSipEngine_logSetEngineId(long jarg1, _ElvavoSipEngine jarg1_);
  /**
   * sipRegister reports its result asynchronously through the registration callbacks (sipRegOK or
   * sipRegFailed) rather than through a return value.
   */
  public final static native void _ElvavoSipEngine_sipRegister(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void _ElvavoSipEngine_sipOnNetCall(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, map_string_string jarg2_);
  /**
   * Unlike sipOnNetCall, which takes a parameter map, sipOffNetCall takes a single string.
   */
  public final static native void _ElvavoSipEngine_sipOffNetCall(long jarg1, _ElvavoSipEngine jarg1_, String jarg2);
  /**
   * sipSendDTMF takes a string, a parameter map and a boolean, so the map's address and wrapper
   * sit between the two plain arguments.
   */
  public final static native void _ElvavoSipEngine_sipSendDTMF(long jarg1, _ElvavoSipEngine jarg1_, String jarg2, long jarg3, map_string_string jarg3_, boolean jarg4);
  public final static native void _ElvavoSipEngine_sipRejectCall(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void _ElvavoSipEngine_sipAnswer(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void _ElvavoSipEngine_sipEndCall(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void _ElvavoSipEngine_sipSwitchHold(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, map_string_string jarg2_);
  public final static native void _ElvavoSipEngine_sipSwitchMute(long jarg1, _ElvavoSipEngine jarg1_, long jarg2, map_string_string jarg2_);
  /**
   * isSipMute returns the current mute state directly, while sipSwitchMute just above changes it
   * using a parameter map.
   */
  public final static native boolean _ElvavoSipEngine_isSipMute(long jarg1, _ElvavoSipEngine jarg1_);
  /**
   * getVersion takes no engine address and can be called before any engine exists.
   */
  public final static native String _ElvavoSipEngine_getVersion();
  public final static native int _ElvavoSipEngine_getSipEngineID(long jarg1, _ElvavoSipEngine jarg1_);
  public final static native int _ElvavoSipEngine_getSipEngineState(long jarg1, _ElvavoSipEngine jarg1_);
  /**
   * startFilePlayback returns a boolean for whether playback began. Later progress arrives through
   * the media delegate callbacks.
   */
  public final static native boolean _ElvavoSipEngine_startFilePlayback(long jarg1, _ElvavoSipEngine jarg1_, String jarg2, boolean jarg3, int jarg4, boolean jarg5);
  public final static native void _ElvavoSipEngine_stopFilePlayback(long jarg1, _ElvavoSipEngine jarg1_);
  /**
   * startTransRTP returns an int. resumeTransRTP takes the same five parameters but returns
   * nothing, and closeTransRTP takes none.
   */
  public final static native int startTransRTP(String jarg1, int jarg2, String jarg3, int jarg4, long jarg5);
  public final static native void closeTransRTP();
  public final static native void resumeTransRTP(String jarg1, int jarg2, String jarg3, int jarg4, long jarg5);
  public final static native void sendDTMF(String jarg1);
  /**
   * setICEState takes an int and returns a boolean.
   */
  public final static native boolean setICEState(int jarg1);
  /**
   * enableVoiceQos takes a string and a boolean flag and, like the other free functions here, is
   * not tied to an engine address.
   */
  public final static native void enableVoiceQos(String jarg1, boolean jarg2);

  /**
   * The module initializer is private, so it runs only through the static block below.
   */
  private final static native void swig_module_init();
  static {
    // This runs during class initialization. The class does not load a native library itself, so
    // the library must already be loaded when the class is first used, or this call fails with
    // UnsatisfiedLinkError.
    swig_module_init();
  }
}
