/*
 * Records a short profile video from press-and-hold clips, joins the clips into one file, previews
 * it and uploads it, or shows, replaces, shares or deletes the video the user already has. Each
 * screen is one ActivityUIState. Each setState method sets uiState, shows or hides the buttons,
 * camera preview and video view, and opens or dismisses the progress dialogs. Each press of the
 * center button records a new MediaRecorder clip into the ElvavoMeTemp cache folder and pushes a
 * RecordSample onto recordSamples, while MCountDownTimer ticks to update progress and carry out
 * deferred pause or stop requests. ConversionTask, the upload and delete listeners and the video
 * loader report back by posting MHandlerEnum ordinals to MHandler, which reaches the activity
 * through a weak reference.
 */
package com.elvavo.elvavo.camera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.Keep;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.camera.videocompress.RecordSample;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoMeVideoDialog;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.video.VideoUtil;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoNetworkUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import rx.subscriptions.CompositeSubscription;

/**
 * Acts as the touch listener for hold-to-record on the center button, the click listener for the
 * other buttons and the video view, the callback target for the result dialogs, and the VideoUtil
 * callback that receives the user's existing video file.
 */
public class ElvavoMeCameraActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        ElvavoMeVideoDialog.ElvavoMeDialogCallBack, VideoUtil.MediaUtilCallback {
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageButton centerButton;
    private ImageButton toggleCameraButton;
    private ImageButton toggleFlashButton;
    public TextView bubbleText;

    private ViewGroup cameraPreviewContainer;
    private CameraPreview cameraPreview;
    private VideoView videoPreview;
    private ProgressBar progressBar;
    private ViewGroup squareLayout;
    private ProgressDialog conversionDialog;
    private ProgressDialog uploadDialog;
    private Dialog activeDialog;

    /**
     * Static so that emergencyCameraRelease can free it without an instance. switchCamera opens
     * it, while onPause and emergencyCameraRelease release it and set it back to null. Between
     * prepareMediaRecorder and releaseMediaRecorder it stays unlocked for the recorder.
     */
    private static Camera camera;
    /**
     * Parameters read when the current camera was opened. setFlash edits and re-applies this same
     * object, so it must come from the camera that is open now; switchCamera replaces it on every
     * open.
     */
    private Camera.Parameters cameraParameters;
    private boolean toggleCameraSupported;
    private boolean hasFlash;
    private VideoCameraHelper cameraHelper;
    /**
     * Read by setStatePausedRecording to keep the flash toggle hidden. switchCamera sets it to
     * true for a back-facing camera on a device with a flash.
     */
    private boolean flashHidden;
    /**
     * Drives the visibility of the share menu item. Only ON_VIDEO_FILE_READY sets it to true, and
     * only when the user already has a stored video; every setState method resets it to false.
     */
    private boolean hasElvavoMeVideo;
    /**
     * Rotation in degrees that prepareMediaRecorder computes from cameraInfo and rotation. Each
     * RecordSample stores it, whether or not it was also passed to the recorder as a hint.
     */
    private int orientationHint;
    private MediaRecorder mediaRecorder;

    /**
     * Index passed to Camera.open. switchCamera keeps it in the range 0 to the camera count minus
     * one.
     */
    private int cameraId = 0;
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    /**
     * The single file to preview and upload, either the output of ConversionTask or a video picked
     * from the gallery. onSaveInstanceState stores its path, deleteRecursively never deletes it,
     * and onResume shows the upload preview while it is set.
     */
    private File compiledVideo;
    /**
     * The file most recently handed to the video view. The share action copies this file, so
     * sharing sends whatever is playing: the existing video or the new preview.
     */
    private File playbackFile;
    /**
     * True from a successful mediaRecorder.start until a successful stop in pauseVideoCapture.
     */
    private boolean recording;


    /**
     * Runs for 33 ms with ticks every 16 ms, and onFinish restarts it unless cancelTimer was
     * called. This gives a steady tick for as long as a clip is recording.
     */
    private MCountDownTimer recordTimer = new MCountDownTimer(33, 16);
    private MediaPlayerCallbacks mediaPlayerCallbacks;
    private ElvavoMeVideoDialog videoDialog;

    public View hintView;


    private OrientationEventListener orientationListener = null;
    /**
     * One entry per recorded clip, in recording order. The top entry is the clip being recorded.
     * The stack is saved as a parcelable array so clips survive recreation, and ConversionTask
     * receives this same instance.
     */
    private Stack<RecordSample> recordSamples = new Stack<>();
    private MMediaRecorderCallbacks recorderCallbacks = new MMediaRecorderCallbacks();
    /**
     * Device rotation in degrees, rounded by the orientation listener to a multiple of 90.
     * prepareMediaRecorder uses it to compute the orientation hint for each new clip.
     */
    private int rotation = 0;
    /**
     * Wall-clock milliseconds at which the current clip's recorder was prepared. It stays -1 until
     * the first clip. All elapsed-time checks against the 1200 ms minimum count from it.
     */
    private long recordStartTime = -1;
    /**
     * Set when a pause arrives before the clip has reached 1200 ms. onTick performs the pause once
     * that minimum has passed.
     */
    private boolean pauseRequested = false;
    /**
     * Set when a stop arrives too early, or once onTick sees more than 6000 ms requested. onTick
     * then runs stopAndCompileVideo as soon as the clip passes 1200 ms.
     */
    private boolean stopRequested = false;
    private static CompositeSubscription subscriptions;
    /**
     * Created in a field initializer while the activity is constructed on the main thread, so the
     * handler is bound to the main looper. Messages posted to it from worker threads run on the UI
     * thread.
     */
    private Handler handler = new MHandler(this);
    private ActivityUIState uiState = ActivityUIState.PLAY_ELVAVO_ME;
    private static final String logTag = ElvavoMeCameraActivity.class.getSimpleName();
    private boolean flashOn = false;
    /**
     * Volatile because the video loader callbacks write it, while MediaPlayer onError reads it to
     * choose which cache entry to invalidate.
     */
    private volatile boolean cachedVideo = false;
    /**
     * Counts consecutive failed fetches of the existing video. onFileReady resets it to zero, and
     * the third failure shows the fetch-failed error.
     */
    private int fetchRetryCount = 0;
    /**
     * Read by onSaveInstanceState to carry an upload result dialog into the restored instance.
     * onDialogDismissed clears both flags.
     */
    private boolean uploadCompletePending = false;
    private boolean uploadFailedPending = false;
    /**
     * The state setters refresh the options menu only after onCreateOptionsMenu has run, so they
     * never invalidate a menu that does not exist yet.
     */
    private boolean menuCreated = false;


    @Override
    public Dialog createDialog(int id) {
        // Dialog ids are ElvavoMeVideoState ordinals. Every id other than SUCCESS's yields the
        // failure dialog.
        if (id == ElvavoMeVideoState.SUCCESS.ordinal()) {
            return createSuccessDialog();
        } else {
            return createFailureDialog();
        }
    }

    /**
     * Clearing both flags means a dialog the user has already closed is not stored again by
     * onSaveInstanceState.
     */
    @Override
    public void onDialogDismissed() {
        uploadCompletePending = false;
        uploadFailedPending = false;
    }

    /**
     * Stops the preview and releases the shared static camera. Each step has its own try, so the
     * release is still attempted when stopPreview throws. Nulling the field afterwards lets
     * switchCamera and onPause skip a second release.
     */
    public static void emergencyCameraRelease() {
        Log.debug(logTag, "EmergencyCameraRelease");
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                Log.error(logTag, e.toString());
            }

