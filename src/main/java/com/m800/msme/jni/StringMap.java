/*
 * Java view of a native string-to-string map. Its public constructors allocate the map natively
 * and own it, and each operation forwards the stored address and this object to MSMEJNI.
 */
package com.m800.msme.jni;

public class StringMap {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected StringMap(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(StringMap obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Frees the native map only when owned and zeroes the address, so a second call or finalize does
   * nothing.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        MSMEJNI.delete_StringMap(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public StringMap() {
    this(MSMEJNI.new_StringMap__SWIG_0(), true);
  }
  
  public StringMap(com.m800.msme.jni.StringMap arg0) {
    // Builds a new owned native map from arg0; arg0 is passed along with its address, which keeps
    // it reachable during the native call.
    this(MSMEJNI.new_StringMap__SWIG_1(com.m800.msme.jni.StringMap.getCPtr(arg0), arg0), true);
  }
  
  public long size() {
    return MSMEJNI.StringMap_size(swigCPtr, this);
  }
  
  public boolean empty() {
    return MSMEJNI.StringMap_empty(swigCPtr, this);
  }
  
  public void clear() {
    MSMEJNI.StringMap_clear(swigCPtr, this);
  }
  
  public String get(String key) {
    return MSMEJNI.StringMap_get(swigCPtr, this, key);
  }
  
  public void set(String x, String y) {
    MSMEJNI.StringMap_set(swigCPtr, this, x, y);
  }
  
  public void del(String key) {
    MSMEJNI.StringMap_del(swigCPtr, this, key);
  }
  
  public boolean has_key(String key) {
    return MSMEJNI.StringMap_has_key(swigCPtr, this, key);
  }
  
}
