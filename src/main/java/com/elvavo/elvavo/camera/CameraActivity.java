/*
 * Runs a full-screen capture screen that records short videos or takes still photos with the
 * legacy Camera API, then returns the result to the caller through setResult or copies it into the
 * gallery. The intent action picks still or video mode and whether to save to the gallery. A small
 * state machine (ActivityState), set by each show*State method, decides which panel and buttons
 * are visible. Video flows through prepareMediaRecorder, startVideoCapture and stopVideoCapture,
 * while a self-restarting timer drives the progress bar and marks when a take is long enough to
 * keep. The Camera sits in a static field shared with emergencyCameraRelease; it is opened in
 * onResume through openOrToggleCamera and released in onPause, and on listed device models a
 * throwaway recording warms up the recorder first.
 */
package com.elvavo.elvavo.camera;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.elvavo.Log;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.camera.videocompress.BitRate;
import com.elvavo.elvavo.camera.videocompress.RecordSample;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.SystemTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

/**
 * Serves as its own recorder-info and click callback: onInfo is registered in prepareMediaRecorder
 * and onClick on every button in onCreate.
 */
public class CameraActivity extends BaseActivity implements Camera.PictureCallback,
        Camera.ShutterCallback, MediaRecorder.OnInfoListener, View.OnClickListener {
    /**
     * Intent actions that select the mode. The _AND_SAVE variants, and a missing action, turn on
     * gallery saving, and the IMAGE_CAPTURE variants turn on still-photo mode; onCreate compares
     * getAction() with toString().
     */
    public enum CameraActivityMode {
        ACTION_VIDEO_RECORD("com.elvavo.elvavo.record_video"), ACTION_VIDEO_RECORD_AND_SAVE(
                "com.elvavo.elvavo.record_video_save"), ACTION_IMAGE_CAPTURE(
                "com.elvavo.elvavo.capture_still_image"), ACTION_IMAGE_CAPTURE_AND_SAVE(
                "com.elvavo.elvavo.capture_still_image_save");

        private final String mAction;

        private CameraActivityMode(String action) {
            mAction = action;
        }

        /**
         * Returns the raw action string so it can be compared directly with Intent.getAction().
         */
        @Override
        public String toString() {
            return mAction;
        }
    }

    static private final String logTag2 = CameraActivity.class
            .getSimpleName();
    /**
     * Bundle keys for the recorded video size, written by onSaveInstanceState and read back in
     * onCreate only when a kept take is restored.
     */
    static private final String videoHeightKey = "SIS_VIDEO_HEIGHT";
    static private final String videoWidthKey = "SIS_VIDEO_WIDTH";

    /**
     * Static, so it is shared by every instance of this activity and by emergencyCameraRelease. Every
     * release path must null it.
     */
    static private Camera camera;
    /**
     * -1 means no camera has been chosen, so openOrToggleCamera picks the configured default;
     * otherwise it advances to the next index. releaseCamera resets it to -1, so a resume reopens
     * the default camera rather than the last one toggled to.
     */
    private int cameraId = -1;

    /**
     * Build.MODEL prefixes for which warmUpCameraIfNeeded runs a throwaway recording. Matching
     * uses startsWith, so longer model strings that begin with an entry also match.
     */
    static private String[] problemModels = new String[] { "LG-D855",
            "LG-E975" };

    /**
     * Stops the preview and releases the shared camera. Each step's failure is logged and
     * swallowed separately, so release is still tried after a failed stop. Does nothing when no
     * camera is held, and is used on the fatal paths that finish the activity.
     */
    public static void emergencyCameraRelease() {
        Log.debug(logTag2, "EmergencyCameraRelease");

        // Shutdown the camera
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception ignore) {
                Log.warn(logTag2, "XXXXXXXD", ignore);
            }
            try {
                camera.release();
            } catch (RuntimeException ignore) {
                Log.warn(logTag2, "", ignore);
            }
            camera = null;
        }
    }

    private ViewGroup cameraPreviewLayout;
    /**
     * Shown over the preview while a warm-up recording runs and hidden again when it ends.
     */
    private View cameraPreviewCover;
    private ProgressBar progressBar;
    private TextView elapsedTimeView;
    private VideoView videoPlayer;
    private ImageView previewImage;
    private ImageView whiteFlashImage;

    /**
     * Per-state button panels, shown and hidden by the show*State methods.
     */
    private View initialStateView;
    private View recordingStateView;
    private View previewStateView;
    private View playbackStateView;
    // Holds view references
    private ImageButton captureButton;
    private ImageButton toggleCameraButton;
    private ImageButton toggleFlashButton;
    private ImageButton stopRecordingButton;
    private ImageButton stopPlaybackButton;
    private View discardButton;
    private View saveButton;
    private ImageButton previewButton;

    /**
     * The file being written or last written: the working video from prepareMediaRecorder or the
     * photo target chosen in onPictureTaken. It is null when nothing is pending, and on save it
     * becomes the result data.
     */
    private File outputFile = null;
    /**
     * Destination supplied by the caller. When set, both videos and photos go to its path instead
     * of the default locations; this class only fills it from the saved-instance Bundle.
     */
    private Uri outputUri;
    /**
     * Decoded, rotated preview of the last photo. It is saved in the Bundle and recycled in
     * showInitialState.
     */
    private Bitmap capturedImage;
    /**
     * True in still-photo mode. It is effectively fixed in onCreate, because setCaptureMode
     * accepts changes only in the Initial state.
     */
    private boolean imageCaptureMode;
    private OrientationEventListener orientationListener = null;
    /**
     * Last orientation reading acted on, so changes smaller than 40 degrees can be ignored.
     */
    private int lastOrientation = 0;
    /**
     * One entry is pushed per prepareMediaRecorder call, holding that call's output file and
     * rotation.
     */
    private Stack<RecordSample> recordSamples = new Stack<RecordSample>();
    /**
     * First frame of the kept take, also stored in the image cache so it survives recreation.
     */
    private Bitmap videoThumbnail = null;

    /**
     * Current screen state. Each show*State method sets it, and most actions check it before doing
     * anything.
     */
    ActivityState state = ActivityState.Initial;
    private boolean flashOn = false;
    /**
     * True when the intent action is missing or ends in _AND_SAVE. Results are then copied to the
     * gallery, and the preview states keep the save/discard panel hidden.
     */
    private boolean shouldSaveToGallery;
    private Dialog alertDialog;

    /**
     * Wall-clock start of the current take in milliseconds; progress and videoDuration are both
     * measured from it.
     */
    private long recordStartTime = -1;
    private MCountDownTimer recordingTimer;
    /**
     * Set by MCountDownTimer about one second into a take. Until it is true, the stop button does
     * nothing and stopVideoCapture discards the take.
     */
    private boolean maxDurationReached;

    /**
     * Length of the last kept take in milliseconds, measured by wall clock in stopVideoCapture and
     * returned as the VIDEO_RESULT_DURATION extra.
     */
    private long videoDuration = 0;
    private Matrix rotationMatrix;
    /**
     * Recording size chosen in prepareMediaRecorder, saved and restored together with a kept take.
     */
    private int videoHeight;
    private int videoWidth;

    /**
     * Starts as the display rotation index returned by getOrientation, not degrees. The
     * orientation listener replaces it with a camera-relative multiple of 90, which
     * prepareMediaRecorder uses as the orientation hint.
     */
    protected int displayRotation = 0;
    /**
     * Snapshot of displayRotation taken in prepareMediaRecorder for the take being prepared.
     */
    protected int recordingRotation = 0;

    /**
     * True while a kept take exists on disk. It decides whether onSaveInstanceState writes the
     * video keys and whether showInitialState drops the thumbnail.
     */
    private boolean hasRecordedVideo = false;

    /**
     * Rebuilt for each camera opened in openOrToggleCamera; prepareMediaRecorder reads its
     * per-device recording choices.
     */
    private VideoCameraHelper cameraHelper;
    /**
     * Parameters read when the camera is opened; prepareMediaRecorder passes them to the helper to
     * choose frame rate and video size.
     */
    private Parameters cameraParameters;
    private MediaRecorder mediaRecorder;
    private CameraPreview cameraPreview;
    private MediaPlayerCallbacks playerCallbacks;

    /**
     * warmUpCameraId is the camera id last warmed up (-1 for none). isWarmingUp blocks back,
     * toggle and new warm-ups while the throwaway recording holds the camera.
     */
    private int warmUpCameraId = -1;
    private boolean isWarmingUp = false;
    /**
     * Set when a video Uri is handed to the player. onPrepared starts playback only while it is
     * still set, so stopping before preparation finishes prevents a late start.
     */
    private boolean playbackPending = false;
    private int warmUpMode = 0;

    /**
     * Screen states. The two preview states show a finished take or photo, and Playback plays the
     * recorded video in the VideoView.
     */
    private enum ActivityState {
        Initial, Video_Recording, Picture_Capturing, Video_Preview, Image_Preview, Playback;
    }

    /**
     * Binds views and shows the flash and toggle buttons only when the hardware supports them.
     * Attaches the preview surface and the orientation listener, then derives the mode from the
     * intent action. With saved state it returns to the kept video, the captured photo or the
     * initial state; otherwise it starts in the initial state. The camera itself is opened later,
     * in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug(logTag2, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camera_layout);
        cameraPreviewLayout = (ViewGroup) findViewById(R.id.camera_preview);
        cameraPreviewCover = findViewById(R.id.camera_preview_cover);
        progressBar = (ProgressBar) findViewById(R.id.camera_progressbar);
        elapsedTimeView = (TextView) findViewById(R.id.camera_elapsed_time);
        videoPlayer = (VideoView) findViewById(R.id.video_preview_player);
        previewImage = (ImageView) findViewById(R.id.video_preview_image);
        whiteFlashImage = (ImageView) findViewById(R.id.white_flash_image);
        initialStateView = findViewById(R.id.initial_state);
        recordingStateView = findViewById(R.id.recording_state);
        previewStateView = findViewById(R.id.preview_state);
        playbackStateView = findViewById(R.id.playback_state);
        captureButton = (ImageButton) findViewById(R.id.button_video_capture);
        toggleCameraButton = (ImageButton) findViewById(R.id.toggle_camera);
        toggleFlashButton = (ImageButton) findViewById(R.id.toggle_flash);
        stopRecordingButton = (ImageButton) findViewById(R.id.button_stop_recording);
        stopPlaybackButton = (ImageButton) findViewById(R.id.button_stop_playback);
        discardButton = findViewById(R.id.button_discard);
        saveButton = findViewById(R.id.button_save);
        previewButton = (ImageButton) findViewById(R.id.button_preview);

        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            Log.debug(logTag2, "Camera Flash Supported");
            toggleFlashButton.setVisibility(View.VISIBLE);
        } else {
            Log.debug(logTag2, "Camera Flash NOT Supported");
            toggleFlashButton.setVisibility(View.GONE);
        }

        if (Camera.getNumberOfCameras() > 1) {
            Log.debug(logTag2, "Toggle Camera Supported");
            toggleCameraButton.setVisibility(View.VISIBLE);
        } else {
            Log.debug(logTag2, "Toggle Camera NOT Supported");
            toggleCameraButton.setVisibility(View.GONE);
        }

        progressBar.setMax(100);
        playerCallbacks = new MediaPlayerCallbacks();
        videoPlayer.setOnCompletionListener(playerCallbacks);
        videoPlayer.setOnPreparedListener(playerCallbacks);
        videoPlayer.setOnErrorListener(playerCallbacks);

        captureButton.setOnClickListener(this);
        toggleCameraButton.setOnClickListener(this);
        toggleFlashButton.setOnClickListener(this);
        stopRecordingButton.setOnClickListener(this);
        stopPlaybackButton.setOnClickListener(this);
        videoPlayer.setOnClickListener(this);
        discardButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);

        if (Camera.getNumberOfCameras() == 1) {
            toggleCameraButton.setEnabled(false);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        cameraPreview = new CameraPreview(this);
        cameraPreview.setMode(true);
        cameraPreview.setCallBack(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
                                       int width, int height) {
                // In video mode every surface change may start a warm-up. warmUpCameraIfNeeded
                // skips it when the surface is not ready or this camera id was already warmed up.
                if (!imageCaptureMode)
                    warmUpCameraIfNeeded();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }
        });

        // Index 0 makes the preview the first child drawn, so overlays and buttons added in the
        // layout draw on top of it.
        cameraPreviewLayout.addView(cameraPreview, 0, params);

        recordStartTime = -1;
        videoDuration = 0;
        // getOrientation returns a rotation index, not degrees. The listener below replaces the
        // value with degrees once the device moves far enough.
        displayRotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getOrientation();
        orientationListener = new OrientationEventListener(this) {

            @Override
            public void onOrientationChanged(int orientation) {
                // Readings within 40 degrees of the last handled one are dropped, so the camera
                // parameters are not rewritten on every small wobble. With a last reading of 0, a
                // new reading of 30 is ignored and 50 is handled.
                if (Math.abs(orientation - lastOrientation) < 40) {
                    return;
                }

                lastOrientation = orientation;

                // An unknown orientation, reported when the device lies nearly flat, is treated as
                // 0 degrees.
                if (orientation == ORIENTATION_UNKNOWN) {
                    orientation = 0;
                }

                try {
                    // Snaps to the nearest multiple of 90. For example, 130 gives round(1.44) = 1,
                    // so 90, and 350 gives 360.
                    int degrees = 90 * Math.round(((float) orientation) / 90);
                    try {
                        CameraInfo cameraInfo = new CameraInfo();
                        Camera
                                .getCameraInfo(cameraId,
                                        cameraInfo);
                        int cameraOreintationDegree = cameraInfo.orientation;
                        int result;
                        // Back camera mounted at 90 with the device at 90 gives (90 + 90) % 360 =
                        // 180. Front camera mounted at 270 gives (270 - 90 + 360) % 360 = 180; the
                        // added 360 keeps the value non-negative before the modulo.
                        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                            // compensate the mirror
                            result = (cameraOreintationDegree - degrees + 360) % 360;
                        } else {
                            result = (cameraOreintationDegree + degrees) % 360;
                        }

                        degrees = result;

                    } catch (Exception e) {
                        Log.debug(logTag2, "Failed getting camera info instance", e);
                    }

                    // Any failure here lands in the Throwable catch and leaves displayRotation
                    // unchanged. That includes a null camera before onResume opens one or after
                    // onPause releases it.
                    Parameters params1 = camera.getParameters();
                    params1.setRotation(degrees);
                    camera.setParameters(params1);
                    displayRotation = degrees;
                } catch (Throwable t) {
                    Log.debug(logTag2,
                            "Something wrong happened during orientation change callback. Doing nothing at this state.",
                            t);
                }
            }
        };

        String type = getIntent().getAction();
        Log.debug(logTag2, type);

        // A null action counts as save-to-gallery, so a plain launch behaves like the _AND_SAVE
        // actions.
        shouldSaveToGallery = type == null
                || type.equals(CameraActivityMode.ACTION_IMAGE_CAPTURE_AND_SAVE
                        .toString())
                || type.equals(CameraActivityMode.ACTION_VIDEO_RECORD_AND_SAVE
                        .toString());

        if (savedInstanceState != null) {
            outputUri = savedInstanceState.getParcelable("SIS_OUTPUT_LOCATION");

            Log.debug(logTag2, "restoring savedInstanceState");
            // Called before any show*State call, while state still holds its Initial default,
            // because setCaptureMode refuses changes in any other state.
            setCaptureMode(savedInstanceState.getBoolean("SIS_CAM_MODE"));

            // A kept take is restored from its working file path and metadata. Its thumbnail
            // bitmap is not in the Bundle; it is reloaded from the image cache, where
            // stopVideoCapture stored it.
            if (savedInstanceState.getBoolean("SIS_RECORD_IN_PROCESS")) {
                hasRecordedVideo = true;
                String workingFilePath = savedInstanceState
                        .getString("SIS_WORKINGFILE");
                outputFile = new File(workingFilePath);
                videoDuration = savedInstanceState
                        .getLong("SIS_VIDEO_DURATION");
                videoHeight = savedInstanceState
                        .getInt(videoHeightKey);
                videoWidth = savedInstanceState
                        .getInt(videoWidthKey);
                showVideoPreviewState();
                new RestoreVideoThumbnailTask(this)
                        .execute();

            } else {
                // Otherwise the photo bitmap comes from the Bundle itself; without one, the screen
                // starts over in the initial state.
                capturedImage = savedInstanceState
                        .getParcelable("SIS_CAPTURED_IMAGE");

                if (capturedImage != null) {
                    showImagePreviewState();
                } else {
                    showInitialState();
                }
            }
        } else {
            Log.debug(logTag2, "new Camera");
            // Still mode is chosen only for the two IMAGE_CAPTURE actions; a null action means
            // video mode.
            setCaptureMode(type != null
                    && (type
                    .equals(CameraActivityMode.ACTION_IMAGE_CAPTURE_AND_SAVE
                            .toString()) || type
                    .equals(CameraActivityMode.ACTION_IMAGE_CAPTURE
                            .toString())));
            showInitialState();
        }
    }

    /**
     * Enables orientation tracking and opens a camera. Because onPause leaves cameraId at -1,
     * openOrToggleCamera opens the default camera here instead of toggling.
     */
    @Override
    public void onResume() {
        Log.debug(logTag2, "onResume");
        super.onResume();
        orientationListener.enable();
        openOrToggleCamera();
        // Registers with the CameraController singleton, which onPause clears again; the fire*
        // calls in this class report lifecycle and capture steps to it.
        CameraController.getInstance().setActivity(this);
        CameraController.getInstance().fireStart();
    }

    /**
     * Ends playback or recording first, so the recorder does not keep using a camera that is about
     * to be released. Then it stops any warm-up recording, detaches the camera from the preview
     * and releases it. A kept video file stays on disk so the saved state can restore it.
     */
    @Override
    public void onPause() {
        Log.debug(logTag2, "onPause");

        // Make sure to stop everything before exiting
        switch (state) {
            case Playback:
                stopVideoPlayback();
                break;
            case Video_Recording:
                stopVideoCapture();
                break;
            default:
                break;
        }

        orientationListener.disable();
        super.onPause();
        // A running warm-up recording holds the camera, so it is ended before the camera is
        // released and runs again for the camera opened on resume.
        if (isWarmingUp) {
            try {
                mediaRecorder.stop();
            } catch (Exception ignore) {
            }
            releaseMediaRecorder();
            warmUpCameraId = -1;
        }
        // Detaches the camera from the preview before releaseCamera frees it and resets cameraId.
        cameraPreview.swapCamera(null, null);
        releaseCamera();

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        CameraController.getInstance().setActivity(null);
        CameraController.getInstance().fireStop();
    }

    /**
     * Writes just enough to rebuild the screen in onCreate: the kept take's path, duration and
     * size, the capture mode, any photo bitmap and the caller's output Uri.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The capture mode is always written, so a restore keeps still or video mode.
        if (hasRecordedVideo) {
            outState.putBoolean("SIS_RECORD_IN_PROCESS", true);
            outState.putString("SIS_WORKINGFILE", outputFile.getAbsolutePath());
            outState.putLong("SIS_VIDEO_DURATION", videoDuration);
            outState.putInt(videoHeightKey, videoHeight);
            outState.putInt(videoWidthKey, videoWidth);
        }
        outState.putBoolean("SIS_CAM_MODE", imageCaptureMode);

        if (capturedImage != null) {
            outState.putParcelable("SIS_CAPTURED_IMAGE", capturedImage);
        }

        if (outputUri != null) {
            outState.putParcelable("SIS_OUTPUT_LOCATION", outputUri);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back is ignored entirely during warm-up. While recording it stops the take, from a preview
     * it discards the result and returns to the initial state, and from the initial or playback
     * state it falls through to the default, which closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (!isWarmingUp) {
            if (state == ActivityState.Video_Recording) {
                stopVideoCapture();
            } else if (state == ActivityState.Video_Preview
                    || state == ActivityState.Image_Preview) {
                showInitialState();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.camera_preview:
                onCameraPreviewClicked();
                break;
            case R.id.toggle_camera:
                // Toggling is refused while the warm-up recorder holds the current camera. After a
                // toggle in video mode, the new camera gets its own warm-up.
                if (!isWarmingUp) {
                    openOrToggleCamera();
                    if (!imageCaptureMode)
                        warmUpCameraIfNeeded();
                }
                break;
            case R.id.toggle_flash:
                createDialog(0);
                break;
            case R.id.button_video_capture:
                startVideoCapture();
                break;
            case R.id.button_stop_recording:
                // The stop button acts only once maxDurationReached is set, about one second into
                // the take; earlier taps do nothing.
                if (maxDurationReached) {
                    stopVideoCapture();
                }
                break;
            case R.id.button_preview:
                startVideoPlayback();
                break;
            case R.id.button_stop_playback:
                stopVideoPlayback();
                break;
            case R.id.button_discard:
                showInitialState();
                break;
            case R.id.button_save:
                // The capture button is visible only in video mode (see setCaptureMode), so its
                // visibility tells which save path applies.
                if (captureButton.getVisibility() == View.VISIBLE)
                    saveVideoCapture();
                else
                    savePhotoCapture();
                break;
        }
    }

    /**
     * Switches between still and video mode by hiding or showing the capture button, whose
     * visibility onClick later reads to pick the save path. Requests outside the Initial state are
     * only logged.
     */
    protected void setCaptureMode(boolean captureStillImage) {
        // If we are not in the Initial state, don't change modes.
        if (state == ActivityState.Initial) {
            Log.debug(logTag2, "setMode " + captureStillImage);
            imageCaptureMode = captureStillImage;
            if (captureStillImage) {
                captureButton.setVisibility(View.INVISIBLE);
            } else {
                captureButton.setVisibility(View.VISIBLE);
            }
        } else {
            Log.wtf(logTag2, "Only change capture mode from initial state!!");
        }
    }

    /**
     * Replaces any open dialog with a low-space notice. The reference is kept in alertDialog so
     * onPause can dismiss it.
     */
    private void showLowSpaceDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.video_id_name);
        builder.setMessage(R.string.CAMERA_LOW_SPACE);
        builder.setNeutralButton(R.string.ALERT_POPUP_OK,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface,
                                        int paramInt) {
                        paramDialogInterface.dismiss();
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sets the flash through the camera parameters and refreshes the flash button icon. 0 toggles
     * torch mode, but not when cameraId equals the front-facing constant; 1 forces the flash off,
     * 2 forces it on, and any other value reapplies the current parameters. flashOn changes only
     * after setParameters succeeds. Does nothing without flash hardware or an open camera.
     */
    private void createDialog(int paramInt) {
        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            if (camera == null) {
                return;
            }
            Parameters localParameters = camera.getParameters();

            if (paramInt == 0) {
                Log.debug(logTag2, "Toggle Flash");

                if (cameraId != CameraInfo.CAMERA_FACING_FRONT) {
                    if (flashOn) {
                        localParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                    } else {
                        localParameters
                                .setFlashMode(Parameters.FLASH_MODE_TORCH);
                    }
                    try {
                        camera.setParameters(localParameters);
                        flashOn = !flashOn;
                    } catch (Exception localException) {
                        Log.error(logTag2, "Failure in toggleCameraFlash: "
                                + paramInt);
                    }
                }
            } else {
                boolean bool = flashOn;
                if (paramInt == 1) {
                    Log.debug(logTag2, "force flash OFF ");
                    localParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                    bool = false;
                } else if (paramInt == 2) {
                    Log.debug(logTag2, "force flash ON ");
                    localParameters.setFlashMode(Parameters.FLASH_MODE_ON);
                    bool = true;
                }
                try {
                    camera.setParameters(localParameters);
                    flashOn = bool;
                } catch (Exception localException) {
                    Log.error(logTag2, "Failure in toggleCameraFlash: "
                            + paramInt);
                }
            }

            // The icon is refreshed from flashOn on every path, so a failed setParameters leaves
            // the previous icon in place.
            if (flashOn) {
                toggleFlashButton
                        .setImageResource(R.drawable.ic_action_flash_on);
            } else {
                toggleFlashButton
                        .setImageResource(R.drawable.ic_action_flash_off);
            }
        }
    }

    /**
     * Chooses a camera id: the configured default when none is chosen, otherwise the next index
     * modulo the camera count. It then releases the current camera, opens the chosen one and
     * applies video-friendly parameters before handing it to the preview. With one camera and an
     * id already chosen it returns without change. If opening fails, the activity finishes with
     * RESULT_CANCELED.
     */
    @SuppressLint("NewApi")
    private void openOrToggleCamera() {
        Log.debug(logTag2, "initializeOrToggleSelectedCamera()");
        // Figure out which camera to use
        if (cameraId == -1) {
            if (Camera.getNumberOfCameras() == 1) {
                // If phone has only one camera
                cameraId = CameraInfo.CAMERA_FACING_BACK;
            } else {
                boolean defaultToFacingFrontCamera = ApplicationClass
                        .getInstance()
                        .getResources()
                        .getBoolean(
                                R.bool.conf_custom_camera_default_camera_facing_front);
                cameraId = defaultToFacingFrontCamera ? CameraInfo.CAMERA_FACING_FRONT
                        : CameraInfo.CAMERA_FACING_BACK;
            }
        } else {
            // With two cameras the index alternates 0, 1, 0; with three it cycles 0, 1, 2, 0.
            if (Camera.getNumberOfCameras() > 1) {
                // Otherwise, switch cameras
                cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
                Log.debug(logTag2, "Toggling to camera instance " + cameraId);
            } else {
                // Don't toggle cameras because the phone has only one.
                return;
            }
        }

        boolean previewRestartNeeded = false;

        if (camera != null) {
            // Remembers whether the preview was running, so it can be restarted on the new camera
            // at the end.
            previewRestartNeeded = cameraPreview.isPreviewing();
            cameraPreview.stopPreview();
            camera.release();
            camera = null;
        }

        try {
            camera = Camera.open(cameraId);
            // A null from Camera.open is turned into an exception so both failures take the same
            // exit below.
            if (camera == null) {
                throw new NullPointerException(
                        "Camera.open(mCameraInstance) returned null");
            } else {
                Log.debug(logTag2, "Successfully opened camera instance: "
                        + cameraId);
            }
        } catch (Exception localException) {
            Log.warn(logTag2, "error in Camera.open(int)", localException);
            emergencyCameraRelease();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Now set up the parameters for video
        cameraParameters = camera.getParameters();

        // The helper holds the per-device recording choices; the recording hint is set only when
        // the helper asks for one.
        cameraHelper = new VideoCameraHelper(true, cameraId);
        if (cameraHelper.getProvisionedCameraHint() != 0) {
            Log.debug(logTag2, "setRecordingHint to true");
            cameraParameters.setRecordingHint(true);
        } else {
            Log.debug(logTag2, "setRecordingHint to false");
        }

        // Each optional feature is set only if the camera lists it as supported, because
        // setParameters can reject unsupported values.
        List<String> localList = cameraParameters.getSupportedFocusModes();
        if (localList != null
                && localList
                .contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            cameraParameters
                    .setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        localList = cameraParameters.getSupportedAntibanding();
        if (localList != null
                && localList.contains(Parameters.ANTIBANDING_AUTO)) {
            cameraParameters.setAntibanding(Parameters.ANTIBANDING_AUTO);
        }

        if (cameraParameters.isVideoStabilizationSupported()) {
            cameraParameters.setVideoStabilization(true);
        }

        // All parameter changes go in with a single setParameters call before the preview receives
        // the camera.
        camera.setParameters(cameraParameters);
        cameraPreview.swapCamera(camera, cameraHelper);
        // Forces the flash off on the newly opened camera and brings flashOn and the icon into
        // line with it.
        createDialog(1);

        CameraInfo cameraInfo = new CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // The flash button shows only in the initial state, for a camera that is not front-facing,
        // on a device with a flash.
        if (state == ActivityState.Initial
                && cameraInfo.facing != CameraInfo.CAMERA_FACING_FRONT
                && getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            toggleFlashButton.setVisibility(View.VISIBLE);
        } else {
            toggleFlashButton.setVisibility(View.INVISIBLE);
        }

        if (previewRestartNeeded) {
            cameraPreview.resumePreview();
        }
    }

    /**
     * Shows the larger of two percentages. At 9 s, 9000 × 100 / 45000 = 20; a 10 MiB file gives
     * 10485760 × 100 / 209715200 = 5, so the bar shows 20. Elapsed time is formatted through a UTC
     * calendar, so 9000 ms reads as 00:09 in any local time zone.
     */
    private void updateRecordingProgress() {
        // progress is the larger of the used share of the 200 MB size limit and the 45 s duration limit
        int spaceProgress = (int) ((outputFile.length() * 100L) / 209715200L);
        long l = System.currentTimeMillis() - recordStartTime;
        int timeProgress = (int) ((l * 100L) / 45000L);

        if (timeProgress > spaceProgress) {
            progressBar.setProgress(timeProgress);
        } else {
            progressBar.setProgress(spaceProgress);
        }

        Calendar localCalendar = Calendar.getInstance(Locale.getDefault());
        localCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        localCalendar.setTimeInMillis(l);

        String formattedTime = String.format(Locale.getDefault(), "%1$tM:%1$tS",
                new Object[]{localCalendar});
        elapsedTimeView.setText(formattedTime);
    }

    /**
     * Shows the recording panel, progress bar and timer over the live preview, and hides the
     * toggle, flash and other panels.
     */
    private void showRecordingState() {
        state = ActivityState.Video_Recording;
        cameraPreview.setVisibility(View.VISIBLE);
        previewButton.setVisibility(View.INVISIBLE);
        videoPlayer.setVisibility(View.INVISIBLE);
        previewImage.setVisibility(View.GONE);
        // just hide buttons, not gone them
        toggleCameraButton.setVisibility(View.INVISIBLE);
        toggleFlashButton.setVisibility(View.INVISIBLE);
        elapsedTimeView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        recordingStateView.setVisibility(View.VISIBLE);
        previewStateView.setVisibility(View.GONE);
        initialStateView.setVisibility(View.GONE);
        playbackStateView.setVisibility(View.GONE);

        elapsedTimeView.setText("0:00");
        Log.debug(logTag2, "State: weHaveRecorded");

        // The preview states stop the preview, so it is resumed here and a retake from
        // Video_Preview shows live video again.
        cameraPreview.resumePreview();
    }

    /**
     * Shows the captured photo in place of the live preview and stops the preview. The
     * save/discard panel appears only when results are not being saved to the gallery.
     */
    private void showImagePreviewState() {
        state = ActivityState.Image_Preview;
        previewImage.setImageBitmap(capturedImage);
        cameraPreview.setVisibility(View.INVISIBLE);
        videoPlayer.setVisibility(View.INVISIBLE);
        previewImage.setVisibility(View.VISIBLE);
        previewButton.setVisibility(View.INVISIBLE);
        // just hide buttons, not gone them
        toggleCameraButton.setVisibility(View.INVISIBLE);
        toggleFlashButton.setVisibility(View.INVISIBLE);
        elapsedTimeView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        recordingStateView.setVisibility(View.GONE);
        if (!shouldSaveToGallery) {
            previewStateView.setVisibility(View.VISIBLE);
        } else {
            previewStateView.setVisibility(View.GONE);
        }
        initialStateView.setVisibility(View.GONE);
        playbackStateView.setVisibility(View.GONE);

        cameraPreview.stopPreview();
        Log.debug(logTag2, "State: setStateIsImagePreview");
    }

    /**
     * Whatever outputFile names is deleted, including a photo written to the caller's output uri,
     * but not a photo written to the gallery. A gallery video is a separate copy and is kept.
     */
    private void showInitialState() {
        // The photo is recycled before the ImageView is cleared. capturedImage becomes null, so
        // onSaveInstanceState stops writing it.
        state = ActivityState.Initial;
        if (capturedImage != null) {
            capturedImage.recycle();
            capturedImage = null;
            previewImage.setImageDrawable(null);
        }

        // Delete the working file
        if (outputFile != null) {
            if (!(imageCaptureMode && shouldSaveToGallery && outputUri == null)) {
                FileUtil.deleteFile(outputFile);
            }
            outputFile = null;
        }

        // Clearing hasRecordedVideo stops onSaveInstanceState from restoring this take. Clearing
        // videoThumbnail lets stopVideoCapture build a fresh one for the next kept take.
        if (hasRecordedVideo) {
            if (videoThumbnail != null) {
                videoThumbnail.recycle();
                videoThumbnail = null;
            }
            previewImage.setImageDrawable(null);
            hasRecordedVideo = false;
        }

        cameraPreview.setVisibility(View.VISIBLE);
        previewButton.setVisibility(View.GONE);
        videoPlayer.setVisibility(View.INVISIBLE);
        previewImage.setVisibility(View.GONE);
        if (Camera.getNumberOfCameras() > 1) {
            toggleCameraButton.setVisibility(View.VISIBLE);
        } else {
            toggleCameraButton.setVisibility(View.GONE);
        }
        toggleFlashButton.setVisibility(View.VISIBLE);
        elapsedTimeView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        recordingStateView.setVisibility(View.GONE);
        previewStateView.setVisibility(View.GONE);
        playbackStateView.setVisibility(View.GONE);
        initialStateView.setVisibility(View.VISIBLE);

        // Restarts the preview that the preview and playback states stopped.
        cameraPreview.resumePreview();
        Log.debug(logTag2, "State: isInitial");
    }

    /**
     * Shows the take's thumbnail with the play button. After a restore the thumbnail can still be
     * null here; RestoreVideoThumbnailTask fills it in later.
     */
    private void showVideoPreviewState() {
        state = ActivityState.Video_Preview;
        previewImage.setImageBitmap(videoThumbnail);
        cameraPreview.setVisibility(View.INVISIBLE);
        videoPlayer.setVisibility(View.INVISIBLE);
        previewImage.setVisibility(View.VISIBLE);
        previewButton.setVisibility(View.VISIBLE);
        // just hide buttons, not gone them
        toggleCameraButton.setVisibility(View.INVISIBLE);
        toggleFlashButton.setVisibility(View.INVISIBLE);
        elapsedTimeView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        recordingStateView.setVisibility(View.GONE);
        if (!shouldSaveToGallery) {
            previewStateView.setVisibility(View.VISIBLE);
        } else {
            previewStateView.setVisibility(View.GONE);
        }
        initialStateView.setVisibility(View.GONE);
        playbackStateView.setVisibility(View.GONE);

        cameraPreview.stopPreview();
        Log.debug(logTag2, "State: setStateIsVideoPreview");
    }

    /**
     * Hides everything except the video player and its stop button, and stops the camera preview
     * while the take plays.
     */
    private void showPlaybackState() {
        state = ActivityState.Playback;
        cameraPreview.setVisibility(View.INVISIBLE);
        previewButton.setVisibility(View.INVISIBLE);
        videoPlayer.setVisibility(View.VISIBLE);
        previewImage.setVisibility(View.INVISIBLE);
        // just hide buttons, not gone them
        toggleCameraButton.setVisibility(View.INVISIBLE);
        toggleFlashButton.setVisibility(View.INVISIBLE);
        elapsedTimeView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        recordingStateView.setVisibility(View.GONE);
        previewStateView.setVisibility(View.GONE);
        initialStateView.setVisibility(View.GONE);
        playbackStateView.setVisibility(View.VISIBLE);

        cameraPreview.stopPreview();
        cameraPreview.getRootView().requestLayout();

        Log.debug(logTag2, "State: isPlayback");
    }

    /**
     * Starts a take from the initial or video preview state and returns true on success. The
     * recorder is prepared and started first; only then are the start time and timer set, so
     * progress starts at zero. If start throws, the device is flagged in PrefStore under
     * VIDEO_BLACKLIST, the camera is released and the activity finishes cancelled.
     */
    protected boolean startVideoCapture() {
        Log.debug(logTag2, "startVideoCapture");
        if (state == ActivityState.Initial
                || state == ActivityState.Video_Preview) {
            try {
                if (prepareMediaRecorder()) {
                    // One timer is reused for the activity's lifetime; resetTicks restores the
                    // roughly one-second count for each new take.
                    if (recordingTimer == null) {
                        recordingTimer = new MCountDownTimer(
                                33 /* millisInFuture */,
                                33 /* countDownInterval */);
                    } else {
                        recordingTimer.resetTicks();
                    }
                    mediaRecorder.start();
                    // Cleared for every take, so the stop button waits again before it acts.
                    maxDurationReached = false;
                    recordStartTime = System.currentTimeMillis();
                    recordingTimer.start();
                    showRecordingState();

                    // notify CameraController if the controller is active
                    CameraController.getInstance().fireCapture();
                    return true;

                } else {
                    // prepareMediaRecorder returned false. Releasing the recorder also reconnects
                    // the camera that preparation unlocked.
                    releaseMediaRecorder();
                    Log.error(logTag2,
                            "error in startVideoCapture. prepare() didn't work");
                }
            } catch (Exception ignore) {
                Log.error(logTag2, "Can't start MediaRecorder. Exiting");
                Log.warn(logTag2, "Flagging this device in compatibility blacklist", ignore);
                PrefStore.putInt("VIDEO_BLACKLIST", VideoCameraHelper.VideoMode.MODE_FORCE_NATIVE.ordinal());
                emergencyCameraRelease();
                Toast.makeText(getApplicationContext(), R.string.camera_temporarily_not_available, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            Log.error(logTag2, "error in startVideoCapture");
        }

        return false;
    }

    /**
     * Ends a take and decides whether to keep it. Returns false when stop or release fails or the
     * take is discarded, and true after a clean stop or when called outside recording. A take is
     * kept only if maxDurationReached was set; it then gets a first-frame thumbnail, the preview
     * state and, in gallery mode, a copy in the video directory. Shorter takes go back to the
     * initial state, which deletes the file.
     */
    protected boolean stopVideoCapture() {
        Log.debug(logTag2, "stopVideoCapture");
        boolean stopSuccessful;

        if (state == ActivityState.Video_Recording) {
            // Duration is measured by wall clock before the recorder stops; a take stopped 12.3 s
            // after start reports 12300 ms.
            videoDuration = System.currentTimeMillis() - recordStartTime;
            try {
                mediaRecorder.stop();
                Log.debug(logTag2, "recorder successfully stopped");
                stopSuccessful = true;
            } catch (Exception ignore) {
                Log.warn(logTag2, "Error in stopVideoCapture", ignore);
                stopSuccessful = false;
            }

            try {
                // Releasing the recorder also reconnects the camera so the preview can continue.
                releaseMediaRecorder();
            } catch (Exception ignore) {
                Log.error(logTag2, ignore.getMessage());
                stopSuccessful = false;
            }
            // Stops the self-restarting timer, which would otherwise keep calling
            // updateRecordingProgress.
            recordingTimer.cancel();
            progressBar.setProgress(0);

            if (maxDurationReached) {
                hasRecordedVideo = true;
                if (videoThumbnail == null) {
                    Log.debug(logTag2, "videoThumbnail is NULL");
                    // First tries the frame at time 0, read through a file descriptor. If that
                    // yields nothing, ThumbnailUtils is tried on the file path further down.
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(outputFile);
                        mediaMetadataRetriever.setDataSource(fileInputStream
                                .getFD());
                        videoThumbnail = mediaMetadataRetriever
                                .getFrameAtTime(0L);
                    } catch (FileNotFoundException localFileNotFoundException) {
                        Log.error(logTag2, "" + localFileNotFoundException);
                    } catch (IOException localIOException) {
                        Log.error(logTag2, "");
                    } catch (RuntimeException localRuntimeException) {
                        Log.error(logTag2, localRuntimeException);
                    } finally {
                        // The retriever and the stream are closed on every path, and failures
                        // while closing are ignored.
                        try {
                            mediaMetadataRetriever.release();
                        } catch (IOException ignore) {
                        }
                        if (fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                    if (videoThumbnail == null) {
                        videoThumbnail = ThumbnailUtils.createVideoThumbnail(
                                outputFile.getAbsolutePath(),
                                2);
                        Log.debug(logTag2, "extracted from ThumbnailUtils");
                    } else {
                        Log.debug(logTag2,
                                "extracted from mediaMetadataRetriever");
                    }
                    // Cached under video_thumbnail/camera so RestoreVideoThumbnailTask can reload
                    // it after the activity is recreated.
                    if (videoThumbnail != null) {
                        new SaveBitmapTask("video_thumbnail",
                                "camera", videoThumbnail)
                                .execute();
                    }
                }

                showVideoPreviewState();

                if (shouldSaveToGallery) {
                    File elvavoVideoPath = FileUtil
                            .getVideoDir();
                    if (elvavoVideoPath != null) {
                        String timestamp = DateUtil
                                .formatFileTimestamp(new Date());
                        // Picks the first free name: stamp.mp4, then stamp_1.mp4, stamp_2.mp4 and
                        // so on.
                        int counter = 0;
                        File output;
                        do {
                            // Make sure we don't overwrite any existing files.
                            output = new File(elvavoVideoPath, timestamp
                                    + (counter == 0 ? "" : "_" + counter)
                                    + ".mp4");
                            counter++;
                        } while (output.exists());
                        try {
                            // Copies rather than moves, so outputFile stays valid for playback and
                            // saveVideoCapture; the copy is then announced to the media scanner.
                            FileUtil
                                    .copyFile(outputFile, output, true);
                            scanMediaFile(output);
                            Log.debug(logTag2, "video saved to " + output);
                        } catch (IOException ignore) {
                            Log.error(logTag2, ignore);
                        }
                    } else {
                        Log.error(logTag2,
                                "Failed to save video. ElvavoVideoPath is null");
                    }
                }
            } else {
                // VIDEO_MODE_INITIAL
                showInitialState();
                stopSuccessful = false;
            }
        } else {
            // invalid mode
            Log.wtf(logTag2, "ERROR in stopVideoCapture");
            // Outside recording the call is only logged, yet it still reports success and still
            // notifies the controller.
            stopSuccessful = true;
        }

        // notify CameraController if the controller is active
        CameraController.getInstance().fireRecord();
        return stopSuccessful;
    }

    /**
     * Finishes with RESULT_OK, the working file as a file Uri and its duration in milliseconds.
     * Legal only in Video_Preview; any other state throws.
     */
    private void saveVideoCapture() {
        Log.debug(logTag2, "saveVideoCapture");
        if (state == ActivityState.Video_Preview) {
            Intent intent = new Intent();
            intent.setData(Uri.fromFile(outputFile));
            intent.putExtra("VIDEO_RESULT_DURATION", videoDuration);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            throw new IllegalStateException(
                    "saveVideoCapture called from invalid state : " + state);
        }
    }

    /**
     * Finishes with RESULT_OK from Image_Preview. When writing the photo failed, outputFile is
     * null and the result intent carries no data.
     */
    private void savePhotoCapture() {
        Log.debug(logTag2, "savePhotoCapture");
        if (state == ActivityState.Image_Preview) {
            Intent intent = new Intent();
            if (outputFile == null) {
                Log.error("Failed to save photo capture.");
            } else {
                intent.setData(Uri.fromFile(outputFile));
            }
            setResult(RESULT_OK, intent);
            finish();
        } else {
            throw new IllegalStateException(
                    "savePhotoCapture called from invalid state : " + state);
        }
    }

    /**
     * Sets stream 3 to 70% of its maximum before checking the state; a maximum of 15 gives (int)
     * 10.5 = 10. It then shows the playback panel and gives the take to the VideoView through the
     * FileProvider, and onPrepared starts playback once the player is ready.
     */
    private void startVideoPlayback() {
        Log.debug(logTag2, "startVideoPlayback");
        // reset volume to 7/10
        AudioManager localAudioManager = (AudioManager) ApplicationClass
                .getInstance().getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        localAudioManager.setStreamVolume(3,
                (int) (localAudioManager.getStreamMaxVolume(3) * 0.7d), 0);

        if (state == ActivityState.Video_Preview) {
            showPlaybackState();

            Uri workingFileURI = FileProvider.getUriForFile(
                    this, "com.elvavo.elvavo.fileprovider",
                    outputFile);
            Log.debug(logTag2, "workingFileURI " + workingFileURI);

            // Set before setVideoURI, so onPrepared finds it set when preparation completes.
            playbackPending = true;
            videoPlayer.setVideoURI(workingFileURI);
        } else {
            throw new IllegalStateException(
                    "startVideoCapture called from invalid state");
        }
    }

    /**
     * Clears playbackPending first, so a player still preparing will not start, then returns to
     * the video preview. Outside Playback it only logs.
     */
    private void stopVideoPlayback() {
        Log.debug(logTag2, "stopVideoPlayback");
        playbackPending = false;
        if (state == ActivityState.Playback) {
            videoPlayer.stopPlayback();
            showVideoPreviewState();
        } else {
            Log.error(logTag2, "error in stopVideoPlayback");
        }
    }

    /**
     * Configures the recorder for the current camera and returns false if it cannot, logging the
     * reason or showing it to the user. MediaRecorder requires this order: unlock and attach the
     * camera, set sources, output format, then size, rates and encoders, then output file and
     * preview surface, then prepare. Output goes to the caller's Uri path or a new file from
     * VideoCameraHelper, limited to 45 s and to 200 MiB or the free space, whichever is smaller.
     */
    @SuppressLint("NewApi")
    private boolean prepareMediaRecorder() {
        // One recorder object is reset and reused. releaseMediaRecorder nulls it, so a new one is
        // created after each take.
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        mediaRecorder.reset();

        // The camera must be unlocked before MediaRecorder can use it; releaseMediaRecorder
        // reconnects it afterwards.
        camera.unlock();

        mediaRecorder.setCamera(camera);
        Log.debug(logTag2, "Using Camera " + camera);

        mediaRecorder.setAudioSource(5);
        mediaRecorder.setVideoSource(1);
        // The orientation hint, the current displayRotation, is set only when the helper's
        // provisioned orientation is non-zero.
        if (cameraHelper.getProvisionedOrientation() != 0) {
            Log.debug(logTag2, "Setting Camera Orientation Hint: "
                    + displayRotation + " degrees");
            mediaRecorder.setOrientationHint(displayRotation);
        } else {
            Log.debug(logTag2, "NOT Using Orientation Hint");
        }

        recordingRotation = displayRotation;
        int hardcodedOutputFormat = cameraHelper.getBestOutputFormat();
        Log.debug(logTag2, "Using Output Format " + hardcodedOutputFormat);
        mediaRecorder.setOutputFormat(hardcodedOutputFormat);
        int videoFramerate = cameraHelper
                .getBestRecordingFrameRate(cameraParameters);
        // -1 from the helper means no preferred frame rate, so the recorder default is kept.
        if (videoFramerate != -1) {
            try {
                Log.debug(logTag2, "Using FrameRate " + videoFramerate);
                mediaRecorder.setVideoFrameRate(videoFramerate);
            } catch (RuntimeException re) {
                Log.warn(logTag2, "SCROOGOOGLE", re);
                releaseMediaRecorder();
                return false;
            }
        }

        VideoCameraHelper.Size videoSize = cameraHelper
                .getBestRecordingVideoSize(cameraParameters);
        videoHeight = videoSize.height;
        videoWidth = videoSize.width;
        Log.debug(logTag2, "Using Camera Size "
                + (videoWidth + "X" + videoHeight));

        mediaRecorder.setVideoSize(videoSize.width, videoHeight);

        // Any exception while reading or parsing the stored preference leaves this default
        // bitrate.
        int videoBitRate = BitRate.getDefault();

        try {
            videoBitRate = BitRate
                    .getBitRate(
                    BitRate.parse(PrefStore
                            .getString(
                                    "pref_store_video_compression_rate",
                                    BitRate.MEDIUM
                                            .toString())));
            Log.debug(logTag2, "persisted bitrate: " + videoBitRate);
        } catch (Exception ignore) {
            Log.warn(logTag2, "Error getting bitrate: " + ignore.toString());
        }

        Log.debug(logTag2, "Using Video BitRate " + videoBitRate);
        mediaRecorder.setVideoEncodingBitRate(videoBitRate);

        int audioBitRate = cameraHelper.getBestAudioBitRate();
        Log.debug(logTag2, "Using Audio BitRate " + audioBitRate);
        mediaRecorder.setAudioEncodingBitRate(audioBitRate);

        int audioChannels = cameraHelper.getBestAudioChannels();
        Log.debug(logTag2, "Using Audio Channels " + audioChannels);
        mediaRecorder.setAudioChannels(audioChannels);

        int audioSamplingRate = cameraHelper.getBestAudioSamplingRate();
        Log.debug(logTag2, "Using Audio Sampling Rate " + audioSamplingRate);
        mediaRecorder.setAudioSamplingRate(audioSamplingRate);

        int videoEncoder = cameraHelper.getBestVideoEncoder();
        Log.debug(logTag2, "Using Video Encoder " + videoEncoder);
        mediaRecorder.setVideoEncoder(videoEncoder);

        int audioEncoder = cameraHelper.getBestAudioEncoder();
        Log.debug(logTag2, "Using Audio Encoder " + audioEncoder);
        mediaRecorder.setAudioEncoder(audioEncoder);

        if (outputUri != null) {
            outputFile = new File(outputUri.getPath());
        } else {
            outputFile = VideoCameraHelper
                    .getVideoFile();
        }
        Log.debug("Video Output to " + outputFile);

        // With 150 MiB free the cap is 150 MiB; with 1 GiB free it is 209715200 bytes. Under 4096
        // bytes free, the take is refused with a dialog and the caller releases the recorder.
        long freeSpace = FileUtil.getAvailableSpace(outputFile.getParentFile());
        if (freeSpace < 4096L) {
            showLowSpaceDialog();
            return false;
        }
        long size = Math.min(209715200L, freeSpace);

        mediaRecorder.setMaxFileSize(size);
        mediaRecorder.setMaxDuration(45000);
        // A leftover file at the same path is deleted, so the new take starts from an empty file.
        if (outputFile.exists()) {
            Log.debug(logTag2, "(delete)CameraActivity.java: "
                    + outputFile.toString());
            outputFile.delete();
        }

        Log.debug(logTag2,
                "Saving to: " + outputFile.getAbsolutePath());
        mediaRecorder.setOutputFile(Uri.fromFile(outputFile).getPath());
        // Records this take's file and the rotation in effect when it was prepared.
        RecordSample sample = new RecordSample(outputFile, displayRotation);
        recordSamples.add(sample);

        // The recorder draws its preview onto the same surface the camera preview uses.
        mediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException ise) {
            Log.debug(logTag2,
                    "IllegalStateException preparing MediaRecorder: "
                            + ise.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException ioe) {
            Log.debug(logTag2,
                    "IOException preparing MediaRecorder: " + ioe.getMessage());
            // An IOException from prepare is shown to the user as missing storage.
            Toast.makeText(this, R.string.account_not_find_sdcard,
                    Toast.LENGTH_SHORT).show();
            releaseMediaRecorder();
            return false;
        }
        // Registered only after a successful prepare, so onInfo reports the 45 s and size limits
        // of this take.
        mediaRecorder.setOnInfoListener(this);
        return true;
    }

    /**
     * Resets, releases and nulls the recorder, then reconnects the camera that
     * prepareMediaRecorder unlocked; a reconnect failure is only logged. Does nothing when no
     * recorder exists.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            try {
                if (camera != null) {
                    camera.reconnect();
                    Log.debug(logTag2, "camera successfully reconnected");
                }
            } catch (IOException ioe) {
                Log.error(logTag2,
                        "IOException reconnecting to camera service: "
                                + ioe.getMessage());
            }
        }
    }

    /**
     * Frees the shared camera and forgets the chosen id; onPause detaches the camera from the
     * preview before calling this.
     */
    private void releaseCamera() {
        Log.debug(logTag2, "releaseCamera");
        if (camera != null) {
            camera.release();
            camera = null;
        }

        cameraId = -1;
    }

    private void onCameraPreviewClicked() {
        // Tapping the preview currently does nothing.
    }

    /**
     * Fires when the recorder reaches the 45 s or file-size limit set in prepareMediaRecorder, and
     * ends the take as the stop button would.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            // onInfo falls into the preview state only when stopVideoCapture kept the take.
            stopVideoCapture();
            if (hasRecordedVideo)
                showVideoPreviewState();
        }
    }

    /**
     * Turns the JPEG bytes into a roughly screen-sized, upright preview bitmap, then writes the
     * unchanged original bytes. The destination is the caller's Uri path, a unique file in the
     * gallery image directory, or camera_tmp.jpg in the cache directory. The preview state is
     * shown only if decoding worked; a write failure leaves outputFile null, which
     * savePhotoCapture reports.
     */
    @Override
    public void onPictureTaken(final byte[] imageData, Camera paramCamera) {
        int orientation = ImageUtils
                .getJpegOrientation(imageData);
        Log.debug(logTag2, "onPictureTaken. Orientation = " + orientation);

        // This first pass reads only the dimensions, so no pixel memory is allocated.
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        dbo.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, dbo);
        // Sample size is derived from pixel counts. A 4000 × 3000 photo (12,000,000) on a 1920 ×
        // 1080 screen (2,073,600) gives 5 by integer division, rounded up to 8, so the decode is
        // 500 × 375. A photo smaller than the screen gives 0, which BitmapFactory treats as 1.
        long bitmapBytes = dbo.outHeight * dbo.outWidth;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenBytes = metrics.heightPixels * metrics.widthPixels;
        int inSampleSize = nextPowerOfTwo((int) (bitmapBytes / screenBytes));
        Log.debug(logTag2, "Sample Size " + inSampleSize);

        dbo.inJustDecodeBounds = false;
        dbo.inSampleSize = inSampleSize;

        // On OutOfMemoryError the preview is skipped, but the bytes are still written below.
        try {
            capturedImage = BitmapFactory.decodeByteArray(imageData, 0,
                    imageData.length, dbo);
        } catch (OutOfMemoryError oom) {
            SystemTools.performGc();
            Log.warn("OOM do GC!!");
            Log.error(logTag2, oom);
            capturedImage = null;
        }

        // Rotates by the JPEG's own orientation so the preview is upright; if the transform fails,
        // the unrotated bitmap is kept.
        rotationMatrix = new Matrix();
        rotationMatrix.setRotate(orientation);
        if (capturedImage != null) {
            try {

                capturedImage = Bitmap
                        .createBitmap(capturedImage, 0, 0,
                                capturedImage.getWidth(),
                                capturedImage.getHeight(), rotationMatrix, true);
            } catch (IllegalArgumentException iae) {
                Log.debug(logTag2,
                        "Transform orientation error. " + iae.toString());
            }
            showImagePreviewState();
        }

        if (outputUri != null) {
            outputFile = new File(outputUri.getPath());
            Log.debug("Image Output to " + outputFile);
        } else if (shouldSaveToGallery) {
            File elvavoPicturePath = FileUtil
                    .getImageDir();
            if (elvavoPicturePath != null) {
                String timestamp = DateUtil.formatFileTimestamp(new Date());

                // Same naming as for videos: stamp.jpg, then stamp_1.jpg and so on until a free
                // name is found.
                int counter = 0;
                do {
                    // Make sure we don't overwrite any existing files.
                    outputFile = new File(elvavoPicturePath, timestamp
                            + (counter == 0 ? "" : "_" + counter) + ".jpg");
                    counter++;
                } while (outputFile.exists());

            } else {
                Log.error(logTag2,
                        "Failed to save image. ElvavoPicturePath is null");
            }
        } else {
            File tmpFolder = FileUtil
                    .getCacheDir();
            if (tmpFolder != null) {
                // A fixed name, so each capture in this mode overwrites the previous temporary
                // photo.
                outputFile = new File(tmpFolder, "camera_tmp.jpg");
            } else {
                Log.error(logTag2,
                        "Failed to save image. ElvavoPicturePath is null");
            }
        }

        if (outputFile != null) {
            try {
                // Writes the camera's JPEG bytes as received; the rotated preview bitmap is not
                // what gets stored.
                FileUtil.writeBytes(
                        outputFile, imageData, 100);
                scanMediaFile(outputFile);
                Log.debug(logTag2, "image saved to " + outputFile);
            } catch (IOException ignore) {
                outputFile = null;
                Log.error(logTag2, ignore);
            }
        }

        CameraController.getInstance().fireSwitch();
    }

    /**
     * Asks the media scanner to index the file so it appears in media apps.
     */
    private void scanMediaFile(File file) {
        Intent intent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri localUri = Uri.fromFile(file);
        intent.setData(localUri);
        sendBroadcast(intent);
    }

    /**
     * Fades the white overlay from clear to opaque and back over 7 s as shutter feedback, making
     * it visible before the animation starts.
     */
    @Override
    public void onShutter() {
        Log.debug(logTag2, "onShutter");

        ObjectAnimator surfaceWhiteFlashAnimator = ObjectAnimator.ofFloat(
                whiteFlashImage, "alpha", 0.0f, 1.0f, 0.0f);
        surfaceWhiteFlashAnimator.setDuration(7000);
        whiteFlashImage.setVisibility(View.VISIBLE);
        surfaceWhiteFlashAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        if (!animator.isStarted()) {
                            whiteFlashImage.setVisibility(View.GONE);
                        }
                    }
                });

        surfaceWhiteFlashAnimator.start();
    }

    /**
     * Player callbacks for previewing a take. Errors and completion both return to the video
     * preview, and preparation starts playback only while playbackPending is set.
     */
    private class MediaPlayerCallbacks implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.error(logTag2, "MediaPlayer Error: " + what + " " + extra);
            CameraActivity.this.stopVideoPlayback();
            // Returning false leaves the error marked as not handled by this listener.
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.debug(logTag2, "onCompletion Callback");
            CameraActivity.this.stopVideoPlayback();
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.debug(logTag2, "onPrepared Callback");
            if (playbackPending)
                videoPlayer.start();
        }
    }

    /**
     * Used as a repeating ticker. Each 33 ms run ends in onFinish, which updates progress and
     * starts itself again, giving about 30 updates a second until stopVideoCapture cancels it. It
     * also counts runs so it can set maxDurationReached about one second in.
     */
    private class MCountDownTimer extends CountDownTimer {

        long remainingTicks = 0;
        long initialTicks;

        public MCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // With 33 ms runs, (1000 - 33) / 33 = 29, so the flag is set on the 30th run, about
            // 990 ms into the take. If millisInFuture were over 1000 the result would be negative,
            // and 10 is used instead.
            initialTicks = remainingTicks = (1000 - millisInFuture)
                    / countDownInterval;
            if (remainingTicks < 0) {
                Log.error(logTag2, "Error in MCountDownTimerTask");
                remainingTicks = 10;
            }
        }

        public void resetTicks() {
            remainingTicks = initialTicks;
        }

        @Override
        public void onFinish() {
            // The post-decrement compares before subtracting. The count then goes negative and
            // never equals 0 again, so the flag is set once per take until resetTicks.
            if (remainingTicks-- == 0) {
                maxDurationReached = true;
            }
            CameraActivity.this.updateRecordingProgress();
            start();
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

    }

    /**
     * Reloads the cached thumbnail off the main thread after recreation. Being static and holding
     * only a WeakReference, it does not keep a finished activity alive; if the activity is gone,
     * the bitmap is dropped.
     */
    private static class RestoreVideoThumbnailTask extends
            AsyncTask<Void, Void, Bitmap> {
        private WeakReference<CameraActivity> activityRef;

        public RestoreVideoThumbnailTask(CameraActivity activity) {
            activityRef = new WeakReference<CameraActivity>(activity);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadThumbnailInBackground();
        }

        protected Bitmap loadThumbnailInBackground() {
            Log.debug(logTag2, "restoring video bitmap...");
            return M800ImageCacheManager.getInstance().getImageBitmap(
                    "video_thumbnail",
                    "camera");
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showRestoredThumbnail(result);
        }

        protected void showRestoredThumbnail(Bitmap result) {
            if (activityRef.get() != null) {
                Log.debug(logTag2, "restored video thumbnail");
                CameraActivity activity = activityRef.get();
                activity.videoThumbnail = result;
                activity.previewImage.setImageBitmap(result);
            }
        }
    }

    /**
     * Stores a bitmap in the image cache under a key and group off the main thread; cache errors
     * are only logged.
     */
    private static class SaveBitmapTask extends AsyncTask<Void, Void, Void> {
        private String cacheKey;
        private String cacheGroup;
        private Bitmap bitmapToCache;
        private M800ImageCacheManager cacheManager;

        public SaveBitmapTask(String key, String group, Bitmap bitmap) {
            cacheKey = key;
            cacheGroup = group;
            bitmapToCache = bitmap;
            cacheManager = M800ImageCacheManager
                    .getInstance();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return cacheBitmap();
        }

        protected Void cacheBitmap() {
            try {
                Log.debug(logTag2, "caching camera bitmap...");
                cacheManager.cacheImage(cacheKey, cacheGroup,
                        bitmapToCache);
            } catch (M800ImageCacheManager.CacheException ce) {
                Log.error(logTag2, ce);
            }
            return null;
        }
    }

    /**
     * Checks Build.MODEL once per activity to decide whether warm-up applies. It then starts the
     * warm-up task only when none is running, the preview surface is ready and the current camera
     * id has not been warmed up. Called on surface changes, after a camera toggle and when a
     * warm-up finishes, so an already warmed id is skipped.
     */
    private void warmUpCameraIfNeeded() {
        // warmUpMode: 0 means not yet checked, -1 not needed, 1 needed.
        if (warmUpMode == 0) {
            warmUpMode = -1;
            String model = android.os.Build.MODEL;
            for (String compat : problemModels) {
                if (model.startsWith(compat)) {
                    warmUpMode = 1;
                    break;
                }
            }
        }

        if (warmUpMode == 1) {
            if (!isWarmingUp && cameraPreview.isSurfaceReady()
                    && (warmUpCameraId == -1 || warmUpCameraId != cameraId)) {
                warmUpCameraId = cameraId;
                // Uses the thread-pool executor, so the wait does not queue behind other
                // AsyncTasks on the default serial executor.
                new WarmUpMediaRecorderTask()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Runs the throwaway recording. onPreExecute covers the preview, disables capture and toggle
     * and starts recording; the background step waits; onWarmUpFinished stops and releases the
     * recorder and restores the buttons.
     */
    private class WarmUpMediaRecorderTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return warmUpRecorder();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onWarmUpFinished(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set first, so back, toggle and further warm-ups are refused while the recorder holds
            // the camera.
            isWarmingUp = true;
            cameraPreviewCover.setVisibility(View.VISIBLE);
            captureButton.setEnabled(false);
            toggleCameraButton.setEnabled(false);
            // The warm-up recording is prepared and started here on the main thread; the
            // background step only waits.
            if (prepareMediaRecorder()) {
                try {
                    mediaRecorder.start();
                    maxDurationReached = false;
                } catch (Exception ignore) {
                }
            }
        }

        /**
         * Waits about 500 ms while the warm-up recording runs; it is thrown away afterwards,
         * ignoring every failure. The result is always true. The recording shares
         * prepareMediaRecorder, so it deletes and reuses the same output file.
         */
        protected Boolean warmUpRecorder() {
            try {
                Thread.sleep(500);
            } catch (Exception ignore) {
            }
            return true;
        }

        /**
         * Stop and release failures are ignored because the recording is discarded anyway. Either
         * call can fail, for instance when onPause already released the recorder and mediaRecorder
         * is null.
         */
        protected void onWarmUpFinished(Boolean result) {
            super.onPostExecute(result);
            try {
                mediaRecorder.stop();
            } catch (Exception ignore) {
            }

            try {
                releaseMediaRecorder();
            } catch (Exception ignore) {
            }
            isWarmingUp = false;
            cameraPreviewCover.setVisibility(View.INVISIBLE);
            captureButton.setEnabled(true);
            toggleCameraButton.setEnabled(true);
            // Chains back to warmUpCameraIfNeeded, which does nothing unless the camera id differs
            // from the one just warmed up.
            if (!imageCaptureMode && camera != null)
                warmUpCameraIfNeeded();
        }
    }

    /**
     * Rounds up to a power of two by spreading the highest set bit of base - 1 into every lower
     * bit, then adding one. For example, 5 becomes 4 (100), then 7 (111), then 8. Powers of two
     * map to themselves, and 0 gives 0 because -1 stays all ones and wraps back.
     */
    private int nextPowerOfTwo(int base) {
        base--;
        base |= base >> 1;
        base |= base >> 2;
        base |= base >> 4;
        base |= base >> 8;
        base |= base >> 16;
        base++;
        return base;
    }
}
