package com.elvavo.engine.jni.wrap;

import com.elvavo.engine.jni.CElvavoSipCallStateDelegate;
import com.elvavo.engine.jni.map_string_string;

/**
 * <p>
 * delegate that gets called by ElvavoKit.
 * </p>
 * 
 */
class ElvavoSipCallStateDelegate extends CElvavoSipCallStateDelegate {
 

  /*
   * (non-Javadoc)
   * @see com.elvavo.engine.jni.CElvavoSipCallStateDelegate#sipOutCalling(com.elvavo.engine.jni.map_string_string)
   */
  @Override
  public void sipOutCalling(final map_string_string map) {
    // Codes 20 to 25 fall in the call range, so they reach the IElvavoSipCallStateListener list.
    ElvavoSipCallBackCenter.notifyCallListeners(
        20, map);
  }

  /*
   * (non-Javadoc)
   * @see com.elvavo.engine.jni.CElvavoSipCallStateDelegate#sipComeInCalling(com.elvavo.engine.jni.map_string_string)
   */
  @Override
  public void sipComeInCalling(final map_string_string map) {
    ElvavoSipCallBackCenter.notifyCallListeners(
        21, map);
  }

  /*
   * (non-Javadoc)
   * @see com.elvavo.engine.jni.CElvavoSipCallStateDelegate#sipBeginTalking(com.elvavo.engine.jni.map_string_string)
   */
  @Override
  public void sipBeginTalking(final map_string_string map) {
    ElvavoSipCallBackCenter.notifyCallListeners(
        22, map);
  }

  /*
   * (non-Javadoc)
   * @see com.elvavo.engine.jni.CElvavoSipCallStateDelegate#sipCallEnded(com.elvavo.engine.jni.map_string_string)
   */
  @Override
  public void sipCallEnded(final map_string_string map) {
    ElvavoSipCallBackCenter.notifyCallListeners(
        23, map);
  }

  /*
   * (non-Javadoc)
   * @see com.elvavo.engine.jni.CElvavoSipCallStateDelegate#sipCallCanceled(com.elvavo.engine.jni.map_string_string)
   */
  @Override
  public void sipCallCanceled(final map_string_string map) {
    ElvavoSipCallBackCenter.notifyCallListeners(
        24, map);
  }

  /*
   * (non-Javadoc)
   * @see com.elvavo.engine.jni.CElvavoSipCallStateDelegate#sipOnSwitchHold(com.elvavo.engine.jni.map_string_string)
   */
  @Override
  public void sipOnSwitchHold(final map_string_string map) {
    ElvavoSipCallBackCenter.notifyCallListeners(
        25, map);
  }

  /**
   * addListener().
   * 
   * @param listener
   */
  public boolean addListener(final IElvavoSipCallStateListener listener) {
    // The list is static in ElvavoSipCallBackCenter, so every instance of this delegate shares the
    // same listeners. A null listener is ignored and returns false.
    return ElvavoSipCallBackCenter.addCallListener(listener);
  }

  /**
   * removeListener().
   * 
   * @param listener
   */
  public boolean removeListener(final IElvavoSipCallStateListener listener) {
    return ElvavoSipCallBackCenter.removeCallListener(listener);
  }
  
  /**
   * clearListeners().
   */
  public void clearListeners() {
	  // Also removes call listeners added directly through ElvavoSipCallBackCenter or by other
	  // instances.
	  ElvavoSipCallBackCenter.clearCallListeners();
  }
}
