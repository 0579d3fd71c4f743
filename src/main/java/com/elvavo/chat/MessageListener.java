/*
 * Takes XMPP message packets from a Smack connection, queues them, and handles them one at a time
 * on a worker task submitted to the shared service executor. For each message the worker replies
 * to a requested client receipt, applies server, client and SMS receipts to stored outgoing
 * messages, and marks errored messages as delivery-failed. Otherwise it stores the message in its
 * chat room, saves profile events, or hands system notifications to the connection's push
 * listeners. One shared instance sits in a static field so the static receipt-cache helpers can
 * reach it. Delayed messages are counted so that another offline fetch is requested after a batch.
 */
package com.elvavo.chat;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.store.ToServerApplyingInterface;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.json.ElvavoJsonMessageFactory;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.notification.BalanceInfoNotification;
import com.elvavo.notification.EarnCreditUpdateNotification;
import com.elvavo.notification.GiftNotification;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.notification.ElvavoPushNotificationListener;
import com.elvavo.notification.ElvavoPushNotificationParser;
import com.elvavo.notification.ProfileUpdateNotification;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.notification.SyncAddressBookNotification;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;

public class MessageListener implements PacketListener {
	private static final String DEBUG_TAG = MessageListener.class.getSimpleName();
	/**
	 * Counts delayed messages since the last reset and is shared by all instances. Once it reaches
	 * 100, every further delayed message sends another offline fetch request until
	 * resetReFetchOfflineMessageCounter sets it back to 0.
	 */
	private static int receivedOfflineMessageCount = 0;

	/**
	 * Volatile so the static helpers see the instance without locking. It is set once, inside the
	 * synchronized getInstance.
	 */
	private static volatile MessageListener _sharedMessageListener = null;

	/**
	 * Unbounded FIFO between processPacket (producer) and the single worker task (consumer), so
	 * messages are handled in arrival order.
	 */
	private final LinkedBlockingQueue<Message> mIncomingMessagesQueue = new LinkedBlockingQueue<>();
	/**
	 * IDs of messages that got a server or client receipt. An ID is added once per receipt, so a
	 * message with both receipts appears twice, and one removeReceivedMessage call (List.remove
	 * removes the first match) leaves one entry behind.
	 */
	private final List<String> mReceivedMessageCache = Collections.synchronizedList(new ArrayList<String>());
	private final ElvavoConnectImpl mConnect;
	/**
	 * The current worker's future. Null or done means no worker is running. It is read and written
	 * only under this object's monitor.
	 */
	private Future<?> mIncomingProcessFuture = null;

	private MessageListener(ElvavoConnectImpl connection) {
		mConnect = connection;
	}

	/**
	 * The connection is used only by the first call; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static synchronized MessageListener getInstance(ElvavoConnectImpl connect) {
		if (_sharedMessageListener == null) {
			_sharedMessageListener = new MessageListener(connect);
		}
		return _sharedMessageListener;
	}

	// check if we have received the message yet
	public static boolean checkReceivedMessage(String message_id) {
		// Returns false before any instance has been created.
		return (_sharedMessageListener != null && _sharedMessageListener.mReceivedMessageCache.contains(message_id));
	}

	// remove the received message from our cache
	public static void removeReceivedMessage(String message_id) {
		if (_sharedMessageListener != null) {
			_sharedMessageListener.mReceivedMessageCache.remove(message_id);
		}
	}

	/**
	 * The packet must be a Message, or the cast throws before anything is queued.
	 */
	@Override
	public synchronized void processPacket(Packet packet) {
		// enqueue packets, then sequentially process them
		mIncomingMessagesQueue.add((Message) packet);

		// Runs under the same monitor the worker uses when it decides to exit. The worker clears
		// the future only while the queue is empty, so a newly queued message is either picked up
		// by the running worker or starts a new one. The isDone check also covers a worker that
		// was cancelled or ended by an exception.
		if (mIncomingProcessFuture == null || mIncomingProcessFuture.isDone()) {
			mIncomingProcessFuture = ElvavoServiceExecutor.submit(mProcessIncomingMessageTask);
		}
	}

	/**
	 * cancel(true) interrupts the worker so its poll throws and the loop ends. Queued messages
	 * stay in the queue, and the future is left done, so the next processPacket starts a fresh
	 * worker that drains them.
	 */
	public synchronized void releaseMessageListener() {
		if (mIncomingProcessFuture != null) {
			mIncomingProcessFuture.cancel(true);
		}
	}

