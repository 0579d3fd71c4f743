/*
 * Java view of a native list of strings. Its public constructors allocate the list natively and
 * own it, and each accessor forwards the stored address and this object to MSMEJNI. After delete
 * the stored address is 0.
 */
package com.m800.msme.jni;

public class StringList {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected StringList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(StringList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Frees the native list once and only when owned, then zeroes the address so later calls,
   * including from finalize, skip the free.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        MSMEJNI.delete_StringList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public StringList() {
    // Passing true makes this wrapper responsible for freeing the native list in delete.
    this(MSMEJNI.new_StringList__SWIG_0(), true);
  }
  
  public StringList(long n) {
    this(MSMEJNI.new_StringList__SWIG_1(n), true);
  }
  
  public long size() {
    return MSMEJNI.StringList_size(swigCPtr, this);
  }
  
  public long capacity() {
    return MSMEJNI.StringList_capacity(swigCPtr, this);
  }
  
  public void reserve(long n) {
    MSMEJNI.StringList_reserve(swigCPtr, this, n);
  }
  
  public boolean isEmpty() {
    return MSMEJNI.StringList_isEmpty(swigCPtr, this);
  }
  
  public void clear() {
    MSMEJNI.StringList_clear(swigCPtr, this);
  }
  
  public void add(String x) {
    MSMEJNI.StringList_add(swigCPtr, this, x);
  }
  
  /**
   * Takes an int index although size reports a long.
   */
  public String get(int i) {
    return MSMEJNI.StringList_get(swigCPtr, this, i);
  }
  
  public void set(int i, String val) {
    MSMEJNI.StringList_set(swigCPtr, this, i, val);
  }
  
}
