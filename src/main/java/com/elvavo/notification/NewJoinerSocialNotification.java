/*
 * Marks new-joiner social notifications; all data sits in the inherited bundle.
 */
package com.elvavo.notification;

public class NewJoinerSocialNotification extends ElvavoPushNotification{

}
