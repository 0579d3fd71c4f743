/*
 * Rebuilds the in-memory call log list in the background. onHandleWork reads the call history
 * provider newest first and trims it once it passes 500 rows. It then turns each remaining row
 * into a CallLogFragment.CallLogInfo, hands the finished list to ApplicationClass and sends a
 * local broadcast. Party details (contact id, user, profile, display name) are looked up once per
 * distinct address through an OtherPartyInfoHolder cache that lives for a single run. The small
 * cursor readers each pull one column from whatever row the cursor currently points at.
 */
package com.elvavo.elvavo.ui.calllog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.calllog.CallResult;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.calllog.ElvavoCallLogProvider.ElvavoCallHistoryColumn;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.ui.contacts.UserInfoCallHistory;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the call log list from the call history provider, trims old rows, stores the list on the
 * application object and then broadcasts "com.elvavo.elvavo.event.call_log_updated".
 */
public class UpdateCallLogService extends JobIntentService {

    private static final String LOG_TAG = UpdateCallLogService.class.getSimpleName();

    /**
     * Uses the fixed job id 1002. JobIntentService expects one id for all work of a given service
     * class, so callers should enqueue through this method rather than with another id.
     */
    public static void enqueueCallLogUpdate(Context context, Intent work) {
        enqueueWork(context, UpdateCallLogService.class, 1002, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.debug(LOG_TAG, "onHandleWork");
        List<CallLogFragment.CallLogInfo> callLogInfos = new ArrayList<>();
        ContentResolver cr = getContentResolver();

        Cursor callCursor = cr.query(ElvavoCallHistoryColumn.getHistoryUri(), null, null, null, "callDate DESC");
        if (callCursor != null && !callCursor.isClosed()) {
            // With more than 500 rows, the cursor moves to index 400, which is the 401st newest by
            // callDate. Every row whose _id is at or below that row's _id is then deleted. For
            // example, with 520 rows the row at index 400 supplies the cut-off _id, and only rows
            // with a larger _id remain.
            if (callCursor.getCount() > 500) {
                int callLogPosition = 400;
                callCursor.moveToPosition(callLogPosition);
                long id = callCursor.getLong(callCursor.getColumnIndex("_id"));
                // delete old call logs when there are more than 500
                cr.delete(ElvavoCallHistoryColumn.getHistoryUri(), "_id<=?", new String[]{String.valueOf(id)});
                // refresh cursor
                callCursor.close();
                // The old cursor does not reflect the deletion. The new query may return null,
                // which is why the cursor is checked again below.
                callCursor = cr.query(ElvavoCallHistoryColumn.getHistoryUri(), null, null, null, "callDate DESC");
            }

            if (callCursor != null && !callCursor.isClosed() && callCursor.moveToFirst()) {
                // Cache for each call log party info
                Map<String, OtherPartyInfoHolder> partyInfoMap = new HashMap<>();
                do {
                    CallLogFragment.CallLogInfo callLogInfo = new CallLogFragment.CallLogInfo();
                    OtherPartyInfoHolder partyInfo = new OtherPartyInfoHolder();
                    callLogInfo.phoneNumber = ElvavoCallLogHelper.getJidFromCursor(callCursor);

                    // Skip calls that have neither a number nor a JID
                    if (TextUtils.isEmpty(callLogInfo.phoneNumber)) {
                        Log.warn(LOG_TAG, "info.phoneNumber is empty!");
                        // Inside this do-while, continue jumps to the moveToNext() condition, so a
                        // skipped row still advances the cursor.
                        continue;
                    }

                    callLogInfo.callHistory = new UserInfoCallHistory();
                    callLogInfo.isPhoneNumber = !callLogInfo.phoneNumber.contains("@");
                    // The key joins the address with the kind flag. For example, "12345" as a
                    // phone number becomes "12345true", and "a@b" becomes "a@bfalse".
                    String partyInfoCacheKey = callLogInfo.phoneNumber + String.valueOf(callLogInfo.isPhoneNumber);
                    if (partyInfoMap.containsKey(partyInfoCacheKey)) {
                        // Reuse found party info
                        partyInfo = partyInfoMap.get(partyInfoCacheKey);
                    } else {
                        // The holder goes into the map before loadPartyInfo fills it. Because the
                        // map keeps that same object, later rows with this key see the loaded
                        // fields.
                        partyInfoMap.put(partyInfoCacheKey, partyInfo);

                        // Load party info
                        loadPartyInfo(callLogInfo.phoneNumber, callLogInfo.isPhoneNumber, partyInfo);
                    }

                    callLogInfo.callHistory.setResult(getCallResult(callCursor))
                            .setTime(getCallDate(callCursor))
                            .setDuration(getCallDuration(callCursor))
                            .setCost(getCallCost(callCursor))
                            .setContact(isIncoming(callCursor))
                            .setNumber(callLogInfo.phoneNumber)
                            .setCount(partyInfo.contactId)
                            .setFreeCall(isVideoCall(callCursor))
                            .setVideoCall(isConferenceCall(callCursor))
                            .setName(partyInfo.displayName);
                    callLogInfo.avatar = buildAvatar(partyInfo);
                    // A party counts as registered only if its address is a JID and is not
                    // blocked, so plain phone numbers are never registered.
                    callLogInfo.isRegistered = isRegisteredUser(callLogInfo.phoneNumber);
                    // The timestamp field receives the row's _id, not its callDate.
                    callLogInfo.timestamp = getId(callCursor);
                    callLogInfo.user = partyInfo.user;
                    callLogInfos.add(callLogInfo);
                } while (callCursor.moveToNext());
                callCursor.close();
            } else if (callCursor != null) {
                callCursor.close();
            }
        }
        // This runs even when the query returned null or no rows. In that case an empty list
        // replaces the previous one, and listeners still get the broadcast.
        ApplicationClass.getInstance().setCallLogInfos(callLogInfos);

        Log.debug(LOG_TAG, "Call log loading done, going to send broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvavo.elvavo.event.call_log_updated"));
    }

