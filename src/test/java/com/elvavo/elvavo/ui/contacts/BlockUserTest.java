package com.elvavo.elvavo.ui.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.ui.TabHostTestShadow;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.PlatformServer;
import platform.State;
import platform.xmpp.Element;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A chat from a stranger shows the unknown-sender banner: its report and block reach the platform, and the banner goes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabHostTestShadow.class)
public class BlockUserTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void bannerReportsAndBlocksTheStranger() throws Exception {
		State.User me = MainTestSupport.signUpAndConnect("+85291230041");
		String stranger = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230042"));
		String other = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230043"));

		View reportBanner = openChatFrom(me, stranger);
		reportBanner.findViewById(R.id.report_btn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainTestSupport.waitFor(() -> me.reported.contains(stranger));
		assertFalse(reportBanner.findViewById(R.id.block_btn).isShown());

		View blockBanner = openChatFrom(me, other);
		blockBanner.findViewById(R.id.block_btn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainTestSupport.waitFor(() -> me.blocked.contains(other) && ManagedObjectFactory.UserProfile.isBlockedUser(other));
	}

	/** The stranger writes first; the chat opens from the notification and shows the banner. */
	private static View openChatFrom(State.User me, String from) throws Exception {
		String myJid = PlatformServer.state().bareJid(me);
		ManagedObjectContext moc = new ManagedObjectContext();
		String roomJid = ElvavoChatRoomFactory.getOneToOneChatRoom(from, ElvavoChatType.NATIVE, moc,
				ApplicationClass.getInstance().getConnection()).getRoomJid();
		moc.save();
		Element message = new Element("message").attr("id", from + "-1").attr("type", "chat")
				.attr("from", from + "/phone").attr("to", myJid);
		message.addChild("body", null).text("hello, who is this?");
		PlatformServer.xmpp().deliver(myJid, message, true);
		MainTestSupport.waitFor(() -> !ManagedObjectFactory.ChatMessageView.listChatMessages(roomJid, 10, false, null).isEmpty());

		Intent intent = MainTestSupport.mainIntent();
		intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal());
		intent.putExtra("com.elvavo.elvavo.open_chatroom", roomJid);
		MainActivity main = MainTestSupport.startMain(intent);
		View[] banner = new View[1];
		MainTestSupport.waitFor(() -> {
			banner[0] = main.findViewById(R.id.unknown_user_dialog);
			return banner[0] != null && banner[0].isShown();
		});
		return banner[0];
	}
}
