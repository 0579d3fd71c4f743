/*
 * Java proxy for a native signalling-stack lifecycle listener. The constructor creates an owned
 * native object and links it to this instance. Each of the seven event methods forwards a
 * string-to-string map to native code. Subclasses override these methods to receive stack
 * starting, started, stopping, stopped, failure and warning events from native code. swigCMemOwn
 * decides whether delete frees the native object, and the ownership methods move that decision
 * between Java and native code.
 */
package com.elvavo.engine.jni;

public class CElvavoEngineLifecycleDelegate {
	/**
	 * Address of the native object, zeroed by delete.
	 */
	private long swigCPtr;
	/**
	 * True when this Java object must free the native object in delete.
	 */
	protected boolean swigCMemOwn;
	
	protected CElvavoEngineLifecycleDelegate(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	/**
	 * Returns 0 for a null argument, so a missing delegate reaches native code as pointer 0.
	 */
	protected static long getCPtr(CElvavoEngineLifecycleDelegate obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	
	protected void finalize() {
		delete();
	}
	
	/**
	 * Synchronized so an explicit call and the finalizer cannot both free the object. The first
	 * call frees the native object only if it is owned, then zeroes the pointer so later calls do
	 * nothing.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				SipProjectJNI.delete_CElvavoEngineLifecycleDelegate(swigCPtr);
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
	 * Hands the native object's lifetime to native code. Java delete and finalize will no longer
	 * free it, and change_ownership tells the native side the same.
	 */
	public void swigReleaseOwnership() {
		swigCMemOwn = false;
		SipProjectJNI.CElvavoEngineLifecycleDelegate_change_ownership(this, swigCPtr, false);
	}
	
	/**
	 * Makes Java responsible again, so the next delete or finalize frees the native object.
	 */
	public void swigTakeOwnership() {
		swigCMemOwn = true;
		SipProjectJNI.CElvavoEngineLifecycleDelegate_change_ownership(this, swigCPtr, true);
	}
	
	/**
	 * The native object is created as owned. The connect call then receives this instance, its
	 * pointer and that ownership flag, so native code can call back into this Java object.
	 */
	public CElvavoEngineLifecycleDelegate() {
		this(SipProjectJNI.new_CElvavoEngineLifecycleDelegate(), true);
		SipProjectJNI.CElvavoEngineLifecycleDelegate_director_connect(this, swigCPtr, swigCMemOwn, true);
	}
	
	/**
	 * Exact base-class instances use the native virtual call. Subclass instances call the base
	 * implementation explicitly, because a virtual call from a subclass, such as through super,
	 * would be routed back to the Java override and recurse.
	 */
	public void signalingStackStarting(map_string_string object) {
		if (getClass() == CElvavoEngineLifecycleDelegate.class) {
			SipProjectJNI.CElvavoEngineLifecycleDelegate_signalingStackStarting(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoEngineLifecycleDelegate_signalingStackStartingSwigExplicitCElvavoEngineLifecycleDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
	/**
	 * The same dispatch rule as signalingStackStarting applies here and in each later event
	 * method.
	 */
	public void signalingStackStarted(map_string_string object) {
		if (getClass() == CElvavoEngineLifecycleDelegate.class) {
			SipProjectJNI.CElvavoEngineLifecycleDelegate_signalingStackStarted(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoEngineLifecycleDelegate_signalingStackStartedSwigExplicitCElvavoEngineLifecycleDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
	public void signalingStackFailedStarting(map_string_string object) {
		if (getClass() == CElvavoEngineLifecycleDelegate.class) {
			SipProjectJNI.CElvavoEngineLifecycleDelegate_signalingStackFailedStarting(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoEngineLifecycleDelegate_signalingStackFailedStartingSwigExplicitCElvavoEngineLifecycleDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
	public void signalingStackStoping(map_string_string object) {
		if (getClass() == CElvavoEngineLifecycleDelegate.class) {
			SipProjectJNI.CElvavoEngineLifecycleDelegate_signalingStackStoping(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoEngineLifecycleDelegate_signalingStackStopingSwigExplicitCElvavoEngineLifecycleDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
	public void signalingStackStopped(map_string_string object) {
		if (getClass() == CElvavoEngineLifecycleDelegate.class) {
			SipProjectJNI.CElvavoEngineLifecycleDelegate_signalingStackStopped(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoEngineLifecycleDelegate_signalingStackStoppedSwigExplicitCElvavoEngineLifecycleDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
	public void signalingStackFailedStoping(map_string_string object) {
		if (getClass() == CElvavoEngineLifecycleDelegate.class) {
			SipProjectJNI.CElvavoEngineLifecycleDelegate_signalingStackFailedStoping(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoEngineLifecycleDelegate_signalingStackFailedStopingSwigExplicitCElvavoEngineLifecycleDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
	public void signalingStackGeneralErrorWarning(map_string_string object) {
		if (getClass() == CElvavoEngineLifecycleDelegate.class) {
			SipProjectJNI.CElvavoEngineLifecycleDelegate_signalingStackGeneralErrorWarning(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoEngineLifecycleDelegate_signalingStackGeneralErrorWarningSwigExplicitCElvavoEngineLifecycleDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
}
