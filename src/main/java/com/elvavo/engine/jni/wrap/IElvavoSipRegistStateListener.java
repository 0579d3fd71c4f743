package com.elvavo.engine.jni.wrap;

import android.os.Bundle;

/**
 * Gets codes 16 to 19, 26 and 27 on the callback center's handler thread.
 */
public interface IElvavoSipRegistStateListener {
  /**
   * Called when the registration state changes.
   * 
   * @param what
   *            registration state code
   * @param args
   *            values reported with the notification
   */
  void onChangeRegistStatus(final int what, final Bundle args);
}
