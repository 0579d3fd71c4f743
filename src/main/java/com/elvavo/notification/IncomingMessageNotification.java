package com.elvavo.notification;

/**
 *  This notification is sent if other users in ElvavoChat application is sending a message to you.<br><br><br>
 *<p>
 * And this notification can be get in
 *   Activity Intent getExtra() - Intent extra is Bundle .
 *</p><p>
 * DATA:
 * <pre>

 Type: elvavo.notification.message

 {
     "aps":{
         "alert":"<message text>",
            "sound":"gift.wav",
         "badge":3,
     },

     "typ":"p.elvavo.notification.message",
     "m":{
         "typ":"elvavo.notification.incomingmessage",
         "ar":"c0213b7aedc10136782d6aaacefaeada",
         "fs":"<sender id>",
         "uri":"<sender jid>",
         "nnn":"<sender name>" ,
         "mt":"message.text",
     }
 }
 </pre>
 * </p>
 */
public class IncomingMessageNotification extends ElvavoPushNotification  {

    //No Extra Field

}
