/*
 * Represents one chat room backed by a stored DBChatRoom and acts as the MessageSenderChatRoom the
 * outgoing module sends for. The constructor takes its collaborators from a ChatRoomModule once
 * and registers the room with the shared database context. Content, forwards and resends go
 * through a sender wrapper built for this room. Chat states and displayed receipts are built here
 * and written straight to the connect's channel. Room changes are persisted through refreshRoom,
 * and subclasses can adjust outgoing messages in deliver or change getPropertyTableName.
 */
package com.elvavo.chat.room;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.outgoing.MessageSender;
import com.elvavo.chat.outgoing.MessageSenderChatRoom;
import com.elvavo.chat.outgoing.MessageSenderWrapper;
import com.elvavo.chat.outgoing.exception.M800ForwardMessageException;
import com.elvavo.chat.outgoing.exception.M800ResendMessageException;
import com.elvavo.chat.outgoing.exception.M800ResendMessageNotFoundException;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.MessageReceipt;
import com.elvavo.chat.packet.element.Nick;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoRunnable;
import com.elvavo.utils.ElvavoScheduler;

import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

public class ElvavoChatRoom implements MessageSenderChatRoom {

	private static final String TAG = ElvavoChatRoom.class.getSimpleName();

	/**
	 * Runs on the scheduler given to insertMessageAsync: it stores the message for this room, then
	 * hands the same message to the callback, if one was given.
	 */
	private class InsertMessageToDBTask implements Runnable {
		private InsertMessageCallback callback;
		private ElvavoMessage message;

		public void run() {
			try {
				sendMessageDbManager.insertMessage(message, chatRoom);
			} catch (SendMessageDbManager.InsertMessageException e) {
				// ignored: the callback runs either way
			}

			// Sets the callback's private field directly, which works because outer and nested
			// classes share private access.
			if (callback != null) {
				callback.message = message;
				callback.run();
			}
		}
	}

	public static abstract class InsertMessageCallback extends ElvavoRunnable {
		private ElvavoMessage message;

		public void setMessage(ElvavoMessage message) {
			this.message = message;
		}
	}

	public interface ChatRoomHelper {
		
		DBChatMessage getChatMessage(String sn, ManagedObjectContext context);
		
		DBChatParticipant getChatParticipant(String roomJid, String memberJid, boolean includeInactive, ManagedObjectContext context);
		
		String getCurrentUserId();
		
		String getAttribute(String roomId, String type, String key);
		
		List<DBChatParticipant> getChatParticipants(String roomJid, List<String> excludedJids, ManagedObjectContext context);
		
		void setAttribute(String roomId, String type, String key, String value);
		
		boolean shouldSendReceipt(ElvavoChatType roomType);
		
		String getRoomIdPrefix();
		
		List<DBChatParticipant> getAllChatParticipants(String roomJid, ManagedObjectContext context);
		
		String getRoomNamePrefix();
		
		String getUserProfileId();
	}
	
	protected DBChatRoom chatRoom;
	protected SendMessageDbManager sendMessageDbManager;
	private MessageSenderWrapper messageSenderWrapper;
	private M800MessageFileManager m800FileManager;
	private ChatRoomHelper helper;
	private ManagedObjectContext dbContext;
	private ElvavoMessageBuilder messageBuilder;
	private IElvavoConnect connect;
	
	/**
	 * dbContext must be assigned before register is called on it. createSenderWrapper receives
	 * this before the constructor ends, so any subclass fields are still unset at that moment.
	 */
	public ElvavoChatRoom(DBChatRoom roomProtocol, IElvavoConnect connect, ChatRoomModule chatRoomModule) {
		this.chatRoom = roomProtocol;
		this.connect = connect;
		this.messageBuilder = chatRoomModule.getMessageBuilder();
		this.helper = chatRoomModule.getChatRoomHelper();
		this.dbContext = chatRoomModule.getManagedObjectContext();
		dbContext.register(this.chatRoom);
		this.sendMessageDbManager = chatRoomModule.getSendMessageDbManager();
		this.messageSenderWrapper = chatRoomModule.getOutgoingMessageModule().createSenderWrapper(this);
		this.m800FileManager = chatRoomModule.getM800MessageFileManager();
	}

