package com.elvavo.notification;

/**
 *  This notification is sent if other users in ElvavoChat application is sending a message to you.<br><br><br>
 *<p>
 * And this notification can be get in
 *   Activity Intent getExtra() - Intent extra is Bundle .
 *</p><p>
 * DATA:
 * <pre>
 Type: elvavo.notification.incomingmessage.social

 {
 "aps":{
 "alert":"<sender name> send you a message \"<message text>\"",
 "sound":"gift.wav",
 "badge":3,
 },
 "typ":"p.elvavo.notification.message",
 "m":{
 "typ":"elvavo.notification.incomingmessage.social",
 "auid":"<sender jid>",
 "userId":"<user jid>",
 "nnn":"<sender name>",
 "mt":"message.text",
 "socType":"INSTAGRAM",
 "socId":"<social id>"
 }
 }
 </pre>
 * </p>
 */
public class IncomingMessageSocialNotification extends ElvavoPushNotification  {


}