            try {
                camera.release();
            } catch (RuntimeException re) {
                Log.error(logTag, re.toString());
            }
            camera = null;
        }
    }

    /**
     * Before the action bar is laid out its height reads 0. In that case the theme's actionBarSize
     * is used instead, and 0 is returned when neither source gives a value.
     */
    private int getActionBarHeight() {
        int actionBarHeight = getSupportActionBar().getHeight();
        if (actionBarHeight == 0) {
            final TypedValue tv = new TypedValue();
            if (this.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }

        return actionBarHeight;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
     * does not exist.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private boolean hasActionBar() {
        return null != getSupportActionBar();
    }

    /**
     * Chooses between the normal and the short layout from the screen size, finds the views, wires
     * the listeners and adds the CameraPreview. The camera itself is opened later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        final Display display = getWindowManager().getDefaultDisplay();
        final Point p = new Point();
        display.getSize(p);
        int width = p.x;
        int height = p.y;
        final float density = getResources().getDisplayMetrics().density;
        // Height left once a width-by-width square is taken from the screen. For a 1080 x 1920
        // screen this is 840 px.
        final int freeVerticalSpace = height - width;
        final int actionBarHeight = getActionBarHeight();
        final int androidDecorHeight = getStatusBarHeight();
        Log.debug(logTag, String.format(Locale.US, "<_Layout> ActionBarHeight=%d StatusBarHeight=%d ", actionBarHeight, androidDecorHeight));
        final int totalAndroidDecorHeight = actionBarHeight + androidDecorHeight;
        // 110 dp of controls plus the action bar and status bar. At density 3 with a 168 px action
        // bar and a 72 px status bar: 330 + 240 = 570, so the deficit is 840 - 570 = 270 and the
        // screen is neither short nor very short.
        final int totalHeight = (int) (110 * density + 0.5) + totalAndroidDecorHeight;
        final int deficit = freeVerticalSpace - totalHeight;

        final float aspectRatio = (float) height / width;
        Log.debug(logTag, String.format(Locale.US, "<_Layout> Width=%d Height=%d aspectRatio=%f freeVerticalSpace=%d androidDecor=%d deficit=%d",
                width, height, aspectRatio, freeVerticalSpace, totalAndroidDecorHeight, deficit));


        // At density 3 the threshold is (int)(-59.5) = -59, because the cast truncates toward
        // zero. A deficit below -59 px selects the short layout; a deficit from -59 to -1 only
        // removes the margins, further down.
        final boolean isVeryShort = deficit < (int) (density * -20 + 0.5);
        final boolean isShort = !isVeryShort && deficit < 0;
        if (isVeryShort) {
            Log.debug(logTag, "isVeryShort display == true");
        } else {
            Log.debug(logTag, "isShort display == false");
        }

        if (isVeryShort) {
            setContentView(R.layout.maaiime_camera_layout_short);
        } else {
            setContentView(R.layout.maaiime_camera_layout);
        }

        cameraPreviewContainer = (ViewGroup) findViewById(R.id.camera_preview);
        progressBar = (ProgressBar) findViewById(R.id.camera_progressbar);
        videoPreview = (VideoView) findViewById(R.id.video_preview_player);
        centerButton = (ImageButton) findViewById(R.id.button_center);
        toggleCameraButton = (ImageButton) findViewById(R.id.toggle_camera);
        toggleFlashButton = (ImageButton) findViewById(R.id.toggle_flash);

        leftButton = (ImageButton) findViewById(R.id.button_left);
        rightButton = (ImageButton) findViewById(R.id.button_right);

        bubbleText = (TextView) findViewById(R.id.create_text);
        bubbleText.setText(getString(R.string.TOOLGUIDE_MAAIIME_BUBBLE, getString(R.string.video_id_name)));
        hintView = findViewById(R.id.maaiime_hint);

        squareLayout = (ViewGroup) findViewById(R.id.square_relative_layout);

        // For a slightly short screen the normal layout is kept, and the margins of the progress
        // bar and the center button are removed to gain space.
        if (isShort) {
            ViewGroup.MarginLayoutParams progressMarginLP = (ViewGroup.MarginLayoutParams) progressBar.getLayoutParams();
            progressMarginLP.setMargins(0, 0, 0, 0);

            ViewGroup.MarginLayoutParams buttonMarginLP = (ViewGroup.MarginLayoutParams) centerButton.getLayoutParams();
            buttonMarginLP.setMargins(0, 0, 0, 0);
        }

        // Only records whether the device reports a flash. setFlash checks the feature again on
        // each call.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Log.debug(logTag, "Camera Flash Supported");
            hasFlash = true;
        } else {
            Log.debug(logTag, "Camera Flash NOT Supported");
            hasFlash = false;
        }

        // The toggle button appears only when there is more than one camera to cycle through.
        if (Camera.getNumberOfCameras() > 1) {
            Log.debug(logTag, "Toggle Camera Supported");
            toggleCameraSupported = true;
            toggleCameraButton.setVisibility(View.VISIBLE);
        } else {
            Log.debug(logTag, "Toggle Camera NOT Supported");
            toggleCameraSupported = false;
            toggleCameraButton.setVisibility(View.GONE);
        }

        // updateProgress reports percentages, so the bar runs from 0 to 100.
        progressBar.setMax(100);

        mediaPlayerCallbacks = new MediaPlayerCallbacks();
        videoPreview.setOnPreparedListener(mediaPlayerCallbacks);
        videoPreview.setOnCompletionListener(mediaPlayerCallbacks);
        videoPreview.setOnErrorListener(mediaPlayerCallbacks);

        videoPreview.setOnClickListener(this);
        toggleCameraButton.setOnClickListener(this);
        toggleFlashButton.setOnClickListener(this);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        centerButton.setOnClickListener(this);

        final RelativeLayout.LayoutParams cameraPreviewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Passing index 0 to addView puts the preview first among the container's children, so the
        // other children draw on top of it.
        cameraPreviewParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        cameraPreview = new CameraPreview(this);
        cameraPreview.setMode(false);
        cameraPreviewContainer.addView(cameraPreview, 0, cameraPreviewParams);
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        rotation = windowManager.getDefaultDisplay().getRotation();
        rotation = Math.round((float) rotation / 90) * 90;

        // Rounds the sensor orientation to the nearest multiple of 90. For example 44 gives 0, 50
        // gives 90 and 350 gives 360, and an unknown orientation counts as 0. onResume enables the
        // listener and onPause disables it.
        orientationListener = new OrientationEventListener(ElvavoMeCameraActivity.this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
                    orientation = 0;

                rotation = Math.round((float) orientation / 90) * 90;
            }
        };

        // A fresh set is created for each instance because the field is static; onDestroy
        // unsubscribes it.
        subscriptions = new CompositeSubscription();
    }

    /**
     * Restores a result that was missed while no instance could show it, together with the
     * recorded clips and the compiled video path, before super restores the view state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.debug(logTag, "onRestoreInstanceState");
        if (savedInstanceState != null) {
            Log.debug(logTag, "resuming from savedInstanceState");
            // A value stored in PrefStore by MHandler takes priority over the bundle. The bundle
            // value is 0 when the key is absent, and 0 shows nothing.
            int ordinal = PrefStore.getInt("com.elvavo.elvavo.MaaiimeCameraActivity.important_event_missed", -1);
            if (ordinal == -1) {
                ordinal = savedInstanceState.getInt("com.elvavo.elvavo.MaaiimeCameraActivity.important_event_missed");
                if (ordinal > 0) {
                    Log.debug(logTag, "displaying dialog from savedInstanceState");
                }
            } else {
                Log.debug(logTag, "displaying dialog from SharedPreferences");
            }

            if (ordinal > 0) {
                Log.debug(logTag, "missed an importatnt EVENT!!");
                // 1 means the upload completed and 2 means it failed. These are the same codes
                // that MHandler and onSaveInstanceState write. The stored value is then reset to
                // -1 so the dialog is shown only once.
                if (ordinal == 1) showUploadCompleteDialog();
                else if (ordinal == 2) showUploadFailedDialog();
                PrefStore.putInt("com.elvavo.elvavo.MaaiimeCameraActivity.important_event_missed", -1);
            }
            // The clip files stay in the cache folder, so restoring the samples lets recording
            // continue. onResume then picks the paused-recording state because the stack is not
            // empty.
            Parcelable parcelable[] = savedInstanceState.getParcelableArray("SIS_RECORD_COLLECTION");
            if (parcelable != null) {
                for (Parcelable p : parcelable) {
                    recordSamples.add((RecordSample) p);
                }
            }

            String compiledVideoFile = savedInstanceState.getString("SIS_TEMP_COMPILED_VIDEO");
            if (compiledVideoFile != null) {
                compiledVideo = new File(compiledVideoFile);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reopens camera 0 on every resume, then points the static activity references of the
     * conversion and upload listeners at this instance so that work still running reports here.
     */
    @Override
    protected void onResume() {
        Log.debug(logTag, "onResume");
        super.onResume();
        orientationListener.enable();
        switchCamera(0);
        ConversionTask.setActivity(this);
        MediaUploadProgressListener.setActivity(this);
        // Picks the state in priority order: a running conversion, then a running upload, then a
        // compiled or picked video waiting to be uploaded, then unfinished clips, and otherwise
        // playback of the user's current video.
        if (ConversionTask.isConverting()) setStateCompilationInProgress();
        else if (MediaUploadProgressListener.uploading) setStateUploadInProgress();
        else if (compiledVideo != null) setStatePreviewBeforeUpload();
        else if (recordSamples.size() > 0) setStatePausedRecording();
        else setStatePlayElvavoMe();
    }

    /**
     * Ends any live clip before the camera goes away, then turns the flash off, detaches the
     * camera from the preview and releases both the camera and the recorder.
     */
    @Override
    protected void onPause() {
        Log.debug(logTag, "onPause");
        switch (uiState) {
            case LIVE_RECORDING:
                Log.debug(logTag, "onPause calling pauseVideoCapture");
                // Forced, so the clip stops at once instead of waiting for the 1200 ms minimum. A
                // clip shorter than that is discarded by pauseVideoCapture.
                pauseVideoCapture(true);
                break;
            default:
                break;
        }
        // Mode 1 forces the flash off while the camera is still open.
        setFlash(1);
        orientationListener.disable();
        super.onPause();
        cameraPreview.swapCamera(null, null);
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // camera is already null at this point, so releaseMediaRecorder frees the recorder without
        // trying to reconnect a camera.
        releaseMediaRecorder();
        // The dialog belongs to this window. If the conversion is still running on resume,
        // setStateCompilationInProgress creates a new dialog.
        if (conversionDialog != null) {
            conversionDialog.dismiss();
            conversionDialog = null;
        }
    }

    @Override
    protected void onStop() {
        Log.debug(logTag, "onStop");
        super.onStop();
        if (this.activeDialog != null) {
            this.activeDialog.dismiss();
            this.activeDialog = null;
        }
    }

    /**
     * Stores the clips and the compiled video path. When both pending flags are set, code 2
     * (failed) overwrites code 1 because it is written last.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.debug(logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putParcelableArray("SIS_RECORD_COLLECTION",
                recordSamples.toArray(new RecordSample[recordSamples.size()]));
        if (compiledVideo != null) {
            outState.putString("SIS_TEMP_COMPILED_VIDEO", compiledVideo.getAbsolutePath());
        }
        if (uploadCompletePending) outState.putInt("com.elvavo.elvavo.MaaiimeCameraActivity.important_event_missed", 1);
        if (uploadFailedPending) outState.putInt("com.elvavo.elvavo.MaaiimeCameraActivity.important_event_missed", 2);
    }

    /**
     * Handles the video returned by startGalleryPick (request code 100). The video is accepted
     * only if it is MP4, no larger than 1.5 MB, and longer than 0 ms but no longer than 6000 ms;
     * each rejection shows an alert.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                if (data == null) {
                    return;
                }

                // Turns the content URI into a filesystem path, because MediaMetadataRetriever and
                // the later size check both work on a path.
                String filePath = getRealPathFromUri(data.getData());

                if (Strings.isNullOrEmpty(filePath)) {
                    showAlert("Upload fails", "can't find Real Path From URI!");
                    return;
                }

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                String mimeType = null;

                try {
                    retriever.setDataSource(filePath);
                    mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

                } catch (Exception e) {
                    Log.warn(logTag, "retrieve mimetype error", e);

                }

                // A mime type that could not be read stays null and is rejected here just like a
                // non-MP4 file.
                if (!"video/mp4".equals(mimeType)) {
                    releaseRetriever(retriever);
                    showAlert(getString(R.string.UPLOAD_VIDEO), getString(R.string.UPLOAD_VIDEO_FORMAT_NOT_SUPPORT));
                    return;
                }

                File file = new File(filePath);
                if (!checkFileSize(file)) {
                    releaseRetriever(retriever);
                    return;
                }

                String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                try {
                    retriever.release();
                } catch (IOException e) {
                    Log.warn(logTag, "Cannot release the retriever", e);
                }
                if (durationText == null) {
                    showAlert(getString(R.string.UPLOAD_VIDEO), getString(R.string.UPLOAD_VIDEO_FORMAT_NOT_SUPPORT));
                    return;
                }
                long duration = Long.parseLong(durationText);
                if (duration <= 0) {
                    showAlert(getString(R.string.UPLOAD_VIDEO), getString(R.string.UPLOAD_VIDEO_FORMAT_NOT_SUPPORT));
                    return;
                }

                // 6000 ms passes, while 6001 ms shows the over-duration alert.
                if (duration > 6000L) {
                    showAlert(getString(R.string.UPLOAD_VIDEO), getString(R.string.UPLOAD_VIDEO_OVER_DURATION));
                    return;
                }

                // The picked file becomes compiledVideo. onResume runs after this callback, sees
                // compiledVideo set and switches to the upload preview.
                compiledVideo = file;
                setCloseButton(leftButton);
                setOkButton(rightButton);
            }
        }
    }

    private void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            Log.warn(logTag, "Cannot release the retriever", e);
        }
    }

    /**
     * Converts bytes to MiB and accepts up to 1.5. For example, 1572864 bytes is exactly 1.5 and
     * passes, while 1600000 bytes is about 1.53 and is rejected with an alert.
     */
    private boolean checkFileSize(File file) {
        double mb = (double) file.length() / (1024 * 1024);

        mb = Double.valueOf(String.valueOf(mb));
        if (mb > 1.5) {
            showAlert(getString(R.string.UPLOAD_VIDEO), getString(R.string.UPLOAD_VIDEO_OVER_SIZE, 1.5));
            return false;
        }

        return true;
    }

    /**
     * Shows a non-cancelable alert with a single OK button. It logs and shows nothing if the
     * factory returns no builder.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder alertBuilder = ElvavoDialogFactory.createAlertDialogBuilder(this);
        if (alertBuilder == null) {
            Log.error(logTag, "cannot create alert dialog builder");
            return;
        }

        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(false);

        alertBuilder.setNeutralButton(R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.show();
    }

    /**
     * Reads the first column of the first row of the given URI, keeps the text after its last ':'
     * as a media ID, and then queries the external video table for that _ID to return its DATA
     * path. For example, "video:42" gives ID 42. The result is null when either query finds
     * nothing.
     */
    public String getRealPathFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        if (cursor != null && !cursor.isClosed() && cursor.getCount() >= 1) {
            cursor.moveToFirst();
            String documentID = cursor.getString(0);
            documentID = documentID.substring(documentID.lastIndexOf(":") + 1);
            cursor.close();
            cursor = getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media._ID + " = ? ", new String[]{documentID}, null);
            cursor.moveToFirst();
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            final String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            cursor.close();
            return path;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Detaches every listener set in onCreate so the views no longer refer to this activity, and
     * unsubscribes the static subscription set.
     */
    @Override
    protected void onDestroy() {
        Log.debug(logTag, "onDestroy");
        super.onDestroy();
        menuCreated = false;
        toggleCameraButton.setOnClickListener(null);
        toggleFlashButton.setOnClickListener(null);
        leftButton.setOnClickListener(null);
        rightButton.setOnClickListener(null);
        centerButton.setOnClickListener(null);
        centerButton.setOnTouchListener(null);
        videoPreview.setOnPreparedListener(null);
        videoPreview.setOnCompletionListener(null);
        videoPreview.setOnErrorListener(null);
        videoPreview.setOnClickListener(null);
        subscriptions.unsubscribe();
    }

    /**
     * Adds the share action, item 1110, next to the back arrow and the title.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.debug(logTag, "onCreateOptionsMenu");
        menuCreated = true;

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
        actionBar.setTitle(R.string.video_id_name);

        // Item 1110 is the share action. It is shown only while hasElvavoMeVideo is true, and the
        // state setters refresh it only after the menu exists.
        MenuItem item = menu.add(Menu.NONE, 1110, Menu.NONE, R.string.default_maaiime_share);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(R.drawable.bar_icon_share);
        if (hasElvavoMeVideo)
            item.setVisible(true);
        else
            item.setVisible(false);

        return true;
    }

    /**
     * Copies playbackFile to the same path with ".mp4" appended and shares the copy. If the copy
     * fails, nothing is shared, but the event still counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.debug(logTag, "onOptionsItemSelected");
        if (item.getItemId() == 1110) {
            if (playbackFile != null) {
                File file = new File(playbackFile.getAbsolutePath() + ".mp4");
                try {
                    FileUtil.copyFile(playbackFile, file, false);
                } catch (Exception e) {
                    Log.warn(logTag, "copy file error ", e);
                    return true;
                }

                NavigationHelper.shareVideo(this, file);
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * While recording, back either finishes the video (more than 6000 ms requested) or pauses the
     * clip. With clips or a preview pending, it asks before discarding them. During compilation or
     * upload no case matches, so back does nothing.
     */
    @Override
    public void onBackPressed() {
        Log.debug(logTag, "onBackPressed");
        switch (uiState) {
            case LIVE_RECORDING:
                if (getRequestedDuration() > 6000) {
                    Log.debug(logTag, "onBackPressed calling stopVideoCapture");
                    stopAndCompileVideo();
                } else {
                    Log.debug(logTag, "onBackPressed calling pauseVideoCapture");
                    pauseVideoCapture(false);
                }
                break;
            case PAUSED_RECORDING:
            case PREVIEW_BEFORE_UPLOAD:
                showCancelConfirm();
                break;
            case PLAY_ELVAVO_ME:
                super.onBackPressed();
                break;
        }

    }

    /**
     * Press starts a clip unless a phone call is active; release pauses it. The pause is not
     * forced, so a release before 1200 ms becomes a deferred request that the timer carries out.
     * Returning true consumes the events, so no click fires.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.button_center) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (CallHelper.isPhoneCallActive(ElvavoMeCameraActivity.this)) {
                    showCallActiveRestriction();
                } else if (startVideoCapture()) {
                    hintView.setVisibility(View.GONE);
                    recordTimer.onPressStart();
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                pauseVideoCapture(false);
                recordTimer.onPressRelease();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The same buttons do different things in each uiState; the inner switches map each state to
     * its action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_preview:
                onPreviewTapped();
                break;
            case R.id.toggle_camera:
                v.requestLayout();
                v.invalidate();
                toggleCamera();
                break;
            case R.id.toggle_flash:
                v.requestLayout();
                v.invalidate();
                toggleFlash();
                break;
            case R.id.button_right:
                switch (uiState) {
                    case PLAY_ELVAVO_ME:
                        // Turns the screen from playback into recording setup. With no stored
                        // video this creates one, otherwise it retakes; both paths clear old clips
                        // and go to paused recording.
                        setCloseButton(leftButton);
                        setOkButton(rightButton);
                        setRecordSelectorButton(centerButton);
                        squareLayout.setBackground(null);
                        // From here the center button records on touch instead of opening the
                        // gallery; setStatePlayElvavoMe switches it back.
                        centerButton.setOnClickListener(null);
                        centerButton.setOnTouchListener(this);
                        MediaUrl mediaUrl = new MediaUrl(ElvavoDatabase.User.getCurrentUser());
                        if (!VideoUtil.getInstance().isVideoAvailable(mediaUrl.getImageUrl(UserProfile.ProfileImageType.maaiime_video)))
                            onCreatePressed();
                        else
                            onRetakePressed();
                        break;
                    case LIVE_RECORDING:
                    case PAUSED_RECORDING:
                        onCompletePressed();
                        break;
                    case PREVIEW_BEFORE_UPLOAD:
                        uploadElvavoMe();
                        break;
                }
                break;
            case R.id.button_center:
                // Only reached while the center button has a click listener, that is in playback
                // mode. In recording mode it uses onTouch instead.
                startGalleryPick();
                break;
            case R.id.button_left:
                switch (uiState) {
                    case PLAY_ELVAVO_ME:
                        // In playback the left button picks from the gallery when the user has no
                        // video, and otherwise asks before deleting it.
                        MediaUrl mediaUrl = new MediaUrl(ElvavoDatabase.User.getCurrentUser());
                        if (!VideoUtil.getInstance().isVideoAvailable(mediaUrl.getImageUrl(UserProfile.ProfileImageType.maaiime_video)))
                            startGalleryPick();
                        else
                            showDeleteConfirm();
                        break;
                    case PAUSED_RECORDING:
                    case PREVIEW_BEFORE_UPLOAD:
                    case LIVE_RECORDING:
                        showCancelConfirm();
                        break;
                }
                break;
        }
    }

    /**
     * The result comes back to onActivityResult under request code 100.
     */
    private void startGalleryPick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        startActivityForResult(intent, 100);
    }

    /**
     * Confirming discards clips and any compiled video through onCancelPressed; cancelling only
     * closes the dialog.
     */
    private void showCancelConfirm() {
        final AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);

        if (builder == null) {
            Log.error(logTag, "cannot create alert dialog builder");
            return;
        }

        builder.setTitle(R.string.PHONENUMBER_APPROVE);
        builder.setMessage(R.string.maaiime_confirm_cancel);
        builder.setPositiveButton(R.string.ALERT_POPUP_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onCancelPressed();
                    }
                });
        builder.setNegativeButton(R.string.CANCEL,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Confirming calls onDeletePressed, which removes the stored video on the server.
     */
    private void showDeleteConfirm() {
        final AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);
        if (builder == null) {
            Log.error(logTag, "cannot create alert dialog builder");
            return;
        }

        String message = getResources().getString(R.string.maaiime_confirm_delete, getResources().getString(R.string.video_id_name));
        builder.setTitle(R.string.PHONENUMBER_APPROVE);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ALERT_POPUP_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onDeletePressed();
                    }
                });
        builder.setNegativeButton(R.string.CANCEL,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }


    /**
     * The fragment tag check keeps a second dialog from opening when a restored result and a
     * handler message arrive together.
     */
    private void showUploadCompleteDialog() {
        if (getSupportFragmentManager().findFragmentByTag("UploadCompleteDialog") != null) {
            Log.debug(logTag, "dialog already displayed");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("elvavoMeVideoState", ElvavoMeVideoState.SUCCESS.ordinal());
        videoDialog = new ElvavoMeVideoDialog();
        videoDialog.setArguments(bundle);
        videoDialog.setCancelable(false);
        videoDialog.show(getSupportFragmentManager(), "UploadCompleteDialog");
    }

    private void showUploadFailedDialog() {
        if (getSupportFragmentManager().findFragmentByTag("UploadFailedDialog") != null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("elvavoMeVideoState", ElvavoMeVideoState.FAILURE.ordinal());
        videoDialog = new ElvavoMeVideoDialog();
        videoDialog.setArguments(bundle);
        videoDialog.setCancelable(false);
        videoDialog.show(getSupportFragmentManager(), "UploadFailedDialog");
    }

    /**
     * Non-cancelable; OK closes the activity. This is where the fetch retries end.
     */
    private void showGenericError() {
        final AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);
        if (builder == null) {
            Log.error(logTag, "cannot create alert dialog builder");
            return;
        }

        builder.setTitle(R.string.ERROR);
        builder.setMessage(R.string.error_generic);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ALERT_POPUP_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.show();
    }

    /**
     * Shown instead of recording while a phone call is active.
     */
    private void showCallActiveRestriction() {
        final AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);
        if (builder == null) {
            Log.error(logTag, "cannot create alert dialog builder");
            return;
        }

        builder.setTitle(R.string.video_id_name);
        builder.setMessage(R.string.CALL_ACTIVE_RESTRICTION);
        builder.setNeutralButton(R.string.ALERT_POPUP_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * Shown by prepareMediaRecorder when the cache volume has less free space than required.
     */
    private void showLowSpaceWarning() {
        final AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);
        if (builder == null) {
            Log.error(logTag, "cannot create alert dialog builder");
            return;
        }

        builder.setTitle(R.string.video_id_name);
        builder.setMessage(R.string.CAMERA_LOW_SPACE);
        builder.setNeutralButton(R.string.ALERT_POPUP_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * OK returns RESULT_OK to the caller and finishes the activity.
     */
    private Dialog createSuccessDialog() {
        final AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);
        builder.setTitle(R.string.video_id_name);
        builder.setMessage(R.string.maaiime_created);
        builder.setNeutralButton(R.string.ALERT_POPUP_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent resultIntent = new Intent();
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                });
        return builder.show();
    }

    private Dialog createFailureDialog() {
        final AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);
        builder.setTitle(R.string.video_id_name);
        builder.setMessage(R.string.camera_cant_save_video);
        builder.setNeutralButton(R.string.ALERT_POPUP_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.show();
    }

    private void onPreviewTapped() {
    }

    private void onCompletePressed() {
        Log.debug(logTag, "onCompletePressed");
        stopAndCompileVideo();
    }

    /**
     * Unlike onCreatePressed, this also drops compiledVideo, so a new recording starts from
     * scratch. Both refuse during a phone call.
     */
    private void onRetakePressed() {
        Log.debug(logTag, "onRetakePressed");
        if (CallHelper.isPhoneCallActive(ElvavoMeCameraActivity.this)) {
            showCallActiveRestriction();
            return;
        }
        deleteTemporaryFiles();
        compiledVideo = null;
        setStatePausedRecording();
    }

    private void onCreatePressed() {
        Log.debug(logTag, "onCreatePressed");
        if (CallHelper.isPhoneCallActive(ElvavoMeCameraActivity.this)) {
            showCallActiveRestriction();
            return;
        }
        deleteTemporaryFiles();
        setStatePausedRecording();
    }

    /**
     * Clears local clips, then asks the remote service to delete the stored video. Without a
     * network it only shows the dialog. DeleteProgressListener later finishes the activity on
     * either outcome.
     */
    private void onDeletePressed() {
        Log.debug(logTag, "onDeletePressed");
        deleteTemporaryFiles();

        if (!ElvavoNetworkUtil.isNetworkConnected(this)) {
            ElvavoDialogFactory.createNoNetworkDialog(this).show();
            return;
        }

        setGalleryButton(leftButton);

        IElvavoConnect remoteService = getConnectMassMarket();
        if (remoteService != null) {
            remoteService.deleteElvavoMeVideo(new DeleteProgressListener(this));
        }
    }

    /**
     * Throws away clips and the compiled video, stops the preview playback and returns to showing
     * the user's current video.
     */
    private void onCancelPressed() {
        Log.debug(logTag, "onCancelPressed");
        deleteTemporaryFiles();
        compiledVideo = null;
        stopVideoPlayback();
        setStatePlayElvavoMe();
    }

    /**
     * Returns false for null, which lets setStatePreviewBeforeUpload fall back to the playback
     * screen when there is nothing to preview.
     */
    private boolean playVideoFile(File file) {
        Log.debug(logTag, "playVideoFile " + file);
        if (file != null) {
            playFile(file);
            return true;
        }
        Log.debug(logTag, "failed to playVideoFile");
        return false;
    }

    /**
     * Requests the user's current video from VideoUtil. The answer arrives through onFileReady or
     * onFailed. While the state is PENDING_YES, the suffix "_XX_" is appended to a non-empty URL
     * before the request.
     */
    private void playUsersElvavoMe(boolean start) {
        Log.debug(logTag, "playUsersElvavoMe");
        MediaUrl mediaURL = new MediaUrl(ElvavoDatabase.User.getCurrentUser());
        String userMaaiimeUrl = mediaURL.getImageUrl(UserProfile.ProfileImageType.maaiime_video);

        if (!TextUtils.isEmpty(userMaaiimeUrl) && (VideoUtil.getInstance().getElvavoMeState() == VideoUtil.ElvavoMeState.PENDING_YES)) {
            userMaaiimeUrl = userMaaiimeUrl + "_XX_";
        }

        VideoUtil.getInstance().loadElvavoMeVideo(userMaaiimeUrl, this, true, start);
    }

    /**
     * Static so MHandler can call it on the activity's center button.
     */
    private static void setGalleryButton(final ImageButton button) {
        button.setBackgroundResource(R.drawable.selector_positive_button_circled);
        button.setImageResource(R.drawable.inside_circle_btn_gallery);
    }

    private void setRecordButton(final ImageButton button) {
        button.setBackgroundResource(R.drawable.selector_positive_button_circled);
        button.setImageResource(R.drawable.inside_circle_btn_record);
    }

    private void setCloseButton(final ImageButton button) {
        button.setBackgroundResource(R.drawable.selector_neutral_button_circled);
        button.setImageResource(R.drawable.inside_circle_btn_close);
    }

    private void setOkButton(final ImageButton button) {
        button.setBackgroundResource(R.drawable.selector_positive_button_circled);
        button.setImageResource(R.drawable.inside_circle_btn_ok);
    }

    private void setRemoveButton(final ImageButton button) {
        button.setBackgroundResource(R.drawable.selector_negative_button_circled);
        button.setImageResource(R.drawable.inside_circle_btn_remove);
    }

    private void setRecordSelectorButton(final ImageButton button) {
        // A background resource of 0 removes the circle, leaving only the selector image.
        button.setBackgroundResource(0);
        button.setImageResource(R.drawable.maaiime_record_button_selector);
    }

    private void toggleCamera() {
        // -1 tells switchCamera to step to the next camera index.
        switchCamera(-1);
    }

    private void toggleFlash() {
        setFlash(0);
    }

    /**
     * Releases the open camera, opens the requested one and re-applies the video settings. The
     * argument -1 cycles through the cameras, an index in range selects that camera, and any other
     * value falls back to 0. For example, with 2 cameras, cameraId 1 and -1 gives (1 + 1) % 2 = 0.
     * If the camera cannot be opened, the activity finishes.
     */
    @SuppressWarnings("deprecation")
    private void switchCamera(int whichCamera) {
        if (recording) {
            Log.debug(logTag, "ignoring call to toggle camera. We're currently recording");
        }

        boolean previewWasActive = false;
        boolean reprovisionCamera = false;
        // Forces the flash off on the old camera before it is released.
        setFlash(1);

        if (whichCamera == -1) {
            // Toggle Camera
            cameraId++;
            cameraId = cameraId % Camera.getNumberOfCameras();
        } else if (whichCamera < Camera.getNumberOfCameras()) {
            cameraId = whichCamera;
        } else {
            cameraId = 0;
        }

        Log.debug(logTag, "Toggling to camera instance " + cameraId);

        if (camera != null) {
            // Remembered so that only a preview that was running is restarted on the new camera.
            previewWasActive = cameraPreview.isPreviewing();

            cameraPreview.stopPreview();
            camera.release();
        }

        camera = null;

        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.error(logTag, "error in Camera.open(int)", e);
            finish();
            return;
        }

        cameraHelper = new VideoCameraHelper(false, cameraId);
        Camera.getCameraInfo(cameraId, cameraInfo);

        cameraParameters = camera.getParameters();

        // Each supported option marks reprovisionCamera, so setParameters is called once, and only
        // when something changed.
        if (cameraHelper.getProvisionedCameraHint() != 0) {
            Log.debug(logTag, "setRecordingHint to true");
            cameraParameters.setRecordingHint(true);
            reprovisionCamera = true;
        } else {
            Log.debug(logTag, "setRecordingHint to false");
        }

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && hasFlash) {
            flashHidden = true;
            toggleFlashButton.setVisibility(View.INVISIBLE);
        } else {
            flashHidden = false;
            toggleFlashButton.setVisibility(View.INVISIBLE);
        }

        List<String> focusModes = cameraParameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            reprovisionCamera = true;
        }

        List<String> antibandingModes = cameraParameters.getSupportedAntibanding();
        if (antibandingModes != null && antibandingModes.contains(
                Camera.Parameters.ANTIBANDING_AUTO)) {
            cameraParameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
            reprovisionCamera = true;
        }

        if (cameraParameters.isVideoStabilizationSupported()) {
            cameraParameters.setVideoStabilization(true);
            reprovisionCamera = true;
        }

        if (reprovisionCamera) {
            camera.setParameters(cameraParameters);
        }

        // The preview gets the new camera and helper before the optional resume below.
        cameraPreview.swapCamera(camera, cameraHelper);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        rotation = windowManager.getDefaultDisplay().getRotation();

        if (previewWasActive) {
            cameraPreview.resumePreview();
        }
    }

    /**
     * Mode 0 toggles the torch, except when cameraId equals CAMERA_FACING_FRONT. Mode 1 forces the
     * flash off and mode 2 sets FLASH_MODE_ON. Any other value re-applies the current parameters
     * without changing flashOn. flashOn changes only after setParameters succeeds, and the button
     * icon then follows it. Nothing happens without a flash feature or an open camera.
     */
    private void setFlash(int mode) {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                && camera != null) {
            boolean toggleFlashOn = false;

            if (mode == 0) {
                Log.debug(logTag, "Toggle Flash");
                if (!(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                    // On one device model, turning a lit torch off goes through switchCamera
                    // instead. That path forces the flash off and reopens the camera.
                    if (Build.DEVICE.equals("GT-S7500") && flashOn) {
                        switchCamera(cameraId);
                    } else {
                        if (flashOn) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        }
                        try {
                            camera.setParameters(cameraParameters);
                            flashOn = !flashOn;
                        } catch (Exception e) {
                            Log.error(logTag, "Failure in toggleCameraFlash: " + mode);
                        }
                    }
                }
            } else {
                toggleFlashOn = flashOn;
                if (mode == 1) {
                    Log.debug(logTag, "force flash OFF ");
                    toggleFlashOn = false;
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                } else if (mode == 2) {
                    Log.debug(logTag, "force flash ON ");
                    toggleFlashOn = true;
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                }

                try {
                    camera.setParameters(cameraParameters);
                    flashOn = toggleFlashOn;
                } catch (Exception e) {
                    Log.error(logTag, "Failure in toggleCameraFlash: " + mode);
                }
            }

            if (flashOn) {
                toggleFlashButton.setImageResource(R.drawable.ic_action_flash_on);
            } else {
                toggleFlashButton.setImageResource(R.drawable.ic_action_flash_off);
            }
        }
    }

    /**
     * Always returns ".mp4" for the "mpeg4" format passed to the converter.
     */
    private String getFileExtension() {
        // The converter is always given the "mpeg4" encoder format
        if ("mpeg4".equals("x264")) {
            return ".mp4";
        } else if ("mpeg4".equals("mpeg4")) {
            return ".mp4";
        } else if ("mpeg4".equals("h263")) {
            return ".3gp";
        }
        return null;
    }

    /**
     * Names a new clip file inside getCacheFolder and returns null when that folder is not
     * available.
     */
    private File generateCacheFile() {
        File tempFolder = getCacheFolder();

        if (tempFolder == null) {
            Log.debug(logTag, "Can't generate cache file!");
            return null;
        }

        File file = new File(tempFolder, generateFileName());
        Log.debug(logTag, "generateCacheFile -> " + file.getAbsolutePath());

        return file;
    }

    /**
     * The compiled video goes to the shared video directory when external storage is mounted, and
     * to the cache directory otherwise. The result is null when the chosen directory is not
     * available.
     */
    private File generateOutputFile() {
        File outputFile = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File movieDir = FileUtil.getDirectory(FileUtil.FileType.Video);

            if (movieDir != null) {
                outputFile = new File(movieDir, generateFileName() + getFileExtension());
            }
        } else {
            File cacheDir = FileUtil.getDirectory(FileUtil.FileType.Cache);
            if (cacheDir != null) {
                outputFile = new File(cacheDir, generateFileName() + getFileExtension());
            }
        }

        if (outputFile == null) {
            Log.debug(logTag, "Can't generate output file!");
        } else {
            Log.debug(logTag, "generateOutputFile -> " + outputFile.getAbsolutePath());
        }

        return outputFile;
    }

    /**
     * "VID_" plus a yyyyMMdd_HHmmss timestamp plus ".mp4", so two names made within the same
     * second are equal.
     */
    private String generateFileName() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "VID_" + timeStamp + ".mp4";
    }

    /**
     * Clips are kept in a ElvavoMeTemp subfolder of the cache so deleteTemporaryFiles can clear
     * them together. null when the folder cannot be created.
     */
    private File getCacheFolder() {
        File cacheFolder = null;
        File cacheDir = FileUtil.getDirectory(FileUtil.FileType.Cache);

        if (cacheDir == null) {
            return null;
        }

        cacheFolder = new File(cacheDir, "ElvavoMeTemp");

        if (!cacheFolder.exists()) {
            if (!cacheFolder.mkdirs()) {
                Log.error("Cannot create cache folder for ElvavoMe");
                return  null;
            }
        }

        Log.debug(logTag, "getCacheFolder -> " + cacheFolder.getAbsolutePath());

        return cacheFolder;
    }

    /**
     * Total data size of the clips, as computed by VideoCameraHelper. updateProgress compares it
     * against the requested duration.
     */
    private long getEstimatedDuration() {
        return VideoCameraHelper.getTotalDataSize(recordSamples);
    }

    /**
     * Duration of the clips and of the running clip, measured from recordStartTime by
     * VideoCameraHelper. The 2000 ms and 6000 ms limits used throughout are checked against this
     * value.
     */
    private int getRequestedDuration() {
        return VideoCameraHelper.getVideoDuration(recordSamples, recordStartTime);
    }

    /**
     * With respect to recording start time
     */
    private int getRealDuration() {
        return VideoCameraHelper.getAudioDuration(recordSamples, recordStartTime);
    }

    /**
     * Shows the user's existing video, or the start tooltip when there is none. It also restores
     * the center button's click behavior and hides the recording controls. The left and right
     * buttons stay disabled until ON_VIDEO_FILE_READY enables them.
     */
    private void setStatePlayElvavoMe() {
        Log.debug(logTag, "setState -> PlayElvavoMe");
        uiState = ActivityUIState.PLAY_ELVAVO_ME;

        if (centerButton != null) {
            // The touch listener is removed so a press here opens the gallery instead of
            // recording.
            centerButton.setOnTouchListener(null);
            centerButton.setOnClickListener(this);
        }

        setFlash(1);

        if (leftButton != null) {
            leftButton.setVisibility(View.GONE);
            leftButton.setEnabled(false);
        }
        if (rightButton != null) {
            rightButton.setVisibility(View.GONE);
            rightButton.setEnabled(false);
        }
        setButtonMargins(true);

        if (cameraPreview != null) {
            cameraPreview.stopPreview();
            cameraPreview.setVisibility(View.GONE);
        }
        if (videoPreview != null) {
            videoPreview.setVisibility(View.VISIBLE);
        }
        if (toggleCameraButton != null) {
            toggleCameraButton.setVisibility(View.INVISIBLE);
        }
        if (toggleFlashButton != null) {
            toggleFlashButton.setVisibility(View.INVISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (centerButton != null) {
            centerButton.setVisibility(View.INVISIBLE);
        }
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
        hasElvavoMeVideo = false;
        findViewById(R.id.root_view).invalidate();

        if (conversionDialog != null && conversionDialog.isShowing()) {
            conversionDialog.dismiss();
        }
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }
        if (bubbleText != null) {
            bubbleText.setVisibility(View.VISIBLE);
        }

        setGalleryButton(leftButton);
        setRecordButton(rightButton);
        setButtonMargins(false);

        hasElvavoMeVideo = false;
        if (hasActionBar() && menuCreated) {
            invalidateOptionsMenu();
        }

        MediaUrl mediaUrl = new MediaUrl(ElvavoDatabase.User.getCurrentUser());
        // start is true when the user has no video yet. It picks the tooltip text and is passed on
        // to loadElvavoMeVideo.
        boolean start = !VideoUtil.getInstance().isVideoAvailable(mediaUrl.getImageUrl(UserProfile.ProfileImageType.maaiime_video));

        if (bubbleText != null) {
            if (start) {
                Log.debug(logTag, "User Doesn't yet have ElvavoME");
                bubbleText.setText(R.string.maaiime_tooltip);
            } else {
                Log.debug(logTag, "User Already has ElvavoME");
                bubbleText.setText(getString(R.string.TOOLGUIDE_MAAIIME_BUBBLE, getString(R.string.video_id_name)));
            }
        }
        playUsersElvavoMe(start);
    }

    /**
     * Shows the camera while a clip is recording. The left button is disabled, and the right one
     * (finish) becomes enabled only after more than 2000 ms. For example, at 1500 ms the right
     * button stays disabled and the hint can still be shown.
     */
    private void setStateLiveRecording() {
        Log.debug(logTag, "setState -> LIVE_RECORDING");
        stopVideoPlayback();

        uiState = ActivityUIState.LIVE_RECORDING;

        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        setButtonMargins(true);
        leftButton.setEnabled(false);

        if (getRequestedDuration() > 2000) {
            rightButton.setEnabled(true);
        } else {
            rightButton.setEnabled(false);
        }

        cameraPreview.setVisibility(View.VISIBLE);
        videoPreview.setVisibility(View.GONE);
        toggleCameraButton.setVisibility(View.INVISIBLE);
        toggleFlashButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        centerButton.setVisibility(View.VISIBLE);

        if ((getRequestedDuration() < 2000) && ConfigUtils.isMaaiimeHintEnabled()) {
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
        }

        bubbleText.setVisibility(View.GONE);

        hasElvavoMeVideo = false;
        if (hasActionBar() && menuCreated) {
            invalidateOptionsMenu();
        }

        if (conversionDialog != null && conversionDialog.isShowing()) {
            conversionDialog.dismiss();
        }
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }
    }

    /**
     * The camera preview runs with no clip recording. Here the user can record another clip,
     * switch cameras, finish once more than 2000 ms exist, or discard through the left button.
     */
    private void setStatePausedRecording() {
        Log.debug(logTag, "setState -> PausedRecording");
        stopVideoPlayback();
        cameraPreview.resumePreview();

        uiState = ActivityUIState.PAUSED_RECORDING;

        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        setButtonMargins(true);
        leftButton.setEnabled(true);

        if (getRequestedDuration() > 2000) {
            rightButton.setEnabled(true);
        } else {
            rightButton.setEnabled(false);
        }

        cameraPreview.setVisibility(View.VISIBLE);
        videoPreview.setVisibility(View.GONE);
        if (toggleCameraSupported) {
            toggleCameraButton.setVisibility(View.VISIBLE);
        }
        if (flashHidden) {
            toggleFlashButton.setVisibility(View.INVISIBLE);
        }
        progressBar.setVisibility(View.VISIBLE);
        centerButton.setVisibility(View.VISIBLE);

        if ((getRequestedDuration() < 2000) && ConfigUtils.isMaaiimeHintEnabled()) {
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
        }

        bubbleText.setVisibility(View.GONE);

        hasElvavoMeVideo = false;
        if (hasActionBar() && menuCreated) {
            invalidateOptionsMenu();
        }

        if (conversionDialog != null && conversionDialog.isShowing()) {
            conversionDialog.dismiss();
        }
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }

        // Refreshes the bar from the kept clips and disables capture once more than 6000 ms are
        // recorded.
        updateProgress();
    }

    /**
     * Hides the controls and shows a horizontal progress dialog. A new dialog is created only when
     * none is showing, so repeated calls from progress messages keep one dialog.
     */
    private void setStateCompilationInProgress() {
        Log.debug(logTag, "setState -> setStateCompilationInProgress");
        uiState = ActivityUIState.COMPILATION_IN_PROGRESS;
        setFlash(1);

        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        setButtonMargins(false);
        cameraPreview.setVisibility(View.GONE);
        videoPreview.setVisibility(View.GONE);
        bubbleText.setVisibility(View.GONE);
        toggleFlashButton.setVisibility(View.INVISIBLE);
        toggleCameraButton.setVisibility(View.INVISIBLE);

        hasElvavoMeVideo = false;
        if (hasActionBar() && menuCreated) {
            invalidateOptionsMenu();
        }

        if (conversionDialog == null || !conversionDialog.isShowing()) {
            conversionDialog = new ProgressDialog(this);
            conversionDialog.setIndeterminate(false);
            conversionDialog.setCancelable(false);
            conversionDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            conversionDialog.show();
        }

        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }
    }

    /**
     * Mirrors the compilation state, with the upload dialog in place of the conversion dialog.
     */
    private void setStateUploadInProgress() {
        Log.debug(logTag, "setState -> setStateUploadInProgress");
        uiState = ActivityUIState.UPLOAD_IN_PROGRESS;
        setFlash(1);

        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        setButtonMargins(false);
        cameraPreview.setVisibility(View.GONE);
        videoPreview.setVisibility(View.GONE);
        bubbleText.setVisibility(View.GONE);
        toggleFlashButton.setVisibility(View.INVISIBLE);
        toggleCameraButton.setVisibility(View.INVISIBLE);

        hasElvavoMeVideo = false;
        if (hasActionBar() && menuCreated) {
            invalidateOptionsMenu();
        }

        if (uploadDialog == null || !uploadDialog.isShowing()) {
            uploadDialog = new ProgressDialog(this);
            uploadDialog.setIndeterminate(false);
            uploadDialog.setCancelable(false);
            uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            uploadDialog.show();
        }

        if (conversionDialog != null && conversionDialog.isShowing()) {
            conversionDialog.dismiss();
        }
    }

    /**
     * Plays compiledVideo in a loop and offers discard or upload. If there is no compiled video,
     * it falls back to setStatePlayElvavoMe, and the dialog dismissals below still run.
     */
    private void setStatePreviewBeforeUpload() {
        Log.debug(logTag, "setState -> setStatePreviewBeforeUpload");
        uiState = ActivityUIState.PREVIEW_BEFORE_UPLOAD;
        setFlash(1);

        squareLayout.setBackgroundColor(Color.BLACK);

        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        setButtonMargins(true);
        leftButton.setEnabled(true);
        rightButton.setEnabled(true);

        cameraPreview.stopPreview();
        cameraPreview.setVisibility(View.GONE);
        videoPreview.setVisibility(View.VISIBLE);
        toggleCameraButton.setVisibility(View.INVISIBLE);
        toggleFlashButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        centerButton.setVisibility(View.INVISIBLE);
        hintView.setVisibility(View.GONE);
        bubbleText.setVisibility(View.VISIBLE);
        bubbleText.setText(R.string.MAAIIME_CONFIRM_SAVE);
        hasElvavoMeVideo = false;
        if (hasActionBar() && menuCreated) {
            invalidateOptionsMenu();
        }

        findViewById(R.id.root_view).invalidate();
        if (!playVideoFile(compiledVideo)) {
            setStatePlayElvavoMe();
        }

        if (conversionDialog != null && conversionDialog.isShowing()) {
            conversionDialog.dismiss();
        }
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }
    }

    /**
     * true puts a 1 dp gap on the inner side of each side button; false removes it. At density 3
     * the gap is 3 px.
     */
    private void setButtonMargins(boolean value) {
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) leftButton.getLayoutParams();
        if (value) {
            marginLayoutParams.setMargins(0, 0, dp, 0);
        } else {
            marginLayoutParams.setMargins(0, 0, 0, 0);
        }
        leftButton.setLayoutParams(marginLayoutParams);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) rightButton.getLayoutParams();
        if (value) {
            marginLayoutParams.setMargins(dp, 0, 0, 0);
        } else {
            marginLayoutParams.setMargins(0, 0, 0, 0);
        }
        rightButton.setLayoutParams(marginLayoutParams);
    }

    /**
     * Deletes every clip file in ElvavoMeTemp except compiledVideo, empties the sample stack,
     * re-enables capture and resets the progress bar.
     */
    private void deleteTemporaryFiles() {
        Log.debug(logTag, "delete Temporary files");
        deleteRecursively(getCacheFolder());
        recordSamples.clear();
        setCaptureEnabled(true);
        progressBar.setProgress(0);
    }

    /**
     * Walks directories depth-first and deletes only files. Directories stay, and a file equal to
     * compiledVideo is kept.
     */
    private void deleteRecursively(File file) {
        File file2 = compiledVideo;

        if (file.exists()) {
            if (file.isFile() && !file.equals(file2)) {
                Log.debug(logTag, "Deleting -> " + file.getAbsolutePath());
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    deleteRecursively(f);
                }
            }
        }
    }

    /**
     * Uploads compiledVideo after checking the network and the 1.5 MB limit. The upload state is
     * set before the upload starts, so the progress messages find a dialog to update.
     */
    private void uploadElvavoMe() {
        Log.debug(logTag, "upload ElvavoMe");
        if (!ElvavoNetworkUtil.isNetworkConnected(this)) {
            ElvavoDialogFactory.createNoNetworkDialog(this).show();
            return;
        }
        File file = compiledVideo;
        if (file.exists()) {
            if (!checkFileSize(file)) {
                Log.error(logTag, "file size exceed");
                return;
            }
            Log.info(logTag, "uploadUserPhoto");
            setStateUploadInProgress();

            IElvavoConnect remoteService = getConnectMassMarket();
            if (remoteService != null) {
                remoteService.uploadElvavoMeVideo(file, new MediaUploadProgressListener(this));
            }
        } else {
            Log.wtf(logTag, " just happened. ElvavoMe to upload File doe not exist");
        }
    }

    /**
     * The bar shows the larger of two percentages: the requested duration out of 6000 ms, and the
     * clip data size out of 2147483647. For example, 3000 ms requested gives 50.
     */
    private void updateProgress() {
        int estimatedActualProgress = (int) (getEstimatedDuration() * 100L / 2147483647L);
        int requestedProgress = (int) (getRequestedDuration() * 100L / 6000L);

        if (requestedProgress > estimatedActualProgress) {
            if (requestedProgress != progressBar.getProgress()) {
                progressBar.setProgress(requestedProgress);
            }
        } else {
            if (requestedProgress != progressBar.getProgress()) {
                progressBar.setProgress(estimatedActualProgress);
            }
        }

        // Once more than 6000 ms are recorded, the center button is disabled. It is enabled again
        // only by deleteTemporaryFiles.
        final boolean disableCaptureButton = getRequestedDuration() > 6000 && centerButton.isEnabled();
        if (disableCaptureButton) {
            Log.debug(logTag, "MAX_VIDEO_DURATION reached. Disabling capture button");
            setCaptureEnabled(false);
        }
    }


    /**
     * Calls setEnabled only when the state actually changes.
     */
    private void setCaptureEnabled(boolean enabled) {
        final boolean enableCaptureButton = centerButton.isEnabled() != enabled;
        if (enableCaptureButton) {
            Log.debug(logTag, "togglingCameraButtonState " + enabled);
            centerButton.setEnabled(enabled);
        }
    }

    /**
     * Starts a new clip, but only from PAUSED_RECORDING. If prepareMediaRecorder fails it returns
     * false. If the recorder refuses to start, the camera is released and the activity finishes
     * with RESULT_CANCELED.
     */
    private boolean startVideoCapture() {
        Log.debug(logTag, "startVideoCapture");
        if (uiState != ActivityUIState.PAUSED_RECORDING) {
            Log.debug(logTag, "StartVideoCapture called from wrong state. Ignoring");
            return false;
        }

        cameraPreview.resumePreview();

        if (prepareMediaRecorder()) {
            recordTimer.onTimerReset();

            try {
                mediaRecorder.start();
                recording = true;
            } catch (Exception e) {
                Log.warn(logTag, "Can't start MediaRecorder. Exiting", e);

                ElvavoMeCameraActivity.emergencyCameraRelease();
                Toast.makeText(getApplicationContext(), R.string.camera_temporarily_not_available, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
                return false;
            }

            setStateLiveRecording();
            // The timer starts after the state switch, so its first tick already sees
            // LIVE_RECORDING.
            recordTimer.startTimer();

            return true;
        } else {
            Log.error(logTag, "error in startVideoCapture. prepare() didn't work");
            return false;
        }
    }

    /**
     * Ends the current clip. It returns true when nothing is recording or the clip was stopped. It
     * returns false when the clip is shorter than 1200 ms and force is false; in that case
     * pauseRequested is raised, and onTick pauses once the minimum passes.
     */
    private boolean pauseVideoCapture(boolean force) {
        Log.debug(logTag, "pauseVideoCapture. Force = " + force);

        if (uiState != ActivityUIState.LIVE_RECORDING) {
            Log.debug(logTag, "pauseVideoCapture called from wrong state. Ignoring");
            return true;
        }

        RecordSample currentRecordSample = recordSamples.peek();
        long currentRecordingElapsed = System.currentTimeMillis() - recordStartTime;

        if (currentRecordSample.getEndTime() == -1) {
            // Records the end once, and at least 200 ms, so a deferred second call keeps the first
            // end time.
            currentRecordSample.setEndTime(Math.max(currentRecordingElapsed, 200L));
        }

        boolean discardRecordSample = false;

        // Minimum clip length. Set flag for CountdownTimer.
        if (currentRecordingElapsed < 1200L && !force) {
            Log.debug(logTag, "ignoring call to pauseVideoCapture. minimum clip length not reached. Raising mRecorderPauseFlag for countdowntimer");
            pauseRequested = true;
            return false;
        }

        pauseRequested = false;

        try {
            mediaRecorder.stop();
            Log.debug(logTag, "recorder succesfully stopped");
            recording = false;

            // The sample's start time field receives the clip's elapsed length. isSampleLongEnough
            // reads it back.
            currentRecordSample.setStartTime(currentRecordingElapsed);
        } catch (Exception e) {
            Log.warn(logTag, "Error in pauseVideoCapture. Record sample was likely too short Discarding that sample", e);
            discardRecordSample = true;
        }

        Log.debug(logTag, "cancelling countdown timer");
        recordTimer.cancelTimer();

        try {
            releaseMediaRecorder();
        } catch (Exception e) {
            Log.error(logTag, e.getMessage());
        }

        setStatePausedRecording();

        // A forced pause at 800 ms stops the recorder, but 800 is not above 1200, so the sample is
        // popped and its file deleted. A failed stop discards the sample in the same way.
        if (discardRecordSample || !isSampleLongEnough(currentRecordSample)) {
            Log.debug(logTag, "discardLastVideoCapture");
            recordSamples.pop();

            File file = currentRecordSample.getFile();
            if (file.exists()) {
                Log.debug(logTag, "(delete)CameraActivity.java: " + file.toString());
                file.delete();
            }
        } else {
            Log.debug(logTag, "videoThumbnail is NULL");
        }
        return true;
    }

    /**
     * Finishes recording and starts the conversion. If the current clip is still too short, it
     * sets stopRequested and returns, and onTick calls it again later. Missing clip files cancel
     * everything with an error. Must run on the main thread and only from the live or paused
     * recording states.
     */
    private void stopAndCompileVideo() {
        Log.debug(logTag, "stopAndCompileVideo");

        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Log.error(logTag, "stopAndCompileVideo not on UI thread");
            throw new RuntimeException("Must be called from UI Thread");
        } else if (!(uiState == ActivityUIState.PAUSED_RECORDING || uiState == ActivityUIState.LIVE_RECORDING)) {
            Log.wtf(logTag, "una f up " + uiState);
            return;
        }

        if (!pauseVideoCapture(false)) {
            Log.debug(logTag, "ignoring call to stopAndCompileVideo. minimum clip length not reached. Raising mRecorderStopFlag for countdowntimer");
            stopRequested = true;
            return;
        }

        stopRequested = false;

        releaseMediaRecorder();
        updateProgress();

        boolean corruptList = false;
        // Every clip file must still exist, because the converter reads all of them.
        for (RecordSample s : recordSamples) {
            if (s.getFile() == null || !s.getFile().exists()) {
                corruptList = true;
                break;
            }
        }
        if (corruptList) {
            Log.error(logTag, "oh no! What happened? RecordCollection is corrupt. Terminating");
            ElvavoDialogFactory.createOkDialogBuilder(this,
                    R.string.ERROR,
                    R.string.error_generic).show();
            onCancelPressed();
            return;
        }

        Log.debug(logTag, "Compiling output");
        // The state is set before the output file is chosen, so the conversion dialog is already
        // showing when the task posts progress.
        setStateCompilationInProgress();
        compiledVideo = generateOutputFile();
        if (compiledVideo == null) {
            Toast.makeText(getApplicationContext(), R.string.camera_cant_save_video, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        final int totalRecordedLength = getRequestedDuration();
        final int totalRealRecordedLength = getRealDuration();
        Log.debug(logTag, String.format(Locale.US, "<stopAndCompileVideo> Estimated Actual totalRecordedLength = %d; totalRealRecordedLength = %d", totalRecordedLength, totalRealRecordedLength));

        // The task gets this same stack. onPostExecute empties it through deleteTemporaryFiles
        // only after the conversion has finished.
        final ConversionTask conversionTask = new ConversionTask(this, totalRecordedLength, recordSamples, compiledVideo);
        conversionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Logs the clips' durations next to the duration and bit rate read from the output file.
     * ConversionTask calls it only after a successful conversion with logging enabled.
     */
    private void logStats(String outputFile) {
        final MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(outputFile);

        final int recordCollectionRealDuration = getRealDuration();
        final int recordCollectionRequestedDuration = getRequestedDuration();

        final int elvavoMeOuputVideoDuration = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        final String averageBitRate = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        Log.debug(logTag, String.format(Locale.US, "STATS recordCollectionRealDuration = %dms, recordCollectionRequestedDuration = %dms, elvavoMeOuputVideoDuration = %dms, averageBitRate = %sbits/sec", recordCollectionRealDuration, recordCollectionRequestedDuration, elvavoMeOuputVideoDuration, averageBitRate));
        releaseRetriever(metadataRetriever);
    }

    /**
     * Strictly more than 1200 ms, so a clip of exactly 1200 ms is discarded.
     */
    private boolean isSampleLongEnough(RecordSample lastVideoCapture) {
        return lastVideoCapture.getStartTime() > 1200L;
    }

    /**
     * Stops whatever is playing before switching the source. The video plays once onPrepared
     * starts it.
     */
    private void playFile(File _playbackFile)
    {
        try {
            videoPreview.stopPlayback();
        } catch (IllegalStateException e) {
            Log.info(logTag, "", e);
        }

        playbackFile = _playbackFile;
        videoPreview.setVideoURI(Uri.fromFile(playbackFile));
    }

    /**
     * Only the playback and preview states have a video playing; calls from other states are
     * ignored.
     */
    private void stopVideoPlayback() {
        Log.debug(logTag, "stopVideoPlayback");

        if (uiState == ActivityUIState.PREVIEW_BEFORE_UPLOAD || uiState == ActivityUIState.PLAY_ELVAVO_ME) {
            try {
                videoPreview.stopPlayback();
            } catch (Exception e) {
                Log.info(logTag, "", e);
            }
        } else {
            Log.debug(logTag, "Ignoring call to stopVideoPlayback");
        }
    }

    /**
     * Sets up a new clip. It creates the cache file, needs at least 209715200 bytes (200 × 1024 ×
     * 1024) free, hands the unlocked camera to the recorder, and sets the source, format, frame
     * rate, size, bit rate, encoder and limits in the order MediaRecorder requires. Only after
     * prepare succeeds are recordStartTime set and the sample pushed, so a failed setup leaves no
     * sample.
     */
    @SuppressLint("NewApi")
    private boolean prepareMediaRecorder() {
        File outputFile = generateCacheFile();

        if (outputFile == null) {
            Toast.makeText(getApplicationContext(), R.string.camera_cant_save_video, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return false;
        }

        long availableSpace = FileUtil.getAvailableSpace(outputFile.getParentFile());
        if (availableSpace < 209715200L) {
            showLowSpaceWarning();
            return false;
        }

        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }

        mediaRecorder.reset();

        // The camera must be unlocked before MediaRecorder can use it; releaseMediaRecorder
        // reconnects it afterwards.
        camera.unlock();
        mediaRecorder.setCamera(camera);
        Log.debug(logTag, "Using Camera " + camera);

        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // The hint is computed in both branches so the RecordSample always stores it, but it is
        // handed to the recorder only when the helper reports a provisioned orientation.
        if (cameraHelper.getProvisionedOrientation() != 0) {
            orientationHint = PictureCameraHelper.getDisplayOrientation(cameraInfo, rotation);
            Log.debug(logTag, "Setting Camera Orientation Hint: " + orientationHint + " degrees");
            try {
                mediaRecorder.setOrientationHint(orientationHint);
            } catch (Exception e) {
                Log.warn(e.toString());
            }
        } else {
            Log.debug(logTag, "NOT Using Orientation Hint");
            orientationHint = PictureCameraHelper.getDisplayOrientation(cameraInfo, rotation);
        }

        int outputFormat = cameraHelper.getBestOutputFormat();
        Log.debug(logTag, "Using Output Format " + outputFormat);
        mediaRecorder.setOutputFormat(outputFormat);

        int frameRate = cameraHelper.getBestRecordingFrameRate(cameraParameters);
        if (frameRate != -1) {
            try {
                Log.debug(logTag, "Using FrameRate " + frameRate);
                mediaRecorder.setVideoFrameRate(frameRate);
            } catch (RuntimeException re) {
                Log.warn(logTag, "SCROOGOOGLE", re);
                releaseMediaRecorder();
                return false;
            }
        }

        VideoCameraHelper.Size size = cameraHelper.getBestRecordingVideoSize(cameraParameters);
        Log.debug(logTag, "Using Camera Size " + size.width + "X" + size.height);
        mediaRecorder.setVideoSize(size.width, size.height);

        long bitRate = cameraHelper.getBestVideoBitRate();
        Log.debug(logTag, "Using Video BitRate " + bitRate);
        mediaRecorder.setVideoEncodingBitRate((int) bitRate);

        int videoEncoder = cameraHelper.getBestVideoEncoder();
        Log.debug(logTag, "Using Video Encoder " + videoEncoder);
        mediaRecorder.setVideoEncoder(videoEncoder);

        // The same byte figure as the free-space check. Reaching it raises the info event that
        // stops and compiles the video.
        mediaRecorder.setMaxFileSize(209715200L);

        // Each clip may use only what is left of the 6000 ms, but never less than 1200 ms. For
        // example, 4500 ms recorded gives 1500, while 5200 ms recorded gives 1200, not 800.
        int videoMaxDuration = Math.max(6000 - getRequestedDuration(), 1200);
        mediaRecorder.setMaxDuration(videoMaxDuration);

        RecordSample recordSample = new RecordSample(outputFile, orientationHint);
        File storageFile = recordSample.getFile();

        // Any leftover file at the clip path is deleted first so the recorder writes a fresh file.
        if (storageFile.exists()) {
            Log.debug(logTag, "(delete)CameraActivity.java: " + storageFile.toString());
            storageFile.delete();
        }
        Log.debug(logTag, "Saving to: " + storageFile.getAbsolutePath());
        String finalPath = Uri.fromFile(storageFile).getPath();
        mediaRecorder.setOutputFile(finalPath);

        mediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());

        mediaRecorder.setOnInfoListener(recorderCallbacks);
        mediaRecorder.setOnErrorListener(recorderCallbacks);
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.error(logTag, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Log.error(logTag, "IOException preparing MediaRecorder: " + e.getMessage());
            Toast.makeText(this, R.string.camera_cant_save_video, Toast.LENGTH_SHORT).show();
            releaseMediaRecorder();
            return false;
        }

        recordStartTime = System.currentTimeMillis();
        recordSamples.add(recordSample);

        return true;
    }

    /**
     * Resets and releases the recorder, then reconnects the camera, which the recorder held since
     * prepareMediaRecorder unlocked it. Nothing happens when no recorder exists.
     */
    private void releaseMediaRecorder() {
        Log.debug(logTag, "releaseMediaRecorderAndReconnectCamera");

        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            try {
                if (camera != null) {
                    camera.reconnect();
                    Log.debug(logTag, "camera succesfully reconnected");
                }
            } catch (IOException e) {
                Log.error(logTag, "IOException reconnecting to camera service: " + e.getMessage());
            }
        }
    }

    /**
     * Resets the retry count and passes the file to the handler; all view work happens in
     * ON_VIDEO_FILE_READY.
     */
    @Override
    public void onFileReady(File outputFile, boolean isCachedVideo) {
        fetchRetryCount = 0;
        cachedVideo = isCachedVideo;
        if (outputFile != null) {
            Message message = handler.obtainMessage(MHandlerEnum.ON_VIDEO_FILE_READY.ordinal());
            message.obj = outputFile;
            handler.sendMessage(message);
        }
    }

    /**
     * Failures count only while the playback screen is showing.
     */
    @Override
    public void onFailed(boolean isCachedVideo) {
        Log.error(logTag, "onVideoFetchFailure");
        cachedVideo = isCachedVideo;
        if (uiState == ActivityUIState.PLAY_ELVAVO_ME) {
            fetchRetryCount++;
            // While fewer than 3 consecutive failures have occurred, the video is reloaded through
            // setStatePlayElvavoMe. The third shows the generic error, which finishes the activity.
            if (fetchRetryCount < 3) {
                handler.sendEmptyMessage(MHandlerEnum.MAAIIME_RETRY_FOR_FAILED_FETCH.ordinal());
            } else {
                handler.sendEmptyMessage(MHandlerEnum.SHOW_FETCH_FAILED.ordinal());
            }
        }
    }

    /**
     * Screens of the activity. Each has a setState method, except LIVE_RECORDING, whose setter
     * only startVideoCapture calls.
     */
    public enum ActivityUIState {
        PLAY_ELVAVO_ME,
        LIVE_RECORDING,
        PAUSED_RECORDING,
        PREVIEW_BEFORE_UPLOAD,
        COMPILATION_IN_PROGRESS,
        UPLOAD_IN_PROGRESS
    }

    /**
     * Carries out on the main thread the messages posted by the background tasks. It holds the
     * activity weakly, so a pending message does not keep a destroyed activity alive. Most cases
     * do nothing once the activity is gone or finishing.
     */
    private static class MHandler extends Handler {
        private WeakReference<ElvavoMeCameraActivity> activityRef;

        public MHandler(ElvavoMeCameraActivity activity) {
            activityRef = new WeakReference<ElvavoMeCameraActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ElvavoMeCameraActivity activity = activityRef.get();
            boolean activityIsAlive = activity != null && !activity.isFinishing();

            // msg.what is always an MHandlerEnum ordinal, set by the code that posts the message.
            switch (MHandlerEnum.values()[msg.what]) {
                case CONVERSION_PROGRESS:
                    if (activityIsAlive) {
                        int progress = (Integer) msg.obj;
                        Log.debug(logTag, "set progress " + progress + "%");
                        // A progress message can arrive after onPause dismissed and cleared the
                        // dialog; entering the state again creates a new one.
                        if (activity.conversionDialog == null) {
                            activity.setStateCompilationInProgress();
                        }
                        activity.conversionDialog.setProgress(progress);
                    }
                    break;
                case CONVERSION_COMPLETE:
                    Log.debug(logTag, "Conversion Complete");
                    if (activityIsAlive) {
                        activity.setStatePreviewBeforeUpload();
                    }
                    break;
                case UPLOAD_PROGRESS:
                    if (activityIsAlive) {
                        int progress = (Integer) msg.obj;
                        Log.debug(logTag, "set progress " + progress + "%");
                        if (activity.uploadDialog == null) {
                            activity.setStateUploadInProgress();
                        }
                        activity.uploadDialog.setProgress(progress);
                    }
                    break;
                case UPLOAD_COMPLETE:
                    Log.debug(logTag, "Upload Complete");
                    if (activityIsAlive) {
                        activity.setStatePreviewBeforeUpload();
                        activity.showUploadCompleteDialog();
                    } else {
                        // No instance can show the dialog now. The code stays in PrefStore until
                        // onRestoreInstanceState of a later instance shows it.
                        Log.debug(logTag, "Can't do UI work. Saving message in PrefStore");
                        PrefStore.putInt("com.elvavo.elvavo.MaaiimeCameraActivity.important_event_missed", 1);
                    }
                    break;
                case UPLOAD_FAILED:
                    Log.debug(logTag, "Upload Failed");
                    if (activityIsAlive) {
                        activity.setStatePreviewBeforeUpload();
                        activity.showUploadFailedDialog();
                    } else {
                        Log.debug(logTag, "Can't do UI work. Saving message in PrefStore");
                        PrefStore.putInt("com.elvavo.elvavo.MaaiimeCameraActivity.important_event_missed", 2);
                    }
                    break;
                case DELETE_COMPLETE:
                    Log.debug(logTag, "Delete Complete");
                    // The cache entry is removed even when the activity is gone, so a deleted
                    // video is not shown again from the cache.
                    final MediaUrl mediaUrl = new MediaUrl(ElvavoDatabase.User.getCurrentUser());
                    VideoUtil.getInstance().removeCachedElvavoMeVideo(mediaUrl.getImageUrl(UserProfile.ProfileImageType.maaiime_video));
                    if (activityIsAlive) activity.finish();
                    break;
                case DELETE_FAILED:
                    if (activityIsAlive) activity.finish();
                    break;
                // Enables the side buttons and adapts them to whether a video is stored. With no
                // video, it shows the create tooltip. With a video, it shows a remove button, a
                // gallery center button and the share item. Either way the file is then played.
                case ON_VIDEO_FILE_READY:
                    Log.debug(logTag, "OnVideoFileReady ");
                    if (activityIsAlive) {
                        File outputFile = (File) msg.obj;
                        activity.leftButton.setEnabled(true);
                        activity.rightButton.setEnabled(true);

                        MediaUrl mediaURL = new MediaUrl(ElvavoDatabase.User.getCurrentUser());
                        if (!VideoUtil.getInstance().isVideoAvailable(mediaURL.getImageUrl(UserProfile.ProfileImageType.maaiime_video))) {
                            activity.leftButton.setVisibility(View.VISIBLE);
                            activity.rightButton.setVisibility(View.VISIBLE);
                            activity.setButtonMargins(false);
                            activity.bubbleText.setVisibility(View.VISIBLE);
                            activity.bubbleText.setText(activity.getString(R.string.TOOLGUIDE_MAAIIME_BUBBLE, activity.getString(R.string.video_id_name)));
                            activity.hasElvavoMeVideo = false;
                            if (activity.hasActionBar() && activity.menuCreated) {
                                activity.invalidateOptionsMenu();
                            }
                        } else {
                            activity.leftButton.setVisibility(View.VISIBLE);
                            activity.rightButton.setVisibility(View.VISIBLE);
                            activity.setButtonMargins(true);
                            activity.bubbleText.setVisibility(View.GONE);
                            activity.bubbleText.setText(R.string.maaiime_tooltip);
                            activity.hasElvavoMeVideo = true;
                            if (activity.hasActionBar() && activity.menuCreated) {
                                activity.invalidateOptionsMenu();
                            }
                            activity.squareLayout.setBackgroundColor(Color.BLACK);
                            activity.setRemoveButton(activity.leftButton);
                            activity.centerButton.setVisibility(View.VISIBLE);
                            setGalleryButton(activity.centerButton);
                        }
                        activity.playFile(outputFile);
                    }
                    break;
                case SHOW_FETCH_FAILED:
                    Log.debug(logTag, "elvavoMe fetch failed ");
                    if (activityIsAlive) {
                        activity.showGenericError();
                    }
                    break;
                case MAAIIME_RETRY_FOR_FAILED_FETCH:
                    if (activityIsAlive) {
                        activity.setStatePlayElvavoMe();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reports upload progress and results to the handler. activityRef and uploading are static and
     * shared by all instances, so onResume can point an upload that is still running at a new
     * activity, and can tell from uploading that one is running.
     */
    private static class MediaUploadProgressListener implements ProgressListener {
        private static WeakReference<ElvavoMeCameraActivity> activityRef;
        private static boolean uploading;
        private long fileSize;
        private volatile String videoUrlAtStart;

        public MediaUploadProgressListener(ElvavoMeCameraActivity activity) {
            setActivity(activity);
        }

        protected static void setActivity(ElvavoMeCameraActivity activity) {
            activityRef = new WeakReference<ElvavoMeCameraActivity>(activity);
        }

        @Override
        public void onProgress(long transferredBytes) {
            Log.info(logTag, "transferred..... " + transferredBytes);
            ElvavoMeCameraActivity activity = activityRef.get();
            // Progress is posted only when onStarted reported a positive size, which also
            // guards the division. 786432 of 1572864 bytes posts 50.
            if (activity != null && this.fileSize > 0) {
                Message message = activity.handler.obtainMessage(MHandlerEnum.UPLOAD_PROGRESS.ordinal());
                message.obj = (int) (transferredBytes * 100L / this.fileSize);
                activity.handler.sendMessage(message);
            }
        }

        @Override
        public void onStarted(String path, long fileSize) {
            Log.info(logTag, "transferStarted....." + path + " FileSize = " + fileSize);
            uploading = true;
            this.fileSize = fileSize;
            // The URL at start is compared in onFailed to tell whether the profile already points
            // to a new video.
            videoUrlAtStart = new MediaUrl(ElvavoDatabase.User.getCurrentUser()).getImageUrl(UserProfile.ProfileImageType.maaiime_video);
            ElvavoMeCameraActivity activity = activityRef.get();
            if (activity != null && fileSize > 0) {
                Message message = activity.handler.obtainMessage(MHandlerEnum.UPLOAD_PROGRESS.ordinal());
                message.obj = 0;
                activity.handler.sendMessage(message);
            }
        }

        @Override
        public void onFailed(int code, String url, String localPath) {
            Log.info(logTag, "transfer of " + localPath + " finished");
            uploading = false;
            String currentVideoUrl = new MediaUrl(ElvavoDatabase.User.getCurrentUser()).getImageUrl(UserProfile.ProfileImageType.maaiime_video);
            // If the profile video URL has not changed since the upload started, cacheUserElvavoMeVideo
            // is called with the uploaded local file under the current URL. Otherwise nothing is
            // done here.
            if (currentVideoUrl.equals(this.videoUrlAtStart)) {
                Log.debug(logTag, "profile update has yet to occur. dummyElvavoPhoto");
                VideoUtil.getInstance().cacheUserElvavoMeVideo(new File(localPath), currentVideoUrl);
            } else {
                Log.debug(logTag, "profile update has already occurred. No need to dummy");
            }
            ElvavoMeCameraActivity activity = activityRef.get();
            if (activity != null && this.fileSize > 0) {
                Message message = activity.handler.obtainMessage(MHandlerEnum.UPLOAD_COMPLETE.ordinal());
                activity.handler.sendMessage(message);
            }
        }

        @Override
        public void onError(int code, String localPath) {
            Log.info(logTag, "transferFailed.....");
            uploading = false;
            ElvavoMeCameraActivity activity = activityRef.get();
            if (activity != null && this.fileSize > 0) {
                Message message = activity.handler.obtainMessage(MHandlerEnum.UPLOAD_FAILED.ordinal());
                message.obj = code;
                activity.handler.sendMessage(message);
            }
        }
    }

    /**
     * Joins the clips into outputFile on the thread-pool executor. It posts progress while
     * working, and CONVERSION_COMPLETE from onPostExecute on both success and failure. activityRef
     * and converting are static, so a recreated activity can take over the progress and see from
     * onResume that work is running.
     */
    private static class ConversionTask extends AsyncTask<Void, Void, Void> {
        private static WeakReference<ElvavoMeCameraActivity> activityRef;
        private static volatile boolean converting;
        private Stack<RecordSample> recordSamples;
        private File outputFile;
        private int totalDuration;
        private boolean failed;

        public static boolean isConverting() {
            return converting;
        }

        public ConversionTask(ElvavoMeCameraActivity activity, int totalDuration, Stack<RecordSample> recordSamples, File outputFile) {
            activityRef = new WeakReference<ElvavoMeCameraActivity>(activity);
            this.recordSamples = recordSamples;
            this.outputFile = outputFile;
            this.totalDuration = totalDuration;
        }

        protected static void setActivity(ElvavoMeCameraActivity activity) {
            activityRef = new WeakReference<ElvavoMeCameraActivity>(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set on the worker thread and read by onResume on the main thread, hence volatile.
            converting = true;
            try {
                NativeWrapper.compileVideo(this.totalDuration, recordSamples, this.outputFile.getAbsolutePath(), "mpeg4",
                        new NativeWrapper.ConversionProgressListener() {
                            @Override
                            @Keep
                            void progressUpdate(int progress) {
                                Log.debug(logTag, "<FFMPEG> Current progress: " + progress);
                                ElvavoMeCameraActivity activity = ConversionTask.activityRef.get();
                                if (activity != null) {
                                    Message message = activity.handler.obtainMessage(MHandlerEnum.CONVERSION_PROGRESS.ordinal());
                                    message.obj = progress;
                                    activity.handler.sendMessage(message);
                                }
                            }
                        });
            } catch (Exception e) {
                // Exceptions from compileVideo are logged and recorded in failed, so converting
                // is reset and onPostExecute still runs.
                Log.warn(logTag, "", e);
                failed = true;
            }
            ElvavoMeCameraActivity activity = activityRef.get();
            // Stats are read from the output file only when logging is enabled and compilation
            // succeeded.
            if (!failed && activity != null && Log.isLogEnabled()) {
                activity.logStats(this.outputFile.getAbsolutePath());
            }
            converting = false;
            return null;
        }

        /**
         * Runs on the main thread. It clears the clips in every case. On failure it also deletes
         * the partial output and clears compiledVideo, so CONVERSION_COMPLETE ends in
         * setStatePreviewBeforeUpload, whose null check falls back to playback.
         */
        @Override
        protected void onPostExecute(Void result) {
            ElvavoMeCameraActivity activity = activityRef.get();
            if (activity != null) {
                activity.deleteTemporaryFiles();
                if (failed) {
                    if (this.outputFile != null && this.outputFile.exists()) {
                        this.outputFile.delete();
                    }
                    activity.compiledVideo = null;
                    Toast.makeText(activity.getApplicationContext(), R.string.camera_cant_save_video, Toast.LENGTH_SHORT).show();
                }
                activity.handler.sendEmptyMessage(MHandlerEnum.CONVERSION_COMPLETE.ordinal());
            }
        }
    }

    /**
     * Handles the result of deleting the stored video. Both outcomes finish the activity through
     * the handler.
     */
    private static class DeleteProgressListener implements ProgressListener {
        private WeakReference<ElvavoMeCameraActivity> activityRef;

        public DeleteProgressListener(ElvavoMeCameraActivity activity) {
            activityRef = new WeakReference<ElvavoMeCameraActivity>(activity);
        }

        @Override
        public void onStarted(String path, long fileSize) {
            Log.debug(logTag, "transferStarted. File size " + fileSize);
        }

        @Override
        public void onProgress(long transferredBytes) {
            Log.debug(logTag, "transferred " + transferredBytes);
        }

        @Override
        public void onFailed(int code, String url, String localPath) {
            Log.debug(logTag, "transferFinished");
            // While the profile still has a video URL, cacheUserElvavoMeVideo is called with nulls.
            // Playback is then stopped before DELETE_COMPLETE clears the cache and finishes.
            if (new MediaUrl(ElvavoDatabase.User.getCurrentUser()).getImageUrl(UserProfile.ProfileImageType.maaiime_video) != null) {
                VideoUtil.getInstance().cacheUserElvavoMeVideo(null, null);
            }
            ElvavoMeCameraActivity activity = activityRef.get();
            if (activity != null) {
                activity.stopVideoPlayback();
                activity.handler.sendEmptyMessage(MHandlerEnum.DELETE_COMPLETE.ordinal());
            }
        }

        @Override
        public void onError(int code, String localPath) {
            Log.debug(logTag, "transferFailed");
            Log.debug(logTag, "localPath: " + localPath);
            ElvavoMeCameraActivity activity = activityRef.get();
            if (activity != null) {
                Message message = activity.handler.obtainMessage(MHandlerEnum.DELETE_FAILED.ordinal(), code, 0);
                activity.handler.sendMessage(message);
            }
        }
    }

    /**
     * Message codes for MHandler. Senders and the handler both use ordinal(), so the order only
     * has to stay the same within one running process.
     */
    private enum MHandlerEnum {
        CONVERSION_COMPLETE,
        ON_VIDEO_FILE_READY,
        DELETE_COMPLETE,
        DELETE_FAILED,
        CONVERSION_PROGRESS,
        UPLOAD_PROGRESS,
        UPLOAD_COMPLETE,
        UPLOAD_FAILED,
        SHOW_FETCH_FAILED,
        MAAIIME_RETRY_FOR_FAILED_FETCH
    }

    /**
     * Its ordinals are used as dialog ids in createDialog and as the "elvavoMeVideoState" argument
     * of ElvavoMeVideoDialog.
     */
    private enum ElvavoMeVideoState {
        SUCCESS,
        FAILURE
    }

    /**
     * Receives recorder events. When the duration or file-size limit set in prepareMediaRecorder
     * is reached, recording stops and the conversion starts as if the user pressed complete.
     * Errors are only logged.
     */
    private class MMediaRecorderCallbacks implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                Log.error(logTag, "onInfo not on UI thread!!!");
                throw new RuntimeException("Must be called from UI Thread");
            }
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                Log.debug(logTag, "onInfo says MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED . Stopping capture");
                stopAndCompileVideo();
            }
        }

        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            Log.error(logTag, String.format(Locale.US, "MediaRecorder Error -> What %d, Extra %d", what, extra));
        }
    }

    /**
     * Plays the preview muted and in a loop. When the video cannot be played, the cached copy is
     * invalidated and the video is loaded again.
     */
    private class MediaPlayerCallbacks implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnPreparedListener {

        /**
         * Counts playback errors in PLAY_ELVAVO_ME. The first two reload the video; the third shows
         * the fetch-failed error and resets the count to 3.
         */
        private int errorRetries = 3;


        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            Log.error(logTag, "<MediaPlayer> Error: " + what + " " + extra);
            Log.debug(logTag, "requesting cache invalidation for unplayable video");
            // A cached video is invalidated with null, otherwise the entry for the current profile
            // URL is removed.
            if (cachedVideo) {
                VideoUtil.getInstance().removeCachedElvavoMeVideo(null);
            } else {
                MediaUrl mediaURL = new MediaUrl(ElvavoDatabase.User.getCurrentUser());
                VideoUtil.getInstance().removeCachedElvavoMeVideo(mediaURL.getImageUrl(UserProfile.ProfileImageType.maaiime_video));
            }
            if (uiState == ActivityUIState.PLAY_ELVAVO_ME) {
                errorRetries--;
                if (errorRetries == 0) {
                    errorRetries = 3;
                    handler.sendEmptyMessage(MHandlerEnum.SHOW_FETCH_FAILED.ordinal());
                } else {
                    handler.sendEmptyMessage(MHandlerEnum.MAAIIME_RETRY_FOR_FAILED_FETCH.ordinal());
                }
            }
            return true; //return true so that onCompletion is not called
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            Log.debug(logTag, "<MediaPlayer> onCompletion Callback");
        }

        @Override
        public void onPrepared(MediaPlayer mp)
        {
            Log.debug(logTag, "<MediaPlayer> onPrepared Callback");
            // Loops without sound, since this view shows a short preview.
            mp.setLooping(true);
            mp.setVolume(0, 0);
            videoPreview.start();
        }
    }

    /**
     * Drives progress updates, the pressed look of the center button and the pause and stop
     * requests that arrived before a clip reached 1200 ms. It ticks only between startTimer and
     * cancelTimer.
     */
    private class MCountDownTimer extends CountDownTimer {
        private int releaseCountdown;
        private boolean releasePending;
        private boolean cancelled;

        public MCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Holds the pressed ring for at least 15 ticks. A release within that time is deferred
         * until onTick counts releaseCountdown below 0.
         */
        public void onPressStart() {
            centerButton.setPressed(true);
            // Keep the pressed ring visible for a number of ticks
            releaseCountdown = 15;
        }

        public void onPressRelease() {
            if (releaseCountdown < 0) {
                centerButton.setPressed(false);
            } else {
                releasePending = true;
            }
        }

        public void onTimerReset() {

        }

        /**
         * cancelled is cleared first so that onFinish keeps restarting the timer.
         */
        public void startTimer() {
            cancelled = false;
            start();
        }

        public void cancelTimer() {
            cancelled = true;
            cancel();
        }

        /**
         * Each tick updates the bar, and ends a deferred button press once the countdown drops
         * below 0. When more than 1200 ms have passed since recordStartTime, it also carries out a
         * pending stop, or a pending pause, which becomes a stop when more than 6000 ms are
         * requested. Beyond 2000 ms it enables the finish button and hides the hint.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            updateProgress();

            if (releaseCountdown-- < 0) {
                if (releasePending) {
                    centerButton.setPressed(false);
                    releasePending = false;
                }
            }

            if (getRequestedDuration() > 6000) {
                stopRequested = true;
            }

            if (pauseRequested || stopRequested) {
                if (System.currentTimeMillis() - recordStartTime > 1200L) {
                    if (stopRequested) {
                        stopRequested = false;
                        Log.debug(logTag, "Countdown timer calling stopVideoCapture");
                        stopAndCompileVideo();
                    } else {
                        pauseRequested = false;

                        if (getRequestedDuration() > 6000) {
                            Log.debug(logTag, "onTick calling stopVideoCapture");
                            stopAndCompileVideo();
                        } else {
                            Log.debug(logTag, "onTick calling pauseVideoCapture");
                            pauseVideoCapture(false);
                        }
                    }
                }
            }

            if (getRequestedDuration() > 2000) {
                rightButton.setEnabled(true);
                hintView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFinish() {
            // Restarts after each 33 ms run, so the ticks continue until cancelTimer sets
            // cancelled.
            if (!cancelled) start();
        }

    }
}
