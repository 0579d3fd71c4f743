/*
 * Wraps a native registration-state callback object behind a long handle so that native code can
 * report SIP registration, unregistration and candidate-gathering results to Java. A subclass
 * overrides the six callbacks, and the constructor links the new native object back to that Java
 * instance. swigCPtr and swigCMemOwn are the shared state: delete frees the native object only
 * while this wrapper owns it, and the ownership methods move that duty between Java and native
 * code.
 */
package com.elvavo.engine.jni;

public class CElvavoSipRegStateDelegate {
  /**
   * Raw native address; delete resets it to 0, and getCPtr also yields 0 for a null wrapper.
   */
  private long swigCPtr;
  /**
   * While true, this wrapper must free the native object; delete clears it before freeing so a
   * repeated call cannot free twice.
   */
  protected boolean swigCMemOwn;

  protected CElvavoSipRegStateDelegate(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CElvavoSipRegStateDelegate obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Runs only when the garbage collector finalizes the object, so native memory can stay held
   * until then unless delete is called explicitly.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so two threads cannot both see a nonzero handle and free the same native object.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        SipProjectJNI.delete_CElvavoSipRegStateDelegate(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Drops ownership first, so the following delete only forgets the handle and does not free the
   * native object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * Updates the Java flag and the native side together; passing this lets native code tie the
   * object's lifetime to this wrapper.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    SipProjectJNI.CElvavoSipRegStateDelegate_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    SipProjectJNI.CElvavoSipRegStateDelegate_change_ownership(this, swigCPtr, true);
  }

  /**
   * The native object is created owned by Java, then connected so that native calls on it reach
   * this instance's overrides.
   */
  public CElvavoSipRegStateDelegate() {
    this(SipProjectJNI.new_CElvavoSipRegStateDelegate(), true);
    SipProjectJNI.CElvavoSipRegStateDelegate_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void sipRegOK(map_string_string pParam) {
    // On the exact base class the native virtual call runs; on a subclass the explicit base
    // version runs instead, so a call to super.sipRegOK from an override does not dispatch back
    // into that override.
    if (getClass() == CElvavoSipRegStateDelegate.class) SipProjectJNI.CElvavoSipRegStateDelegate_sipRegOK(swigCPtr, this, map_string_string.getCPtr(pParam), pParam); else SipProjectJNI.CElvavoSipRegStateDelegate_sipRegOKSwigExplicitCElvavoSipRegStateDelegate(swigCPtr, this, map_string_string.getCPtr(pParam), pParam);
  }

  public void sipUnregOK(map_string_string pParam) {
    if (getClass() == CElvavoSipRegStateDelegate.class) SipProjectJNI.CElvavoSipRegStateDelegate_sipUnregOK(swigCPtr, this, map_string_string.getCPtr(pParam), pParam); else SipProjectJNI.CElvavoSipRegStateDelegate_sipUnregOKSwigExplicitCElvavoSipRegStateDelegate(swigCPtr, this, map_string_string.getCPtr(pParam), pParam);
  }

  public void sipRegFailed(map_string_string pParam) {
    if (getClass() == CElvavoSipRegStateDelegate.class) SipProjectJNI.CElvavoSipRegStateDelegate_sipRegFailed(swigCPtr, this, map_string_string.getCPtr(pParam), pParam); else SipProjectJNI.CElvavoSipRegStateDelegate_sipRegFailedSwigExplicitCElvavoSipRegStateDelegate(swigCPtr, this, map_string_string.getCPtr(pParam), pParam);
  }

  public void sipUnregFailed(map_string_string pParam) {
    if (getClass() == CElvavoSipRegStateDelegate.class) SipProjectJNI.CElvavoSipRegStateDelegate_sipUnregFailed(swigCPtr, this, map_string_string.getCPtr(pParam), pParam); else SipProjectJNI.CElvavoSipRegStateDelegate_sipUnregFailedSwigExplicitCElvavoSipRegStateDelegate(swigCPtr, this, map_string_string.getCPtr(pParam), pParam);
  }

  /**
   * The candidate-gathering callbacks use the same base-or-subclass dispatch rule as the
   * registration ones.
   */
  public void gatherCandidateOK(map_string_string pParam) {
    if (getClass() == CElvavoSipRegStateDelegate.class) SipProjectJNI.CElvavoSipRegStateDelegate_gatherCandidateOK(swigCPtr, this, map_string_string.getCPtr(pParam), pParam); else SipProjectJNI.CElvavoSipRegStateDelegate_gatherCandidateOKSwigExplicitCElvavoSipRegStateDelegate(swigCPtr, this, map_string_string.getCPtr(pParam), pParam);
  }

  public void gatherCandidateFailed(map_string_string pParam) {
    if (getClass() == CElvavoSipRegStateDelegate.class) SipProjectJNI.CElvavoSipRegStateDelegate_gatherCandidateFailed(swigCPtr, this, map_string_string.getCPtr(pParam), pParam); else SipProjectJNI.CElvavoSipRegStateDelegate_gatherCandidateFailedSwigExplicitCElvavoSipRegStateDelegate(swigCPtr, this, map_string_string.getCPtr(pParam), pParam);
  }

}
