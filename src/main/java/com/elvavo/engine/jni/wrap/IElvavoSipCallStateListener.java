package com.elvavo.engine.jni.wrap;

import android.os.Bundle;

/**
 * Gets call codes 20 to 25 on the callback center's handler thread.
 */
public interface IElvavoSipCallStateListener {
  /**
   * Called when the call state changes.
   * 
   * @param what
   *            call state code
   * @param args
   *            values reported with the notification
   */
  void onChangeCallStatus(final int what, final Bundle args);
}
