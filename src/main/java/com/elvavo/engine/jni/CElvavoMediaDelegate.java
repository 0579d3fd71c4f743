/*
 * Java proxy for a native media-playback listener with three events (failed, completed and
 * restarted), each forwarding a string-to-string map to native code. Subclasses override these to
 * receive the events. Construction creates and links an owned native object, and delete frees it
 * only while it is owned.
 */
package com.elvavo.engine.jni;

public class CElvavoMediaDelegate {
	private long swigCPtr;
	protected boolean swigCMemOwn;
	
	protected CElvavoMediaDelegate(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	protected static long getCPtr(CElvavoMediaDelegate obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	
	protected void finalize() {
		delete();
	}
	
	/**
	 * Frees the native object at most once and only when owned; the pointer is zeroed either way.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				SipProjectJNI.delete_CElvavoMediaDelegate(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	protected void swigDirectorDisconnect() {
		swigCMemOwn = false;
		delete();
	}
	
	/**
	 * After this, delete and finalize leave the native object alive, and change_ownership tells
	 * native code that it now decides the object's lifetime.
	 */
	public void swigReleaseOwnership() {
		swigCMemOwn = false;
		SipProjectJNI.CElvavoMediaDelegate_change_ownership(this, swigCPtr, false);
	}
	
	public void swigTakeOwnership() {
		swigCMemOwn = true;
		SipProjectJNI.CElvavoMediaDelegate_change_ownership(this, swigCPtr, true);
	}
	
	public CElvavoMediaDelegate() {
		this(SipProjectJNI.new_CElvavoMediaDelegate(), true);
		SipProjectJNI.CElvavoMediaDelegate_director_connect(this, swigCPtr, swigCMemOwn, true);
	}
	
	/**
	 * A subclass takes the explicit base-class path, so calling super cannot loop back into its
	 * own override through native virtual dispatch.
	 */
	public void playbackFailed(map_string_string object) {
		if (getClass() == CElvavoMediaDelegate.class) {
			SipProjectJNI.CElvavoMediaDelegate_playbackFailed(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoMediaDelegate_playbackFailedSwigExplicitCElvavoMediaDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
	public void playbackCompleted(map_string_string object) {
		if (getClass() == CElvavoMediaDelegate.class) {
			SipProjectJNI.CElvavoMediaDelegate_playbackCompleted(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoMediaDelegate_playbackCompletedSwigExplicitCElvavoMediaDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
	public void playbackRestarted(map_string_string object) {
		if (getClass() == CElvavoMediaDelegate.class) {
			SipProjectJNI.CElvavoMediaDelegate_playbackRestarted(swigCPtr, this, map_string_string.getCPtr(object), object);
		} else {
			SipProjectJNI.CElvavoMediaDelegate_playbackRestartedSwigExplicitCElvavoMediaDelegate(swigCPtr, this, map_string_string.getCPtr(object), object);
		}
	}
	
}
