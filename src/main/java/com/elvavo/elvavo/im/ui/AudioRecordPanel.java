/*
 * Hold-to-record voice panel: pressing the record button starts AudioRecorderAcc, dragging off the
 * button switches the hint to cancel, and lifting the finger either delivers the recorded file or
 * deletes it. The touch listener on the panel core drives state through tryStartRecording,
 * stopRecordingOnRelease and cancelRecordingOutside, which share one UI reset (timer, animation,
 * status text, wake lock) and report to the optional RecordButtonListener. The recorder feeds
 * voice levels to the visualizer and may stop on its own, which routes through the same
 * finishRecording path as a release. While attached to a window the panel also listens for call
 * state and cancels a recording when the phone rings.
 */
package com.elvavo.elvavo.im.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.media.audio.AudioPlayer;
import com.elvavo.elvavo.utils.media.audio.AudioRecorder;
import com.elvavo.elvavo.utils.media.audio.AudioRecorderAcc;
import com.elvavo.elvavo.utils.media.audio.AudioRecorderVoiceLevelListener;

import java.io.File;
import java.util.Locale;

public class AudioRecordPanel extends LinearLayout {
    private static final String logTag = AudioRecordPanel.class.getSimpleName();

    private AudioVisualizerView visualizerView = null;
    private TextView recordStatus;
    private ImageView recordingToken;
    private ImageView recordButton;
    private Chronometer recordTimer;
    private AnimationDrawable recordingAnimation;
    /**
     * Holds the string resource currently shown in recordStatus so the text is set only when the
     * hint actually changes.
     */
    private int statusTextRes = 0;
    /**
     * Created lazily in startRecording, then released and cleared in resetRecordingUi, so each
     * recording session gets a fresh lock held until the UI is reset.
     */
    protected PowerManager.WakeLock wakeLock = null;
    private RecordButtonListener recordButtonListener;

    /**
     * onRecordingFinished receives only files that pass the size and duration check in
     * finishRecording; cancelled recordings are deleted before onRecordingCancelled.
     */
    public interface RecordButtonListener {
        void onRecordingStarted();

        void onRecordingFinished(File recordedFile);

        void onRecordingCancelled();
    }

