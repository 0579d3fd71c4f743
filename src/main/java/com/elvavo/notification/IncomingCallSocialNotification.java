package com.elvavo.notification;

/**
 * This notification is sent if any other user in social account associated with ElvavoChat application is calling you.<br><br>
 *<p>
 * And this notification can be get in
 *   Activity Intent getExtra() - Intent extra is Bundle .
 * </p><p>
 * DATA:
 * <pre>
 Type: elvavo.notification.incomingcall.social

 {
 "aps":{
 "alert":"<caller name> calling You from Instagram",
 "sound":"gift.wav",
 "badge":3,
 },

 "typ":"p.elvavo.notification.message",
 "m":{
 "typ":"elvavo.notification.incomingcall.social",
 "socType":"INSTAGRAM",
 "socId":"<social id>",
 "userId":"<user jid>",
 "nnn":"<caller name>",
 "c":"c1234567891abcdefab12345"
 }
 }
 </pre>
 * </p>
 */

public class IncomingCallSocialNotification extends IncomingCallNotification {

}