    private CallResult getCallResult(Cursor callCursor) {
        // Enum valueOf needs the stored text to match a CallResult constant name exactly. Any
        // other text throws, which ends this run before the list is stored or broadcast.
        return CallResult.valueOf(callCursor.getString(callCursor.getColumnIndex("callResult")));
    }

    private long getCallDate(Cursor callCursor) {
        return callCursor.getLong(callCursor.getColumnIndex("callDate"));
    }

    private int getCallDuration(Cursor callCursor) {
        return callCursor.getInt(callCursor.getColumnIndex("callDuration"));
    }

    private double getCallCost(Cursor callCursor) {
        return callCursor.getDouble(callCursor.getColumnIndex("callCost"));
    }

    private boolean isIncoming(Cursor callCursor) {
        return callCursor.getInt(callCursor.getColumnIndex("isIncoming")) == 1;
    }

    private boolean isVideoCall(Cursor callCursor) {
        return callCursor.getInt(callCursor.getColumnIndex("callType")) == 1;
    }

    private boolean isConferenceCall(Cursor callCursor) {
        return callCursor.getInt(callCursor.getColumnIndex("isConferenceCall")) == 1;
    }

    /**
     * requiredContact is the phone-number flag. Phone numbers load user and profile only when they
     * match a device contact (contactId above 0), while JIDs always load them. The display name is
     * resolved last because it reads the user loaded here.
     */
    private void loadPartyInfo(String number, boolean requiredContact, OtherPartyInfoHolder info) {
        info.contactId = ElvavoCallLogHelper.getContactIdByNumber(getBaseContext(), number);

        if (!requiredContact || info.contactId > 0) {
            info.user = ElvavoCallLogHelper.getElvavoUserByNumber(number);
            info.profile = ManagedObjectFactory.UserProfile.getUserProfile(number);
        }
        info.displayName = resolveDisplayName(number, info);
    }

    /**
     * Prefers the loaded user's contact id, phone and JID. Otherwise it passes the address as a
     * JID when it contains "@", or as a phone number when it does not. The localized UNKNOWN text
     * is the fallback and is also returned for an empty address.
     */
    private String resolveDisplayName(String number, OtherPartyInfoHolder info) {
        String defaultString = getString(R.string.UNKNOWN);
        if (info.user != null) {
            return ContactUtils.resolveDisplayName(info.user.getContactId(), info.user.getPhone(), info.user.getJid(), defaultString);
        }

        if (!TextUtils.isEmpty(number)) {
            if (number.contains("@")) {
                // Treat number as an JID
                return ContactUtils.resolveDisplayName(info.contactId, null, number, defaultString);
            } else {
                // Treat number as a phone number
                return ContactUtils.resolveDisplayName(info.contactId, number, null, defaultString);
            }
        }

        return defaultString;
    }

    /**
     * With a profile, the icon comes from its gender index and the image URL from its JID and the
     * contact id. Without a profile there is no URL and the landline icon is used.
     */
    private ImageHolder buildAvatar(OtherPartyInfoHolder info) {
        String profileUrl;
        int icon;
        if (info.profile != null) {
            icon = Gender.fromIndex(info.profile.getGender()).getIcon();
            profileUrl = ContactUtils.getProfileImageUrl(info.profile.getJid(), info.contactId);
        } else {
            profileUrl = null;
            icon = R.drawable.ico_landline;
        }
        return new ImageHolder(profileUrl, null, true, null, icon);
    }

    private boolean isRegisteredUser(String number) {
        return number != null && number.contains("@") && !ManagedObjectFactory.UserProfile.isBlockedUser(number);
    }

    private long getId(Cursor callCursor) {
        return callCursor.getLong(callCursor.getColumnIndex("_id"));
    }

    /**
     * Holds the per-party lookup result, shared by every call row with the same cache key.
     */
    private static class OtherPartyInfoHolder {
        DBElvavoUser user;
        DBUserProfile profile;
        int contactId;
        String displayName;
    }
}
