/*
 * Java proxy for a native call-state listener. Seven event methods cover outgoing calling and
 * ringing, an incoming call, talking, ending, cancelling and hold switching, and each forwards a
 * string-to-string map to native code. Subclasses override them to receive those events. The
 * constructor creates an owned native object and links it to this instance. swigCMemOwn decides
 * whether delete frees it, and the ownership methods move that decision between Java and native
 * code.
 */
package com.elvavo.engine.jni;

public class CElvavoSipCallStateDelegate {
	/**
	 * Native object address, zeroed by delete so later calls skip the free.
	 */
	private long swigCPtr;
	protected boolean swigCMemOwn;
	
	protected CElvavoSipCallStateDelegate(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	/**
	 * A null delegate maps to native pointer 0.
	 */
	protected static long getCPtr(CElvavoSipCallStateDelegate obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	
	protected void finalize() {
		delete();
	}
	
	/**
	 * Synchronized so the finalizer and an explicit caller cannot free the same native object
	 * twice. The pointer is zeroed whether or not it was owned.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				SipProjectJNI.delete_CElvavoSipCallStateDelegate(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	/**
	 * Ownership is cleared before delete, so the pointer is dropped without freeing the native
	 * object.
	 */
	protected void swigDirectorDisconnect() {
		swigCMemOwn = false;
		delete();
	}
	
	/**
	 * Java stops freeing the native object, and change_ownership informs native code.
	 */
	public void swigReleaseOwnership() {
		swigCMemOwn = false;
		SipProjectJNI.CElvavoSipCallStateDelegate_change_ownership(this, swigCPtr, false);
	}
	
	/**
	 * Makes Java responsible again, so the next delete or finalize frees the native object.
	 */
	public void swigTakeOwnership() {
		swigCMemOwn = true;
		SipProjectJNI.CElvavoSipCallStateDelegate_change_ownership(this, swigCPtr, true);
	}
	
	/**
	 * Ownership is true here, and that flag is passed to the connect call together with this
	 * instance and its pointer.
	 */
	public CElvavoSipCallStateDelegate() {
		this(SipProjectJNI.new_CElvavoSipCallStateDelegate(), true);
		SipProjectJNI.CElvavoSipCallStateDelegate_director_connect(this, swigCPtr, swigCMemOwn, true);
	}
	
	/**
	 * Base-class instances take the native virtual path. Any subclass takes the explicit base
	 * path, so a super call cannot be dispatched back to the override and recurse. The other six
	 * event methods follow the same rule.
	 */
	public void sipOutCalling(map_string_string object) {
		if (getClass() == CElvavoSipCallStateDelegate.class) {
			SipProjectJNI.CElvavoSipCallStateDelegate_sipOutCalling(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoSipCallStateDelegate_sipOutCallingSwigExplicitCElvavoSipCallStateDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
	public void sipOutRinging(map_string_string object) {
		if (getClass() == CElvavoSipCallStateDelegate.class) {
			SipProjectJNI.CElvavoSipCallStateDelegate_sipOutRinging(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoSipCallStateDelegate_sipOutRingingSwigExplicitCElvavoSipCallStateDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
	public void sipComeInCalling(map_string_string object) {
		if (getClass() == CElvavoSipCallStateDelegate.class) {
			SipProjectJNI.CElvavoSipCallStateDelegate_sipComeInCalling(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoSipCallStateDelegate_sipComeInCallingSwigExplicitCElvavoSipCallStateDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
	public void sipBeginTalking(map_string_string object) {
		if (getClass() == CElvavoSipCallStateDelegate.class) {
			SipProjectJNI.CElvavoSipCallStateDelegate_sipBeginTalking(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoSipCallStateDelegate_sipBeginTalkingSwigExplicitCElvavoSipCallStateDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
	public void sipCallEnded(map_string_string object) {
		if (getClass() == CElvavoSipCallStateDelegate.class) {
			SipProjectJNI.CElvavoSipCallStateDelegate_sipCallEnded(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoSipCallStateDelegate_sipCallEndedSwigExplicitCElvavoSipCallStateDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
	public void sipCallCanceled(map_string_string object) {
		if (getClass() == CElvavoSipCallStateDelegate.class) {
			SipProjectJNI.CElvavoSipCallStateDelegate_sipCallCanceled(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoSipCallStateDelegate_sipCallCanceledSwigExplicitCElvavoSipCallStateDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
	public void sipOnSwitchHold(map_string_string object) {
		if (getClass() == CElvavoSipCallStateDelegate.class) {
			SipProjectJNI.CElvavoSipCallStateDelegate_sipOnSwitchHold(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoSipCallStateDelegate_sipOnSwitchHoldSwigExplicitCElvavoSipCallStateDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
}
