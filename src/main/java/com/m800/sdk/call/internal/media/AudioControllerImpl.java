package com.m800.sdk.call.internal.media;

import com.m800.msme.api.M800Audio;
import com.m800.sdk.call.IM800AudioController;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.internal.CallSessionStateManager;
import com.m800.sdk.call.internal.logging.AbstractLogger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks mute and speaker state over an M800Audio and tells listeners of speaker changes on the
 * executor.
 */
public class AudioControllerImpl extends BaseMediaController implements IM800AudioController {

    private M800Audio audio;

    private Set<IM800CallSession.Media> mediaTypes;

    private boolean manualOverride = false; // If user change speaker state manually, we should record this
    private boolean manualSpeakerOn;

    private final AtomicBoolean speakerOn;
    private final AtomicBoolean muted;

    private Set<Listener> listeners = new CopyOnWriteArraySet<>();

    private AudioDelegateImpl delegate;

    public AudioControllerImpl(M800Audio audio, CallSessionStateManager sessionStateManager,
                               Executor executor, AudioDelegateImpl delegate, AbstractLogger logger) {
        super(sessionStateManager, executor, logger);
        this.audio = audio;
        this.delegate = delegate;

        speakerOn = new AtomicBoolean(false);
        muted = new AtomicBoolean(false);
    }

    public void setMediaTypes(Set<IM800CallSession.Media> mediaTypes) {
        this.mediaTypes = mediaTypes;
        this.manualOverride = false;

        // Resets any manual speaker choice. The speaker is turned on only for video with no headset
        // connected, and listeners are not notified. Mute is cleared together with
        // audio.unmute(), the same pairing setMuted(false) uses.
        applySpeakerState(resolveState(delegate.isHeadsetConnected(), mediaTypes.contains(IM800CallSession.Media.VIDEO)), false);
        muted.set(false);
        audio.unmute();
    }

    /**
     * Update the media types.
     *
     * @param newMediaTypes New updated media types.
     */
    public void updateMediaTypes(Set<IM800CallSession.Media> newMediaTypes) {
        boolean changed = false;

        // mediaTypes must already be set through setMediaTypes; it is null until then.
        if (!mediaTypes.equals(newMediaTypes)) {
            mediaTypes = newMediaTypes;
            changed = true;
        }

        // A speaker that is already on stays on; otherwise the state is resolved again and
        // listeners are notified only when the media set changed.
        if (isSpeakerOn()) {
            return;
        }

        applySpeakerState(resolveState(delegate.isHeadsetConnected(), newMediaTypes.contains(IM800CallSession.Media.VIDEO)), changed);
    }

    /**
     * Configure the audio default settings
     */
    public void setDefaultSpeaker(boolean headsetConnected) {
        if (!headsetConnected) {
            // The result is whether video is present with no headset connected; a choice made
            // through setSpeakerOn takes precedence until the next setMediaTypes.
            boolean defaultSpeakerOn = resolveState(delegate.isHeadsetConnected(), mediaTypes.contains(IM800CallSession.Media.VIDEO));
            applySpeakerState(manualOverride ? manualSpeakerOn : defaultSpeakerOn, true);
        } else {
            applySpeakerState(false, true);
        }
    }

    @Override
    public boolean isSpeakerOn() {
        return speakerOn.get();
    }

    @Override
    public boolean isMuted() {
        return muted.get();
    }


    /**
     * Toggle mute on/off based on current state
     *
     * @return true if muted after the toggle, otherwise false.
     */
    public boolean toggleMute() {
        // Does nothing and returns false unless the session is ready. The lock makes read, flip
        // and write one step against setMuted.
        if (sessionStateManager.isReady()) {
            synchronized (muted) {
                boolean newState = !this.muted.get();
                if(newState) {
                    audio.mute();
                }else{
                    audio.unmute();
                }
                this.muted.set(newState);
                return newState;
            }

        }
        return false;
    }

    @Override
    public void setMuted(boolean isMuted) {
        // Ignored unless the session manager reports active.
        if(this.sessionStateManager.isActive()){
            synchronized (muted) {
                if(isMuted) {
                    audio.mute();
                }else{
                    audio.unmute();
                }
                this.muted.set(isMuted);
            }
        }
    }

    /**
     * Explicitly turn on speaker
     *
     * @param on true if turn on speaker.
     */
    @Override
    public void setSpeakerOn(boolean on) {
        if (sessionStateManager.isReady()) {
            // Remembers the manual choice for setDefaultSpeaker.
            manualOverride = true;
            manualSpeakerOn = on;
            applySpeakerState(on, true);
        }
    }

    public void configure(boolean bluetoothEnabled, String callId) {
        audio.setCommunicationMode(bluetoothEnabled, false, callId);
    }

    /**
     * Toggle the speaker.
     *
     * @return true if the speaker is on, otherwise false.
     */
    public boolean toggleSpeaker() {
        // When not ready, the current value is returned unchanged.
        if (sessionStateManager.isReady()) {
            setSpeakerOn(!isSpeakerOn());
            return isSpeakerOn();
        }
        return isSpeakerOn();
    }

    /**
     * Return the audio delegate which manage bluetooth/wired headset audio route
     *
     * @return instance of audio delegate
     */
    public AudioDelegateImpl getDelegate() {
        return delegate;
    }

    boolean applySpeakerState(boolean on, boolean notify) {
        synchronized (speakerOn) {
            // The value goes to audio.setSpeaker and is also stored as speakerOn, so isSpeakerOn()
            // reports the last value applied here.
            audio.setSpeaker(on);

            speakerOn.set(on);

            if (notify) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (Listener listener : listeners) {
                            listener.onAudioChanged(on);
                        }
                    }
                });
            }

            // Returns the value it was given.
            return on;
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Callers pass delegate.isHeadsetConnected() as the first argument. (false, true) gives true;
     * every other pair gives false.
     */
    private boolean resolveState(boolean headsetConnected, boolean hasVideo) {
        // Has video and no headset connected, apply speaker on
        return !headsetConnected && hasVideo;
    }
}