	/**
	 * Single consumer of the queue. It ends after a 10-minute idle poll finds the queue empty, or
	 * on interrupt.
	 */
	private final Runnable mProcessIncomingMessageTask = new Runnable() {
		public void run() {
			// Exit if it's idle for 10 minutes
			while (true) {
				Message msg;
				try {
					msg = mIncomingMessagesQueue.poll(10, TimeUnit.MINUTES);
					if (msg == null) {
						// Rechecks under the lock because processPacket may have queued a message
						// after the poll timed out. In that case the loop continues instead of
						// exiting, since processPacket saw a live future and did not start a new
						// worker.
						synchronized (MessageListener.this) {
							if (mIncomingMessagesQueue.isEmpty()) {
								mIncomingProcessFuture = null;
								break;
							}
						}
						continue;
					}
				} catch (InterruptedException e) {
					// The interrupt path leaves the future set but done, which processPacket
					// treats the same as null.
					Log.i(DEBUG_TAG, e.getMessage());
					break;
				}

				ElvavoChatRoom.TestUtils.record(msg.getPacketID(), "Message received by listener");

                ElvavoMessage message = ElvavoMessage.fromPacket(msg);

                ElvavoChatRoom.TestUtils.record(msg.getPacketID(), "Converting to ElvavoMessage finished");

                // If client receipt is requested for the received message, we need to reply a receipt
                if (message.hasClientReceiptRequest()) {

                    ElvavoMessage receipt = message.genReceiptResponse(msg.getPacketID());

                    if (receipt != null) {
                        final ElvavoChannel elvavoChannel = mConnect.getChannel();

                        if (elvavoChannel != null) {
                            elvavoChannel.sendPacket(ElvavoMessage.toPacket(receipt), null);
                        } else {
                            Log.e("elvavoChannel is null! Cannot reply receipt!");
                        }
                    }
                }

                // Compound |= still evaluates every call, so a message carrying several receipt
                // kinds has each one applied. Any receipt keeps the message itself out of storage
                // below.
                boolean receiptProcessed = processReceipt(message, MessageElementType.SERVER_RECEIPT);
                receiptProcessed |= processReceipt(message, MessageElementType.CLIENT_RECEIPT);
                receiptProcessed |= processSMSReceipt(message);

                // A message with an XMPP error is neither stored nor counted as offline, even when
                // it is delayed.
                if (!processError(message)) {
                    if (!receiptProcessed) {
                        processIncomingMessage(message);
                    }

                    // Delayed messages are counted even when they were only receipts.
                    if (message.getMessageElement(MessageElementType.XMPP_DELAY) != null) {
                        int offlineMessageBatchSize = 100;
                        // we received a message that was a 'missed' message
                        receivedOfflineMessageCount++;
                        Log.i(DEBUG_TAG, "Received Offline Message " + receivedOfflineMessageCount + "/" + offlineMessageBatchSize);
                        if (receivedOfflineMessageCount >= offlineMessageBatchSize) {
                            // need to refetch the offline message
                            final ElvavoChannel elvavoChannel = mConnect.getChannel();
                            if (elvavoChannel != null) {
                                Log.i(DEBUG_TAG, "Request OfflineFetch again.");
                                elvavoChannel.sendOfflineFetchRequest();
                            }
                        }
                    }
                }
			}
			Log.i("mProcessIncomingMessageTask stopped");
		}
	};

