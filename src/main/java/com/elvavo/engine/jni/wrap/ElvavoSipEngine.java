/*
 * Wraps a native SIP engine handle behind a process-wide singleton and can swap between a primary
 * native engine and a secondary one created on first use. Most public calls wrap their work in a
 * Runnable and submit it to one single-thread executor, so registration, calls, cleanup and
 * switches run one at a time, in submission order, off the caller's thread, and return before the
 * work is done. A few getters and the mute and audio-output calls run on the caller's thread
 * instead. Every operation reaches the active engine through getSipEngine(), which reads
 * mCurrentSipEngine under the same instance lock that switchSipResource takes when it swaps
 * engines.
 */
package com.elvavo.engine.jni.wrap;

import android.content.Context;
import android.media.AudioManager;

import com.elvavo.Log;
import com.elvavo.engine.jni.CElvavoDeviceInfo;
import com.elvavo.engine.jni.CElvavoSipAudioOutType;
import com.elvavo.engine.jni.CElvavoSipEngineState;
import com.elvavo.engine.jni.SipProjectJNI;
import com.elvavo.engine.jni._ElvavoSipEngine;
import com.elvavo.engine.jni.map_string_string;
import com.elvavo.engine.sip.ElvavoSipAudioOutputType;
import com.elvavo.engine.sip.ElvavoSipLocalState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ElvavoSipEngine extends SipEngine {
	/**
	 * Matches one or more characters from space to tilde, that is printable single-byte ASCII
	 * only; an empty string does not match.
	 */
	private static final String VISIBLE_ASCII_REX = "[ -~]+";
	
	private final static String TAG = ElvavoSipEngine.class.getSimpleName();

	/**
	 * Set by the first getSingleton call and returned by every later one.
	 */
	private static ElvavoSipEngine sSipEngine = null;
	
	/**
	 * Created only on the first switch to the secondary resource, then kept for later switches.
	 */
	private _ElvavoSipEngine mSecondarySipEngine;
	
	/**
	 * Engine that all operations target; written inside switchSipResource's synchronized block and
	 * read through getSipEngine.
	 */
	private _ElvavoSipEngine mCurrentSipEngine;
	
	private _ElvavoSipEngine mPrimarySipEngine;
	
	private static final String DEFAULT_AGENT = "elvavo-android-client";
	
	/**
	 * Written only by the queued switch task; isCurrentUsedPrimaryEngine reads it from any thread
	 * without locking.
	 */
	private boolean mIsPrimary = true;
	
	/**
	 * Taken from the KMCCSID register parameter; isPushConnection compares it with DEFAULT_AGENT.
	 */
	private String mUserAgent = DEFAULT_AGENT;
	
	/**
	 * One worker thread, so queued tasks never overlap and keep submission order: a switch
	 * submitted before a call has finished before that call starts.
	 */
	private final ExecutorService mOperationQueue = Executors.newSingleThreadExecutor();
	
	/**
	 * Builds the primary native engine and attaches the four delegates held by the base class, so
	 * callbacks reach listeners from the start.
	 */
	protected ElvavoSipEngine() {
		mIsPrimary = true;
		if (mPrimarySipEngine == null) {
			Log.i(TAG, "new _ElvavoSipEngine()");
			mPrimarySipEngine = new _ElvavoSipEngine();
			Log.i(TAG, "setRegistDelegate " + mRegist);
			mPrimarySipEngine.setDelegate4Register(mRegist);
			Log.i(TAG, "setCallDelegate " + mCall);
			mPrimarySipEngine.setDelegate4Call(mCall);
			mPrimarySipEngine.setDelegate4Lifecycle(mLifecycleDelegate);
			mPrimarySipEngine.setDelegate4Media(mMediaDelegate);
		} 
		
		mCurrentSipEngine = mPrimarySipEngine;
	}
	
	private synchronized _ElvavoSipEngine getSipEngine() {
		return mCurrentSipEngine;
	}
	
	/**
	 * Queued, so any operation submitted after this call already targets the new engine.
	 */
	public void switchSipResource(final boolean isPrimary, final Context context) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "switchSipResource, current:" + (mIsPrimary ? "1" : "0"));

				// Asking for the resource already in use changes nothing; no cleanup or rewiring
				// happens.
				if (mIsPrimary == isPrimary) {
					Log.d(TAG, "[ElvavoSipEngine] Not switching resource since already in the desired one:" + isPrimary);
					return;
				}

				mIsPrimary = isPrimary;

				// Delegates are detached before cleanup so callbacks fired while the old engine
				// shuts down do not reach listeners.
				mCurrentSipEngine.setDelegate4Call(null);
				mCurrentSipEngine.setDelegate4Register(null);
				mCurrentSipEngine.setDelegate4Media(null);
				mCurrentSipEngine.setDelegate4Lifecycle(null);

				mCurrentSipEngine.cleanElvavoSipEngine(true);

				if ((!isPrimary) && (mSecondarySipEngine == null)) {
					Log.d(TAG, "Creating secondary SipEngine as firstly switch.");
					mSecondarySipEngine = new _ElvavoSipEngine();
				}

				// Swapped under the same lock as getSipEngine, so caller-thread getters see either
				// the old engine or the new one.
				synchronized (ElvavoSipEngine.this) {
					mCurrentSipEngine = isPrimary ? mPrimarySipEngine : mSecondarySipEngine;
				}

				// The newly current engine gets device info again here; with a null context it is
				// left without any.
				if (context != null) {
					CElvavoDeviceInfo devInfo = getDeviceInfo(context);
					if (devInfo != null) {
						mCurrentSipEngine.setDeviceInfo(devInfo);
					}
				}

				// The same delegates as before the switch are attached, so listeners keep
				// receiving events from whichever engine is active.
				mCurrentSipEngine.setDelegate4Register(mRegist);
				mCurrentSipEngine.setDelegate4Call(mCall);
				mCurrentSipEngine.setDelegate4Lifecycle(mLifecycleDelegate);
				mCurrentSipEngine.setDelegate4Media(mMediaDelegate);

				Log.d(TAG, "switchSipResource End, please update device info in case");

			}
		};
		mOperationQueue.submit(task);	
	}
	
	public boolean isCurrentUsedPrimaryEngine() {
		return mIsPrimary;
	}
	
	/**
	 * Synchronized on the class so concurrent first calls create only one instance.
	 */
	public static synchronized ElvavoSipEngine getSingleton() {
		Log.i(TAG, "getSingleton");
		if (sSipEngine == null) {
			Log.i(TAG, "new ElvavoSipEngine");
			sSipEngine = new ElvavoSipEngine();
		}
		return sSipEngine;
	}
	@Override
	public String getElvavoSipEngineVersion() {
		return _ElvavoSipEngine.getVersion();
	}
	@Override
	public void updateDeviceInfo(final Context context) {
		Runnable task = new Runnable() {
			public void run() {
				Log.i(TAG, "setDeviceInfo");
				if (context != null) {
					CElvavoDeviceInfo devInfo = getDeviceInfo(context);
					if (devInfo != null) {
						getSipEngine().setDeviceInfo(devInfo);
					}
				}
			}
		};
		mOperationQueue.submit(task);		
	}
	
	public void sipRegister(final HashMap<String, String> m) {
		Runnable task = new Runnable() {
			public void run() {
				// Read inside the queued task, so earlier queued operations have already finished;
				// registration goes ahead only when the native state maps to INIT or UNINIT.
				ElvavoSipLocalState state = sipGetEngineState();
				if (!state.equals(ElvavoSipLocalState.INIT) && !state.equals(ElvavoSipLocalState.UNINIT) ) {
					Log.w(TAG, "sipRegister already registered. CANCEL this.");
				} else {
					Log.w(TAG, "sipRegister NOT registered, start registering.");	
					Log.d(TAG, "sipRegister params:" + m.toString());
					
					// Example: a KMCCSID of "abc" makes isPushConnection return true; with no
					// KMCCSID the default agent is stored and it returns false.
					String kmccsid = m.get("KMCCSID");
					if (kmccsid == null) {
						kmccsid = DEFAULT_AGENT; 
					}
					mUserAgent = kmccsid;
					
					map_string_string tmp = new map_string_string();
					Iterator<String> iter = m.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						// Entries with a null key or a null value are dropped; all other entries
						// are copied into the native map unchanged.
						if (key == null) {
							continue;
						}
						if (m.get(key) == null) {
							continue;
						}
						tmp.set(key, m.get(key));
					} 
					try {
						Log.i(TAG, "sipRegister");
						getSipEngine().sipRegister(tmp);
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}
				}
			}
		};
		mOperationQueue.submit(task);		
	}
	
	public void sipUnRegist() {
		Runnable task = new Runnable() {
			public void run() {
				try {
					Log.i(TAG, "logOutSipEngine");
					getSipEngine().logOutSipEngine();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		};
		mOperationQueue.submit(task);	
	}
	@Override
	public boolean isPushConnection() {
		// Case-insensitive, so a KMCCSID of "ELVAVO-ANDROID-CLIENT" also counts as not a push
		// connection.
		return !DEFAULT_AGENT.equalsIgnoreCase(mUserAgent); 
	}
	
	@Override
	public void sipOnNetCall(final String profileName, final String number, String theme) {
		Runnable task = new Runnable() {
			public void run() {
				try {
					Log.i(TAG, "sipOnNetCall");
					SipProjectJNI.createJLHHMediaEngine("192.168.2.2", 12345);
					// The target number goes under KCallToURI and the profile name, passed through
					// getBase64EncodeProfileName, goes under X-Display-Name.
					map_string_string numberMap = new map_string_string();
					numberMap.set("KCallToURI", number);
					numberMap.set("X-Display-Name", getBase64EncodeProfileName(profileName));
					
					getSipEngine().sipOnNetCall(numberMap);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		};
		mOperationQueue.submit(task);	
	}
	@Override
	public void sipOnSocialCall(final String profileName, final String number, final String socialType, 
		final String socialId, final String socialName, String theme)
	{
		Runnable task = new Runnable() {
			public void run() {
				try {
					Log.i(TAG, "sipOnSocialCall, KCallToURI=" + number + ", socialType=" + socialType + ", socialId=" + socialId + ", socialName=" + socialName);

					//value format: key1=value1;key2=value2;...
					StringBuilder socialInfoBuilder = new StringBuilder();
					// Example: type "x", name "Ann" and id "42" give
					// "socialType=x;socialName=Ann;socialId=42;"; a null or empty name, or one
					// with any character outside printable ASCII, gives "socialName= ;".
					socialInfoBuilder.append("socialType=").append(socialType).append(";");
					socialInfoBuilder.append("socialName=");
					if ((socialName != null) && (socialName.matches(VISIBLE_ASCII_REX))) {
						//Only using non-multi byte Ascii code.
						socialInfoBuilder.append(socialName);
					} else {
						//If socialName is not usable, send a single blank instead
						socialInfoBuilder.append(" ");
					}
					socialInfoBuilder.append(";").append("socialId=").append(socialId).append(";");
					Log.i(TAG, "sipOnSocialCall, socialInfoBuilder=" + socialInfoBuilder.toString());
					SipProjectJNI.createJLHHMediaEngine("192.168.2.2", 12345);
					map_string_string stringMap = new map_string_string();
					stringMap.set("KCallToURI", number);
					stringMap.set("X-Display-Name", getBase64EncodeProfileName(profileName));
					stringMap.set("X-Social-Identity", socialInfoBuilder.toString());
					// This header takes the raw social name through the encoding helper, so a name
					// that was replaced by a blank above still reaches the engine here.
					stringMap.set("X-Social-SocialNameBase64", getBase64EncodeProfileName(socialName));
					getSipEngine().sipOnNetCall(stringMap);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		};
		mOperationQueue.submit(task);	
	}
	
	@Override
	public void sipOffNetCall(final String profileName, final String number, String theme) {
		Runnable task = new Runnable() {
			public void run() {
				try {
					Log.i(TAG, "sipOffNetCall");
					SipProjectJNI.createJLHHMediaEngine("192.168.2.2", 12345);
					getSipEngine().sipOffNetCall(number);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		};
		mOperationQueue.submit(task);
	}
	
	@Override
	public void sipAnswerCall(int sessionID) {
		Runnable task = new Runnable() {
			public void run() {
				try {
					Log.i(TAG, "sipAnswer");
					getSipEngine().sipAnswer(null);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		};
		mOperationQueue.submit(task);		
	}
		
	@Override
	public void sipRejectCall(int sessionID) {
		Runnable task = new Runnable() {
			public void run() {
				try {
					Log.i(TAG, "sipRejectCall");
					getSipEngine().sipRejectCall(null);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		};
		mOperationQueue.submit(task);		
	}
	@Override
	public void sipEndCall(int sessionID) {
		Runnable task = new Runnable() {
			public void run() {
				try {
					Log.i(TAG, "sipEndCall");
					getSipEngine().sipEndCall(null);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		};
		mOperationQueue.submit(task);		
	}
	@Override
	public ElvavoSipLocalState sipGetEngineState() {
		CElvavoSipEngineState state = null;
		try {
			state = getSipEngine().getSipEngineState();
			Log.i(TAG, "getSipEngineState: " + state);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		Map<CElvavoSipEngineState, ElvavoSipLocalState> stateMap = getStateMap();
		return stateMap.get(state);
	}
	@Override
	public void sipSwitchHold(int sessionID) {
		Runnable task = new Runnable() {
			public void run() {
				try {
					Log.i(TAG, "sipSwitchHold");
					getSipEngine().sipSwitchHold(null);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		};
		mOperationQueue.submit(task);	
	}
	@Override
	public void sipSendDTMF(final String digits, String sessionId, final boolean enable) {
		Runnable task = new Runnable() {
			public void run() {
				try {
					Log.i(TAG, "sipSendDTMF");
					getSipEngine().sipSendDTMF(digits, null, enable);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		};
		mOperationQueue.submit(task);			
	}
	
	@Override
	public Map<String, String> sipGetNetQos() {
		Map<String, String> map = null;
		try {
			Log.i(TAG, "sipGetNetQos");
			map = new HashMap<String, String>();
			map_string_string value = getSipEngine().sipGetNetQos();
			// Only these six keys are copied into the returned map; an exception anywhere in the
			// copy makes the method return null instead of a partial map.
			map.put("Jitter", value.get("Jitter"));  
			map.put("Loss", value.get("Loss")); 
			map.put("PacketsLost", value.get("PacketsLost")); 
			map.put("Qos", value.get("Qos")); 
			map.put("RoundTrip", value.get("RoundTrip")); 
			map.put("ICEState", value.get("ICEState")); 
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			map = null;
		}
		return map;
	}
	
	@Override
	public void sipSetVoiceParam(final boolean aec, final boolean ns, final boolean agc) {
		Runnable task = new Runnable() {
			public void run() {
				map_string_string map = new map_string_string();
				// Each flag is converted by getBooleanStr before it goes into the native map.
				map.set("KEnbleAEC", getBooleanStr(aec));
				map.set("KEnbleNS", getBooleanStr(ns));
				map.set("KEnbleAGC", getBooleanStr(agc));
				try {
					Log.i(TAG, "setVoiceParam");
					getSipEngine().setVoiceParam(map);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		};
		mOperationQueue.submit(task);
	}
	
	@Override
	public void sipClearElvavoSipEngine() {
		Runnable task = new Runnable() {
			public void run() {
				try {
					// The check is on the primary engine, but cleanup is applied to whichever
					// engine is current, and device info is cleared afterwards.
					if (mPrimarySipEngine != null) {
						Log.i(TAG, "release");
						getSipEngine().cleanElvavoSipEngine();
						clearDeviceInfo();
					} 
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		};
		mOperationQueue.submit(task);		
	}
	
	@Override
	public void sipClearElvavoSipEngine(final boolean bForce) {
		Runnable task = new Runnable() {
			public void run() {
				try {
					if (mPrimarySipEngine != null) {
						Log.i(TAG, "release");
						getSipEngine().cleanElvavoSipEngine(bForce);
						clearDeviceInfo();
					} 
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		};
		mOperationQueue.submit(task);		
	}
	
	@Override
	public void sipSwitchAudioOutput(ElvavoSipAudioOutputType output) {
		// A null output keeps the default route; this runs on the caller's thread, so it is not
		// ordered with queued tasks.
		CElvavoSipAudioOutType outType = CElvavoSipAudioOutType.CElvavoSipAudioDefault;
		if (output != null) {
			switch (output) {
			case SPEAKER:
				outType = CElvavoSipAudioOutType.CElvavoSipAudioSpeak;
				break;
			case BLUETOOTH:
				outType = CElvavoSipAudioOutType.CMaaiisipAudioBlueTooth;
				break;
			case DEFAULT:
				outType = CElvavoSipAudioOutType.CElvavoSipAudioDefault;
				break;
			}
		}
		try {
			Log.i(TAG, "sipSwitchAudioOutPut");
			getSipEngine().sipSwitchAudioOutPut(outType);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}		
	}
	
	private void setSpeakerForWebrtc(boolean speakerOnOff) {
		AudioManager am = getAudioManager();
		if (am == null) {
			Log.e(TAG, "cannot get audio manager");
			return;
		}
		Log.d(TAG, "Current Audio Mode == " + am.getMode());
		am.setSpeakerphoneOn(speakerOnOff);
	}

	@Override
	public CElvavoSipAudioOutType sipGetAudioOutput() {
		_ElvavoSipEngine e = getSipEngine();
		// Returns null when no engine is current.
		return (e != null) ? e.getAudioOutputType() : null; 
	}
	
	@Override
	public void sipSwitchMute(int sessionID, boolean state) {
		Log.i(TAG, "sipSwitchMute. Current sipMuteState = " + getSipEngine().isSipMute() + " Switching to sipMuteState = " + state);
		// The native call toggles mute, so it is made only when the requested state differs: if
		// the engine is unmuted, state true toggles once and state false does nothing.
		if (state !=getSipEngine().isSipMute()) {
			Log.d(TAG, "Debug xxxx");
			getSipEngine().sipSwitchMute(null);
		}
	}
	
	@Override
	public boolean isSipEngineMuted() {
		return getSipEngine().isSipMute();
	}

	@Override
	public void sipEnableICE(final boolean bEnabled) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				getSipEngine().sipEnableICE(bEnabled);
			}
		};
		mOperationQueue.submit(task);		
	}
	
	public void gatherLocalCandidates() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				getSipEngine().gatherLocalCandidates();
			}
		};
		mOperationQueue.submit(task);		
	}

	@Override
	public void sipStopFilePlayback() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				getSipEngine().stopFilePlayback();
			}
		};
		mOperationQueue.submit(task);		
	}

	@Override
	public void sipStartFilePlayback(final String fileName, final boolean remote,
			final int sampleRate, final boolean loop) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				getSipEngine().startFilePlayback(fileName, remote, sampleRate, loop);
			}
		};
		mOperationQueue.submit(task);
	}
	
	public Collection<Map<String, String>> getCandidateList() {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		map_string_string map = getSipEngine().getCandidatesList();
		for (int i = 0; i < map.size(); i++) {
			String candString = map.get(String.valueOf(i));
			String[] ar = candString.split(":");
			Map<String, String> newMap = new HashMap<String, String>();
			newMap.put("type", ar[0]);
			newMap.put("host", ar[1]);
			newMap.put("port", ar[2]);
			list.add(newMap);
		}
		return list;
	}
	
	public long getCandidatesListTimeStamp() {
		return getSipEngine().getCandidatesListTimeStamp();
	}
	
	@Override
	public void setExtraParam(final Map<String, String> params) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// A null params map still makes the native call, with an empty map.
				map_string_string strmap = new map_string_string();
				if (params != null) {
					Iterator<String> keyList = params.keySet().iterator();
					while(keyList.hasNext()) {
						String key = keyList.next();
						strmap.set(key, params.get(key));
					}
				}
				getSipEngine().setExtraParam(strmap);
			}
		};
		mOperationQueue.submit(task);
	}
	
}
