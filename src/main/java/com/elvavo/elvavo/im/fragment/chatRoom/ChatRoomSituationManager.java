/*
 * Turns typing, presence and connection events for one chat room into a single status line for an
 * EventListener: typing, online, last seen, participant count or a loading text. Typing states
 * come from the DB message listener (other participants) and from onMessageState (the current
 * user). They are stored as per-JID timestamps. Service callbacks and last-seen results call
 * scheduleUpdate, which runs on a background executor, picks a status builder by room type and
 * posts the text through a main-looper Handler. While anyone except the current user typed within
 * 3 seconds, the update re-posts itself every 3 seconds so the typing line can expire.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.message.DBMessageListener;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.packet.element.ChatState;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoPresenceManager;
import com.elvavo.connect.object.IElvavoServiceListener;
import com.elvavo.connect.object.IMessageViewListener;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ChatRoomSituationManager extends LastSeenListener implements IElvavoServiceListener {
	private static String TAG = "ChatRoomSituationManager";

	/**
	 * onStatusChanged fires only when the text differs from the previous one posted; onClear is
	 * sent before the update that follows a service start or an incoming message.
	 */
	public interface EventListener {
		void onClear();

		void onStatusChanged(CharSequence message);

		void onLastSeenChanged(String jid, Date date, CharSequence message);
	}

	/**
	 * Posted with a 3000 ms delay so the status is rebuilt after isRecentlyTyping's 3 second
	 * window has passed.
	 */
	private class UpdateChatRoomSituationRunnable implements Runnable {
		@Override
		public void run() {
			scheduleUpdate();
		}
	}

	/**
	 * Registered for this room's JID while enabled. Only chat-state changes are used: the state
	 * name is upper-cased in the English locale (a state named composing becomes COMPOSING), and
	 * valueOf throws IllegalArgumentException for a name with no matching constant.
	 */
	public class MessageChangeListener implements IMessageViewListener {
		@Override
		public void onChatStateChanged(String roomJid, String participantJid, ChatState state) {
			if (state != null) {
				setTypingState(participantJid,
						ElvavoMessage.MessageState.valueOf(state.getState().getName().toUpperCase(Locale.ENGLISH)), true);
			}
		}

		@Override
		public void onMessageEvent(DBChatMessage messageDB,
                                   IMessageViewListener.MessageEvent event) {
		}

		@Override
		public void onMediaSmsEvent(DBMediaItem item, DBSmsMessage smsMessage) {
		}

		@Override
		public void onMessageStatusEvent(DBChatMessage messageDB,
                                         IMessageViewListener.MessageEvent event) {
		}
	}

	/**
	 * Runs on the main thread with the cached entry; it forwards the entry to the event listener,
	 * then rebuilds the status line.
	 */
	private class LastSeenCallback implements Callback {
		@Override
		public void onLastSeen(LastSeenInfo info) {
			updateLastSeen(info);
			scheduleUpdate();
		}
	}

	private EventListener eventListener;

	private UpdateChatRoomSituationRunnable updateRunnable = null;
	private MessageChangeListener messageListener = null;

	private ElvavoChatRoom chatRoom;
	private Handler handler;
	/**
	 * JID to the millis of its latest COMPOSING state, or -1 after ACTIVE or GONE; no entry is
	 * ever removed here.
	 */
	private Hashtable<String, Long> lastTypingTimes;

	/**
	 * Every JID that reported any state; getTypingNames needs both membership here and a recent
	 * timestamp.
	 */
	private Set<String> typingUsers;

	/**
	 * Set by service stops and status events. In non-group rooms it triggers a last-seen refresh
	 * of watched JIDs; while disconnected it keeps the 3 second retry going.
	 */
	private boolean updatePending = false;

	/**
	 * Last text passed to onStatusChanged; null lets the next post through even if the text is
	 * unchanged.
	 */
	private CharSequence lastText = null;
	/**
	 * When true, the group typing line lists every typing name; otherwise it shows only the
	 * earliest typer.
	 */
	boolean showAllNames = false;

	/**
	 * The main-looper Handler is the thread that all status texts reach the listener on. The owner
	 * JID is watched only for NATIVE rooms; at this point the base listener is not yet enabled, so
	 * that JID is first queried by refreshAll when setEnabled(true) succeeds.
	 */
	public ChatRoomSituationManager(Context context, ElvavoChatRoom chatRoom, IElvavoConnect connect) {
		super(context, connect);

		this.chatRoom = chatRoom;

		lastTypingTimes = new Hashtable<String, Long>();
		typingUsers = new HashSet<String>();
		handler = new Handler(context.getMainLooper());

		setCallback(new LastSeenCallback());

		if (this.chatRoom != null
				&& this.chatRoom.getChatType() == ElvavoChatType.NATIVE) {
			addWatchedJid(this.chatRoom.getOwnerJid());
		}
	}

	/**
	 * The superclass call registers the presence listener first. The null check on messageListener
	 * keeps at most one DB listener per manager, and disabling removes it again.
	 */
	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		
		if (chatRoom != null) {
			if (enable) {
				if (messageListener == null) {
					messageListener = new MessageChangeListener();
					DBMessageListener.getInstance().addListener(
							messageListener, chatRoom.getRoomJid());
				}
				if (connect != null) {
					connect.addServiceListener(this);
				}
			} else {
				if (messageListener != null) {
					DBMessageListener.getInstance().removeListener(
							messageListener);
					messageListener = null;
				}
				if (connect != null) {
					connect.removeServiceListener(this);
				}
			}
		}
	}

	public void setEventListener(EventListener listener) {
		eventListener = listener;
	}

	/**
	 * A key counts only if its COMPOSING timestamp is at most 3 seconds old; excludeSelf compares
	 * against the current user case-insensitively. scheduleUpdate uses this to decide whether to
	 * re-post itself.
	 */
	private boolean hasTypingUsers(boolean excludeSelf) {
		Enumeration<String> enumeration = lastTypingTimes.keys();
		while (enumeration.hasMoreElements()) {
			String key = enumeration.nextElement();
			if (!excludeSelf
					|| !key.equalsIgnoreCase(ElvavoDatabase.User.getCurrentUser())) {
				if (isRecentlyTyping(key)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only NATIVE and GROUP rooms produce names, and in a NATIVE room a typer counts only while
	 * its cached last-seen state is ONLINE. For example, A typing at 1000 ms and B at 2000 ms
	 * gives [A, B], so the single-name group line shows A.
	 */
	private String[] getTypingNames(boolean excludeSelf) {
		List<String> users = new ArrayList<String>();
		if (chatRoom != null) {
			ElvavoChatType type = chatRoom.getDbRoom().getType();
			if (type == ElvavoChatType.NATIVE
					|| type == ElvavoChatType.GROUP) {
				Enumeration<String> enumeration = lastTypingTimes.keys();
				while (enumeration.hasMoreElements()) {
					String key = enumeration.nextElement();
					if (excludeSelf
							&& key.equalsIgnoreCase(ElvavoDatabase.User.getCurrentUser())) {
						continue;
					}

					if (type == ElvavoChatType.NATIVE) {
						LastSeenInfo info = getLastSeenInfo(key);
						if (info != null) {
							if (info.getState() == ElvavoPresenceManager.LastSeenCallback.LastSeenState.ONLINE) {
								if (typingUsers.contains(key)
										&& isRecentlyTyping(key)) {
									users.add(key);
								}
							}
						}
					} else if (type == ElvavoChatType.GROUP) {
						if (typingUsers.contains(key) && isRecentlyTyping(key)) {
							users.add(key);
						}
					}
				}
			}

			if (users.size() > 1) {
				// oldest typing time first
				Collections.sort(users, new Comparator() {
					@Override
					public int compare(Object lhs, Object rhs) {
						return compareTypingTimes((String) lhs, (String) rhs);
					}

					public int compareTypingTimes(String lhs, String rhs) {
						long lTime = lastTypingTimes.get(lhs);
						long rTime = lastTypingTimes.get(rhs);
						return Long.compare(lTime, rTime);
					}
				});
			}
		}
		return users.toArray(new String[users.size()]);
	}

	/**
	 * Uses a new ManagedObjectContext on each call and returns 0 when there is no room.
	 */
	public int getParticipantCount() {
		return (chatRoom != null) ? ManagedObjectFactory.ChatParticipant
				.listActiveParticipants(chatRoom.getRoomJid(),
						new ManagedObjectContext()).size() : 0;
	}

	public boolean isElvavoUser(String jid) {
		return !TextUtils.isEmpty(jid)
				&& ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(jid) != null;
	}

	/**
	 * A contact id below 0 means no phone-book match; any exception during the lookup also yields
	 * false.
	 */
	public boolean isNativeContact(String msisdn) {
		boolean ret = false;

		try {
			long id = ContactUtils
					.getContactIdByPhoneNumber(ElvavoStringUtils.extractPhoneNumber(msisdn));

			if (id >= 0) {
				ret = ManagedObjectFactory.NativeContact
						.getNativeContact(id) != null;
			}
		} catch (Exception e) {
			Log.debug(TAG, "Cannot get display name from system address book.");
		}

		return ret;
	}

	/**
	 * Sends the current user's own chat state. SMS and SYSTEM_TEAM rooms never send; GROUP rooms
	 * send only when MUC typing is enabled; nothing is sent without a live connection. The local
	 * state is recorded without scheduling a status update.
	 */
	public void onMessageState(ElvavoMessage.MessageState state) {
		if (chatRoom == null || state == null) {
			return;
		}

		String currentUser = ElvavoDatabase.User.getCurrentUser();
		if (currentUser == null) {
			return;
		}

		long lastTypingTime = getLastTypingTime(currentUser);
		ElvavoChatType chatType = chatRoom.getDbRoom().getType();

		boolean sendEvent;
		switch (chatType) {
		case SMS:
		case SYSTEM_TEAM: {
			sendEvent = false;
			break;
		}
		case GROUP: {
			sendEvent = ConfigUtils.isMucTypingEnabled();
			break;
		}
		default: {
			sendEvent = true;
			break;
		}
		}

		if (connect != null && connect.isConnected() && sendEvent) {
			switch (state) {
			case COMPOSING:
				// Throttles COMPOSING to one send per 1500 ms. With keystrokes at 0, 1000 and 1600
				// ms, sends happen at 0 and 1600. After ACTIVE the stored time is -1, so the next
				// keystroke is always sent.
				if(System.currentTimeMillis() - lastTypingTime > 1500) {
					setTypingState(currentUser, state, false);
					chatRoom.sendMessage(state);
				}
				break;

			// Sending ACTIVE resets the stored time to -1, so the next COMPOSING goes out at once.
			case ACTIVE: {
				chatRoom.sendMessage(state);
				setTypingState(currentUser, state, false);
				break;
			}
			// Other states are not sent but are recorded locally as ACTIVE, which clears the
			// typing timestamp.
			default:
				setTypingState(currentUser, ElvavoMessage.MessageState.ACTIVE, false);
				break;
			}
		}
	}

	/**
	 * The -1 left by ACTIVE or GONE fails the ts > 0 test. A timestamp 3000 ms old still counts;
	 * one 3001 ms old does not.
	 */
	private boolean isRecentlyTyping(String key) {
		long ts = getLastTypingTime(key);
		return ts > 0 && System.currentTimeMillis() - ts <= 3000;
	}

	/**
	 * Returns -1 for an empty or unknown key.
	 */
	private long getLastTypingTime(String key) {
		return !TextUtils.isEmpty(key) && lastTypingTimes.containsKey(key) ? lastTypingTimes
				.get(key) : -1;
	}

	/**
	 * Any state adds the JID to typingUsers. COMPOSING stamps the current time, ACTIVE and GONE
	 * reset the time to -1, and other states leave it unchanged. Remote states pass true to
	 * refresh the status; local ones pass false.
	 */
	private void setTypingState(String jid, ElvavoMessage.MessageState state,
			boolean scheduleUpdate) {
		if (jid != null && state != null) {
			typingUsers.add(jid);

			switch (state) {
			case COMPOSING:
				lastTypingTimes.put(jid, System.currentTimeMillis());
				break;

			case ACTIVE: {
				lastTypingTimes.put(jid, -1L);
				break;
			}

			case GONE: {
				lastTypingTimes.put(jid, -1L);
				break;
			}

			default:
				break;
			}

			if (scheduleUpdate)
				scheduleUpdate();
		}
	}

	/**
	 * First cancels any delayed re-run, so at most one 3 second re-check stays queued. When
	 * disabled, or without a context or room, it posts an empty status. Typing users are checked
	 * before the status is built, so a live typing line keeps rescheduling.
	 */
	public void scheduleUpdate() {
		ElvavoServiceExecutor.submit(new Runnable() {
			@Override
			public void run() {
				if (updateRunnable != null)
					handler.removeCallbacks(updateRunnable);

				updateRunnable = null;

				if (!isEnabled() || context == null || chatRoom == null) {
					postStatus("");
					return;
				}

				if (connect != null && connect.isConnected()) {
					boolean hasTypingUsers = hasTypingUsers(true);

					ElvavoChatType type = chatRoom.getDbRoom().getType();
					switch (type) {
                    // NATIVE and any other type not listed below land here; a pending flag first
                    // re-queries last seen for watched JIDs without forcing.
                    default:
                        if (updatePending) {
                            refreshAll(false);
                        }

                        updateSingleStatus();
                        break;

                    case GROUP:
                        updateGroupStatus();
                        break;

                    case SYSTEM_TEAM:
                        updateSystemTeamStatus();
                        break;

                    case SMS:
                        // For SMS room, it is not expected to update last seen
                        // status.
                        break;
					}

					if (hasTypingUsers) {
						updateRunnable = new UpdateChatRoomSituationRunnable();
						handler.postDelayed(updateRunnable, 3000);
					}

					updatePending = false;
				} else {
					// While disconnected it shows the loading text and retries every 3 seconds
					// only if an update is pending.
					postStatus(context.getString(R.string.ss_loading));

					if (updatePending) {
						updateRunnable = new UpdateChatRoomSituationRunnable();
						handler.postDelayed(updateRunnable, 3000);
					}
				}
			}
		});
	}

	private void updateSingleStatus() {
		String jid = chatRoom.getOwnerJid();
		// Only Elvavo users or address-book contacts get an online or last-seen line. Everyone else
		// gets an empty status.
		if (isElvavoUser(jid) || isNativeContact(jid)) {
			// Reads only the shared cache. A JID with no entry yet, or in a state other than the
			// three handled, falls through to an empty status.
			LastSeenInfo info = getLastSeenInfo(jid);
			if (info != null) {
				switch (info.getState()) {
				case ONLINE:
					if (isRecentlyTyping(jid)) {
						postStatus(context.getString(R.string.ss_typing));
					} else {
						postStatus(context.getString(R.string.ss_online));
					}
					return;

				case LAST_SEEN:
				case ERROR:
					Date date = info.getDate();
					postStatus(DateUtil.formatLastSeen(date, context));
					return;

				default:
					break;
				}
			}
		}
		
		postStatus("");
	}

	/**
	 * Fewer than 2 active participants shows the no-participant text. With MUC typing on and
	 * typers A and B, showAllNames gives "A, B" plus a space and the typing text; otherwise the
	 * earliest typer's name is used alone. Names fall back to the anonymous string.
	 */
	private void updateGroupStatus() {
		int count = getParticipantCount();
		if (count < 2) {
			postStatus(context.getString(R.string.ROOM_NO_PARTICIPANT));
		} else {
			String[] typingNames = getTypingNames(true);
			boolean typingEnabled = ConfigUtils.isMucTypingEnabled();

			if (typingEnabled && typingNames.length > 0) {
				StringBuilder sb = new StringBuilder();

				if (showAllNames) {
					for (int i = 0; i < typingNames.length; i++) {
						String key = typingNames[i];
						if (i > 0) {
							sb.append(", ");
						}
						String name = ContactUtils.getDisplayNameByJid(key,
								context.getString(R.string.ANONYMOUS));
						sb.append(name);
					}
				} else {
					sb = new StringBuilder(ContactUtils.getDisplayNameByJid(
							typingNames[0], context
									.getString(R.string.ANONYMOUS)));
				}

				sb.append(" ").append(context.getString(R.string.ss_typing));
				postStatus(sb.toString());
			} else {
				postStatus(context.getString(R.string.N_PARTICIPANTS, count));
			}
		}
	}

	private void updateSystemTeamStatus() {
		postStatus(context.getString(R.string.ss_online));
	}

	public void clearLastText() {
		lastText = null;
	}

	private void notifyClear() {
		if (eventListener != null) {
			eventListener.onClear();
		}
	}

	/**
	 * A null text becomes an empty string. The comparison with lastText runs inside the posted
	 * runnable, so duplicates are dropped in the order the posts run on the main thread.
	 */
	private void postStatus(final CharSequence text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				CharSequence temp;
				if (text == null) {
					temp = "";
				} else {
					temp = text;
				}
				
				if (lastText == null
						|| !lastText.equals(temp)) {
					lastText = temp;

					if (eventListener != null) {
						eventListener.onStatusChanged(temp);
					}
				}
			}
		});
	}

	/**
	 * The message is the online text when the state is ONLINE, otherwise the formatted date; it
	 * stays null when the state is not ONLINE and the date is null.
	 */
	private void updateLastSeen(LastSeenInfo info) {
		if (context != null && info != null) {
			String jid = info.getJid();
			Date date = info.getDate();
			String message = null;
			if (info.getState() == ElvavoPresenceManager.LastSeenCallback.LastSeenState.ONLINE) {
				message = context.getString(R.string.ss_online);
			} else if (date != null) {
				message = DateUtil.formatLastSeen(date, context);
			}

			if (eventListener != null) {
				eventListener.onLastSeenChanged(jid, date, message);
			}
		}
	}

	@Override
	public void onServiceStarted() {
		// A full update follows at once, so no refresh stays pending, and the listener is told to
		// clear first.
		updatePending = false;
		notifyClear();
		scheduleUpdate();
	}

	@Override
	public void onServiceStopped() {
		// Marks an update as pending so the disconnected branch keeps retrying every 3 seconds.
		updatePending = true;
		scheduleUpdate();
	}

	@Override
	public void onStatusReceived(String jid, Date date, String status) {
		// Pending makes the next non-group update re-query last seen for watched JIDs.
		updatePending = true;
		scheduleUpdate();
	}

	@Override
	public void onProgress(int percent) {
	}

	@Override
	public void onServiceError(ElvavoError error, String error_msg) {
	}

	@Override
	public void onMessageReceived(String message_id) {
		// Resets the pending flag and clears the listener before a fresh update, the same as a
		// service start.
		updatePending = false;
		notifyClear();
		scheduleUpdate();
	}

	@Override
	public void onServiceReset() {
	}

	@Override
	public void onAccountChanged(String msisdn) {
	}
}
