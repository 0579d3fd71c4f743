/*
 * Applies a chat message to its room in the database. insertMessage validates the sender or
 * recipient, raises the room's unread count for a new unread message, and moves the room's
 * last-read and last-message pointers forward by date. It then registers the room in the message's
 * object context before saving the message. Lookups of older messages use the injected object
 * context, while the delete and status helpers each create a fresh context of their own.
 */
package com.elvavo.chat.outgoing.util;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DbObjectProvider;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;

import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;

/**
 * This class is used to manage the message related DB operation.
 */
public class SendMessageDbManager {
	/**
	 * Thrown by insertMessage for a message that lacks a recipient or sender, or that is not
	 * displayable; these instances carry a null cause.
	 */
	public static class InsertMessageException extends Exception {
		private static final long serialVersionUID = -3463002211416907674L;

		public InsertMessageException(String msg,
								   Throwable throwable) {
			super(msg, throwable);
		}
	}

	private static final String TAG = "SendMessageDbManager";
	private final DbObjectProvider dbObjectProvider;
	private final ManagedObjectContext context;

	public SendMessageDbManager(ManagedObjectContext context, DbObjectProvider dbObjectProvider) {
		this.context = context;
		this.dbObjectProvider = dbObjectProvider;
	}

	/**
	 * An outgoing message needs a chat name that still reduces to a non-empty bare address; any
	 * other message needs a chat id. Non-displayable messages are rejected before any room field
	 * is touched, so room counters stay as they were.
	 */
	public void insertMessage(final ElvavoMessage message, final DBChatRoom room) throws InsertMessageException {
			Log.debug(TAG, "Task for insert message to room...");

			if (message.getDirection() == IM800Message.MessageDirection.OUTGOING) {
				String toJid = message.getChatName();
				toJid = toJid == null ? null : StringUtils.parseBareAddress(toJid);
				if (TextUtils.isEmpty(toJid)) {
					throw new InsertMessageException("Outgoing message without recipient " + message.getRoomId(), null);
				}
			} else if (TextUtils.isEmpty(message.getChatId())) {
				throw new InsertMessageException("Incoming message without sender " + message.getRoomId(), null);
			}

			Log.debug(TAG, "Message: " + message.getRoomId() + " insert to room: " + message.getText());

			// need to check does it has change on this message
			// if message don't need to save, don't change the related thing
			// like message status
			if (!message.isDisplayable()) {
				throw new InsertMessageException("Message: " + message.getRoomId() + " no need to save", null);
			}

			// The unread count only rises when the messageId field reports a change. An unread
			// message whose messageId is unchanged therefore does not add to the count again.
			if (message.getChatMessage().hasChange("messageId")){
				// If new unread message, add one to unread Count
				if (message.getStatus() == IM800Message.MessageStatus.INCOMING_UNREAD) {
					room.setUnreadCount(room.getUnreadCount() + 1);
				}
			}

			updateLastRead(message, room);
			updateLastMessage(message, room);

			// Registers the edited room in the message's object context so that the room is part
			// of that context when saveToDatabase runs.
			message.getObjectContext().register(room);
			message.saveToDatabase();
	}

	/**
	 * Registers the message's chat row in a newly created context and saves that context; the
	 * injected context is not used here.
	 */
	public void deleteMessage(final ElvavoMessage message) {
		ManagedObjectContext context = new ManagedObjectContext();
		context.register(message.getChatMessage());
		context.save();
	}

	/**
	 * Wraps the single packet id in an array and returns the affected-row count that the factory
	 * reports.
	 */
	public int updateMessageStatus(String packetId, IM800Message.MessageStatus status) {
		return ManagedObjectFactory.ChatMessage.updateMessageStatus(new String[] {packetId}, status, new ManagedObjectContext());
	}

	public void deleteEmbeddedMessage(final ElvavoMessage message) {
			ManagedObjectContext context = new ManagedObjectContext();
			context.register(message.getMediaItem());
			context.save();
	}

	/**
	 * Only read incoming messages move the pointer, and only when the room already points at a
	 * message that can be loaded and is not newer. With no earlier pointer, or one that cannot be
	 * loaded, nothing changes. Ties go to the new message: an old date of 1000 ms and a new date
	 * of 1000 ms updates the pointer.
	 */
	public void updateLastRead(ElvavoMessage message, final DBChatRoom room) {
		if (message.getStatus() != IM800Message.MessageStatus.INCOMING_READ) {
			return;
		}

		final String newMsgId = message.getRoomId();
		String oldMsgId = room.getLastReadMsgIdLocal();

		DBChatMessage oldMessage = oldMsgId != null ? dbObjectProvider.getChatMessage(oldMsgId, context) : null;

		if (oldMessage != null) {
			context.unregister(oldMessage); //We unregister old message immediately after use it w/o save
			if (oldMessage.getDate() <= message.getDate().getTime()) {
				room.setLastReadMsgIdLocal(newMsgId);
			}
		}
	}

	/**
	 * Unlike updateLastRead, a missing or unloadable previous message lets the new one become the
	 * last message. Otherwise the new message wins on an equal or later date, and the room's last
	 * update time is set from that same message date.
	 */
	public void updateLastMessage(ElvavoMessage message, final DBChatRoom room) {
		Date messageTime = message.getDate();
		String newMsgId = message.getRoomId();
		String oldMsgId = room.getLastMessage();
		boolean needUpdateLastMessage;

		DBChatMessage oldMessage = oldMsgId != null ? dbObjectProvider.getChatMessage(oldMsgId, context) : null;

		if (oldMessage != null) {
			context.unregister(oldMessage); //We unregister old message immediately after use it w/o save
			needUpdateLastMessage = oldMessage.getDate() <= messageTime.getTime();
		}
		else {
			needUpdateLastMessage = true;
		}

		if (needUpdateLastMessage) {
			room.setLastUpdate(messageTime);
			room.setLastMessage(newMsgId);
		}
	}
}
