/*
 * Forwards the three native playback callbacks to ElvavoSipCallBackCenter with codes 65, 66 and
 * 67, passing the native string map on unchanged.
 */
package com.elvavo.engine.jni.wrap;

import com.elvavo.engine.jni.CElvavoMediaDelegate;
import com.elvavo.engine.jni.map_string_string;

public class ElvavoMediaDelegateWrapper extends CElvavoMediaDelegate {

  @Override
  public void playbackFailed(final map_string_string info) {
    // 65 is 0x41, so its high nibble gives type 4, which selects the media delegate list.
    ElvavoSipCallBackCenter.notifyMediaListeners(65, info);
  }

  @Override
  public void playbackCompleted(final map_string_string info) {
    ElvavoSipCallBackCenter.notifyMediaListeners(66, info);
  }

  @Override
  public void playbackRestarted(final map_string_string info) {
    ElvavoSipCallBackCenter.notifyMediaListeners(67, info);
  }

}
