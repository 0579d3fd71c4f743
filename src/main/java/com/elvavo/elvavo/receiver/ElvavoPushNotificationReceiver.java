/*
 * Routes push broadcasts by their action string. Incoming on-net and social calls are passed to
 * the call manager as the raw extras bundle. Missed on-net and social calls become a missed-call
 * entry in the call history. Both missed-call branches read the caller, an optional delay
 * timestamp and the call ID from the extras, and the social branch also resolves a display name
 * from the stored social contact. printBundle only logs the extras for debugging.
 */
package com.elvavo.elvavo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvavo.Log;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.call.CallManager;
import com.elvavo.elvavo.calllog.CallResult;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Date;
import java.util.Set;

/**
 * Handles push broadcasts whose action matches a ElvavoPushNotificationType alias. Incoming calls
 * are handed to the CallManager and missed calls are written to the call log.
 */
public class ElvavoPushNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("received broadcast:" + intent.getAction());
        Bundle bundle = intent.getExtras();
        Log.d("ElvavoPushNotificationReceiver", bundle.toString());

        // Each branch compares the action with one notification type alias. An action matching
        // none of the four aliases is logged at the top and otherwise ignored.
        if (intent.getAction().equals(ElvavoPushNotificationType.IncomingCall.getAlias()) ||
                intent.getAction().equals(ElvavoPushNotificationType.IncomingCallSocial.getAlias())) {

            Log.d("ElvavoPushNotificationReceiver", "received ACTION_INCOMING_ONNET_CALL OR ACTION_INCOMING_SOCIAL_CALL");

            ApplicationClass app = ApplicationClass.getInstance();
            // The call manager is fetched only when the application instance exists. If either one
            // is missing, the push call is dropped with an error log.
            CallManager callManager = app == null ? null: CallManager.getInstance();
            if (callManager == null) {
                Log.e("CallManager is null!!");
            } else {
                callManager.handleInComingPushCall(bundle);
            }
        } else if (intent.getAction().equals(ElvavoPushNotificationType.MissedCall.getAlias())) {
            Log.d("ElvavoPushNotificationReceiver", "received ACTION_MISSED_ONNET_CALL");
            printBundle(bundle);
            // The caller extra is passed through parseName and parseServer, so the log entry
            // stores its two parts separately. A missed call is logged with a duration of 0.
            String callerName = bundle.getString("callerName");
            String callerNumber = bundle.getString("caller");

            // The delay extra carries the send time in the XEP-0082 UTC format. When it is absent
            // or fails to parse, date stays null and the entry uses the current time instead.
            String timeStamp = bundle.getString("com.elvavo.notification.delay");
            Date date = null;
            if (timeStamp != null) {
                try {
                    date = ElvavoStringUtils.get_XEP_0082_UTC_FORMAT().parse(timeStamp);
                } catch (Exception e) {
                    Log.w("Message timestamp wrong format! " + timeStamp);
                }
            }

            // Recorded as a missed incoming call under the pushed caller name.
            ElvavoCallLogHelper.logCallHistory(bundle.getString("callId"), callerName, ElvavoStringUtils.parseName(callerNumber), ElvavoStringUtils.parseServer(callerNumber), date == null ? System.currentTimeMillis() : date.getTime(), 0,
                    CallResult.Missed, true, ApplicationClass.getInstance().getConnection(), false, false);
        } else if (intent.getAction().equals(ElvavoPushNotificationType.MissedCallSocial.getAlias())) {
            Log.d("ElvavoPushNotificationReceiver", "received ACTION_MISSED_SOCIAL_CALL");
            printBundle(bundle);
            String callerName = bundle.getString("callerName");
            String callerNumber = bundle.getString("caller");

            String socialId = bundle.getString("socialId");
            String socialType = bundle.getString("socialType");
            DBSocialContact socialContact = null;
            try {
                // SocialNetworkType.valueOf throws for a null or unknown socialType, and the
                // lookup itself can also fail. Both cases are caught and leave socialContact null.
                socialContact = ManagedObjectFactory.SocialContact.getSocialContactWithJid(callerNumber, SocialNetworkType.valueOf(socialType));
            } catch (Exception e) {
                Log.e("Error on getting social contact for missed call message!", e);
            }

            String socialName;
            // Without a stored contact the pushed callerName is used; otherwise the contact's
            // stored name takes precedence.
            if (socialContact == null) {
                socialName = callerName;
            } else {
                socialName = socialContact.getName();
            }


            // Same timestamp handling as the on-net branch: a missing or malformed delay falls
            // back to the current time.
            String timeStamp = bundle.getString("com.elvavo.notification.delay");
            Date date = null;
            if (timeStamp != null) {
                try {
                    date = ElvavoStringUtils.get_XEP_0082_UTC_FORMAT().parse(timeStamp);
                } catch (Exception e) {
                    Log.w("Message timestamp wrong format! " + timeStamp);
                }
            }

            // Social missed calls are logged like on-net ones, under the chosen name; the socialId
            // is not stored.
            ElvavoCallLogHelper.logCallHistory(bundle.getString("callId"), socialName, ElvavoStringUtils.parseName(callerNumber), ElvavoStringUtils.parseServer(callerNumber), date == null ? System.currentTimeMillis() : date.getTime(), 0,
                    CallResult.Missed, true, ApplicationClass.getInstance().getConnection(), false, false);
        }
    }

    /**
     * Logs every key and value of the extras at debug level and has no other effect.
     */
    private void printBundle(Bundle bundle) {
        Log.d("ElvavoPushNotificationReceiver", "begin to print bundle message...bundle size " + bundle.size());
        // Get all the bundle keys
        final Set<String> keys = bundle.keySet();
        for (String key : keys) {
            Log.d("ElvavoPushNotificationReceiver", "key is " + key + " and value is " + bundle.get(key));
        }
    }
}
