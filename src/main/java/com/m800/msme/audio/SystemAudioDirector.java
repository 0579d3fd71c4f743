/*
 * Drives Android system audio for calls: it requests and abandons audio focus, switches the audio
 * mode and speaker, routes audio to a Bluetooth headset through a BluetoothAudioControl, and plays
 * ringback, connected and DTMF tones with SoundPool. initialize must run first; it creates the
 * AudioManager, the tone pools and a background HandlerThread whose ToneHandler runs every tone
 * command, so the public play and stop calls only post messages. Tones load asynchronously, and
 * the loaded and pending flags, guarded by soundPoolLock, let a play request made before loading
 * finishes be replayed from the load callback. Headset, Bluetooth and focus changes go to the
 * shared AudioSessionProvider.
 */
package com.m800.msme.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.m800.msme.api.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SystemAudioDirector extends AudioDevice implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "f";

    private boolean started;
    private Context context;
    private ToneHandler handler;
    private SoundPool soundPool;
    private SoundPool dtmfSoundPool;
    private final Object soundPoolLock = new Object();
    /**
     * Stays -1 when the dtmf_1024 resource is missing or fails to load; PLAY_DTMF only plays when
     * the id is above zero.
     */
    private int dtmfSoundId = -1;
    /**
     * Set while the looping ringback stream is active; compareAndSet on it keeps a second
     * PLAY_RING_BACK from starting another stream and lets STOP_RING_BACK stop it only once.
     */
    private AtomicBoolean ringBackPlaying = new AtomicBoolean(false);
    /**
     * The pending flags record a play request that arrived before its sound finished loading; the
     * load callback clears them and posts the play command again.
     */
    private AtomicBoolean ringBackPending = new AtomicBoolean(false);
    private AtomicBoolean connectedPending = new AtomicBoolean(false);
    /**
     * Loaded flags and sound ids are reset by releaseSoundPool, so after a call ends the next play
     * waits for the rebuilt pool to load again.
     */
    private AtomicBoolean ringBackLoaded = new AtomicBoolean(false);
    private AtomicBoolean connectedLoaded = new AtomicBoolean(false);
    private AtomicInteger ringBackSoundId = new AtomicInteger(-1);
    private AtomicInteger connectedSoundId = new AtomicInteger(-1);
    private AudioManager audioManager;
    /**
     * Set when a focus request is refused; a later AUDIOFOCUS_GAIN then enables Bluetooth audio,
     * and turning communication mode off clears it.
     */
    private boolean focusPending;
    /**
     * Mode saved when communication mode is turned on and restored when it is turned off.
     */
    private int previousAudioMode = AudioManager.MODE_NORMAL;
    private boolean communicationMode;
    private BluetoothAudioControl bluetoothAudio;
    private BroadcastReceiver scoReceiver;
    /**
     * Answers each ACTION_HEADSET_PLUG broadcast by asking the AudioManager for the current wired
     * state rather than reading the intent extras; it is registered in initialize after
     * sessionProvider is set.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sessionProvider.notifyWiredHeadsetChanged(audioManager.isWiredHeadsetOn());
        }
    };
    private AudioSessionProvider sessionProvider;

    SystemAudioDirector() {

    }

    @Override
    protected boolean isStarted() {
        return started;
    }

    /**
     * Returns 0 when resources are unavailable or no raw resource has this name, which callers
     * treat as absent.
     */
    private int getRawResourceId(String name) {
        Resources res = context.getResources();
        if (res == null)
            return 0;
        return res.getIdentifier(name, "raw", context.getPackageName());
    }

    @Override
    public void initialize(Context context) {
        // context and audioManager are set first because the resource lookups and every later call
        // depend on them.
        this.context = context;
        sessionProvider = AudioSessionProvider.getInstance();
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        
        //Initialize dtmf sound pool
        dtmfSoundPool = new SoundPool(3, AudioManager.STREAM_DTMF, 0);
        // The DTMF pool allows three streams at once and, unlike the call tone pool, is never
        // released in this class.
        int dtmfSound = getRawResourceId("dtmf_1024");
        if (dtmfSound > 0) {
            try {
                dtmfSoundId = dtmfSoundPool.load(context, dtmfSound, 1);
            } catch (Exception e) {
                Log.warn(TAG, "Cannot load dtmf_1024", e);
                dtmfSoundId = -1;
            }
        }

        //Initialize sound pool
        initializeSoundPool();

        //Initialize handler
        HandlerThread worker = new HandlerThread("MSMEAndroidAudioDirectorImpl");
        // Tone commands run on this dedicated thread, keeping SoundPool calls off the caller's
        // thread; started is set only once the handler exists.
        worker.start();
        handler = new ToneHandler(worker.getLooper());
        started = true;

        //Register broadcast receivers
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        bluetoothAudio = new BluetoothController(this.context);
        bluetoothAudio.setListener(new BluetoothAudioControl.AudioStateListener() {
            @Override
            public void onAudioStateChanged(boolean connected) {
                sessionProvider.notifyBluetoothAudioChanged(connected);
            }
        });
        bluetoothAudio.start();
        
    }

    private void initializeSoundPool() {
        // The pool is built in a local variable and published last while soundPoolLock is held, so
        // handler code that checks soundPool under the same lock does not see a pool whose sound
        // ids are still being assigned. When a pool already exists this does nothing.
        synchronized (soundPoolLock) {
            if (soundPool == null) {
                Log.debug(TAG, "initializeSoundPool");
                // Single-stream pool on the voice call stream; its loads finish asynchronously in
                // loadListener.
                SoundPool innerSoundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
                innerSoundPool.setOnLoadCompleteListener(loadListener);

                //Initialize ringback sound
                Log.debug(TAG, "load ring back tone...");
                int bellRingback = getRawResourceId("bell_ringback");
                if (bellRingback > 0) {
                    try {
                        // load returns a sample id at once, but the sound becomes playable only
                        // after the load callback marks it loaded.
                        ringBackSoundId.set(innerSoundPool.load(context, bellRingback, 1));
                    } catch (Exception e) {
                        Log.warn(TAG, "Cannot load bell_ringback", e);
                        ringBackSoundId.set(-1);
                    }
                }

                Log.debug(TAG, "load connected tone...");
                int connected = getRawResourceId("connected");
                if (connected > 0) {
                    try {
                        connectedSoundId.set(innerSoundPool.load(context, connected, 1));
                    } catch (Exception e) {
                        Log.warn(TAG, "Cannot load connected", e);
                        connectedSoundId.set(-1);
                    }
                }
                soundPool = innerSoundPool;
            }
        }
    }

    private SoundPool.OnLoadCompleteListener loadListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            // Status 0 means the sample loaded; on failure the loaded flag stays false, so later
            // play requests keep setting the pending flag.
            if (status == 0) {
                // The sample id tells which tone finished. For example, if ringback got id 1 and
                // PLAY_RING_BACK already ran before loading ended, ringBackPending is true, so the
                // completed load of id 1 clears it and posts PLAY_RING_BACK again.
                if (ringBackSoundId.get() == sampleId) {
                    Log.debug(TAG, "Ring back tone loaded: " + ringBackSoundId);
                    synchronized (soundPoolLock) {
                        ringBackLoaded.set(true);
                        if (ringBackPending.compareAndSet(true, false)) {
                            sendPlayRingBack();
                        }
                    }
                } else if (connectedSoundId.get() == sampleId) {
                    Log.debug(TAG, "Connected sound loaded: " + connectedSoundId);
                    synchronized (soundPoolLock) {
                        connectedLoaded.set(true);
                        if (connectedPending.compareAndSet(true, false)) {
                            sendPlayConnected();
                        }
                    }
                }
            }
        }
    };
    
    /**
     * Holds both this object's monitor and soundPoolLock; every flag and sound id is cleared, so a
     * later initializeSoundPool starts fresh and play requests wait for the new loads.
     */
    private synchronized void releaseSoundPool() {
        Log.debug(TAG, "releaseSoundPool");
        synchronized (soundPoolLock) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;

                //Reset flags
                ringBackPlaying.set(false);
                ringBackPending.set(false);
                connectedPending.set(false);
                ringBackLoaded.set(false);
                connectedLoaded.set(false);
                ringBackSoundId.set(-1);
                connectedSoundId.set(-1);
            }
        }
        
    }
    @Override
    public void mute() {
        // Returns early only when audioManager is null and started is false, which is the state
        // before initialize runs.
        if (audioManager == null && !isStarted()) {
            Log.error(TAG, "Mute is call but audio is not initialized");
            return;
        }
        try {
            audioManager.setMicrophoneMute(true);
        } catch (Exception e) {
            Log.debug(TAG, e.toString());
        }
    }
    
    @Override
    public void unmute() {
        if (audioManager == null && !isStarted()) {
            Log.error(TAG, "Mute is call but audio is not initialized");
            return;
        }
        try {
            audioManager.setMicrophoneMute(false);
        } catch (Exception e) {
            Log.debug(TAG, e.toString());
        }
    }

    @Override
    public boolean isMute() {
        if (audioManager == null && !isStarted()) {
            Log.error(TAG, "Mute is call but audio is not initialized");
            return false;
        }
        try {
            // Reports false if the query throws.
            return audioManager.isMicrophoneMute();
        } catch (Exception e) {
            Log.debug(TAG, e.toString());
            return false;
        }
    }

    @Override
    public void setActive(boolean active) {
        if (audioManager == null && !isStarted()) {
            Log.error(TAG, "Mute is call but audio is not initialized");
            return;
        }
        Log.debug(TAG, "gainAudioPriorityForCall " + active);
        // Changes only audio focus; the audio mode and Bluetooth routing are left to
        // setCommunicationMode.
        updateAudioFocus(active);
    }

    private void updateAudioFocus(boolean isGaining) {
        // Exclusive transient focus is requested on API 19 and later, plain transient focus on
        // older releases.
        int focusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
        if (Build.VERSION.SDK_INT >= 19)
            focusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
        if (isGaining) {
            try {
                int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, focusType);
                // A refused request is remembered so onAudioFocusChange can finish the setup when
                // focus is gained later.
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    focusPending = true;
                    Log.error(TAG, "failed to gain Audio Focus for Call !!!" + result);
                }
            } catch (Exception e) {
                Log.debug(TAG, e.toString());
            }
        } else {
            Log.error(TAG, "\tmAudioManager.abandonAudioFocus(this);");
            try {
                // The result is only logged; nothing changes when abandoning fails.
                int result = audioManager.abandonAudioFocus(this);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.info(TAG, "Abandonning focus worked.");
                } else {
                    Log.info(TAG, "Abandonning focus failed.");
                }
            } catch (Exception e) {
                Log.debug(TAG, e.toString());
            }
        }
    }

    @Override
    protected synchronized void setCommunicationMode(boolean commMode, boolean force, String callId) {

        Log.debug(TAG, "setCommunicationMode enabled=" + commMode + " force=" + force+ " callId=" + callId);
        // A repeated mode is ignored unless force is true; for example, setCommunicationMode(true,
        // false, id) called twice requests focus and switches the mode only once.
        if (this.communicationMode == commMode && !force) {
            Log.debug(TAG, "Communication mode was previously already set to " + commMode);
            return ;
        }

        // Updated before the system calls, so if one of them throws the flag still holds the
        // requested mode.
        communicationMode = commMode ;

        updateAudioFocus(commMode);

        try {
            if (commMode) {
                previousAudioMode = audioManager.getMode();
                // On this one brand and model the mode change and Bluetooth enabling are skipped,
                // but the tone pool is still prepared below.
                if (Build.BRAND.equalsIgnoreCase("samsung") && Build.MODEL.equalsIgnoreCase("GT-N7100")) {
                    Log.debug(TAG, "setCommunicationMode - ignoring for Samsung Note-2 GT-N7100");
                } else {
                    // check if the device is in the list of special cases
                    int mode = AudioManager.MODE_IN_COMMUNICATION;
                    int ringerMode = audioManager.getRingerMode();
                    // Only while the ringer is silent or vibrating do the SpecialDevice models get
                    // MODE_IN_CALL instead of MODE_IN_COMMUNICATION.
                    if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                        for (SpecialDevice specialCase : SpecialDevice.values()) {
                            if (Build.BRAND.equalsIgnoreCase(specialCase.brand) && Build.MODEL.equalsIgnoreCase(specialCase.model)) {
                                Log.info(TAG, "Set audio mode to MODE_IN_CALL");
                                mode = AudioManager.MODE_IN_CALL;
                                break;
                            }
                        }
                    }

                    audioManager.setMode(mode);

                    setBluetoothEnabled(true);
                }
                // Rebuilds the tone pool if an earlier call end released it.
                initializeSoundPool();
            } else {
                Log.debug(TAG, "setCommunicationMode off, change back to mode:" + previousAudioMode);
                // Keeps a late focus gain from turning Bluetooth back on after the call.
                focusPending = false;
                audioManager.setMode(previousAudioMode);
                // Releasing the pool also resets the ringback flags, so no tone state carries into
                // the next call.
                releaseSoundPool();
                if (scoReceiver != null) {
                    Log.debug(TAG, "Call terminated, unregister bluetooth sco state receiver");
                    // The field is cleared after unregistering so it is not unregistered twice.
                    context.unregisterReceiver(scoReceiver);
                    scoReceiver = null;
                }
                setBluetoothEnabled(false);
            }
        } catch (Exception e) {
            Log.debug(TAG, e.toString());
        }
    }

    @Override
    public void playRingback() {
        if (audioManager == null && !isStarted()) {
            Log.error(TAG, "Mute is call but audio is not initialized");
            return;
        }
        // Only posts a command; playback happens on the handler thread and may wait until the
        // ringback sound has loaded.
        sendPlayRingBack();
    }
    
    @Override
    public void playDisconnect() {
        if (audioManager == null && !isStarted()) {
            Log.error(TAG, "Mute is call but audio is not initialized");
            return;
        }
        // Posts PLAY_CONNECTED, which plays the connected tone once.
        sendPlayConnected();
    }

    @Override
    public void stop() {
        if (audioManager == null && !isStarted()) {
            Log.error(TAG, "Mute is call but audio is not initialized");
            return;
        }
        // Posts STOP_RING_BACK, which also drops any ringback play still queued or pending.
        sendStopRingBack();
    }

    @Override
    public boolean isPlaying() {
        if (audioManager == null && !isStarted()) {
            Log.error(TAG, "Mute is call but audio is not initialized");
            return false;
        }
        // Reflects the handler's state, so it can still be false right after playRingback returns.
        return ringBackPlaying.get();
    }
    
    @Override
    protected void setSpeakerphone(boolean on) {
        if (audioManager == null && !isStarted()) {
            Log.error(TAG, "Mute is call but audio is not initialized");
            return;
        }
        try {
            // Nothing changes when the speaker already matches. Otherwise, with a Bluetooth
            // headset connected, turning the speaker on disables Bluetooth audio and turning it
            // off enables it again.
            if (audioManager.isSpeakerphoneOn() != on) {
                audioManager.setSpeakerphoneOn(on);
                if (bluetoothAudio.isHeadsetConnected()) {
                    setBluetoothEnabled(!on);
                }
            }
        } catch (Exception e) {
            Log.debug(TAG, e.toString());
        }
    }

    @Override
    protected void setBluetoothEnabled(boolean enabled) {
        // A no-op before initialize creates the Bluetooth controller.
        if (bluetoothAudio != null) {
            bluetoothAudio.setAudioEnabled(enabled);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.debug(TAG, "onAudioFocusChange " + focusChange);
        // A gain after a refused request completes the deferred step by enabling Bluetooth; every
        // focus change is then passed to the delegates.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN && focusPending) {
            focusPending = false;
            setBluetoothEnabled(true);
        }

        AudioSessionProvider.getInstance().notifyAudioFocusChanged(focusChange);
    }

    private void sendStopRingBack() {
        // Commands travel as ToneCommand ordinals and are decoded with values() in handleMessage,
        // so both sides agree however the enum is ordered.
        handler.sendEmptyMessage(ToneCommand.STOP_RING_BACK.ordinal());
    }
    
    private void sendPlayRingBack() {
        handler.sendEmptyMessage(ToneCommand.PLAY_RING_BACK.ordinal());
    }

    private void sendPlayConnected() {
        handler.sendEmptyMessage(ToneCommand.PLAY_CONNECTED.ordinal());
    }
    
    private class ToneHandler extends Handler {

        /**
         * Stream id from the last ringback play; 0 means no stream is tracked.
         */
        private int streamId;
        
        public ToneHandler(Looper looper) {

            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {

            // Commands without a case, such as STOP_DTMF or the holding tone ones, fall through
            // the switch and are ignored.
            ToneCommand command = ToneCommand.values()[msg.what];
            switch (command) {
                case PLAY_DTMF: {
                    if (dtmfSoundId > 0) {
                        try {
                            int volume = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
                            // Uses the current DTMF stream volume index for both channels, playing
                            // once at normal rate.
                            dtmfSoundPool.play(dtmfSoundId, volume, volume, 0, 0, 1);
                        } catch (Exception e) {
                            Log.debug(TAG, e.toString());
                        }
                    }
                    
                    break;
                }
                case PLAY_RING_BACK: {
                    Log.debug(TAG, "Handler -> PLAY_RING_BACK");
                    // Rebuilds the pool in case a call end released it; if the sound has not
                    // loaded yet, ringBackPending is set and the load callback posts this command
                    // again.
                    initializeSoundPool();
                    synchronized (soundPoolLock) {
                        if (soundPool != null && ringBackLoaded.get()) {
                            if (ringBackPlaying.compareAndSet(false, true)) {
                                try {
                                    int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                                    // Loop -1 repeats the tone until STOP_RING_BACK stops this
                                    // stream.
                                    streamId = soundPool.play(ringBackSoundId.get(), volume, volume, 0, -1, 1);
                                    Log.debug(TAG, "Handler -> Playing ring back tone, id = " + streamId);
                                } catch (Exception e) {
                                    Log.debug(TAG, e.toString());
                                }
                            } else {
                                Log.warn(TAG, "Handler -> Already playing ring back tone, id = " + streamId);
                            }
                        } else {
                            Log.warn(TAG, "handleMessage(): voice sound pool is null");
                            ringBackPending.set(true);
                        }
                    }
                    break;
                }
                case STOP_RING_BACK: {
                    Log.debug(TAG, "Handler -> STOP_RING_BACK");
                    ringBackPending.set(false);
                    // Removing queued plays and clearing the pending flag keeps a stop from being
                    // overtaken by an earlier play request or by the load callback.
                    removeMessages(ToneCommand.PLAY_RING_BACK.ordinal());
                    // Nothing is stopped unless ringback is marked playing, for instance after
                    // releaseSoundPool has already cleared the flag.
                    if (ringBackPlaying.compareAndSet(true, false)) {
                        synchronized (soundPoolLock) {
                            if (soundPool != null && streamId != 0) {
                                soundPool.stop(streamId);
                                Log.debug(TAG, "Handler -> Stopped ring back tone, id = " + streamId);
                                streamId = 0;
                            }
                        }
                    } else {
                        Log.warn(TAG, "Handler -> STOP_RING_BACK. Ignored. Not yet playing");
                    }
                    break;
                }
                case PLAY_CONNECTED: {
                    Log.debug(TAG, "Handler -> PLAY_CONNECTED");
                    initializeSoundPool();

                    synchronized (soundPoolLock) {
                        if (soundPool != null && connectedLoaded.get()) {
                            // Plays once with priority 1; when the sound is not yet loaded,
                            // connectedPending makes the load callback post this command again.
                            soundPool.play(connectedSoundId.get(), 5, 5, 1, 0, 1);
                        } else {
                            connectedPending.set(true);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean isBluetoothHeadsetConnected() {
        // Relies on the controller created in initialize.
        return bluetoothAudio.isHeadsetConnected();
    }

    @Override
    public boolean isWiredHeadsetConnected() {
        return audioManager.isWiredHeadsetOn();
    }

    private enum ToneCommand {
        PLAY_DTMF,
        STOP_DTMF,
        PLAY_RING_BACK,
        STOP_RING_BACK,
        PLAY_SECOND_CALL,
        STOP_SECOND_CALL,
        PLAY_CONNECTED,
        PLAY_HOLDING_TONE,
        STOP_HOLDING_TONE
    }

    /**
     * Models that get MODE_IN_CALL while silent or vibrating; brand and model are compared with
     * Build case-insensitively.
     */
    private enum SpecialDevice {
        Coolpad_8297_T01("Coolpad", "Coolpad 8297-T01"),
        HUAWEI_H60_L01("Huawei", "H60-L01");

        SpecialDevice(String aBrand, String aModel) {
            brand = aBrand;
            model = aModel;
        }

        private final String brand;
        private final String model;
    }
}
