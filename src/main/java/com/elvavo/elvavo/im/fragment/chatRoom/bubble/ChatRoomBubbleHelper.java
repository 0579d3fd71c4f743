/*
 * Maps a stored chat message to a bubble kind and builds the matching bubble view holder, and
 * holds small actions the bubbles share. getBubbleType passes the stored content type through
 * resolveContentType, which turns image, video or audio with an unlisted MIME type into file, then
 * picks the incoming or outgoing table by direction. The resulting MessageBubbleType drives
 * getBubbleLayoutRes, which chooses the layout to inflate, and createBubble, which wraps the
 * inflated root view in the bubble class and hands it the shared callback and subscription set. A
 * type added to one of those two switches needs a case in the other, since createBubble throws on
 * an unlisted type and getBubbleLayoutRes returns -1. The remaining helpers format timestamps,
 * choose the peer id to show, check for an active call, and open the buy-credit flow or a URL.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message.MessageContentType;
import com.elvavo.chat.message.IM800Message.MessageDirection;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.json.ElvavoURLSpan;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.PrefStore;

import java.util.Date;

import rx.subscriptions.CompositeSubscription;

public class ChatRoomBubbleHelper
{
	private static final String logTag = ChatRoomBubble.class.getSimpleName();

	/**
	 * Content type is resolved before direction is looked at, so a demoted media message gets the
	 * file bubble for its direction; for example an incoming image whose MIME type is image/gif
	 * resolves to file and yields ChatRoomFileIncomingBubble.
	 */
	static MessageBubbleType getBubbleType(final DBChatMessageView messageView)
	{
		final DBChatMessage chatMessage = messageView.getChatMessage();
		final MessageContentType type = resolveContentType(chatMessage.getContentType(), messageView.getEmbeddedFile());

		// Only INCOMING counts as incoming; every other direction value, null included, goes
		// through the outgoing table.
		final boolean isIncoming = MessageDirection.INCOMING == chatMessage.getDirection();

		return (isIncoming ? getIncomingBubbleType(type) : getOutgoingBubbleType(type));
	}

	/**
	 *
	 * Process the special file type, like other file extension with file message type
	 */
	static MessageContentType resolveContentType(MessageContentType type, final EmbeddedFile embeddedFile)
	{
		// Only the three media types are inspected and may change; every other type is returned as
		// given, and a null type throws NullPointerException at the switch.
		switch (type)
		{
			case image:
			case video:
			case audio:
			{
				// The embedded file is read only on this branch, so it must be non-null for image,
				// video and audio messages, while other types may pass null.
				final String mimeType = embeddedFile.getMimeType();

				// A null or empty MIME type keeps the original type, and matching ignores case, so
				// IMAGE/PNG stays image while audio/mpeg becomes file. The list is not tied to the
				// declared category: any of the four listed MIME types keeps whichever of the
				// three media types the message already had.
				final boolean unsupportedMediaType = !TextUtils.isEmpty(mimeType) &&
						!(mimeType.equalsIgnoreCase("image/jpeg") || mimeType.equalsIgnoreCase("image/png") ||
						  mimeType.equalsIgnoreCase("video/mp4") || mimeType.equalsIgnoreCase("audio/mp4a-latm"));

				if (unsupportedMediaType)
				{
					type = MessageContentType.file;
				}

				break;
			}
		}

		return type;
	}

	/**
	 * All eight groupchat_* events share one system bubble that has no direction; any type not
	 * listed here, plain text for example, falls to the normal incoming bubble.
	 */
	private static MessageBubbleType getIncomingBubbleType(MessageContentType contentType)
	{
		MessageBubbleType bubbleType;

		switch (contentType)
		{
			case image:
				bubbleType = MessageBubbleType.ChatRoomImageIncomingBubble;
				break;
			case video:
				bubbleType = MessageBubbleType.ChatRoomVideoIncomingBubble;
				break;
			case audio:
				bubbleType = MessageBubbleType.ChatRoomAudioIncomingBubble;
				break;
			case groupchat_property:
			case groupchat_joined:
			case groupchat_left:
			case groupchat_subject:
			case groupchat_roles_admin:
			case groupchat_roles_member:
			case groupchat_theme:
			case groupchat_image:
				bubbleType = MessageBubbleType.ChatRoomSystemMessageBubble;
				break;
			case sticker:
				bubbleType = MessageBubbleType.ChatRoomStickerIncomingBubble;
				break;
			case voice_sticker:
				bubbleType = MessageBubbleType.ChatRoomVoiceStickerIncomingBubble;
				break;
			case animation:
				bubbleType = MessageBubbleType.ChatRoomAnimationIncomingBubble;
				break;
			case ephemeral:
				bubbleType = MessageBubbleType.ChatRoomEphemeralIncomingBubble;
				break;
			case youtube:
				bubbleType = MessageBubbleType.ChatRoomYouTubeIncomingBubble;
				break;
			case youku:
				bubbleType = MessageBubbleType.ChatRoomYouKuIncomingBubble;
				break;
			case itunes:
				bubbleType = MessageBubbleType.ChatRoomITunesIncomingBubble;
				break;
			case sms:
				bubbleType = MessageBubbleType.ChatRoomSmsIncomingBubble;
				break;
			case file:
				bubbleType = MessageBubbleType.ChatRoomFileIncomingBubble;
				break;
			case contact:
				bubbleType = MessageBubbleType.ChatRoomContactIncomingBubble;
				break;
			default:
				bubbleType = MessageBubbleType.ChatRoomNormalIncomingBubble;
				break;
		}

		return bubbleType;
	}

	/**
	 * Mirrors the incoming table case for case, and the groupchat_* events map to the same
	 * ChatRoomSystemMessageBubble as on the incoming side, so system events look the same
	 * whichever side they came from.
	 */
	private static MessageBubbleType getOutgoingBubbleType(MessageContentType contentType)
	{
		MessageBubbleType bubbleType;

		switch (contentType)
		{
			case image:
				bubbleType = MessageBubbleType.ChatRoomImageOutgoingBubble;
				break;
			case video:
				bubbleType = MessageBubbleType.ChatRoomVideoOutgoingBubble;
				break;
			case audio:
				bubbleType = MessageBubbleType.ChatRoomAudioOutgoingBubble;
				break;
			case groupchat_property:
			case groupchat_joined:
			case groupchat_left:
			case groupchat_subject:
			case groupchat_roles_admin:
			case groupchat_roles_member:
			case groupchat_theme:
			case groupchat_image:
				bubbleType = MessageBubbleType.ChatRoomSystemMessageBubble;
				break;
			case sticker:
				bubbleType = MessageBubbleType.ChatRoomStickerOutgoingBubble;
				break;
			case voice_sticker:
				bubbleType = MessageBubbleType.ChatRoomVoiceStickerOutgoingBubble;
				break;
			case animation:
				bubbleType = MessageBubbleType.ChatRoomAnimationOutgoingBubble;
				break;
			case ephemeral:
				bubbleType = MessageBubbleType.ChatRoomEphemeralOutgoingBubble;
				break;
			case youtube:
				bubbleType = MessageBubbleType.ChatRoomYouTubeOutgoingBubble;
				break;
			case youku:
				bubbleType = MessageBubbleType.ChatRoomYouKuOutgoingBubble;
				break;
			case itunes:
				bubbleType = MessageBubbleType.ChatRoomITunesOutgoingBubble;
				break;
			case sms:
				bubbleType = MessageBubbleType.ChatRoomSmsOutgoingBubble;
				break;
			case file:
				bubbleType = MessageBubbleType.ChatRoomFileOutgoingBubble;
				break;
			case contact:
				bubbleType = MessageBubbleType.ChatRoomContactOutgoingBubble;
				break;
			default:
				bubbleType = MessageBubbleType.ChatRoomNormalOutgoingBubble;
				break;
		}

		return bubbleType;
	}

	/**
	 * Each incoming and outgoing pair maps to one bubble class; direction only changes which
	 * layout getBubbleLayoutRes returns, so rootView must have been inflated from the layout
	 * chosen for this same bubble type, because the bubble constructors look up their child views
	 * in it.
	 */
	static ChatRoomBubble createBubble(final View rootView,
									   final MessageItemContextualCallback callback,
									   final CompositeSubscription subscriptions,
									   final MessageBubbleType bubbleType)
	{
		ChatRoomBubble bubble;

		switch (bubbleType)
		{
			case ChatRoomAnimationIncomingBubble:
			case ChatRoomAnimationOutgoingBubble:
				bubble = new ChatRoomAnimationBubble(rootView);
				break;
			case ChatRoomEphemeralIncomingBubble:
			case ChatRoomEphemeralOutgoingBubble:
				bubble = new ChatRoomEphemeralBubble(rootView);
				break;
			case ChatRoomImageIncomingBubble:
			case ChatRoomImageOutgoingBubble:
				bubble = new ChatRoomImageBubble(rootView);
				break;
			case ChatRoomStickerIncomingBubble:
			case ChatRoomStickerOutgoingBubble:
				bubble = new ChatRoomStickerBubble(rootView);
				break;
			case ChatRoomSystemMessageBubble:
				bubble = new ChatRoomSystemMessageBubble(rootView);
				break;
			case ChatRoomVideoIncomingBubble:
			case ChatRoomVideoOutgoingBubble:
				bubble = new ChatRoomVideoBubble(rootView);
				break;
			case ChatRoomNormalIncomingBubble:
			case ChatRoomNormalOutgoingBubble:
				bubble = new ChatRoomNormalBubble(rootView);
				break;
			case ChatRoomAudioIncomingBubble:
			case ChatRoomAudioOutgoingBubble:
				bubble = new ChatRoomAudioBubble(rootView);
				break;
			case ChatRoomVoiceStickerIncomingBubble:
			case ChatRoomVoiceStickerOutgoingBubble:
				bubble = new ChatRoomVoiceStickerBubble(rootView);
				break;
			case ChatRoomYouTubeIncomingBubble:
			case ChatRoomYouTubeOutgoingBubble:
				bubble = new ChatRoomYouTubeBubble(rootView);
				break;
			case ChatRoomYouKuIncomingBubble:
			case ChatRoomYouKuOutgoingBubble:
				bubble = new ChatRoomYouKuBubble(rootView);
				break;
			case ChatRoomITunesIncomingBubble:
			case ChatRoomITunesOutgoingBubble:
				bubble = new ChatRoomITunesBubble(rootView);
				break;
			case ChatRoomSmsIncomingBubble:
			case ChatRoomSmsOutgoingBubble:
				bubble = new ChatRoomSmsBubble(rootView);
				break;
			case ChatRoomFileIncomingBubble:
			case ChatRoomFileOutgoingBubble:
				bubble = new ChatRoomFileBubble(rootView);
				break;
			case ChatRoomContactIncomingBubble:
			case ChatRoomContactOutgoingBubble:
				bubble = new ChatRoomContactBubble(rootView);
				break;
			default:
				// Reached for any MessageBubbleType without a case above, so a new type fails here
				// at creation instead of producing an unbound bubble.
				throw new IllegalStateException("Default should not be reached");
		}

		// The callback and subscriptions are set only after the constructor returns, so no bubble
		// constructor can use them.
		bubble.callback = callback;
		bubble.subscriptions = subscriptions;
		return bubble;
	}

	/**
	 *
	 * return the bubble layout resource id for the bubble type and direction, or -1 if unhandled
	 */
	static int getBubbleLayoutRes(final MessageBubbleType bubbleType)
	{
		// Each bubble class keeps its layouts in a two-element array with outgoing at index 0 and
		// incoming at index 1; for example ChatRoomContactOutgoingBubble gives bubbleLayouts[0].
		// The system bubble has a single type and takes index 1. Callers get -1 for an unhandled
		// type and must check it before inflating.
		int resId = -1;

		switch (bubbleType)
		{
			case ChatRoomAnimationIncomingBubble:
				resId = ChatRoomAnimationBubble.layoutIds[1];
				break;
			case ChatRoomAnimationOutgoingBubble:
				resId = ChatRoomAnimationBubble.layoutIds[0];
				break;
			case ChatRoomEphemeralIncomingBubble:
				resId = ChatRoomEphemeralBubble.layoutIds[1];
				break;
			case ChatRoomEphemeralOutgoingBubble:
				resId = ChatRoomEphemeralBubble.layoutIds[0];
				break;
			case ChatRoomImageIncomingBubble:
				resId = ChatRoomImageBubble.LAYOUT_IDS[1];
				break;
			case ChatRoomImageOutgoingBubble:
				resId = ChatRoomImageBubble.LAYOUT_IDS[0];
				break;
			case ChatRoomStickerIncomingBubble:
				resId = ChatRoomStickerBubble.layoutIds[1];
				break;
			case ChatRoomStickerOutgoingBubble:
				resId = ChatRoomStickerBubble.layoutIds[0];
				break;
			case ChatRoomSystemMessageBubble:
				resId = ChatRoomSystemMessageBubble.layoutIds[1];
				break;
			case ChatRoomVideoIncomingBubble:
				resId = ChatRoomVideoBubble.LAYOUT_IDS[1];
				break;
			case ChatRoomVideoOutgoingBubble:
				resId = ChatRoomVideoBubble.LAYOUT_IDS[0];
				break;
			case ChatRoomNormalIncomingBubble:
				resId = ChatRoomNormalBubble.LAYOUT_IDS[1];
				break;
			case ChatRoomNormalOutgoingBubble:
				resId = ChatRoomNormalBubble.LAYOUT_IDS[0];
				break;
			case ChatRoomAudioIncomingBubble:
				resId = ChatRoomAudioBubble.bubbleLayoutIds[1];
				break;
			case ChatRoomAudioOutgoingBubble:
				resId = ChatRoomAudioBubble.bubbleLayoutIds[0];
				break;
			case ChatRoomVoiceStickerIncomingBubble:
				resId = ChatRoomVoiceStickerBubble.LAYOUT_IDS[1];
				break;
			case ChatRoomVoiceStickerOutgoingBubble:
				resId = ChatRoomVoiceStickerBubble.LAYOUT_IDS[0];
				break;
			case ChatRoomYouTubeIncomingBubble:
				resId = ChatRoomYouTubeBubble.LAYOUT_IDS[1];
				break;
			case ChatRoomYouTubeOutgoingBubble:
				resId = ChatRoomYouTubeBubble.LAYOUT_IDS[0];
				break;
			case ChatRoomYouKuIncomingBubble:
				resId = ChatRoomYouKuBubble.LAYOUT_IDS[1];
				break;
			case ChatRoomYouKuOutgoingBubble:
				resId = ChatRoomYouKuBubble.LAYOUT_IDS[0];
				break;
			case ChatRoomITunesIncomingBubble:
				resId = ChatRoomITunesBubble.layoutIds[1];
				break;
			case ChatRoomITunesOutgoingBubble:
				resId = ChatRoomITunesBubble.layoutIds[0];
				break;
			case ChatRoomSmsIncomingBubble:
				resId = ChatRoomSmsBubble.layoutIds[1];
				break;
			case ChatRoomSmsOutgoingBubble:
				resId = ChatRoomSmsBubble.layoutIds[0];
				break;
			case ChatRoomFileIncomingBubble:
				resId = ChatRoomFileBubble.layoutIds[1];
				break;
			case ChatRoomFileOutgoingBubble:
				resId = ChatRoomFileBubble.layoutIds[0];
				break;
			case ChatRoomContactIncomingBubble:
				resId = ChatRoomContactBubble.bubbleLayouts[1];
				break;
			case ChatRoomContactOutgoingBubble:
				resId = ChatRoomContactBubble.bubbleLayouts[0];
				break;
			default:
				// Unlike createBubble, an unknown type is only logged here and -1 is returned.
				Log.error(logTag, "Unhandled item: " + bubbleType);
				break;
		}

		return resId;
	}

	static String formatTimestamp(final long timeStamp, final Context context)
	{
		// The Date constructor reads the value as milliseconds since the epoch, so a timestamp in
		// seconds would format as a day in early 1970.
		final Date time = new Date(timeStamp);
		return DateUtil.formatRelativeDay(time, context);
	}

	static String getDisplayNumber(final DBChatMessage chatMessage)
	{
		// For an outgoing message the peer is the recipient; for any other direction, null
		// included, the sender id is returned.
		final String defaultJid = MessageDirection.OUTGOING.equals(chatMessage.getDirection()) ? chatMessage.getRecipientId() : chatMessage.getSenderId();
		return defaultJid;
	}

	static String getBuyCreditUrl()
	{
		// The URL template comes from a string resource, and each literal [lang] in it is replaced
		// by the stored language preference, or by the default locale's enum name when none is
		// stored; a template ending in ?lang=[lang] with a stored value of de yields ?lang=de.
		String urlString = ApplicationClass.getInstance().getApplicationContext().getString(R.string.conf_buy_credit_url);
		String lan = PrefStore.getString(
				"com.elvavo.application.language.string",
				ConfigUtils.getDefaultLocale().name());
		// A null preference becomes empty, which removes the placeholder and keeps replaceAll from
		// getting a null replacement.
		if (lan == null) lan = "";

		return urlString.replaceAll("\\[lang]", lan);
	}

	/**
	 * Returns true while an in-app call is running or the phone has an active call, and the caller
	 * uses the result to block the action. The dialog, with an empty title and the restriction
	 * text, is only shown when showDialog is set; the result is the same either way, and a null
	 * builder is logged but still returns true.
	 */
	protected static boolean isInCallRestricted(Context context, boolean showDialog) {
		if (CallHelper.isCallInProgress() || CallHelper.isPhoneCallActive(context)) {
			Log.debug(logTag, "isInCallRestricted = true");

			if (showDialog) {
				final AlertDialog.Builder builder = ElvavoDialogFactory.createTextDialogBuilder(context,
						"",
						context.getString(R.string.CALL_ACTIVE_RESTRICTION));

				if (builder == null) {
					Log.error("Cannot initial a dialog!");
				} else {
					builder.show();
				}
			}
			return true;
		}
		Log.debug(logTag, "isInCallRestricted = false");
		return false;
	}

	static void openBuyCredit(final Context context)
	{
		try
		{
			// The fixed in-app store link is first offered to ElvavoURLSpan.handleInAppUrl; an
			// ACTION_VIEW intent for the same link is started only when that returns false.
			if (!ElvavoURLSpan.handleInAppUrl("inapp://store#credit"))
			{
				String urlString = "inapp://store#credit";
				String lan = PrefStore.getString(
						"com.elvavo.application.language.string",
						ConfigUtils.getDefaultLocale().name());
				if (lan == null) lan = "";
				urlString = urlString.replaceAll("\\[lang]", lan);
				Uri intentUri = Uri.parse(urlString);
				context.startActivity(new Intent(Intent.ACTION_VIEW, intentUri));
			}
		}
		catch (Exception ex)
		{
			Log.debug(logTag, ex.toString());
		}
	}

	/**
	 * Builds a reminder dialog whose text fills the ACCOUNT_OK format with offnet_name, with icon
	 * id 0. A null builder logs an error and returns without showing anything.
	 */
	static void showBuyCreditDialog(final Context context)
	{
		final String positiveBtn = context.getString(R.string.ACCOUNT_GONOW);
		final String content = context.getString(R.string.ACCOUNT_OK, context.getString(R.string.offnet_name));
		final String negativeBtn = context.getString(R.string.CANCEL);

		final AlertDialog.Builder builder = ElvavoDialogFactory.createIconTextDialogBuilder(
				context,
				context.getString(R.string.reminder),
				content,
				0);

		if (builder == null)
		{
			Log.error(logTag, "builder == null");
			return;
		}

		builder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The URL is built at click time so the language preference current then is used,
				// and it opens through openUrl as an ACTION_VIEW intent rather than through the
				// in-app route of openBuyCredit.
				openUrl(context, getBuyCreditUrl());
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(negativeBtn, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Starts an ACTION_VIEW intent for any URL; a parse or launch failure, such as no matching
	 * activity or a context that cannot start an activity this way, is logged at debug level and
	 * not rethrown.
	 */
	static void openUrl(final Context context, final String url)
	{
		try
		{

			final Uri intentUri = Uri.parse(url);
			context.startActivity(new Intent(Intent.ACTION_VIEW, intentUri));
		}
		catch (Exception ex)
		{
			Log.debug(logTag, ex.toString());
		}
	}
}