	/**
	 * Receipts and errors never reach here. Only chat content, events and system notifications do.
	 */
	private void processIncomingMessage(ElvavoMessage message) {
		// Check if the message is already in DB
		if (ManagedObjectFactory.ChatMessage.findChatMessage(message.getMessageId(), false, new ManagedObjectContext()) != null) {
			Log.w(DEBUG_TAG +":processIncomingMessage", "The message:" + message.getMessageId() + " is already in the Database.  Drop the duplicate message");
			return;

		}

		boolean needToCreateChatRoom = false;
		MessageElementFactory.Event<?> event;

		// Events update stored data and are never saved as chat messages.
		if ((event = (MessageElementFactory.Event<?>) message.getMessageElement(MessageElementType.EVENT)) != null) {
			Log.d(DEBUG_TAG + ":processIncomingMessage", "The message:" + message.getMessageId() + "(" + message.getContentType().toString() + ") is an incoming event.");
			processIncomingEvent(message.mFrom, event);
		} else {
			Log.d(DEBUG_TAG + ":processIncomingMessage", "The message:" + message.getMessageId() + "(" + message.getContentType().toString() + ") is going to save in the Database.");
			// Despite the name, this parses any JSON notification in the body and may rewrite the
			// body, add a nick or identity, and set the room ID before storage.
			ElvavoNotification notification = processGiftMessage(message);
			MessageElementFactory.MessageTags msgTags = (MessageElementFactory.MessageTags) message.getMessageElement(MessageElementType.TAGS);
			// System-tagged messages take the notification path, whether or not the body parsed
			// into a notification.
			if (msgTags != null && msgTags.isSystemNotification()) {
				processSystemNotifications(message, notification);
			} else {
				if (ElvavoJsonMessageFactory.isElvavoJsonBody(message.getBody())) {
					message.setContentType(IM800Message.MessageContentType.json);
				}

				// A message counts as a bare chat-state message only when it is not saved as the
				// last message and its single extension is in the chat-states namespace. Such
				// messages never create a room.
				boolean isChatState = message.needSaveAsLastMessage() == false && message.getNumOfExtension() == 1
						&& message.getExtension(null, "http://jabber.org/protocol/chatstates") != null;

				// Check whether the corresponding chat room is already created
				ElvavoChatRoom room = ElvavoChatRoom.getChatRoom(message.getData().getRoomId());
				if (room == null && !isChatState) {
					// A group message can create a room only if it carries a GROUP_JOINED element
					// listing at least one group; otherwise it is dropped unsaved.
					if (message.getChatType() == ElvavoChatType.GROUP) {
						MessageElementFactory.GroupJoined
								groupInfo = (MessageElementFactory.GroupJoined) message.getMessageElement(MessageElementType.GROUP_JOINED);
						if (groupInfo == null || groupInfo.groups == null || groupInfo.groups.isEmpty()) {
							Log.i("A MUC message received from not existing group: " + message.toXML());
							return;
						}
					}
					needToCreateChatRoom = true;
				}

				if (needToCreateChatRoom) {
					room = ElvavoChatRoom.createChatRoom(message);
				}

				// Insert chat message into room
				if (ElvavoChatRoom._appInChatroom != null && ElvavoChatRoom._appInChatroom.equals(message.getRoomId())) {
					message.setStatus(IM800Message.MessageStatus.INCOMING_READ);
				} else {
					message.setStatus(IM800Message.MessageStatus.INCOMING_UNREAD);
				}

				// Here room is null only for a chat-state message whose room does not exist,
				// because every other missing room was created above.
				if (room != null) {
					room.insertElvavoMessage(message, null);
				} else {
					Log.i("Got a chat state message from a not existing chatroom." + message.getMessageId());
				}
			}
		}
	}

	/**
	 * Only UserProfile events are handled; other event types are ignored. Each item is saved
	 * against the sender JID passed in.
	 */
	private void processIncomingEvent(String jid, MessageElementFactory.Event<?> event) {
		if (event.type == MessageElementFactory.Event.EventType.UserProfile) {
			@SuppressWarnings("unchecked")
			MessageElementFactory.Event<UserProfile> userProfileChangeEvent = (MessageElementFactory.Event<UserProfile>) event;
			ArrayList<UserProfile> items = userProfileChangeEvent.getItems();
			for (UserProfile item : items) {
				ManagedObjectFactory.UserProfile.saveUserProfileByJid(jid, item);
			}
		}
	}

