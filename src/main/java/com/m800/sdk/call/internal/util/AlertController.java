/*
 * Rings and vibrates for an incoming alert, and adjusts both whenever the ringer mode, headset or
 * Bluetooth state changes. startAlert stores the option, starts vibration, registers a receiver
 * for those broadcasts and starts a looping ringtone once audio focus is granted. Each broadcast
 * re-runs the audibility checks: playRepeatAudio rebuilds the player, and onRingerModeChanged also
 * starts or stops vibration. stopAlert clears the option, stops both outputs and unregisters the
 * receiver. The option field being non-null is the single marker that an alert is running.
 */
package com.m800.sdk.call.internal.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.m800.msme.api.Log;

import java.io.File;
import java.io.IOException;

public class AlertController {
    private static final String TAG = "AlertController";
    /**
     * With repeat index 0, the pattern waits 1000 ms, vibrates for 1000 ms, then repeats from the
     * start.
     */
    private static final long[] vibratePattern = {1000, 1000};
    private Context context;
    private AudioManager audioManager;
    private Vibrator vibrator;

    private MediaPlayer player;
    private AlertOption option;
    private FocusListener focusListener;
    private boolean vibrating;
    private BroadcastReceiver ringerReceiver;
    private Handler handler; //Used to start Vibrator on Main Thread
    private PlaybackListener playbackListener;

    public AlertController(Context context) {
        focusListener = new FocusListener();
        playbackListener = new PlaybackListener();
        vibrating = false;
        handler = new Handler(Looper.getMainLooper());
        // Keeps the application context, so the receiver registration and system services do not
        // hold an Activity.
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        ringerReceiver = new RingerReceiver();
    }

