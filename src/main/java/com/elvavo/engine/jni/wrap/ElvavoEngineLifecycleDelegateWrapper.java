/*
 * Forwards each of the six native signaling stack lifecycle callbacks to ElvavoSipCallBackCenter
 * with its own code, 48 through 53, passing the native string map on unchanged.
 */
package com.elvavo.engine.jni.wrap;

import com.elvavo.engine.jni.CElvavoEngineLifecycleDelegate;
import com.elvavo.engine.jni.map_string_string;

public class ElvavoEngineLifecycleDelegateWrapper extends CElvavoEngineLifecycleDelegate {

  @Override
  public void signalingStackStarting(final map_string_string map) {
    // Codes 48 to 53 match no explicit case in notifyListeners, so their dispatch type comes from
    // the high nibble of the low byte: 48 is 0x30, which gives type 3.
    ElvavoSipCallBackCenter.notifyLifecycleListeners(48, map);
  }

  @Override
  public void signalingStackStarted(final map_string_string map) {
    ElvavoSipCallBackCenter.notifyLifecycleListeners(49, map);
  }

  @Override
  public void signalingStackFailedStarting(final map_string_string map) {
    ElvavoSipCallBackCenter.notifyLifecycleListeners(50, map);
  }

  @Override
  public void signalingStackStoping(final map_string_string map) {
    ElvavoSipCallBackCenter.notifyLifecycleListeners(51, map);
  }

  @Override
  public void signalingStackStopped(final map_string_string map) {
    ElvavoSipCallBackCenter.notifyLifecycleListeners(52, map);
  }

  @Override
  public void signalingStackFailedStoping(final map_string_string map) {
    ElvavoSipCallBackCenter.notifyLifecycleListeners(53, map);
  }

}