	/**
	 * A non-null notification means the body parsed as a JSON notification. Null sends the message
	 * down the plain custom-message branch at the end.
	 */
	private void processSystemNotifications(ElvavoMessage message, ElvavoNotification elvavoPushNotification) {

		boolean ignoreDefaultAction = false;
		Set<ElvavoPushNotificationListener> listeners;

		if (elvavoPushNotification != null) {
			MessageElementFactory.MessageDelay delayedTag =
					(MessageElementFactory.MessageDelay) message.getMessageElement(MessageElementType.XMPP_DELAY);
			if (delayedTag != null) {
				// The delay stamp is attached so listeners can tell a notification that was held
				// offline.
				elvavoPushNotification.getNotificationAttributes().put("com.elvavo.notification.delay", delayedTag.getStamp());
			}

			// The balance notification replaces the stored credit record with a new one built from
			// its fields. Because this runs before the try block, a non-numeric expiration date
			// makes Long.parseLong throw out of this method.
			if (elvavoPushNotification instanceof BalanceInfoNotification) {
				BalanceInfoNotification bElvavoPushNotification = (BalanceInfoNotification) elvavoPushNotification;

				MUMSCreditInformation creditInfo = new MUMSCreditInformation();

				int currency = bElvavoPushNotification.getCurrency();
				int account_status = bElvavoPushNotification.getAccountStatus();
				int credit_status = bElvavoPushNotification.getCreditStatus();

				creditInfo.setCurrentBalance(bElvavoPushNotification.getBalance());
				creditInfo.setCreditExpirationTimestamp(Long.parseLong(bElvavoPushNotification.getExpirationDate()));
				creditInfo.setCurrencyCode(currency);
				creditInfo.setAccountStatus(account_status);
				creditInfo.setCreditStatus(credit_status);

				ElvavoDatabase.UserCredit.saveCreditInformation(creditInfo);

				ignoreDefaultAction = true;
			} else if (elvavoPushNotification instanceof EarnCreditUpdateNotification) {
				EarnCreditUpdateNotification eElvavoPushNotification = (EarnCreditUpdateNotification) elvavoPushNotification;
				MUMSCreditInformation creditInfo = ElvavoDatabase.UserCredit.getCreditInformation();

				double topupValue = eElvavoPushNotification.getTopUpValue();
				if (topupValue > 0) {
					creditInfo.setCurrentBalance(creditInfo.getCurrentBalance() + eElvavoPushNotification.getTopUpValue());
					ElvavoDatabase.UserCredit.saveCreditInformation(creditInfo);
				}
			} else if (elvavoPushNotification instanceof ProfileUpdateNotification) {
				// Balance, profile and address-book notifications suppress the default room
				// insertion; other types leave that to the listeners.
				ElvavoDatabase.System.saveSettings(((ProfileUpdateNotification) elvavoPushNotification).getNotificationAttributes());
				ignoreDefaultAction = true;
			} else if (elvavoPushNotification instanceof SyncAddressBookNotification) {
				ignoreDefaultAction = true;
			}

			// If a notification is built based on the parsed data, update to
			// the message body
			if (elvavoPushNotification.genMessageBody() != null) {
				message.setBody(elvavoPushNotification.genMessageBody());
				if (ElvavoJsonMessageFactory.isElvavoJsonBody(elvavoPushNotification.genMessageBody())) {
					message.setContentType(IM800Message.MessageContentType.json);
				}
			}

			try {
				// Blocks this worker in 5-second waits on the connection's monitor until at least
				// one listener is registered, re-reading the set after each wake. Queued messages
				// wait behind it meanwhile.
				while (true) {
					listeners = mConnect.getPushNotificationListeners();
					if (listeners == null || listeners.size() == 0) {
						// Wait until the system notification listeners are registered
						synchronized (mConnect) {
							Log.d("Wait for System NotificationListeners ready");
							mConnect.wait(5000);
							Log.d("System NotificationListeners is ready");
						}
					} else {
						break;
					}
				}

				// Every listener is called, even after one has returned true. Any true result, or
				// a type already marked above, skips the default insertion.
				for (ElvavoPushNotificationListener listener : listeners) {
					ignoreDefaultAction |= listener.processSystemNotification(elvavoPushNotification);
				}

				if (ignoreDefaultAction) {
					Log.d("ignored default action by listener");
					return;
				}

				// Notifications typed "pushed" (any case) go only to listeners. Others are shown
				// as coming from the team JID.
				if (!"pushed".equalsIgnoreCase(elvavoPushNotification.getNotificationAttributes().get("com.elvavo.notification.type"))) {
					message.setFrom(ChatConstant.getTeamJid());

					String roomID = message.getData().getRoomId();
					// Without a room ID the room falls back to the participant's member ID. With
					// no participant the notification is logged and dropped.
					if (roomID == null) {
						ElvavoChatMember addedMember = message.getParticipant();
						if (addedMember == null) {
							Log.e("NO PARTICIPANT in chat room" + message.toXML());
							return;
						}

						roomID = addedMember.getMemberID();
						message.getData().setRoomId(roomID);
					}

					ElvavoChatRoom room = ElvavoChatRoom.getChatRoom(roomID);

					if (room == null) {
						room = ElvavoChatRoom.createChatRoom(message);
					}

					message.setStatus(IM800Message.MessageStatus.INCOMING_UNREAD);
					// The notification object travels with the stored message.
					message.mElvavoPushNotification = elvavoPushNotification;

					room.insertElvavoMessage(message, null);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				Log.i(DEBUG_TAG, "Interrupted while waiting for notification listeners");
			} catch (Exception e) {
				// Failures from listeners or insertion are logged here, so the worker moves on to
				// the next message.
				Log.e("error running listener:", e);
			}
		} else {
			// A system-tagged body that did not parse is still stored as an unread team message,
			// using the same room fallback as above.
			Log.d("Received custom message: " + message.getBody());
			message.setFrom(ChatConstant.getTeamJid());

			String roomID = message.getData().getRoomId();
			if (roomID == null) {
				ElvavoChatMember addedMember = message.getParticipant();
				if (addedMember == null) {
					Log.e("NO PARTICIPANT in chat room" + message.toXML());
					return;
				}

				roomID = addedMember.getMemberID();
				message.getData().setRoomId(roomID);
			}

			ElvavoChatRoom room = ElvavoChatRoom.getChatRoom(roomID);

			if (room == null) {
				room = ElvavoChatRoom.createChatRoom(message);
			}

			message.setStatus(IM800Message.MessageStatus.INCOMING_UNREAD);

			room.insertElvavoMessage(message, null);
		}
	}

	/**
	 * Process SMS Receipt
	 * 
	 * @param message
	 *            Message object to process
	 * @return true if a receipt is processed, false otherwise
	 */
	private boolean processSMSReceipt(ElvavoMessage message) {
		MessageElementFactory.SMSReceipt receipt = (MessageElementFactory.SMSReceipt) message
				.getMessageElement(MessageElementType.SMS_RECEIPT);
		// Stays 0 when neither the error text nor the receipt reports an error.
		int error = 0;

		if (receipt == null && message.mError != null) {
			// Checks if the error is SMS Receipt

			MessageElementType type = MessageElementType.SMS_RECEIPT;
			List<PacketExtension> exts = message.mError.getExtensions();
			String reason = message.mError.getMessage();

			// The error text is matched case-insensitively, and any unlisted text maps to Unknown.
			// With no error text the code stays 0.
			if (reason != null) {
				switch (reason.toLowerCase()) {
				case "in-sufficient money":
					error = DBSmsMessage.SmsError.NotEnoughMoney.mErrorCode;
					break;
				case "message partially failed":
					error = DBSmsMessage.SmsError.PartiallyFailed.mErrorCode;
					break;
				default:
					// unknown error
					error = DBSmsMessage.SmsError.Unknown.mErrorCode;
					break;
				}
			}

			// The SMS receipt can also arrive inside the error's extensions. If several match, the
			// last one wins.
			if (exts != null) {
				for (PacketExtension extension : exts) {
					if (type.getNamespace().equalsIgnoreCase(extension.getNamespace())
							&& type.getName().equalsIgnoreCase(extension.getElementName())) {
						receipt = (MessageElementFactory.SMSReceipt) extension;
					}
				}
			}
		}

		if (receipt != null) {
			// The stored message is looked up by packet ID here, while processReceipt looks it up
			// by message ID.
			String messageID = message.getPacketID();

			ManagedObjectContext context = new ManagedObjectContext();
			DBChatMessage msg = ManagedObjectFactory.ChatMessage.findChatMessage(messageID, false, context);

			if (msg != null) {
				Integer segments = receipt.getSegmentCount();
				Integer failed = receipt.getFailedSegmentCount();
				Integer error_code = receipt.getCode();
				Double cost = receipt.getCost();

				// A code in the receipt overrides any code derived from the error text.
				if (error_code != null) {
					// error occurred
					DBSmsMessage.SmsError errorDetails = DBSmsMessage.SmsError.fromCode(error_code);

					error = errorDetails.mErrorCode;
				}

				segments = (segments == null ? 0 : segments);
				failed = (failed == null ? 0 : failed);

				DBSmsMessage sms = ManagedObjectFactory.SmsMessage.findSmsMessage(msg, true, context);
				// Missing counts become 0. For example, 3 segments with 1 failed records 2
				// successes out of 3.
				sms.setSmsSuccessCount(segments - failed);
				sms.setSmsCount(segments);
				sms.setSmsCost(cost == null ? 0.0 : cost);
				sms.setSmsErrorCode(error);

				// Delivery counts as success only with status "success" and at least one segment
				// not failed. For example, 3 of 3 failed, or 0 segments with 0 failed, are marked
				// delivery-failed.
				if ("success".equalsIgnoreCase(receipt.getStatus()) && !segments.equals(failed)) {
					msg.setStatus(IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED);
				} else {
					msg.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
				}

				context.save();
			} else {
				// Returns true even when no stored message was found, so the caller still treats
				// it as a receipt and does not store it.
				Log.wtf("The receipt for the message is not inserted to DB yet!!!");
			}
			return true;
		}

		return false;
	}

	/**
	 * Process Server Receipt, this needs to modify the message status
	 * 
	 * @param message
	 *            Message object to process
	 * @return true if a receipt is processed, false otherwise
	 */
	private synchronized boolean processReceipt(ElvavoMessage message, MessageElementType type) {
		// Synchronized on the same monitor as processPacket and releaseMessageListener.
		MessageElementFactory.MessageReceipt receipt = null;

		IM800Message.MessageStatus newMessageStatus = null;
		switch (type) {
		case SERVER_RECEIPT:
			receipt = (MessageElementFactory.MessageReceipt) message.getMessageElement(MessageElementType.SERVER_RECEIPT);
			newMessageStatus = IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED;
			if (receipt != null) {
				Log.d(DEBUG_TAG, "[processReceipt] Receipt server received for message:" + message.getMessageId());
				// The ID is cached before the stored message is checked, so a receipt for an
				// unknown message is still cached.
				mReceivedMessageCache.add(message.getMessageId());
			}
			break;
		case CLIENT_RECEIPT:
			receipt = (MessageElementFactory.MessageReceipt) message.getMessageElement(MessageElementType.CLIENT_RECEIPT);
			newMessageStatus = IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED;
			if (receipt != null) {
				Log.d(DEBUG_TAG, "[processReceipt] Receipt client received for message:" + message.getMessageId());
				mReceivedMessageCache.add(message.getMessageId());
			}
			break;
		}

		if (receipt != null) {
			String messageId = message.getMessageId();
			ManagedObjectContext context = new ManagedObjectContext();
			DBChatMessage dbMessage = ManagedObjectFactory.ChatMessage.findChatMessage(messageId, false, context);

			if (dbMessage != null) {
				IM800Message.MessageStatus oldMessageStatus = dbMessage.getStatus();

				// Only outgoing messages are updated, and a status never moves backwards. An SMS
				// accepts either receipt unless it is already server-received, client-received or
				// delivery-failed. A server receipt applies unless it is already server- or
				// client-received; a client receipt applies unless it is already client-received.
				// For example, a late server receipt after a client receipt is rejected and
				// logged.
				if (dbMessage.getDirection() == IM800Message.MessageDirection.OUTGOING
					&& ((dbMessage.getContentType() == IM800Message.MessageContentType.sms // SMS receipt
						&& IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED != oldMessageStatus
						&& IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED != oldMessageStatus
						&& IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED != oldMessageStatus)
					|| (IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED == newMessageStatus
						&& IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED != oldMessageStatus
						&& IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED != oldMessageStatus)
					|| (IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED == newMessageStatus
						&& IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED != oldMessageStatus))) {
					dbMessage.setStatus(newMessageStatus);
					context.save();
					if (newMessageStatus == IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED) {
						Log.d(DEBUG_TAG, "[processReceipt] message:" + message.getMessageId() + " update status to SERVER RECEIVED");
					} else {
						Log.d(DEBUG_TAG, "[processReceipt] message:" + message.getMessageId() + " update status to CLIENT RECEIVED");
					}
				} else {
					Log.e(DEBUG_TAG, "[processReceipt] Incorrect message status to update:" + newMessageStatus.name() + " for message:" + messageId +
							" status:" + oldMessageStatus);
				}
			} else {
				// Dbmessage is null, how can delivered receipt received?
				Log.e("Failed to update status:" + newMessageStatus.name() + " for message:" + messageId);
			}
			// Returns true whether or not the status changed, so the caller does not store a
			// receipt as a chat message.
			return true;
		}

		return false;
	}

	/**
	 * Process Message Error
	 * 
	 * @param message
	 *            Message object to process
	 * @return true if a message error is processed, false otherwise
	 */
	private boolean processError(ElvavoMessage message) {
		XMPPError error = message.mError;
		if (error != null) {
			// Any XMPP error marks the referenced stored message. The true result keeps the caller
			// from storing or counting it.
			String messageId = message.getMessageId();
			ManagedObjectContext context = new ManagedObjectContext();
			DBChatMessage dbMessage = ManagedObjectFactory.ChatMessage.findChatMessage(messageId, true, context);

			// Compares enum declaration order, so only statuses declared before
			// OUTGOING_DELIVERY_FAILED are changed. Later ones are left as they are, and the
			// context is saved either way.
			if (dbMessage.getStatus().ordinal() < IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED.ordinal()) {
				dbMessage.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
				Log.e(DEBUG_TAG, "[processError] Message outgoing delivery failure:" + error.getMessage());
			}
			context.save();
			return true;
		}
		return false;
	}

	/**
	 * The type checks below are independent, so one notification can take several of these
	 * actions. Returns null when the body is null or does not parse.
	 */
	private ElvavoNotification processGiftMessage(ElvavoMessage message) {
		String messageInJson = message.getBody();

		ElvavoNotification elvavoPushNotification = null;

		if (messageInJson != null) {
			elvavoPushNotification = ElvavoPushNotificationParser.parseJson(messageInJson);

			if (elvavoPushNotification != null) {
				if (elvavoPushNotification instanceof GiftNotification) {
					GiftNotification giftNotification = (GiftNotification) elvavoPushNotification;
					message.setBody(giftNotification.genMessageBody());

					MessageElementFactory.Nick giftingNick = new MessageElementFactory.Nick();
					giftingNick.setNickname(giftNotification.getName());
					message.addMessageElement(giftingNick);
				}

				if (elvavoPushNotification instanceof ToServerApplyingInterface) {
					ToServerApplyingInterface notification = (ToServerApplyingInterface) elvavoPushNotification;
					ServerApplying sa = notification.getApplying();

					if (sa != null) {
						ManagedObjectContext context = new ManagedObjectContext();
						// Store transactions are keyed by item. A missing one is created as
						// claimed-not-viewed, an unclaimed one is reapplied, and a claimed one is
						// left untouched.
						DBStoreTransaction transaction = ManagedObjectFactory.StoreTransaction.getTransaction(sa.getItem(), context);
						if (transaction == null) {
							ManagedObjectFactory.StoreTransaction.applyServerApplying(sa, DBStoreTransaction.TransactionState.ClaimedNotViewed, context, true);
							context.save();
						} else if (!transaction.isClaimed()) {
							ManagedObjectFactory.StoreTransaction.hasTransactionRecord(transaction.getTransactionId());
							ManagedObjectFactory.StoreTransaction.applyServerApplying(sa, DBStoreTransaction.TransactionState.ClaimedNotViewed, context, true);
							context.save();
						}
					}
				}

				if (elvavoPushNotification instanceof ToElvavoIdentityInterface) {
					ToElvavoIdentityInterface notification = (ToElvavoIdentityInterface) elvavoPushNotification;
					ElvavoIdentity identity = notification.getElvavoIdentity();

					if (identity != null) {
						message.addIdentity(identity);
					}

					// Moves the message into the room of the participant it names, which the later
					// room lookup depends on.
					ElvavoChatMember addedMember = message.getParticipant();
					if (addedMember != null) {
						message.getData().setRoomId(addedMember.getMemberID());
					}
				}

				// A social alert replaces every stored alert with the attributes of this one.
				if (elvavoPushNotification.getNotificationType() == ElvavoPushNotificationType.SocialAlert) {
					ManagedObjectFactory.SocialAlert.clearAll();
					ElvavoNotification socialAlertNotification = elvavoPushNotification;
					ManagedObjectFactory.SocialAlert.updateTransaction(socialAlertNotification.getNotificationAttributes());
				}
			}
		}

		return elvavoPushNotification;
	}
	
	/**
	 * Called when offline fetching starts over, so the 100-message threshold counts from zero
	 * again.
	 */
	public static void resetReFetchOfflineMessageCounter() {
		Log.i(DEBUG_TAG, "Reset Offline Message Counter");
		receivedOfflineMessageCount = 0;
	}
}