	public void sendDisplayedReceipt(String messageSn) {
		
		// Returns at once when the helper says this room type takes no displayed receipts.
		if (!helper.shouldSendReceipt(getChatType())) {
			return;
		}
		
		// Skips empty ids and the id already recorded as read on the server, so calling twice for
		// message A sends one receipt. A failed or unsent receipt leaves the old id in place, so a
		// later call tries again.
		if (!TextUtils.isEmpty(messageSn) && !messageSn.equals(chatRoom.getLastReadMsgIdServer())) {
			
			DBChatMessage receivedMsg = helper.getChatMessage(messageSn, dbContext);
			
			if (receivedMsg != null) {
				// The receipt is addressed to the room, with the original sender's id as chat name
				// and a DISPLAYED_RECEIPT extension carrying the message id.
				ElvavoMessage waManaiiMessageToSend = messageBuilder.createOutgoingMessage(this.getRoomJid(), false);
	
				waManaiiMessageToSend.setChatName(receivedMsg.getSenderId());
				waManaiiMessageToSend.getChatMessage().setRoomType(getChatType());
	
				MessageReceipt displayedReceipt = new MessageReceipt(MessageElementType.DISPLAYED_RECEIPT,
						messageSn);
				waManaiiMessageToSend.addExtension((PacketExtension) displayedReceipt);
				waManaiiMessageToSend.setReceipt(true);
	
				ElvavoChannel channel = getChannel();
				if (channel != null) {
					// Only a NO_ERROR result records the id and saves the room.
					if (channel.sendMessage(waManaiiMessageToSend) == ElvavoError.NO_ERROR.getCode()) {
						getDbRoom().setLastReadMsgIdServer(messageSn);
						refreshRoom();
					}
				} else {
					Log.error(TAG, "elvavoChannel is null! Cannot send displayed receipt!");
				}
			} else {
				Log.error(TAG, "Failed to send displayed receipt, cannot find message! id = " + messageSn);
			}
		} else {
			Log.debug(TAG, "LastReadMessageId local = server, don't need to send displayed receipt");
		}
	}

	/**
	 * Returns before the insert happens; the callback may be null and runs on the scheduler's
	 * thread.
	 */
	public void insertMessageAsync(ElvavoMessage message, InsertMessageCallback callback, ElvavoScheduler scheduler) {
		InsertMessageToDBTask task = new InsertMessageToDBTask();
		task.message = message;
		task.callback = callback;
		scheduler.submit(task);
	}
	
	@Override
	public DBChatRoom getDbRoom() {
		return chatRoom;
	}
	
	public void forwardMessage(String messageId) throws M800ForwardMessageException {
		// An empty id raises an unchecked IllegalArgumentException, while a missing message raises
		// the checked M800ForwardMessageException.
		if (messageId == null || messageId.isEmpty()) {
			throw new IllegalArgumentException("Message id cannot be empty!");
		}
		
		ElvavoMessage message = messageBuilder.loadMessage(messageId);
		if (message == null) {
			throw new M800ForwardMessageException("Message not found", null);
		}
		
		messageSenderWrapper.forward(message);
	}

	/**
	 * Builds an outgoing message addressed to the room id, with the owner jid as chat name through
	 * getChatId. A Nick is added only when requested and a profile name exists. deliver runs last,
	 * so subclasses see the finished message before the caller gets it.
	 */
	protected final ElvavoMessage createMessage(boolean addNick) {
		ElvavoMessage message = messageBuilder.createOutgoingMessage(this.getDbRoom().getRoomId());
		
		message.getChatMessage().setRoomType(getChatType());
		message.setContentType(IM800Message.MessageContentType.normal);
		message.setChatName(getChatId());
		message.setStarred(false);

		if (addNick) {
			final String myName = helper.getUserProfileId();
			if (myName != null) {
				message.addExtension(new Nick(myName));
			}
		}

		deliver(message);
		return message;
	}

