/*
 * Receives call events from the native media engine as one shared callback object and relays each
 * event to the application delegates registered for that call. Delegates live in a two-level map,
 * from call id to hash-code key to delegate. addCallDelegate fills it, and a call's entries are
 * dropped by removeCallDelegate or once the engine reports the call will be destroyed. Each
 * relayed event takes the same path: lock the native reference, map it to the public call object,
 * look up that call's delegates and invoke each one inside its own try block. Two events, media
 * start and termination, also switch the audio communication mode before delegates hear about
 * them.
 */
package com.m800.msme.impl;

import android.view.SurfaceView;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallDelegate;
import com.m800.msme.jni.EMsmeMediaType;
import com.m800.msme.jni.MSMECall;
import com.m800.msme.jni.MSMECallDelegate;
import com.m800.msme.jni.MSMECallRef;
import com.m800.msme.jni.StringMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class M800CallEventCenter extends MSMECallDelegate {
    private static M800CallEventCenter ourInstance = new M800CallEventCenter();
    private static String TAG = M800CallEventCenter.class.getSimpleName();
    /**
     * The outer key is the call id and the inner key is the delegate's hash code as a string. Both
     * levels are concurrent maps, so a dispatch loop iterating them while the app adds or removes
     * delegates does not throw ConcurrentModificationException.
     */
    private Map<String, Map<String, M800CallDelegate>> _callDelegates = new ConcurrentHashMap<String, Map<String, M800CallDelegate>>();

    public static M800CallEventCenter getInstance() {
        return ourInstance;
    }

    private M800CallEventCenter() {
    }

    /**
     * Null call or delegate is logged and ignored. The inner map for a call is created on its
     * first registration.
     */
    public void addCallDelegate(M800Call call, M800CallDelegate delegate) {
        Log.d(TAG,"addCallDelegate:" + delegate);
        if (call == null) {
            Log.e(TAG, "Error: invalid parameter - call session is null.");
            return;
        }
        if (delegate == null) {
            Log.e(TAG, "Error: cannot add null delegate.");
            return;
        }
        // Call ids key the outer map, so two M800Call objects that report the same id share one
        // delegate set.
        String callId = call.getCallId();
        Log.d(TAG, "addCallDelegate for call:" + callId);

        Map<String, M800CallDelegate> sessionDelegates = _callDelegates.get(callId);
        if (sessionDelegates == null) {
            sessionDelegates = new ConcurrentHashMap<String, M800CallDelegate>();
            _callDelegates.put(callId, sessionDelegates);
        }
        // The duplicate check goes by key, not identity. A different delegate whose hashCode
        // equals one already registered for this call is reported as already present and is not
        // added.
        String key = String.valueOf(delegate.hashCode());
        if (sessionDelegates.containsKey(key)) {
            Log.w(TAG, "Warning: already had this delegate:" + delegate);
            return;
        }

        sessionDelegates.put(key, delegate);

        Log.d(TAG, "addCallDelegate()-Exit");
    }

    public void removeCallDelegate(M800Call call, M800CallDelegate delegate) {
        Log.d(TAG, "removeCallDelegate:" + delegate);
        if (call == null || delegate == null) {
            Log.e(TAG, "Error: invalid parameter - call session or delegate is null.");
            return;
        }
        // Removal also goes by hash-code key, so it drops whichever delegate is stored under that
        // hash for the call. An emptied inner map stays until callWillDestroy removes the call's
        // entry.
        Map<String, M800CallDelegate> sessionDelegates = _callDelegates.get(call.getCallId());
        if (sessionDelegates != null) {
            sessionDelegates.remove(String.valueOf(delegate.hashCode()));
        }
    }

    /**
     * For a call with no registrations this returns a new empty HashMap that is never stored, so
     * the dispatch loops simply run zero times. For a null call it logs and returns null.
     */
    private Map<String, M800CallDelegate> getSessionDelegates(M800Call call) {
        Map<String, M800CallDelegate> list = null;
        if (call == null) {
            Log.e(TAG, "Error: invalid parameter - call is null.");
        } else {
            String callId = call.getCallId();
            list = _callDelegates.get(callId);
            if (list == null) {
                list = new HashMap<String, M800CallDelegate>();
            }
        }

        return list;
    }

    @Override
    public boolean isNeedToRemove()
    {
        return false;
    }

    @Override
    public String uniqueKey() {
        return this.toString();
    }

	/**
	 * Shape shared by the dispatch methods below. lock() yields the MSMECall, getCall maps it to
	 * the public M800Call, and each delegate call is wrapped so that an exception from one is
	 * logged and the remaining delegates still run. The ver argument is not forwarded here.
	 */
	@Override
    public void callHoldByLocal(MSMECallRef callRef, long ver) {
        Log.d(TAG, "callHoldByLocal");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    delegate.onCallHoldByLocal(mc);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }

            }
        }
    }

    /**
     * Same dispatch as the local hold, ending in onCallUnholdByLocal.
     */
    @Override
	public void callUnholdByLocal(MSMECallRef callRef, long ver) {
        Log.d(TAG, "callUnholdByLocal");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    delegate.onCallUnholdByLocal(mc);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }
            }
        }
    }

	/**
	 * Remote hold and unhold follow the path of the local pair, ending in onCallHoldByRemote and
	 * onCallUnholdByRemote.
	 */
	@Override
    public void callHoldByRemote(MSMECallRef callRef, long ver) {
        Log.d(TAG, "callHoldByRemote");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    delegate.onCallHoldByRemote(mc);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }
            }
        }
    }

    @Override
	public void callUnHoldByRemote(MSMECallRef callRef, long ver) {
        Log.d(TAG, "callUnHoldByRemote");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    delegate.onCallUnholdByRemote(mc);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }
            }
        }
    }

    @Override
	public void callMuted(MSMECallRef callRef, long ver) {
        // The call is still resolved and its delegate map fetched, so a failure in lock or getCall
        // would still surface for this event.
        Log.d(TAG, "callMuted");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        // Delegates are not notified of this event.
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            i.next();
        }
    }

    @Override
	public void callUnmuted(MSMECallRef callRef, long ver) {
        Log.d(TAG, "callUnmuted");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        // Delegates are not notified of this event.
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            i.next();
        }
    }

    /**
     * Start, restart and failure of file playback each map to their own delegate callback, with
     * only the call passed.
     */
    @Override
	public void callStartPlayingFilePlayback(MSMECallRef callRef, long ver) {
        Log.d(TAG, "callStartPlayingFilePlayback");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    delegate.onFilePlaybackStarted(mc);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }
            }
        }
    }

    @Override
    public void callRestartPlayingFilePlayback(MSMECallRef callRef, long ver) {
        Log.d(TAG, "callRestartPlayingFilePlayback");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {

                    try {
                        delegate.onFilePlaybackRestarted(mc);
                    } catch (Exception e) {
                        Log.d(TAG, "Executing delegate failed:",e);
                }
            }
        }
    }

    @Override
    public void callFailedToPlayFilePlayback(MSMECallRef callRef, long ver) {
        Log.d(TAG, "callFailedToPlayFilePlayback");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    delegate.onFilePlaybackFailed(mc);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }

            }
        }
    }

    /**
     * Talking is reported with the call alone, and ver is dropped.
     */
    @Override
    public void callBeginTalking(MSMECallRef callRef, long ver) {
        Log.d(TAG, "callBeginTalking");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    delegate.onCallTalking(mc);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }

            }
        }
    }

    @Override
	public void callTerminated(MSMECallRef callRef, long ver, StringMap userInfo) {
		// The ver value logged here is the same number later handed to delegates as the
		// termination code.
		Log.d(TAG, "callTerminated with code:" + ver);
		MSMECall call = callRef.lock();
		M800Call mc = M800CallImpl.getCall(call);
		Log.d(TAG, "callTerminated - setCommuicationMode to false for call "
				+ mc.getCallId());
		M800Audio am = M800Factory
				.getAudio();
		// Communication mode is turned off before any delegate runs. When onCallTerminated is
		// called, the audio director has already left call mode for this call id.
		am.setCommunicationMode(false, false, mc.getCallId());

        // userInfo is converted once, and the same Map instance is handed to every delegate in
        // turn.
        Map<String, String> info = M800Utils.fromStringMap(userInfo);
		Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
		for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

			M800CallDelegate delegate = i.next();
			if (delegate != null) {
                try {
                    // Narrowing to int keeps only the low 32 bits of ver. A value of 200 passes
                    // unchanged, while 2^32 + 5 arrives as 5.
                    int code = (int) ver;
                    delegate.onCallTerminated(mc, code, info);
                } catch (Exception e) {
                    Log.d(TAG, "callTerminated" ,e);
                }

			}
		}
	}

    /**
     * Dial is reported with the call only, and it does not touch communication mode.
     */
    @Override
	public void callDial(MSMECallRef callRef, long ver) {
        Log.d(TAG, "callDial");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    delegate.onCallDial(mc);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }

            }
        }
    }

    @Override
	public void callWillStartMedia(MSMECallRef callRef, long ver) {
        Log.d(TAG, "callWillStartMedia");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Log.d(TAG, "callWillStartMedia - setCommuicationMode to true for call " + mc.getCallId());
        M800Audio am = M800Factory.getAudio();
        // Communication mode is switched on, without a sound, before onCallWillStartMedia runs.
        // Unlike most events here, ver is passed on to the delegate.
        am.setCommunicationMode(true, false, mc.getCallId());

        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    delegate.onCallWillStartMedia(mc, ver);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }

            }
        }
    }

    /**
     * Establishing leaves the audio mode alone, like dial.
     */
    @Override
	public void callEstablishing(MSMECallRef callRef, long ver) {
        Log.d(TAG, "callEstablishing");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    delegate.onCallEstablishing(mc);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }
            }
        }
    }

    @Override
	public void callAnswering(MSMECallRef callRef, long ver) {
        // Neither answering nor answered changes communication mode. In the shown events that
        // switch happens only in callWillStartMedia.
        Log.d(TAG, "callAnswering");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        // Delegates are not notified of this event.
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            i.next();
        }
    }

    @Override
	public void callAnswered(MSMECallRef callRef, long ver) {
        Log.d(TAG, "callAnswered");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        // Delegates are not notified of this event.
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            i.next();
        }
    }

    @Override
	public void callProgress(MSMECallRef callRef, long ver, StringMap userInfo) {
        Log.d(TAG, "callProgress");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);

        Map<String, String> info = M800Utils.fromStringMap(userInfo);

        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    // Same narrowing as in callTerminated: the progress code keeps only the low 32
                    // bits of ver.
                    int code = (int) ver;
                    delegate.onCallProgress(mc, code, info);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }
            }
        }
    }

    @Override
	public void callWillDestroy(MSMECallRef callRef, long ver) {
        Log.d(TAG, "callWillDestroy");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    delegate.onCallWillDestroy(mc);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }
            }
        }
        // The call's delegate map is dropped only after every delegate has been notified, so
        // delegates are still reachable during onCallWillDestroy. A later addCallDelegate for the
        // same call id starts a new empty map.
        _callDelegates.remove(mc.getCallId());
    }

    @Override
    public void networkQualityReport(MSMECallRef callRef, long ver, long reportId) {
        Log.d(TAG, "networkQualityReport");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    // Both ver and reportId are passed through as longs, without narrowing.
                    delegate.onNetworkQualityReport(mc, ver, reportId);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }
            }
        }
    }

    @Override
    public void callNewMediaOffer(MSMECallRef callRef, EMsmeMediaType media) {
        Log.d(TAG, "callNewMediaOffer");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    // Only eMSME_MEDIA_VIDEO maps to the video type, and every other media value
                    // is reported as audio.
                    delegate.onNewMediaOffer(mc, media == EMsmeMediaType.eMSME_MEDIA_VIDEO
                            ? M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO
                            : M800Call.M800CallMediaType.M800_CALL_MEDIA_TYPE_AUDIO);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }
            }
        }
    }

    @Override
    public void callEvLocalSurfaceViewCreated(MSMECallRef callRef,
	    Object Viewobj) {
        Log.d(TAG, "callEvLocalSurfaceViewCreated");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    // The cast sits inside the try. If the engine passes something that is not a
                    // SurfaceView, the ClassCastException is caught and logged once per delegate
                    // and no delegate receives a view. A null object is passed on as null.
                    SurfaceView view = (SurfaceView)Viewobj;
                    delegate.onLocalSurfaceViewCreated(mc, view);

                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }
            }
        }
    }

    @Override
    public void callEvRemoteSurfaceViewCreated(MSMECallRef callRef,
	    Object Viewobj) {
        // Same handling as the local view, forwarded to onRemoteSurfaceViewCreated.
        Log.d(TAG, "callEvRemoteSurfaceViewCreated");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    SurfaceView view = (SurfaceView)Viewobj;
                    delegate.onRemoteSurfaceViewCreated(mc, view);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }
            }
        }
    }

    public void callWillResume(MSMECallRef callRef, int sec) {
        Log.d(TAG, "callWillResume");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    delegate.onCallReconnecting(mc, sec, false);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }
            }
        }

    }

    @Override
    public void callReconnecting(MSMECallRef callRef, int attempt, boolean automatic) {
        // Logs under the name callResuming but forwards attempt and automatic unchanged.
        Log.d(TAG, "callResuming");
        MSMECall call = callRef.lock();
        M800Call mc = M800CallImpl.getCall(call);
        Collection<M800CallDelegate> list = getSessionDelegates(mc).values();
        for (Iterator<M800CallDelegate> i = list.iterator(); i.hasNext();) {

            M800CallDelegate delegate = i.next();
            if (delegate != null) {
                try {
                    delegate.onCallReconnecting(mc, attempt, automatic);
                } catch (Exception e) {
                    Log.d(TAG, "Executing delegate failed:",e);
                }
            }
        }
    }
}
