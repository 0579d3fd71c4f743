/*
 * Opaque handle to a native shared pointer to a call session, with no release method. It only
 * carries the address into native calls.
 */
package com.m800.msme.jni;

public class SWIGTYPE_p_std__shared_ptrT_MSME__ICallSession_t {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_std__shared_ptrT_MSME__ICallSession_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_std__shared_ptrT_MSME__ICallSession_t() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_std__shared_ptrT_MSME__ICallSession_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
}
