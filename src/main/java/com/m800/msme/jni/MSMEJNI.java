/*
 * Bridges Java to a native calling engine through static native methods and static callback
 * methods. The native methods read engine constants, create and free native objects by raw
 * address, and forward operations into those objects. Proxy classes elsewhere in the package hold
 * a native address and pass it here, usually together with themselves, as the first two arguments.
 * Control comes back up through the SwigDirector_ methods, which wrap incoming addresses in new
 * proxy objects and map int codes to Java enums before calling the overridable Java handler. The
 * static initializer runs native module setup once, when the class is first initialized.
 */
package com.m800.msme.jni;

/**
 * Declares no fields, so all the state it touches lives in the native library and is reached
 * through the long addresses passed in. A native method here works only after the library defining
 * it is loaded. The static initializer at the bottom calls a native method during class
 * initialization.
 */
public class MSMEJNI {
  /**
   * Each constant getter returns the value the native library gives a named engine enum member,
   * read at call time, so Java code never hard-codes the number. A status compared against these
   * getters stays correct if the native numbering changes. Each call crosses into native code, so
   * code that tests often can read a value once and keep it.
   */
  public final static native int eMSME_MEDIA_ERROR_NONE_get();
  public final static native int eMSME_MEDIA_ERROR_NOT_READY_get();
  /**
   * Nothing in this class relates these media error values to one another or orders them. Code
   * that checks an int result against them should compare by equality, not by range or order.
   */
  public final static native int eMSME_MEDIA_ERROR_DEACTIVATING_get();
  public final static native int eMSME_MEDIA_ERROR_MEDIA_DISABLE_INVALID_get();
  public final static native int eMSME_MEDIA_ERROR_MEDIA_ALREADY_DISABLED_get();
  public final static native int eMSME_MEDIA_ERROR_MEDIA_ALREADY_ENABLED_get();
  public final static native int eMSME_MEDIA_ERROR_CALL_TYPE_DOES_NOT_SUPPORT_HOLD_get();
  public final static native int eMSME_MEDIA_ERROR_CALL_TYPE_DOES_NOT_SUPPORT_MEDIA_CONTROL_get();
  public final static native int eMSME_CALL_IS_HELD_BY_REMOTE_get();
  public final static native int eMSME_MEDIA_CALL_IS_ON_HOLD_get();
  public final static native int eMSME_MEDIA_NEGOTIATION_FAILED_get();
  /**
   * MSMEOK_get stands alone. The Base and Last getters that follow come in matching pairs for the
   * status, call, engine and M5T engine families, and any range test must take both bounds from
   * the same family.
   */
  public final static native int MSMEOK_get();
  public final static native int MSMEStatusCodeBase_get();
  public final static native int MSMECallCodeBase_get();
  public final static native int MSMEEngineCodeBase_get();
  public final static native int MSME_M5T_ENGINE_BASE_get();
  /**
   * Each Last getter pairs with the Base getter four lines above it. The numbers, and whether a
   * Last value itself falls inside its range, are fixed natively. A range check written against
   * them should be checked against the values they actually return.
   */
  public final static native int MSMEStatusCodeLast_get();
  public final static native int MSMECallCodeLast_get();
  public final static native int MSMEEngineCodeLast_get();
  public final static native int MSME_M5T_ENGINE_LAST_get();
  /**
   * The progress, timeout and reconnection codes here are plain native ints, like the ended-cause
   * codes below. None of the callback methods at the end of this class converts such a code into
   * an enum, so Java code matching one has to compare it with these getters itself.
   */
  public final static native int MSMECallProgressIncomingCallRejected_get();
  public final static native int MSMECallProgressUpdateResumeSessionId_get();
  public final static native int MSMECallProvisionalResponseTimeout_get();
  public final static native int MSMECallBeingReconnectedByPeer_get();
  /**
   * The ended-cause getters run from here to the reconcile entries and return int.
   * SwigDirector_MSMECallDelegate_callTerminated passes one of its arguments through as a raw
   * long. If a delegate compares that long with these ints, Java widens the int first, so equal
   * numbers still match.
   */
  public final static native int MSMECallEndedCauseError_get();
  public final static native int MSMECallEndedCauseCancelled_get();
  public final static native int MSMECallEndedCauseAbortedByUser_get();
  public final static native int MSMECallEndedCauseHungup_get();
  public final static native int MSMECallEndedCauseNotAnswered_get();
  public final static native int MSMECallEndedCauseMissed_get();
  public final static native int MSMECallEndedCauseBusy_get();
  public final static native int MSMECallEndedCauseTimeout_get();
  public final static native int MSMECallEndedCauseRecipientNotValid_get();
  public final static native int MSMECallEndedCauseNetworkChangedToWiFi_get();
  public final static native int MSMECallEndedCauseNetworkChangedToCellular_get();
  public final static native int MSMECallEndedCauseNetworkChangedToUnknown_get();
  public final static native int MSMECallEndedCauseDenied_get();
  public final static native int MSMECallEndedCauseConfigurationNotSupport_get();
  public final static native int MSMECallEndedCauseEngineNotInitialized_get();
  public final static native int MSMECallEndedCauseEngineNotReady_get();
  public final static native int MSMECallEndedCauseEngineNotRegistered_get();
  public final static native int MSMECallEndedCauseFailedToRegister_get();
  public final static native int MSMECallEndedCauseFailedToReject_get();
  public final static native int MSMECallEndedCauseNoNetwork_get();
  public final static native int MSMECallEndedSbcFailoverFailed_get();
  public final static native int MSMECallEndedAudioUnitFailedToStart_get();
  public final static native int MSMECallEndedCauseNetworkChanged_get();
  public final static native int MSMECallEndedCauseCallReconnectionFailed_get();
  public final static native int MSMECallEndedCauseCallReconnection_get();
  public final static native int MSMECallEndedCausePoorNetwork_get();
  /**
   * The two reconcile getters close the ended-cause family. They are read like the others, by name
   * only, with no grouping into a range on the Java side.
   */
  public final static native int MSMECallEndedReconcileCompleted_get();
  public final static native int MSMECallEndedReconcilePending_get();
  /**
   * The call cipher getters return int, but MSMECall_setMediaSecurityCipherSuite takes a long and
   * MSMECall_mediaSecurityCipherSuite returns one. An int passed in widens implicitly. A long read
   * back compares with == directly, but needs a cast to int before it can drive a switch, since
   * Java does not switch on long.
   */
  public final static native int MSMECall_MEDIA_SECURITY_CIPHER_AES_128_CM_get();
  public final static native int MSMECall_MEDIA_SECURITY_CIPHER_AES_192_CM_get();
  public final static native int MSMECall_MEDIA_SECURITY_CIPHER_AES_256_CM_get();
  public final static native int MSMECall_MEDIA_SECURITY_CIPHER_ALL_get();
  public final static native int MSMECall_MEDIA_SECURITY_CIPHER_NONE_get();
  /**
   * A second set of cipher getters, scoped to the client configuration, mirrors the call set by
   * name. Both sets are read from native code separately, so code should not assume the two
   * families return equal numbers without checking.
   */
  public final static native int MSMEClientConfiguration_MEDIA_SECURITY_CIPHER_AES_128_CM_get();
  public final static native int MSMEClientConfiguration_MEDIA_SECURITY_CIPHER_AES_192_CM_get();
  public final static native int MSMEClientConfiguration_MEDIA_SECURITY_CIPHER_AES_256_CM_get();
  public final static native int MSMEClientConfiguration_MEDIA_SECURITY_CIPHER_ALL_get();
  public final static native int MSMEClientConfiguration_MEDIA_SECURITY_CIPHER_NONE_get();
  /**
   * The purpose getters return ints, the same type that MSMEClientConfiguration_setPurpose takes
   * and MSMEClientConfiguration_supportedPurpose tests. A caller can pass a returned value
   * straight through without conversion.
   */
  public final static native int MSMEClientConfiguration_OFFNET_CALL_get();
  public final static native int MSMEClientConfiguration_ONNET_CALLS_get();
  public final static native int MSMEClientConfiguration_ELVAVO_IN_CALLS_get();
  public final static native int MSMEClientConfiguration_ALL_CALLS_get();
  /**
   * Each set and get pair from here to the port key reaches one native string shared by every
   * caller in the process, not a field of any object. Setting one changes what every later get
   * returns, and what native code reading that value sees, until it is set again.
   */
  public final static native void MSMEClientResourcePriorityMain_set(String value);
  public final static native String MSMEClientResourcePriorityMain_get();
  public final static native void MSMEClientResourcePriorityFallback_set(String value);
  public final static native String MSMEClientResourcePriorityFallback_get();
  public final static native void MSMEClientResourceKeyPriority_set(String value);
  public final static native String MSMEClientResourceKeyPriority_get();
  public final static native void MSMEClientResourceKeyType_set(String value);
  public final static native String MSMEClientResourceKeyType_get();
  public final static native void MSMEClientResourceTypeSBC_set(String value);
  public final static native String MSMEClientResourceTypeSBC_get();
  public final static native void MSMEClientResourceTypeSBCPush_set(String value);
  public final static native String MSMEClientResourceTypeSBCPush_get();
  public final static native void MSMEClientResourceKeyProtocol_set(String value);
  public final static native String MSMEClientResourceKeyProtocol_get();
  public final static native void MSMEClientResourceKeyHost_set(String value);
  public final static native String MSMEClientResourceKeyHost_get();
  public final static native void MSMEClientResourceKeyPort_set(String value);
  public final static native String MSMEClientResourceKeyPort_get();
  /**
   * Only one or two members of the audio input, call state, direction, network state and merged
   * call enums are exposed through this class. They return ints, as the matching state and
   * direction readers further down do.
   */
  public final static native int MSMECallAudioInputState_Muted_get();
  public final static native int MSMECallAudioInputState_Unmuted_get();
  public final static native int MSMECallState_Unknown_get();
  public final static native int MSMECallDirection_Incoming_get();
  public final static native int MSMECallDirection_Outgoing_get();
  /**
   * These three getters return key strings, not values. A caller can use them to look up entries
   * in a StringMap handed to a delegate, testing with StringMap_has_key before StringMap_get.
   */
  public final static native String MSMECallUserInfoStatusCodeKey_get();
  public final static native String MSMECallUserInfoIncomingCallerKey_get();
  public final static native String MSMECallUserInfoIsErrorKey_get();
  public final static native int MSMENetworkState_NetworkStateUnknown_get();
  public final static native int MSMENetworkState_NotReachable_get();
  public final static native int MSMEMergedCallError_MSMEMergedCallErrorNone_get();
  public final static native int MSMEMergedCallError_MSMEMergedCallErrorUnspecified_get();
  public final static native int MSMEMergedCallState_Unknown_get();
  public final static native int MSMEMergedCallEventType_Started_get();
  public final static native int MSMEMergedSingleCallEventType_Added_get();
  /**
   * The media shaping getters return long, not int. This matches the long mode argument of
   * MSMEClientConfiguration_setMediaShapingMode and the long that
   * MSMEClientConfiguration_mediaShapingMode returns, so values move between them without a cast.
   */
  public final static native long MSME_MEDIA_SHAPING_PACKET_HEADERS_get();
  public final static native long MSME_MEDIA_SHAPING_PACKET_SIZE_get();
  public final static native long MSME_MEDIA_SHAPING_DISABLED_get();
  /**
   * Unlike its neighbours, this returns a native address rather than a name or number. The long
   * means something only once a proxy that knows the native type wraps it, and it must not be
   * treated as a count or compared as a code.
   */
  public final static native long EMsmeMediaEventTypeNames_get();
  /**
   * The four rotation getters return ints, the parameter type of MSMECall_setVideoRotation. A
   * returned value can be passed there unchanged.
   */
  public final static native int eRotation_0_get();
  public final static native int eRotaion_180_get();
  public final static native int eRotation_90_get();
  public final static native int eRotation_270_get();
  /**
   * Only one video call profile is exposed here. Its int matches the parameter type of
   * MSMEClient_setVideoCallProfile.
   */
  public final static native int eMSME_VIDEO_CALL_PROFILE_QCIF_15FPS_get();
  /**
   * From here on, a method acting on a native object takes its address as the first long and its
   * Java wrapper as the next argument. Passing the wrapper keeps it reachable for the whole call,
   * so the collector cannot reclaim it and free the native object while native code is still using
   * the address.
   */
  public final static native void StringList_set(long jarg1, StringList jarg1_, int jarg2, String jarg3);
  /**
   * The index is an int, while size and capacity come back as long. A loop such as for (int i = 0;
   * i < size; i++) compares an int with a long, and reaches every entry as long as the list holds
   * fewer than 2147483648 of them.
   */
  public final static native String StringList_get(long jarg1, StringList jarg1_, int jarg2);
  public final static native long StringList_size(long jarg1, StringList jarg1_);
  public final static native long StringList_capacity(long jarg1, StringList jarg1_);
  /**
   * reserve takes a long capacity and adds no entries. add appends one string per call, and clear
   * empties the list in place for every wrapper holding this address.
   */
  public final static native void StringList_reserve(long jarg1, StringList jarg1_, long jarg2);
  public final static native void StringList_add(long jarg1, StringList jarg1_, String jarg2);
  public final static native void StringList_clear(long jarg1, StringList jarg1_);
  public final static native boolean StringList_isEmpty(long jarg1, StringList jarg1_);
  /**
   * Both constructors return the address of a new native list. The second takes a single long with
   * no wrapper beside it, so that long is a plain value rather than another list. Each returned
   * address must reach delete_StringList once.
   */
  public final static native long new_StringList__SWIG_0();
  public final static native long new_StringList__SWIG_1(long jarg1);
  /**
   * Frees the native list at this address. Afterwards the address is invalid: passing it to any
   * StringList method, or to this method again, acts on freed memory.
   */
  public final static native void delete_StringList(long jarg1);
  /**
   * StringMap offers has_key beside get, so code unsure whether a key exists can test first.
   * StringMap_del and StringMap_clear change the map in place, and the change is seen by every
   * wrapper holding the same address.
   */
  public final static native long StringMap_size(long jarg1, StringMap jarg1_);
  public final static native boolean StringMap_empty(long jarg1, StringMap jarg1_);
  public final static native void StringMap_clear(long jarg1, StringMap jarg1_);
  public final static native String StringMap_get(long jarg1, StringMap jarg1_, String jarg2);
  public final static native void StringMap_set(long jarg1, StringMap jarg1_, String jarg2, String jarg3);
  public final static native void StringMap_del(long jarg1, StringMap jarg1_, String jarg2);
  public final static native boolean StringMap_has_key(long jarg1, StringMap jarg1_, String jarg2);
  /**
   * The second map constructor takes an existing map's address and wrapper. This differs from the
   * second list constructor, which takes a plain number.
   */
  public final static native long new_StringMap__SWIG_0();
  public final static native long new_StringMap__SWIG_1(long jarg1, StringMap jarg1_);
  /**
   * Frees a native map. Under the SWIG proxy convention, wrappers built by the callbacks below
   * with the flag true are the ones that release their map this way, and those built with false
   * are not.
   */
  public final static native void delete_StringMap(long jarg1);
  /**
   * A client resource can be filled from a StringMap through setInformation, built fresh from a
   * map by the static createResource, or edited field by field with the setters below. stringMap
   * returns the resource's map as a native address to wrap.
   */
  public final static native void MSMEClientResource_setInformation(long jarg1, MSMEClientResource jarg1_, long jarg2, StringMap jarg2_);
  public final static native long MSMEClientResource_stringMap(long jarg1, MSMEClientResource jarg1_);
  public final static native String MSMEClientResource_key(long jarg1, MSMEClientResource jarg1_);
  public final static native String MSMEClientResource_type(long jarg1, MSMEClientResource jarg1_);
  /**
   * port is read and set as an int, while host, protocol, type, priority and key are Strings. Java
   * does not limit the int to a port range before it reaches native code.
   */
  public final static native int MSMEClientResource_port(long jarg1, MSMEClientResource jarg1_);
  public final static native String MSMEClientResource_host(long jarg1, MSMEClientResource jarg1_);
  public final static native String MSMEClientResource_protocol(long jarg1, MSMEClientResource jarg1_);
  public final static native String MSMEClientResource_priority(long jarg1, MSMEClientResource jarg1_);
  /**
   * createResource is static and returns the address of a new native resource, which is freed
   * through delete_MSMEClientResource. getResourceKey is also static: it builds a String from two
   * Strings and needs no resource object.
   */
  public final static native long MSMEClientResource_createResource(long jarg1, StringMap jarg1_);
  public final static native String MSMEClientResource_getResourceKey(String jarg1, String jarg2);
  public final static native void MSMEClientResource_setHost(long jarg1, MSMEClientResource jarg1_, String jarg2);
  public final static native void MSMEClientResource_setPort(long jarg1, MSMEClientResource jarg1_, int jarg2);
  public final static native void MSMEClientResource_setProtocol(long jarg1, MSMEClientResource jarg1_, String jarg2);
  public final static native void MSMEClientResource_setType(long jarg1, MSMEClientResource jarg1_, String jarg2);
  public final static native void MSMEClientResource_setPriority(long jarg1, MSMEClientResource jarg1_, String jarg2);
  public final static native void delete_MSMEClientResource(long jarg1);
  /**
   * new_MSMEClientRef builds a reference from a client's address and wrapper. lock and __deref__
   * each return another native address, which a caller wraps before use.
   */
  public final static native long MSMEClientRef_lock(long jarg1, MSMEClientRef jarg1_);
  public final static native long MSMEClientRef___deref__(long jarg1, MSMEClientRef jarg1_);
  public final static native void delete_MSMEClientRef(long jarg1);
  public final static native long new_MSMEClientRef(long jarg1, MSMEClient jarg1_);
  /**
   * Ties a Java delegate object to its native counterpart at cptr, so that native virtual calls
   * come back to that object through the SwigDirector_ methods at the end of this class. mem_own
   * and weak_ref set whether the native side owns the memory and whether it holds the Java object
   * by a weak reference.
   */
  public final static native void MSMEClientDelegate_director_connect(MSMEClientDelegate obj, long cptr, boolean mem_own, boolean weak_ref);
  /**
   * Moves ownership of the linked native object between the Java delegate and the native side
   * after the link exists, in the direction selected by take_or_release.
   */
  public final static native void MSMEClientDelegate_change_ownership(MSMEClientDelegate obj, long cptr, boolean take_or_release);
  /**
   * Call references follow the same pattern of lock, dereference, delete and construct as client
   * references, with a call's address and wrapper as the constructor input.
   */
  public final static native long MSMECallRef_lock(long jarg1, MSMECallRef jarg1_);
  public final static native long MSMECallRef___deref__(long jarg1, MSMECallRef jarg1_);
  public final static native void delete_MSMECallRef(long jarg1);
  public final static native long new_MSMECallRef(long jarg1, MSMECall jarg1_);
  /**
   * Call delegates are linked to native code the same way as client delegates. Without this link,
   * native call events have no Java object to reach.
   */
  public final static native void MSMECallDelegate_director_connect(MSMECallDelegate obj, long cptr, boolean mem_own, boolean weak_ref);
  public final static native void MSMECallDelegate_change_ownership(MSMECallDelegate obj, long cptr, boolean take_or_release);
  /**
   * Media shaping is keyed by an int, so one configuration can hold a separate long mode per key,
   * and the reader takes the same int key.
   */
  public final static native void MSMEClientConfiguration_setMediaShapingMode(long jarg1, MSMEClientConfiguration jarg1_, int jarg2, long jarg3);
  public final static native long MSMEClientConfiguration_mediaShapingMode(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  /**
   * Suffixes such as __SWIG_0 and __SWIG_1 mark native overloads of one method with different
   * argument lists. Here the first form carries an extra long beside the int security value, and
   * the second form drops it.
   */
  public final static native void MSMEClientConfiguration_setMediaSecurity__SWIG_0(long jarg1, MSMEClientConfiguration jarg1_, int jarg2, long jarg3);
  public final static native int MSMEClientConfiguration_mediaSecurity__SWIG_0(long jarg1, MSMEClientConfiguration jarg1_, long jarg2);
  public final static native void MSMEClientConfiguration_setMediaSecurity__SWIG_1(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_mediaSecurity__SWIG_1(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * Returns a boolean, so the configuration can refuse a cipher value. A caller that ignores the
   * result cannot tell whether mediaSecurityCipher will return the value it passed.
   */
  public final static native boolean MSMEClientConfiguration_setMediaSecurityCipher(long jarg1, MSMEClientConfiguration jarg1_, long jarg2);
  public final static native long MSMEClientConfiguration_mediaSecurityCipher(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * The boolean feature flags from here through setSupportCallFailover are independent pairs of a
   * setter and a reader on one native configuration. A change made through one wrapper is seen
   * through every wrapper holding the same address.
   */
  public final static native void MSMEClientConfiguration_setEnabledICE(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_isEnabledICE(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportSendDTMFWithSIPInfo(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportSendDTMFWithSIPInfo(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setTargetServerToMSS(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_targetServerToMSS(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native boolean MSMEClientConfiguration_supportAutoRejectIncomingPushCallSinceBusy(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportAutoRejectIncomingPushCallSinceBusy(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportRejectIncomingPushCall(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportRejectIncomingPushCall(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportAutoReconfiguration(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportAutoReconfiguration(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportVideoCall(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportVideoCall(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportAcknowledgePushCall(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportAcknowledgePushCall(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportPlayRingbackToneInEngine(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportPlayRingbackToneInEngine(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportPlayStopToneInEngine(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportPlayStopToneInEngine(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportCallingWithoutRegistration(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportCallingWithoutRegistration(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportCallReconnection(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportCallReconnection(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportMediaSecurityFallbackToInsecure(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportMediaSecurityFallbackToInsecure(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportAutoRejectIncomingCall(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportAutoRejectIncomingCall(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportAutoEndCallWhenReceivingMissedCallNotification(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportAutoEndCallWhenReceivingMissedCallNotification(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportCallReconciliation(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportCallReconciliation(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportCallFailover(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportCallFailover(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  /**
   * Credentials pass in and out as Java Strings. Each read crosses into native code rather than
   * reading a Java field.
   */
  public final static native void MSMEClientConfiguration_setUsername(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_username(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setPassword(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_password(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * The local network port is a Java int. The Java type rejects nothing outside the range 0 to
   * 65535, so such a value reaches native code as given.
   */
  public final static native void MSMEClientConfiguration_setLocalNetworkPort(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_localNetworkPort(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * purpose returns an int; setPurpose stores one; supportedPurpose asks whether a given int is
   * accepted. The purpose getters near the top supply the named values.
   */
  public final static native int MSMEClientConfiguration_purpose(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setPurpose(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native boolean MSMEClientConfiguration_supportedPurpose(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  /**
   * Both setDns and dns take a boolean beside the value, so the DNS setting is addressed through
   * two slots selected by that flag. Reading uses the same flag as writing.
   */
  public final static native void MSMEClientConfiguration_setDns(long jarg1, MSMEClientConfiguration jarg1_, String jarg2, boolean jarg3);
  public final static native String MSMEClientConfiguration_dns(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native void MSMEClientConfiguration_setCaCertPath(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_caCertPath(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setDeviceId(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_deviceId(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setIceSettings(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_iceSettings(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * turnIsEnabled has no matching setter among these methods, so Java can only read it.
   */
  public final static native boolean MSMEClientConfiguration_turnIsEnabled(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * Device properties, SSO token, tones and feature lists travel as single Strings. Their inner
   * format is interpreted natively, with no parsing or checking on the Java side.
   */
  public final static native void MSMEClientConfiguration_setDeviceBuildProperties(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_deviceBuildProperties(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSSOToken(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_SSOToken(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setSupportSSOToken(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportSSOToken(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setRtpLossTone(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_rtpLossTone(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * The packet loss threshold and the network quality report level are plain ints, stored as
   * given. The reader for the report level carries a get prefix, unlike most readers here.
   */
  public final static native void MSMEClientConfiguration_setPacketLossThreshold(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_packetLossThreshold(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setNetworkQualityReportLevel(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_getNetworkQualityReportLevel(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setCallWaitingToneURL(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_callWaitingToneURL(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setHeldCallGoneToneURL(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_heldCallGoneToneURL(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setMergedCallGoneToneURL(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_mergedCallGoneToneURL(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * The three session-limit setters take long values with no check on the Java side, so a negative
   * long passes straight to native code.
   */
  public final static native void MSMEClientConfiguration_setMaxCallSessions(long jarg1, MSMEClientConfiguration jarg1_, long jarg2);
  public final static native long MSMEClientConfiguration_maxCallSessions(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setMaxMergedCallSessions(long jarg1, MSMEClientConfiguration jarg1_, long jarg2);
  public final static native long MSMEClientConfiguration_maxMergedCallSessions(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setMaxCallPerMergedSession(long jarg1, MSMEClientConfiguration jarg1_, long jarg2);
  public final static native long MSMEClientConfiguration_maxCallPerMergedSession(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * The logs destination is an int code and the log path a String. Both are stored on the native
   * configuration alongside the log node lists below.
   */
  public final static native void MSMEClientConfiguration_setLogsDestination(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_logsDestination(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setLogPath(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_logPath(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * Log nodes are managed by name. addLogNode and disableLogNode take a name with a boolean, and
   * removeLogNode takes a name alone. getLogNodes and getDisabledLogNodes return native addresses
   * of lists to wrap, while the AsString forms return one String each, which is easy to log but
   * cannot be edited back into the configuration.
   */
  public final static native void MSMEClientConfiguration_addLogNode(long jarg1, MSMEClientConfiguration jarg1_, String jarg2, boolean jarg3);
  public final static native void MSMEClientConfiguration_disableLogNode(long jarg1, MSMEClientConfiguration jarg1_, String jarg2, boolean jarg3);
  public final static native void MSMEClientConfiguration_removeLogNode(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native long MSMEClientConfiguration_getLogNodes(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native long MSMEClientConfiguration_getDisabledLogNodes(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native String MSMEClientConfiguration_getLogNodesAsString(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native String MSMEClientConfiguration_getDisabledLogNodesAsString(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * The application id, processing feature Strings and user agent are stored and read as whole
   * Strings, each pair reaching the same native field.
   */
  public final static native void MSMEClientConfiguration_setApplicationId(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_applicationId(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setAudioProcessingFeatures(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_audioProcessingFeatures(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setVideoProcessingFeatures(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_videoProcessingFeatures(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setUserAgent(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_userAgent(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * The session timer flag is a separate boolean pair from the feature flags above and works the
   * same way.
   */
  public final static native void MSMEClientConfiguration_setSupportSessionTimer(long jarg1, MSMEClientConfiguration jarg1_, boolean jarg2);
  public final static native boolean MSMEClientConfiguration_supportSessionTimer(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * The timing setters take plain ints with no unit type, so the unit in each method name is the
   * only guide. Thirty passed to an InSec setter and thirty passed to an InMs setter are the same
   * int to Java.
   */
  public final static native void MSMEClientConfiguration_setCallFailoverTimeoutInMs(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_callFailoverTimeoutInMs(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setCallReconnectionMaxRetries(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_callReconnectionMaxRetries(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setCallReconnectionTimeoutInSec(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_callReconnectionTimeoutInSec(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setCallReconnectionOnRtpLossThresholdInMs(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_callReconnectionOnRtpLossThresholdInMs(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setCallReconnectionPacketLossThresholdInMs(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_callReconnectionPacketLossThresholdInMs(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * The reconnection mode is an int code. This class exposes no named values for it, so callers
   * supply the number directly.
   */
  public final static native void MSMEClientConfiguration_setCallReconnectionMode(long jarg1, MSMEClientConfiguration jarg1_, int jarg2);
  public final static native int MSMEClientConfiguration_callReconnectionMode(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * The hold tone, carrier, ring back, stop tone and reconnecting tone are Strings, each stored by
   * its own setter and returned by the matching reader.
   */
  public final static native void MSMEClientConfiguration_setHoldTone(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_holdTone(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setCarrier(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_carrier(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * The heartbeat period is a long, unlike the int timing settings above, so values beyond the int
   * range fit here.
   */
  public final static native void MSMEClientConfiguration_setCallHeartbeatPeriod(long jarg1, MSMEClientConfiguration jarg1_, long jarg2);
  public final static native long MSMEClientConfiguration_callHeartbeatPeriod(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setRingBack(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_ringBack(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setStopTone(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_stopTone(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setCallReconnectingTone(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native String MSMEClientConfiguration_callReconnectingTone(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * Returns a boolean, so the configuration can refuse an interface. There is no method here to
   * remove a single entry: the list can only be emptied whole through
   * flushPriorityNetworkInterfaces.
   */
  public final static native boolean MSMEClientConfiguration_addPriorityNetworkInterface(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native void MSMEClientConfiguration_flushPriorityNetworkInterfaces(long jarg1, MSMEClientConfiguration jarg1_);
  /**
   * The three resource overloads look up a resource by two Strings, by one, or by none, and return
   * its native address for the caller to wrap. setResource stores a resource given by address and
   * wrapper.
   */
  public final static native long MSMEClientConfiguration_resource__SWIG_0(long jarg1, MSMEClientConfiguration jarg1_, String jarg2, String jarg3);
  public final static native long MSMEClientConfiguration_resource__SWIG_1(long jarg1, MSMEClientConfiguration jarg1_, String jarg2);
  public final static native long MSMEClientConfiguration_resource__SWIG_2(long jarg1, MSMEClientConfiguration jarg1_);
  public final static native void MSMEClientConfiguration_setResource(long jarg1, MSMEClientConfiguration jarg1_, long jarg2, MSMEClientResource jarg2_);
  /**
   * A static factory that returns a new native configuration's address, which
   * delete_MSMEClientConfiguration frees.
   */
  public final static native long MSMEClientConfiguration_createConfiguration();
  public final static native void delete_MSMEClientConfiguration(long jarg1);
  /**
   * A client feature object is a Java override point. Native code asks it for an IP address, a
   * network state and an app state through the SwigDirector_ methods below.
   */
  public final static native void MSMEClientFeature_director_connect(MSMEClientFeature obj, long cptr, boolean mem_own, boolean weak_ref);
  public final static native void MSMEClientFeature_change_ownership(MSMEClientFeature obj, long cptr, boolean take_or_release);
  public final static native String MSMEClientFeature_getIPAddress(long jarg1, MSMEClientFeature jarg1_);
  /**
   * Each SwigExplicit form runs the native base implementation directly. This lets a Java override
   * fall back to the default through super without the call bouncing back into Java.
   */
  public final static native String MSMEClientFeature_getIPAddressSwigExplicitMSMEClientFeature(long jarg1, MSMEClientFeature jarg1_);
  /**
   * getNetworkState and getAppState return ints that native code reads as enum values. The network
   * state getters near the top supply named values for the first of them.
   */
  public final static native int MSMEClientFeature_getNetworkState(long jarg1, MSMEClientFeature jarg1_);
  public final static native int MSMEClientFeature_getNetworkStateSwigExplicitMSMEClientFeature(long jarg1, MSMEClientFeature jarg1_);
  public final static native int MSMEClientFeature_getAppState(long jarg1, MSMEClientFeature jarg1_);
  public final static native int MSMEClientFeature_getAppStateSwigExplicitMSMEClientFeature(long jarg1, MSMEClientFeature jarg1_);
  /**
   * Creates a native client feature and returns its address. Unlike the factories for client,
   * configuration and resource, it is not a static method of the wrapped type.
   */
  public final static native long new_MSMEClientFeature();
  public final static native void delete_MSMEClientFeature(long jarg1);
  /**
   * Merged call references follow the same lock, dereference, delete and construct pattern as the
   * call and client references.
   */
  public final static native long MSMEMergedCallRef_lock(long jarg1, MSMEMergedCallRef jarg1_);
  public final static native long MSMEMergedCallRef___deref__(long jarg1, MSMEMergedCallRef jarg1_);
  public final static native void delete_MSMEMergedCallRef(long jarg1);
  public final static native long new_MSMEMergedCallRef(long jarg1, MSMEMergedCall jarg1_);
  /**
   * Links a Java merged call delegate so that native merged call events reach it through the
   * SwigDirector_MSMEMergedCallDelegate methods below.
   */
  public final static native void MSMEMergedCallDelegate_director_connect(MSMEMergedCallDelegate obj, long cptr, boolean mem_own, boolean weak_ref);
  public final static native void MSMEMergedCallDelegate_change_ownership(MSMEMergedCallDelegate obj, long cptr, boolean take_or_release);
  /**
   * isNeedToRemove and uniqueKey exist on merged call, call and client delegates alike. Native
   * code calls them through the director methods, which pass the Java result back unchanged.
   */
  public final static native boolean MSMEMergedCallDelegate_isNeedToRemove(long jarg1, MSMEMergedCallDelegate jarg1_);
  public final static native boolean MSMEMergedCallDelegate_isNeedToRemoveSwigExplicitMSMEMergedCallDelegate(long jarg1, MSMEMergedCallDelegate jarg1_);
  public final static native String MSMEMergedCallDelegate_uniqueKey(long jarg1, MSMEMergedCallDelegate jarg1_);
  public final static native String MSMEMergedCallDelegate_uniqueKeySwigExplicitMSMEMergedCallDelegate(long jarg1, MSMEMergedCallDelegate jarg1_);
  /**
   * Merged call events take the merged call reference as address plus wrapper, the event type as
   * an int and a trailing long. onCallEvent also carries a single call's reference.
   */
  public final static native void MSMEMergedCallDelegate_onMergedCallEvent(long jarg1, MSMEMergedCallDelegate jarg1_, long jarg2, MSMEMergedCallRef jarg2_, int jarg3, long jarg4);
  public final static native void MSMEMergedCallDelegate_onMergedCallEventSwigExplicitMSMEMergedCallDelegate(long jarg1, MSMEMergedCallDelegate jarg1_, long jarg2, MSMEMergedCallRef jarg2_, int jarg3, long jarg4);
  public final static native void MSMEMergedCallDelegate_onCallEvent(long jarg1, MSMEMergedCallDelegate jarg1_, long jarg2, MSMEMergedCallRef jarg2_, int jarg3, long jarg4, MSMECallRef jarg4_, long jarg5);
  public final static native void MSMEMergedCallDelegate_onCallEventSwigExplicitMSMEMergedCallDelegate(long jarg1, MSMEMergedCallDelegate jarg1_, long jarg2, MSMEMergedCallRef jarg2_, int jarg3, long jarg4, MSMECallRef jarg4_, long jarg5);
  public final static native long new_MSMEMergedCallDelegate();
  public final static native void delete_MSMEMergedCallDelegate(long jarg1);
  /**
   * state, hold status and the three times are read from the native merged call on each call. The
   * times come back as int seconds from 1970, so converting to milliseconds must multiply as a
   * long: 1700000000 * 1000 as ints exceeds the int range and wraps.
   */
  public final static native int MSMEMergedCall_state(long jarg1, MSMEMergedCall jarg1_);
  public final static native int MSMEMergedCall_startTimeInSecSince1970(long jarg1, MSMEMergedCall jarg1_);
  public final static native int MSMEMergedCall_endTimeInSecSince1970(long jarg1, MSMEMergedCall jarg1_);
  public final static native int MSMEMergedCall_startTalkingTimeInSecSince1970(long jarg1, MSMEMergedCall jarg1_);
  public final static native boolean MSMEMergedCall_isOnHold(long jarg1, MSMEMergedCall jarg1_);
  /**
   * Returns the address of a native collection of calls, not a Java list. It must be wrapped
   * before use.
   */
  public final static native long MSMEMergedCall_getCalls(long jarg1, MSMEMergedCall jarg1_);
  /**
   * hold and unhold return nothing, so a caller learns the result through isOnHold or through
   * merged call delegate events.
   */
  public final static native void MSMEMergedCall_hold(long jarg1, MSMEMergedCall jarg1_);
  public final static native void MSMEMergedCall_unhold(long jarg1, MSMEMergedCall jarg1_);
  /**
   * add and remove take a String identifier and return a boolean that callers can check.
   */
  public final static native boolean MSMEMergedCall_add(long jarg1, MSMEMergedCall jarg1_, String jarg2);
  public final static native boolean MSMEMergedCall_remove(long jarg1, MSMEMergedCall jarg1_, String jarg2);
  /**
   * The three hangup overloads drop trailing arguments in turn: a String and a boolean, the String
   * alone, or neither. A single call's hangup further down follows the same pattern.
   */
  public final static native void MSMEMergedCall_hangup__SWIG_0(long jarg1, MSMEMergedCall jarg1_, String jarg2, boolean jarg3);
  public final static native void MSMEMergedCall_hangup__SWIG_1(long jarg1, MSMEMergedCall jarg1_, String jarg2);
  public final static native void MSMEMergedCall_hangup__SWIG_2(long jarg1, MSMEMergedCall jarg1_);
  /**
   * The merged call id is a long. MSMEClient_getMergedCall__SWIG_1 takes a long as well.
   */
  public final static native long MSMEMergedCall_id(long jarg1, MSMEMergedCall jarg1_);
  /**
   * Adding or removing a merged call delegate reports success as a boolean, whereas
   * MSMECall_addCallDelegate and MSMECall_removeCallDelegate return nothing.
   */
  public final static native boolean MSMEMergedCall_addDelegate(long jarg1, MSMEMergedCall jarg1_, long jarg2, MSMEMergedCallDelegate jarg2_);
  public final static native boolean MSMEMergedCall_removeDelegate(long jarg1, MSMEMergedCall jarg1_, long jarg2, MSMEMergedCallDelegate jarg2_);
  public final static native void delete_MSMEMergedCall(long jarg1);
  /**
   * Links a Java audio director so that native code can drive mute, activation and tone playback
   * through the SwigDirector_MSMEAndroidAudioDirector methods near the end.
   */
  public final static native void MSMEAndroidAudioDirector_director_connect(MSMEAndroidAudioDirector obj, long cptr, boolean mem_own, boolean weak_ref);
  public final static native void MSMEAndroidAudioDirector_change_ownership(MSMEAndroidAudioDirector obj, long cptr, boolean take_or_release);
  /**
   * Each audio director action has a plain form, which can land in a Java override, and a
   * SwigExplicit form, which runs the native base version when the Java class calls its
   * superclass.
   */
  public final static native void MSMEAndroidAudioDirector_mute(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_muteSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_unmute(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_unmuteSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native boolean MSMEAndroidAudioDirector_isMute(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native boolean MSMEAndroidAudioDirector_isMuteSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_setActive(long jarg1, MSMEAndroidAudioDirector jarg1_, boolean jarg2);
  public final static native void MSMEAndroidAudioDirector_setActiveSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_, boolean jarg2);
  public final static native void MSMEAndroidAudioDirector_playRingback(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_playRingbackSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_playDisconnect(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_playDisconnectSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_stop(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native void MSMEAndroidAudioDirector_stopSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native boolean MSMEAndroidAudioDirector_isPlaying(long jarg1, MSMEAndroidAudioDirector jarg1_);
  public final static native boolean MSMEAndroidAudioDirector_isPlayingSwigExplicitMSMEAndroidAudioDirector(long jarg1, MSMEAndroidAudioDirector jarg1_);
  /**
   * Creates a native audio director and returns its address. An object built this way is released
   * with delete_MSMEAndroidAudioDirector.
   */
  public final static native long new_MSMEAndroidAudioDirector();
  public final static native void delete_MSMEAndroidAudioDirector(long jarg1);
  /**
   * Installs an audio director object on the native audio, giving native code a Java object to
   * call for audio control. The remaining MSMEAudio methods act on the audio itself.
   */
  public final static native void MSMEAudio_setAndriodAudioDirector(long jarg1, MSMEAudio jarg1_, long jarg2, MSMEAndroidAudioDirector jarg2_);
  public final static native void MSMEAudio_mute(long jarg1, MSMEAudio jarg1_);
  public final static native void MSMEAudio_unmute(long jarg1, MSMEAudio jarg1_);
  public final static native boolean MSMEAudio_isMute(long jarg1, MSMEAudio jarg1_);
  /**
   * The audio route is an int code passed to the engine unchanged.
   */
  public final static native void MSMEAudio_setEngineAudioRoute(long jarg1, MSMEAudio jarg1_, int jarg2);
  /**
   * Static, taking no object, so it returns the address of an audio instance the native side
   * already holds. Callers wrap that address before use.
   */
  public final static native long MSMEAudio_getAudioRef();
  public final static native void delete_MSMEAudio(long jarg1);
  /**
   * Custom SIP headers are added by name and value and removed by name alone. Both take the call's
   * address and wrapper.
   */
  public final static native void MSMECall_addCustomSIPHeader(long jarg1, MSMECall jarg1_, String jarg2, String jarg3);
  public final static native void MSMECall_removeCustomSIPHeader(long jarg1, MSMECall jarg1_, String jarg2);
  /**
   * Takes the call's address and wrapper plus one bare long with no wrapper. Nothing keeps a Java
   * object alive for that second address during the call.
   */
  public final static native boolean MSMECall_swapDelegates(long jarg1, MSMECall jarg1_, long jarg2);
  /**
   * The media security readers and setters each have a form with an extra boolean and a form
   * without it, following the overload suffix pattern.
   */
  public final static native boolean MSMECall_mediaSecurity__SWIG_0(long jarg1, MSMECall jarg1_, boolean jarg2);
  public final static native boolean MSMECall_mediaSecurity__SWIG_1(long jarg1, MSMECall jarg1_);
  public final static native boolean MSMECall_mediaSecurityFallbackToInsecure__SWIG_0(long jarg1, MSMECall jarg1_, boolean jarg2);
  public final static native boolean MSMECall_mediaSecurityFallbackToInsecure__SWIG_1(long jarg1, MSMECall jarg1_);
  public final static native void MSMECall_setMediaSecurity__SWIG_0(long jarg1, MSMECall jarg1_, boolean jarg2, boolean jarg3);
  public final static native void MSMECall_setMediaSecurity__SWIG_1(long jarg1, MSMECall jarg1_, boolean jarg2);
  /**
   * The cipher suite travels as a long, matching the configuration's mediaSecurityCipher.
   */
  public final static native long MSMECall_mediaSecurityCipherSuite(long jarg1, MSMECall jarg1_);
  public final static native void MSMECall_setMediaSecurityCipherSuite(long jarg1, MSMECall jarg1_, long jarg2);
  public final static native void MSMECall_setMediaSecurityFallbackToInsecure__SWIG_0(long jarg1, MSMECall jarg1_, boolean jarg2, boolean jarg3);
  public final static native void MSMECall_setMediaSecurityFallbackToInsecure__SWIG_1(long jarg1, MSMECall jarg1_, boolean jarg2);
  /**
   * These media methods take the media type as an int. enableMedia returns an int status rather
   * than a boolean, and rejectMediaOffer has a form with a trailing long and a form without.
   */
  public final static native boolean MSMECall_isMediaOffered(long jarg1, MSMECall jarg1_, int jarg2);
  public final static native boolean MSMECall_isMediaEnabled(long jarg1, MSMECall jarg1_, int jarg2);
  public final static native int MSMECall_enableMedia(long jarg1, MSMECall jarg1_, int jarg2, boolean jarg3);
  public final static native void MSMECall_rejectMediaOffer__SWIG_0(long jarg1, MSMECall jarg1_, int jarg2, long jarg3);
  public final static native void MSMECall_rejectMediaOffer__SWIG_1(long jarg1, MSMECall jarg1_, int jarg2);
  /**
   * Seven overloads each drop one more trailing argument. The fullest takes the surface Object, an
   * int, five longs and a final int; __SWIG_6 keeps only the surface and the int. The surface is
   * typed as Object, so Java does no type check on it.
   */
  public final static native void MSMECall_setVideoRenderSurface__SWIG_0(long jarg1, MSMECall jarg1_, Object jarg2, int jarg3, long jarg4, long jarg5, long jarg6, long jarg7, long jarg8, int jarg9);
  public final static native void MSMECall_setVideoRenderSurface__SWIG_1(long jarg1, MSMECall jarg1_, Object jarg2, int jarg3, long jarg4, long jarg5, long jarg6, long jarg7, long jarg8);
  public final static native void MSMECall_setVideoRenderSurface__SWIG_2(long jarg1, MSMECall jarg1_, Object jarg2, int jarg3, long jarg4, long jarg5, long jarg6, long jarg7);
  public final static native void MSMECall_setVideoRenderSurface__SWIG_3(long jarg1, MSMECall jarg1_, Object jarg2, int jarg3, long jarg4, long jarg5, long jarg6);
  public final static native void MSMECall_setVideoRenderSurface__SWIG_4(long jarg1, MSMECall jarg1_, Object jarg2, int jarg3, long jarg4, long jarg5);
  public final static native void MSMECall_setVideoRenderSurface__SWIG_5(long jarg1, MSMECall jarg1_, Object jarg2, int jarg3, long jarg4);
  public final static native void MSMECall_setVideoRenderSurface__SWIG_6(long jarg1, MSMECall jarg1_, Object jarg2, int jarg3);
  /**
   * Sets the video rotation from an int. The rotation getters near the top supply named values.
   */
  public final static native void MSMECall_setVideoRotation(long jarg1, MSMECall jarg1_, int jarg2);
  /**
   * Returns the address of the call's user info, which is wrapped before use. The key getters near
   * the top name entries to look up in it.
   */
  public final static native long MSMECall_userInfo(long jarg1, MSMECall jarg1_);
  /**
   * Registering and unregistering a call delegate passes the delegate's address and wrapper.
   * Neither method reports success.
   */
  public final static native void MSMECall_addCallDelegate(long jarg1, MSMECall jarg1_, long jarg2, MSMECallDelegate jarg2_);
  public final static native void MSMECall_removeCallDelegate(long jarg1, MSMECall jarg1_, long jarg2, MSMECallDelegate jarg2_);
  /**
   * The call delegate methods from here to new_MSMECallDelegate let Java invoke the native side of
   * each callback. The plain forms dispatch and may land in a Java override; the SwigExplicit
   * forms run the native default that a Java override reaches through super.
   */
  public final static native boolean MSMECallDelegate_isNeedToRemove(long jarg1, MSMECallDelegate jarg1_);
  public final static native boolean MSMECallDelegate_isNeedToRemoveSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_);
  public final static native String MSMECallDelegate_uniqueKey(long jarg1, MSMECallDelegate jarg1_);
  public final static native String MSMECallDelegate_uniqueKeySwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_);
  public final static native void MSMECallDelegate_callHoldByLocal(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callHoldByLocalSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callUnholdByLocal(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callUnholdByLocalSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callHoldByRemote(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callHoldByRemoteSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callUnHoldByRemote(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callUnHoldByRemoteSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callMuted(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callMutedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callUnmuted(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callUnmutedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callStartPlayingFilePlayback(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callStartPlayingFilePlaybackSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callRestartPlayingFilePlayback(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callRestartPlayingFilePlaybackSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callFailedToPlayFilePlayback(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callFailedToPlayFilePlaybackSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callFinishedFilePlayback(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callFinishedFilePlaybackSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callBeginTalking(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callBeginTalkingSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  /**
   * callTerminated and callProgress carry a StringMap as address plus wrapper after the call
   * reference and a long, unlike the simpler events that take only the reference and a long.
   */
  public final static native void MSMECallDelegate_callTerminated(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3, long jarg4, StringMap jarg4_);
  public final static native void MSMECallDelegate_callTerminatedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3, long jarg4, StringMap jarg4_);
  public final static native void MSMECallDelegate_callDial(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callDialSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callWillStartMedia(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callWillStartMediaSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callEstablishing(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callEstablishingSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callAnswering(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callAnsweringSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callAnswered(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callAnsweredSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callProgress(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3, long jarg4, StringMap jarg4_);
  public final static native void MSMECallDelegate_callProgressSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3, long jarg4, StringMap jarg4_);
  public final static native void MSMECallDelegate_callWillDestroy(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  public final static native void MSMECallDelegate_callWillDestroySwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3);
  /**
   * networkQualityReport carries two longs after the call reference. Its director method passes
   * both through unchanged.
   */
  public final static native void MSMECallDelegate_networkQualityReport(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3, long jarg4);
  public final static native void MSMECallDelegate_networkQualityReportSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, long jarg3, long jarg4);
  /**
   * The media events take the media type as an int. The director methods below turn it into an
   * EMsmeMediaType before calling Java.
   */
  public final static native void MSMECallDelegate_callNewMediaOffer(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3);
  public final static native void MSMECallDelegate_callNewMediaOfferSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3);
  public final static native void MSMECallDelegate_callMediaAccepted(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, long jarg4);
  public final static native void MSMECallDelegate_callMediaAcceptedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, long jarg4);
  public final static native void MSMECallDelegate_callMediaRejected(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, long jarg4);
  public final static native void MSMECallDelegate_callMediaRejectedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, long jarg4);
  public final static native void MSMECallDelegate_callMediaRemoved(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, long jarg4);
  public final static native void MSMECallDelegate_callMediaRemovedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, long jarg4);
  public final static native void MSMECallDelegate_callMediaError(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, long jarg4);
  public final static native void MSMECallDelegate_callMediaErrorSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, long jarg4);
  public final static native void MSMECallDelegate_callMediaStreamLost(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, long jarg4);
  public final static native void MSMECallDelegate_callMediaStreamLostSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, long jarg4);
  public final static native void MSMECallDelegate_callMediaStreamResumed(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, long jarg4);
  public final static native void MSMECallDelegate_callMediaStreamResumedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, long jarg4);
  /**
   * The peer camera status is an int here. The matching director method turns it into
   * MSMEVideoCameraSelection.
   */
  public final static native void MSMECallDelegate_callPeerCameraStatusChange(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3);
  public final static native void MSMECallDelegate_callPeerCameraStatusChangeSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3);
  /**
   * The surface view events carry an untyped Object after the call reference, passed through to
   * the delegate as is.
   */
  public final static native void MSMECallDelegate_callEvLocalSurfaceViewCreated(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, Object jarg3);
  public final static native void MSMECallDelegate_callEvLocalSurfaceViewCreatedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, Object jarg3);
  public final static native void MSMECallDelegate_callEvRemoteSurfaceViewCreated(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, Object jarg3);
  public final static native void MSMECallDelegate_callEvRemoteSurfaceViewCreatedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, Object jarg3);
  public final static native void MSMECallDelegate_callMediaRouteChanged(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3);
  public final static native void MSMECallDelegate_callMediaRouteChangedSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3);
  public final static native void MSMECallDelegate_callMediaSecurity(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, boolean jarg4);
  public final static native void MSMECallDelegate_callMediaSecuritySwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, boolean jarg4);
  /**
   * callReconnecting carries an int and a boolean, and callFailedToReconnect an int alone. Their
   * director methods pass the int on without converting it.
   */
  public final static native void MSMECallDelegate_callReconnecting(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, boolean jarg4);
  public final static native void MSMECallDelegate_callReconnectingSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3, boolean jarg4);
  public final static native void MSMECallDelegate_callFailedToReconnect(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3);
  public final static native void MSMECallDelegate_callFailedToReconnectSwigExplicitMSMECallDelegate(long jarg1, MSMECallDelegate jarg1_, long jarg2, MSMECallRef jarg2_, int jarg3);
  /**
   * Creates a native call delegate and returns its address, which delete_MSMECallDelegate frees.
   */
  public final static native long new_MSMECallDelegate();
  public final static native void delete_MSMECallDelegate(long jarg1);
  /**
   * dial has a form taking a String and a bare form. answer and reject act on the call directly,
   * and reject carries a String.
   */
  public final static native void MSMECall_dial__SWIG_0(long jarg1, MSMECall jarg1_, String jarg2);
  public final static native void MSMECall_dial__SWIG_1(long jarg1, MSMECall jarg1_);
  public final static native void MSMECall_answer(long jarg1, MSMECall jarg1_);
  public final static native void MSMECall_reject(long jarg1, MSMECall jarg1_, String jarg2);
  /**
   * hold and unhold return nothing. The outcome reaches Java through the call delegate's hold
   * events or through isHold.
   */
  public final static native void MSMECall_hold(long jarg1, MSMECall jarg1_);
  public final static native void MSMECall_unhold(long jarg1, MSMECall jarg1_);
  /**
   * DTMF digits are sent as one String, with no checking of its characters on the Java side.
   */
  public final static native void MSMECall_sendDTMF(long jarg1, MSMECall jarg1_, String jarg2);
  /**
   * startInterruptTone and startFilePlayback take a String, boolean flags, an int and a trailing
   * long. stopFilePlayback takes only a long.
   */
  public final static native void MSMECall_startInterruptTone(long jarg1, MSMECall jarg1_, String jarg2, boolean jarg3, int jarg4, long jarg5);
  public final static native void MSMECall_startFilePlayback(long jarg1, MSMECall jarg1_, String jarg2, boolean jarg3, int jarg4, boolean jarg5, long jarg6);
  public final static native void MSMECall_stopFilePlayback(long jarg1, MSMECall jarg1_, long jarg2);
  /**
   * The call id is read as a String. It is the kind of value that MSMEClient_getCall and
   * MSMEClient_SwapToThisCall__SWIG_0 take.
   */
  public final static native String MSMECall_callId(long jarg1, MSMECall jarg1_);
  /**
   * Hangup on a single call has the same three overloads as on a merged call.
   */
  public final static native void MSMECall_hangup__SWIG_0(long jarg1, MSMECall jarg1_, String jarg2, boolean jarg3);
  public final static native void MSMECall_hangup__SWIG_1(long jarg1, MSMECall jarg1_, String jarg2);
  public final static native void MSMECall_hangup__SWIG_2(long jarg1, MSMECall jarg1_);
  /**
   * The remote party's name, display name, carrier and user agent are each read from native code
   * as a String on every call.
   */
  public final static native String MSMECall_remoteUsername(long jarg1, MSMECall jarg1_);
  public final static native String MSMECall_remoteDisplayName(long jarg1, MSMECall jarg1_);
  public final static native String MSMECall_remoteCarrier(long jarg1, MSMECall jarg1_);
  public final static native String MSMECall_userAgent(long jarg1, MSMECall jarg1_);
  /**
   * state, callType, direction and statusCode return int codes. The direction getters near the top
   * name two of those values.
   */
  public final static native int MSMECall_state(long jarg1, MSMECall jarg1_);
  public final static native String MSMECall_displayName(long jarg1, MSMECall jarg1_);
  public final static native int MSMECall_callType(long jarg1, MSMECall jarg1_);
  public final static native int MSMECall_direction(long jarg1, MSMECall jarg1_);
  public final static native int MSMECall_statusCode(long jarg1, MSMECall jarg1_);
  /**
   * Start, end and talking times are int seconds from 1970, as on merged calls, so conversion to
   * milliseconds needs long arithmetic.
   */
  public final static native int MSMECall_getStartTimeInSecSince1970(long jarg1, MSMECall jarg1_);
  public final static native int MSMECall_getEndTimeInSecSince1970(long jarg1, MSMECall jarg1_);
  public final static native int MSMECall_getStartTalkingTimeInSecSince1970(long jarg1, MSMECall jarg1_);
  /**
   * isShaping takes two ints, and SetRtpShaping takes two booleans followed by two ints, the same
   * two ints that isShaping queries.
   */
  public final static native boolean MSMECall_isShaping(long jarg1, MSMECall jarg1_, int jarg2, int jarg3);
  public final static native void MSMECall_SetRtpShaping(long jarg1, MSMECall jarg1_, boolean jarg2, boolean jarg3, int jarg4, int jarg5);
  public final static native boolean MSMECall_isHold(long jarg1, MSMECall jarg1_);
  public final static native boolean MSMECall_isElvavoInCall(long jarg1, MSMECall jarg1_);
  /**
   * ICE can be switched per call here as well as on the configuration. isEnableICE reads back the
   * per-call value.
   */
  public final static native void MSMECall_enableICE(long jarg1, MSMECall jarg1_, boolean jarg2);
  public final static native boolean MSMECall_isEnableICE(long jarg1, MSMECall jarg1_);
  /**
   * These readers answer from the native call's current state on each invocation. pushCallId
   * returns a String.
   */
  public final static native boolean MSMECall_hasOtherActiveCalls(long jarg1, MSMECall jarg1_);
  public final static native boolean MSMECall_isPushCall(long jarg1, MSMECall jarg1_);
  public final static native String MSMECall_pushCallId(long jarg1, MSMECall jarg1_);
  /**
   * Frees a native call.
   */
  public final static native void delete_MSMECall(long jarg1);
  /**
   * Client delegate methods follow the same pattern as the call delegate: a plain form that can
   * dispatch to Java and a SwigExplicit form that runs the native default.
   */
  public final static native boolean MSMEClientDelegate_isNeedToRemove(long jarg1, MSMEClientDelegate jarg1_);
  public final static native boolean MSMEClientDelegate_isNeedToRemoveSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_);
  public final static native String MSMEClientDelegate_uniqueKey(long jarg1, MSMEClientDelegate jarg1_);
  public final static native String MSMEClientDelegate_uniqueKeySwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_);
  /**
   * Client lifecycle events carry the client reference and a StringMap, each as address plus
   * wrapper.
   */
  public final static native void MSMEClientDelegate_onClientInitialized(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientInitializedSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientReady(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientReadySwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  /**
   * onClientNotReady adds an int between the client reference and the map. Its director method
   * passes that int on without converting it.
   */
  public final static native void MSMEClientDelegate_onClientNotReady(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, int jarg3, long jarg4, StringMap jarg4_);
  public final static native void MSMEClientDelegate_onClientNotReadySwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, int jarg3, long jarg4, StringMap jarg4_);
  public final static native void MSMEClientDelegate_onClientRegistered(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientRegisteredSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientUnRegistered(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientUnRegisteredSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientRegistrationFailed(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  public final static native void MSMEClientDelegate_onClientRegistrationFailedSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, StringMap jarg3_);
  /**
   * onIncomingCall carries a call reference beside the client reference and the info map.
   */
  public final static native void MSMEClientDelegate_onIncomingCall(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, MSMECallRef jarg3_, long jarg4, StringMap jarg4_);
  public final static native void MSMEClientDelegate_onIncomingCallSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, MSMECallRef jarg3_, long jarg4, StringMap jarg4_);
  /**
   * onOodResponse carries two longs, a short and a boolean. It is the only place in this class
   * that uses short.
   */
  public final static native void MSMEClientDelegate_onOodResponse(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, long jarg4, short jarg5, boolean jarg6);
  public final static native void MSMEClientDelegate_onOodResponseSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, long jarg4, short jarg5, boolean jarg6);
  /**
   * onCallReconcile carries two call references, a boolean and a map. Its director method is the
   * only one that builds its wrappers with the flag false.
   */
  public final static native void MSMEClientDelegate_onCallReconcile(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, MSMECallRef jarg3_, long jarg4, MSMECallRef jarg4_, boolean jarg5, long jarg6, StringMap jarg6_);
  public final static native void MSMEClientDelegate_onCallReconcileSwigExplicitMSMEClientDelegate(long jarg1, MSMEClientDelegate jarg1_, long jarg2, MSMEClientRef jarg2_, long jarg3, MSMECallRef jarg3_, long jarg4, MSMECallRef jarg4_, boolean jarg5, long jarg6, StringMap jarg6_);
  /**
   * Creates a native client delegate and returns its address, which delete_MSMEClientDelegate
   * frees.
   */
  public final static native long new_MSMEClientDelegate();
  public final static native void delete_MSMEClientDelegate(long jarg1);
  /**
   * Returns the address of the client's configuration. Changes made through a wrapper of that
   * address act on the native configuration itself.
   */
  public final static native long MSMEClient_configuration(long jarg1, MSMEClient jarg1_);
  /**
   * start has a form taking a configuration's address and wrapper and a bare form. stop has a
   * boolean form and a bare form.
   */
  public final static native void MSMEClient_start__SWIG_0(long jarg1, MSMEClient jarg1_, long jarg2, MSMEClientConfiguration jarg2_);
  public final static native void MSMEClient_start__SWIG_1(long jarg1, MSMEClient jarg1_);
  public final static native void MSMEClient_stop__SWIG_0(long jarg1, MSMEClient jarg1_, boolean jarg2);
  public final static native void MSMEClient_stop__SWIG_1(long jarg1, MSMEClient jarg1_);
  /**
   * The four createCall overloads share three Strings, a StringMap and a further String. __SWIG_0
   * adds a boolean, __SWIG_1 stops there, __SWIG_2 adds a boolean and a long, and __SWIG_3 puts a
   * long where the boolean was. Each returns a native address for the caller to wrap.
   */
  public final static native long MSMEClient_createCall__SWIG_0(long jarg1, MSMEClient jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, StringMap jarg5_, String jarg6, boolean jarg7);
  public final static native long MSMEClient_createCall__SWIG_1(long jarg1, MSMEClient jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, StringMap jarg5_, String jarg6);
  public final static native long MSMEClient_createCall__SWIG_2(long jarg1, MSMEClient jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, StringMap jarg5_, String jarg6, boolean jarg7, long jarg8);
  public final static native long MSMEClient_createCall__SWIG_3(long jarg1, MSMEClient jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, StringMap jarg5_, String jarg6, long jarg7);
  /**
   * getCurrentCalls returns the address of a native collection. getCall looks one up by String and
   * returns its address.
   */
  public final static native long MSMEClient_getCurrentCalls(long jarg1, MSMEClient jarg1_);
  public final static native long MSMEClient_getCall(long jarg1, MSMEClient jarg1_, String jarg2);
  /**
   * The client state is an int code read from native code on each call.
   */
  public final static native int MSMEClient_clientState(long jarg1, MSMEClient jarg1_);
  /**
   * A call to swap to can be named by its String id or given by a long. Both forms return whether
   * the swap was accepted.
   */
  public final static native boolean MSMEClient_SwapToThisCall__SWIG_0(long jarg1, MSMEClient jarg1_, String jarg2);
  public final static native boolean MSMEClient_SwapToThisCall__SWIG_1(long jarg1, MSMEClient jarg1_, long jarg2);
  /**
   * SendOod takes a String and a long and returns a long. A reply arrives separately through the
   * client delegate's onOodResponse.
   */
  public final static native long MSMEClient_SendOod(long jarg1, MSMEClient jarg1_, String jarg2, long jarg3);
  public final static native String MSMEClient_getMediaEngineName(long jarg1, MSMEClient jarg1_);
  public final static native String MSMEClient_version(long jarg1, MSMEClient jarg1_);
  /**
   * Client delegates are added and removed by address and wrapper, with no result reported.
   */
  public final static native void MSMEClient_addClientDelegate(long jarg1, MSMEClient jarg1_, long jarg2, MSMEClientDelegate jarg2_);
  public final static native void MSMEClient_removeClientDelegate(long jarg1, MSMEClient jarg1_, long jarg2, MSMEClientDelegate jarg2_);
  /**
   * notifyNetworkChange and lifecycleUpdate carry no data beyond the client itself.
   */
  public final static native void MSMEClient_notifyNetworkChange(long jarg1, MSMEClient jarg1_);
  public final static native void MSMEClient_lifecycleUpdate(long jarg1, MSMEClient jarg1_);
  /**
   * hasCallActiveExcept and getNumOfActiveCallsExcept leave out the call named by the String.
   */
  public final static native boolean MSMEClient_hasCallActiveExcept(long jarg1, MSMEClient jarg1_, String jarg2);
  public final static native int MSMEClient_getNumOfActiveCallsExcept(long jarg1, MSMEClient jarg1_, String jarg2);
  public final static native int MSMEClient_getNumOfCalls(long jarg1, MSMEClient jarg1_);
  /**
   * Installs a client feature, by address and wrapper, for the native client to query through its
   * director methods.
   */
  public final static native void MSMEClient_setClientFeature(long jarg1, MSMEClient jarg1_, long jarg2, MSMEClientFeature jarg2_);
  /**
   * The video profile and camera choice are int codes. getSelectedVideoCamera reads the current
   * choice back as an int.
   */
  public final static native void MSMEClient_setVideoCallProfile(long jarg1, MSMEClient jarg1_, int jarg2);
  public final static native void MSMEClient_selectVideoCamera(long jarg1, MSMEClient jarg1_, int jarg2);
  public final static native int MSMEClient_getSelectedVideoCamera(long jarg1, MSMEClient jarg1_);
  public final static native void MSMEClient_connect(long jarg1, MSMEClient jarg1_);
  /**
   * getMergedCall has a bare form and a form taking a long. Both return a native address to wrap.
   */
  public final static native long MSMEClient_getMergedCall__SWIG_0(long jarg1, MSMEClient jarg1_);
  public final static native long MSMEClient_getMergedCall__SWIG_1(long jarg1, MSMEClient jarg1_, long jarg2);
  /**
   * A static factory that returns a new native client's address, which delete_MSMEClient frees.
   */
  public final static native long MSMEClient_createClient();
  /**
   * Both remote notification methods take the notification as a StringMap. catchRemoteNotification
   * returns a long address, while the busy reject returns nothing.
   */
  public final static native void MSMEClient_rejectCallSinceBusyWithRemoteNotification(long jarg1, MSMEClient jarg1_, long jarg2, StringMap jarg2_);
  public final static native long MSMEClient_catchRemoteNotification(long jarg1, MSMEClient jarg1_, long jarg2, StringMap jarg2_);
  public final static native void delete_MSMEClient(long jarg1);
  /**
   * Links a Java connectivity feedback object so that native connectivity tests can report back to
   * it.
   */
  public final static native void MSMEConnectivityFeedback_director_connect(MSMEConnectivityFeedback obj, long cptr, boolean mem_own, boolean weak_ref);
  public final static native void MSMEConnectivityFeedback_change_ownership(MSMEConnectivityFeedback obj, long cptr, boolean take_or_release);
  /**
   * The feedback carries a boolean, two doubles, three ints and a String. The plain form may
   * dispatch to a Java override, and the SwigExplicit form runs the native default.
   */
  public final static native void MSMEConnectivityFeedback_feedback(long jarg1, MSMEConnectivityFeedback jarg1_, boolean jarg2, double jarg3, double jarg4, int jarg5, int jarg6, int jarg7, String jarg8);
  public final static native void MSMEConnectivityFeedback_feedbackSwigExplicitMSMEConnectivityFeedback(long jarg1, MSMEConnectivityFeedback jarg1_, boolean jarg2, double jarg3, double jarg4, int jarg5, int jarg6, int jarg7, String jarg8);
  public final static native long new_MSMEConnectivityFeedback();
  public final static native void delete_MSMEConnectivityFeedback(long jarg1);
  /**
   * Both connectivity checks are static and return nothing. Any result has to come back through
   * the feedback object passed last as address plus wrapper.
   */
  public final static native void MSMEConnectivity_checkBandwidth(String jarg1, String jarg2, int jarg3, int jarg4, int jarg5, int jarg6, int jarg7, long jarg8, MSMEConnectivityFeedback jarg8_);
  public final static native void MSMEConnectivity_checkRTPConnectivity(String jarg1, String jarg2, int jarg3, long jarg4, long jarg5, long jarg6, long jarg7, MSMEConnectivityFeedback jarg7_);
  public final static native void delete_MSMEConnectivity(long jarg1);
  /**
   * Static helpers over a StringMap: keys returns a native address of the key collection,
   * containsKey tests a key, and valueOfKey reads a value as a String.
   */
  public final static native long MSMEUtils_keys(long jarg1, StringMap jarg1_);
  public final static native boolean MSMEUtils_containsKey(long jarg1, StringMap jarg1_, String jarg2);
  public final static native String MSMEUtils_valueOfKey(long jarg1, StringMap jarg1_, String jarg2);
  public final static native void delete_MSMEUtils(long jarg1);
  /**
   * Native code calls these static methods when a virtual function of a linked delegate fires.
   * Each one forwards to the Java object, which runs its override if its subclass has one, and
   * this one returns the Java answer to native code unchanged.
   */
  public static boolean SwigDirector_MSMECallDelegate_isNeedToRemove(MSMECallDelegate self) {
    return self.isNeedToRemove();
  }

  /**
   * The String from uniqueKey goes back to native code as is. Native code receives whatever the
   * Java override returns, null included.
   */
  public static String SwigDirector_MSMECallDelegate_uniqueKey(MSMECallDelegate self) {
    return self.uniqueKey();
  }

  /**
   * Each event wraps the incoming call reference address in a new MSMECallRef with the flag true.
   * Under the SWIG proxy convention this makes the wrapper the owner of that reference. Every
   * event builds a fresh wrapper, so == between two of them is false even for the same call.
   */
  public static void SwigDirector_MSMECallDelegate_callHoldByLocal(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callHoldByLocal(new MSMECallRef(jarg1, true), jarg2);
  }

  public static void SwigDirector_MSMECallDelegate_callUnholdByLocal(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callUnholdByLocal(new MSMECallRef(jarg1, true), jarg2);
  }

  public static void SwigDirector_MSMECallDelegate_callHoldByRemote(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callHoldByRemote(new MSMECallRef(jarg1, true), jarg2);
  }

  public static void SwigDirector_MSMECallDelegate_callUnHoldByRemote(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callUnHoldByRemote(new MSMECallRef(jarg1, true), jarg2);
  }

  public static void SwigDirector_MSMECallDelegate_callMuted(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callMuted(new MSMECallRef(jarg1, true), jarg2);
  }

  public static void SwigDirector_MSMECallDelegate_callUnmuted(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callUnmuted(new MSMECallRef(jarg1, true), jarg2);
  }

  /**
   * The four playback events share one shape: a fresh owning call wrapper and the long passed
   * through unchanged.
   */
  public static void SwigDirector_MSMECallDelegate_callStartPlayingFilePlayback(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callStartPlayingFilePlayback(new MSMECallRef(jarg1, true), jarg2);
  }

  public static void SwigDirector_MSMECallDelegate_callRestartPlayingFilePlayback(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callRestartPlayingFilePlayback(new MSMECallRef(jarg1, true), jarg2);
  }

  public static void SwigDirector_MSMECallDelegate_callFailedToPlayFilePlayback(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callFailedToPlayFilePlayback(new MSMECallRef(jarg1, true), jarg2);
  }

  public static void SwigDirector_MSMECallDelegate_callFinishedFilePlayback(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callFinishedFilePlayback(new MSMECallRef(jarg1, true), jarg2);
  }

  /**
   * callBeginTalking follows the same pattern as the hold and mute events: one owning wrapper plus
   * the raw long.
   */
  public static void SwigDirector_MSMECallDelegate_callBeginTalking(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callBeginTalking(new MSMECallRef(jarg1, true), jarg2);
  }

  /**
   * Besides the call wrapper, callTerminated wraps its info map with the flag true, so the handler
   * receives a map wrapper that owns its native map.
   */
  public static void SwigDirector_MSMECallDelegate_callTerminated(MSMECallDelegate self, long jarg1, long jarg2, long jarg3) {
      self.callTerminated(new MSMECallRef(jarg1, true), jarg2, new StringMap(jarg3, true));
  }

  public static void SwigDirector_MSMECallDelegate_callDial(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callDial(new MSMECallRef(jarg1, true), jarg2);
  }

  public static void SwigDirector_MSMECallDelegate_callWillStartMedia(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callWillStartMedia(new MSMECallRef(jarg1, true), jarg2);
  }

  public static void SwigDirector_MSMECallDelegate_callEstablishing(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callEstablishing(new MSMECallRef(jarg1, true), jarg2);
  }

  public static void SwigDirector_MSMECallDelegate_callAnswering(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callAnswering(new MSMECallRef(jarg1, true), jarg2);
  }

  public static void SwigDirector_MSMECallDelegate_callAnswered(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callAnswered(new MSMECallRef(jarg1, true), jarg2);
  }

  /**
   * callProgress builds its wrappers the same way as callTerminated, with both the call reference
   * and the map wrapped as owners.
   */
  public static void SwigDirector_MSMECallDelegate_callProgress(MSMECallDelegate self, long jarg1, long jarg2, long jarg3) {
      self.callProgress(new MSMECallRef(jarg1, true), jarg2, new StringMap(jarg3, true));
  }

  public static void SwigDirector_MSMECallDelegate_callWillDestroy(MSMECallDelegate self, long jarg1, long jarg2) {
      self.callWillDestroy(new MSMECallRef(jarg1, true), jarg2);
  }

  /**
   * Both longs pass to the Java handler unchanged, with no conversion to a named type.
   */
  public static void SwigDirector_MSMECallDelegate_networkQualityReport(MSMECallDelegate self, long jarg1, long jarg2, long jarg3) {
      self.networkQualityReport(new MSMECallRef(jarg1, true), jarg2, jarg3);
  }

  /**
   * EMsmeMediaType.swigToEnum turns the native int into the matching Java enum constant before the
   * handler sees it. A media type that exists natively but has no Java constant leaves swigToEnum
   * with nothing to return.
   */
  public static void SwigDirector_MSMECallDelegate_callNewMediaOffer(MSMECallDelegate self, long jarg1, int jarg2) {
      self.callNewMediaOffer(new MSMECallRef(jarg1, true), EMsmeMediaType.swigToEnum(jarg2));
  }

  public static void SwigDirector_MSMECallDelegate_callMediaAccepted(MSMECallDelegate self, long jarg1, int jarg2, long jarg3) {
      self.callMediaAccepted(new MSMECallRef(jarg1, true), EMsmeMediaType.swigToEnum(jarg2), jarg3);
  }

  public static void SwigDirector_MSMECallDelegate_callMediaRejected(MSMECallDelegate self, long jarg1, int jarg2, long jarg3) {
      self.callMediaRejected(new MSMECallRef(jarg1, true), EMsmeMediaType.swigToEnum(jarg2), jarg3);
  }

  public static void SwigDirector_MSMECallDelegate_callMediaRemoved(MSMECallDelegate self, long jarg1, int jarg2, long jarg3) {
      self.callMediaRemoved(new MSMECallRef(jarg1, true), EMsmeMediaType.swigToEnum(jarg2), jarg3);
  }

  /**
   * The media error event passes its trailing long unchanged beside the converted media type, like
   * the accepted, rejected and removed events.
   */
  public static void SwigDirector_MSMECallDelegate_callMediaError(MSMECallDelegate self, long jarg1, int jarg2, long jarg3) {
      self.callMediaError(new MSMECallRef(jarg1, true), EMsmeMediaType.swigToEnum(jarg2), jarg3);
  }

  public static void SwigDirector_MSMECallDelegate_callMediaStreamLost(MSMECallDelegate self, long jarg1, int jarg2, long jarg3) {
      self.callMediaStreamLost(new MSMECallRef(jarg1, true), EMsmeMediaType.swigToEnum(jarg2), jarg3);
  }

  public static void SwigDirector_MSMECallDelegate_callMediaStreamResumed(MSMECallDelegate self, long jarg1, int jarg2, long jarg3) {
      self.callMediaStreamResumed(new MSMECallRef(jarg1, true), EMsmeMediaType.swigToEnum(jarg2), jarg3);
  }

  /**
   * The peer camera status is converted with MSMEVideoCameraSelection.swigToEnum, so the handler
   * receives an enum rather than the raw int.
   */
  public static void SwigDirector_MSMECallDelegate_callPeerCameraStatusChange(MSMECallDelegate self, long jarg1, int jarg2) {
      self.callPeerCameraStatusChange(new MSMECallRef(jarg1, true), MSMEVideoCameraSelection.swigToEnum(jarg2));
  }

  /**
   * The surface Object from native code goes to the handler without a cast. The handler must know
   * the concrete type it expects.
   */
  public static void SwigDirector_MSMECallDelegate_callEvLocalSurfaceViewCreated(MSMECallDelegate self, long jarg1, Object jarg2) {
      self.callEvLocalSurfaceViewCreated(new MSMECallRef(jarg1, true), jarg2);
  }

  public static void SwigDirector_MSMECallDelegate_callEvRemoteSurfaceViewCreated(MSMECallDelegate self, long jarg1, Object jarg2) {
      self.callEvRemoteSurfaceViewCreated(new MSMECallRef(jarg1, true), jarg2);
  }

  /**
   * The route change is converted with EMsmeMediaRouteType.swigToEnum before it reaches the
   * handler.
   */
  public static void SwigDirector_MSMECallDelegate_callMediaRouteChanged(MSMECallDelegate self, long jarg1, int jarg2) {
      self.callMediaRouteChanged(new MSMECallRef(jarg1, true), EMsmeMediaRouteType.swigToEnum(jarg2));
  }

  public static void SwigDirector_MSMECallDelegate_callMediaSecurity(MSMECallDelegate self, long jarg1, int jarg2, boolean jarg3) {
      self.callMediaSecurity(new MSMECallRef(jarg1, true), EMsmeMediaType.swigToEnum(jarg2), jarg3);
  }

  /**
   * callReconnecting passes its int straight through with the boolean, unlike the media events
   * above, which convert their int to an enum.
   */
  public static void SwigDirector_MSMECallDelegate_callReconnecting(MSMECallDelegate self, long jarg1, int jarg2, boolean jarg3) {
      self.callReconnecting(new MSMECallRef(jarg1, true), jarg2, jarg3);
  }

  /**
   * callFailedToReconnect likewise passes its int on unconverted.
   */
  public static void SwigDirector_MSMECallDelegate_callFailedToReconnect(MSMECallDelegate self, long jarg1, int jarg2) {
      self.callFailedToReconnect(new MSMECallRef(jarg1, true), jarg2);
  }

  /**
   * The merged call delegate's director methods follow the same pattern as the call delegate's.
   */
  public static boolean SwigDirector_MSMEMergedCallDelegate_isNeedToRemove(MSMEMergedCallDelegate self) {
    return self.isNeedToRemove();
  }

  public static String SwigDirector_MSMEMergedCallDelegate_uniqueKey(MSMEMergedCallDelegate self) {
    return self.uniqueKey();
  }

  /**
   * The merged call wrapper is built with the flag true, and the event type is converted with
   * MSMEMergedCallEventType.swigToEnum.
   */
  public static void SwigDirector_MSMEMergedCallDelegate_onMergedCallEvent(MSMEMergedCallDelegate self, long jarg1, int jarg2, long jarg3) {
      self.onMergedCallEvent(new MSMEMergedCallRef(jarg1, true), MSMEMergedCallEventType.swigToEnum(jarg2), jarg3);
  }

  /**
   * Builds two owning wrappers per event, one for the merged call and one for the single call, and
   * converts the event type with MSMEMergedSingleCallEventType.swigToEnum.
   */
  public static void SwigDirector_MSMEMergedCallDelegate_onCallEvent(MSMEMergedCallDelegate self, long jarg1, int jarg2, long jarg3, long jarg4) {
      self.onCallEvent(new MSMEMergedCallRef(jarg1, true), MSMEMergedSingleCallEventType.swigToEnum(jarg2), new MSMECallRef(jarg3, true), jarg4);
  }

  /**
   * The client delegate's removal check and key go back to native code unchanged, as with the
   * other delegate types.
   */
  public static boolean SwigDirector_MSMEClientDelegate_isNeedToRemove(MSMEClientDelegate self) {
    return self.isNeedToRemove();
  }

  public static String SwigDirector_MSMEClientDelegate_uniqueKey(MSMEClientDelegate self) {
    return self.uniqueKey();
  }

  /**
   * Client lifecycle events wrap the client reference and the info map as owners, each time as new
   * objects.
   */
  public static void SwigDirector_MSMEClientDelegate_onClientInitialized(MSMEClientDelegate self, long jarg1, long jarg2) {
      self.onClientInitialized(new MSMEClientRef(jarg1, true), new StringMap(jarg2, true));
  }

  public static void SwigDirector_MSMEClientDelegate_onClientReady(MSMEClientDelegate self, long jarg1, long jarg2) {
      self.onClientReady(new MSMEClientRef(jarg1, true), new StringMap(jarg2, true));
  }

  /**
   * onClientNotReady passes its int on unconverted between the two wrappers.
   */
  public static void SwigDirector_MSMEClientDelegate_onClientNotReady(MSMEClientDelegate self, long jarg1, int jarg2, long jarg3) {
      self.onClientNotReady(new MSMEClientRef(jarg1, true), jarg2, new StringMap(jarg3, true));
  }

  public static void SwigDirector_MSMEClientDelegate_onClientRegistered(MSMEClientDelegate self, long jarg1, long jarg2) {
      self.onClientRegistered(new MSMEClientRef(jarg1, true), new StringMap(jarg2, true));
  }

  public static void SwigDirector_MSMEClientDelegate_onClientUnRegistered(MSMEClientDelegate self, long jarg1, long jarg2) {
      self.onClientUnRegistered(new MSMEClientRef(jarg1, true), new StringMap(jarg2, true));
  }

  public static void SwigDirector_MSMEClientDelegate_onClientRegistrationFailed(MSMEClientDelegate self, long jarg1, long jarg2) {
      self.onClientRegistrationFailed(new MSMEClientRef(jarg1, true), new StringMap(jarg2, true));
  }

  /**
   * onIncomingCall builds three owning wrappers: client, call and info map.
   */
  public static void SwigDirector_MSMEClientDelegate_onIncomingCall(MSMEClientDelegate self, long jarg1, long jarg2, long jarg3) {
      self.onIncomingCall(new MSMEClientRef(jarg1, true), new MSMECallRef(jarg2, true), new StringMap(jarg3, true));
  }

  /**
   * The only director method that builds its wrappers with false. Under the SWIG proxy convention,
   * the client reference, both call references and the map stay owned by native code, so the
   * handler should copy out what it needs rather than keep these wrappers after it returns.
   */
  public static void SwigDirector_MSMEClientDelegate_onCallReconcile(MSMEClientDelegate self, long jarg1, long jarg2, long jarg3, boolean jarg4, long jarg5) {
      self.onCallReconcile(new MSMEClientRef(jarg1, false), new MSMECallRef(jarg2, false), new MSMECallRef(jarg3, false), jarg4, new StringMap(jarg5, false));
  }

  /**
   * Only the client reference is wrapped; the two longs, the short and the boolean pass through
   * unchanged.
   */
  public static void SwigDirector_MSMEClientDelegate_onOodResponse(MSMEClientDelegate self, long jarg1, long jarg2, long jarg3, short jarg4, boolean jarg5) {
      self.onOodResponse(new MSMEClientRef(jarg1, true), jarg2, jarg3, jarg4, jarg5);
  }

  /**
   * The client feature answers go back to native code unchanged. A network or app state override
   * should return values from getters such as MSMENetworkState_NotReachable_get rather than
   * arbitrary numbers.
   */
  public static String SwigDirector_MSMEClientFeature_getIPAddress(MSMEClientFeature self) {
    return self.getIPAddress();
  }

  public static int SwigDirector_MSMEClientFeature_getNetworkState(MSMEClientFeature self) {
    return self.getNetworkState();
  }

  public static int SwigDirector_MSMEClientFeature_getAppState(MSMEClientFeature self) {
    return self.getAppState();
  }

  /**
   * The audio director callbacks take no call reference. Each forwards straight to the Java
   * object's method of the same name.
   */
  public static void SwigDirector_MSMEAndroidAudioDirector_mute(MSMEAndroidAudioDirector self) {
    self.mute();
  }

  public static void SwigDirector_MSMEAndroidAudioDirector_unmute(MSMEAndroidAudioDirector self) {
    self.unmute();
  }

  public static boolean SwigDirector_MSMEAndroidAudioDirector_isMute(MSMEAndroidAudioDirector self) {
    return self.isMute();
  }

  /**
   * The boolean passes through unchanged to the Java setActive override.
   */
  public static void SwigDirector_MSMEAndroidAudioDirector_setActive(MSMEAndroidAudioDirector self, boolean jarg1) {
    self.setActive(jarg1);
  }

  public static void SwigDirector_MSMEAndroidAudioDirector_playRingback(MSMEAndroidAudioDirector self) {
    self.playRingback();
  }

  public static void SwigDirector_MSMEAndroidAudioDirector_playDisconnect(MSMEAndroidAudioDirector self) {
    self.playDisconnect();
  }

  public static void SwigDirector_MSMEAndroidAudioDirector_stop(MSMEAndroidAudioDirector self) {
    self.stop();
  }

  /**
   * The booleans from isMute and isPlaying go back to native code unchanged.
   */
  public static boolean SwigDirector_MSMEAndroidAudioDirector_isPlaying(MSMEAndroidAudioDirector self) {
    return self.isPlaying();
  }

  /**
   * Delivers connectivity results to the Java feedback object as one boolean, two doubles, three
   * ints and a String, in the same order that the native feedback method takes them after the
   * address and wrapper.
   */
  public static void SwigDirector_MSMEConnectivityFeedback_feedback(MSMEConnectivityFeedback self, boolean jarg1, double jarg2, double jarg3, int jarg4, int jarg5, int jarg6, String jarg7) {
    self.feedback(jarg1, jarg2, jarg3, jarg4, jarg5, jarg6, jarg7);
  }

  static {
      // Runs once, when the class is first initialized. The method it calls is native, so its
      // library must already be loaded; otherwise initialization fails with UnsatisfiedLinkError
      // and every later use of MSMEJNI fails with NoClassDefFoundError.
      MSMEJNI.swig_module_init();
  }
  /**
   * Private, so the static initializer above is its only caller.
   */
  private static final native void swig_module_init();
}
