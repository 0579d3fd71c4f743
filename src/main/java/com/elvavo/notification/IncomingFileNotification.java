package com.elvavo.notification;

/**
 *  This notification is sent if other users in ElvavoChat application is sending a file to you.<br><br><br>
 *<p>
 * And this notification can be get in
 *   Activity Intent getExtra() - Intent extra is Bundle .
 *</p><p>
 * DATA:
 * <pre>
 Type: elvavo.notification.incomingfile

 {
 "aps":{
 "alert":"<sender name> sent you a photo",
 "sound":"gift.wav",
 "badge":3,
 },

 "typ":"p.elvavo.notification.message",
 "m":{
 "typ":"elvavo.notification.incomingfile",
 "userId":"<user jid>",
 "ar":"bc470bd8ca0110022c3844acb024e6ce",
 "nnn":"<sender name>",
 "mt":"message.image"
 }
 }
 </pre>
 * </p>
 */
public class IncomingFileNotification extends ElvavoPushNotification  {

    //No Extra Field


}
