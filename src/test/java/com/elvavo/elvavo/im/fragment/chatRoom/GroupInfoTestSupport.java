package com.elvavo.elvavo.im.fragment.chatRoom;

import android.os.Looper;
import android.widget.TextView;

import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoMUC;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.type.ElvavoError;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A group made through the app's create path, and its info screen opened in the main screen as the chat room opens it. */
final class GroupInfoTestSupport {
	private GroupInfoTestSupport() {
	}

	/** Creates the group "Climbers" with the friend as CreateRoomFragment does and returns it once the app holds its room. */
	static State.Group createGroup(String friend) throws Exception {
		AtomicReference<String> result = new AtomicReference<>();
		Map<String, String> settings = new HashMap<>();
		settings.put("theme", "classic");
		ElvavoMUC.createChatRoom(Collections.singleton(new ElvavoChatMember(friend)), settings, "Climbers",
				new ElvavoChatRoom.Callback() {
					@Override
					public void complete() {
						result.set("complete");
					}

					@Override
					public void error(ElvavoError error, String message) {
						result.set("error " + error);
					}
				});
		MainTestSupport.waitFor(() -> result.get() != null);
		assertEquals("complete", result.get());
		State.Group group = PlatformServer.state().groups.values().iterator().next();
		MainTestSupport.waitFor(() -> room(group.id) != null);
		return group;
	}

	static com.elvavo.chat.room.ElvavoChatRoom room(String groupId) {
		return ElvavoChatRoomFactory.findChatRoom(groupId, new ManagedObjectContext(), ApplicationClass.getInstance().getConnection());
	}

	/** Opens the group's info screen in the main screen and waits until it shows the group's subject and members. */
	static ChatRoomInfoFragment openInfo(MainActivity main, String groupId) throws Exception {
		ChatRoomInfoFragment info = main.findOrCreateFragment(ChatRoomInfoFragment.class);
		info.setChatRoom(room(groupId));
		main.showFragment(info, true);
		shadowOf(Looper.getMainLooper()).idle();
		TextView subject = (TextView) info.getView().findViewById(R.id.chat_room_subject);
		MainTestSupport.waitFor(() -> "Climbers".equals(subject.getText().toString())
				&& info.getView().findViewById(R.id.progress_bar).getVisibility() != android.view.View.VISIBLE);
		return info;
	}
}
