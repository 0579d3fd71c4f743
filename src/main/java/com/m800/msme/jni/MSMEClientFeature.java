/*
 * Lets Java code supply the device's IP address, network state and app state to the native client,
 * through a Java object connected to a native feature object. Construction and ownership follow
 * the delegate pattern. Each getter checks whether the runtime class is the base class, then calls
 * either the plain native method or its SwigExplicit variant.
 */
package com.m800.msme.jni;

public class MSMEClientFeature {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected MSMEClientFeature(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MSMEClientFeature obj)
  {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MSMEJNI.delete_MSMEClientFeature(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * With ownership cleared first, delete only drops the pointer and leaves the native object in
   * place.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    MSMEJNI.MSMEClientFeature_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    MSMEJNI.MSMEClientFeature_change_ownership(this, swigCPtr, true);
  }

  public MSMEClientFeature() {
    this(MSMEJNI.new_MSMEClientFeature(), true);
    // Connects this instance to the native object just created. This needs swigCPtr, so it cannot
    // run before this(...).
    MSMEJNI.MSMEClientFeature_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public String getIPAddress() {
    // A subclass that overrides this method returns its own value. One that does not override it,
    // or that calls super, is routed to the SwigExplicit native method.
    return (getClass() == MSMEClientFeature.class) ? MSMEJNI.MSMEClientFeature_getIPAddress(swigCPtr, this) : MSMEJNI.MSMEClientFeature_getIPAddressSwigExplicitMSMEClientFeature(swigCPtr, this);
  }

  public int getNetworkState() {
    // The network state comes back as a raw int with no enum conversion.
    return (getClass() == MSMEClientFeature.class) ? MSMEJNI.MSMEClientFeature_getNetworkState(swigCPtr, this) : MSMEJNI.MSMEClientFeature_getNetworkStateSwigExplicitMSMEClientFeature(swigCPtr, this);
  }

  public int getAppState() {
    return (getClass() == MSMEClientFeature.class) ? MSMEJNI.MSMEClientFeature_getAppState(swigCPtr, this) : MSMEJNI.MSMEClientFeature_getAppStateSwigExplicitMSMEClientFeature(swigCPtr, this);
  }

}
