package com.elvavo.notification;

/*
 * This notification is sent if any other user in ElvavoChat application is calling you.<br><br>

    And this notification can be get in
      Activity Intent getExtra() - Intent extra is Bundle .

      DATA:
      <pre>
          Type: elvavo.notification.incomingcall

          {
              "aps":{
                "alert":"Calling You",
                "sound":"incomingCall.wav",
                "badge":42,
              },

              // string, ElvavoMessageContentDetail.CUSTOM_NOTIFICATION
              "t":"p.elvavo.notification.message",
              "m":{
                // Push Notification Type("Type" above)
                "t":"elvavo.notification.incomingcall",
                // Call ID
                "c":"c0213b7aedc10136782d6aaacefaeada",
                // Another Some JID("ElvavoIdentity.getName()")
                "f":"<caller jid>",
              }
          }
      </pre><br>

 */

public class IncomingCallNotification extends ElvavoPushNotification {

    /**
     * These are the short keys used in the "m" object of the payload above, for example "c" for
     * the call ID and "f" for the caller JID, while "badge" comes from "aps".
     */
    private final String CALL_ID = "c";
    private final String SERVER_ID = "s";
    private final String CALLER = "f";
    private final String NAME = "n";
    private final String BADGE = "badge";

}
