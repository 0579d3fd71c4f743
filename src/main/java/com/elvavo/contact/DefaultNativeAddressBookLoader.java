/*
 * Reads the device contacts into NativeAddressBookContact objects. It queries the contacts data
 * rows whose MIME type is email or phone, sorted by contact_id. It merges the rows by contact id,
 * adding email addresses and phone numbers stripped to digits and '+', and skips numbers that
 * match the user's own number. Contacts left with no phone number are then removed. The cursor is
 * closed on every path that gets one.
 */
package com.elvavo.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.m800.sdk.user.contact.M800NativeAddressBookLoader;
import com.m800.sdk.user.contact.NativeAddressBookContact;
import com.elvavo.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DefaultNativeAddressBookLoader implements M800NativeAddressBookLoader {
    private static final String TAG = DefaultNativeAddressBookLoader.class.getSimpleName();

    /**
     * Compared with each stripped phone number, either directly or after "+" and countryCode are
     * prefixed, to spot the user's own entry.
     */
    private String ownNumber;
    private String countryCode;

    public DefaultNativeAddressBookLoader(String ownNumber, String countryCode) {
        this.ownNumber = ownNumber;
        this.countryCode = countryCode;
    }

    @Override
    public Collection<NativeAddressBookContact> load(Context context) {
        Log.info(TAG, "<getAddressBookContacts> start...");

        Cursor nativeContactCursor = queryContacts(context);

        // A null or already closed cursor gives an empty list instead of an exception.
        if (nativeContactCursor == null || nativeContactCursor.isClosed()) {
            Log.error(TAG, "<getAddressBookContacts> Failed to query native contact");
            return Collections.emptyList();
        }

        // The cursor has no rows, so it is closed here and an empty list is returned.
        if (!nativeContactCursor.moveToFirst()) {
            Log.info(TAG, "<getAddressBookContacts> Empty native contact");
            nativeContactCursor.close();
            return Collections.emptyList();
        }

        // The initial capacity is the data row count or 1000, whichever is larger. The count is of
        // data rows, so it can exceed the number of contacts.
        Map<Long, NativeAddressBookContact> contactList = new HashMap<>(Math.max(1000, nativeContactCursor.getCount()));

        // Each column index is looked up once, before the loop. Every name looked up here is in
        // the query's projection.
        int columnContactId = nativeContactCursor.getColumnIndex("contact_id");
        int columnMimeType = nativeContactCursor.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE);
        int columnDisplayName = nativeContactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME);
        int columnData1 = nativeContactCursor.getColumnIndex(ContactsContract.Contacts.Data.DATA1);
        int columnVersion = nativeContactCursor.getColumnIndex("version");

        try {
        do {
            long contactId = nativeContactCursor.getLong(columnContactId);
            String mimeType = nativeContactCursor.getString(columnMimeType);
            String displayName = nativeContactCursor.getString(columnDisplayName);
            String data1 = nativeContactCursor.getString(columnData1);
            int version = nativeContactCursor.getInt(columnVersion);
            // Rows for one contact share a contact id. The first row seen creates the contact and
            // supplies its display name, and later rows reuse that contact.
            NativeAddressBookContact contact = contactList.get(contactId);
            if (contact == null) {
                contact = new NativeAddressBookContact(contactId, displayName);
                contact.setSourceType(version);
                contactList.put(contactId, contact);
            } else {
                // setSourceType runs for every row, so each contact ends with the version of its
                // last row in the cursor.
                contact.setSourceType(version);
            }
            // The query selects only email and phone MIME types, so the two cases below cover
            // every row it returns.
            switch (mimeType) {
                case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE: {
                    String emailAddress = data1;
                    contact.addEmailAddress(emailAddress);
                    break;
                }
                case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE: {
                    String phoneNumber = data1;
                    // Removes every run of characters other than '+' and digits. For example,
                    // "+852 1234-5678" becomes "+85212345678".
                    phoneNumber = phoneNumber.replaceAll("[^+\\d]+", "");

                    // Filter out the phoneNumber which is current user's
                    if (phoneNumber.equals(ownNumber) || TextUtils.equals("+" + countryCode + phoneNumber, ownNumber)) {
                        // Reached when the stripped number equals ownNumber, or when "+" +
                        // countryCode + number does. For example, with ownNumber "+85212345678"
                        // and countryCode "852", the stored "12345678" matches and is not added.
                        Log.debug(TAG, "<getAddressBookContacts> Found current user's phone number, id = " + contactId);
                    } else {
                        contact.addPhoneNumber(phoneNumber);
                    }
                    break;
                }
            }
        } while (nativeContactCursor.moveToNext());
        } finally {
            // Closing in finally also releases the cursor when reading a row throws.
            nativeContactCursor.close();
        }

        // Removes contacts with no phone number, through the iterator so the map is not changed
        // during iteration. Email-only contacts go, and so do contacts whose only number was the
        // user's own.
        Iterator<Map.Entry<Long, NativeAddressBookContact>> it = contactList.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().getPhoneNumbers().isEmpty()) {
                it.remove();
            }
        }
        Log.info(TAG, "<getAddressBookContacts> done");

        // The values view of the HashMap is returned, in no fixed order.
        return contactList.values();
    }

    /**
     * Builds one "mimetype=?" test per entry in selectionValues, joined by OR. The two types give
     * "(mimetype=? OR mimetype=?)", and the types bind in array order.
     */
    private Cursor queryContacts(Context context) {
        Uri contactDataUri = ContactsContract.Data.CONTENT_URI;
        String[] selectionValues = new String[]{
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        };
        String[] projections = new String[]{
                ContactsContract.Contacts.Data._ID,
                "contact_id",
                ContactsContract.Contacts.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME,
                ContactsContract.Contacts.Data.DATA1,
                "version",
                "account_type"
        };
        String sortBy = "contact_id";

        StringBuilder selectionSB = new StringBuilder();
        selectionSB.append("(").append(ContactsContract.Contacts.Data.MIMETYPE).append("=?");
        for (int i = 1; i < selectionValues.length; i++) {
            selectionSB.append(" OR ").append(ContactsContract.Contacts.Data.MIMETYPE).append("=?");
        }
        selectionSB.append(")");
        String selection = selectionSB.toString();

        Log.debug(TAG, "Native contact query: " + selection);

        // The content resolver can return null. load checks for that.
        Cursor nativeContactCursor = context.getContentResolver().query(contactDataUri, projections, selection, selectionValues, sortBy);
        return nativeContactCursor;
    }
}
