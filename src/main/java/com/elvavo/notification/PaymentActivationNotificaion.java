package com.elvavo.notification;

/**
 * This type of notification is sent if user has completed payment and got the activation results
 *<pre>
 * DATA:
{
	"aps":{
		"alert":"You have successfully changed Payment Mode to Pour POS Lalal", 
		"sound":"gift.wav", 
		"badge":42, 
		"content-available":1
	},
	"t":"s.elvavo.notification.jid",
	"m":{
		"t":"elvavo.notification.paymentactivationcode",
		"status":"success",
		"message":"successfully change payment mode pending to postpaid"
	}
 }
 *</pre>
 */
public class PaymentActivationNotificaion extends ElvavoPushNotification{
    //no extra fields
}
