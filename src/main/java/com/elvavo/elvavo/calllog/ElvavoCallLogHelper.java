/*
 * Reads and writes the app's call history through its content provider, and resolves callers
 * against the contacts and the local user database. logCallHistory is the writer. Under the class
 * lock it first tries to update the result of the same call logged in the last day, and inserts a
 * full row only when none matched. It may then show a missed call notification, and finally trims
 * the table to the newest 100 rows. The readers query the same history URI, filter on isIncoming,
 * callResult and isNew, and turn the phone and carrier columns into JIDs of the form
 * phone@carrier. markMissedCallsAsRead clears the isNew flag that the missed call count and names
 * depend on.
 */
package com.elvavo.elvavo.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.calllog.ElvavoCallLogProvider.ElvavoCallHistoryColumn;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.SystemTools;
import com.elvavo.utils.ElvavoPhoneUtil;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.RateTableManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class ElvavoCallLogHelper {
    private static final String TAG = "ElvavoCallLogHelper";

	/**
	 * Returns 0 when the contacts permission is missing on Android M and later, or when no contact
	 * matches, so 0 means no contact.
	 */
	public static int getContactIdByNumber(Context context, String phoneNoOrJID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Important: Check the permission, before trying to read the contact.
            if (context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return 0;
        }

		int contactId = 0;
        // A JID is reduced to its local part before the lookup; for example 85212345678@host looks
        // up 85212345678.
        String phoneNo = phoneNoOrJID.contains("@") ? StringUtils.parseName(phoneNoOrJID) : phoneNoOrJID;

		// The number becomes a path segment of the filter URI, so characters such as + are escaped
		// first.
		String phoneNumber = Uri.encode(phoneNo);
		
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, phoneNumber);
		String[] projection = new String[] {
			PhoneLookup.DISPLAY_NAME,
			PhoneLookup._ID
		};

		// Sorted by _ID ascending, so among several matching contacts the lowest id is returned.
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, PhoneLookup._ID + " ASC");

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contactId = cursor.getInt(cursor
						.getColumnIndexOrThrow(PhoneLookup._ID));
            }
			cursor.close();
        }
		return contactId;
    }

    public static DBElvavoUser getElvavoUserByNumber(final String no) {
        // A value containing @ is used unchanged. Otherwise a + is prefixed when missing and the
        // user domain appended, so 85212345678 becomes +85212345678@ followed by that domain.
        String noSuffix = no.contains("@") ? no : ((no.startsWith("+") ? no : "+" + no) + "@" + SystemTools.getUserDomain());
        return ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(noSuffix);
    }
    
    public static int getMissedCallCount(Context context) {
    	// Counts only rows still marked new, so the count drops to zero after
    	// markMissedCallsAsRead.
    	return getMissedCallNames(context).size();
    }
    
    public static List<String> getMissedCallNames(Context context) {
    	return getMissedCallDisplayNames(context, null);
    }

    /**
     * Walks rows with isIncoming 1, newest first. A row without a carrier is returned at once. A
     * row with one is returned only if a local user with id > 0 exists for phone@carrier. Returns
     * null when no row qualifies.
     */
    public static String getLastIncomingCaller(Context context) {
        String contactPhone = null;
        String[] selArgs = new String[] { String.valueOf(1) };
        String[] projection = new String[] {
                "contactPhone",
                "contactCarrier"
        };
        Cursor cursor = context.getContentResolver().query(ElvavoCallHistoryColumn.getHistoryUri(), projection,
                "isIncoming=?", selArgs,
                "callDate DESC");

        if(cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                do {
                    // A row with no carrier but a null phone leaves contactPhone null, so the walk
                    // continues to the next row.
                    contactPhone = cursor.getString(0);
                    String contactCarrier = cursor.getString(1);

                    if(!Strings.isNullOrEmpty(contactCarrier)) {
                        DBElvavoUser elvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(contactPhone
                                + "@" + contactCarrier);

                        if (elvavoUser != null && elvavoUser.getId() > 0) {
                            break;
                        }

                        //No known user for this jid in the local database; continue with the next item in the call list
                        contactPhone = null;
                    }

                } while (contactPhone == null && cursor.moveToNext());
            }

            cursor.close();
        }

        return contactPhone;
    }
    
    private static List<String> getMissedCallDisplayNames(Context context, Integer count) {
    	List<String> names = new ArrayList<String>();
    	
    	String[] selArgs = new String[] {
    			CallResult.Missed.name(),
    			String.valueOf(1)
    	};
    	String[] projection = new String[] {
    			"contactName",
                "contactPhone",
                "contactCarrier"
    	};

		// Selects missed rows still flagged new. A given count is appended to the sort order as a
		// LIMIT clause, for example callDate DESC LIMIT 5; null returns all rows.
		Cursor cursor = context.getContentResolver().query(ElvavoCallHistoryColumn.getHistoryUri(), projection, 
				"callResult=? AND " + 
				"isNew=?", selArgs,
				"callDate DESC" + 
				(count == null ? "" : (" LIMIT " + count)));

    	if(cursor != null && !cursor.isClosed()) {
    		if(cursor.moveToFirst()) {
	    		do {
                    String name = cursor.getString(0);
		    		String phone = cursor.getString(1);
                    String carrier = cursor.getString(2);
		    		// A row with a carrier is resolved as the JID phone@carrier, and one without
		    		// as a plain number; the stored contactName is passed as the fallback.
		    		String displayName = TextUtils.isEmpty(carrier) ? ContactUtils.getDisplayNameByPhoneNumber(phone, name) : ContactUtils.getDisplayNameByJid(phone + "@" + carrier, name);
		    		
		    		// An empty result becomes the localized unknown label, so each matching row
		    		// adds exactly one entry.
		    		if(TextUtils.isEmpty(displayName)) {
						displayName = context.getString(R.string.UNKNOWN);
		    		}
		    		
		    		names.add(displayName);
	    		} while(cursor.moveToNext());
    		}
    		
    		cursor.close();
    	}
    	
    	return names;
    }
    
    public static void markMissedCallsAsRead(Context context) {
    	// Uses the same filter as the missed call names, so afterwards they and the missed call
    	// count are empty until another missed call is logged.
    	String[] whereParams = new String[] { CallResult.Missed.name(), String.valueOf(1) };
    	ContentValues values = new ContentValues(1);
    	values.put("isNew", "0");
    	context.getContentResolver().update(ElvavoCallHistoryColumn.getHistoryUri(), values, 
				"callResult=? AND " + 
				"isNew=?", whereParams);
    }
    
    // Get JID of the contact at the cursor's current row
    public static String getJidFromCursor(Cursor cursor) {
    	if (cursor.isClosed() || cursor.isAfterLast() || cursor.isBeforeFirst()) {
    		Log.error("The input cursor is not ready!!!");
    		return null;
		}

    	String jid = null;
    	// The cursor's projection must include contactPhone and contactCarrier; without a carrier,
    	// the bare phone is returned as the JID.
    	String phone = cursor.getString(cursor.getColumnIndex("contactPhone"));
    	String carrier = cursor.getString(cursor.getColumnIndex("contactCarrier"));
    	if (Strings.isNullOrEmpty(carrier)) {
			jid = phone;
		} else {
			jid = phone + "@" + carrier;
		}
    	return jid;
    }

    public static void logMissedCall(final String callId, final String caller, final IElvavoConnect elvavoConnect, final boolean isVideoCall, final boolean isConferenceCall, final long dateUTC) {
        // The profile text is preferred as the display name, with the raw caller JID as fallback.
        final String callerProfileName = ManagedObjectFactory.UserProfile.getUserProfileText(caller);
        final String callerDisplayName = TextUtils.isEmpty(callerProfileName) ? caller : callerProfileName;
        // The phone is the JID's local part, for example +85212345678 from +85212345678@host,
        // while the carrier comes from ElvavoStringUtils.parseServer.
        final String callerNumber = StringUtils.parseName(caller);
        // Logged with duration 0 and isAMissedCall true, which stores the row as incoming.
        logCallHistory(callId,
                TextUtils.isEmpty(callerDisplayName) ? caller : callerDisplayName,
                TextUtils.isEmpty(callerNumber) ? caller : callerNumber,
                ElvavoStringUtils.parseServer(caller),
                dateUTC, 0,
                CallResult.Missed, true, elvavoConnect, isVideoCall, isConferenceCall);
    }

    /**
     * Synchronized on the class, so the update-then-insert of one call cannot interleave with
     * another call of this method and insert the same call twice.
     */
    public synchronized static void logCallHistory(String callId, String contactName, String contactPhone, String carrier, long dateUTC, long duration, CallResult callResult, boolean isAMissedCall, IElvavoConnect elvavoConnect, boolean isVideoCall, boolean isConferenceCall) {
        //Request for any missing user information
        if(!TextUtils.isEmpty(carrier)) {
            String caller = contactPhone + "@" + carrier;

            // Requested only when a carrier is present and no local profile exists. No callback is
            // passed, so the result is not awaited here, and nothing is requested when
            // elvavoConnect is null.
            if(ManagedObjectFactory.UserProfile.getUserProfile(caller) == null) {
                Log.info(TAG, "Cannot get user profile for : " + caller + " Try to request for it.");

                if (elvavoConnect != null) {
                    elvavoConnect.queryUsers(new String[] {caller}, null);
                }
            }
        }

        Log.info(TAG, "Log call history call ID : " + callId);

        ApplicationClass app = ApplicationClass.getInstance();
        ContentValues _contentValues = new ContentValues();

        // Only update the result if the same call was logged within the past 24 hours
        _contentValues.put("callResult", callResult.name());

        // The cutoff is now minus 86,400,000 ms; that product fits in an int before it is
        // subtracted from the long time. The call id and phone go in as arguments, while the
        // cutoff is written into the SQL text.
        String selection = "callId=? AND " +
                "contactPhone=? AND " +
                "callDate > " + (System.currentTimeMillis() - 24 * 60 * 60 * 1000);

        String[] selectionArgs = new String[] {
                callId,
                contactPhone
        };

        // Try to update logged call
        int updateResult = app.getContentResolver().update(ElvavoCallHistoryColumn.getHistoryUri(), _contentValues, selection, selectionArgs);

        Log.info(TAG, "Duplicate selection : " + selection + "--" + Arrays.toString(selectionArgs));

        // No logged call to update
        if(updateResult == 0) {

            // Cost is computed only for a new row. An unparsable number gives an empty region
            // rather than null, so the rate lookup still runs; the zero-cost branch is taken only
            // when the region lookup itself returns null.
            Phonenumber.PhoneNumber phoneNumber = ElvavoPhoneUtil.parsePhoneNumber(contactPhone);
            String countryIso = phoneNumber == null ? "" : PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumber);
            double callCost;
            if (countryIso == null) {
                callCost = 0.0;
            } else {
                float[] rateValues = RateTableManager.getRateValues(contactPhone, RateTableManager.ChargingRateType.OFFNET_CALL);
                callCost = RateTableManager.calculateChargeFromArray(rateValues, duration);
            }

            // The ContentValues already holds callResult from the update attempt, so the inserted
            // row carries it too.
            _contentValues.put("callDate", dateUTC);
            _contentValues.put("callId", callId);
            _contentValues.put("contactName", contactName);
            _contentValues.put("contactPhone", contactPhone);
            _contentValues.put("contactCarrier", carrier);
            // A negative duration or cost is clamped to 0 before storing.
            duration = Math.max(duration, 0);
            _contentValues.put("callDuration", duration);
            callCost = Math.max(callCost, 0.0);
            _contentValues.put("callCost", callCost);
            // isIncoming is 1 only for rows logged with isAMissedCall true; every other row gets
            // 0, which getLastDialedNumber reads as outgoing.
            _contentValues.put("isIncoming", (isAMissedCall ? 1 : 0));
            _contentValues.put("isNew", 1);
            _contentValues.put("callType", isVideoCall ? 1 : 0);
            _contentValues.put("isConferenceCall", isConferenceCall ? 1 : 0);

            // The badge broadcast is sent before the insert. An exception from either is logged
            // and swallowed, and one thrown by the broadcast skips the insert.
            try {
                app.broadcastMissedCallBadgeUpdate();
                app.getContentResolver().insert(ElvavoCallHistoryColumn.getHistoryUri(), _contentValues);
            } catch (Exception ex) {
                Log.warn(TAG, "Error on commit call log to DB!", ex);
            }

            // The notification is shown only for missed calls that have a carrier, and is
            // addressed to phone@carrier.
            if (callResult == CallResult.Missed && !TextUtils.isEmpty(carrier)) {
                app.showMissedCallNotification(contactPhone + "@" + carrier, contactName);
            }
        } else {
            Log.info(TAG, "Updated existing call log : " + updateResult);
        }

        // Trimming runs on both the update path and the insert path.
        removeExpiredEntries(app);
    }

    private static void removeExpiredEntries(Context context) {
        // Keep only the 100 most recent entries, newest first by call date.
        int deleteCount = context.getContentResolver().delete(ElvavoCallHistoryColumn.getHistoryUri(), "_id IN " +
                "(SELECT _id FROM elvavo_call_history ORDER BY callDate DESC LIMIT -1 OFFSET 100)", null);
        Log.info("removeExpiredEntries - elvavo call log delete count = " + deleteCount);
    }

    /**
     * The number of the latest outgoing call, as phone@carrier when the carrier is known; null
     * when there is none.
     */
    public static String getLastDialedNumber(Context context) {
        String lastDialed = null;
        // isIncoming 0 marks rows not logged as missed calls. The LIMIT is passed inside the sort
        // order, so only the newest such row is read.
        Cursor cursor = context.getContentResolver().query(ElvavoCallHistoryColumn.getHistoryUri(),
                new String[] {"contactPhone", "contactCarrier"}, "isIncoming=?", new String[] {"0"},
                "callDate DESC LIMIT 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String phone = cursor.getString(0);
                String carrier = cursor.getString(1);
                lastDialed = TextUtils.isEmpty(carrier) ? phone : phone + "@" + carrier;
            }
            cursor.close();
        }
        return lastDialed;
    }

    /**
     * True when no call with this id and number was logged within the last timeWindowMs, so a
     * repeated push does not ring again for a call already handled.
     */
    public static boolean isNewCall(String callId, String contactPhone, String carrier, long timeWindowMs) {
        // callDate must be later than now minus timeWindowMs; with a window of 60000, only calls
        // logged in the last minute match.
        String selection = "callId=? AND contactPhone=? AND callDate>?";
        List<String> selectionArgs = new ArrayList<String>(Arrays.asList(callId, contactPhone,
                String.valueOf(System.currentTimeMillis() - timeWindowMs)));
        // The carrier narrows the match only when it is non-empty; otherwise a row with any
        // carrier matches.
        if (!TextUtils.isEmpty(carrier)) {
            selection += " AND contactCarrier=?";
            selectionArgs.add(carrier);
        }
        Cursor cursor = ApplicationClass.getInstance().getContentResolver().query(ElvavoCallHistoryColumn.getHistoryUri(),
                new String[] {"callId"}, selection, selectionArgs.toArray(new String[selectionArgs.size()]), null);
        // A failed query counts as a new call.
        if (cursor == null) {
            return true;
        }
        boolean isNew = cursor.getCount() == 0;
        cursor.close();
        return isNew;
    }

    public static void clearCallLog(Context context) {
        ElvavoCallLogProvider.deleteAll(context);
        Log.info("All call log deleted!");
    }
}
