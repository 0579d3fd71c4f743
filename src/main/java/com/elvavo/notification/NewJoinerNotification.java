package com.elvavo.notification;

/*
 * This notification is sent if any other user who is in your addressbook has joined ElvavoChat application.<br><br>
 * And this notification can be get in
 *   Activity Intent getExtra() - Intent extra is Bundle .
 *
 * <pre>
 * DATA:
 * {
	"aps":{
		"alert":"You've just made <NAME> joined the house", // example
		"sound":"newGroup.wav",
		"badge":3,
		"content-available":1
	},

	// string, ElvavoMessageContentDetail.CUSTOM_NOTIFICATION
	"t":"p.elvavo.notification.message",
	"m":{
	//	Push Notification Type("Type" above)
		"t":"elvavo.notification.newjoiner",
	//		Another Some JID("ElvavoIdentity.idName")
		"uri":"<user jid with resource>",
	//		Another Some UserId("ElvavoIdentity.userId")
		"userId":"<user jid>",
	//		ElvavoIdentity.name("ElvavoIdentity.name")
		"nnn":"<NAME>",
	//		Another Some JID("ElvavoIdentity.idName")
		"fs":"<user id>"
	}
 }
 * </pre>
 */
public class NewJoinerNotification extends ElvavoPushNotification{

}
