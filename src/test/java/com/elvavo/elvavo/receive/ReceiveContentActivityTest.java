package com.elvavo.elvavo.receive;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.OnboardStartSupport;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.service.ForwardTestSupport;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.chatlist.TempChatListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import platform.PlatformServer;
import platform.State;
import platform.xmpp.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing text from another app: the user picks one of the chats, confirms, the text goes to that chat's peer and the chat opens; a shared file that cannot be read gets an error. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveContentActivityTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void sharedTextIsSentToThePickedChatWhichThenOpens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		State.User me = MainTestSupport.signUpAndConnect("+85291230031");
		State.User friend = MainTestSupport.otherUser("+85291230032");
		String friendJid = PlatformServer.state().bareJid(friend);
		// an earlier one-to-one chat with the friend, who wrote in it
		ManagedObjectContext moc = new ManagedObjectContext();
		String roomJid = ElvavoChatRoomFactory.getOneToOneChatRoom(friendJid, ElvavoChatType.NATIVE, moc,
				ApplicationClass.getInstance().getConnection()).getRoomJid();
		moc.save();
		Element hello = new Element("message").attr("id", "friend-1").attr("type", "chat")
				.attr("from", friendJid + "/phone").attr("to", PlatformServer.state().bareJid(me));
		hello.addChild("body", null).text("hello there");
		PlatformServer.xmpp().deliver(PlatformServer.state().bareJid(me), hello, true);
		MainTestSupport.waitFor(() -> !ManagedObjectFactory.ChatMessageView.listChatMessages(roomJid, 10, false, null).isEmpty());

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, "shared from elsewhere");
		ActivityController<ReceiveContentActivity> textShare = shareToFirstChat(share);

		Intent opened = MainTestSupport.waitForMainStarted();
		assertEquals(roomJid, opened.getStringExtra("com.elvavo.elvavo.open_chatroom"));

		// the friend is offline, so the server keeps the message for them
		MainTestSupport.waitFor(() -> PlatformServer.state().offline.get(friendJid) != null
				&& !PlatformServer.state().offline.get(friendJid).isEmpty());
		List<State.Queued> queued = PlatformServer.state().offline.get(friendJid);
		assertTrue(queued.get(0).stanza, queued.get(0).stanza.contains("shared from elsewhere"));

		// a file shared by an app that refuses to let it be read: the screen says so and stays up
		textShare.pause().stop().destroy();
		Uri refusedFile = Uri.parse("content://com.example.files/shared/report.pdf");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(refusedFile, () -> {
			throw new SecurityException("Permission Denial: reading " + refusedFile);
		});
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent fileShare = new Intent(Intent.ACTION_SEND);
		fileShare.setType("application/pdf");
		fileShare.putExtra(Intent.EXTRA_STREAM, refusedFile);
		ReceiveContentActivity fileActivity = shareToFirstChat(fileShare).get();
		String unsupported = app.getString(R.string.CHATROOM_UNSUPPORTED_FILE);
		MainTestSupport.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && OnboardStartSupport.visibleTexts(d.getWindow().getDecorView()).contains(unsupported);
		});
		assertFalse(fileActivity.isFinishing());
	}

	/** Opens the share screen for the intent, picks the first chat and confirms. */
	private static ActivityController<ReceiveContentActivity> shareToFirstChat(Intent share) throws Exception {
		ActivityController<ReceiveContentActivity> controller = Robolectric.buildActivity(ReceiveContentActivity.class, share).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.contacts_listview);
		// the chats tab comes first and fills once the chat list the screen asked for has loaded
		ForwardTestSupport.runChatListFullLoad();
		MainTestSupport.waitFor(() -> list.getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof TempChatListAdapter);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return controller;
	}
}
