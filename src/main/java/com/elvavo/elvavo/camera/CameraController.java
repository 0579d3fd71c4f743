package com.elvavo.elvavo.camera;

import com.elvavo.Log;

import java.lang.ref.WeakReference;

/**
 * Follows the camera screen that is in front and reports its events (start, stop, capture,
 * record, camera switch) to a listener. The controller is active while a listener is set;
 * otherwise the events are only logged.
 */
public class CameraController {
    private static final String TAG = "CameraController";
    private static final CameraController instance = new CameraController();

    public interface CameraEventListener {
        void onCameraEvent(CameraActivity activity, String event);
    }

    private WeakReference<CameraActivity> activityRef = new WeakReference<>(null);
    private CameraEventListener listener;

    public static CameraController getInstance() {
        return instance;
    }

    public void setListener(CameraEventListener listener) {
        this.listener = listener;
    }

    /**
     * The camera screen in front, or null when it goes away.
     */
    public void setActivity(CameraActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void fireStart() {
        fire("start");
    }

    public void fireStop() {
        fire("stop");
    }

    public void fireCapture() {
        fire("capture");
    }

    public void fireRecord() {
        fire("record");
    }

    public void fireSwitch() {
        fire("switch");
    }

    private void fire(String event) {
        Log.d(TAG, "camera event: " + event);
        CameraEventListener l = listener;
        if (l != null) {
            l.onCameraEvent(activityRef.get(), event);
        }
    }
}
