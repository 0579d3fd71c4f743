/*
 * Holds a raw native pointer to a call reference that is built from an MSMECall, and hands back
 * MSMECall wrappers through lock or __deref__. The native object is released at most once, by
 * delete or finalize, and only if this wrapper owns it.
 */
package com.m800.msme.jni;

public class MSMECallRef {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected MSMECallRef(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MSMECallRef obj)
  {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native delete and the pointer is zeroed afterwards, so a
   * second call, such as the one from finalize, does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MSMEJNI.delete_MSMECallRef(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public MSMECallRef(MSMECall sp) {
    this(MSMEJNI.new_MSMECallRef(MSMECall.getCPtr(sp), sp), true);
  }

  public MSMECall lock() {
    long cPtr = MSMEJNI.MSMECallRef_lock(swigCPtr, this);
    // A zero pointer becomes null. Otherwise the new MSMECall owns the pointer and frees it on its
    // own delete.
    return (cPtr == 0) ? null : new MSMECall(cPtr, true);
  }

  public MSMECall __deref__() {
    long cPtr = MSMEJNI.MSMECallRef___deref__(swigCPtr, this);
    return (cPtr == 0) ? null : new MSMECall(cPtr, true);
  }

}
