/*
 * Opaque handle to a native map from media event types to strings. It has no ownership flag and no
 * release, so it only passes the address along.
 */
package com.m800.msme.jni;

public class SWIGTYPE_p_std__mapT_MSME__EMsmeMediaEventType_std__string_t {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_std__mapT_MSME__EMsmeMediaEventType_std__string_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_std__mapT_MSME__EMsmeMediaEventType_std__string_t() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_std__mapT_MSME__EMsmeMediaEventType_std__string_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
}
