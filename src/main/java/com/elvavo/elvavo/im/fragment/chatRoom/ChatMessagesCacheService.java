/*
 * Runs on the IntentService worker thread to preload a chat room's message history and store it in
 * the application-wide cache under the room id. Intents without a "room_id" extra are logged and
 * ignored.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.app.IntentService;
import android.content.Intent;

import com.elvavo.Log;
import com.elvavo.elvavo.main.ApplicationClass;

public class ChatMessagesCacheService extends IntentService {
	private static final String DEBUG_TAG = ChatMessagesCacheService.class.getSimpleName();

	public ChatMessagesCacheService() {
		super(DEBUG_TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(DEBUG_TAG, "onHandleIntent");

		String roomId = intent.getStringExtra("room_id");
		if (roomId == null) {
			Log.w(DEBUG_TAG, "EXTRA_ROOM_ID is null!");
			return;
		}

		GetChatHistoryWorker worker = new GetChatHistoryWorker(this, roomId);
		ChatRoomFragment.CachedChatMessages allMessages = new ChatRoomFragment.CachedChatMessages();
		allMessages.messageCursor = worker.loadInBackground();
		// Read only after loadInBackground has run on the same worker.
		allMessages.messagesUIInfo = worker.getMessagesInfo();

		ApplicationClass.getInstance().setMessagesCache(roomId, allMessages);
	}
}
