package com.elvavo.elvavo.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.elvavo.Log;

import java.io.IOException;

/**
 * The live camera picture. The activity opens the camera and hands it over with swapCamera; the
 * preview runs while the surface exists and is sized to the camera's preview size, covering the
 * parent in fill mode and fitting inside it otherwise.
 */
class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";

    private Camera camera;
    private SurfaceHolder.Callback callBack;
    private VideoCameraHelper.Size previewSize;
    private int displayOrientation;
    private boolean fillMode;
    private boolean surfaceReady;
    private boolean previewing;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * True makes the picture cover the whole parent (cropping it), false fits it inside.
     */
    public void setMode(boolean fillMode) {
        this.fillMode = fillMode;
        requestLayout();
    }

    /**
     * Told about surface changes after the preview itself has handled them.
     */
    public void setCallBack(SurfaceHolder.Callback callBack) {
        this.callBack = callBack;
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /**
     * Stops the preview of the current camera and takes the new one, which may be null. The new
     * camera gets the best preview size the helper finds and the display orientation of the
     * screen; its preview starts at once when the surface is ready.
     */
    public void swapCamera(Camera camera, VideoCameraHelper cameraHelper) {
        stopPreview();
        this.camera = camera;
        previewSize = null;
        if (camera == null || cameraHelper == null) {
            return;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            VideoCameraHelper.Size size = cameraHelper.getBestPreviewVideoSize(parameters, null);
            if (size.width > 0 && size.height > 0) {
                parameters.setPreviewSize(size.width, size.height);
                camera.setParameters(parameters);
                previewSize = size;
            } else {
                previewSize = new VideoCameraHelper.Size(parameters.getPreviewSize());
            }

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraHelper.cameraId, cameraInfo);
            // The screen's turn is taken off the camera's; the front camera's picture is mirrored.
            // (PictureCameraHelper.getDisplayOrientation adds a device turn, as a recording needs.)
            int degrees = getDisplayDegrees();
            displayOrientation = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (cameraInfo.orientation + degrees) % 360) % 360
                    : (cameraInfo.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(displayOrientation);
        } catch (RuntimeException e) {
            Log.error(TAG, "Cannot set up camera preview", e);
        }
        requestLayout();

        if (surfaceReady) {
            resumePreview();
        }
    }

    public void resumePreview() {
        if (camera == null || !surfaceReady || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
            previewing = true;
        } catch (IOException | RuntimeException e) {
            Log.error(TAG, "Cannot start camera preview", e);
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                Log.error(TAG, "Cannot stop camera preview", e);
            }
        }
        previewing = false;
    }

    private int getDisplayDegrees() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        if (previewSize != null && previewSize.width > 0 && previewSize.height > 0 && width > 0 && height > 0) {
            // The picture is turned on screen when the display orientation is 90 or 270.
            float ratio = (displayOrientation % 180 != 0)
                    ? (float) previewSize.height / previewSize.width
                    : (float) previewSize.width / previewSize.height;
            boolean widerThanPicture = width > height * ratio;
            if (widerThanPicture != fillMode) {
                width = (int) (height * ratio);
            } else {
                height = (int) (width / ratio);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        resumePreview();
        if (callBack != null) {
            callBack.surfaceCreated(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is restarted so that it draws on the changed surface.
        if (previewing) {
            stopPreview();
        }
        resumePreview();
        if (callBack != null) {
            callBack.surfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
        surfaceReady = false;
        if (callBack != null) {
            callBack.surfaceDestroyed(holder);
        }
    }
}
