package com.elvavo.elvavo.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.Log;
import com.elvavo.chat.ChatConstant;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoPhoneUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

@SuppressWarnings("rawtypes")
public class ContactUtils {

    private final static String LOG_TAG = "ContactUtils";

    private static ContactType sRequestedContactTabState;

    /**
     * The tab the contact list shows when it next resumes, e.g. the phonebook when the keypad
     * opens the contacts to pick a number.
     */
    public static void setRequestedContactTabState(ContactType contactType) {
        sRequestedContactTabState = contactType;
    }

    /**
     * The requested tab, or null when none is; the request is used once.
     */
    public static ContactType takeRequestedContactTabState() {
        ContactType requested = sRequestedContactTabState;
        sRequestedContactTabState = null;
        return requested;
    }

    /**
     * Maps each phone number, as stored in the contact, to its type label. Numbers whose digits
     * match are kept once, and the first row wins. For example, "+1 555-0100" and "15550100" both
     * reduce to "15550100".
     */
    public static HashMap<String, String> getContactPhoneLabels(long contactId) {

        HashSet<String> phoneNumSet = new HashSet<String>();
        HashMap<String, String> phoneList = Maps.newHashMap();

        // From API 23, READ_CONTACTS is a runtime permission. Without it, an empty map is returned
        // and no query runs.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ApplicationClass.getInstance().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager
                    .PERMISSION_GRANTED) {
                return phoneList;
            }
        }

        ContentResolver cr = ApplicationClass.getInstance().getContentResolver();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL};
        String essQuery = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
        String[] queryArgs = {String.valueOf(contactId)};
        Cursor c = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                essQuery,
                queryArgs,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                        + " ASC");
        // For an empty cursor, moveToFirst() leaves it after the last row, so the loop body never
        // runs.
        if (c != null && !c.isClosed()) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String phoneNum = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (!TextUtils.isEmpty(phoneNum)) {
                    // The digit-only form is used only for de-duplication. The map key stays the
                    // raw number.
                    String digits = phoneNum.replaceAll("[^0-9]+", "");
                    if (!phoneNumSet.contains(digits)) {
                        phoneNumSet.add(digits);

                        int type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String customLabel = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                        CharSequence label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                ApplicationClass.getInstance().getResources(), type, customLabel);
                        phoneList.put(phoneNum, (String) label);
                    }
                }

                c.moveToNext();
            }
            c.close();
        }
        return phoneList;
    }

    /**
     * @param phoneNum A phone number.
     * @return the native contact id, or -1 if none is found
     */
    public static long getContactIdByPhoneNumber(String phoneNum) {
        // -1 is the not-found result. resolveDisplayName() treats any value <= 0 as unknown.
        long contactId = -1;

        Phonenumber.PhoneNumber phoneNumber = ElvavoPhoneUtil.parsePhoneNumber(phoneNum);
        if (phoneNumber != null) {
            long nationalNumber = phoneNumber.getNationalNumber();
            // The lookup uses only the national number, so the country code is dropped. For
            // example, +852 1234 5678 is searched as "12345678". As a long, it never carries a
            // leading zero.
            DBNativeContact nativeContact = TempFixUtils.findNativeContactByPhone(String.valueOf(nationalNumber));
            if (nativeContact != null) {
                contactId = nativeContact.getContactId();
            }
        }

        return contactId;
    }

    /**
     * Normalises the number to E.164, using the user's ISO country as the default region. If
     * parsing fails, the raw input is queried unchanged.
     */
    public static DBElvavoUser getElvavoUserByPhoneNumber(String phoneNumber, String jid) {
        ManagedObjectContext moc = new ManagedObjectContext();

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        try {
            Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(phoneNumber,
                    ElvavoDatabase.User.getIsoCountryCode());
            phoneNumber = phoneNumberUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            Log.error(LOG_TAG, e);
        }

        if (Strings.isNullOrEmpty(phoneNumber)) {
            Log.e(LOG_TAG, "e164Number is empty in getElvavoUserByPhoneNumber(phoneNumber), cannot get user.");
            return null;
        }

        List list = moc.query(ElvavoTable.ElvavoUser, "phone=?", new String[]{phoneNumber});

        if (list.isEmpty()) {
            return null;
        }

        // Several users can share one phone. The first row is used unless one of them has the
        // given jid.
        DBElvavoUser defaultUser = (DBElvavoUser) list.get(0);

        // jid wins!
        if (!TextUtils.isEmpty(jid)) {
            for (Object item : list) {
                DBElvavoUser user = (DBElvavoUser) item;
                if (jid.equals(user.getJid())) {
                    defaultUser = user;
                    break;
                }
            }
        }

        return defaultUser;
    }

    public static String getElvavoUserIdentifier(String jid) {
        DBElvavoUser elvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserFromTable(jid);
        if (elvavoUser != null) {
            return elvavoUser.getPhone();
        }
        return null;
    }

    public static String getProfileImageUrl(String profileImageUrl, long contactId) {
        String profileImageUrlBuf = null;

        if (!TextUtils.isEmpty(profileImageUrl)) {
            MediaUrl mediaUrl = new MediaUrl(profileImageUrl);
            profileImageUrlBuf = mediaUrl.getImageUrl(UserProfile.ProfileImageType.profile_thumbnail);
        }

        // Only -1 skips the native photo lookup. Other ids, including 0, are passed to
        // ImageDownloader.
        if (TextUtils.isEmpty(profileImageUrlBuf) && contactId != -1) {
            profileImageUrlBuf = ImageDownloader.getInstance().getContactPhotoUri(contactId);

            // If the photo uri is not empty, remove it from the cache
            if (!TextUtils.isEmpty(profileImageUrlBuf))
                ImageDownloader.getInstance().removeFromCache(profileImageUrlBuf);
        }


        return profileImageUrlBuf;
    }

    /**
     * Get contact display name by address.
     *
     * @param address     address of the contact; an SMS address is converted first
     * @param defaultName default display name
     * @return Display name.
     */
    public static String getDisplayNameByAddress(String address, String defaultName) {
        // SMS addresses go through StringUtils.d before the phone lookup. Any other address is
        // used as given.
        if (ChatConstant.isSmsAddress(address)) {
            address = StringUtils.parseName(address);
        }
        return getDisplayNameByPhoneNumber(address, defaultName);
    }

	/**
	 * Get contact display name by phone number.
	 * 
	 * @param phoneNumber 
	 * @param defaultName
	 *            The name return if there is no records could be found with the phone number.
	 * @return The display name of a Elvavo contact.
	 */
	public static String getDisplayNameByPhoneNumber(String phoneNumber,
                                                     String defaultName) {
		// 0 means "no contact id", which sends resolveDisplayName() into the phone lookup.
		return resolveDisplayName(0, phoneNumber, null, defaultName);
	}

	/**
	 * Get contact display name by JID. 
	 *
	 * @param jid
	 *            JID
	 * @param defaultName The name return if there is no records could be found with JID.
	 * @return The display name of a Elvavo contact.
	 */
	public static String getDisplayNameByJid(String jid, String defaultName) {
		return resolveDisplayName(0, null, jid, defaultName);
	}

	/**
	 * Resolves a display name from the native contact, user profile or nickname,
	 * falling back to the phone number and then to defaultName.
	 */
	public static String resolveDisplayName(long contactId, String phoneNumber, String jid, String defaultName) {
		// Normalisation runs before any lookup. The jid "85212345678@x" yields the phone
		// "+85212345678". A phone "12345" with no jid becomes "+12345" and the jid "+12345@" plus
		// the user domain.
		if (TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(jid) && jid.contains("@")) {
			phoneNumber = jid.substring(0, jid.indexOf("@"));
		}

		if (!TextUtils.isEmpty(phoneNumber) && !phoneNumber.startsWith("+")) {
			phoneNumber = "+" + phoneNumber;
		}
		
		// The derived jid keeps the "+" added above.
		if (TextUtils.isEmpty(jid) && !TextUtils.isEmpty(phoneNumber) && !phoneNumber.contains("@")) {
			jid = phoneNumber + "@" + SystemTools.getUserDomain();
		}
		
		// find contactId by phone
		if (contactId <= 0 && !TextUtils.isEmpty(phoneNumber)) {
			contactId = getContactIdByPhoneNumber(phoneNumber);
		}

		// find contactId by JID
		if (contactId <= 0 && !TextUtils.isEmpty(jid)) {
			DBElvavoUser elvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserFromTable(jid);
			if (elvavoUser != null) {
				contactId = elvavoUser.getContactId();
			}
		}

		// check native contacts
		if (contactId > 0) {
			DBNativeContact contact = ManagedObjectFactory.NativeContact.getNativeContact(contactId);

			if (contact != null) {
				return contact.getDisplayName();
			}
		}
		
		// check user profiles
		if (!TextUtils.isEmpty(jid)) {
			DBUserProfile userProfile = ManagedObjectFactory.UserProfile.getUserProfile(jid);
			
			// A stored profile ends the search even if its name is empty, so nicknames are not
			// consulted.
			if (userProfile != null) {
				return userProfile.getName();
			}
			
			// check nicknames
			String nickname = ManagedObjectFactory.Nickname.getNickname(jid);
			if (!TextUtils.isEmpty(nickname)) {
				return nickname;
			}
		}
		
		if (!TextUtils.isEmpty(phoneNumber)) {
			// The number returned always starts with "+", even when the caller passed it without
			// one.
			return phoneNumber;
		}
		
		return defaultName;
	}
}
