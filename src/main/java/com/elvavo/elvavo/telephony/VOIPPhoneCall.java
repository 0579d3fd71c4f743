/*
 * Wraps one VOIP Session for the life of a call, tracking its state and its ring, start and end
 * times, and resolving who the other party is from local database records. The constructor fixes
 * the call type from the session type. onStartRing, onStartCall and onEndCall stamp times that
 * getCallDuration and toCallLog read later. The user, native contact and social contact lookups
 * are cached in fields, with "no X" flags that stop a failed query from running again. getName and
 * getElvavoChatMember build on those lookups, and toCallLog combines them to write a call log
 * entry and, for incoming calls, a missed call notification.
 */
package com.elvavo.elvavo.telephony;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.IElvavoUser;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.core.R;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.SystemTools;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.notification.MissedCallNotification;
import com.elvavo.notification.MissedCallSocialNotification;
import com.qualador.service.Session;

import org.jivesoftware.smack.util.StringUtils;

public class VOIPPhoneCall {
	private final String DEBUG_TAG = VOIPPhoneCall.class.getSimpleName();
	/**
	 * When set, getCallDuration returns -1, so toCallLog never treats a rejected call as missed,
	 * because its duration check looks for 0.
	 */
	public boolean mWasRejected = false;

	private Session mSession;
	private final VOIPPhoneManager.CallTypeDirection mCallDirection;
	private final String mTheme;
	private PhoneCallState mPhoneCallState;
	private VOIPPhoneManager.CallType mCallType;

	/**
	 * Stays -1 until onStartCall runs; getCallDuration then reports 0 and toCallLog logs the
	 * current time as the start instead.
	 */
	private long mCallStartTime = -1;
    private long mEndTime;
	private long mRingStartTime = -1;

	private DBElvavoUser mElvavoUser;
	private DBNativeContact mNativeContact;
	private DBSocialContact mSocialContact;
	private ElvavoChatMember mElvavoChatMember;

	/**
	 * OFFNET calls set this in the constructor, so getElvavoUser never queries the database for
	 * them.
	 */
	private boolean mNoElvavoUser = false;
	/**
	 * The native flag is set after the first lookup whether or not it finds a contact, so that
	 * query runs at most once; the social flag is set only on a miss, since a hit is cached in
	 * mSocialContact.
	 */
	private boolean mNoNativeContact = false;
	private boolean mNoSocialContact = false;

	public enum PhoneCallState {
		new_call,
		ringing,
		connected,
		disconnected,
		onhold_firstparty,
		onhold_thirdparty
	}

	protected VOIPPhoneCall(Session session, VOIPPhoneManager.CallTypeDirection direction, String theme) {
		mSession = session;
		mCallDirection = direction;

		// If the session type matches none of these cases, mCallType stays null.
		switch (session.getSessionType()){
            case OFFNET:
                mCallType = VOIPPhoneManager.CallType.OFFNET;
				mNoElvavoUser = true;
                break;
            case ONNET:
                mCallType = VOIPPhoneManager.CallType.ONNET;
                break;
            case SOCIAL:
                mCallType = VOIPPhoneManager.CallType.ONNET_FACEBOOK;
                break;
        }

        mTheme = theme;
		mPhoneCallState = PhoneCallState.new_call;
	}

	/**
	 * Only connected and the two hold states count as active; new_call, ringing and disconnected
	 * do not.
	 */
	public boolean isCallActive() {
		return mPhoneCallState == PhoneCallState.connected
				|| mPhoneCallState == PhoneCallState.onhold_firstparty
				|| mPhoneCallState == PhoneCallState.onhold_thirdparty;
	}

	public boolean isSocialCall() {
		Session session = getSession();
		return session != null && session.getSessionType() == Session.SessionType.SOCIAL;
	}

	public boolean isOffNetCall() {
		Session session = getSession();
		return session != null && session.getSessionType() == Session.SessionType.OFFNET;
	}

	public Session getSession() {
		return mSession;
	}

	public void setPhoneCallState(PhoneCallState phoneCallState) {
		this.mPhoneCallState = phoneCallState;
	}

	public VOIPPhoneManager.CallTypeDirection getCallDirection() {
		return mCallDirection;
	}

