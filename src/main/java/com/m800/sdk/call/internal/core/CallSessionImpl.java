/*
 * Wraps one M800Call as an SDK call session. User actions such as dial, answer, reject, hang up,
 * hold, mute, DTMF and media changes are checked against the active flag and the current State,
 * then forwarded to the call or to the audio and video controllers. The call's delegate callbacks
 * drive State changes through setState, and each real change is sent to Listeners through
 * callbackExecutor. Media events go to MediaListeners on the same executor. applyMedias mirrors
 * the media set into the call and both controllers. On termination the SIP status becomes a
 * terminate code and one call history record is written, and onCallWillDestroy then unhooks the
 * session from the call and the controllers.
 */
package com.m800.sdk.call.internal.core;

import android.text.TextUtils;
import android.view.SurfaceView;

import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallDelegate;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.sdk.M800SDK;
import com.m800.sdk.call.IM800AudioController;
import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800CallVideoController;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.call.internal.history.CallErrorCode;
import com.m800.sdk.call.internal.history.CallHistoryLogger;
import com.m800.sdk.call.internal.history.CallResult;
import com.m800.sdk.call.internal.logging.AbstractLogger;
import com.m800.sdk.call.internal.media.AudioControllerImpl;
import com.m800.sdk.call.internal.media.CallVideoControllerImpl;
import com.m800.sdk.call.internal.util.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Equality and hashing both use getCallId(), so any InternalCallSession reporting the same id
 * compares equal to this one, whatever its class.
 */
class CallSessionImpl implements M800CallDelegate, IM800AudioController.Listener, IM800CallSession, InternalCallSession {
    private static final String logTag = "h";
    private final M800Call call;
    private final IM800CallControl.Direction direction;
    private final IM800CallControl.CallType callType;
    private final String callId;
    private final String peerId;
    /**
     * Starts as Created. It changes through setState on delegate callbacks and after answer(), or
     * silently through overwriteState when copyStateFrom runs.
     */
    private State state;
    /**
     * Built once in the constructor and returned by getRemoteNumber.
     */
    private final String sessionKey;
    /**
     * Stays 0 until onCallTerminated receives a non-zero status; toTerminateCode then sets it.
     */
    private int terminateCode;
    /**
     * Written by setForceHeld. While true, a local hold reports ForceHeld instead of Held, and a
     * remote unhold is answered by holding again.
     */
    private final AtomicBoolean forceHeld;
    /**
     * Set to true by answer() or copied by copyStateFrom. hangUp reads it to choose between reject
     * and terminate, and handleCallState reads it to turn Idle into Answering.
     */
    private final AtomicBoolean answered;
    private final AtomicBoolean reconciled;
    /**
     * 0 means talking has not begun. The first onCallTalking sets it, and onCallTerminated sets
     * endTime; getDuration and getTalkDuration both work from these two values in milliseconds.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Each change replaces this with a new set and never modifies the old one in place, so copies
     * taken earlier are unaffected.
     */
    private Set<Media> medias;
    private boolean mediaOfferPending = false;
    private boolean mediaSecure = false;
    /**
     * When false, actions such as dial, answer, reject, hold, mute, speaker, DTMF, playback and
     * applyMedias log an error and return without touching the call. Delegate callbacks do not
     * check it.
     */
    private boolean active = true;
    /**
     * A copy-on-write set, so a loop running on the callback executor works on a snapshot and does
     * not fail if listeners are added or removed meanwhile.
     */
    private final Set<Listener> listeners;
    private final Set<MediaListener> mediaListeners;
    private CallVideoControllerImpl videoController;
    private AudioControllerImpl audioController;
    private AbstractLogger logger;
    private Executor callbackExecutor;
    /**
     * Accepts one to fifty characters, each a digit, A to D, * or #. For example, "12#" matches,
     * while "" and "E" do not.
     */
    private static final Pattern dtmfPattern = Pattern.compile("^[A-D0-9*#]{1,50}$");

