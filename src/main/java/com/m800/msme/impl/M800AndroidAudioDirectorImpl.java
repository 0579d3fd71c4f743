/*
 * Plays the call tones (ringback, connected and dialpad sounds), switches the device into and out
 * of communication mode, and chooses between speaker, earpiece and Bluetooth headset output for an
 * active call. Public entry points post DoWhat codes to a background handler thread, which starts
 * or stops SoundPool playback on that thread. Playback requests that arrive while a sound is still
 * loading are held as pending flags and replayed by the load-complete listener.
 * initialized(Context) must run first, because it creates the audio manager, the sound pools, the
 * handler thread and the Bluetooth headset proxy that the other methods use.
 * setCommunicationMode(true) then sets the call id and audio mode that ringback playback and
 * Bluetooth routing depend on.
 */
package com.m800.msme.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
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

import com.google.common.base.Strings;
import com.m800.msme.api.Log;
import com.m800.msme.api.M800AudioRoutes;
import com.m800.msme.jni.MSMEAndroidAudioDirector;

import java.util.List;

/**
 * Single process-wide audio director reached through getInstance(); it also registers itself as
 * the audio focus listener when requesting focus.
 */
public class M800AndroidAudioDirectorImpl extends MSMEAndroidAudioDirector
    implements AudioManager.OnAudioFocusChangeListener
{
    private final static String DEBUG_TAG = M800AndroidAudioDirectorImpl.class
            .getSimpleName();

    /**
     * Id of the call now in communication mode, set by setCommunicationMode(true).
     */
    private static String CURRENT_CALLING_TONE_CALLID = null;
    /**
     * Id of the call whose ringback was last started or stopped. When it equals the current id, a
     * repeated PLAY_CALLING plays nothing.
     */
    private static String LAST_CALLING_TONE_CALLID = null;

    private Context mContext;
    private AudioManager mAudioManager;
    private MBackgroundHandler mBackgroundHandler;

    /**
     * The voice pool holds the ringback and connected sounds on the voice-call stream and is
     * rebuilt for each call. The DTMF pool holds the dialpad sound and lasts from one
     * initialized() call to the next.
     */
    private SoundPool mVoiceCallSoundPool = null, mDTMFSoundPool = null;
    /**
     * Sample ids returned by SoundPool.load; the load listener compares loaded sample ids against
     * them.
     */
    private int mCallingToneSoundID, mConnectedSoundID;
    /**
     * Stream id returned by the looping ringback play(), kept so that STOP_CALLING can stop that
     * exact stream.
     */
    private int mCallingTonePlayID;

    // bell sound on dialpad
    private int mSrcDtmfSoundID;

    /**
     * Set only at the end of initialized(), after the handler thread exists.
     */
    private boolean mIsReady = false;
    /**
     * Set when a focus request is not granted. onAudioFocusChange clears it on a later
     * AUDIOFOCUS_GAIN and reapplies the Bluetooth route.
     */
    private boolean mIsPendingToRequestFocus = false;

    /**
     * Audio mode seen when a call started; it is restored when communication mode is turned off.
     */
    private int mAudioModeCache = AudioManager.MODE_NORMAL;
    /**
     * True from the moment initializeSoundPool starts a load until the listener reports that
     * sample loaded. While true, play requests become pending instead of playing.
     */
    private boolean mIsLoadingCallingTone = false;
    private boolean mIsLoadingConnectedTone = false;

    /**
     * Play requests deferred because the pool was missing or still loading; the load listener
     * re-posts them once the matching sample is ready.
     */
    private boolean mIsPendingToPlayCallingTone = false;
    private boolean mIsPendingToPlayConnectedTone = false;

    // Keep a cache of what was applied before, thus only apply if needed
    private boolean mLastIsCommunicationModeOn = false;

    /**
     * Mirrors the last isInCall passed to setCommunicationMode, even when that call returns early.
     * setBluetooth starts SCO only while it is true.
     */
    private boolean isCalling;

    /**
     * Message codes for the background handler: a constant's ordinal is sent as Message.what and
     * decoded with values()[what], so reordering the constants changes nothing as long as sender
     * and handler share this enum.
     */
    private enum DoWhat {
        PLAY_DTMF,
        STOP_DTMF,
        PLAY_CALLING,
        STOP_CALLING,
        PLAY_SECOND_CALL,
        STOP_SECOND_CALL,
        PLAY_CONNECTED,
        PLAY_HOLDING_TONE,
        STOP_HOLDING_TONE
    };

    /**
     * Registered lazily by setBluetooth on the first SCO start of a call, and unregistered and
     * nulled when communication mode is turned off.
     */
    private BroadcastReceiver mScoStateReceiver;
    /**
     * Lazily created singleton; the tone methods route through this reference rather than this.
     */
    private static M800AndroidAudioDirectorImpl sSoundManager = null;
    /**
     * Headset connection state shared by the profile listener and defineBluetoothConnection.
     * getRoute reports BLUETOOTH whenever it is true.
     */
    private static boolean sIsBluetoothConnected = false;
    private static BluetoothAdapter sBluetoothAdapter;
    private static BluetoothHeadset sBluetoothHeadset;

    private M800AndroidAudioDirectorImpl()
    {
        super();
    }

    /**
     * Creates the instance on first use without locking, so the first call is expected to happen
     * on a single thread.
     */
    public static M800AndroidAudioDirectorImpl getInstance()
    {
        if (sSoundManager == null)
        {
            sSoundManager = new M800AndroidAudioDirectorImpl();
        }
        return sSoundManager;
    }

    /**
     * The tone helpers only enqueue a message, so the SoundPool calls themselves run on the
     * handler thread in the order they were posted.
     */
    private void stopCallingTonePrivate()
    {
        mBackgroundHandler.sendEmptyMessage(DoWhat.STOP_CALLING.ordinal());
    }

    private void playCallingTonePrivate()
    {
        mBackgroundHandler.sendEmptyMessage(DoWhat.PLAY_CALLING.ordinal());
    }

    private void playConnectedPrivate()
    {
        mBackgroundHandler.sendEmptyMessage(DoWhat.PLAY_CONNECTED.ordinal());
    }

    /**
     * Reports whether initialized() has completed, which is also when the background handler
     * becomes available.
     */
    public boolean hasInitialized()
    {
        return mIsReady;
    }

    /**
     * Runs tone tasks on the HandlerThread created in initialized(). The tone-playing flag is only
     * touched on that thread.
     */
    private class MBackgroundHandler extends Handler
    {
        /**
         * Set when a ringback play is scheduled and cleared by STOP_CALLING. It stops a second
         * PLAY_CALLING from starting an overlapping loop.
         */
        private boolean mCallingTonePlaying = false;

        public MBackgroundHandler(Looper looper)
        {
            super(looper);
        }

        public boolean isPlaying()
        {
            return mCallingTonePlaying;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Converts the ordinal back to its DoWhat; any what value outside the enum range would
            // throw here.
            DoWhat task = DoWhat.values()[msg.what];

            // Captured before initializeSoundPool runs. If the pool was null, it stays null for
            // this message even though a fresh pool is being created, so the request becomes
            // pending and the load listener replays it.
            SoundPool localSoundPool = mVoiceCallSoundPool;

            switch (task)
            {

            // Plays the dialpad sample once (loop 0), passing the DTMF stream's current volume as
            // both channel volumes.
            case PLAY_DTMF:
                int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_DTMF);
                mDTMFSoundPool.play(mSrcDtmfSoundID, vol, vol, 0, 0, 1.0f);
                break;

            case PLAY_CALLING:
                Log.d(DEBUG_TAG, "handleMessage(): " + mIsLoadingCallingTone);
                // Example: on the first PLAY_CALLING of a call, initializeSoundPool has just set
                // the loading flag, so the request is only marked pending. When bell_ringback
                // finishes loading, the listener clears the flag and posts PLAY_CALLING again,
                // which then reaches the playback branch.
                if (!mIsLoadingCallingTone)
                {
                    if (mCallingTonePlaying)
                    {
                        Log.d(DEBUG_TAG, "handleMessage() -> ringback is playing. return");
                        return;
                    }
                    mCallingTonePlaying = true;

                    // Makes sure a pool exists for later requests; only the earlier local snapshot
                    // decides whether this message plays now.
                    initializeSoundPool();

                    if (localSoundPool != null)
                    {
                        // new Handler() binds to the current looper, which is the background
                        // thread here. A zero-delay post therefore runs after this message
                        // finishes, still on the same thread.
                        Handler delayedHandler = new Handler();
                        delayedHandler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                // Skips replay when this call's ringback was already started or
                                // stopped. Example: CURRENT is "A" and LAST is null, so it plays
                                // and sets LAST to "A"; another PLAY_CALLING for "A" then finds
                                // the ids equal and plays nothing.
                                if (isRingbackTonePlayedForCurrentCall())
                                {
                                    Log.d(DEBUG_TAG,
                                          "This call's ringback tone had been played already!");
                                }
                                else
                                {
                                    LAST_CALLING_TONE_CALLID = CURRENT_CALLING_TONE_CALLID;
                                    // Reads the field again, because releaseSoundPool may have
                                    // nulled it between posting and running.
                                    SoundPool voiceCallSoundPool = mVoiceCallSoundPool;
                                    if (voiceCallSoundPool != null)
                                    {
                                        int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                                        Log.d(DEBUG_TAG, "handleMessage(): ringback play #1");
                                        // A loop count of -1 repeats the ringback until
                                        // STOP_CALLING stops this stream id.
                                        mCallingTonePlayID = voiceCallSoundPool.play(mCallingToneSoundID,
                                                                                     vol,
                                                                                     vol,
                                                                                     0,
                                                                                     -1,
                                                                                     1.0f);

                                        Log.d(DEBUG_TAG, "Handler -> PLAY_CALLING mCallingTonePlayID " + mCallingTonePlayID);
                                    }
                                    else
                                    {
                                        Log.d(DEBUG_TAG, "handleMessage(): voice sound pool is null");
                                        Log.d(DEBUG_TAG, "Handler -> PLAY_CALLING, mVoiceCallSoundPool released");
                                    }
                                }
                            }
                        }, 0);
                    }
                    else
                    {
                        // No pool snapshot, so undo the playing flag to let the replayed request
                        // pass the overlap check.
                        mCallingTonePlaying = false;
                        mIsPendingToPlayCallingTone = true;
                    }
                }
                else
                {
                    mIsPendingToPlayCallingTone = true;
                }

                Log.d(DEBUG_TAG, "Handler -> PLAY_CALLING" + mCallingTonePlayID);
                break;

            case STOP_CALLING:
                Log.d(DEBUG_TAG, "Handler -> STOP_CALLING" + mCallingTonePlayID);

                // Cancels any deferred ringback, so a later load completion does not restart it
                // after the stop.
                mIsPendingToPlayCallingTone = false;
                // Marks the current call's ringback as done, so a later PLAY_CALLING for the same
                // call id does not restart it.
                LAST_CALLING_TONE_CALLID = CURRENT_CALLING_TONE_CALLID;
                // Remove all PLAY_CALLING messages in queue
                mBackgroundHandler.removeMessages(DoWhat.PLAY_CALLING.ordinal());

                // Stops only when a play was scheduled. If the stop arrives before the zero-delay
                // runnable has run, the runnable still executes afterwards and the check against
                // the call id does not block it.
                if (mCallingTonePlaying)
                {
                    mCallingTonePlaying = false;

                    if (localSoundPool != null)
                    {
                        localSoundPool.stop(mCallingTonePlayID);
                    }
                    else
                    {
                        Log.d(DEBUG_TAG, "mVoiceCallSoundPool has already released.");
                    }
                }
                else
                {
                    Log.d(DEBUG_TAG, "Handler -> PLAY_CALLING. Ignored. Not yet playing");
                }
                break;

            case PLAY_CONNECTED:

                Log.d(DEBUG_TAG, "Handler -> PLAY_CONNECTED");
                // Works the same way as PLAY_CALLING, but there is no overlap flag and no check
                // against the call id, so each request plays once.
                if (!mIsLoadingConnectedTone)
                {
                    initializeSoundPool();
                    if (localSoundPool != null)
                    {
                        // Plays the connected sample once (loop 0) at priority 1, with fixed
                        // channel volumes instead of the stream volume.
                        localSoundPool.play(mConnectedSoundID,
                                            5.0f,
                                            5.0f,
                                            1,
                                            0,
                                            1.0f);
                    }
                    else
                    {
                        mIsPendingToPlayConnectedTone = true;
                    }
                }
                else
                {
                    mIsPendingToPlayConnectedTone = true;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Looks up a raw resource by name in the app package. Returns 0 when resources are
     * unavailable, and getIdentifier also returns 0 for an unknown name.
     */
    private int getVoiceResourceID(String resourceName)
    {
        Resources res = mContext.getResources();
        if (res == null)
            return 0;

        return res.getIdentifier(resourceName, "raw", mContext.getPackageName());
    }

    /**
     * Sets up or resets everything the director uses. Calling it again releases the old DTMF pool,
     * drops the old voice pool and quits the old handler thread's looper before creating new ones.
     */
    public void initialized(Context context)
    {
        this.mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (mDTMFSoundPool != null)
        {
            mDTMFSoundPool.release();
        }
        // Up to 3 overlapping streams, so rapid dialpad presses can sound together.
        mDTMFSoundPool = new SoundPool(3, AudioManager.STREAM_DTMF, 0);
        int dtmfResourceId = getVoiceResourceID("dtmf_1024");
        mSrcDtmfSoundID = mDTMFSoundPool.load(context, dtmfResourceId, 1);

        // Drop any previous reference so the sound pool gets created again
        mVoiceCallSoundPool = null;
        // Builds a fresh voice pool and starts the ringback and connected loads, which finish
        // asynchronously in the load listener.
        initializeSoundPool();

        if (mBackgroundHandler != null)
        {
            // Quitting the old looper ends its thread, and any messages still queued there are
            // dropped.
            mBackgroundHandler.getLooper().quit();
        }
        HandlerThread handlerThread = new HandlerThread("MSMEAndroidAudioDirectorImpl");
        handlerThread.start();
        mBackgroundHandler = new MBackgroundHandler(handlerThread.getLooper());
        // Marked ready before the Bluetooth setup, so tone calls work even when there is no
        // Bluetooth adapter.
        mIsReady = true;
        sBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Profile proxies need API 11 or later. The proxy arrives asynchronously through the
        // listener, which stores it in sBluetoothHeadset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && sBluetoothAdapter != null)
        {
            BluetoothProfile.ServiceListener profileListener = getBluetoothProfileListener();
            sBluetoothAdapter.getProfileProxy(mContext, profileListener, BluetoothProfile.HEADSET);
            sBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, sBluetoothHeadset);
        }
        else
        {
            Log.d(DEBUG_TAG, "SDK <=10, Cannot add mProfileListener");
        }
    }

    /**
     * Handles loads from the voice pool and matches each loaded sample id against the stored ids
     * to find out which tone is ready.
     */
    private SoundPool.OnLoadCompleteListener mLoadCompleteListener = new SoundPool.OnLoadCompleteListener()
    {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
        {
            // SoundPool reports status 0 for a successful load; failed loads leave the loading
            // flag set, so later requests for that tone stay pending.
            if (status == 0)
            {
                // Check if it was the sound that we initialized it with
                if (mCallingToneSoundID == sampleId)
                {
                    Log.d(DEBUG_TAG, "CallingTone loaded: " + mCallingToneSoundID);

                    mIsLoadingCallingTone = false;

                    // Replays a request that arrived during loading by re-posting it to the
                    // background handler.
                    if (mIsPendingToPlayCallingTone)
                    {
                        mIsPendingToPlayCallingTone = false;
                        sSoundManager.playCallingTonePrivate();
                    }
                }
                else if (mConnectedSoundID == sampleId)
                {
                    Log.d(DEBUG_TAG, "ConnectedSound loaded: " + mConnectedSoundID);

                    mIsLoadingConnectedTone = false;

                    if (mIsPendingToPlayConnectedTone)
                    {
                        mIsPendingToPlayConnectedTone = false;
                        sSoundManager.playConnectedPrivate();
                    }
                }
            }
        }
    };

    /**
     * Initializes the voice call sound pool if it has not been created yet.
     */
    public synchronized void initializeSoundPool()
    {
        // Does nothing while a pool exists, so repeated calls from the handler or
        // setCommunicationMode keep the loaded sample ids.
        if (mVoiceCallSoundPool == null)
        {
            Log.d(DEBUG_TAG, "initializeSoundPool");

            SoundPool soundPool = null;

            // One stream at a time on the voice-call stream, so starting the connected tone can
            // take over from a looping ringback.
            soundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
            soundPool.setOnLoadCompleteListener(mLoadCompleteListener);

            // Cleared by the load listener once each sound is loaded
            mIsLoadingCallingTone = true;
            // Both flags are set before load() is called, so a fast completion callback cannot be
            // overwritten afterwards.
            mIsLoadingConnectedTone = true;

            Log.d(DEBUG_TAG, "ringback init");
            // Initialize sound pool with all sound ids
            mCallingToneSoundID = soundPool.load(mContext,
                                                 getVoiceResourceID("bell_ringback"),
                                                 1);

            // The field is published only after both loads have been queued and their sample ids
            // are stored.
            mConnectedSoundID = soundPool.load(mContext, getVoiceResourceID("connected"), 1);

            mVoiceCallSoundPool = soundPool;
        }
    }

    /**
     * Clears the field before releasing, so a handler task that reads it again finds null instead
     * of a released pool.
     */
    public synchronized void releaseSoundPool()
    {
        if (mVoiceCallSoundPool != null)
        {
            SoundPool localVoiceSoundPool = mVoiceCallSoundPool;
            mVoiceCallSoundPool = null;
            Log.d(DEBUG_TAG, "releaseSoundPool");

            localVoiceSoundPool.release();

            // Clears the loading flags so that, with no pool, play requests take the pool-snapshot
            // path and become pending.
            mIsLoadingCallingTone = false;
            mIsLoadingConnectedTone = false;
        }
    }

    /**
     * Each of these guarded methods returns early only when the audio manager is null and
     * initialized() has not completed.
     */
    @Override
    public void mute()
    {
        if (mAudioManager == null && !hasInitialized()) {
            Log.e(DEBUG_TAG, "Mute is call but audio is not initialized");
            return;
        }

        mAudioManager.setMicrophoneMute(true);
    }

    @Override
    public void unmute()
    {
        if (mAudioManager == null && !hasInitialized()) {
            Log.e(DEBUG_TAG, "Mute is call but audio is not initialized");
            return;
        }

        mAudioManager.setMicrophoneMute(false);
    }

    @Override
    public boolean isMute()
    {
        if (mAudioManager == null && !hasInitialized()) {
            Log.e(DEBUG_TAG, "Mute is call but audio is not initialized");
            return false;
        }

        return mAudioManager.isMicrophoneMute();
    }

    /**
     * Requests audio focus when active is true and abandons it when false, after the same
     * initialization guard.
     */
    @Override
    public void setActive(boolean active)
    {
        if (mAudioManager == null && !hasInitialized()) {
            Log.e(DEBUG_TAG, "Mute is call but audio is not initialized");
            return;
        }

        Log.d(DEBUG_TAG, "gainAudioPriorityForCall " + active);
        gainAudioFocus(active);
    }

    /**
     * Gain or drop the audio focus of the audio manager.
     * 
     * @param isGaining
     *            True if gaining focus, or false if dropping focus.
     */
    private void gainAudioFocus(boolean isGaining)
    {
        // A transient gain that the caller gives back by abandoning focus. On KitKat and later,
        // exclusive transient gain is used instead.
        int focusGain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            focusGain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
        }

        if (isGaining)
        {
            // Registers this object as the focus listener, so later focus changes reach
            // onAudioFocusChange.
            int result = mAudioManager.requestAudioFocus(this,
                                                         AudioManager.STREAM_VOICE_CALL,
                                                         focusGain);

            // Remember that the request of focus has not been effective
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                // Remembered so that a later AUDIOFOCUS_GAIN callback can reapply the Bluetooth
                // route.
                mIsPendingToRequestFocus = true;
                Log.e(DEBUG_TAG, "failed to gain Audio Focus for Call !!!" + result);
                return;
            }
        }
        else
        {
            Log.e(DEBUG_TAG, "\tmAudioManager.abandonAudioFocus(this);");
            // Abandoning focus uses the same listener object that was passed when focus was
            // requested.
            int result = mAudioManager.abandonAudioFocus(this);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                Log.i(DEBUG_TAG, "Abandonning focus worked.");
            else
                Log.i(DEBUG_TAG, "Abandonning focus failed.");
        }
    }

    /**
     * Switches the device into or out of call audio. Without force, a call that repeats the
     * previous isInCall value only updates isCalling and returns.
     */
    public synchronized void setCommunicationMode(boolean isInCall, boolean force, String callId)
    {
        Log.d(DEBUG_TAG, "setCommunicationMode enabled=" + isInCall
                                         + " force=" + force
                                         + " callId=" + callId);
        this.isCalling = isInCall;
        // Example: two calls with true in a row run the setup once. Passing force=true with the
        // same value runs focus, mode and routing again.
        if (mLastIsCommunicationModeOn == isInCall && !force)
        {
            Log.d(DEBUG_TAG, "Communication mode was previously already set to " + isInCall);
            return;
        }
        mLastIsCommunicationModeOn = isInCall;

        // Focus is requested or abandoned before the mode changes, using the same isInCall value.
        gainAudioFocus(isInCall);

        if (isInCall)
        {
            // Remember the current mode so it can be restored when the call ends
            mAudioModeCache = mAudioManager.getMode();

            // Refreshes the headset flag first, so that getRoute in the next line sees current
            // connection state.
            defineBluetoothConnection();

            // With a headset connected this starts SCO; otherwise it makes sure SCO is off.
            // isCalling is already set, so the start branch can run.
            setBluetooth(getRoute() == M800AudioRoutes.BLUETOOTH);

            // On this one device model the mode is left unchanged, and only the mode switch is
            // skipped.
            if (Build.BRAND.equalsIgnoreCase("samsung")
                && Build.MODEL.equalsIgnoreCase("GT-N7100"))
            {
                Log.d(DEBUG_TAG, "setCommunicationMode - ignoring for Samsung Note-2 GT-N7100");
            }
            else
            {
                Log.d(DEBUG_TAG, "setCommunicationMode on");
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }

            // Sets the id that the ringback check compares against the last played id.
            CURRENT_CALLING_TONE_CALLID = callId;

            // Prepares the voice pool early so the tones are usually loaded before the first play
            // request.
            initializeSoundPool();
        }
        else
        {
            Log.d(DEBUG_TAG, "setCommunicationMode off ");
            // Drops any unanswered focus request, so a late focus gain after the call does not
            // reroute audio.
            mIsPendingToRequestFocus = false;
            // Restores the mode cached when the call began; if no call has set it, MODE_NORMAL is
            // used.
            mAudioManager.setMode(mAudioModeCache);

            // Frees the tone samples; the next call's setCommunicationMode(true) loads them again.
            releaseSoundPool();

            // Unregister the SCO state receiver once the call has ended
            if ((mContext != null) && (mScoStateReceiver != null))
            {
                Log.d("testblue", "Call terminated, unregister bluetooth sco state receiver");
                mContext.unregisterReceiver(mScoStateReceiver);
                mScoStateReceiver = null;
            }
        }
    }

    @Override
    public void playRingback()
    {
        if (mAudioManager == null && !hasInitialized()) {
            Log.e(DEBUG_TAG, "Mute is call but audio is not initialized");
            return;
        }

        // The tone methods only post to the handler, so they return right away and playback starts
        // asynchronously.
        sSoundManager.playCallingTonePrivate();
    }

    @Override
    public void playDisconnect()
    {
        if (mAudioManager == null && !hasInitialized()) {
            Log.e(DEBUG_TAG, "Mute is call but audio is not initialized");
            return;
        }

        sSoundManager.playConnectedPrivate();
    }

    @Override
    public void stop()
    {
        if (mAudioManager == null && !hasInitialized()) {
            Log.e(DEBUG_TAG, "Mute is call but audio is not initialized");
            return;
        }

        sSoundManager.stopCallingTonePrivate();
    }

    @Override
    public boolean isPlaying()
    {
        if (mAudioManager == null && !hasInitialized()) {
            Log.e(DEBUG_TAG, "Mute is call but audio is not initialized");
            return false;
        }

        // Reports the handler's ringback flag, which becomes true when a play is scheduled, before
        // the stream actually starts.
        return mBackgroundHandler.isPlaying();
    }

    /**
     * Turns the speakerphone on or off; when turning it off with a headset present, moves audio
     * back to Bluetooth.
     */
    public void setSpeaker(boolean enable)
    {
        if (mAudioManager == null && !hasInitialized()) {
            Log.e(DEBUG_TAG, "Mute is call but audio is not initialized");
            return;
        }

        mAudioManager.setSpeakerphoneOn(enable);
        // Refreshes the headset state so the route check below sees connections made since the
        // last check.
        defineBluetoothConnection();

        // getRoute returns BLUETOOTH whenever a headset is connected, even if the speaker is on,
        // so turning the speaker off with a headset brings SCO back.
        if ((getRoute() == M800AudioRoutes.BLUETOOTH)
                && (!enable))
        {
            // This will do all required to turn on bluetooth
            setBluetooth(true);
        }
    }

    public synchronized void setBluetooth(boolean enable)
    {
        Log.d(DEBUG_TAG, "Set Bluetooth " + enable);

        if (mAudioManager == null && !hasInitialized()) {
            Log.e(DEBUG_TAG, "Mute is call but audio is not initialized");
            return;
        }

        // SCO is started only when the platform says it can be used outside telephony calls,
        // enable is true and setCommunicationMode has marked a call as active.
        boolean isBluetoothScoAvailableOffCall = mAudioManager.isBluetoothScoAvailableOffCall();
        Log.d(DEBUG_TAG + " bluetooth", " bluetoothScoAvailableOffCall "
                                                        + isBluetoothScoAvailableOffCall);
        if (isBluetoothScoAvailableOffCall && enable && isCalling)
        {
            Log.d(DEBUG_TAG + " bluetooth", "start");
            try
            {
                // Connecting SCO is asynchronous. The receiver registered next follows its state
                // broadcasts and turns routing on once it connects.
                mAudioManager.startBluetoothSco();
                // Need to add the receiver here cause it was not set at the
                // beginning
                if (mScoStateReceiver == null)
                {
                    Log.d(DEBUG_TAG, "Register ScoStateReceiver");
                    mScoStateReceiver = new ScoStateReceiver();
                    if (mContext != null)
                    {
                        mContext.registerReceiver(mScoStateReceiver, new IntentFilter(
                                                                                      AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
                    }
                }
                // Asks for SCO routing right away as well; the receiver sets it again when the
                // connected broadcast arrives.
                mAudioManager.setBluetoothScoOn(true);
            }
            catch (Exception e)
            {
                Log.e(DEBUG_TAG + "bluetooth", e.toString());
            }
        }
        else
        {
            Log.d(DEBUG_TAG + " bluetooth", "stop");
            // Any case that does not start SCO (disabled, unavailable or no call) turns SCO
            // routing off and stops the link.
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
        }

    }

    /**
     * Get the route that is currently used by the audio system on Android
     * 
     * @return the current audio route, or UNKNOWN if audio is not initialized
     */
    public M800AudioRoutes getRoute()
    {
        // Starts as UNKNOWN, which is returned only when the initialization guard fails.
        M800AudioRoutes result = M800AudioRoutes.UNKNOWN;
        if (mAudioManager == null && !hasInitialized()) {
            Log.e(DEBUG_TAG, "Mute is call but audio is not initialized");
            return result;
        }

        // Bluetooth counts as the route if SCO or A2DP is on, or if the stored headset flag is
        // set. Only when none of these holds does the speakerphone flag choose between speaker and
        // earpiece.
        if (!mAudioManager.isBluetoothScoOn() && 
                !mAudioManager.isBluetoothA2dpOn() && 
                !sIsBluetoothConnected)
        {
            if (mAudioManager.isSpeakerphoneOn())
            {
                Log.d(DEBUG_TAG, "Route = M800AudioRoutes.SPEAKER");
                result = M800AudioRoutes.SPEAKER;
            }
            else
            {
                Log.d(DEBUG_TAG, "Route = M800AudioRoutes.EARPIECE");
                result =  M800AudioRoutes.EARPIECE;
            }
        }
        else
        {
            Log.d(DEBUG_TAG, "Route = M800AudioRoutes.BLUETOOTH");
            result =  M800AudioRoutes.BLUETOOTH;
        }

        return result;
    }

    /**
     * Keeps the SCO routing flag in step with the SCO link state broadcast by the platform during
     * a call.
     */
    private class ScoStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
            {
                Log.d(DEBUG_TAG, "receive broadcast: ACTION_SCO_AUDIO_STATE_UPDATED");

                // -1 is the default when the extra is missing, and it falls through to the
                // log-only branch.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                                               -1);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED)
                {
                    Log.d(DEBUG_TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTED");

                    // We always turn Sco On
                    mAudioManager.setBluetoothScoOn(true);
                }
                else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
                {
                    Log.d(DEBUG_TAG, "AudioManager.SCO_AUDIO_STATE_DISCONNECTED");

                    // When the link drops, routing is turned off and SCO stopped, so audio goes
                    // back to the non-Bluetooth path.
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.stopBluetoothSco();
                }
                else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING)
                {
                    Log.d(DEBUG_TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTING");
                }
                else
                {
                    Log.d(DEBUG_TAG, "AudioManager " + state);
                }
            }
        }
    }

    /**
     * Reapplies the Bluetooth route after a previously refused focus request is finally granted,
     * then forwards every focus change to the shared audio event center.
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        Log.d(DEBUG_TAG, "onAudioFocusChange " + focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN && mIsPendingToRequestFocus)
        {
            mIsPendingToRequestFocus = false;
            // Routes to Bluetooth if a headset is present, and otherwise makes sure SCO is off.
            setBluetooth(getRoute() == M800AudioRoutes.BLUETOOTH);
        }

        M800AudioEventCenter eventCenter = M800AudioEventCenter.getInstance();
        eventCenter.onAudioFocusChange(focusChange);
    }

    /**
     * This method judges whether the ringback tone of current running call has been played.
     * 
     * @return True - if this call's ringback tone has been played already. <br>
     *         False - otherwise. (never play ringback tone of this call yet)
     */
    private static boolean isRingbackTonePlayedForCurrentCall()
    {
        // Null or empty ids on either side count as not yet played, so a call without an id always
        // gets its ringback.
        if (Strings.isNullOrEmpty(LAST_CALLING_TONE_CALLID)
            || Strings.isNullOrEmpty(CURRENT_CALLING_TONE_CALLID))
            return false;

        return CURRENT_CALLING_TONE_CALLID.equals(LAST_CALLING_TONE_CALLID);
    }

    /**
     * Check if bluetooth is connected
     */
    private void defineBluetoothConnection()
    {

        // Sets the headset flag from the proxy's connected-device list. Without API 11, an adapter
        // or a proxy, the flag is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && sBluetoothAdapter != null)
        {
            // Only query the headset proxy if the profile listener has provided one
            if (sBluetoothHeadset != null)
            {
                List<BluetoothDevice> list = sBluetoothHeadset.getConnectedDevices();
                if (!list.isEmpty())
                {
                    sIsBluetoothConnected = true;
                }
                else
                {
                    sIsBluetoothConnected = false;
                }
            }
            else
            {
                sIsBluetoothConnected = false;
                Log.d(DEBUG_TAG, "SDK level<=10, Cannot add mProfileListener");
            }
        }
        else
        {
            sIsBluetoothConnected = false;
        }
    }

    /**
     * ServiceListener listen to bluetooth service.
     * 
     * @return ServiceListener
     */
    @TargetApi(11)
    private BluetoothProfile.ServiceListener getBluetoothProfileListener()
    {
        // The proxy arrives asynchronously after getProfileProxy in initialized(), and its connect
        // callback is when the headset flag is first set.
        return new BluetoothProfile.ServiceListener()
            {
                public void onServiceConnected(int profile, BluetoothProfile proxy)
                {
                    if (profile == BluetoothProfile.HEADSET)
                    {
                        // Stored in a static field, so defineBluetoothConnection can later query
                        // it for connected devices.
                        sBluetoothHeadset = (BluetoothHeadset) proxy;
                        Log.d(DEBUG_TAG, "Bluetooth onServiceConnected");
                        List<BluetoothDevice> list = sBluetoothHeadset.getConnectedDevices();
                        if (!list.isEmpty())
                        {
                            sIsBluetoothConnected = true;

                            // If a call has already switched to communication mode when the
                            // headset proxy appears, SCO is started right away.
                            if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION)
                            {
                                setBluetooth(true);
                            }
                        }
                        else
                        {
                            sIsBluetoothConnected = false;
                        }
                    }
                }

                // Clears the proxy and the connected flag, so routing falls back to speaker or
                // earpiece.
                public void onServiceDisconnected(int profile)
                {
                    if (profile == BluetoothProfile.HEADSET)
                    {
                        sBluetoothHeadset = null;
                        sIsBluetoothConnected = false;
                        Log.d(DEBUG_TAG, "Bluetooth onServiceDisconnected");
                    }
                }
            };
    }
}