	/**
	 * Fallback order: social contact or social name for social calls, then the Elvavo user, then
	 * data chosen by direction, and finally the localized "Unknown". An empty string counts as
	 * missing at every step.
	 */
	public String getName() {
		Log.d(DEBUG_TAG, "getName");
		String displayName = null;

		// Only social calls try the social contact first, and the name carried by the session when
		// no contact row exists.
		if (isSocialCall()) {
            DBSocialContact socialContact = getSocialContact();
            if (socialContact == null) {
                Log.d(DEBUG_TAG, "social contact is null. Not in database");
                Session session = getSession();
                displayName = (session == null ? null : session.getSocialName());
                if (displayName != null) {
                    // Trimming turns a whitespace-only social name into an empty string, so the
                    // next step treats it as missing.
                    displayName = displayName.trim();
                }
                Log.d(DEBUG_TAG, "getSession().getSocialName() : " + displayName);
            } else {
                displayName = socialContact.getName();
            }
		}

		if (Strings.isNullOrEmpty(displayName)) {
			IElvavoUser user = getElvavoUser();
			if (user == null) {
				// With no Elvavo user, incoming calls take the caller name the session reports,
				// while outgoing calls look up the dialled address.
				switch (mCallDirection) {
					case INCOMING_CALL:
					case GROUP_INCOMING_CALL:
						displayName = getSession().getRemoteName();
						Log.d(DEBUG_TAG, "getSession().getRemoteName() : " + displayName);
						break;
					case OUTGOING_CALL:
					case GROUP_OUTGOING_CALL:
						String address = getNumberOrJid();
						// For an OFFNET call with no map entry, the name falls back to the native
						// contact and then to the bare number; an ONNET call with no entry stays
						// empty and ends as Unknown.
						displayName = VOIPPhoneManager.PHONE_NAME_MAP.get(address);
						if (Strings.isNullOrEmpty(displayName) && getSession().getSessionType() == Session.SessionType.OFFNET) {
							DBNativeContact nativeContact = getNativeContact();
							if (nativeContact != null) {
								displayName = nativeContact.getDisplayName();
							} else {
								displayName = getNumber();
							}
						}
						break;
				}
			} else {
				displayName = user.getDisplayName();
				Log.d(DEBUG_TAG, "getUser().getDisplayName() : " + displayName);
			}
		}

		//Display Unknown if no contact / user is found
		if (Strings.isNullOrEmpty(displayName)) {
			// The literal is used only when no application instance exists to resolve the
			// localized string.
			ApplicationClass appClass = ApplicationClass.getInstance();
			if (appClass == null) {
				displayName = "Unknown";
				Log.wtf("Application Class is null!!!");
			} else {
				displayName = appClass.getString(R.string.UNKNOWN);
			}
		}

		return displayName;
	}

	/**
	 * Built once and cached. Social calls never consult the Elvavo user.
	 */
	public ElvavoChatMember getElvavoChatMember() {
		// Only a non-null member is cached, so each call to this method repeats the lookups until
		// one yields a member.
		if (mElvavoChatMember == null) {
			if (isSocialCall()) {
				mElvavoChatMember = new ElvavoChatMember(
						getJid(),
						getSocialId(),
						ElvavoChatType.FACEBOOK,
						null);
			} else {
				DBElvavoUser user = getElvavoUser();
				if (user != null) {
					mElvavoChatMember = new ElvavoChatMember(
							getJid(),
							String.valueOf(user.getContactId()),
							ElvavoChatType.NATIVE,
							user.getDisplayName());
				} else {
					// With no matching Elvavo user, the member is built from the stored chat
					// participant for this jid instead.
					DBChatParticipant participant = ManagedObjectFactory.ChatParticipant.getParticipantWithJid(getJid(), ElvavoChatType.NATIVE, true);
					mElvavoChatMember = ElvavoChatMember.fromDB(participant);
				}
			}
		}
		return mElvavoChatMember;
	}

	public DBElvavoUser getElvavoUser() {
		// A miss sets mNoElvavoUser, so later calls return null without querying again; OFFNET
		// calls have the flag set from the start and never query.
		if (mElvavoUser == null && !mNoElvavoUser) {
			Log.d(DEBUG_TAG, "getElvavoUser for jid " + getJid());
			mElvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(getJid());

			if (mElvavoUser == null) {
				Log.d(DEBUG_TAG, "couldn't find elvavoUser");
				mNoElvavoUser = true;
			}
		}
		return mElvavoUser;
	}

	public DBNativeContact getNativeContact() {
		if (mNativeContact == null && !mNoNativeContact) {
			Log.d(DEBUG_TAG, "getNativeContact for phone number " + getNumberOrJid());

			mNativeContact = ElvavoCallLogHelper.getNativeContactFromNumberOrJid(getNumberOrJid());
			if (mNativeContact == null) {
				Log.d(DEBUG_TAG, "couldn't find nativeContact");
			}
			mNoNativeContact = true;
		}
		return mNativeContact;
	}