    /**
     * Reads the direction, type, ids and remote identity once from the call. The session keeps its
     * own copy of the media set, so later changes to the caller's set do not reach it. If the set
     * passed in is not an EnumSet, it must hold at least one media, because EnumSet.copyOf throws
     * on an empty plain collection.
     */
    CallSessionImpl(M800Call call,
                        Set<Media> medias,
                        CallVideoControllerImpl videoController,
                        AudioControllerImpl audioController,
                        Executor executor,
                        AbstractLogger logger) {
        this.call = call;
        this.logger = logger;
        this.callbackExecutor = executor;
        listeners = new CopyOnWriteArraySet<>();

        mediaListeners = new CopyOnWriteArraySet<>();

        direction = resolveDirection(call);
        callType = resolveCallType(call);
        callId = call.getCallId();
        peerId = call.getPushCallId();
        state = State.Created;
        String displayName = call.getRemoteCarrier();
        // A null or empty remote carrier gives the remote username alone. Otherwise the key is
        // "username@carrier", for example "123" and "m800" give "123@m800".
        if (displayName == null || displayName.isEmpty()) {
            sessionKey = call.getRemoteUsername();
        } else {
            sessionKey = call.getRemoteUsername() + "@" + call.getRemoteCarrier();
        }
        forceHeld = new AtomicBoolean(false);
        answered = new AtomicBoolean(false);
        reconciled = new AtomicBoolean(false);
        this.medias = EnumSet.copyOf(medias);

        // This session stays registered as the call's delegate and as an audio listener until
        // onCallWillDestroy removes both.
        this.call.addDelegate(this);
        this.videoController = videoController;
        this.audioController = audioController;
        audioController.addListener(this);
        this.videoController.setMedia(medias);
        this.audioController.setMediaTypes(medias);
    }

