/*
 * Receives call events from the native MSME core through a single shared MSMECallDelegate and
 * passes them on to the M800CallDelegate objects registered for that call. Delegates are held in
 * two levels: first by call id, then by the delegate's hashCode written as a string. Most
 * callbacks turn the native MSMECallRef into an M800Call with CallSession.getCall(ref.lock()),
 * look up that call's delegates and invoke the matching method on each one, catching exceptions so
 * a failing delegate does not stop the rest. Some events also switch audio communication mode on
 * or off, and callWillDestroy drops the call's session and delegate map after notifying.
 */
package com.m800.msme.audio;

import android.view.SurfaceView;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallDelegate;
import com.m800.msme.api.M800Client;
import com.m800.msme.jni.EMsmeMediaType;
import com.m800.msme.jni.MSMECallDelegate;
import com.m800.msme.jni.MSMECallRef;
import com.m800.msme.jni.MSMEVideoCameraSelection;
import com.m800.msme.jni.StringMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The singleton to redirect the call events to call delegate.
 *
 */
public class CallEventCenter extends MSMECallDelegate {

    /**
     * Created eagerly when the class loads. Together with the private constructor, this makes it
     * the only instance, so every registration and every core callback goes through the same
     * delegate map.
     */
    private static CallEventCenter instance = new CallEventCenter();
    /**
     * Tag passed to every Log call made in this class.
     */
    private static String TAG = "M800CallEventCenter";

    // call id -> delegate list for the call
    private Map<String, Map<String, M800CallDelegate>> delegates = new ConcurrentHashMap<String, Map<String, M800CallDelegate>>();

    private CallEventCenter() {
    }

    /**
     * Returns the one shared instance and never creates another; callers register and remove
     * delegates on it.
     */
    public static CallEventCenter getInstance() {
        return instance;
    }

    /**
     * Add specific call delegate to the event centre.
     *
     * @param delegate
     */
    public void addCallDelegate(M800Call call, M800CallDelegate delegate) {
        Log.debug(TAG, "addCallDelegate:" + delegate);
        // A null call or a null delegate is only logged and ignored, so nothing is registered and
        // no exception reaches the caller.
        if (call == null) {
            Log.error(TAG, "Error: invalid parameter - call session is null.");
            return;
        }

        if (delegate == null) {
            Log.error(TAG, "Error: cannot add null delegate.");
            return;
        }

        String sid = call.getCallId();
        Log.debug(TAG, "addCallDelegate for call:" + sid);
        Map<String, M800CallDelegate> delegateMap;
        // Locking here makes the check for a missing map and the insertion of a new one a single
        // step. Without it, two threads adding the first delegates for the same call could each
        // create a map, and the later put would replace the earlier map and lose its delegate.
        synchronized (delegates) {
            delegateMap = delegates.get(sid);
            if (delegateMap == null) {
                delegateMap = new ConcurrentHashMap<String, M800CallDelegate>();
                delegates.put(sid, delegateMap);
            }
        }

        // The key is the delegate's hashCode as text. A second delegate whose hashCode equals an
        // existing one's is reported as already present and is not added. Registering the same
        // object twice is therefore a logged no-op.
        String key = String.valueOf(delegate.hashCode());
        if (delegateMap.containsKey(key)) {
            Log.warn(TAG, "Warning: already had this delegate:" + delegate);
            return;
        }

        delegateMap.put(key, delegate);
        Log.debug(TAG, "addCallDelegate()-Exit");
    }

