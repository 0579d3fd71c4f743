/*
 * Captures frames from one Android camera on its own looper thread and passes each YV12 preview
 * buffer to native code through ProvideCameraFrame. startCapture spawns CameraThread, receives its
 * Handler through an Exchanger, posts the open-and-configure job and blocks until the camera
 * thread hands back a success flag. stopCapture, rotation changes and the surface callbacks follow
 * the same post-then-exchange pattern, so every Camera call runs on that one thread, while their
 * synchronized entry points keep requests from other threads apart. The preview goes either to the
 * static SurfaceHolder from setLocalPreview or to a SurfaceTexture that nothing reads.
 */
package briveren.devices.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Exchanger;

public class VideoCaptureAndroid implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private final static String TAG = "JAVA-VideoCapture";

    /**
     * Opened and released only on the camera thread; null when no capture is running, which the
     * preview and surface callbacks check in order to return early.
     */
    private Camera m_camera;  
    private final int m_id;
    private final Camera.CameraInfo m_info;
    private final long m_native_capturer; // |VideoCaptureAndroid*| in C++.
    /**
     * Shared by all instances and must be set before startCapture; stop picks its cleanup branch
     * by this same value, so it should not change between start and stop.
     */
    private static SurfaceHolder m_localPreview;
    private SurfaceTexture m_cameraSurfaceTexture;
    private int[] m_cameraGlTextures = null;
    /**
     * Set together with m_cameraThreadHandler by startCapture and cleared together after the
     * thread is joined; a non-null value marks a capture in progress.
     */
    private CameraThread m_cameraThread;
    private Handler m_cameraThreadHandler;
    private Context m_context;

    private int m_LumaStride;
    private int m_ChromaStride;

    // Number of preallocated preview callback buffers.
    private final int m_numCaptureBuffers = 3;
    /**
     * Lower bound on the row width used only when sizing callback buffers.
     */
    private final int m_MinWidth = 512;

    // m_frameDropRatio = actual_fps / wanted_fps.
    private int m_frameDropRatio;
    private int m_frameCount;
    /**
     * Smoothed interval between delivered frames, seeded from the wanted rate and used only for
     * the logged FPS.
     */
    private double m_averageDurationMs;
    private long m_lastCaptureTimeMs;

    /**
     * Reads the facing of camera id once, which is later needed to mirror the display rotation for
     * a front camera; the camera itself is opened only by startCapture.
     */
    public VideoCaptureAndroid(int id, long native_capturer) {
        m_id = id;
        m_native_capturer = native_capturer;
        m_context = GetContext();

        m_info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, m_info);
        Log.i(TAG, "VideoCaptureAndroid: cam Id " + m_id + "native_capturer " + m_native_capturer);
    }

    private static native Context GetContext();

    public static void setLocalPreview(SurfaceHolder previewOnLocalSurfaceTexture) {
        m_localPreview = previewOnLocalSurfaceTexture;
    }

    /**
     * Throws if a capture thread already exists. The fps bounds are in thousandths of a frame per
     * second, the unit of Camera.Parameters fps ranges. On failure the camera thread has already
     * quit its looper, so the join returns and both fields are reset, which lets a later
     * startCapture try again.
     */
    private synchronized boolean startCapture(
            final int width, final int height,
            final int min_mfps, final int max_mfps) {
        Log.d(TAG, "startCapture: " + width + "x" + height + "@" +
                min_mfps + ":" + max_mfps);
        if (m_cameraThread != null || m_cameraThreadHandler != null) {
            throw new RuntimeException("Camera thread already started!");
        }
        Exchanger<Handler> handlerExchanger = new Exchanger<Handler>();
        m_cameraThread = new CameraThread(handlerExchanger);
        m_cameraThread.start();
        // The null sent is ignored; the call returns only once the new thread has prepared its
        // Looper and offered its Handler, so the post below cannot race the thread's startup.
        m_cameraThreadHandler = exchange(handlerExchanger, null);

        final Exchanger<Boolean> result = new Exchanger<Boolean>();
        m_cameraThreadHandler.post(new Runnable() {
                @Override public void run() {
                  startCaptureOnCameraThread(
                      width, height, min_mfps, max_mfps, result);
                }
              });
        boolean started = (Boolean)exchange(result, false); // |false| is a dummy value.
        if (!started) {
            try {
                m_cameraThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            m_cameraThreadHandler = null;
            m_cameraThread = null;
        }
        return started;
    }

    /**
     * Runs on the camera thread and exchanges on result exactly once on each handled path, which
     * startCapture relies on to stop waiting. Any IOException or RuntimeException tears down what
     * was opened and reports false.
     */
    private void startCaptureOnCameraThread(
            int width, int height, int min_mfps, int max_mfps,
            Exchanger<Boolean> result) {
        try {
            m_camera = Camera.open(m_id);

            if (m_localPreview != null) {
                // Registering this object lets surfaceCreated and surfaceDestroyed move the
                // preview display later; it is attached now only if the surface already exists.
                m_localPreview.addCallback(this);
                if (m_localPreview.getSurface() != null && 
                        m_localPreview.getSurface().isValid()) {
                  m_camera.setPreviewDisplay(m_localPreview);
                }
            }
            else {
                // No local renderer.  Camera won't capture without
                // setPreview{Texture,Display}, so we create a
                // SurfaceTexture and hand it over to Camera, but never
                // listen for frame-ready callbacks, and never call
                // updateTexImage on it.
                try {
                  m_cameraGlTextures = new int[1];
                  // Generate one texture pointer and bind it as an external texture.
                  GLES20.glGenTextures(1, m_cameraGlTextures, 0);
                  GLES20.glBindTexture(
                      GLES11Ext.GL_TEXTURE_EXTERNAL_OES, m_cameraGlTextures[0]);
                  // No mip-mapping with camera source.
                  GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                      GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                  GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                      GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                  // Clamp to edge is only option.
                  GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                      GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                  GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                      GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

                  m_cameraSurfaceTexture = new SurfaceTexture(m_cameraGlTextures[0]);
                  m_cameraSurfaceTexture.setOnFrameAvailableListener(null);

                  m_camera.setPreviewTexture(m_cameraSurfaceTexture);
                } catch (IOException e) {
                  Log.e(TAG, "Failed to set surface texture:", e);
                  throw new RuntimeException(e);
                }
            }

            Camera.Parameters parameters = m_camera.getParameters();

            Log.d(TAG, "isVideoStabilizationSupported: " +
                    parameters.isVideoStabilizationSupported());
            if (parameters.isVideoStabilizationSupported()) {
                parameters.setVideoStabilization(true);
            }

            parameters.setPictureSize(width, height);
            parameters.setPreviewSize(width, height);

            // Look for a supported fps range matching the wanted one. If a range
            // is a multiple of the wanted one, capture faster and drop frames.
            List<int[]> listFpsRanges = parameters.getSupportedPreviewFpsRange();
            // An exact match wins and ends the search; otherwise the last range whose bounds are
            // both multiples of the wanted ones sets the ratio. Example: wanted 15000–15000 with a
            // supported 30000–30000 gives 30000 / 15000 = 2, so the camera runs at 30 fps and
            // every second frame is kept. With no such range the ratio stays 1.
            m_frameDropRatio = 1;
            for (int i = 0; i < listFpsRanges.size(); ++i) {
                int[] fpsRange = (int[]) listFpsRanges.get(i);

                if (fpsRange[0] == min_mfps && fpsRange[1] == max_mfps) {
                    // This means exact match.
                    m_frameDropRatio = 1;
                    break;
                } else if ((fpsRange[0] % Math.max(1, min_mfps)) == 0 &&
                        (fpsRange[1] % Math.max(1, max_mfps)) == 0) {
                    m_frameDropRatio = fpsRange[1] / max_mfps;
                }
            }

            if (m_frameDropRatio > 1)
                Log.d(TAG, "Frame dropper is enabled. Ratio: " + m_frameDropRatio);

            // The requested range is the wanted one scaled by the ratio, e.g. 15000 becomes 30000
            // for ratio 2.
            min_mfps *= m_frameDropRatio;
            max_mfps *= m_frameDropRatio;
            Log.i(TAG, "Camera preview mfps range: " + min_mfps + " - " + max_mfps);

            parameters.setPreviewFpsRange(min_mfps, max_mfps);

            // Request YV12 preview frames.
            parameters.setPreviewFormat(ImageFormat.YV12);

            try {
              m_camera.setParameters(parameters);
            } catch (RuntimeException e) {
              // Camera setting failed. Try alternate settings or fail
              Log.e(TAG, "startCaptureOnCameraThread: " +
                      "Failed to set camera parameters - try alternate capture settings!",
                      e);

              // Only the picture size is replaced, by the camera's preferred video preview size,
              // before one retry; a second failure is rethrown to the outer catch.
              try {
                Camera.Size resolution = parameters.getPreferredPreviewSizeForVideo();
                parameters.setPictureSize(resolution.width, resolution.height);

                Log.d(TAG, "startCaptureOnCameraThread: " +
                        "use alternate camera setting - " +
                        resolution.width + "x" + resolution.height);

                m_camera.setParameters(parameters);
              } catch (RuntimeException ex) {
                Log.e(TAG, "startCaptureOnCameraThread: " +
                        "Failed to set camera parameters - alternate capture settings failed!",
                        ex);
                throw ex;
              }
            }

            // Y stride and UV stride are rounded up to multiples of 16
            m_LumaStride = (int)Math.ceil(width / 16.0) * 16;
            // Example: width 640 gives luma stride 640 and chroma stride ceil(320 / 16.0) * 16 =
            // 320; width 176 gives 176 and ceil(88 / 16.0) * 16 = 96.
            m_ChromaStride = (int)Math.ceil(m_LumaStride / 2 / 16.0) * 16;

            // Preallocate buffers. 
            int nSize =  Math.max(width, m_MinWidth) * height * 3 / 2;
            // Each buffer holds max(width, 512) * height * 3 / 2 bytes, e.g. 320x240 gives 512 *
            // 240 * 3 / 2 = 184320; the camera fills only queued buffers, so each one has to be
            // handed back after use.
            for (int i = 0; i < m_numCaptureBuffers; i++) {
                m_camera.addCallbackBuffer(new byte[nSize]);
            }
            m_camera.setPreviewCallbackWithBuffer(this);
            m_frameCount = 0;
            // max_mfps was multiplied by the ratio above, so dividing restores the wanted rate;
            // 15000 gives 1000000 / 15000 ≈ 66.7 ms.
            m_averageDurationMs = 1000000.0f /
                (max_mfps / m_frameDropRatio);

            m_camera.startPreview();
            exchange(result, true);
            return;
        } catch (IOException e) {
            Log.e(TAG, "startCapture failed", e);
            if (m_camera != null) {
                // Passing no exchanger keeps stopCaptureOnCameraThread from waiting for a reply
                // on this thread.
                stopCaptureOnCameraThread(null);
            } else {
                // No camera was opened, so quitting the looper here is what ends CameraThread and
                // lets startCapture join it.
                Looper.myLooper().quit();
            }
            exchange(result, false);
            return;
        } catch (RuntimeException e) {
            Log.e(TAG, "startCapture failed", e);
            if (m_camera != null) {
                stopCaptureOnCameraThread(null);
            } else {
                Looper.myLooper().quit();
            }
            exchange(result, false);
            return;
        }
    }

    /**
     * Must follow a successful startCapture, since it uses the handler and thread without null
     * checks. The stop job quits the looper on each handled path, so the join returns; the fields
     * are then cleared so capture can start again.
     */
    private synchronized boolean stopCapture() {
        Log.d(TAG, "stopCapture");
        final Exchanger<Boolean> result = new Exchanger<Boolean>();
        m_cameraThreadHandler.post(new Runnable() {
                @Override public void run() {
                  stopCaptureOnCameraThread(result);
                }
              });
        boolean status = (Boolean)exchange(result, false); // |false| is a dummy value.
        try {
            m_cameraThread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        m_cameraThreadHandler = null;
        m_cameraThread = null;
        Log.d(TAG, "stopCapture done");
        return status;
    }

    /**
     * With result null, as from a failed start, nothing is reported here and the caller exchanges
     * instead. Throws if the camera is already released.
     */
    private void stopCaptureOnCameraThread(Exchanger<Boolean> result) {
        if (m_camera == null) {
            throw new RuntimeException("Camera is already stopped!");
        }
        try {
            m_camera.stopPreview();
            m_camera.setPreviewCallbackWithBuffer(null);
            if(m_localPreview!=null)
            {
                m_localPreview.removeCallback(this);
                m_camera.setPreviewDisplay(null);
            }
            else
            {
                m_camera.setPreviewTexture(null);
                m_cameraSurfaceTexture = null;
                if (m_cameraGlTextures != null) {
                    GLES20.glDeleteTextures(1, m_cameraGlTextures, 0);
                    m_cameraGlTextures = null;
                }
            }
            m_camera.release();
            // A null camera makes later preview and surface callbacks return early.
            m_camera = null;
            if (result != null) exchange(result, true);
            Looper.myLooper().quit();
            return;
        } catch (IOException e) {
            Log.e(TAG, "Failed to stop camera", e);
            if (result != null) exchange(result, false);
            Looper.myLooper().quit();
            return;
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to stop camera", e);
            if (result != null) exchange(result, false);
            Looper.myLooper().quit();
            return;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (Thread.currentThread() != m_cameraThread) {
            throw new RuntimeException("Camera callback not on camera thread?!?");
        }

        if (m_camera == null) {
            return;
        }

        if (m_camera != camera) {
            throw new RuntimeException("Unexpected camera in callback!");
        }

        if (data == null) {
            return;
        }
        
        m_frameCount++;

        if (m_frameDropRatio > 1 && (m_frameCount % m_frameDropRatio) > 0) {
            m_camera.addCallbackBuffer(data);
            return;
        }

        long captureTimeMs = SystemClock.elapsedRealtime();
        // Skipped until a frame has already been delivered, since m_lastCaptureTimeMs is unset
        // before that. The average keeps 90 percent of the old value plus 10 percent of the new
        // interval: 66.7 and 80 ms give about 68.0 ms, logged as roughly 15 FPS.
        if (m_frameCount > m_frameDropRatio) {
            double durationMs = captureTimeMs - m_lastCaptureTimeMs;
            // Update the duration/fps prediction.
            final double kFilter = 0.90;
            m_averageDurationMs = (kFilter * m_averageDurationMs) + (0.1 * durationMs);
            if ((m_frameCount % 30) == 0) 
                Log.v(TAG, "Camera TS " + captureTimeMs + ". Duration: " +
                        ((int) durationMs) + " ms. FPS: " +
                        ((int) (1000.0 / m_averageDurationMs + 0.5)));
        }
        m_lastCaptureTimeMs = captureTimeMs;

        if (data != null) {
            ProvideCameraFrame(
                    data, data.length, m_LumaStride, m_ChromaStride,
                    captureTimeMs, m_native_capturer);
            // The buffer rejoins the camera's queue as soon as the native call returns, so a later
            // frame may overwrite it.
            m_camera.addCallbackBuffer(data);
        }
    }

    // Update the view orientation according to the re-calculated
    // preview-display rotation.
    // rotation: number of degrees by which the surface is rotated clockwise
    // from the device's natural orientation.
    private synchronized void setPreviewRotation(int rotation) {
        // Does nothing when no capture is running; otherwise blocks until the camera thread has
        // applied the orientation.
        if (m_camera == null || m_cameraThreadHandler == null) return;
        final Exchanger<IOException> result = new Exchanger<IOException>();
        m_cameraThreadHandler.post(new Runnable() {
          @Override public void run() {
            setPreviewRotationOnCameraThread(rotation, result);
          }
        });
        exchange(result, null); // |null| is dummy value.
    }

    private void setPreviewRotationOnCameraThread(
           int rotation, Exchanger<IOException> result) {
        Log.v(TAG, "setPreviewRotation:" + rotation);
        // Example: rotation 90 on a front camera becomes (360 - 90) % 360 = 270, and 0 stays 0
        // thanks to the modulo; a back camera keeps the rotation unchanged.
        int displayOrientation = rotation;
        if (m_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
          // Compensate for the mirror of the front camera.
          displayOrientation = (360 - rotation) % 360;
        }
        m_camera.setDisplayOrientation(displayOrientation);
        exchange(result, null); // |null| is dummy value.
    }

    @Override
    public synchronized void surfaceChanged(
            SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "VideoCaptureAndroid::surfaceChanged ignored: " +
                format + ": " + width + "x" + height);
    }
    
    @Override
    public synchronized void surfaceCreated(final SurfaceHolder holder) {
        Log.d(TAG, "VideoCaptureAndroid::surfaceCreated");
        // The IOException, if any, from setting the new display on the camera thread is carried
        // back through the exchanger and rethrown here unchecked.
        if (m_camera == null || m_cameraThreadHandler == null) return;
        final Exchanger<IOException> result = new Exchanger<IOException>();
        m_cameraThreadHandler.post(new Runnable() {
                @Override public void run() {
                    setPreviewDisplayOnCameraThread(holder, result);
                }
              });
        IOException e = (IOException)exchange(result, null); // |null| is dummy value.
        if (e != null) {
          throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "VideoCaptureAndroid::surfaceDestroyed");
        if (m_camera == null || m_cameraThreadHandler == null) return;
        final Exchanger<IOException> result = new Exchanger<IOException>();
        m_cameraThreadHandler.post(new Runnable() {
                @Override public void run() {
                    setPreviewDisplayOnCameraThread(null, result);
                }
              });
        IOException e = (IOException)exchange(result, null); // |null| is dummy value.
        if (e != null) {
          throw new RuntimeException(e);
        }
    }

    private void setPreviewDisplayOnCameraThread(
        SurfaceHolder holder, Exchanger<IOException> result) {
      // Exchanges once: the IOException on failure or null on success, which the waiting surface
      // callback inspects.
      try {
        m_camera.setPreviewDisplay(holder);
      } catch (IOException e) {
        exchange(result, e);
        return;
      }
      exchange(result, null);
    }

    private native void ProvideCameraFrame(
        byte[] data, int length, int lumaStride, int chromaStride, long captureTimeMs, long context);

    /**
     * Blocks until another thread exchanges on the same Exchanger and returns that thread's item;
     * interruption is rethrown unchecked.
     */
    private static <T> T exchange(Exchanger<T> exchanger, T inputItem) {
      try {
        return exchanger.exchange(inputItem);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Looper.prepare must come before new Handler(), which binds to this thread's looper; the
     * handler is handed out before loop() blocks, and the thread ends only when a posted job calls
     * quit.
     */
    private class CameraThread extends Thread {
        private Exchanger<Handler> handlerExchanger;

        public CameraThread(Exchanger<Handler> handlerExchanger) {
            this.handlerExchanger = handlerExchanger;
        }

        @Override public void run() {
            Looper.prepare();
            VideoCaptureAndroid.exchange(handlerExchanger, new Handler());
            Looper.loop();
        }
    }
}
