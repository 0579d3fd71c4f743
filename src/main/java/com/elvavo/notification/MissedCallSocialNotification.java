package com.elvavo.notification;

/**
 * This notification is sent if you missed a call from a user of a social account associated with ElvavoChat application.<br><br><br>
 *<p>
 * And this notification can be get in
 *   Activity Intent getExtra() - Intent extra is Bundle .
 *</p><p>
 * DATA:
 * <pre>
 Type: elvavo.notification.missedcall.social

 {
    "aps":{
        "alert":"You have missed a call from <caller name>.",
        "sound":"gift.wav",
        "content-available":1
    },

    // string, ElvavoMessageContentDetail.CUSTOM_NOTIFICATION
    "t":"p.elvavo.notification.message",
    "m":{
        "t":"elvavo.notification.missedcall.social",
        "callId":"97baced5db9d",
        "caller":"<caller jid>",
        "callerName":"<caller name>",
        "socialId":"<social id>",
        "socialType":"INSTAGRAM"
    }
 }
 </pre>
 * </p>
 */

public class MissedCallSocialNotification extends MissedCallNotification {

    /**
     * These keys must match the "socialId" and "socialType" attribute names in the payload. Each
     * is read back unchanged as a string.
     */
    private static String SOCIAL_ID = "socialId";
    private static String SOCIAL_TYPE = "socialType";

    public MissedCallSocialNotification() {
        super();
    }
        
    public String getSocialId() {
        return bundle.getString(SOCIAL_ID);
    }

    public void setSocialId(String socialId) {
        bundle.putString(SOCIAL_ID, socialId);
    }

    /**
     * This returns the raw string with no check against any enum, so callers may get null or any
     * text, such as "INSTAGRAM".
     */
    public String getSocialType() {
        return bundle.getString(SOCIAL_TYPE);
    }

    public void setSocialType(String socialType) {
        bundle.putString(SOCIAL_TYPE, socialType);
    }

}