    /**
     * Called by the audio controller. Unlike state changes, these listeners run directly on the
     * calling thread and not through callbackExecutor.
     */
    @Override
    public void onAudioChanged(boolean isSpeakerOn) {
        Iterator<Listener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            Listener listener = iterator.next();
            listener.onSpeakerChanged(isSpeakerOn);
        }
    }

    /**
     * Any direction other than Incoming maps to Outgoing.
     */
    private static IM800CallControl.Direction resolveDirection(M800Call callSession) {
        if (callSession.getDirection() == M800Call.M800CallDirection.Incoming) {
            return IM800CallControl.Direction.Incoming;
        } else {
            return IM800CallControl.Direction.Outgoing;
        }
    }

    /**
     * Call types other than Offnet and Onnet give null, so getCallType() can return null.
     * notifyCallEnded then treats the call as not Onnet.
     */
    private static IM800CallControl.CallType resolveCallType(M800Call callSession) {
        switch (callSession.getType()) {
            case Offnet:
                return IM800CallControl.CallType.Offnet;
            case Onnet:
                return IM800CallControl.CallType.Onnet;
            default:
                return null;
        }
    }

    /**
     * This is the single path that pushes a media set out. It stores a copy, turns video and audio
     * on or off on the call to match, then updates both controllers. For example, {AUDIO} disables
     * video and enables audio. Nothing happens while the session is inactive.
     */
    private void applyMedias(Set<Media> medias) {
        if (!active) {
            logger.logError(logTag, "Failed to changeMedias() - call session is inactive");
            return;
        }

        Preconditions.requireNonNull((Object) medias);
        logger.logDebug(logTag,"enableMedia:" + medias);
        boolean video = medias.contains(Media.VIDEO);
        boolean audio = medias.contains(Media.AUDIO);
        this.medias = EnumSet.copyOf(medias);
        call.setMediaEnabled(M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO, video);
        call.setMediaEnabled(M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_AUDIO, audio);
        videoController.setMedia(medias);
        audioController.updateMediaTypes(medias);
    }

    /**
     * Applies the union of the current set and the given media. A null varargs array reapplies the
     * current set unchanged.
     */
    private void addMedias(Media... medias) {
        Set<Media> newMedias = EnumSet.copyOf(this.medias);
        if (medias != null) {
            newMedias.addAll(Arrays.asList(medias));
        }
        applyMedias(newMedias);
    }

    /**
     * Applies the current set minus the given media. Because EnumSet.copyOf receives an EnumSet
     * here, an empty result is accepted and turns both media off, unlike removeMedia.
     */
    private void removeMedias(Media... medias) {
        Set<Media> newMedias = EnumSet.copyOf(this.medias);
        if (medias != null) {
            newMedias.removeAll(Arrays.asList(medias));
        }
        applyMedias(newMedias);
    }

    /**
     * Null is rejected with IllegalArgumentException. Adding the same listener twice keeps a
     * single entry, because the backing set ignores duplicates.
     */
    @Override
    public void addListener(Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }
        listeners.remove(listener);
    }

    @Override
    public void addMediaListener(MediaListener mediaListener) {
        mediaListeners.add(mediaListener);
    }

    @Override
    public void removeMediaListener(MediaListener listener) {
        mediaListeners.remove(listener);
    }

    @Override
    public synchronized State getState() {
        return state;
    }

    /**
     * A repeat of the current state is dropped, so listeners hear of each transition once. The
     * notification is only queued on callbackExecutor here, and the listeners run wherever that
     * executor runs them.
     */
    protected synchronized void setState(State state) {
        logger.logDebug(logTag, "<setState> state = " + state);
        if(this.state == state){
            return;
        }
        this.state = state;
        notifyStateChanged(CallSessionImpl.this, state);
    }

    /**
     * The session and state are captured as finals, so a later state change cannot alter what this
     * notification reports.
     */
    private void notifyStateChanged(final IM800CallSession session, final State state) {
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onStateChanged(session, state);
                }
            }
        });
    }

    /**
     * Unlike setState, this sets the state with no notification. copyStateFrom relies on this to
     * copy another session's state silently.
     */
    synchronized void overwriteState(State state) {
        this.state = state;
    }

    /**
     * Clears and refills the existing set rather than replacing the field, so the field stays
     * final and keeps its copy-on-write behaviour.
     */
    private void replaceListeners(Set<Listener> listeners) {
        this.listeners.clear();
        this.listeners.addAll(listeners);
    }

    @Override
    public Set<Listener> getListeners() {
        return Collections.unmodifiableSet(listeners);
    }

    private void replaceMediaListeners(Set<MediaListener> listeners) {
        this.mediaListeners.clear();
        this.mediaListeners.addAll(listeners);
    }

    @Override
    public Set<MediaListener> getMediaListeners() {
        return new CopyOnWriteArraySet<>(mediaListeners);
    }

    @Override
    public void terminate() {
        if (!isSessionActive()) {
            logger.logError(logTag, "Failed to terminate() - call session (" + callId + ") is inactive");
            return;
        }
        if (!isEnded()){
            call.hangup();
        }
    }

    @Override
    public void setReconciled(boolean reconciled){
        // The value is only stored. isReconciled reads it back, and copyStateFrom carries it over
        // from another session.
        this.reconciled.set(reconciled);
    }

    @Override
    public boolean isReconciled() {
        return reconciled.get();
    }

    @Override
    public IM800CallControl.Direction getDirection() {
        return direction;
    }

    @Override
    public IM800CallControl.CallType getCallType() {
        return callType;
    }

    @Override
    public int getTerminateCode() {
        return terminateCode;
    }

    @Override
    public String getCallId() {
        // The value switches from callId to peerId once the call is flagged as a push call. So
        // equals and hashCode below can change across that point, and a set or map holding this
        // session may not find it again.
        return call.isPushCall() ? peerId : callId;
    }

    /**
     * Gives "username" or "username@carrier", as built in the constructor.
     */
    @Override
    public String getRemoteNumber() {
        return sessionKey;
    }

    /**
     * Read from the call on each use. This differs from the startTime field, which marks when
     * talking began and drives getDuration.
     */
    @Override
    public Date getStartTime() {
        return call.getStartTime();
    }

    @Override
    public boolean isMuted() {
        return audioController.isMuted();
    }

    @Override
    public boolean isSpeakerOn() {
        return audioController.isSpeakerOn();
    }

    /**
     * Only an incoming call that is still Created is rejected. In every other case nothing is sent
     * and nothing is logged. hangUp routes unanswered incoming calls here.
     */
    public void reject(String reason) {
        if(!active){
            logger.logError(logTag, "Failed to reject() - call session is inactive");
            return;
        }

        if(direction == IM800CallControl.Direction.Incoming &&
                call instanceof M800IncomingCall &&
                getState() == State.Created){
            M800IncomingCall incoming = (M800IncomingCall) (call);
            incoming.reject(reason);
        }
    }

    /**
     * Always throws; this session cannot hold another session.
     */
    @Override
    public void replaceSession(InternalCallSession session) {
        throw new UnsupportedOperationException("InternalCallSession can be set into CallSessionWrapper only");
    }

    @Override
    public void dial(boolean iceEnabled) {
        if (!active) {
            logger.logError(logTag, "Failed to dial() - call session is inactive");
            return;
        }

        // This acts only on an outgoing call still in Created. The stored media set is applied
        // first, and the ICE flag is passed only for Onnet calls.
        if (call instanceof M800OutgoingCall &&
                getState() == State.Created) {
            // The media chosen while Created through setMedia is first pushed to the call here,
            // just before dialing.
            applyMedias(medias);
            if (getCallType() == IM800CallControl.CallType.Onnet) {
                call.setIceEnabled(iceEnabled);
            }
            M800OutgoingCall outgoing = (M800OutgoingCall) (call);
            outgoing.dial();
        }
    }

    @Override
    public void copyStateFrom(InternalCallSession session) {
        // Copying is allowed only while this session is still Created. Otherwise
        // IllegalStateException is thrown. The answered flag, state, both listener sets and the
        // reconciled flag are all taken from the given session.
        if (state != IM800CallSession.State.Created) {
            throw new IllegalStateException("cannot copy states if the call is not in created state");
        }
        answered.set(session.isAnswered());
        // overwriteState runs before the listeners are swapped, so the copied state triggers no
        // notification to either the old or the new listeners.
        overwriteState(session.getState());
        replaceListeners(session.getListeners());
        replaceMediaListeners(session.getMediaListeners());
        setReconciled(session.isReconciled());
    }

    @Override
    public void hangUp() {
        if (!isSessionActive()) {
            logger.logError(logTag, "Failed to hangup() - call (" + callId + ") session is inactive");
            return;
        }

        // An incoming call still in Created and not yet answered goes through reject. Every other
        // case goes through terminate.
        if (direction == IM800CallControl.Direction.Incoming && getState() == State.Created && !isAnswered()) {
            logger.logDebug(logTag, "Trying to hangup when the incoming call hasn't been answered. Reject now.");
            // Passes the fixed reason "Rejected by user" to the incoming call.
            reject("Rejected by user");
        }
        else{
            terminate();
        }
    }

    @Override
    public boolean toggleHold() {
        if (!active) {
            logger.logError(logTag, "Failed to toggleHold() - call session is inactive");
            return false;
        }
        switch (getState()) {
            case Talking:
                call.hold();
                return true;
            case RemoteHeld:
                return false;
            case Held:
            case ForceHeld:
                call.unhold();
                return false;
            default:
                return false;
        }
    }

    @Override
    public void setOnHold(boolean hold) {
        if (!active) {
            logger.logError(logTag, "Failed to setHold() - call session is inactive");
            return;
        }
        switch (getState()) {
            case Talking:
            case Held:
            case ForceHeld:
                if (hold) {
                    call.hold();
                } else {
                    call.unhold();
                }
                break;
        }
    }

    @Override
    public boolean toggleMute() {
        if (!active) {
            logger.logError(logTag, "Failed to toggleMute() - call session is inactive");
            return false;
        }
        return audioController.toggleMute();
    }

    @Override
    public boolean toggleSpeaker() {
        if (!active) {
            logger.logError(logTag, "Failed to toggleSpeaker() - call session is inactive");
            return false;
        }
        return audioController.toggleSpeaker();
    }

    @Override
    public void sendDtmf(String tone) {
        if (!active) {
            logger.logError(logTag, "Failed to sendDTMF() - call session is inactive");
            return;
        }
        if (isValidDtmf(tone) && getState() == State.Talking) {
            call.sendDtmf(tone);
        }
    }

    private boolean isValidDtmf(String digits) {
        if(digits == null)
            return false;
        return dtmfPattern.matcher(digits).matches();
    }

    @Override
    public void startFilePlayback(String fileName, boolean playLocal, int count, boolean recording, long duration) {
        if (!active) {
            logger.logError(logTag, "Failed to startFilePlayback() - call session is inactive");
            return;
        }
        if (getState() == State.Talking) {
            call.startFilePlayback(fileName, playLocal, count, recording, duration);
        }
    }

    @Override
    public Set<Media> getMedia() {
        return EnumSet.copyOf(medias);
    }

    @Override
    public void answer() {
        if(!active) {
            logger.logError(logTag, "Failed to answer() - call session is inactive");
            return;
        }
        if(call instanceof M800IncomingCall
                && getState() == State.Created){
            applyMedias(medias);
            M800IncomingCall incoming = (M800IncomingCall) (call);
            incoming.answer();
            answered.set(true);
            handleCallState(call);
        }
    }

    @Override
    public boolean isAnswered() {
        return answered.get();
    }

    @Override
    public void setMedia(Media... medias) {
        // EnumSet.copyOf on a plain list needs at least one element, so an empty varargs call
        // throws IllegalArgumentException. A set equal to the current one is a no-op. In Talking
        // the set is pushed to the call right away. In Created it is only stored, and answer() or
        // dial() apply it later. Other states ignore it.
        Set<Media> newMedias = EnumSet.copyOf(Arrays.asList(medias));
        if (this.medias.equals(newMedias)) return;
        State state = getState();
        if (state == State.Talking) {
            applyMedias(newMedias);
        } else if (state == State.Created) {
            this.medias = newMedias;
        }
    }

    @Override
    public void addMedia(Media media1, Media... otherMedias) {
        Set<Media> newMedias = EnumSet.copyOf(medias);
        newMedias.add(media1);
        newMedias.addAll(Arrays.asList(otherMedias));
        setMedia(newMedias.toArray(new Media[0]));
    }

    /**
     * Builds the current set minus the given media and hands it to setMedia(Media...). Removing
     * every media gives an empty array, and EnumSet.copyOf on an empty non-EnumSet list throws
     * IllegalArgumentException, so a call can't be left with no media this way. For example, with
     * {AUDIO}, removeMedia(AUDIO) throws.
     */
    @Override
    public void removeMedia(Media media1, Media... otherMedias) {
        Set<Media> newMedias = EnumSet.copyOf(medias);
        newMedias.remove(media1);
        newMedias.removeAll(Arrays.asList(otherMedias));
        setMedia(newMedias.toArray(new Media[0]));
    }

    @Override
    public void acceptMediaOffer(Media media) {
        handleAcceptMedia(media);
    }

    @Override
    public void rejectMediaOffer(Media media) {
        handleRejectMedia(media);
    }

    @Override
    public long getDuration() {
        if (!isEnded()) {
            return startTime == 0 ? 0 : Math.max(0, System.currentTimeMillis() - startTime);
        }
        return getTalkDuration();
    }

    /**
     * Clears the pending flag first. The offered media is added through addMedias only if it is
     * missing from the set and the call is Talking. In any other state the acceptance is dropped.
     */
    private void handleAcceptMedia(Media media) {
        mediaOfferPending = false;
        State state = getState();
        logger.logDebug(logTag, "[M800CallDelegate] <acceptMediaOffer> media: " + medias + " " + state);
        Preconditions.requireNonNull(media);
        if (!medias.contains(media)) {
            if (state == State.Talking) {
                addMedias(media);
            }
        }
    }

    /**
     * Only a video offer can actually be rejected, and only while Talking and not already in the
     * set. An audio offer is logged and left alone.
     */
    private void handleRejectMedia(Media media) {
        mediaOfferPending = false;
        State state = getState();
        logger.logDebug(logTag, "[M800CallDelegate] <rejectMediaOffer> media: " + medias + " " + state);
        Preconditions.requireNonNull(media);
        if (!medias.contains(media)) {
           if (state == State.Talking) {
               switch (media) {
                   case VIDEO:
                       call.rejectVideoOffer();
                       break;
                   case AUDIO:
                       logger.logDebug(logTag, "Cannot reject audio offer.");
                       break;
               }
           }
        }
    }

    @Override
    public IM800CallVideoController getVideoController() {
        return videoController;
    }

    @Override
    public boolean isEnded() {
        return state == State.Terminated || state == State.Destroyed;
    }

    @Override
    public void setForceHeld(boolean onHold) {
        if (!active) {
            logger.logError(logTag, "Failed to setIsForceHeld() - call session is inactive");
            return;
        }
        // Because the flag is either !onHold or already onHold, this behaves as set(onHold). The
        // flag is stored before the state checks below, so onCallHoldByLocal and
        // onCallUnholdByRemote see the new value.
        forceHeld.compareAndSet(!onHold, onHold);
        State state = getState();
        if (onHold) {
            if (state == State.Created) {
                // A call that is not yet connected is ended instead of held. hangUp rejects an
                // unanswered incoming call and terminates every other call.
                hangUp();
            } else if (state != State.RemoteHeld){
                if(!isEnded()) {
                    call.hold();
                }
            }
        } else {
            // The unhold is skipped before the call connects, while the remote side holds, after
            // the call ends, and while video is in the media set.
            if(state != State.Created
                    && state != State.RemoteHeld
                    && !isEnded()
                    && !hasVideo()) {
                call.unhold();
            }
        }
    }

    @Override
    public boolean hasVideo() {
        return this.medias.contains(Media.VIDEO);
    }

    @Override
    public void setSessionActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isSessionActive() {
        return this.active;
    }

    @Override
    public String getTag() {
        return callId;
    }

    @Override
    public void onCallHoldByLocal(M800Call call) {
        Preconditions.requireNonNull(call);
        logger.logDebug(logTag, "[M800CallDelegate] <callHoldByLocal> id: " + call.getCallId());
        setState(forceHeld.get() ? State.ForceHeld : State.Held);
    }

    @Override
    public void onCallUnholdByLocal(M800Call call) {
        Preconditions.requireNonNull(call);
        logger.logDebug(logTag, "[M800CallDelegate] <callUnholdByLocal> id: " + call.getCallId());
        setState(State.Talking);
    }

    @Override
    public void onCallHoldByRemote(M800Call call) {
        Preconditions.requireNonNull(call);
        logger.logDebug(logTag, "[M800CallDelegate] <callHoldByRemote> id: " + call.getCallId());
        setState(State.RemoteHeld);
    }

    @Override
    public void onCallUnholdByRemote(M800Call call) {
        Preconditions.requireNonNull(call);
        logger.logDebug(logTag, "[M800CallDelegate] <callUnHoldByRemote> id: " + call.getCallId());
        if (forceHeld.get()) {
            logger.logDebug(logTag, "call is force held!");
            call.hold();
        } else {
            setState(State.Talking);
        }
    }

    @Override
    public void onCallTalking(M800Call call) {
        logger.logDebug(logTag, "[M800CallDelegate] <callBeginTalking> id: " + call.getCallId());
        if (startTime == 0){
            startTime = System.currentTimeMillis();
        }
        setState(State.Talking);
    }

    @Override
    public void onCallTerminated(M800Call call, int status, Map<String, String> userInfo) {
        if (state == State.Terminated) {
            return;
        }
        logger.logDebug(logTag, "[M800CallDelegate] <callTerminated> id: " + call.getCallId() +
                "  status: " + status + "  userInfo: " + userInfo);

        // Status 0 leaves terminateCode as it was, 0 unless set earlier. getTerminateCode()
        // returns terminateCode, and notifyCallEnded turns it into a CallErrorCode.
        if (status != 0) {
            // A null userInfo, or one without a "Reason" entry, both give a null reason.
            String reason = userInfo == null || !userInfo.containsKey("Reason") ? null : userInfo.get("Reason");
            terminateCode = toTerminateCode(status, reason);
        }
        endTime = System.currentTimeMillis();
        mediaOfferPending = false;
        setState(State.Terminated);
        notifyCallEnded(status);
    }

    /**
     * Turns terminateCode into a CallErrorCode and a CallResult, then writes one history record.
     * The record uses getCallId(), so a push call is logged under its push id. Onnet calls record
     * a charge of 0; any other call type, including null, asks the rate manager.
     */
    private void notifyCallEnded(int status) {
        CallErrorCode errorCode = CallErrorCode.fromCode(getTerminateCode());
        CallResult result = this.resolveCallResult(errorCode, getTalkDuration());
        CallHistoryLogger.logCall(getCallId(),
                call.getStartTime().getTime(),
                call.getRemoteUsername(),
                call.getRemoteCarrier(),
                direction == IM800CallControl.Direction.Incoming,
                result,
                getTalkDuration(),
                status,
                getCallType() == IM800CallControl.CallType.Onnet ? 0 : getCallCharge(),
                getMedia().contains(Media.VIDEO),
                false
        );
    }

    @Override
    public void onCallWillDestroy(M800Call call) {
        logger.logDebug(logTag, "[M800CallDelegate] <callWillDestroy> id: " + call.getCallId());
        setState(State.Destroyed);
        mediaOfferPending = false;
        this.call.removeDelegate(this);
        audioController.removeListener(this);
        videoController.detach();
    }

    @Override
    public void onNetworkQualityReport(final M800Call call, final long sent, final long received) {
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (MediaListener listener : mediaListeners) {
                    listener.onBytesTransferred(sent, received);
                }
            }
        });
    }

    @Override
    public void onNewMediaOffer(final M800Call call, final M800Call.M800CallMediaType type) {
        logger.logDebug(logTag, "[M800CallDelegate] <callNewMediaOffer> id: " + call.getCallId() +
                "  media: " + type);
        mediaOfferPending = true;

        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (MediaListener listener : mediaListeners) {
                    if (type == M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO) {
                        listener.onMediaStarted(Media.VIDEO, call.getCallId());
                    }
                }
            }
        });
    }

    /**
     * Reads the call's own state. Answering always maps to Answering, Idle is handled as described
     * below, and any other call state leaves the session state unchanged. answer(), onCallProgress
     * and onCallEstablishing all use this.
     */
    private void handleCallState(M800Call call){
        M800Call.M800CallState callState = call.getState();
        switch (callState) {
            case Answering:
                setState(State.Answering);
                break;
            case Idle:
                // Idle becomes Answering only after answer() has set the answered flag. Otherwise
                // Idle leaves the state unchanged.
                if(answered.get()){
                    setState(State.Answering);
                }
                break;
        }
    }

    @Override
    public void onCallReconnecting(M800Call call, int attemps, boolean needReanswer) {
        logger.logDebug(logTag, "[M800CallDelegate] <callReconnecting> id: " + call.getCallId() +
                "  attempts: " + attemps + "  isPeerReconnecting: " + needReanswer);
        setState(IM800CallSession.State.Reconnecting);
    }

    @Override
    public void onCallDial(M800Call call) {
        logger.logDebug(logTag, "[M800CallDelegate] <callDial> id: " + call.getCallId());
    }

    @Override
    public void onCallProgress(M800Call call, int status, Map<String, String> userInfo) {
        logger.logDebug(logTag, "[M800CallDelegate] <callProgress> id: " + call.getCallId() +
                "  code: " + status + "  userInfo: " + userInfo);
        handleCallState(call);
    }

    @Override
    public void onCallEstablishing(M800Call call) {
        logger.logDebug(logTag, "[M800CallDelegate] <callEstablishing> id: " + call.getCallId());
        handleCallState(call);
    }

    @Override
    public void onCallWillStartMedia(final M800Call call, final long duration) {
        logger.logDebug(logTag, "[M800CallDelegate] <callWillStartMedia> id: " + call.getCallId());

        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Media media = duration == M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO.ordinal() ? Media.VIDEO : Media.AUDIO;
                for (MediaListener listener : mediaListeners) {
                    listener.onMediaFailed(media, call.getCallId());
                }
            }
        });
    }

    @Override
    public void onCallFailedToReconnect(M800Call call, int attempts) {
        logger.logDebug(logTag, "[M800CallDelegate] <callFailedToReconnect> id: " + call.getCallId() +
                "  attempts: " + attempts);
    }

    @Override
    public void onMediaSecurityChanged(final M800Call call, final boolean secure) {
        logger.logDebug(logTag, "[M800CallDelegate] <callMediaSecurity> id: " + call.getCallId() +
                ", isSecure: " + secure);
        this.mediaSecure = secure;

        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (MediaListener listener : mediaListeners) {
                    listener.onMediaStateChanged(secure, call.getCallId());
                }
            }
        });

    }

    @Override
    public void onFilePlaybackStarted(M800Call call) {
        logger.logDebug(logTag, "[M800CallDelegate] <callStartPlayingFilePlayback> id: " + call.getCallId());
    }

    @Override
    public void onFilePlaybackRestarted(M800Call call) {
        logger.logDebug(logTag, "[M800CallDelegate] <callRestartPlayingFilePlayback> id: " + call.getCallId());
    }

    @Override
    public void onFilePlaybackFailed(M800Call call) {
        logger.logDebug(logTag, "[M800CallDelegate] <callFailedToPlayFilePlayback> id: " + call.getCallId());
    }

    @Override
    public void onLocalSurfaceViewCreated(M800Call call, SurfaceView view) {
        logger.logDebug(logTag, "[M800CallDelegate] <callEvLocalSurfaceViewCreated> id: " + call.getCallId() + " view: " + view.getId());
        videoController.setLocalSurface(view);
    }

    @Override
    public void onRemoteSurfaceViewCreated(M800Call call, SurfaceView view) {
        logger.logDebug(logTag, "[M800CallDelegate] <callEvRemoteSurfaceViewCreated> id: " + call.getCallId() + " view: " + view.getId());
        videoController.setRemoteSurface(view);
    }

    @Override
    public void onMediaAccepted(final M800Call call, final M800Call.M800CallMediaType type, long callDuration) {
        logger.logDebug(logTag, "[M800CallDelegate] <callMediaAccepted> M800CallMediaType: " + type);
        if (M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO == type) {
            addMedias(Media.VIDEO);
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (MediaListener listener : mediaListeners) {
                        listener.onMediaPaused(Media.VIDEO, call.getCallId());
                    }
                }
            });
        }
    }

    @Override
    public void onMediaRemoved(final M800Call call, final M800Call.M800CallMediaType type, long callDuration) {
        logger.logDebug(logTag, "[M800CallDelegate] <callMediaRemoved> M800CallMediaType: " + type);
        if (M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO == type) {
            mediaOfferPending = false;
            removeMedias(Media.VIDEO);
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (MediaListener listener : mediaListeners) {
                        listener.onMediaResumed(Media.VIDEO, call.getCallId());
                    }
                }
            });
        }
    }

    @Override
    public void onMediaStreamLost(final M800Call call, final M800Call.M800CallMediaType type, long callDuration) {
        logger.logDebug(logTag, "[M800CallDelegate] <callMediaStreamLost> M800CallMediaType: " + type);
        if (M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO == type) {
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (MediaListener listener : mediaListeners) {
                        listener.onMediaMuted(Media.VIDEO, call.getCallId());
                    }
                }
            });
        }
    }

    @Override
    public void onMediaStreamResumed(final M800Call call, final M800Call.M800CallMediaType type, long callDuration) {
        logger.logDebug(logTag, "[M800CallDelegate] <callMediaStreamResumed> M800CallMediaType: " + type);
        if (M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO == type) {
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (MediaListener listener : mediaListeners) {
                        listener.onMediaUnmuted(Media.VIDEO, call.getCallId());
                    }
                }
            });
        }
    }

    @Override
    public void onMediaRejected(final M800Call call, final M800Call.M800CallMediaType type, long callDuration) {
        logger.logDebug(logTag, "[M800CallDelegate] <callMediaRejected> M800CallMediaType: " + type);
        if (hasVideo() && M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO == type) {
            removeMedias(Media.VIDEO);
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (MediaListener listener : mediaListeners) {
                        listener.onMediaStopped(Media.VIDEO, call.getCallId());
                    }
                }
            });
        }
    }

    @Override
    public void onPeerCameraStatusChanged(final M800Call call, final M800Client.M800VideoCameraSelection camera) {
        logger.logDebug(logTag, "[M800CallDelegate] <callPeerCameraStatusChange> M800VideoCameraSelection: " + camera);
        if (hasVideo()) {
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    videoController.selectCamera(camera);
                }
            });
        }
    }

    // Time between the start of talking and termination, 0 if the call never started talking
    private long getTalkDuration() {
        long start = startTime;
        long end = endTime;

        // For example, a start of 1000 and an end of 4000 give 3000. A start of 0, or an end of 0
        // before termination, gives 0.
        return end > start && start > 0 ? end - start : 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CallSession {");
        sb.append("direction=").append(direction);
        sb.append(", type=").append(callType);
        sb.append(", id='").append(callId).append('\'');
        sb.append(", medias=").append(medias);
        sb.append(", state=").append(state);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InternalCallSession)) return false;

        InternalCallSession session = (InternalCallSession) o;
        return getCallId().equals(session.getCallId());
    }

    @Override
    public int hashCode() {
        return getCallId().hashCode();
    }

    // Maps a SIP response status to the SDK's terminate code
    private int toTerminateCode(int status, String reason) {
        // Starts at 1, but every branch except incoming 487 assigns a new value, so 1 is returned
        // only for incoming 487. Unlisted statuses give 6. For example, 408 gives 6 for an
        // incoming call and 11 for an outgoing one.
        int code = 1;

        final boolean isIncoming = call.getDirection() == M800Call.M800CallDirection.Incoming;

        switch (status) {
            case 481:
                code = 2;
                break;
            case 480:
                code = 11;
                break;
            case 408:
                code = isIncoming ? 6 : 11;
                break;
            case 503:
                code = 4;
                break;
            case 403:
                code = 3;
                break;
            case 603:
                // A 603 whose reason mentions incompatible media security gives 21. Any other 603,
                // including one with a null or empty reason, gives 16.
                if (!TextUtils.isEmpty(reason) && reason.contains("Incompatible media security")) {
                    code = 21;
                } else {
                    code = 16;
                }
                break;
            case 410:
                code = isIncoming ? 7 : 12;
                break;
            case 404:
                code = 10;
                break;
            case 484:
                code = 13;
                break;
            case 487:
                // an outgoing call falls through and is handled like 486
                if (isIncoming) break;
            case 486:
                code = 14;
                break;
            case 501:
                code = 15;
                break;
            case 505:
                code = 5;
                break;
            case 402:
                // A 402 whose reason contains that rating failure text gives 18. Any other 402
                // gives 20.
                if (reason != null && reason.contains("DIAMETER_RATING_FAILED 5031")) {
                    code = 18;
                } else {
                    code = 20;
                }
                break;
            case 604:
                code = 17;
                break;
            default:
                code = 6;
                break;
        }
        logger.logDebug(logTag, "Terminate code:" + code);
        return code;
    }


    /**
     * A result mapped as Normal with zero talk time means the call never reached talking. In that
     * case an outgoing call is recorded as Canceled and an incoming one as Missed; other results
     * are kept as they are.
     */
    private CallResult resolveCallResult(CallErrorCode callErrorCode, long duration) {
        CallResult result = CallResult.getCallResult(callErrorCode);
        if (duration == 0 && result == CallResult.Normal) {
            if (direction == IM800CallControl.Direction.Outgoing) {
                result = CallResult.Canceled;
            } else {
                result = CallResult.Missed;
            }
        }
        return result;
    }

    /**
     * Asks the SDK's rate manager for the charge, using the remote username and the talk duration
     * in milliseconds.
     */
    private double getCallCharge() {
        double callCharge = M800SDK.getInstance().getRateManager().getRate(call.getRemoteUsername(), getTalkDuration());
        return callCharge;
    }
}
