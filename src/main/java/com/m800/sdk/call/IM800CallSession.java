package com.m800.sdk.call;

import java.util.Date;
import java.util.Set;

public interface IM800CallSession extends IM800CallControl {

    interface Listener {
        void onStateChanged(IM800CallSession session, State state);
        @Deprecated
        void onSpeakerChanged(boolean speakerOn);
    }

    /**
     * Media callbacks name the call by id rather than by session, so one listener can tell calls
     * apart.
     */
    interface MediaListener {
        /**
         * Arguments are upload first, then download.
         */
        void onBytesTransferred(long up, long down);
        void onMediaStarted(Media media, String callId);
        void onMediaStopped(Media media, String callId);
        void onMediaStateChanged(boolean updateCall, String callId);
        void onMediaFailed(Media media, String callId);
        void onMediaPaused(Media media, String callId);
        void onMediaResumed(Media media, String callId);
        void onMediaMuted(Media media, String callId);
        void onMediaUnmuted(Media media, String callId);
    }

    /**
     * Held, ForceHeld and RemoteHeld are separate states, so a check for a held call must test
     * each one it cares about.
     */
    enum State {
        Created,
        Answering,
        Established,
        Talking,
        Reconnecting,
        Held,
        ForceHeld,
        RemoteHeld,
        Terminated,
        Destroyed
    }

    enum Media {
        VIDEO,
        AUDIO
    }

    void acceptMediaOffer(Media media);
    void addMedia(Media media, Media... otherMedia);
    void setMedia(Media...media);
    void rejectMediaOffer(Media media);
    void removeMedia(Media media, Media... otherMedia);

    State getState();

    /**
     * Returns whether the microphone is muted or not.
     *
     * @return {@code true} for mute, {@code false} for unmute.
     */
    @Deprecated
    boolean isMuted();

    /**
     * Indicates the terminate code of the call, 0 unless it ended with a non-zero SIP status
     *
     * @return terminate code
     */
    int getTerminateCode();

    /***
     * Indicates call start time
     *
     * @return start time
     */
    Date getStartTime();

    @Deprecated
    boolean toggleSpeaker();

    @Deprecated
    boolean toggleMute();

    @Deprecated
    boolean isSpeakerOn();

    boolean toggleHold();

    /**
     * Returned as a Set, so each medium appears at most once.
     */
    Set<Media> getMedia();

    /**
     * Answers the call
     */
    void answer();

    void startFilePlayback(String filePath, boolean separateAudioDevice, int repeatCount, boolean mixWithMicrophone, long receiverHandle);

    /**
     * Returns whether the call has been answered here.
     *
     * @return {@code true} once {@link #answer} has answered the call.
     */
    boolean isAnswered();

    /**
     * Indicates call duration in milliseconds
     *
     * @return call duration
     */
    long getDuration();

    /**
     * Sends DTMF tones with specified digits
     *
     * @param digits the digits to send
     */
    void sendDtmf(String digits);

    IM800CallVideoController getVideoController();

    /**
     * Adds listener to receive call status
     *
     * @param listener the listener to add
     */
    void addListener(Listener listener);

    /**
     * Removes listener
     *
     * @param listener the listener to remove
     */
    void removeListener(Listener listener);


    void addMediaListener(MediaListener listener);

    void removeMediaListener(MediaListener listener);
}
