/*
 * Builds ChatRoomInfoFragment.GroupInfo for a group room and hands it to a listener that is held
 * only weakly, so a collected listener is simply not called. Given an existing GroupInfo and an
 * info type, it refreshes just one field; otherwise it fills a new object from room properties,
 * notification settings, the participant limit and the owner.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.content.Context;

import com.elvavo.Log;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.utils.ElvavoRunnable;

import java.lang.ref.WeakReference;

class LoadGroupInfoTask extends ElvavoRunnable {

    private static final String TAG = "LoadGroupInfoTask";
	private Context context;
	private ElvavoMUC room;
	/**
	 * Weak, so a pending task does not keep the listener alive.
	 */
	private WeakReference<GroupInfoPreparedListener> listenerRef;
    private ChatRoomInfoFragment.GroupInfo groupInfo;
    private int infoType;

	interface GroupInfoPreparedListener {
		void onGroupInfoPrepared(ChatRoomInfoFragment.GroupInfo roomInfo);
	}

	LoadGroupInfoTask(final Context context,
			GroupInfoPreparedListener listener, ElvavoChatRoom room) {
		super();
		this.context = context;
		// The cast throws ClassCastException if the room is not a ElvavoMUC.
		this.room = (ElvavoMUC) room;
		this.listenerRef = new WeakReference<GroupInfoPreparedListener>(
				listener);
	}

	LoadGroupInfoTask(final Context context,
					  GroupInfoPreparedListener listener, ElvavoChatRoom room, ChatRoomInfoFragment.GroupInfo groupInfo, int infoType) {
		super();
		this.context = context;
		this.room = (ElvavoMUC) room;
		this.listenerRef = new WeakReference<GroupInfoPreparedListener>(listener);
        this.groupInfo = groupInfo;
		this.infoType = infoType;
	}

	@Override
	public void run() {
		if (room == null) {
			Log.debug(TAG, "mChatRoom is null!");
			return;
		}

        // Patch path: an infoType other than 101 or 102 leaves the object unchanged, but it is
        // still delivered.
        if(groupInfo != null) {
			switch (infoType) {
				// group image changed
				case 101:
					groupInfo.groupImage = room.getGroupImageToken();
				break;
				// subject changed
				case 102:
					groupInfo.subject = room.getRoomName();
				break;
			}

            GroupInfoPreparedListener infoListener = listenerRef.get();
            if (infoListener != null) {
                infoListener.onGroupInfoPrepared(groupInfo);
            }

            return;
        }

		ChatRoomInfoFragment.GroupInfo roomInfo = new ChatRoomInfoFragment.GroupInfo();
		roomInfo.maxParticipants = ElvavoDatabase.Chat.maxGroupParticipants
				.getIntOrDefault(200);

		roomInfo.theme = room.getRoomProperty(ElvavoChatRoomProperty.theme
				.getPropertyName());

		roomInfo.groupImage = room.getGroupImageToken();

		roomInfo.notificationStatus = room.getNotificationStatus();
		roomInfo.smartNotification = room.isSmartNotificationOn();
		roomInfo.isOwner = isOwnRoom();
		roomInfo.ownerName = getCreatorName(roomInfo.isOwner);

		roomInfo.subject = room.getRoomName();

		GroupInfoPreparedListener listener = listenerRef.get();
		if (listener != null) {
			listener.onGroupInfoPrepared(roomInfo);
		}
	}

	/**
	 * Compares with the current user case-insensitively.
	 */
	private boolean isOwnRoom() {
		return ElvavoDatabase.User.getCurrentUser().equalsIgnoreCase(
				room.getOwnerJid());
	}

	/**
	 * Returns null for the user's own room; otherwise it returns the owner's display name, with
	 * the anonymous string as the fallback.
	 */
	private String getCreatorName(boolean isOwner) {
		String name = null;
		if (!isOwner) {
			name = ContactUtils.getDisplayNameByJid(room.getOwnerJid(),
					context.getString(R.string.ANONYMOUS));
		}
		return name;
	}
}
