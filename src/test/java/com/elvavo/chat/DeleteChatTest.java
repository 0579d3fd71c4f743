package com.elvavo.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.service.JobIntentServiceTestShadow;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;
import platform.xmpp.Element;

import static com.elvavo.elvavo.main.MainTestSupport.chatListRow;
import static com.elvavo.elvavo.main.MainTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Deleting a chat from the chat list's selection mode drops its row from the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = JobIntentServiceTestShadow.class)
public class DeleteChatTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void deletedChatLeavesTheChatList() throws Exception {
		String me = ChatTestSupport.signUp("+85291230013");
		String peer = ChatTestSupport.peer("+85291230014");
		MainActivity main = MainTestSupport.startMain(IncomingMessageTest.chatsIntent());
		Element m = new Element("message").attr("id", "peer-2").attr("type", "chat").attr("from", peer + "/phone").attr("to", me);
		m.addChild("body", null).text("delete me");
		PlatformServer.xmpp().deliver(me, m, true);
		waitFor(() -> chatListRow(main, "delete me") != null);

		chatListRow(main, "delete me").performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.menu_item_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> chatListRow(main, "delete me") == null && chatListRow(main, "Elvavo Team") != null);
	}

}