    public void removeCallDelegate(M800Call call, M800CallDelegate delegate) {
        Log.debug(TAG, "removeCallDelegate:" + delegate);
        if (call == null) {
            Log.error(TAG, "Error: invalid parameter - call session is null.");
            return;
        }

        if (delegate == null) {
            Log.warn(TAG, "Warning: cannot remove null delegate");
            return;
        }

        // Lookup is by call id. A call that never had delegates registered, or whose map was
        // already dropped in callWillDestroy, has no map, so the method returns without change.
        String sid = call.getCallId();
        Log.debug(TAG, "removeCallDelegate for call:" + sid);
        Map<String, M800CallDelegate> delegateMap = delegates.get(sid);
        if (delegateMap == null) {
            Log.debug(TAG, "Not contains this delegate.");
            return;
        }

        // Removal uses the same hashCode key as addCallDelegate, so it removes whichever delegate
        // is stored under that key. A key that is not present leaves the map unchanged.
        delegateMap.remove(String.valueOf(delegate.hashCode()));
        Log.debug(TAG, "removeCallDelegate()-Exit");
    }


    /**
     * Get delegate list for the specific call.
     *
     * @param call call that we want to get the list
     * @return Key-delegate instance map
     */
    private Map<String, M800CallDelegate> getDelegates(M800Call call) {
        // In case no one will be notified
        Map<String, M800CallDelegate> ret = new HashMap<String, M800CallDelegate>();
        // A null call gives a null result. A call with no registered delegates gives the fresh
        // empty HashMap, so a caller's loop over values() runs zero times and notifies nobody.
        String sid = null;
        if (call == null) {
            Log.error(TAG, "Error: invalid parameter - call is null.");
            ret = null;
        } else {
            sid = call.getCallId();
            Map<String, M800CallDelegate> allDelegates = delegates.get(sid);
            if (allDelegates != null) {
                // Returns the live per-call ConcurrentHashMap rather than a copy. Its iterators
                // are weakly consistent, so delegates added or removed while an event is being
                // dispatched cause no ConcurrentModificationException, though they may or may not
                // see that event.
                ret = allDelegates;
            }
        }

        return ret;
    }

    @Override
    public String uniqueKey() {
        // Uses this object's toString() text as its key. Because there is only one instance, there
        // is only one such key.
        return this.toString();
    }


    /* Below methods implement the callbacks from MSME core. Will redirect it
     * to call delegate. */

