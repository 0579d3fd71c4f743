/*
 * Finds chat messages that should be resent and turns them into queued ElvavoMessageTask objects.
 * doLoadResendTasks queries the chat message table, oldest first, for failed messages of the
 * auto-resend content types plus any message still marked as delivering. Rows already being sent
 * are skipped; delivering media that never got an uploaded URL, and delivering SMS, are marked
 * failed instead of queued, and those changes are saved when the scan ends. SUBMITTED_TASK_SET
 * keeps weak references to earlier tasks by message id so the same task object is reused and not
 * queued twice.
 */
package com.elvavo.connect.task;

import android.database.Cursor;

import com.google.common.collect.Lists;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.Log;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class ElvavoMessageTaskProvider extends ElvavoChannelTaskProvider {
	/**
	 * Weak references let a task be collected once nothing else holds it; get then returns null
	 * and a fresh task is built for that message id.
	 */
	private static final Map<String, WeakReference<ElvavoMessageTask>> SUBMITTED_TASK_SET = new HashMap<String, WeakReference<ElvavoMessageTask>>();
	/**
	 * Only failed messages of these content types are picked up; delivering messages are picked up
	 * whatever their type.
	 */
	private static final IM800Message.MessageContentType[] AUTO_RESEND_MESSAGES_TYPES = { 
			IM800Message.MessageContentType.normal,
			IM800Message.MessageContentType.sticker, 
			IM800Message.MessageContentType.animation, 
			IM800Message.MessageContentType.ephemeral,
			IM800Message.MessageContentType.youtube, 
			IM800Message.MessageContentType.youku, 
			IM800Message.MessageContentType.itunes, 
			IM800Message.MessageContentType.voice_sticker };

	/**
	 * Built lazily; getInstance is synchronized so only one instance is ever created.
	 */
	private static ElvavoMessageTaskProvider sInstance = null;

	private ElvavoMessageTaskProvider() {
	}

	/**
	 * Get the instance of this object
	 * 
	 * @return The singleton instance
	 */
	public static synchronized ElvavoMessageTaskProvider getInstance() {
		if (sInstance == null) {
			sInstance = new ElvavoMessageTaskProvider();
		}

		return sInstance;
	}

	@Override
	public synchronized void doLoadResendTasks(Queue<ElvavoChannelTask> pendingTasks) {
		Log.d("ElvavoMessageTaskProvider loadResendTasks");
		int loadedTask = 0;

		final String orderBy = "date" + " ASC";

		// The finished selection reads "(  ( status=? AND  ( type=? OR ... OR type=? )  )  OR  (
		// status=? )  )" with ten arguments: OUTGOING_DELIVERY_FAILED, the eight type names in
		// array order, then OUTGOING_DELIVERING.
		final StringBuilder selection = new StringBuilder("( ");
		final List<String> selectionArgs = Lists.newArrayList();

		selection.append(" ( ");

		selection.append("status" + "=? AND ");
		selectionArgs.add(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED.name());

		selection.append(" ( ");

		boolean addedMessageType = false;

		// addedMessageType puts " OR " before every term but the first, so eight types give seven
		// ORs.
		for (IM800Message.MessageContentType auto_resend_messages_type : AUTO_RESEND_MESSAGES_TYPES) {
			if (addedMessageType) {
				selection.append(" OR ");
			}

			selection.append("type" + "=?");
			selectionArgs.add(auto_resend_messages_type.name());

			addedMessageType = true;
		}

		selection.append(" ) ");

		selection.append(" ) ");

		selection.append(" OR ");

		selection.append(" ( ");

		selection.append("status" + "=?");
		selectionArgs.add(IM800Message.MessageStatus.OUTGOING_DELIVERING.name());

		selection.append(" ) ");

		selection.append(" )");

		// selectionArgs were added in the same order as the ? placeholders, which the query relies
		// on.
		final Cursor failedMessageCursor = ElvavoCursorFactory.queryTable(ElvavoTable.ChatMessage,
				null, selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]), null, null, orderBy, null);

		if (failedMessageCursor != null) {
			// One context collects every status change in the scan so all are saved together in
			// the finally block.
			ManagedObjectContext updateMessageContext = new ManagedObjectContext();

			try {
				if (failedMessageCursor.moveToFirst()) {
					do {
						ElvavoMessage failedMessage = ElvavoMessage.fromCurrentCursor(failedMessageCursor);
						final String messageId = failedMessage.getMessageId();

						// In a do-while, continue jumps to the moveToNext condition, so skipping a
						// row still advances the cursor.
						if (DBChatMessage.MESSAGE_ID_SENDING.contains(messageId)) {
							Log.d("The message is already sending. - " + messageId);
							continue;
						}

						final MessageElementFactory.EmbeddedFile embeddedFile = failedMessage.getEmbeddedFile();

						// Mark messages stuck at OUTGOING_DELIVERING as failed
						if (failedMessage.getStatus() == IM800Message.MessageStatus.OUTGOING_DELIVERING) {
							final IM800Message.MessageContentType contentType = failedMessage
									.getContentType();
							// Media counts as a failed upload when it has no embedded file or the
							// file has no url.
							final boolean isFailedUploadMedia = contentType.isMediaContent()
									&& (embeddedFile == null || embeddedFile.url == null);

							if (isFailedUploadMedia 
									|| contentType == IM800Message.MessageContentType.sms) {
								Log.d("A message was stuck at OUTGOING_DELIVERING. Update its state : " + messageId
										+ " -- type : " + contentType);
								failedMessage.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
								updateMessageContext.register(failedMessage.getData());
								

								if (contentType == IM800Message.MessageContentType.sms) {
									Log.d("SMS message was stuck at OUTGOING_DELIVERING. Update its state to Unknown error");
									// The SMS row is looked up through the same context, so its
									// error code is saved along with the message status.
									DBSmsMessage smsMessage = ManagedObjectFactory.SmsMessage.findSmsMessage(
											failedMessage.getData(), true, updateMessageContext);
									
									if (smsMessage != null) {
										smsMessage.setSmsErrorCode(DBSmsMessage.SmsError.Unknown.mErrorCode);
									} else {
										Log.wtf("Impossible to be null here!! - Sam");
									}										
								}
								
								// Messages marked failed here are not queued in this pass.
								continue;
							}
						}

						Log.d("Found failed message : " + messageId + " : " + failedMessage.getBody());

						// If this message was submitted before and is still
						// waiting in the queue, do not put it into queue again
						final WeakReference<ElvavoMessageTask> taskRef = SUBMITTED_TASK_SET.get(messageId);
						final ElvavoMessageTask submittedTask = taskRef == null ? null : taskRef.get();
						// A live task still waiting in the queue is skipped; a live task no longer
						// in the queue, such as after start cleared it, is reused and added again.
						final boolean alreadySubmitted = submittedTask != null && pendingTasks.contains(submittedTask);

						if (alreadySubmitted) {
							Log.d("Found message : " + messageId + " was submitted before and waiting for execute");
							continue;
						}

						final ElvavoMessageTask messageTask = submittedTask ==  null ? new ElvavoMessageTask(failedMessage) : submittedTask;

						if (submittedTask == null) {
							SUBMITTED_TASK_SET.put(messageId, new WeakReference<ElvavoMessageTask>(messageTask));
						}

						pendingTasks.add(messageTask);
						loadedTask++;
					} while (failedMessageCursor.moveToNext());
				}
			} catch (Exception e) {
				Log.e(e.toString());
			} finally {
				// The cursor is closed and the context saved even when a row throws, so changes
				// registered before the error still persist.
				if (failedMessageCursor != null) {
					failedMessageCursor.close();
				}

				if (updateMessageContext != null) {
					updateMessageContext.save(true);
				}
			}
		}

		Log.d("ElvavoMessageTaskProvider loaded task : " + loadedTask);
	}
}
