/*
 * Turns database changes to chat rooms, participants and room attributes into calls on registered
 * IChatRoomListener objects. The single instance registers itself with ManagedObjectContext for
 * those three tables when the class initializes. onChanged then checks which fields changed and
 * picks the callbacks. Listeners are kept per room id, with the key "0" holding listeners for
 * every room, and each dispatch merges the room's own set with that shared set.
 */
package com.elvavo.chat.room;

import com.elvavo.connect.object.IChatRoomListener;
import com.elvavo.database.DBAttribute;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DBChatRoomListener implements ManagedObjectContext.ManagedObjectListener { 

	/**
	 * Declared before the static block because static initializers run in textual order; otherwise
	 * the block would register a null listener.
	 */
	private static final DBChatRoomListener instance = new DBChatRoomListener();

	static {
		ManagedObjectContext.addListener(ElvavoTable.ChatRoom, instance);
		ManagedObjectContext.addListener(ElvavoTable.ChatParticipant, instance);
		ManagedObjectContext.addListener(ElvavoTable.Attribute, instance);
	}

	/**
	 * Maps a room id to its listener set; the plain HashSet values are only touched inside
	 * synchronized methods.
	 */
	private final Map<String, Set<IChatRoomListener>> listenersByRoom = new ConcurrentHashMap<String, Set<IChatRoomListener>>();

	private DBChatRoomListener() {
	}

	public static DBChatRoomListener getInstance() {
		return instance;
	}

	/**
	 * A null room id files the listener under "0", so it receives events for every room. Adding
	 * the same listener twice keeps one entry, since sets hold no duplicates.
	 */
	public synchronized void addListener(String roomJid, IChatRoomListener listener) {
		if (roomJid == null) {
			roomJid = "0";
		}

		Set<IChatRoomListener> listeners = listenersByRoom.get(roomJid);
		if (listeners == null) {
			listeners = new HashSet<IChatRoomListener>();
			listenersByRoom.put(roomJid, listeners);
		}

		listeners.add(listener);
	}

	public synchronized void removeListener(String roomJid, IChatRoomListener listener) {
		if (roomJid == null) {
			roomJid = "0";
		}
		Set<IChatRoomListener> listeners = listenersByRoom.get(roomJid);
		if (listeners == null)
			return;

		listeners.remove(listener);
	}

	public void notifyListeners(String roomJid, ElvavoChatType type) {
		Set<IChatRoomListener> listeners = getListeners(roomJid);
		if (listeners != null) {
			for (IChatRoomListener listener : listeners) {
				listener.onRoomDeleted(roomJid, type);
			}
		}
	}

	/**
	 * Returns a new merged copy built under the lock, so listeners added or removed during a
	 * callback do not change the set being iterated. A listener found in both sets is called once.
	 * A null room id gives null, and no callbacks follow.
	 */
	private synchronized Set<IChatRoomListener> getListeners(String roomJid) {
		if (roomJid == null)
			return null;
		
		// Merge listeners to specific room and to all room together
		Set<IChatRoomListener> allListeners = new HashSet<IChatRoomListener>();
		
		Set<IChatRoomListener> listeners = listenersByRoom.get(roomJid);
		if (listeners != null) {
			allListeners.addAll(listeners);
		}

		listeners = listenersByRoom.get("0");
		if (listeners != null) {
			allListeners.addAll(listeners);
		}
		
		return allListeners;
	}

	@Override
	public void onChanged(ManagedObject object) {

		// Skips every lookup while the map holds no entries.
		if (listenersByRoom.isEmpty()) {
			return;
		}

		if (object instanceof DBChatRoom) {
			DBChatRoom room = (DBChatRoom) object;
			String roomId = room.getRoomId();
			ElvavoChatType type = room.getType();

			Set<IChatRoomListener> listeners = getListeners(roomId);

			if (listeners != null) {
				// A change count above one that includes roomId is reported only as onRoomAdded.
				// Otherwise the subject, update and unread callbacks are checked independently, so
				// one save can trigger several of them.
				if (room.getChangeCount() > 1 && room.hasChange("roomId")) {
					for (IChatRoomListener listener : listeners) {
						listener.onRoomAdded(roomId, type);
					}
				} else {
					if (room.hasChange("roomName")) {
						for (IChatRoomListener listener : listeners) {
							listener.onRoomSubjectChanged(roomId, room.getRoomName());
						}
					}

					if (room.hasChange("lastUpdate")) {
						for (IChatRoomListener listener : listeners) {
							listener.onRoomUpdated(roomId, type, room.getLastUpdate());
						}
					}

					if (room.hasChange("unreadCount")) {
						for (IChatRoomListener listener : listeners) {
							listener.onRoomUnreadChanged(roomId, type, room.getUnreadCount());
						}
					}
				}
			}
		} else if (object instanceof DBChatParticipant) {
			DBChatParticipant participant = (DBChatParticipant) object;
			// Only status and role changes matter, and participants with the Creator role raise no
			// events.
			if (!participant.hasChange("status") && !participant.hasChange("role")) {
				return;
			}

			if (participant.getRole() == ElvavoChatMemberRole.Creator) {
				return;
			}
			
			String roomId = participant.getRoomId();
			ElvavoChatType type = participant.getIdentityType();
			String myJid = ElvavoDatabase.User.getCurrentUser();

			Set<IChatRoomListener> listeners = getListeners(roomId);

			if (listeners != null) {
				// Looks up the current user's own participant row in a fresh context.
				// isActiveMember then decides whether another member leaving is reported.
				DBChatParticipant me = ManagedObjectFactory.ChatParticipant.findChatParticipant(myJid, participant.getRoomId(), false, new ManagedObjectContext());
				boolean isActiveMember = me != null && me.isActive();
				
				for (IChatRoomListener listener : listeners) {
					// For a status change, an active participant is reported as added. An inactive
					// one is reported as the current user leaving when the jid matches, and
					// otherwise as a participant leaving only while the current user is an active
					// member. A role change is reported as well, so one save can produce both
					// callbacks.
					if (participant.hasChange("status")) {
						if (participant.isActive()) {
							listener.onParticipantAdded(roomId, type, participant);
						} else if (participant.getJid().equals(myJid)) {
							listener.onCurrentUserLeft(roomId);
						} else if (isActiveMember) {
							listener.onParticipantLeft(roomId, type, participant);
						}
					}

					if (participant.hasChange("role")) {
						listener.onParticipantRoleChanged(participant.getRoomId(), participant);
					}
				}
			}
			
		} else if (object instanceof DBAttribute) {
			DBAttribute attribute = (DBAttribute) object;
			// Only room property attribute types are handled; the room id is kept in extra1, and
			// only a change to value triggers callbacks.
			if (!"room_property".equals(attribute.getType()) && !"custom_room_property".equals(attribute.getType())) {
				return;
			}

			if (attribute.hasChange("value")) {
				String roomId = attribute.getExtra1();
				String key = attribute.getName();
				String value = attribute.getValue();

				Set<IChatRoomListener> listeners = getListeners(roomId);

				if (listeners != null) {
					// Recognised properties pick their callback in the switch. A name for which
					// fromPropertyName returns null gets onRoomPropertyChanged, the same as the
					// default case.
					ElvavoChatRoomProperty property = ElvavoChatRoomProperty.fromPropertyName(key);

					if (property != null) {
						switch (property) {
						case groupImageToken:
							for (IChatRoomListener listener : listeners) {
								listener.onRoomLeft(roomId);
							}
							break;
						case theme:
							for (IChatRoomListener listener : listeners) {
								listener.onRoomRenamed(roomId, value);
							}
							break;
						default:
							for (IChatRoomListener listener : listeners) {
								listener.onRoomPropertyChanged(roomId, key, value);
							}
							break;
						}
					} else {
						for (IChatRoomListener listener : listeners) {
							listener.onRoomPropertyChanged(roomId, key, value);
						}
					}
				}
			}
		}
	}
}
