package com.elvavo.engine.jni.wrap;

import android.os.Bundle;

/**
 * Gets codes 65 to 67 on the callback center's handler thread.
 */
public interface IElvavoMediaDelegate {

  /**
   * Called when the playback state changes.
   * 
   * @param what
   *         playback status code
   * @param bundle
   *         values reported with the notification
   */
  void onPlaybackChanged(final int what, final Bundle bundle);
}
