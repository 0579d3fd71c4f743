/*
 * Routes call audio to a Bluetooth headset over SCO. start() checks SCO support, then requests the
 * headset profile proxy, which profileListener stores in headset, and registers stateReceiver for
 * headset connection, headset audio and SCO broadcasts. A headset connect schedules startAudio 500
 * ms later on the main looper, and a disconnect stops SCO. SCO broadcasts set the AudioManager SCO
 * routing flag and tell the listener on connect or disconnect. setAudioEnabled does nothing and
 * isHeadsetConnected returns false until start has set the started flag.
 */
package com.m800.msme.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.m800.msme.api.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothController implements BluetoothAudioControl {
    /**
     * Shared by the receiver registration in start and by the sticky-broadcast query in
     * queryScoState.
     */
    private static final IntentFilter HEADSET_FILTER;

    static {
        HEADSET_FILTER = new IntentFilter();
        HEADSET_FILTER.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        HEADSET_FILTER.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        HEADSET_FILTER.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    }

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler handler;

    private BluetoothHeadset headset;
    private AudioManager audioManager;
    /**
     * Set only by start through compareAndSet, so the proxy request and receiver registration run
     * at most once; this class never resets it.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    private AudioStateListener listener;

    public BluetoothController(Context context) {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Main-looper handler used only to delay startAudio after a headset connects.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
        // Before start has run, or when start returned early because SCO is unsupported, the
        // request is dropped.
        if (!started.get())
            return;
        Log.debug("BluetoothController", "setBluetoothAudioEnabled: " + enabled);
        if (enabled) {
            startAudio();
        } else {
            stopAudio();
        }
    }

    @Override
    public void start() {
        // Checked before the flag is set, so on a device without off-call SCO the controller stays
        // unstarted for good.
        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            Log.warn("BluetoothController", "BT SCO audio is not supported");
            return;
        }
        if (started.compareAndSet(false, true)) {
            Log.debug("BluetoothController", "Connecting to BT headset service...");
           // The proxy arrives later through profileListener, so headset stays null, and
           // isHeadsetConnected returns false, until the service connects.
           adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
            context.registerReceiver(stateReceiver, HEADSET_FILTER);
        }
    }

    @Override
    public boolean isHeadsetConnected() {
        // Needs the started flag, a proxy from profileListener, and at least one connected device;
        // one failing condition gives false.
        boolean connected = started.get() && headset != null && headset.getConnectedDevices().size() > 0;
        Log.debug("BluetoothController", "BT headset connected: " + connected);
        return connected;
    }

    @Override
    public void setListener(AudioStateListener listener) {
        this.listener = listener;
    }

    private void notifyListener(boolean enabled) {
        if (listener != null) {
            listener.onAudioStateChanged(enabled);
        }
    }

    private void handleScoAudioState(int state) {
        Log.debug("BluetoothController", "[BLUETOOTH_EVENT] SCO audio state updated: " + BluetoothIntents.scoStateToString(state));
        // Routing is on only for CONNECTED and off for every other state, including CONNECTING and
        // ERROR; only CONNECTED and DISCONNECTED reach the listener.
        audioManager.setBluetoothScoOn(state == AudioManager.SCO_AUDIO_STATE_CONNECTED);
        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                notifyListener(false);
                break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                notifyListener(true);
                break;
        }
    }

    private void handleHeadsetConnectionState(int state) {
        Log.debug("BluetoothController", "[BLUETOOTH_EVENT] BT headset connect state updated: " + BluetoothIntents.connectionStateToString(state));
        switch (state) {
            case BluetoothHeadset.STATE_DISCONNECTED:
                // Stops SCO at once, with no check of started or the current audio mode.
                stopAudio();
                break;
            case BluetoothHeadset.STATE_CONNECTED:
                // startAudio checks the headset and the audio mode again when the delayed task
                // runs, so it does nothing if either no longer holds by then.
                scheduleAudioStart();
                break;
        }
    }

    private void scheduleAudioStart() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAudio();
            }
        }, 500);
    }

    private void logA2dpState(int state) {
        Log.debug("BluetoothController", "[BLUETOOTH_EVENT] BT headset A2DP audio state changed: " + BluetoothIntents.a2dpStateToString(state));
    }

    private void queryScoState() {
        // A null receiver returns the current sticky broadcast that matches the filter, if any,
        // without registering anything.
        final Intent scoState = context.registerReceiver(null, HEADSET_FILTER);
        if (scoState != null) {
            final int state = BluetoothIntents.getScoAudioState(scoState);
            // Only an already CONNECTED SCO state is replayed, so the routing flag and the
            // listener catch up when SCO was up before this call.
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                handleScoAudioState(state);
            }
        }
    }

    private void startAudio() {
        // Both must hold: a connected headset and a mode of IN_CALL or IN_COMMUNICATION; otherwise
        // nothing is started.
        if (isHeadsetConnected() && isAudioModeInCall()) {
            Log.debug("BluetoothController", "Starting BT audio...");
            queryScoState();
            audioManager.setMode(audioManager.getMode());
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
    }

    private boolean isAudioModeInCall() {
        final int audioMode = audioManager.getMode();
        Log.debug("BluetoothController", "Audio mode: " + BluetoothIntents.audioModeToString(audioMode));
        // For example, NORMAL or RINGTONE gives false and makes startAudio a no-op.
        return (audioMode == AudioManager.MODE_IN_CALL || audioMode == AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * Called from setAudioEnabled(false) and from a headset disconnect; it does not check whether
     * SCO was running.
     */
    private void stopAudio() {
        Log.debug("BluetoothController", "Stopping BT audio...");
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }

    /**
     * Handles only the HEADSET profile, setting or clearing the headset field that
     * isHeadsetConnected reads.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                Log.debug("BluetoothController", "[BLUETOOTH_EVENT] BT headset service connected");
                headset = (BluetoothHeadset) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                Log.debug("BluetoothController", "[BLUETOOTH_EVENT] BT headset service disconnected");
                headset = null;
            }
        }
    };

    /**
     * Dispatches on the broadcast action, so each BluetoothIntents getter receives an intent with
     * the action it requires and does not throw.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                    handleHeadsetConnectionState(BluetoothIntents.getHeadsetConnectionState(intent));
                    break;
                case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED:
                    // Headset audio state changes are only logged and change no routing.
                    logA2dpState(BluetoothIntents.getHeadsetAudioState(intent));
                    break;
                case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
                    handleScoAudioState(BluetoothIntents.getScoAudioState(intent));
                    break;
            }
        }
    };
}
