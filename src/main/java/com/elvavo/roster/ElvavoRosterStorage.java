/*
 * Writes parsed roster items into the local database and removes them again. addEntry walks an
 * item's contacts: it creates or updates elvavo user rows keyed by jid and contact id, marks
 * native contacts as elvavo users and records extra phone identities. storeSocialEntry does the
 * same for social contacts, linking them to a cached social network row. Two caches shared across
 * calls serve these writes: knownKeys stops a second row for a key already created, and networkIds
 * saves repeat network lookups. clearCaches empties both. Rows are written through the
 * ManagedObjectContext passed in, except the network row, which is saved in a context of its own.
 * The removal methods call static delete helpers directly.
 */
package com.elvavo.roster;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.elvavo.Log;
import com.elvavo.database.DBAdditionalIdentity;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.DBSocialNetwork;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.enums.SocialNetworkType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

public class ElvavoRosterStorage {
	private static final String logTag = ElvavoRosterStorage.class.getSimpleName();
	/**
	 * Keys made of jid plus contact id for the elvavo user rows this object created since the last
	 * clearCaches.
	 */
	private Set<String> knownKeys = Sets.newHashSet();
	/**
	 * Maps the social network type name plus socialId to the network row's id.
	 */
	private Map<String, Long> networkIds = Maps.newHashMap();

	/**
	 * Turns a string into a non-positive id by reading its hash as unsigned and negating it. For
	 * example, a hashCode of -1 gives -4294967295, and 0 gives 0.
	 */
	private static long hashToId(String value) {
		return -(value.hashCode() & 0xFFFFFFFFL);
	}

	void clearCaches() {
		knownKeys.clear();
		networkIds.clear();
	}

	private Set<String> getKnownKeys() {
		if (knownKeys == null) {
			knownKeys = Sets.newHashSet();
		}
		return knownKeys;
	}

	private Map<String, Long> getNetworkIds() {
		if (networkIds == null) {
			networkIds = Maps.newHashMap();
		}
		return networkIds;
	}

	/**
	 * Each contact must be a RosterSocialContact, because it is cast without a check. Every social
	 * contact row that matches socialId, jid and type is overwritten; when none match, one is
	 * created in the given context.
	 */
	void storeSocialEntry(ElvavoRosterItem items, String version, ManagedObjectContext context) {
		Log.debug(logTag, "addSocialEntry version:" + version + " items.contacts:" + (items.contacts == null ? 0 : items.contacts.size()));
		// Cache key: for example, type FACEBOOK with socialId 123 gives FACEBOOK123.
		String key = items.socialNetworkType.name() + items.socialId;
		long networkId;
		if (!getNetworkIds().containsKey(key)) {
			ManagedObjectContext objectContext = new ManagedObjectContext();
			String[] selectionArgs = new String[] { items.socialId, String.valueOf(items.socialNetworkType.ordinal()) };
			List objectList = objectContext.query(ElvavoTable.SocialNetwork, "socialId=? AND socialType=?", selectionArgs);
			DBSocialNetwork socialNetwork;
			if (objectList.isEmpty()) {
				socialNetwork = (DBSocialNetwork) objectContext.create(ElvavoTable.SocialNetwork);
				socialNetwork.setSocialId(items.socialId);
				socialNetwork.setSocialType(items.socialNetworkType);
			} else {
				socialNetwork = (DBSocialNetwork) objectList.get(0);
			}

			// The network row is saved in its own context before its id is read. The id is then
			// cached, so later items of the same network skip the query.
			objectContext.save(true);
			networkId = socialNetwork.getId();
			getNetworkIds().put(key, networkId);
		} else {
			networkId = getNetworkIds().get(key);
		}

		for (ElvavoRosterItem.RosterContact contact : items.contacts) {
			ElvavoRosterItem.RosterSocialContact socialContact = (ElvavoRosterItem.RosterSocialContact) contact;

			String socialId = socialContact.getSocialId();
			String socialType;
			if (items.socialNetworkType == null) {
				socialType = SocialNetworkType.FACEBOOK.name();
				Log.error("Roster socialType is null?! Use FACEBOOK as the type.");
			} else {
				socialType = items.socialNetworkType.name();
			}

			String[] selectionArgs = new String[] { socialId, items.jid, socialType };
			List objectList = context.query(ElvavoTable.SocialContact, "socialId=? AND jid=? AND socialType=?",
					selectionArgs);

			if (objectList.isEmpty()) {
				DBSocialContact socialContactRow = (DBSocialContact) context.create(ElvavoTable.SocialContact);
				objectList = Lists.newArrayListWithCapacity(1);
				objectList.add(socialContactRow);
			}

			for (DBSocialContact socialContactRow : (List<DBSocialContact>) objectList) {
				socialContactRow.setElvavoUser(true);
				socialContactRow.setJid(items.jid);
				socialContactRow.setEmail(socialContact.getEmail());
				socialContactRow.setName(joinNames(socialContact.getFirstNameOrFullName(), socialContact.getMiddleName(), socialContact.getLastName()));
				socialContactRow.setProfileUrl(socialContact.getProfileUrl());
				socialContactRow.setPictureUrl(socialContact.getPictureSquareUrl());
				socialContactRow.setCoverUrl(socialContact.getCoverSource());
				socialContactRow.setSex(socialContact.getSex());
				socialContactRow.setSocialId(socialId);
				socialContactRow.setType(items.socialUserType);
				socialContactRow.setSocialType(items.socialNetworkType);
				socialContactRow.setVersion(version);
				socialContactRow.setSocialNetworkId(networkId);
			}
		}
	}

