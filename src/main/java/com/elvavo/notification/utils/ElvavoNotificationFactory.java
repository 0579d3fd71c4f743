/*
 * Maps a raw notification's push type to a typed wrapper around that same notification.
 * createNotification reads the type once and returns null when there is none. Otherwise it picks
 * one wrapper class for each group of related types, and each wrapper is built around the input so
 * it reads the same underlying data. Types without a case fall through to the default branch.
 */
package com.elvavo.notification.utils;

import com.elvavo.Log;
import com.elvavo.notification.AssetNotification;
import com.elvavo.notification.BalanceInfoNotification;
import com.elvavo.notification.CallNotification;
import com.elvavo.notification.ConferenceCallNotification;
import com.elvavo.notification.CustomNotification;
import com.elvavo.notification.DefaultElvavoNotification;
import com.elvavo.notification.DeviceRegistrationNotification;
import com.elvavo.notification.EarnCreditUpdateNotification;
import com.elvavo.notification.EphemeralNotification;
import com.elvavo.notification.FileMessageNotification;
import com.elvavo.notification.GiftReceivedNotification;
import com.elvavo.notification.GiftSentNotification;
import com.elvavo.notification.GroupPersonalPropertiesNotification;
import com.elvavo.notification.JsonMessageNotification;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.notification.ProfileUpdateNotification;
import com.elvavo.notification.ReceiptNotification;
import com.elvavo.notification.SyncAddressBookNotification;
import com.elvavo.notification.TextMessageNotification;
import com.elvavo.notification.UserActionNotification;

public class ElvavoNotificationFactory {
	/**
	 * Tag passed to Log.d so the default branch's message can be traced to this class.
	 */
	private static final String TAG = "ElvavoNotificationFactory";

	/**
	 * The argument must be non-null because its type is read straight away. The result is null, a
	 * new wrapper, or the very object passed in, so callers that need type-specific behaviour
	 * cannot assume they got a wrapper.
	 */
	public static ElvavoNotification createNotification(DefaultElvavoNotification notification) {
		ElvavoPushNotificationType notificationType = notification.getNotificationType();
		// A missing type is the only case that yields null; every branch below, default included,
		// assigns a non-null value.
		if(notificationType == null) return null;

		ElvavoNotification messageNotification = null;

		switch (notificationType) {
			case BalanceInfo:
				messageNotification = new BalanceInfoNotification(notification);
				break;

			// Social and non-social variants, plus call termination, all share one wrapper, so any
			// difference between them has to come from the notification's own data.
			case IncomingCall:
			case IncomingCallSocial:
			case MissedCall:
			case MissedCallSocial:
			case AnsweredCall:
			case AnsweredCallSocial:
			case CallTerminated:
				messageNotification = new CallNotification(notification);
				break;

			case MissedConferenceCall:
			case ClosedConferenceCall:
				messageNotification = new ConferenceCallNotification(notification);
				break;
				
			case DeviceRegistration:
				messageNotification = new DeviceRegistrationNotification(notification);
				break;

			// These promotional and credit types all go through the JSON wrapper, so adding a type
			// here changes how its body is built.
			case NewJoiner:
			case PromotionalWelcome:
			case PromotionalMaaiiplus:
			case CreditClaimed:
				messageNotification = new JsonMessageNotification(notification);
				break;

			case EarnCreditUpdate:
				messageNotification = new EarnCreditUpdateNotification(notification);
				break;

			case GiftReceived:
				messageNotification = new GiftReceivedNotification(notification);
				break;

			case GiftSent:
				messageNotification = new GiftSentNotification(notification);
				break;

			case ProfileUpdate:
				messageNotification = new ProfileUpdateNotification(notification);
				break;

			case SyncAddressBook:
				messageNotification = new SyncAddressBookNotification(notification);
				break;

			// Echoed text is handled the same as incoming text: both get the normal content type
			// and the stored text as the body.
			case IncomingMessage:
			case IncomingMessageSocial:
			case EchoText:
				messageNotification = new TextMessageNotification(notification);
				break;

			case IncomingFile:
			case IncomingFileSocial:
			case IncomingImage:
			case IncomingImageSocial:
			case IncomingAudio:
			case IncomingAudioSocial:
			case IncomingVideo:
			case IncomingVideoSocial:
			case EchoFile:
				messageNotification = new FileMessageNotification(notification);
				break;

			case IncomingEphemeral:
			case IncomingEphemeralSocial:
			case EchoEphemeral:
				messageNotification = new EphemeralNotification(notification);
				break;
				
			case IncomingAnimation:
			case IncomingAnimationSocial:
			case IncomingSticker:
			case IncomingStickerSocial:
			case IncomingVoiceSticker:
			case IncomingOnlineAudio:
			case IncomingOnlineAudioSocial:
			case IncomingOnlineVideo:
			case IncomingOnlineVideoSocial:
				messageNotification = new AssetNotification(notification);
				break;

			case EchoDisplayedReceipt:
				messageNotification = new ReceiptNotification(notification);
				break;
				
			// Both user update types get a wrapper whose content type is push and whose message
			// body is null, so callers building a body must cope with null.
			case UserProfileUpdated:
			case UserPreferencesUpdated:
				messageNotification = new UserActionNotification(notification);
				break;

			case GroupPersonalPropertiesUpdated:
				messageNotification = new GroupPersonalPropertiesNotification(notification);
				break;

			case CustomJoined:
			case CustomTerminated:
			case CustomError:
				messageNotification = new CustomNotification(notification);
				break;
				
			// Any type with no case above is returned as the unwrapped input, not null. Callers
			// then get a DefaultElvavoNotification with no type-specific behaviour.
			default:
				// Logs the value from getType rather than the enum read at the start of the
				// method.
				Log.d(TAG, "No predefined push notification type: " + notification.getType());
				messageNotification = notification;
				break;
		}

		return messageNotification;
	}
}
