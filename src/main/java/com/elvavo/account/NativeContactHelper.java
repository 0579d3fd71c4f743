/*
 * Static helpers over the Android contacts provider and the stored native contacts.
 * loadNativeContactChanges compares the address book with the stored rows by phone hash, email
 * hash and display name. It builds upload entries for new or changed contacts and deletes stored
 * rows whose contacts are gone. saveNativeContacts then writes the changed contacts into a
 * caller's context with every phone disabled, and applySyncResponse turns on the phones the server
 * reports. linkToElvavoUser and unlinkToElvavoUser queue ContentProviderOperations that add or
 * remove a raw contact of the app's account kept together with a native contact, for the caller to
 * apply as one batch.
 */
package com.elvavo.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.m800.sdk.user.contact.M800NativeAddressBookLoader;
import com.m800.sdk.user.contact.NativeAddressBookContact;
import com.elvavo.Log;
import com.elvavo.contact.pinyin.Pinyin;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.MUMSSyncAddressBookResponse;
import com.elvavo.management.messages.dto.MUMSABContactInAddressBook;
import com.elvavo.management.messages.dto.MUMSABEntity;
import com.elvavo.management.messages.dto.MUMSContactInAddressBook;
import com.elvavo.management.messages.dto.MUMSPhoneInAddressBook;
import com.elvavo.connect.object.NativeContactDisplayInfo;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NativeContactHelper {

    private static final String TAG = "NativeContactHelper";

    /**
     * Holds one run's address book contacts and stored contacts keyed by contact id;
     * loadNativeContactChanges removes each matched id from dbContacts, so only contacts gone from
     * the address book remain.
     */
    private static class AllContactInfo {
        Collection<NativeAddressBookContact> addressBookContacts = null;
        Map<Long, DBNativeContact> dbContacts = null;
    }

    private NativeContactHelper() {
    }

    /**
     * Null passes through as null, so getSortKey maps it to "~".
     */
    private static String toPinyin(String str) {
        if (str == null) {
            return null;
        } else {
            return Pinyin.convert(str);
        }
    }

    /**
     * Keys sort letters first. The converted form is lowercased in the English locale, and a key
     * that does not start with a to z gets a "~" prefix, which sorts after every lowercase letter.
     * Example: if the conversion yields "Zoe" the key is "zoe", "9Lives" becomes "~9lives", and a
     * null or empty result gives "~".
     */
    public static String getSortKey(String original) {
        String pinyin = NativeContactHelper.toPinyin(original);
        final String sortString;
        if (TextUtils.isEmpty(pinyin)) {
            sortString = "~";
        }
        else {
            sortString = pinyin.toLowerCase(Locale.ENGLISH);
            char c = sortString.charAt(0);
            if (c >= 'a' && c <= 'z') {
                // Starts with a letter, used as is.
            }
            else {
                // Not a letter, prefixed so that it sorts after letters.
                return "~" + sortString;
            }
        }
        return sortString;
    }

    /**
     * The address book's thumbnail photo of a contact, or null when it has none.
     */
    public static Bitmap getThumbnailForContact(long contactId) {
        ContentResolver resolver = ElvavoServiceExecutor.getContext().getContentResolver();
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
        if (input == null) {
            return null;
        }
        try {
            // decodeStream returns null for data it cannot decode; the stream is closed in finally
            // either way.
            return BitmapFactory.decodeStream(input);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                Log.error(TAG, "Failed to close photo stream", e);
            }
        }
    }

    /**
     * The phone numbers and email addresses the address book holds for a contact, without its
     * photo.
     */
    public static NativeContactDisplayInfo getInfoForContactIdWithOutImage(long contactId) {
        ContentResolver resolver = ElvavoServiceExecutor.getContext().getContentResolver();
        NativeContactDisplayInfo info = new NativeContactDisplayInfo();
        // Both queries filter data rows by the same contact id; a null cursor just leaves that
        // list empty.
        String[] selectionArgs = new String[]{String.valueOf(contactId)};

        Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", selectionArgs, null);
        if (phones != null) {
            while (phones.moveToNext()) {
                info.getPhoneNumbers().add(phones.getString(0));
            }
            phones.close();
        }

        Cursor emails = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", selectionArgs, null);
        if (emails != null) {
            while (emails.moveToNext()) {
                info.getEmailAddress().add(emails.getString(0));
            }
            emails.close();
        }
        return info;
    }

    /**
     * Copies each new or changed address book contact into its stored row found through moc. The
     * current phone and email hashes become the stored versions that the next
     * loadNativeContactChanges compares against. The contact is reset to a non-user with all
     * phones disabled until applySyncResponse enables them; nothing is saved here, the caller
     * saves moc.
     */
    static Map<Long, DBNativeContact> saveNativeContacts(ManagedObjectContext moc, Map<Long, NativeAddressBookContact> contacts) {
        long time = SystemClock.elapsedRealtime();
        Log.debug(TAG, "<editNativeContacts> start...");

        // Keyed by contact id, the key applySyncResponse looks up; ContactSyncTask reads it from
        // its reply callbacks.
        Map<Long, DBNativeContact> editingDbContacts = new ConcurrentHashMap<>(contacts.size());

        for (Map.Entry<Long, NativeAddressBookContact> entry: contacts.entrySet()) {
            Long id = entry.getKey();
            NativeAddressBookContact addressBookContact = entry.getValue();

            DBNativeContact dbContact = ManagedObjectFactory.NativeContact.findNativeContact(id, true, moc);
            // A null result is only logged, which leaves the contact out of the returned map, so
            // replies for it are later logged as not found.
            if (dbContact != null) {
                dbContact.setPhoneSetVersion(addressBookContact.getPhoneHash());
                dbContact.setEmailSetVersion(addressBookContact.getEmailHash());
                dbContact.setDisplayName(addressBookContact.getDisplayName());
                dbContact.setElvavoUser(false);

                // A fresh set replaces the stored phones, so enabled flags from an earlier sync
                // are dropped until the server reports them again.
                Set<DBNativeContact.DBNativeContactPhone> dbNativeContactPhones = new HashSet<>();
                for (String phone: addressBookContact.getPhoneNumbers()) {
                    DBNativeContact.DBNativeContactPhone dbNativeContactPhone = new DBNativeContact.DBNativeContactPhone(phone, false);
                    dbNativeContactPhones.add(dbNativeContactPhone);
                }
                dbContact.setPhoneNumbers(dbNativeContactPhones);
                dbContact.setEmailSet(addressBookContact.getEmailAddresses());

                editingDbContacts.put(id, dbContact);
            }
            else {
                Log.wtf(TAG, "How come cannot insert a native contact?!");
            }
        }
        Log.debug(TAG, "<editNativeContacts> done, time used = " + (SystemClock.elapsedRealtime() - time));

        return editingDbContacts;
    }

    /**
     * Each server entry names a contact by uid, the contact id uploaded as a decimal string, and
     * one phone number. The first stored phone equal to it as a string is enabled and the contact
     * is marked as a user. Example: uid "42" with a number stored for contact 42 enables that
     * phone; an unknown uid is logged and skipped. Returns the same map, edited in place.
     */
    static Map<Long, DBNativeContact> applySyncResponse(Map<Long, DBNativeContact> editingDbContacts,
                                                        MUMSSyncAddressBookResponse syncResponse) {

        // A null response or a null user list leaves the map unchanged.
        Collection<MUMSABEntity> abEntities = syncResponse == null ? null : syncResponse.getApplicationUsers();
        if (abEntities == null) {
            return editingDbContacts;
        }

        for (MUMSABEntity abEntity : abEntities) {
            Collection<MUMSABContactInAddressBook> contactInAddressBooks = abEntity.getContactsInAddressBook();
            if (contactInAddressBooks == null) {
                continue;
            }

            for (MUMSABContactInAddressBook contactInAddressBook : contactInAddressBooks) {

                try {
                    // A uid that is not a number throws here; the catch below logs it and goes on
                    // with the next entry.
                    long uid = Long.parseLong(contactInAddressBook.getUid());
                    DBNativeContact dbNativeContact = editingDbContacts.get(uid);
                    if (dbNativeContact != null) {

                        Set<DBNativeContact.DBNativeContactPhone> dbNativeContactPhones = dbNativeContact.getPhoneNumbers();
                        for (DBNativeContact.DBNativeContactPhone dbNativeContactPhone : dbNativeContactPhones)  {
                            if (TextUtils.equals(dbNativeContactPhone.phoneNumber, contactInAddressBook.getPhoneNumber())) {
                                dbNativeContactPhone.enabled = true;
                                dbNativeContact.setPhoneNumbers(dbNativeContactPhones);
                                dbNativeContact.setElvavoUser(true);
                                break;
                            }
                        }
                    }
                    else {
                        Log.error(TAG, "Cannot find editing native contact, id = " + uid);
                    }
                } catch (Exception e) {
                    Log.error(TAG, "Failed to process MUMSABContactInAddressBook", e);
                }
            }
        }

        return editingDbContacts;
    }

    /**
     * Compares the native address book with the stored contacts. Ids of stored contacts that are
     * no longer in the address book go to deletedResult, entries to upload go to syncResult.
     *
     * @return the address book contacts that are new or changed
     */
    static Map<Long, NativeAddressBookContact> loadNativeContactChanges(
            Context context,
            Set<Long> deletedResult,
            Map<Long, MUMSContactInAddressBook> syncResult,
            M800NativeAddressBookLoader addressBookLoader,
            boolean clearAllContacts) {
        final AllContactInfo allContactInfo = new AllContactInfo();
        long time = SystemClock.elapsedRealtime();
        int insertedSize = 0, updatedSize = 0, deletedSize = 0;
        Map<Long, NativeAddressBookContact> updatedContacts;

        // Without a loader, both result collections stay empty and no stored row is deleted, so
        // the caller sees nothing to sync.
        if (addressBookLoader == null) {
            Log.error(TAG, "M800NativeAddressBookLoader is null!");
            return new HashMap<>();
        }

        // Exceptions from loading propagate; runSync maps them to Error_NativeAddressBook.
        allContactInfo.addressBookContacts = addressBookLoader.load(context);
        allContactInfo.dbContacts = loadExistingContacts();

        Log.debug(TAG, "Time used in collecting info: "  + (SystemClock.elapsedRealtime() - time));

        int capacity;

        // With no stored contacts, every address book contact is new, so the map is sized for all
        // of them; otherwise it starts at 10 and grows.
        capacity = allContactInfo.dbContacts.isEmpty() ? allContactInfo.addressBookContacts.size() : 10;

        updatedContacts = new HashMap<>(capacity);
        for (NativeAddressBookContact contact: allContactInfo.addressBookContacts) {
            final long id = contact.getContactId();
            boolean needUpload = false;
            // clearAllContacts uploads every contact and counts it as inserted, without comparing.
            if (clearAllContacts) {
                insertedSize += 1;
                needUpload = true;
            }
            else {
                final DBNativeContact dbContact = allContactInfo.dbContacts.get(id);
                if (dbContact == null) {
                    Log.debug(TAG, "<loadNativeAddressBookChanges> New entry ID: " + id);
                    insertedSize += 1;
                    needUpload = true;
                } else {
                    // Compare the details
                    // First check phone numbers: the stored phone set version is the hash of the
                    // phone set last uploaded.
                    boolean phoneNumberModified = !TextUtils.equals(contact.getPhoneHash(), dbContact.getPhoneSetVersion());

                    boolean emailAddressModified = !TextUtils.equals(contact.getEmailHash(), dbContact.getEmailSetVersion());

                    // Next check name
                    String name = contact.getDisplayName();
                    boolean nameModified = !TextUtils.equals(name, dbContact.getDisplayName());

                    // Any one difference uploads the whole contact: its name, all non-empty phones
                    // and all email addresses.
                    if (phoneNumberModified || emailAddressModified || nameModified) {
                        Log.debug(TAG, "<loadNativeAddressBookChanges> Modified entry ID: " + id);
                        updatedSize += 1;
                        needUpload = true;
                    }
                }
            }
            if (needUpload) {
                MUMSContactInAddressBook mumsContactInAddressBook = new MUMSContactInAddressBook();
                // The uid is the contact id in decimal; applySyncResponse parses it back to find
                // the contact.
                mumsContactInAddressBook.setUid(String.valueOf(id));

                mumsContactInAddressBook.setFirstName(contact.getDisplayName());

                for (String number: contact.getPhoneNumbers()) {
                    if (TextUtils.isEmpty(number)) {
                        Log.debug(TAG, "This contact has empty number : " + id);
                        continue;
                    }
                    // The phone and email lists stay null when a contact has none to send.
                    if (mumsContactInAddressBook.getPhoneNumbers() == null)
                        mumsContactInAddressBook.setPhoneNumbers(new ArrayList<>());
                    MUMSPhoneInAddressBook phoneInAddressBook = new MUMSPhoneInAddressBook();
                    phoneInAddressBook.setPhoneNumber(number);
                    mumsContactInAddressBook.getPhoneNumbers().add(phoneInAddressBook);
                }

                for (String address: contact.getEmailAddresses()) {
                    if (mumsContactInAddressBook.getEmailAddresses() == null)
                        mumsContactInAddressBook.setEmailAddresses(new ArrayList<>());
                    mumsContactInAddressBook.getEmailAddresses().add(address);
                }

                // Both maps are keyed by contact id; syncResult goes to the server, and the
                // address book contact goes to saveNativeContacts.
                syncResult.put(id, mumsContactInAddressBook);
                updatedContacts.put(id, contact);
            }

            // Remove editing entry from database contacts
            allContactInfo.dbContacts.remove(id);
        }

        // Every address book id was removed from dbContacts above, changed or not, so the rows
        // left are contacts no longer in the address book; this holds with clearAllContacts too.
        deletedSize = allContactInfo.dbContacts.size();

        for (DBNativeContact toUnlink : allContactInfo.dbContacts.values()) {
            toUnlink.delete();
        }

        // These ids become the deleted entries of the server request.
        deletedResult.addAll(allContactInfo.dbContacts.keySet());

        Log.debug(TAG, "clearPreviousData: " + clearAllContacts);

        Log.debug(TAG, "updated size: " + updatedSize);
        Log.debug(TAG, "inserted size: " + insertedSize);
        Log.debug(TAG, "sync size: " + syncResult.size());
        Log.debug(TAG, "deleted size: " + deletedSize);
        Log.debug(TAG, "finished import, time used" + (SystemClock.elapsedRealtime() - time));

        return updatedContacts;
    }

    /**
     * Collects the address book changes into syncResult and deletedResult, as
     * loadNativeContactChanges does, and returns a context holding the edited native contacts; the
     * caller saves it once the server has taken them.
     */
    static ManagedObjectContext updatedChangedContacts(Context context, Set<Long> deletedResult,
            Map<Long, MUMSContactInAddressBook> syncResult, M800NativeAddressBookLoader addressBookLoader,
            boolean clearAllContacts) {
        // Performs the same first two steps as ContactSyncTask.runSync.
        ManagedObjectContext moc = new ManagedObjectContext();
        saveNativeContacts(moc, loadNativeContactChanges(context, deletedResult, syncResult, addressBookLoader, clearAllContacts));
        return moc;
    }

    /**
     * Adds to operations the writes that show an application user inside a native contact: a raw
     * contact of the app's account (source id jid_phone) with a profile data row (DATA1 jid, DATA4
     * phone, DATA5 account type), kept together with the native contact's raw contact.
     *
     * @return the index of the raw contact insert in operations; -2 when another link of this
     * batch inserts the same jid_phone (its index is in batchInsertIds); -3 when the raw contact
     * already exists (rawId) and only the aggregation is written; -1 when nothing can be linked
     */
    static int linkToElvavoUser(Context context, long rawId, DBNativeContact nativeContact, DBElvavoUser elvavoUser,
                                ArrayList<ContentProviderOperation> operations, Hashtable<String, Integer> batchInsertIds) {
        // Without both records and a jid, nothing is queued.
        if (nativeContact == null || elvavoUser == null || TextUtils.isEmpty(elvavoUser.getJid())) {
            return -1;
        }
        // The native side of the aggregation is the contact's first raw contact.
        long nativeRawId = getNativeRawContactId(context, nativeContact.getContactId());
        if (nativeRawId == -1) {
            Log.warn(TAG, "No raw contact for native contact " + nativeContact.getContactId());
            return -1;
        }

        // jid_phone is the source id of the app raw contact; unlinkToElvavoUser deletes by the
        // same value.
        String rawContactUniqueIdentifier = elvavoUser.getJid() + "_" + elvavoUser.getPhone();
        // An existing app raw contact is reused, and only the keep-together rule between it and
        // the native raw contact is written.
        if (rawId != -1) {
            operations.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                    .withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                    .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, nativeRawId)
                    .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawId)
                    .build());
            return -3;
        }
        // batchInsertIds is shared by the calls that build one batch, so a jid_phone inserted
        // earlier in the batch is referenced instead of being inserted twice.
        if (batchInsertIds.containsKey(rawContactUniqueIdentifier)) {
            operations.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                    .withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                    .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, nativeRawId)
                    .withValueBackReference(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, batchInsertIds.get(rawContactUniqueIdentifier))
                    .build());
            return -2;
        }

        String accountType = Authenticator.getAccountType(context);
        // Only the first account of the app's account type receives the raw contact.
        Account[] accounts = AccountManager.get(context).getAccountsByType(accountType);
        if (accounts.length == 0) {
            Log.warn(TAG, "No contact sync account to link " + elvavoUser.getJid());
            return -1;
        }

        // Taken before the insert, this is the insert's index; the next two operations refer back
        // to it because the raw contact id exists only once the batch is applied. Example: with 5
        // operations queued, the insert is at 5, the data row at 6 and the aggregation at 7, and 5
        // is stored and returned.
        int rawContactIndex = operations.size();
        operations.add(ContentProviderOperation.newInsert(asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI, accounts[0]))
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accounts[0].name)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(ContactsContract.RawContacts.SOURCE_ID, rawContactUniqueIdentifier)
                .build());
        operations.add(ContentProviderOperation.newInsert(asSyncAdapter(ContactsContract.Data.CONTENT_URI, accounts[0]))
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactSyncAdapter.getMimeTypeForProfile(context))
                .withValue(ContactsContract.Data.DATA1, elvavoUser.getJid())
                .withValue(ContactsContract.Data.DATA4, elvavoUser.getPhone())
                .withValue(ContactsContract.Data.DATA5, accountType)
                .build());
        // TYPE_KEEP_TOGETHER makes the provider aggregate both raw contacts into one contact.
        operations.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                .withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, nativeRawId)
                .withValueBackReference(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawContactIndex)
                .build());
        // Recorded for later calls in the same batch with the same jid_phone.
        batchInsertIds.put(rawContactUniqueIdentifier, rawContactIndex);
        return rawContactIndex;
    }

    /**
     * Adds to operations the delete of the app's raw contact that linkToElvavoUser made for the
     * user (source id jid_phone).
     */
    static void unlinkToElvavoUser(DBElvavoUser elvavoUser, ArrayList<ContentProviderOperation> operations) {
        // Matches the account type and jid_phone source id that linkToElvavoUser wrote; with the
        // sync adapter flag the provider removes the rows outright rather than only marking them
        // deleted.
        String accountType = Authenticator.getAccountType(ElvavoServiceExecutor.getContext());
        Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        operations.add(ContentProviderOperation.newDelete(uri)
                .withSelection(ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.SOURCE_ID + "=?",
                        new String[]{accountType, elvavoUser.getJid() + "_" + elvavoUser.getPhone()})
                .build());
    }

    /**
     * Marks the write as made by the sync adapter of that account, carrying its name and type.
     */
    private static Uri asSyncAdapter(Uri uri, Account account) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .build();
    }

    /**
     * The first raw contact of a native contact, or -1 when it has none.
     */
    private static long getNativeRawContactId(Context context, long contactId) {
        long rawId = -1;
        // No sort order is given, so the first raw contact is whichever row the provider returns
        // first.
        Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rawId = cursor.getLong(0);
            }
            cursor.close();
        }
        return rawId;
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, DBNativeContact> loadExistingContacts() {
        ManagedObjectContext moc = new ManagedObjectContext();
        List contacts = moc.query(ElvavoTable.NativeContact, null, null);
        Map<Long, DBNativeContact> existingContactMap = new HashMap<>(contacts.size());
        for (DBNativeContact contact: (List<DBNativeContact>) contacts) {
            final long id = contact.getContactId();
            existingContactMap.put(id, contact);
        }
        return existingContactMap;
    }
}