	/**
	 * Joins the non-empty parts with single spaces, e.g. Ann, null, Lee gives Ann Lee; if all
	 * three are empty the result is an empty string.
	 */
	private String joinNames(String firstNameOrFullName, String middleName, String lastName) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(firstNameOrFullName)) {
			sb.append(firstNameOrFullName);
		}
		if (!TextUtils.isEmpty(middleName)) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(middleName);
		}
		if (!TextUtils.isEmpty(lastName)) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(lastName);
		}
		return sb.toString();
	}

	/**
	 * Returns true only when a new elvavo user row was created. Native contacts with no normalized
	 * number are removed instead of stored. An item with no contacts still gets a elvavo user row,
	 * without a phone.
	 */
	boolean addEntry(ElvavoRosterItem items, String version, ManagedObjectContext context) {
		Log.debug(logTag, "addEntry version:" + version + " items.contacts:" + (items.contacts == null ? 0 : items.contacts.size()));

		boolean needParsePhone = false;
		boolean addedElvavoPhone = false;

		String jid = items.jid;
		// The local part of the jid, compared below with each native number to decide whether that
		// number is an extra identity.
		String currentPhoneNumber = StringUtils.parseName(jid);

		if (items.contacts != null && items.contacts.size() != 0) {
			for (ElvavoRosterItem.RosterContact item : items.contacts) {
				if (item instanceof ElvavoRosterItem.RosterElvavoContact) {
					// Later elvavo contacts are tried only while no row has been created yet.
					if (!addedElvavoPhone) {
						addedElvavoPhone = addElvavoEntry((ElvavoRosterItem.RosterElvavoContact) item, items, context);
					}
				} else if (item instanceof ElvavoRosterItem.RosterNativeContact) {
					ElvavoRosterItem.RosterNativeContact nativeContact = (ElvavoRosterItem.RosterNativeContact) item;
					// A native contact without a normalized number has its user row deleted and
					// adds no identity.
					if (!TextUtils.isEmpty(nativeContact.getNormalizedPhoneNumber())) {
						addNativeEntry(nativeContact, items, context);
					} else {
						removeNativeEntry(nativeContact.getContactId(), items.jid);
						continue;
					}

					String value = nativeContact.getNormalizedPhoneNumber();
					// The prefix lets the number match the jid's local part, e.g. 15551234567
					// becomes +15551234567, which equals the local part of +15551234567@host.
					if (!value.startsWith("+")) {
						value = "+" + value;
					}

					// a native number other than the jid's own becomes an additional identity
					if (currentPhoneNumber != null && !currentPhoneNumber.equals(value)) {
						DBAdditionalIdentity dbAdditionalIdentity = (DBAdditionalIdentity) context.create(ElvavoTable.AdditionalIdentity);
						dbAdditionalIdentity.setJid(jid);
						dbAdditionalIdentity.setAdditionalId(value);
					}
				}
			}
		} else {
			needParsePhone = true;
		}

		// addedElvavoPhone is still false whenever needParsePhone is set, since the contact loop
		// did not run.
		if (needParsePhone && !addedElvavoPhone) {
			addedElvavoPhone = addElvavoEntry((ElvavoRosterItem.RosterElvavoContact) null, items, context);
		}

		return addedElvavoPhone;
	}

	/**
	 * Finds the elvavo user rows for the jid and its hashed id, or creates one unless that key is
	 * already in knownKeys. It returns true only when it creates a row. Every matching row gets
	 * the item's status, verification and subscription, and takes the jid's server part as
	 * carrier. The phone is set only when a contact is given.
	 */
	private boolean addElvavoEntry(ElvavoRosterItem.RosterElvavoContact item, ElvavoRosterItem items, ManagedObjectContext context) {
		Log.debug(logTag, "    addElvavoEntry");
		String jid = items.jid;
		long contactId = hashToId(jid);
		String[] selectionArgs = new String[] { jid, String.valueOf(contactId) };
		List objectList = context.query(ElvavoTable.ElvavoUser, "jid=? AND contactId=?", selectionArgs);

		boolean added = false;
		if (objectList.isEmpty()) {
			// A row for this key was created earlier, since the last clearCaches, yet the query
			// did not return it; returning here keeps one row per key.
			if (getKnownKeys().contains(jid + contactId)) {
				return added;
			}

			DBElvavoUser dbElvavoUserRow = (DBElvavoUser) context.create(ElvavoTable.ElvavoUser);
			objectList = new ArrayList<>(1);
			objectList.add(dbElvavoUserRow);
			added = true;

			getKnownKeys().add(jid + contactId);
		}

		for (DBElvavoUser dbElvavoUserRow : (List<DBElvavoUser>) objectList) {
			dbElvavoUserRow.setJid(jid);
			dbElvavoUserRow.setContactId(contactId);
			dbElvavoUserRow.setCarrier(StringUtils.parseServer(jid));
			dbElvavoUserRow.setStatus(items.name);
			dbElvavoUserRow.setVerified(items.verified);
			dbElvavoUserRow.setSubscriptionStatus(items.subscription);

			if (item != null) {
				String normalizedPhoneNumber = item.getNormalizedPhoneNumber();
				String phoneNumber = item.getPhoneNumber();
				dbElvavoUserRow.setPhone(normalizePhoneNumber(phoneNumber, normalizedPhoneNumber));
			}
		}

		return added;
	}

	/**
	 * Works like addElvavoEntry, but keys the row by the native contact's numeric id and also
	 * flags that native contact as a elvavo user. The uid must parse as a long, or Long.parseLong
	 * throws NumberFormatException. A native contact that can no longer be found is logged and
	 * skipped.
	 */
	private void addNativeEntry(ElvavoRosterItem.RosterNativeContact item, ElvavoRosterItem items, ManagedObjectContext context) {
		Log.debug(logTag, "    addNativeEntry");
		long contactId = Long.parseLong(item.getContactId());
		DBNativeContact dbNativeContactRow = ManagedObjectFactory.NativeContact.findNativeContact(contactId, false, context);
		if (dbNativeContactRow == null) {
			Log.error("No longer existed native contact id : " + contactId);
			return;
		}

		String jid = items.jid;
		String[] selectionArgs = new String[] { jid, String.valueOf(contactId) };
		List objectList = context.query(ElvavoTable.ElvavoUser, "jid=? AND contactId=?", selectionArgs);
		DBElvavoUser dbElvavoUserRow;
		if (objectList.isEmpty()) {
			if (getKnownKeys().contains(jid + contactId)) {
				Log.debug("Duplicated info for elvavo user : " + jid);
				return;
			}
			dbElvavoUserRow = (DBElvavoUser) context.create(ElvavoTable.ElvavoUser);
			getKnownKeys().add(jid + contactId);
		} else {
			if (objectList.size() > 1) {
				Log.warn(logTag, "More than 1 matched elvavoUser for contactId+Jid selection!!!");
			}
			dbElvavoUserRow = (DBElvavoUser) objectList.get(0);
		}

		dbElvavoUserRow.setJid(jid);
		dbElvavoUserRow.setContactId(contactId);
		dbElvavoUserRow.setCarrier(StringUtils.parseServer(jid));
		dbElvavoUserRow.setStatus(items.name);
		dbElvavoUserRow.setVerified(items.verified);
		dbElvavoUserRow.setSubscriptionStatus(items.subscription);
		String normalizedPhoneNumber = item.getNormalizedPhoneNumber();
		String phoneNumber = item.getPhoneNumber();
		dbElvavoUserRow.setPhone(normalizePhoneNumber(phoneNumber, normalizedPhoneNumber));

		dbNativeContactRow.setElvavoUser(true);
	}

	/**
	 * Prefers the normalized number and adds a leading plus, so 4412345 becomes +4412345.
	 * Otherwise the raw number is parsed with the user's ISO country code and formatted as E.164,
	 * e.g. 020 7946 0000 with GB gives +442079460000. A parse failure, or no number at all, gives
	 * null.
	 */
	private String normalizePhoneNumber(String phoneNumber, String normalizedPhoneNumber) {
		if (normalizedPhoneNumber != null && !normalizedPhoneNumber.isEmpty()) {
			if (!normalizedPhoneNumber.startsWith("+")) {
				normalizedPhoneNumber = "+" + normalizedPhoneNumber;
			}
			return normalizedPhoneNumber;
		} else {
			if (phoneNumber != null && !phoneNumber.isEmpty()) {
				if (!(normalizedPhoneNumber != null && normalizedPhoneNumber.startsWith("+"))) {
					final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					try {
						phoneNumber = phoneUtil.format(phoneUtil.parse(phoneNumber, ElvavoDatabase.User.getIsoCountryCode()), PhoneNumberUtil.PhoneNumberFormat.E164);
						return phoneNumber;
					} catch (NumberParseException nex) {
						Log.error(logTag, nex);
						return null;
					}
				} else {
					return phoneNumber;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns the sum of what the elvavo and native removals return; social removals are not added.
	 * A null item gives 0. With no contacts, the elvavo removal is run for the whole jid.
	 */
	int removeEntry(ElvavoRosterItem items) {
		int count = 0;
		if (items == null) {
			Log.warn(logTag, "<removeEntry> skip null item");
			return 0;
		}

		Log.debug(logTag, "<removeEntry> contacts size is " + (items.contacts == null ? 0 : items.contacts.size()));

		if (items.contacts == null || items.contacts.size() == 0) {
			count += removeElvavoEntry(items.jid);
		} else {
			for (ElvavoRosterItem.RosterContact contact : items.contacts) {
				if (contact instanceof ElvavoRosterItem.RosterElvavoContact) {
					// Each elvavo contact runs the jid-wide deletion again and adds its count.
					count += removeElvavoEntry(items.jid);
				} else if (contact instanceof ElvavoRosterItem.RosterNativeContact) {
					String contactId = ((ElvavoRosterItem.RosterNativeContact) contact).getContactId();
					count += removeNativeEntry(contactId, items.jid);
				} else if (contact instanceof ElvavoRosterItem.RosterSocialContact) {
					String socialId = ((ElvavoRosterItem.RosterSocialContact) contact).getSocialId();
					removeSocialEntry(socialId, items.jid, null);
				}
			}
		}

		// Delete additional identity from roster
		String currentUserJid = ElvavoDatabase.User.getCurrentUser();
		if (currentUserJid == null || !currentUserJid.equals(items.jid)) {
			Log.debug(logTag, "<removeEntry> delete additional identity for " + items.jid);
			ManagedObjectFactory.AdditionalIdentity.countByJid(items.jid);
		}

		return count;
	}

	private int removeSocialEntry(String socialId, String jid, String socialType) {
		Log.debug(logTag, "removeSocialEntry");
		return DBSocialContact.countMatching(jid, socialType, socialId, 0);
	}

	private int removeElvavoEntry(String jid) {
		int deleteCount = 0;
		// Deletes every elvavo user row for the jid, whatever its contact id.
		deleteCount = DBElvavoUser.deleteByJid(jid);

		Log.debug(logTag, "<removeElvavoEntry> " + jid + ", count = " + deleteCount);
		return deleteCount;
	}

	/**
	 * Deletes the elvavo user rows for this jid and native contact id. A contact id that is null
	 * or not a number gives 0 and deletes nothing.
	 */
	private int removeNativeEntry(String contactId, String jid) {
		long contactID = 0;
		int deleteCount = 0;
		try {
			contactID = Long.parseLong(contactId);
		} catch (NumberFormatException ex) {
			Log.error(logTag, "<removeNativeEntry> Failed to parse contact id: " + contactId);
			return 0;
		}

		Log.debug(logTag, "<removeNativeEntry> contactID = " + contactID);

		// Delete from DBElvavoUser
		deleteCount = DBElvavoUser.deleteByJidAndContactId(jid, contactID);
		Log.debug(logTag, "<removeNativeEntry> delete DBElvavoUser, JID = " + jid + ", deleteCount = " + deleteCount);
		return deleteCount;
	}
}
