package com.elvavo.notification;

/**
 * This notification is sent if other users in ElvavoChat application is sending a message to you.<br><br><br>
 *<p>
 * And this notification can be get in
 *   Activity Intent getExtra() - Intent extra is Bundle .
 *</p><p>
 * DATA:
 * <pre>
 {
 "aps":{
 "alert":"<user name> has a new post.",
 "sound":"gift.wav",
 "badge":3,
 },
 "typ":"p.elvavo.notification.message",
 "m":{
 "typ":"elvavo.notification.socialalert",
 "socType":"FACEBOOK",
 "socId":"<social id>"
 }
 }
 </pre>
 * </p>
 */
public class SocialAlertNotification extends ElvavoPushNotification {

}
