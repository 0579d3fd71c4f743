/*
 * Wraps a native reference to a client. The constructor builds it from a client's native pointer,
 * and lock or __deref__ hand back a client wrapper, or null when the native side yields a zero
 * pointer.
 */
package com.m800.msme.jni;

public class MSMEClientRef {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected MSMEClientRef(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MSMEClientRef obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MSMEJNI.delete_MSMEClientRef(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public MSMEClientRef(MSMEClient obj) {
    this(MSMEJNI.new_MSMEClientRef(MSMEClient.getCPtr(obj), obj), true);
  }

  public MSMEClient lock() {
    long cPtr = MSMEJNI.MSMEClientRef_lock(swigCPtr, this);
    // Each call makes a new wrapper that owns the returned pointer, so deleting that wrapper frees
    // its pointer separately from this reference.
    return (cPtr == 0) ? null : new MSMEClient(cPtr, true);
  }

  public MSMEClient __deref__() {
    long cPtr = MSMEJNI.MSMEClientRef___deref__(swigCPtr, this);
    return (cPtr == 0) ? null : new MSMEClient(cPtr, true);
  }

}