	private ElvavoMessage createMessageWithTimingAndChatState(ElvavoMessage.MessageState chatState) {
		ElvavoMessage message = createMessage(false);
		message.addChatState(chatState);
		return message;
	}

	public int sendMessage(final ElvavoMessage.MessageState chatState) {
		ElvavoChannel channel = getChannel();
		// The message is only built when a channel exists; otherwise the NOT_CONNECTED_SERVER code
		// is returned and nothing is created.
		return (channel != null) ? channel.sendMessage(createMessageWithTimingAndChatState(chatState)) : ElvavoError.NOT_CONNECTED_SERVER.getCode();
	}

	public String getOwnerJid() {
		return getDbRoom().getOwner();
	}

	public void sendContent(M800MessageContent content) {
		messageSenderWrapper.send(content);
	}
	
	/**
	 * Applies the same checks as forwardMessage, but a missing message throws
	 * M800ResendMessageNotFoundException carrying the room jid and id.
	 */
	public void resendMessage(String messageId) throws M800ResendMessageException {
		
		if (messageId == null || messageId.isEmpty()) {
			throw new IllegalArgumentException("Message id cannot be empty!");
		}
		
		ElvavoMessage message = messageBuilder.loadMessage(messageId);
		if (message == null) {
			throw new M800ResendMessageNotFoundException(getRoomJid(), messageId);
		}
		
		messageSenderWrapper.resend(message);
	}

	@Override
	public String getRoomJid() {
		return getDbRoom().getRoomId();
	}

	@Override
	public String getChatId() {
		return getOwnerJid();
	}

	@Override
	public ElvavoChatType getChatType() {
		return getDbRoom().getType();
	}

	public boolean isReadonly() {
		return getDbRoom().isReadonly();
	}

	/**
	 * Reads the room's draft field, the same field updateRoomValue writes.
	 */
	public String getLastReadMessageId() {
		return getDbRoom().getMessageDraft();
	}

	public void updateRoomValue(String value) {
		getDbRoom().setMessageDraft(value);
		refreshRoom();
	}

	/**
	 * Unlike updateRoomValue, this does not call refreshRoom, so nothing is saved here.
	 */
	void setRoomFlag(boolean value) {
		chatRoom.setReadonly(value);
	}
		
	public void setRoomProperty(String property, String value) {
		// Both property methods pass getPropertyTableName and the room jid as the helper's first
		// two arguments, so an override changes where properties are read and written.
		helper.setAttribute(getPropertyTableName(), getRoomJid(), property, value);
	}
		
	public String getRoomProperty(String property) {
		return helper.getAttribute(getPropertyTableName(), getRoomJid(), property);
	}
	
	protected ManagedObjectContext getDbContext() {
		return dbContext;
	}
	
	/**
	 * Every persisted room change in this class goes through here: the room is registered with the
	 * context, then the context is saved.
	 */
	protected void refreshRoom() {
		dbContext.register(this.chatRoom);
		dbContext.save();
	}
	
	public ChatRoomHelper getHelper() {
		return helper;
	}
	
	public IElvavoConnect getConnect() {
		return connect;
	}
	
	protected ElvavoChannel getChannel() {
		// Null when no connect was given, and callers check for null before sending.
		return connect == null ? null : connect.getChannel();
	}

	@Override
	public void deliver(ElvavoMessage message) {
		// no-op; subclasses can override to adjust the message before delivery
	}

	@Override
	public boolean supportsAdapter(MessageSender.MessageAdapter adapter) {
		return true;
	}

	public boolean isEnabled() {
		return true;
	}
	
	protected String getPropertyTableName() {
		return "room_property";
	}
}