	public DBSocialContact getSocialContact() {
		if (mSocialContact == null && !mNoSocialContact) {
			Log.d(DEBUG_TAG, "getSocialContact for phone Number " + getNumberOrJid());

			mSocialContact = ManagedObjectFactory.SocialContact.getSocialContactWithJid(getJid(), SocialNetworkType.FACEBOOK);
			if (mSocialContact == null) {
				Log.d(DEBUG_TAG, "couldn't find socialContact");
				mNoSocialContact = true;
			}
		}
		return mSocialContact;
	}

	public String getJid() {
		Log.d(DEBUG_TAG, "getJID");
		String jid = getNumberOrJid();
		// A bare number gains the current user's domain, so "12345" becomes "12345@" plus that
		// domain; an address that already holds "@" is returned as is.
		if (!jid.contains("@")) {
			jid = jid + "@" + SystemTools.getDomainFromCurrentUser();
		}
		return jid;
	}

	public long getContactID() {
		DBNativeContact nativeContact = getNativeContact();
		// Returns -1 when no native contact matches the number.
		return nativeContact != null ? nativeContact.getContactId() : -1;
	}

	public String getNumber() {
		String numberOrJid = getNumberOrJid();
		// Smack's parseName keeps only the part before "@", so "alice@host/res" yields "alice"; a
		// plain number passes through unchanged.
		if (numberOrJid.contains("@")) {
			numberOrJid = StringUtils.parseName(numberOrJid);
		}
		return numberOrJid;
	}

	public String getNumberOrJid() {
		Session session = getSession();
		return session == null ? null : session.getNumberOrJid();
	}

	public VOIPPhoneManager.CallType getCallType() {
		return mCallType;
	}

	public String getSocialId() {
		Session session = getSession();
		return session == null ? null : session.getSocialId();
	}

	public PhoneCallState getPhoneCallState() {
		return mPhoneCallState;
	}

	public Session.State getInternalSessionStatus() {
		return mSession.getState();
	}

	public long getCallStartTime() {
		return mCallStartTime;
	}

	public int getCallDuration() {
		// Whole seconds, truncated: a start of 10000 ms and an end of 75500 ms give 65500 / 1000 =
		// 65. A rejected call gives -1 and a call that never started gives 0.
		return mWasRejected ? -1 : mCallStartTime == -1 ? 0 : (int)(mEndTime - mCallStartTime) / 1000;
	}

	public long getRingStartTime() {
		return mRingStartTime;
	}

	public void onStartRing() {
		mRingStartTime = System.currentTimeMillis();
	}

	public void onStartCall() {
		mCallStartTime = System.currentTimeMillis();;
	}

    public void onEndCall() {
		mEndTime = System.currentTimeMillis();;
    }

	public void toCallLog() {
		Log.d(DEBUG_TAG, "toCallLog");
		long startTime = getCallStartTime();
		// A call that never connected is logged at the time this method runs.
		if (startTime < 0) {
			startTime = System.currentTimeMillis();
		}

		String numberOrJid = getNumberOrJid();
		String name = getName();
        String socialId = getSocialId();
		String socialName = getName();
		VOIPPhoneManager.CallType callType = getCallType();

		Log.d(DEBUG_TAG, "Name:" + name + " Number: " + numberOrJid + " StartTime:" + startTime
				+ "CallDuration:" + getCallDuration() + "Theme:" + mTheme
				+ "CallType:" + callType + "CallDirection:" + mCallDirection+"SocialId:"+socialId+"SocialName:"+socialName);

		// The duration is read again for the missed call check below, so the entry and the check
		// use the same value as long as the timestamps are not changed in between.
		ElvavoCallLogHelper.logCall(name, numberOrJid, startTime, getCallDuration(),
				mTheme, callType, mCallDirection, socialId, socialName);

		switch (mCallDirection) {
			case INCOMING_CALL:
			case GROUP_INCOMING_CALL:
				// Any incoming call whose duration truncates to 0 counts as missed, which includes
				// one that connected for less than a second.
				if (getCallDuration() == 0) {
					//missed call
					MissedCallNotification missedCallNotification;
					// A call with a social id raises the social notification, tagged with the
					// Facebook network type; any other call raises the plain one.
					if(socialId == null){
                        missedCallNotification = new MissedCallNotification();
                    }else{
                        MissedCallSocialNotification missedCallSocialNotification = new MissedCallSocialNotification();
                        missedCallSocialNotification.setSocialId(socialId);
                        missedCallSocialNotification.setSocialType(SocialNetworkType.FACEBOOK.name());
                        missedCallNotification = missedCallSocialNotification;
                    }
					missedCallNotification.setCallerName(name);
					missedCallNotification.setJid(getJid());
					ApplicationClass appClass = ApplicationClass.getInstance();
					if (appClass == null) {
						Log.wtf("Application Class is null!!!");
					} else {
						appClass.showMissedCallNotification(missedCallNotification);
					}
				}
				break;
		}
	}
}
