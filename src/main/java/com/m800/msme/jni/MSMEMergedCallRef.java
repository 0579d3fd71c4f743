/*
 * Wraps a native merged-call reference held as a pointer plus an ownership flag. delete frees the
 * native object only when owned and then zeroes the pointer, and finalize calls delete. lock and
 * __deref__ ask the native side for the merged call and wrap it.
 */
package com.m800.msme.jni;

public class MSMEMergedCallRef {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected MSMEMergedCallRef(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MSMEMergedCallRef obj)
  {
    // A null wrapper becomes pointer 0 for the native calls.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // With the flag cleared and the pointer zeroed, a second delete, such as one from finalize
        // after an explicit call, does nothing.
        swigCMemOwn = false;
        MSMEJNI.delete_MSMEMergedCallRef(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public MSMEMergedCallRef(MSMEMergedCall sp) {
    // The new reference owns its native object.
    this(MSMEJNI.new_MSMEMergedCallRef(MSMEMergedCall.getCPtr(sp), sp), true);
  }

  /**
   * Each call returns a new MSMEMergedCall that owns its native pointer, or null when the native side
   * returns 0.
   */
  public MSMEMergedCall lock() {
    long cPtr = MSMEJNI.MSMEMergedCallRef_lock(swigCPtr, this);
    return (cPtr == 0) ? null : new MSMEMergedCall(cPtr, true);
  }

  public MSMEMergedCall __deref__() {
    // Like lock, each call wraps a new owning MSMEMergedCall, or gives null for 0.
    long cPtr = MSMEJNI.MSMEMergedCallRef___deref__(swigCPtr, this);
    return (cPtr == 0) ? null : new MSMEMergedCall(cPtr, true);
  }

}
