/*
 * Links one SipEngine to the Session objects the app uses. The constructor registers a call-state
 * listener that turns engine notification codes into Session.State values. For an incoming call it
 * first builds a session from the bundle's headers and announces it, then looks up the session
 * under id 1, removing it on disconnect or cancel, and passes the state on. The create methods
 * build outgoing or incoming sessions, and all of them share the same map. clear empties the map
 * and drops the engine, after which the create methods return null.
 */
package com.qualador.service;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.engine.jni.wrap.IElvavoSipCallStateListener;
import com.elvavo.engine.jni.wrap.SipEngine;
import com.elvavo.engine.sip.ElvavoSipNotification;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionManager {
    private static final String TAG = SessionManager.class.getSimpleName();

    private static final Pattern JID_OR_NUMBER_PATTERN = Pattern.compile("\\+[\\w\\.@]+");

    /**
     * Every Session is built with id 1, so each put replaces the earlier entry and the map holds
     * at most one session.
     */
    private Map<Integer, Session> mSessionMap = Maps.newHashMap();

    private SipEngine mSipEngine;
    private VoipInComingListener mVoipInComingListener;

    protected SessionManager(SipEngine sipEngine) {
        this.mSipEngine = sipEngine;
        this.mSipEngine.addCallListener(new IElvavoSipCallStateListener() {

            @Override
            public void onChangeCallStatus(int message, Bundle data) {
                Log.d(TAG, "onChangeCallStatus: " + ElvavoSipNotification.toString(message));
                // A code not listed below leaves the state at ERROR and does not remove the
                // session.
                Session.State state = Session.State.ERROR;
                boolean needRemove = false;
                // engine call notification codes
                switch (message) {
                    case 20:
                        state = Session.State.OUT_CALLING;
                        break;
                    case 21:
                        state = Session.State.INCOMING_CALL;
                        // The incoming session is created and stored here, before the lookup
                        // below. The incoming listener therefore hears of it first, and the
                        // session then receives INCOMING_CALL through its own listener.
                        onIncomingCall(data);
                        break;
                    case 22:
                        state = Session.State.CONNECTED;
                        break;
                    case 23:
                        state = Session.State.DISCONNECTED;
                        // The session is removed from the map and still notified once with this
                        // final state.
                        needRemove = true;
                        break;
                    case 25:
                        state = Session.State.HOLD;
                        break;
                    case 24:
                        state = Session.State.CANCELED;
                        needRemove = true;
                        break;
                }


                Session session;
                // Matches the fixed id that every Session carries.
                int sessionId = 1;
                if (needRemove) {
                    session = mSessionMap.remove(sessionId);
                } else {
                    session = mSessionMap.get(sessionId);
                }
                if (session != null) {
                    session.callVoIPSessionListener(state, data);
                }
            }

            private void onIncomingCall(Bundle data) {
                String socialJson = data.getString("X-Social-Identity");
                String socialNameBase64 = data.getString("X-Social-SocialNameBase64");
                String sipUrl = data.getString("from");
                String theme = data.getString("X-Theme");;

                // Stays empty if X-Display-Name is missing or its Base64 UTF-8 decoding fails.
                String profileName = "";
                try {
                    String sipProfileName = data.getString("X-Display-Name");
                    if(sipProfileName!=null){
                        profileName = new String(Base64.decode(sipProfileName, Base64.DEFAULT), "UTF-8");
                    } else {
                        Log.e("Got null sipProfileName!");
                    }
                } catch (Exception e) {
                    Log.e("unable to decode: " + e.getLocalizedMessage());
                }
                Log.d(TAG, "sipUrl: " + sipUrl);
                // A from header with no '+' segment gives an empty number, and no session is
                // created.
                String number = getNumberFromSipUrl(sipUrl);
                if (TextUtils.isEmpty(number)) {
                    Log.wtf(TAG, "Number is empty");
                } else {
                    Session session;
                    // Any non-empty X-Social-Identity makes the call social; otherwise it is
                    // treated as an ONNET call.
                    if(!TextUtils.isEmpty(socialJson)){
                        session = createSocialSession(profileName, number, socialJson, socialNameBase64, theme);
                    } else {
                        session = createNormalSession(profileName, number, Session.SessionType.ONNET, theme);
                    }

                    // The create methods return null once clear has dropped the engine.
                    if(session == null){
                        Log.e("Cannot create session! SipEngine may be released.");
                        return;
                    }

                    mSessionMap.put(session.getSessionId(), session);
                    if (mVoipInComingListener != null) {
                        mVoipInComingListener.onIncomingCall(session);
                    }
                }
            }
        });
    }

    public void setVoipInComingListener(VoipInComingListener listener) {
        this.mVoipInComingListener = listener;
    }

    /**
     * Returns "" for a null or empty URL or when nothing matches.
     */
    private String getNumberFromSipUrl(String sipUrl) {
        String number = "";
        if (!TextUtils.isEmpty(sipUrl)) {
            try {
                Matcher m = JID_OR_NUMBER_PATTERN.matcher(sipUrl);
                if (m.find()) {
                    number = m.group();
                    return number;
                }
            } catch (Exception e) {
                Log.e(TAG, "getNumberFromSipUrl error: " + e);
            }

        }
        return number;
    }

    public interface VoipInComingListener {
        void onIncomingCall(Session session);
    }

    public Session createNormalSession(String profileName, String numberOrJid, Session.SessionType type, String theme) {
        Log.d(TAG, "createSession, profileName=" + profileName + ", number=" + numberOrJid + ", type=" + type);
        Session session = null;
        if(mSipEngine == null){
            return session;
        }

        session = new Session(profileName, numberOrJid, theme, type, mSipEngine);
        mSessionMap.put(session.getSessionId(), session);

        return session;
    }

    public Session createSocialSession(String profileName, String numberOrJid, String socialJson, String socialNameBase64, @Deprecated String theme) {

        // socialJson must not be null, since it is split directly.
        List<String> socialParams = extractSocialList(socialJson);
        String socialName = null;
        if(socialNameBase64 != null){
            try {
                socialName = new String(Base64.decode(socialNameBase64, Base64.DEFAULT), "UTF-8");
            }catch (Exception e){
                Log.e("Received a unrecognized socialNameBase64: " + socialNameBase64, e);
            }
        }
        // A decoded name takes priority. If socialNameBase64 is absent or fails to decode, the
        // socialName parsed from socialJson is used, which may be null.
        return createSocialSession(profileName, numberOrJid, socialParams.get(0), socialParams.get(1), socialName == null ? socialParams.get(2) : socialName, theme);
    }

    // Parses "key=value;key=value" pairs into [socialType, socialId, socialName].
    private List<String> extractSocialList(String socialJson) {
        // Arrays.asList gives a fixed-size list that still allows set. Slots with no matching key
        // stay null.
        List<String> socialParaList = Arrays.asList(new String[]{null,null,null});

        String[] socialParas = socialJson.split(";");
        for(String socialStr : socialParas){
            String[] socialParass = socialStr.split("=");
            // Pairs with nothing after '=' are skipped. "k=a=b" keeps only "a".
            if(socialParass.length > 1){
                // Keys match by suffix, so any prefix is accepted, and a repeated socialType or
                // socialId overwrites the earlier value. For example,
                // "a.socialType=x;a.socialId=7" gives [x, 7, null].
                if(socialParass[0].endsWith("socialType")){
                    socialParaList.set(0, socialParass[1]);
                } else if(socialParass[0].endsWith("socialName")){
                    // Only the first socialName is kept, so "socialId=7;socialName=n" gives the
                    // name n.
                    if(socialParaList.get(2) == null){
                        socialParaList.set(2, socialParass[1]);
                    }
                } else if(socialParass[0].endsWith("socialId")){
                    socialParaList.set(1, socialParass[1]);
                }
            }
        }
        return socialParaList;
    }


    public Session createSocialSession(String profileName, String numberOrJid, String socialType, String socialId, String socialName, String theme) {
        Log.d(TAG, "createSession, profileName=" + profileName + ",number=" + numberOrJid
                + ", socialType=" + socialType + ", socialId=" + socialId + ", socialName=" + socialName);
        Session session = null;
        if(mSipEngine == null)
            return session;
        session = new Session(profileName, numberOrJid, theme, socialType, socialId, socialName, Session.SessionType.SOCIAL, mSipEngine);
        mSessionMap.put(session.getSessionId(), session);

        return session;
    }

    /**
     * The engine listener added in the constructor is not removed here, so later notifications
     * still arrive but find no session.
     */
    protected void clear() {
        Log.d(TAG, "clear");
        mSessionMap.clear();
        mSipEngine = null;
    }
    


    protected int getSessionCount() {
        // Because of the fixed id, this is either 0 or 1.
        return mSessionMap != null ? mSessionMap.size() : 0;
    }
}
