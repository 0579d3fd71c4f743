package com.elvavo.notification;

/**
 * This notification is sent if any other user in ElvavoChat application is missed a call from you.<br><br>
 *<p>
 * And this notification can be get in
 *   Activity Intent getExtra() - Intent extra is Bundle .
 * </p><p>
 * DATA:
 * <pre>
 Type: elvavo.notification.missedcall

 {
    "aps":{
        "alert":"You have missed a call from <caller>",
        "sound":"gift.wav",
        "badge":42,
        "content-available":1
    },

    // string, ElvavoMessageContentDetail.CUSTOM_NOTIFICATION
    "t":"p.elvavo.notification.message",
    "m":{
        //Push Notification Type("Type" above)
        "t":"elvavo.notification.missedcall",
        //Caller JID
        "f":"<caller jid>"
    }
 }
 </pre>
 * </p>
 */
public class MissedCallNotification extends ElvavoPushNotification{

    /**
     * These keys must equal the attribute names in the payload, because parseJson stores each
     * attribute under its own name. For example, "callerName" is read straight back by
     * getCallerName.
     */
    private static String CALL_ID = "callId";
    private static String CALLER = "caller"; //sender JID, same as JID in ElvavoMessage
    private static String BADGE = "badge";
    private static String CALLER_NAME = "callerName";

    public String getJid() {
        return bundle.getString(CALLER);
    }

    public void setJid(String jid) {
        bundle.putString(CALLER, jid);
    }

    public String getCallerName() {
        return bundle.getString(CALLER_NAME);
    }

    public void setCallerName(String callerName) {
        bundle.putString(CALLER_NAME, callerName);
    }

    /**
     * There is no setter. The call ID is only present when a "callId" attribute was parsed, and
     * otherwise this is null.
     */
    public String getCallId() {
        return bundle.getString(CALL_ID);
    }

}