    /**
     * Only logs focus changes. Losing focus does not stop the ringing.
     */
    private class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.debug(TAG, "onAudioFocusChange. New focus-> " + focusChange);
        }
    }

    public static class AlertOption {
        private File ringtone;
        private boolean vibrateEnabled;

        public AlertOption(File ringtone, boolean vibrateEnabled) {
            this.ringtone = ringtone;
            this.vibrateEnabled = vibrateEnabled;
        }
    }

    public boolean isAlerting() {
        return option != null;
    }

    /**
     * A null option, or a second call while an alert is running, is logged and ignored. The option
     * is stored before startVibration and playRepeatAudio because both read it. The receiver is
     * registered once per alert and paired with the unregister in stopAlert.
     */
    public void startAlert(AlertOption option) {
        Log.debug(TAG, "startAlert");

        if (option == null) {
            Log.debug(TAG, "option cannot be null");
            return;
        }

        if (isAlerting()) {
            Log.debug(TAG, "alerting already, stop previous alert first.");
            return;
        }

        this.option = option;
        startVibration();

        IntentFilter intentFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);

        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

        context.registerReceiver(ringerReceiver, intentFilter);

        playRepeatAudio();
    }

    private void startVibration() {
        // Vibrates when enabled and the ringer is not silent, so vibrate mode counts as audible.
        // The flag is set right away, and the posted runnable checks it again, so a stop that
        // lands before the main thread runs the runnable cancels the pending start.
        if (option.vibrateEnabled && isRingerAudible()) {
            if (!vibrating) {
                Log.debug(TAG, "start vibration");
                vibrating = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (vibrating) {
                            vibrator.vibrate(vibratePattern, 0);
                        }
                    }
                });
            }
        }
    }

    private void stopVibration() {
        if (vibrating) {
            vibrating = false;
            vibrator.cancel();
        }
    }

    /**
     * True for both normal and vibrate ringer modes.
     */
    private boolean isRingerAudible() {
        int ringerMode = audioManager.getRingerMode();
        return ringerMode != AudioManager.RINGER_MODE_SILENT;
    }

    /**
     * Sound plays only in normal mode, or in any mode while a headset or Bluetooth output is
     * routed. Example: vibrate mode with a wired headset plugged in returns true.
     */
    private boolean isRepeatAudible() {
        int ringerMode = audioManager.getRingerMode();
        return ringerMode == AudioManager.RINGER_MODE_NORMAL ||
                isExternalAudioRouted();
    }

    /**
     * Runs on start and on every route or mode change. Any previous player is released first, so
     * each call rebuilds playback from the current conditions.
     */
    private void playRepeatAudio() {
        Log.debug(TAG, "playRepeatAudio");
        if (option == null) {
            return;
        }

        if (player != null) {
            player.release();
        }

        File ringtone = option.ringtone;

        if (ringtone != null &&
                ringtone.exists() &&
                isRepeatAudible()) {
            Log.debug(TAG, "Set repeat media player");

            player = createPlayer(ringtone);
            // If the player cannot be created, the alert keeps running with vibration only.
            if (player == null) {
                return;
            }
            player.setLooping(true);
            player.setOnCompletionListener(playbackListener);
            player.setOnErrorListener(playbackListener);

            if(!player.isPlaying()){
                player.start();
            }

            // Focus is requested on the voice-call stream while A2DP is on, and on the ring stream
            // otherwise.
            int focusType = AudioManager.STREAM_VOICE_CALL;
            if (!audioManager.isBluetoothA2dpOn())
            {
                focusType = AudioManager.STREAM_RING;
            }

            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                result = audioManager.requestAudioFocus(focusListener, focusType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
            } else {
                result = audioManager.requestAudioFocus(focusListener, focusType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }

            // Any result other than AUDIOFOCUS_REQUEST_GRANTED ends the whole alert, vibration
            // included.
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.error(TAG, "AUDIO focus not granted!");
                stopAlert();
            } else {
                startPlayback(player);
            }
        }
    }


    /**
     * Prepares synchronously on the voice-call stream. IO, argument and security failures are
     * logged, and the method returns null.
     */
    private static MediaPlayer createPlayer(File ringtone) {

        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mediaPlayer.setDataSource(ringtone.toString());
            mediaPlayer.prepare();
            return mediaPlayer;
        } catch (IOException ex) {
            Log.debug(TAG, "create failed:", ex);
        } catch (IllegalArgumentException ex) {
            Log.debug(TAG, "create failed:", ex);
        } catch (SecurityException ex) {
            Log.debug(TAG, "create failed:", ex);
        }


        return null;
    }

    /**
     * Turns on the speakerphone unless a headset or Bluetooth output is routed, so the voice-call
     * stream is heard aloud instead of through the earpiece.
     */
    private void startPlayback(MediaPlayer finalPlayer) {
        Log.debug(TAG, "startPlayback");
        if (!isExternalAudioRouted()) {
            audioManager.setSpeakerphoneOn(true);
        }
        finalPlayer.start();
    }


    /**
     * Either callback releases the audio but keeps the option, so the alert and its vibration
     * continue. Returning false from onError makes MediaPlayer also call onCompletion, which finds
     * the player already null.
     */
    private class PlaybackListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.debug(TAG, "MediaPlayer onCompletion");
            releaseAudio();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.debug(TAG, "MediaPlayer onError " + what + " " + extra);
            releaseAudio();
            return false;
        }
    }

    private class RingerReceiver extends BroadcastReceiver {

        @SuppressLint("InlinedApi")
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {

                // The extra is only logged. onRingerModeChanged reads the mode again from
                // AudioManager.
                int ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1);
                onRingerModeChanged(ringerMode);

            } else if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                Log.debug(TAG, "receive broadcast: ACTION_SCO_AUDIO_STATE_UPDATED");
                int scoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                onScoAudioStateChanged(scoAudioState);
            } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A plug or unplug changes the routing, so playback is rebuilt against the new
                // audibility.
                playRepeatAudio();
            }
        }
    }

    /**
     * Both connect and disconnect rebuild playback. Any other SCO state is ignored.
     */
    private void onScoAudioStateChanged(int state) {
        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_CONNECTED: {
                Log.debug(TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTED");
                playRepeatAudio();
                Log.debug(TAG, "Bluetooth device connected, start to play ring tone!");
                break;
            }
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED: {
                playRepeatAudio();
                break;
            }
        }
    }

    @SuppressLint("InlinedApi")
    private boolean isExternalAudioRouted() {
        if (audioManager.isWiredHeadsetOn()) {
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isBluetoothA2dpOn();
        }

        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        for (int i = 0; i < devices.length; i++) {
            AudioDeviceInfo device = devices[i];
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true;
            }
        }

        return false;
    }


    /**
     * Clears the option first, so the alert reads as stopped. A second call does nothing, which
     * keeps the unregister from running twice.
     */
    public void stopAlert() {
        Log.debug(TAG, "stopAlert");
        if (isAlerting()) {
            option = null;
            stopVibration();
            releaseAudio();
            context.unregisterReceiver(ringerReceiver);
        }
    }

    /**
     * Also called from the playback callbacks and on mode changes, so it leaves the option and
     * vibration alone. It turns the speakerphone off even when startPlayback did not turn it on.
     */
    private void releaseAudio() {
        Log.debug(TAG, "cleanUpAudio");
        if (player != null) {
            player.release();
            player = null;
        }
        audioManager.abandonAudioFocus(focusListener);
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * Re-evaluates vibration and sound separately. Example: switching from normal to vibrate with
     * no headset keeps vibration, because the ringer is still audible, and releases the audio,
     * because repeat audio is not.
     */
    private void onRingerModeChanged(int ringerMode) {
        Log.debug(TAG, "RINGER_MODE_CHANGED_ACTION");

        Log.debug(TAG, "Current ringer mode = " + ringerMode);

        if (isAlerting()) {
            if (!isRingerAudible()) {
                stopVibration();
            } else {
                startVibration();
            }

            if (!isRepeatAudible()) {
                releaseAudio();
            } else {
                playRepeatAudio();
            }
        }
    }
}
