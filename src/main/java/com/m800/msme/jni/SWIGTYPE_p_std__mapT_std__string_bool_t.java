/*
 * Opaque handle to a native string-to-bool map; getCPtr gives 0 for a null handle.
 */
package com.m800.msme.jni;

public class SWIGTYPE_p_std__mapT_std__string_bool_t {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_std__mapT_std__string_bool_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_std__mapT_std__string_bool_t() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_std__mapT_std__string_bool_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
}