    @Override
    public void callHoldByLocal(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callHoldByLocal");
        // lock() yields the core call object behind the reference, and CallSession maps it to the
        // M800Call handed to delegates.
        M800Call call = CallSession.getCall(_sender.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onCallHoldByLocal(call);
                }catch (Exception e){
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callUnholdByLocal(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callUnholdByLocal");
        M800Call call = CallSession.getCall(_sender.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onCallUnholdByLocal(call);
                }catch (Exception e){
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callHoldByRemote(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callHoldByRemote");
        M800Call call = CallSession.getCall(_sender.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onCallHoldByRemote(call);
                }catch (Exception e){
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callUnHoldByRemote(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callUnHoldByRemote");
        M800Call call = CallSession.getCall(_sender.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onCallUnholdByRemote(call);
                }catch (Exception e){
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callMuted(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callMuted");
        M800Call call = CallSession.getCall(_sender.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {

        }

    }

    @Override
    public void callUnmuted(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callUnmuted");
        M800Call call = CallSession.getCall(_sender.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {

        }

    }

    @Override
    public void callStartPlayingFilePlayback(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callStartPlayingFilePlayback");
        M800Call call = CallSession.getCall(_sender.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onFilePlaybackStarted(call);
                }catch (Exception e){
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callRestartPlayingFilePlayback(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callRestartPlayingFilePlayback");
        M800Call call = CallSession.getCall(_sender.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onFilePlaybackRestarted(call);
                }catch (Exception e){
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callFailedToPlayFilePlayback(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callFailedToPlayFilePlayback");
        M800Call call = CallSession.getCall(_sender.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onFilePlaybackFailed(call);
                }catch (Exception e){
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callBeginTalking(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callBeginTalking");
        M800Call call = CallSession.getCall(_sender.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onCallTalking(call);
                }catch (Exception e){
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callTerminated(MSMECallRef _sender, long _data2, StringMap _data3) {
        // _data2 carries the termination status code; it is logged here and later given to
        // delegates as an int.
        Log.debug(TAG, "callTerminated with code:" + _data2);
        M800Call call = CallSession.getCall(_sender.lock());
        Log.debug(TAG, "callTerminated - setCommunicationMode to false for call "
                + call.getCallId());
        // Audio communication mode is switched off for this call id before any delegate hears of
        // the termination.
        M800ClientFactory.getAudio().setCommunicationMode(false, false,
                call.getCallId());

        // The native StringMap is converted once, and the same Map instance is given to every
        // delegate.
        Map<String, String> data = Converters.toMap(_data3);
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                // Narrowing cast from long to int keeps only the low 32 bits. For example, 5 stays
                // 5, but 4294967301 (2^32 + 5) also becomes 5.
                int status = (int)_data2;
                try {
                    delegate.onCallTerminated(call, status, data);
                }catch (Exception e){
                    Log.debug(TAG, "callTerminated", e);
                }
            }
        }
    }

    @Override
    public void callDial(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callDial");
        M800Call call = CallSession.getCall(_sender.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onCallDial(call);
                }catch (Exception e){
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callWillStartMedia(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callWillStartMedia: "+ _data2);
        M800Call call = CallSession.getCall(_sender.lock());
        Log.debug(TAG, "callEstablishing - setCommuicationMode to true for call "
                + call.getCallId());
        // Communication mode is switched on here, in callEstablishing and in callMediaAccepted,
        // each time before delegates are told. setCommunicationMode is therefore called again on
        // each of these events for the same call.
        M800ClientFactory.getAudio().setCommunicationMode(true, false,
                call.getCallId());

        for(M800CallDelegate delegate : getDelegates(call).values()){
            if(delegate != null){
                try{
                    // _data2 is passed to the delegate unchanged as a long.
                    delegate.onCallWillStartMedia(call, _data2);
                } catch (Exception e){
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callEstablishing(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callEstablishing");
        M800Call call = CallSession.getCall(_sender.lock());
        Log.debug(TAG, "callEstablishing - setCommuicationMode to true for call "
                + call.getCallId());
        // Same switch as in callWillStartMedia. A call that goes through both events has
        // communication mode set to true twice for the same call id.
        M800ClientFactory.getAudio().setCommunicationMode(true, false,
                call.getCallId());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onCallEstablishing(call);
                } catch (Exception e) {
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callAnswering(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callAnswering");
        M800Call call = CallSession.getCall(_sender.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {

        }
    }

    @Override
    public void callAnswered(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callAnswered");
        M800Call call = CallSession.getCall(_sender.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {

        }
    }

    @Override
    public void callProgress(MSMECallRef _sender, long _data2, StringMap _data3) {
        Log.debug(TAG, "callProgress");
        M800Call call = CallSession.getCall(_sender.lock());
        // Progress details are converted from the native StringMap once per event and shared by
        // all delegates.
        Map<String, String> data = Converters.toMap(_data3);
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    // The same long-to-int narrowing as in callTerminated is applied to the
                    // progress status before it is passed on.
                    int status = (int)_data2;
                    delegate.onCallProgress(call, status, data);
                } catch (Exception e) {
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callWillDestroy(MSMECallRef _sender, long _data2) {
        Log.debug(TAG, "callWillDestroy");
        M800Call call = CallSession.getCall(_sender.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    // Delegates are notified while the call is still in CallSession and its
                    // delegate map still exists, so they can still use both during this callback.
                    delegate.onCallWillDestroy(call);
                }catch (Exception e){
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
        // Cleanup happens only after every delegate has run. After that, later events for this
        // call id find no delegates, and delegates registered later start a new map.
        CallSession.removeCall(call);
        delegates.remove(call.getCallId());
    }

    @Override
    public void networkQualityReport(MSMECallRef _sender, long _data2, long _data3) {
        Log.debug(TAG, "networkQualityReport");
        M800Call call = CallSession.getCall(_sender.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    // Both report values are passed through as raw longs, without conversion.
                    delegate.onNetworkQualityReport(call, _data2, _data3);
                } catch (Exception e) {
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public boolean isNeedToRemove() {
        // Returns false unconditionally, so this shared delegate never reports itself as
        // removable.
        return false;
    }

    @Override
    public void callNewMediaOffer(MSMECallRef _sender, EMsmeMediaType _data2) {
        Log.debug(TAG, "callNewMediaOffer: " + _data2);
        M800Call call = CallSession.getCall(_sender.lock());

        // Only eMSME_MEDIA_VIDEO maps to the video type. Any other value, null included, stays
        // audio; for example, an audio offer gives M800_CALL_MEDIA_TYPE_AUDIO.
        M800Call.M800CallMediaType type = M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_AUDIO;
        if(_data2 == EMsmeMediaType.eMSME_MEDIA_VIDEO){
            type = M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO;
        }

        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onNewMediaOffer(call, type);
                } catch (Exception e) {
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callEvLocalSurfaceViewCreated(MSMECallRef src, Object surface) {
        Log.debug(TAG, "callEvLocalSurfaceViewCreated");

        M800Call call = CallSession.getCall(src.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    // The surface arrives as Object and is cast to SurfaceView. If the object is
                    // of another type, the ClassCastException is thrown inside the try block and
                    // only logged, and the loop goes on to the other delegates.
                    delegate.onLocalSurfaceViewCreated(call, (SurfaceView)surface);
                } catch (Exception e) {
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callEvRemoteSurfaceViewCreated(MSMECallRef src, Object surface) {
        Log.debug(TAG, "callEvRemoteSurfaceViewCreated");

        M800Call call = CallSession.getCall(src.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    // Same cast and handling as for the local surface, but delivered through
                    // onRemoteSurfaceViewCreated.
                    delegate.onRemoteSurfaceViewCreated(call, (SurfaceView)surface);
                } catch (Exception e) {
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callReconnecting(MSMECallRef src, final int attemptsLeft, boolean isPeer) {
        Log.debug(TAG, "callReconnecting - attempts: " + attemptsLeft + "isPeer: " + isPeer);
        M800Call call = CallSession.getCall(src.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    // attemptsLeft and isPeer are passed on exactly as received from the core.
                    delegate.onCallReconnecting(call, attemptsLeft, isPeer);
                } catch (Exception e) {
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callFailedToReconnect(MSMECallRef src, final int status) {
        Log.debug(TAG, "callFailedToReconnect");
        M800Call call = CallSession.getCall(src.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    // The status from the core is given to delegates without conversion.
                    delegate.onCallFailedToReconnect(call, status);
                } catch (Exception e) {
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callMediaAccepted(MSMECallRef src, EMsmeMediaType eType, long stamp) {
        Log.debug(TAG, "callMediaAccepted: " + eType);
        M800Call call = CallSession.getCall(src.lock());
        Log.debug(TAG, "callMediaAccepted - setCommuicationMode to true for call "
                + call.getCallId());
        // Communication mode is switched on again for this call before delegates learn that the
        // media was accepted.
        M800ClientFactory.getAudio().setCommunicationMode(true, false,
                call.getCallId());

        // Uses the same video-or-audio mapping as callNewMediaOffer; stamp is passed through as
        // given.
        M800Call.M800CallMediaType type = M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_AUDIO;
        if(eType == EMsmeMediaType.eMSME_MEDIA_VIDEO){
            type = M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO;
        }
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onMediaAccepted(call, type, stamp);
                } catch (Exception e) {
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callMediaRejected(MSMECallRef src, EMsmeMediaType type, long errorCode) {
        Log.debug(TAG, "callMediaRejected: " + type);
        M800Call call = CallSession.getCall(src.lock());

        // Every media type other than video is reported as audio. errorCode is passed on as a raw
        // long.
        M800Call.M800CallMediaType callMediaType = M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_AUDIO;
        if(type == EMsmeMediaType.eMSME_MEDIA_VIDEO){
            callMediaType = M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO;
        }
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onMediaRejected(call, callMediaType, errorCode);
                } catch (Exception e) {
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callMediaRemoved(MSMECallRef src, EMsmeMediaType type, long errorCode) {
        Log.debug(TAG, "callMediaRemoved: " + type);
        M800Call call = CallSession.getCall(src.lock());

        // Same media type mapping as for rejection, sent to onMediaRemoved with the unchanged
        // error code.
        M800Call.M800CallMediaType callMediaType = M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_AUDIO;
        if(type == EMsmeMediaType.eMSME_MEDIA_VIDEO){
            callMediaType = M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO;
        }
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onMediaRemoved(call, callMediaType, errorCode);
                } catch (Exception e) {
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callMediaStreamLost(MSMECallRef src, EMsmeMediaType type, long errorCode) {
        Log.debug(TAG, "callMediaStreamLost: " + type);
        M800Call call = CallSession.getCall(src.lock());

        // A lost video stream is reported as video; every other type is reported as audio.
        M800Call.M800CallMediaType callMediaType = M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_AUDIO;
        if(type == EMsmeMediaType.eMSME_MEDIA_VIDEO){
            callMediaType = M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO;
        }
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onMediaStreamLost(call, callMediaType, errorCode);
                } catch (Exception e) {
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callMediaStreamResumed(MSMECallRef src, EMsmeMediaType type, long errorCode) {
        Log.debug(TAG, "callMediaStreamResumed: " + type);
        M800Call call = CallSession.getCall(src.lock());

        // Same mapping as for a lost stream, so a resume is reported with the same media type as
        // the matching loss.
        M800Call.M800CallMediaType callMediaType = M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_AUDIO;
        if(type == EMsmeMediaType.eMSME_MEDIA_VIDEO){
            callMediaType = M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO;
        }
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onMediaStreamResumed(call, callMediaType, errorCode);
                } catch (Exception e) {
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callPeerCameraStatusChange(MSMECallRef src,  MSMEVideoCameraSelection _data2) {
        Log.debug(TAG, "callPeerCameraStatusChange: " + _data2.toString());
        M800Call call = CallSession.getCall(src.lock());

        // eMSME_VC_BACK maps to BACK and eMSME_VC_UNSPECIFIED maps to DESELECT. Any other
        // selection falls back to FRONT, so FRONT is also the result for values with no explicit
        // case.
        M800Client.M800VideoCameraSelection mediaCapability = M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_FRONT;
        if(_data2 == MSMEVideoCameraSelection.eMSME_VC_BACK) {
            mediaCapability = M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_BACK;
        } else if(_data2 == MSMEVideoCameraSelection.eMSME_VC_UNSPECIFIED) {
            mediaCapability = M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_DESELECT;
        }

        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onPeerCameraStatusChanged(call, mediaCapability);
                } catch (Exception e) {
                    Log.debug(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callMediaSecurity(MSMECallRef ref, EMsmeMediaType type, boolean isSecure) {
        Log.debug(TAG, "callMediaSecurity() : media = [" + type + "], isSecure = [" + isSecure + "]");

        // Only the security flag is forwarded to delegates; the media type is just logged.
        final M800Call call = CallSession.getCall(ref.lock());

        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (delegate != null) {
                try {
                    delegate.onMediaSecurityChanged(call, isSecure);
                } catch (Exception e) {
                    // Failures in this callback are logged at warn level, while the other
                    // callbacks log delegate failures at debug level.
                    Log.warn(TAG, "Executing delegate failed:", e);
                }
            }
        }
    }


}
