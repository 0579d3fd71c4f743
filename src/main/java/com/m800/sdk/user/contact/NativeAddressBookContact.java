/*
 * Represents one native address-book contact and builds fingerprints of its phone numbers and
 * email addresses. Values are kept in sets, so duplicates are dropped. Each fingerprint is an MD5
 * digest of the values, sorted case-insensitively and concatenated, then Base64-encoded. It is
 * computed lazily and cached until a new distinct value is added. If MD5 is unavailable, the
 * concatenated string itself serves as the fingerprint.
 */
package com.m800.sdk.user.contact;

import android.util.Base64;

import com.elvavo.Log;
import com.elvavo.account.dto.ContactInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NativeAddressBookContact {

    /**
     * The tag comes from ContactInfo's class name, so this class's log lines carry that tag.
     */
    private final static String TAG = ContactInfo.class.getSimpleName();

    private final Set<String> phoneNumbers = new HashSet<String>();
    private final Set<String> emailAddresses = new HashSet<String>();
    /**
     * Null means not yet computed, or invalidated by an add; the hash getters fill these in on
     * demand.
     */
    private String cachedPhoneHash;
    private String cachedEmailHash;
    private int sourceType;
    private String displayName;
    private long contactId;

    public NativeAddressBookContact(long contactId, String displayName) {
        this.displayName = displayName;
        this.contactId = contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getContactId() {
        return contactId;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getSourceType() {
        return sourceType;
    }

    /**
     * The cache is cleared only when the number is new. Re-adding an existing number returns false
     * and keeps the cached hash.
     */
    public boolean addPhoneNumber(String phoneNumber) {
        boolean status = this.phoneNumbers.add(phoneNumber);
        if (status) {
            cachedPhoneHash = null;
        }
        return status;
    }

    /**
     * Read-only view backed by the live set, so numbers added later show through it.
     */
    public Set<String> getPhoneNumbers() {
        return Collections.unmodifiableSet(phoneNumbers);
    }

    public boolean addEmailAddress(String emailAddress) {
        boolean status = emailAddresses.add(emailAddress);
        if (status) {
            cachedEmailHash = null;
        }
        return status;
    }

    public Set<String> getEmailAddresses() {
        return Collections.unmodifiableSet(this.emailAddresses);
    }

    /**
     * Recomputed on the first call and after each new number. With no numbers the concatenation is
     * empty, but a hash is still computed and cached.
     */
    public String getPhoneHash() {
        if (cachedPhoneHash != null)
            return cachedPhoneHash;

        cachedPhoneHash = computeHash(getPhoneNumbers());

        return cachedPhoneHash;
    }

    /**
     * Synchronized on this contact, so concurrent callers compute and store the email hash one at
     * a time.
     */
    public synchronized String getEmailHash() {
        if (cachedEmailHash != null)
            return cachedEmailHash;

        cachedEmailHash = computeHash(getEmailAddresses());

        return cachedEmailHash;
    }

    /**
     * Example: {"b1", "A2"} sorts case-insensitively to A2, b1, which join with no separator into
     * "A2b1" before hashing. Sorting first keeps the digest from depending on the set's iteration
     * order.
     */
    private String computeHash(Set<String> items) {
        List<String> sortedList = new ArrayList<String>(items);
        Collections.sort(sortedList, String.CASE_INSENSITIVE_ORDER);

        StringBuilder strBuilder = new StringBuilder();
        for (String currentEntry : sortedList) {
            strBuilder.append(currentEntry);
        }

        String concatString = strBuilder.toString();

        MessageDigest messageDigest = null;
        byte[] digest = null;
        byte[] concatBytes = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");

            try {
                // UTF-8 is requested by name, which declares the checked
                // UnsupportedEncodingException. The fallback encodes with the platform default
                // charset instead.
                concatBytes = concatString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                Log.error(TAG, "Device is not supported UTF-8?!", ex);
                concatBytes = concatString.getBytes();
            }

            messageDigest.update(concatBytes);
            digest = messageDigest.digest();

            String md5Hash;
            // Base64.DEFAULT wraps its output, so the returned hash string ends with a line break.
            md5Hash = Base64.encodeToString(digest, Base64.DEFAULT);
            return md5Hash;
        } catch (NoSuchAlgorithmException ex) {
            String logMsg = "Use the concat String as version: " +concatString;
            Log.warn(TAG, logMsg);
            return concatString;
        }
    }

}
