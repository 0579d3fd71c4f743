package com.elvavo.elvavo.im.fragment.chatRoom.sms;

import android.widget.EditText;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.im.ui.TabHostTestShadow;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import platform.PlatformServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A paid SMS chat with a number that does not use the app: the text typed after the sender prefix
 * goes to the platform's SMS gateway when the balance covers the SMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabHostTestShadow.class, TabHostTestShadow.TabSpecShadow.class})
public class SmsChatTest {

	@After
	public void stopPlatform() {
		PlatformServer.stop();
		System.clearProperty("platform.initialCredit");
	}

	@Test
	public void smsIsSentThroughTheGatewayWhenTheBalanceCoversIt() throws Exception {
		ChatRoomFragment room = openSmsChat("5");
		send(room, "see you at the pier");
		MainTestSupport.waitFor(() -> PlatformServer.state().smsSent.containsKey("+85292228888"));
		List<String> sent = PlatformServer.state().smsSent.get("+85292228888");
		assertTrue(sent.toString(), sent.get(0).endsWith("see you at the pier"));
	}

	static ChatRoomFragment openSmsChat(String credit) throws Exception {
		System.setProperty("platform.initialCredit", credit);
		PlatformServer.start();
		MainTestSupport.signUpAndConnect("+85291230081");
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		// what the user info screen's SMS button does for a number
		main.openSmsChatRoom(null, "+85292228888");
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof ChatRoomFragment);
		return (ChatRoomFragment) main.getContentFragment();
	}

	/** Types the text after the sender prefix the SMS input starts with, then taps send. */
	static void send(ChatRoomFragment room, String text) throws Exception {
		EditText input = room.getView().findViewById(R.id.text_editor);
		MainTestSupport.waitFor(() -> input.getText().length() > 0);
		input.append(text);
		room.getView().findViewById(R.id.send_button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
