/*
 * Opaque holder of a native int pointer's address, passed to native calls through getCPtr.
 */
package com.m800.msme.jni;

public class SWIGTYPE_p_int {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_int(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_int() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_int obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
}
