/*
 * Wraps a native device-info record holding two strings, an SDK root path and a local IP, each
 * read and written through native accessors that take the stored pointer; the native record is
 * freed only while this object owns it.
 */
package com.elvavo.engine.jni;

public class CElvavoDeviceInfo {
	private long swigCPtr;
	protected boolean swigCMemOwn;
	
	protected CElvavoDeviceInfo(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	protected static long getCPtr(CElvavoDeviceInfo obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	
	protected void finalize() {
		delete();
	}
	
	/**
	 * This is synchronized and runs its work once per pointer. It frees the native record only
	 * when owned, then zeroes the pointer, so a repeat call or finalization does nothing.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				SipProjectJNI.delete_CElvavoDeviceInfo(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	public CElvavoDeviceInfo() {
		this(SipProjectJNI.new_CElvavoDeviceInfo(), true);
	}
	
	public void setM_elvavoSDKRootPath(String value) {
		SipProjectJNI.CElvavoDeviceInfo_m_elvavoSDKRootPath_set(swigCPtr, this, value);
	}
	
	public String getM_elvavoSDKRootPath() {
		return SipProjectJNI.CElvavoDeviceInfo_m_elvavoSDKRootPath_get(swigCPtr, this);
	}
	
	public void setM_localIp(String value) {
		SipProjectJNI.CElvavoDeviceInfo_m_localIp_set(swigCPtr, this, value);
	}
	
	public String getM_localIp() {
		return SipProjectJNI.CElvavoDeviceInfo_m_localIp_get(swigCPtr, this);
	}
	
}
