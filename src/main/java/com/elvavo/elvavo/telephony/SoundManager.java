/*
 * Plays call tones: DTMF key tones, a looping ringback while calling and a one-shot connected
 * sound. It also manages audio focus, speakerphone and mute state for calls. One lazily created
 * instance loads the sounds into two SoundPools and owns a background HandlerThread. The public
 * play and stop methods only post enum ordinals to that thread, so playback runs in request order
 * and off the caller's thread. The handler keeps a flag for the ringback so that repeated play or
 * stop requests are ignored.
 */
package com.elvavo.elvavo.telephony;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.elvavo.Log;
import com.elvavo.elvavo.core.R;
import com.elvavo.elvavo.main.ApplicationClass;

public class SoundManager implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Message codes for the handler. Each value's ordinal is sent as Message.what and mapped back
     * with values(), so both sides agree as long as only ordinals are used.
     */
    private enum DoWhat {
        PLAY_DTMF, STOP_DTMF, PLAY_CALLING, STOP_CALLING, PLAY_SECOND_CALL, STOP_SECOND_CALL, PLAY_CONNECTED, PLAY_HOLDING_TONE, STOP_HOLDING_TONE,
    }

    private static SoundManager mSoundManager;
    private MBackgroundHandler mBackgroundHandler;
    private AudioManager mAudioManager;
    private SoundPool mDTMFSoundPool, mVoiceCallSoundPool;
    private int mSrcDtmfSoundID, mCallingToneSoundID, mConnectedSoundID;
    /**
     * Stream IDs returned by SoundPool.play, kept so that a later stop can target the exact
     * playing stream.
     */
    private int callingTonePlayID, connectedPlayID, secondCallPlayID, dtmfPlayID;

    /**
     * private constructor for singleton pattern, which is only instantiated by
     * getInstance method.
     *
     */
    private SoundManager() {
        Context context = ApplicationClass.getInstance().getApplicationContext();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Up to three DTMF streams can sound at once. The voice-call pool allows only one stream,
        // so the ringback and the connected sound share a single slot.
        mDTMFSoundPool = new SoundPool(3, AudioManager.STREAM_DTMF, 0);
        mSrcDtmfSoundID = mDTMFSoundPool
                .load(context, R.raw.dtmf_1024, 1);

        mVoiceCallSoundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
        mCallingToneSoundID = mVoiceCallSoundPool.load(context,
                R.raw.bell_ringback, 1);
        mConnectedSoundID = mVoiceCallSoundPool
                .load(context, R.raw.connected, 1);

        // The handler thread serialises all playback requests, so a stop posted after a play is
        // handled after it.
        HandlerThread backgroundHandler = new HandlerThread("SoundManager");
        backgroundHandler.start();
        mBackgroundHandler = new MBackgroundHandler(
                backgroundHandler.getLooper());
    }

    private AudioManager getAudioManager() {
        Log.d("CallManager-SoundManager", "" + mAudioManager);
        return mAudioManager;
    }

    /**
     * Creates the instance on the first call. The constructor needs ApplicationClass running for
     * its context and sound resources.
     */
    public static SoundManager getInstance() {
        if (mSoundManager == null) {
            mSoundManager = new SoundManager();
        }

        return mSoundManager;
    }

    /***********************************************************************************************
     *
     * private method call by handler
     *
     **********************************************************************************************/
    private void stopCallingTonePrivate() {
        mBackgroundHandler.sendEmptyMessage(DoWhat.STOP_CALLING.ordinal());
    }

    private void playCallingTonePrivate() {
        mBackgroundHandler.sendEmptyMessage(DoWhat.PLAY_CALLING.ordinal());
    }

    private void playDtmfPrivate() {
        mBackgroundHandler.sendEmptyMessage(DoWhat.PLAY_DTMF.ordinal());
    }

    private void playConnectedPrivate() {
        mBackgroundHandler.sendEmptyMessage(DoWhat.PLAY_CONNECTED.ordinal());
    }

    /**
     * When gain is true, requests full focus on the voice-call stream; otherwise it abandons focus
     * with the same listener. A refused request is only logged and nothing else changes.
     */
    protected void gainAudioPriorityForCall(boolean gain) {
        Log.d("CallManager-SoundManager", "gainAudioPriorityForCall " + gain);
        // exclusively gain audio focus for Call
        AudioManager audioManager = (AudioManager) ApplicationClass.getInstance()
                .getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (gain) {
            final int result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.e("CallManager-SoundManager", "failed to gain Audio Focus for Call !!!");
            }
        } else {
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Restores the default call audio state: speakerphone off and microphone unmuted.
     */
    protected void resetAudioState() {
        Log.d("CallManager-SoundManager",
                "resetAudioState. setSpeakerphoneOn(false) setMicrophoneMute(false)");
        AudioManager am = getAudioManager();
        if (am != null) {
            am.setSpeakerphoneOn(false);
            am.setMicrophoneMute(false);
        }
    }

    /***********************************************************************************************
     *
     * public method for sound manager
     *
     **********************************************************************************************/

    public void playDtmf() {
        // Goes through the static instance, which exists because an instance can only be obtained
        // from getInstance.
        Log.d("CallManager-SoundManager", "playDTMF");
        mSoundManager.playDtmfPrivate();
    }

    public void playConnected() {
        Log.d("CallManager-SoundManager", "playConnected");
        mSoundManager.playConnectedPrivate();
    }

    public void playCallingTone() {
        Log.d("CallManager-SoundManager", "playCallingTone");
        mSoundManager.playCallingTonePrivate();
    }

    public void stopCallingTone() {
        Log.d("CallManager-SoundManager", "stopCallingTone");
        mSoundManager.stopCallingTonePrivate();
    }

    /**
     * Inner class for SoundPool
     *
     */
    private class MBackgroundHandler extends Handler {
        private boolean mCallingTonePlaying = false;

        public MBackgroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Converts the message code back to DoWhat by ordinal. A code outside the enum's range
            // would throw here.
            DoWhat what = DoWhat.values()[msg.what];
            switch (what) {
                case PLAY_DTMF:
                    int dymsvolume = mAudioManager
                            .getStreamVolume(AudioManager.STREAM_DTMF);
                    // Both channels use the DTMF stream's current volume index, with priority 0,
                    // no loop and normal rate.
                    dtmfPlayID = mDTMFSoundPool.play(mSrcDtmfSoundID, dymsvolume,
                            dymsvolume, 0, 0, 1.0f);
                    break;
                case PLAY_CALLING:
                    Log.d("CallManager-SoundManager", "Handler -> PLAY_CALLING");
                    // Guards against a second looping ringback. While the flag is set, further
                    // play requests are dropped, so the single stream is not restarted.
                    if (mCallingTonePlaying) {
                        Log.d("CallManager-SoundManager",
                                "Handler -> PLAY_CALLING. Ignored. Already playing");
                        break;
                    }
                    mCallingTonePlaying = true;
                    int callingvolume = mAudioManager
                            .getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    // Loop -1 repeats the ringback until STOP_CALLING stops this stream ID.
                    callingTonePlayID = mVoiceCallSoundPool.play(
                            mCallingToneSoundID, callingvolume, callingvolume, 0,
                            -1, 1.0f);

                    break;
                case STOP_CALLING:
                    Log.d("CallManager-SoundManager", "Handler -> STOP_CALLING");
                    // Also drops any PLAY_CALLING still queued behind this stop, so a late play
                    // request cannot restart the tone.
                    mBackgroundHandler.removeMessages(DoWhat.PLAY_CALLING.ordinal());
                    if (mCallingTonePlaying) {
                        mCallingTonePlaying = false;
                        mVoiceCallSoundPool.stop(callingTonePlayID);
                    } else {
                        Log.d("CallManager-SoundManager", "Handler -> PLAY_CALLING. Ignored. Not yet playing");
                    }
                    break;
                case PLAY_SECOND_CALL:
                    Log.d("CallManager-SoundManager", "Handler -> PLAY_SECOND_CALL");

                    break;
                case STOP_SECOND_CALL:
                    Log.d("CallManager-SoundManager", "Handler -> STOP_SECOND_CALL");

                    try {
                        // Waits half a second on the handler thread before stopping, which also
                        // delays every later queued message by that long.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }
                    mVoiceCallSoundPool.stop(secondCallPlayID);
                    mBackgroundHandler.removeMessages(DoWhat.PLAY_SECOND_CALL
                            .ordinal());
                    break;
                case PLAY_CONNECTED:
                    Log.d("CallManager-SoundManager", "Handler -> PLAY_CONNECTED");

                    // Plays once (loop 0) at priority 1, above the ringback's priority 0 in the
                    // same one-stream pool.
                    connectedPlayID = mVoiceCallSoundPool.play(
                            mConnectedSoundID, 5f, 5f, 1, 0, 1.0f);

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are only logged. Losing focus does not stop or change any playback.
        Log.d("CallManager-SoundManager", "onAudioFocusChange " + focusChange);
    }
}