    /**
     * Only the ringing state cancels; other states pass through unchanged. It is registered in
     * onAttachedToWindow and removed in onDetachedFromWindow.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                // RINGING
                cancelOnCall();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    public AudioRecordPanel(Context context) {
        super(context);
        init(context);
    }

    public AudioRecordPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Called by both constructors; it inflates the layout into this panel and looks up every view
     * the other methods use, so none of them work before it has run.
     */
    public void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.audio_sharing_panel, this, true);

        visualizerView = (AudioVisualizerView) view.findViewById(R.id.audio_visualizer_view);

        recordStatus = (TextView) view.findViewById(R.id.record_status);
        statusTextRes = R.string.AUDIO_RECORD;
        recordStatus.setText(statusTextRes);

        Paint visualizerPaint = new Paint();
        visualizerPaint.setAntiAlias(true);
        // Opaque antialiased color with a 40-pixel normal blur, handed to the visualizer, which
        // draws its level circle with this paint.
        visualizerPaint.setColor(Color.rgb(0, 0xa2, 0xe8));
        visualizerPaint.setMaskFilter(new BlurMaskFilter(40, BlurMaskFilter.Blur.NORMAL));
        visualizerView.setPaint(visualizerPaint);

        view.findViewById(R.id.recorder_panel_core).setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside a recording only ACTION_DOWN is handled; returning false leaves the
                // other events to the view's own handling.
                if (!audioRecorder.isRecording() && event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }

                int top = recordButton.getTop();
                int left = recordButton.getLeft();
                int right = recordButton.getRight();
                int bottom = recordButton.getBottom();

                int x = (int) event.getX();
                int y = (int) event.getY();
                // Example: with the button spanning left 100 to right 200, a touch at x 150 counts
                // as on the button, while x 210 counts as off it and, during a recording, shows
                // the cancel hint.
                if (y >= top && y <= bottom && x >= left && x <= right) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A failed start leaves the hint unchanged and, since nothing is
                            // recording, the rest of this gesture is dropped by the check at the
                            // top.
                            if (!tryStartRecording()) {
                                break;
                            }
                            // Recording started: show the send hint as well
                        case MotionEvent.ACTION_MOVE:
                            if (statusTextRes != R.string.AUDIO_SEND) {
                                statusTextRes = R.string.AUDIO_SEND;
                                recordStatus.setText(statusTextRes);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            // Releasing over the button keeps the recording; finishRecording then
                            // decides whether it is long enough to deliver.
                            stopRecordingOnRelease();
                            break;
                    }
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            if (statusTextRes != R.string.AUDIO_CANCEL) {
                                statusTextRes = R.string.AUDIO_CANCEL;
                                recordStatus.setText(statusTextRes);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            // Releasing off the button discards the recording and its file.
                            cancelRecordingOutside();
                            break;
                    }
                }

                // If the visibility is changed in the Listener, stop the recording immediately.
                if (getVisibility() != View.VISIBLE) {
                    cancelRecordingOutside();
                    return false;
                }
                return true;
            }
        });

        recordButton = (ImageView) view.findViewById(R.id.btn_record);
        recordTimer = (Chronometer) view.findViewById(R.id.record_time_stamp);
        recordingToken = (ImageView) view.findViewById(R.id.recording_token);
        recordingToken.setImageResource(R.drawable.ico_record_inactive);
        // Loaded once and reused: startRecording shows and starts it on the token image, and
        // resetRecordingUi stops it and restores the inactive icon.
        recordingAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.recoring_animation);
        recordingAnimation.setVisible(true, true);

        // audioRecorder is declared further down, but instance field initializers run before the
        // constructor body, so it already exists when a constructor calls init.
        audioRecorder.setVoiceLevelListener(voiceLevelListener);
        audioRecorder.setOnStopRecordingListener(stopRecordingListener);

        recordTimer.setText("00:00");
        recordTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // The chronometer base is set in startRecording, so this is whole seconds since
                // recording began; e.g. 75 s shows "01:15", and minutes are not wrapped into
                // hours, so 3725 s shows "62:05".
                long elapsedTime = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
                String elapsedTimeString = String.format(Locale.US, "%02d:%02d", (elapsedTime / 60), (elapsedTime % 60));
                recordTimer.setText(elapsedTimeString);
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.debug(logTag, "onAttachedToWindow");

        Context context = getContext();
        TelephonyManager telephony = null;
        if (context != null) {
            try {
                telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Exception e) {
                Log.error(logTag, "Error on getting TelephonyManager");
            }
        }

        // If the service can't be obtained, the error is logged and the panel works without call
        // monitoring.
        if (telephony != null) {
            telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.debug(logTag, "onDetachedFromWindow");

        Context context = getContext();
        TelephonyManager telephony = null;
        if (context != null) {
            try {
                telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Exception e) {
                Log.error(logTag, "Error on getting TelephonyManager");
            }
        }

        if (telephony != null) {
            // Unregistering with LISTEN_NONE stops ring events from cancelling recordings once the
            // panel leaves the window.
            telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Only updates the UI and wake lock; tryStartRecording has already started the recorder before
     * calling this.
     */
    public void startRecording() {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // A full wake lock keeps the screen on while recording.
            wakeLock = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, AudioRecordPanel.class.getSimpleName());
        }
        wakeLock.acquire();
        recordButton.setImageResource(R.drawable.audio_record_on);
        recordTimer.setBase(SystemClock.elapsedRealtime());
        recordTimer.start();
        recordingToken.setImageDrawable(recordingAnimation);
        recordingAnimation.start();
    }

    public void resetRecordingUi() {
        recordButton.setImageResource(R.drawable.audio_record_off);
        recordTimer.stop();
        recordTimer.setText("00:00");
        if (statusTextRes != R.string.AUDIO_RECORD) {
            statusTextRes = R.string.AUDIO_RECORD;
            recordStatus.setText(statusTextRes);
        }
        recordingAnimation.stop();
        recordingToken.setImageResource(R.drawable.ico_record_inactive);
        // The null check lets a reset run without a prior startRecording, without releasing a lock
        // that was never taken.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public void setRecordButtonListener(RecordButtonListener listener) {
        recordButtonListener = listener;
    }

    public boolean isRecording() {
        return audioRecorder.isRecording();
    }

    private boolean tryStartRecording() {
        // Recording is refused while CallHelper reports either kind of call active.
        if (CallHelper.isPhoneCallActive(getContext()) || CallHelper.isCallInProgress()) {
            Toast.makeText(getContext(), R.string.CALL_ACTIVE_RESTRICTION, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Stops the shared player so its playback doesn't run during the recording.
        if (AudioPlayer.getDefaultInstance().isPlaying()) {
            AudioPlayer.getDefaultInstance().stop();
            Log.debug(logTag, "Is playing another audio, will stop it");
        }

        // Returns true only on SUCCESS; a missing SD card and every other result show a toast and
        // return false, so the touch handler skips the send hint.
        switch (audioRecorder.start()) {
            case SUCCESS:
                startRecording();
                if (recordButtonListener != null) {
                    recordButtonListener.onRecordingStarted();
                }
                return true;
            case E_NOSDCARD:
                Toast.makeText(getContext(), R.string.account_not_find_sdcard, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(getContext(), R.string.AUDIO_RECORDER_FAILED, Toast.LENGTH_LONG).show();
        }

        return false;
    }

    private boolean stopRecordingOnRelease() {
        if (audioRecorder.isRecording()) {
            // stop may return null; finishRecording treats that like a too-short recording.
            File cache = audioRecorder.stop();
            Log.debug("onReleaseButton: " + ((cache == null) ? "null" : cache.getAbsolutePath()));

            finishRecording(cache);
            return true;
        }
        return false;
    }

    private void finishRecording(File recordedFile) {
        resetRecordingUi();
        if (recordButtonListener != null) {
            // A recording counts only with a non-empty file and a getRecordDuration of at least
            // 1000; e.g. a duration of 600 deletes the file and shows the too-short toast. With no
            // listener set, the file is neither delivered nor deleted.
            if ((recordedFile != null) && (recordedFile.length() > 0) && (audioRecorder.getRecordDuration() >= 1000)) {
                recordButtonListener.onRecordingFinished(recordedFile);
            } else {
                FileUtil.deleteFile(recordedFile);
                Toast.makeText(getContext(), R.string.AUDIO_TOO_SHORT, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void cancelRecordingOutside() {
        // Does nothing unless recording, so repeated cancels from touch release, the visibility
        // check and ringing have no further effect.
        if (audioRecorder.isRecording()) {
            // The recorder is stopped and its output file deleted before the UI is reset.
            boolean canBeDeleted = FileUtil.deleteFile(audioRecorder.stop());
            Log.debug("onReleaseButtonOutSide: temp file " + (canBeDeleted ? "deleted" : "cannot be deleted"));
            resetRecordingUi();
            if (recordButtonListener != null) {
                recordButtonListener.onRecordingCancelled();
            }
        }
    }

    /**
     * Called by the phone-state listener when a call rings; it discards the recording exactly like
     * a release off the button.
     */
    public void cancelOnCall() {
        cancelRecordingOutside();
    }

    /**
     * One recorder per panel, shared by the touch handler, isRecording and the stop and cancel
     * paths.
     */
    private final AudioRecorderAcc audioRecorder = new AudioRecorderAcc();

    private final AudioRecorderVoiceLevelListener voiceLevelListener = new AudioRecorderVoiceLevelListener() {
        @Override
        public void onVoiceLevel(double voiceLevel) {
            // Positive levels resize the visualizer circle; zero or below calls reset, which
            // clears the drawn bitmap and passes level 0 to setLevel.
            if (voiceLevel > 0.0d) {
                visualizerView.setLevel(voiceLevel);
            } else {
                visualizerView.reset();
            }
        }
    };

    private final AudioRecorder.OnStopRecordingListener stopRecordingListener = new AudioRecorder.OnStopRecordingListener() {
        @Override
        public void onRecordingStopped(File recordFile) {
            // A stop that comes from the recorder itself takes the same validation and reset path
            // as a release on the button.
            finishRecording(recordFile);
        }
    };
}
