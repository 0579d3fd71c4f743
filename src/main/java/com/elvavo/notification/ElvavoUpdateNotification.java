package com.elvavo.notification;

/**
 *  This notification is sent if there is an up-to-date Elvavo app to inform you.<br><br><br>
 *<p>
 * And this notification can be get in
 *   Activity Intent getExtra() - Intent extra is Bundle .
 *</p><p>
 * DATA:
 * <pre>
 {
 "aps":{
 "alert":"Elvavo 4.0 has been released! You have to do something to get this update.",
 "sound":"gift.wav",
 "badge":3,
 },
 // string, ElvavoMessageContentDetail.CUSTOM_NOTIFICATION
 "t":"p.elvavo.notification.message",
 "m":{
 //Push Notification Type("Type" above)
 "t":"elvavo.notification.maaiiupdate"
 }
 }
 </pre>
 * </p>
 */
public class ElvavoUpdateNotification extends ElvavoPushNotification{
	//	Currently no extra fields
}
