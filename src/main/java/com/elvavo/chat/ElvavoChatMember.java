/*
 * Represents one chat participant: a bare address, a chat type, an optional social or contact id,
 * and a name, role, active flag, join time and profile. Members are built from an address string,
 * from a stored participant row (fromDB), or from a member or owner XML element (parseXML). They
 * are written back out through insertToDatabaseWithRoom and toXML. getDisplayName tries local
 * stores in a fixed order and, if all fail, asks the server for user info. For SMS members getJid
 * builds the address from the user name and the configured carrier, so equals, hashCode and XML
 * output all see that derived form.
 */
package com.elvavo.chat;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoJid;
import com.elvavo.channel.packet.extension.UserProfileExtension;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoStringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoChatMember {

	private static final String TAG = ElvavoChatMember.class.getSimpleName();

	/**
	 * Ordinals are Member 0, Admin 1, Creator 2. insertToDatabaseWithRoom stores the ordinal and
	 * fromDB decodes it here, so the declaration order matters.
	 */
	public enum Role {
		Member, Admin, Creator;

		public static Role fromInt(int integer) {
			// Code 1 gives Admin and 2 gives Creator. Any other value, including 0, negatives and
			// out-of-range codes, gives Member.
			return (integer == 1 ? Admin
					: (integer == 2 ? Creator : Member));
		}
	}

	/**
	 * Shared by all instances and given as the name to team-address members in the String
	 * constructor. setsSystemChatRoomName affects only members created after the call.
	 */
	private static String sSystemChatRoomName = "team@elvavo";
	/**
	 * Null until setDefaultName is called; the no-argument getDisplayName falls back to it.
	 */
	private static String sDefaultName;

	private String mBareJid;
	private String mSocialOrContactId;
	private ElvavoChatType mType;
	private String mName;
	/**
	 * Holds the part of the bare address that parseName returns, or the whole bare address when it
	 * has no '@'. It is rebuilt with mBareJid on every set and is used to form SMS addresses.
	 */
	private String mXmppUserName;
	/**
	 * Null means unknown. isActive treats null as true, and insertToDatabaseWithRoom leaves the
	 * stored flag untouched when it is null.
	 */
	private Boolean mIsActive;
	private Role mRole = Role.Member;
	private String mJoinedOn;
	private UserProfile mUserProfile;

	protected ElvavoChatMember() {
	}

	/**
	 * Copies field by field, so the original and the copy share the same UserProfile object.
	 */
	public ElvavoChatMember(ElvavoChatMember copy) {
		mBareJid = copy.mBareJid;
		mXmppUserName = copy.mXmppUserName;
		mSocialOrContactId = copy.mSocialOrContactId;
		mType = copy.mType;
		mName = copy.mName;
		mRole = copy.mRole;
		mIsActive = copy.mIsActive;
		mUserProfile = copy.mUserProfile;
		mJoinedOn = copy.mJoinedOn;
	}

	public ElvavoChatMember(String jid) {
		// A null address fails here with NullPointerException.
		Preconditions.checkNotNull(jid);
		String bareJid = ElvavoStringUtils.parseBareAddress(jid);
		// The resource is stripped first, so "x@host/res" is checked as "x@host". Team addresses
		// become SYSTEM_TEAM members, multicast addresses are rejected, and all others are NATIVE.
		if (ChatConstant.isTeamAddress(bareJid)) {
			setJid(bareJid);
			setType(ElvavoChatType.SYSTEM_TEAM);
			setName(sSystemChatRoomName);
		} else if (ChatConstant.isSystemMulticastJid(bareJid)) {
			throw new IllegalArgumentException("CANNOT CREATE CHAT MEMBER FOR "
					+ bareJid + ", NOT A VALID CHAT MEMBER");
		} else {
			setJid(bareJid);
			setType(ElvavoChatType.NATIVE);
		}
	}

	public ElvavoChatMember(String jid, String socialOrContactId, ElvavoChatType type,
			String name) {
		// Unlike the String constructor, this one makes no team or multicast check and takes the
		// type as given.
		mBareJid = StringUtils.parseBareAddress(jid);
		mXmppUserName = mBareJid.contains("@") ? ElvavoStringUtils
				.parseName(mBareJid) : mBareJid;
		mSocialOrContactId = socialOrContactId;
		mType = type;
		mName = name;
	}

	public static void setDefaultName(String defaultMemberName) {
		sDefaultName = defaultMemberName;
	}

	public static String getDefaultName() {
		return sDefaultName;
	}

	public static void setsSystemChatRoomName(String systemChatRoomName) {
		ElvavoChatMember.sSystemChatRoomName = systemChatRoomName;
	}

	@Override
	public int hashCode() {
		// Uses the derived getJid, so an SMS member's hash follows the configured carrier. A null
		// social id adds no term at all instead of a zero. Role is left out, which still keeps the
		// hashCode contract because equals only adds a role test.
		int hash = 31 + (getJid() == null ? 0 : getJid().hashCode());
		String id = getSocialOrContactId();
		if (id != null){
			hash = 31 * hash + id.hashCode();
		}
		hash = 31 * hash + (getType() != null ? getType().hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		// Two members are equal when derived address, role, social id and type all match. Name,
		// active flag, join time and profile are ignored. TextUtils.equals treats two nulls as
		// equal.
		return (o instanceof ElvavoChatMember && TextUtils.equals(getJid(),
				((ElvavoChatMember) o).getJid()) &&
				this.getRole() == ((ElvavoChatMember) o).getRole() &&
				TextUtils.equals(getSocialOrContactId(), ((ElvavoChatMember) o).getSocialOrContactId()) &&
				((getType() != null && getType().equals(
				((ElvavoChatMember) o).getType())) || 
				(getType() == null && ((ElvavoChatMember) o).getType() == null)));
	}

	/**
	 * Get a user-readable display name for a elvavo chat member.
	 * 
	 * @return A user readable name, or the default name if none is found.
	 */
	public String getDisplayName() {
		return getDisplayName(ElvavoChatMember.getDefaultName());
	}

	/**
	 * Get a user-readable display name for a elvavo chat member.
	 * 
	 * @return A user readable name, or defaultName if none is found.
	 */
	public String getDisplayName(String defaultName) {
		// Lookup order: a type-specific source first, then profile text (or the user name for
		// SMS), then nickname, then the member's own name, then defaultName. Each step runs only
		// while the name is still null or empty.
		String displayName = null;
		ElvavoChatType type = getType();
		String jid = getJid();

		// A member without a type skips the type-specific step and goes straight to the shared
		// fallbacks.
		if (type == null) {
			Log.e("INVALID chat member:" + this.toString());
		} else if (type.isSocialType()) {
			// FACEBOOK is passed as the fallback network for types without a SocialNetworkType of
			// the same name.
			DBSocialContact socialContact = ManagedObjectFactory.SocialContact
					.getSocialContactWithJid(jid, getType().toSocialNetworkType(SocialNetworkType.FACEBOOK));
			if (socialContact != null) {
				displayName = socialContact.getName();
			} else {
				String name = ManagedObjectFactory.UserProfile.getUserProfileText(jid);
				if (name != null) {
					displayName = name;
				}
			}
		} else {
			// Types with no case here, such as GROUP or INVALID, find nothing in this step and go
			// on to the fallbacks.
			switch (type) {
			case SMS:
				// No break, so SMS falls into the NATIVE lookup. The address used here is
				// userName@carrier, which differs from the "@sms." form returned by getJid.
				jid = mXmppUserName + "@" + ElvavoDatabase.AppConfig.userCarrier.getString();
			case NATIVE:
				DBElvavoUser elvavoUser = ManagedObjectFactory.ElvavoUser
						.findElvavoUserByJid(jid);
				if (elvavoUser != null) {
					DBNativeContact userContact = ManagedObjectFactory.NativeContact.getNativeContact(elvavoUser.getContactId());
					displayName = userContact != null ? userContact.getDisplayName() : null;
				} else {

					// Any failure of the phone-number lookup is logged and swallowed, so the
					// fallback chain still runs.
					try {
						DBNativeContact nativeContact = ManagedObjectFactory.NativeContact
								.getByPhoneNumber(ElvavoStringUtils
										.parseName(jid));
						if (nativeContact != null) {
							displayName = nativeContact.getDisplayName();
						}
					} catch (Exception e) {
						Log.w(TAG,
								"Cannot get display name from system address book.");
					}
				}
				break;
			case SYSTEM_TEAM:
				displayName = getName();
				break;
			}
		}

		// Get display name from user info
		if (Strings.isNullOrEmpty(displayName)) {
			// SMS members show their stored user name rather than a profile lookup.
			if (type == ElvavoChatType.SMS) {
				displayName = mXmppUserName;
			} else {
				displayName = ManagedObjectFactory.UserProfile
						.getUserProfileText(jid);
			}
		}
		// Get nick name
		if (Strings.isNullOrEmpty(displayName)) {

			displayName = ManagedObjectFactory.Nickname
					.getNickname(jid);
		}
		// Get name from member
		if (Strings.isNullOrEmpty(displayName)) {
			displayName = getName();
		}

		if (Strings.isNullOrEmpty(displayName)) {
			// The server query is sent but not awaited, so this call still returns defaultName,
			// which may be null. Any exception, including one from building the ElvavoJid, is only
			// logged.
			displayName = defaultName;
			try {
				final ElvavoJid elvavoJid = new ElvavoJid(jid);
				// Fire off a request
				final IElvavoConnect connect = ElvavoConnectImpl.getInstance();
				connect.queryUsers(new String[]{elvavoJid.getBareAddress()}, null);
			} catch (Exception e) {
				Log.e(TAG, e);
			}
		}

		return displayName;
	}

	public boolean isCurrentElvavoUser() {
		// Compares the stored bare address, not getJid, with the current user, ignoring case. Any
		// exception is logged and gives false.
		boolean isCurrentUser = false;
		try {
			String currentUserName = ElvavoDatabase.User.getCurrentUser();
			if (currentUserName != null
					&& currentUserName.equalsIgnoreCase(mBareJid)) {
				isCurrentUser = true;
			}
		} catch (Exception e) {
			Log.e("ElvavoConnect", e.getMessage(), e);
			isCurrentUser = false;
		}
		return isCurrentUser;
	}

	public static ElvavoChatMember getCurrentUserAsMember() {
		// Returns null when there is no current user. It also returns null when the constructor
		// rejects the address, for example a multicast one, since that exception is logged here.
		ElvavoChatMember member = null;
		try {
			String currentUserName = ElvavoDatabase.User.getCurrentUser();
			if (currentUserName != null) {
				member = new ElvavoChatMember(currentUserName);
			}
		} catch (Exception e) {
			Log.e("ElvavoConnect", e.getMessage(), e);
		}
		return member;
	}

	public String getMemberID() {
		// Starts from the stored bare address, so the id does not depend on the configured
		// carrier. For SMS, only the part before the '@' as returned by parseName is kept.
		String jid = mBareJid;

		if (getType() == ElvavoChatType.SMS && jid.contains("@")) {
			jid = ElvavoStringUtils.parseName(jid);
		}

		return getMemberIdFromJid(jid, getType());
	}

	public static String getMemberIdFromJid(String jid, ElvavoChatType type) {
		// Example: ("bob@host", NATIVE) gives "bob@host(NATIVE)". A null address and a null type
		// give "()".
		StringBuilder buf = new StringBuilder();
		if (jid != null) {
			buf.append(jid);
		}
		buf.append("(");
		if (type != null) {
			buf.append(type.name());
		}
		buf.append(")");
		return buf.toString();
	}

	public static ElvavoChatMember fromDB(DBChatParticipant dbChatParticipant) {
		Preconditions.checkNotNull(dbChatParticipant,
				"participants cannot be null");
		String jid = dbChatParticipant.getJid();

		// The social id, join time and profile are not stored in the row and stay null. attribute1
		// holds the name that insertToDatabaseWithRoom writes.
		ElvavoChatMember chatMember = new ElvavoChatMember();

		chatMember.setJid(jid);
		chatMember.setType(ElvavoChatType.fromRoomType(dbChatParticipant.getIdentityType()));
		chatMember.setName(dbChatParticipant.getAttribute1());
		chatMember.setActive(dbChatParticipant.isActive());
		chatMember.setRole(Role.fromInt(dbChatParticipant.getRole().getCode()));

		return chatMember;
	}

	public ManagedObject toManagedObject() {
		// Requires a type. Social members resolve by social id and network; all others resolve by
		// the contact id parsed as a long. A non-numeric id throws NumberFormatException, and a
		// null id gives null.
		ManagedObject managedObject = null;
		String contactId = getSocialOrContactId();
		ElvavoChatType type = getType();

		if (type.isSocialType()) {
			managedObject = ManagedObjectFactory.SocialContact
					.getSocialContact(contactId,
							type.toSocialNetworkType(SocialNetworkType.FACEBOOK));
		} else if (contactId != null) {
			managedObject = ManagedObjectFactory.NativeContact
					.getNativeContact(Long.parseLong(contactId));
		}
		return managedObject;
	}

	public DBChatParticipant insertToDatabaseWithRoom(String roomId) {

		String contactId = getSocialOrContactId();
		ElvavoChatType type = getType();
		String displayName = getName();
		DBChatParticipant dbChatParticipant;

		// Returns null without touching the database when no address has been set.
		if (mBareJid == null) {
			Log.e(TAG, "Cannot insert to database, jid is null");
			dbChatParticipant = null;

		} else {
			// Works in its own ManagedObjectContext and saves it at the end. Type and role are
			// always written, while a null active flag, join time or name keeps the stored value.
			ManagedObjectContext managedContext = new ManagedObjectContext();
			dbChatParticipant = ManagedObjectFactory.ChatParticipant
					.findChatParticipant(mBareJid, roomId,
						true,
						managedContext);

			// Update participants status
			dbChatParticipant.setIdentityType(type.toRoomType());
			if (mIsActive != null) {
				dbChatParticipant.setActive(mIsActive);
			}
			if (mJoinedOn != null) {
				dbChatParticipant.setJoinedOn(mJoinedOn);
			}

			if (displayName != null) {
				dbChatParticipant.setAttribute1(displayName);
			}

			// Stores the role ordinal: Member 0, Admin 1, Creator 2.
			dbChatParticipant.setRole(ElvavoChatMemberRole.fromCode(mRole.ordinal()));

			managedContext.save();
		}

		return dbChatParticipant;

	}

	public String toXML() {
		// Example: an Admin "bob@host" with no join time, a non-social type and no profile gives
		// <member jid="bob@host" role="1"></member>. A Creator writes no role attribute, so
		// parseXML reads it back as Member.
		StringBuilder buf = new StringBuilder();
		buf.append("<member");

		if (mJoinedOn != null) {
			buf.append(" joinedOn=\"").append(ElvavoStringUtils.toXmlEscapeString(mJoinedOn)).append("\"");
		}

		buf.append(" jid=\"").append(ElvavoStringUtils.toXmlEscapeString(getJid())).append("\"");

		if (mRole == Role.Admin) {
			buf.append(" role=\"1\"");
		}

		buf.append(">");

		// Present only for social types; parseXML reads its id, type and name back into the
		// four-argument constructor.
		ElvavoIdentity userIdentity = toUserIdentity();
		if (userIdentity != null) {
			buf.append(userIdentity.toXML());
		}

		if (mUserProfile != null) {
			UserProfileExtension userProfileExt = new UserProfileExtension(
					mUserProfile);
			buf.append(userProfileExt.toXML());
		}

		buf.append("</member>");

		return buf.toString();
	}

	public ElvavoIdentity toUserIdentity() {
		ElvavoIdentity identity = null;
		if (getType() != null && getType().isSocialType()) {
			identity = new ElvavoIdentity();
			identity.setId(getSocialOrContactId());
			identity.setType(getType());
			identity.setDisplayName(getName());
		}
		return identity;
	}

	public static ElvavoChatMember parseXML(XmlPullParser parser)
			throws Exception {
		// The parser must sit on a member or owner start tag; otherwise null is returned and the
		// parser is not moved. The loop then walks events until the matching end tag or the end of
		// the document.
		String tag = parser.getName();
		if (tag.equals("member")
				|| tag.equals("owner")) {
			ElvavoChatMember member = null;
			String jid = null;
			String socialOrContactId = null;
			ElvavoChatType type = null;
			String name = null;
			String joinedOn = null;
			Role role = Role.Member;
			UserProfileExtension userProfileExt = null;

			LOOP: while (true) {
				switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					switch (tag) {
					case "member":
						jid = parser.getAttributeValue(null,
								"jid");
						joinedOn = parser.getAttributeValue("",
								"joinedOn");

						String strRole = parser.getAttributeValue(null,
								"role");
						// Only the exact value "1" makes an Admin; any other value leaves Member.
						if (strRole != null && strRole.equals("1")) {
							role = Role.Admin;
						}

						break;
					case "owner":
						jid = parser.getAttributeValue(null,
								"jid");
						joinedOn = parser.getAttributeValue("",
								"joinedOn");
						role = Role.Creator;
						break;
					case "identity":
						socialOrContactId = parser.getAttributeValue(null,
								"id");
						String typeName = parser.getAttributeValue(null,
								"type");
						// nextText leaves the parser on the identity end tag, and the loop's
						// next() then continues past it.
						name = parser.nextText();
						try {
							// A missing or unknown type name throws inside valueOf and is caught.
							// That leaves type null, so the member is built without its social id
							// and name.
							type = ElvavoChatType.valueOf(typeName);
						} catch (Exception e) {
							Log.e("ElvavoConnect", e.getMessage(), e);
						}

						break;
					case "profile":
						userProfileExt = new UserProfileExtension(parser);
						break;
					default:
						Log.e(TAG, "<member> NOT SUPPORTED XML TAG:" + tag);
					}
					break;
				case XmlPullParser.END_TAG:
					// Compared ignoring case. End tags of nested children fall through and the
					// walk continues.
					if (parser.getName()
							.equalsIgnoreCase("member")
							|| parser.getName().equalsIgnoreCase(
									"owner")) {
						break LOOP;
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					break LOOP;
				}
				parser.next();
			}
			
			if (jid != null){
				// Without a type, the String constructor applies the team and multicast rules. Its
				// IllegalArgumentException propagates to the caller.
				if (type != null) {
					member = new ElvavoChatMember(jid, socialOrContactId, type, name);
				} else {
					member = new ElvavoChatMember(jid);
				}
	
				if (userProfileExt != null) {
					// Besides filling the member, the parsed profile is saved to the database
					// under the parsed address.
					member.mUserProfile = new UserProfile(userProfileExt, null);
					
					//save the user profile to database
					ManagedObjectFactory.UserProfile.saveUserProfileByJid(jid, member.mUserProfile);
				}
				// Set after construction so that an owner keeps Creator and an admin keeps Admin;
				// both constructors would otherwise start at Member.
				member.mRole = role;
	
				if (joinedOn != null) {
					member.setJoinedOn(joinedOn);
				}
	
				return member;
			}
		}
		return null;
	}

	public String getJid() {
		if (getType() == ElvavoChatType.SMS){
			return mXmppUserName + "@sms." + ElvavoDatabase.AppConfig.userCarrier.getString();
		} else {
			return mBareJid;
		}
	}

	public String getXmppUsername() {
		return mXmppUserName;
	}

	public void setJid(String jid) {
		// The resource is stripped and the user name is refreshed from the new bare address, so
		// the two fields always change together.
		mBareJid = StringUtils.parseBareAddress(jid);
		mXmppUserName = mBareJid.contains("@") ? ElvavoStringUtils.parseName(mBareJid) : mBareJid;
	}

	public String getSocialOrContactId() {
		return mSocialOrContactId;
	}

	public void setSocialOrContactId(String socialOrContactId) {
		mSocialOrContactId = socialOrContactId;
	}

	public ElvavoChatType getType() {
		return mType;
	}

	public void setType(ElvavoChatType type) {
		mType = type;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	/**
	 * Whether the participant is active.
	 * 
	 * @return true by default.
	 */
	public boolean isActive() {
		// An unknown state (null) counts as active.
		return (mIsActive == null ? true : mIsActive);
	}

	public void setActive(boolean isActive) {
		mIsActive = isActive;
	}

	/**
	 * Checks the active state according to data in the local database for
	 * the specified room.
	 * 
	 * @return true if the participant is active in the room
	 */
	public boolean isActiveInRoom(String roomID) {
		// Reads the stored row only and ignores mIsActive. Returns false when there is no row for
		// this address and room.
		DBChatParticipant participant = ManagedObjectFactory.ChatParticipant.findChatParticipant(
				mBareJid, roomID, false, new ManagedObjectContext());
		return participant != null && participant.isActive();
	}

	@Override
	public String toString() {
		return super.toString() + ":{" + "jid:" + getJid() + ",type:"
				+ getType() + "}";
	}

	public Role getRole() {
		return mRole;
	}

	public void setRole(Role role) {
		mRole = role;
	}

	protected UserProfile getUserProfile() {
		return mUserProfile;
	}

	public String getJoinedOn() {
		return mJoinedOn;
	}

	public Date getJoinedOnAsDate() {
		String joinOnDate = getJoinedOn();
		// Uses the XEP-0082 UTC format. Returns null when no join time is set or when it cannot be
		// parsed; the parse error is printed.
		DateFormat xep0082DateFormat = ElvavoStringUtils
				.get_XEP_0082_UTC_FORMAT();
		Date date = null;
		if (joinOnDate != null) {
			try {
				date = xep0082DateFormat.parse(joinOnDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	public void setJoinedOn(String joinedOn) {
		mJoinedOn = joinedOn;
	}

}
