/*
 * Drives the contacts screen as a signed-up user. It opens a friend's card, picks the report item
 * from the "more" dialog and confirms. It then checks that the platform records the friend's bare
 * JID as reported and that a submitted notice appears. Next, a stranger's chat message is
 * delivered through the platform's XMPP side, and the notification's tap intent opens a new main
 * activity. There the test checks that the message bubble sits above the unknown-user banner and
 * that the banner's report button reports the stranger too. The sync-status shadow lets the
 * contacts screen register its listener on resume.
 */
package com.elvavo.elvavo.ui.contacts;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.ui.TabHostTestShadow;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.PlatformServer;
import platform.State;
import platform.xmpp.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reporting a friend from their card's "more" control: the platform records the report of the user behind the number, and the app says it was sent; a stranger's chat opened from its notification shows the message above the report banner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SyncStatusTestShadow.class, TabHostTestShadow.class, TabHostTestShadow.TabSpecShadow.class})
public class ReportUserTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void reportFromTheCardReportsTheUser() throws Exception {
		// ContactListTest signs up and connects this number and opens the friends card; the
		// friend's JID is then looked up from the platform by phone number.
		MainActivity main = ContactListTest.openContacts("+85291230111");
		ContactListTest.openFriendsCard(main);
		State.User me = PlatformServer.state().userByPhone("+85291230111");
		String friendJid = PlatformServer.state().bareJid(PlatformServer.state().userByPhone("+85291230072"));

		View more = main.getContentFragment().getView().getRootView().findViewById(R.id.btn_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		AlertDialog controls = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = controls.getListView();
		// The item is found by its localized text rather than by position, and every adapter item
		// equal to that text is clicked.
		String report = RuntimeEnvironment.getApplication().getString(R.string.ss_report);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (report.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				shadowOf(controls).clickOnItem(i);
			}
		}
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The confirm dialog counts as answered once a newer dialog replaces it; that newer one is
		// the submitted notice read below.
		MainTestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != confirm);
		assertTrue(me.reported.contains(friendJid));
		AlertDialog submitted = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.report_submitted),
				shadowOf(submitted).getMessage().toString());

		// a stranger writes; the notification opens the chat with the message above the banner
		String myJid = PlatformServer.state().bareJid(me);
		String stranger = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230112"));
		// The sender is a full JID with a resource and the receiver is my bare JID, as in a
		// one-to-one chat.
		Element message = new Element("message").attr("id", "stranger-1").attr("type", "chat").attr("from", stranger + "/phone").attr("to", myJid);
		message.addChild("body", null).text("hello, who is this?");
		PlatformServer.xmpp().deliver(myJid, message, true);
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// A one-element array lets the lambda below store the notification it finds.
		Notification[] note = new Notification[1];
		// the stranger's own notification, under the summary of all chats
		MainTestSupport.waitFor(() -> (note[0] = shadowOf(nm).getAllNotifications().stream()
				.filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0 && String.valueOf(n.extras).contains("who is this")).findFirst().orElse(null)) != null);
		// The intent saved behind the notification's pending intent names the chat room to open
		// and is used to start a new main activity.
		Intent tapped = shadowOf(note[0].contentIntent).getSavedIntent();
		String room = tapped.getStringExtra("com.elvavo.elvavo.open_chatroom");
		MainActivity chat = MainTestSupport.startMain(tapped);
		// Waits until the banner is shown and the room holds exactly the one delivered message, so
		// the positions measured below are final.
		MainTestSupport.waitFor(() -> chat.findViewById(R.id.unknown_user_dialog) != null && chat.findViewById(R.id.unknown_user_dialog).isShown()
				&& ManagedObjectFactory.ChatMessageView.listChatMessages(room, 10, false, null).size() == 1);
		View banner = chat.findViewById(R.id.unknown_user_dialog);
		assertTrue(chat.findViewById(R.id.chat_message_list_container).getHeight() > 0);
		View text = MainTestSupport.shownText(chat.findViewById(R.id.chat_room_list), "who is this");
		int[] bubble = new int[2];
		int[] bannerTop = new int[2];
		text.getLocationOnScreen(bubble);
		banner.getLocationOnScreen(bannerTop);
		// The bubble's bottom on screen must not pass the banner's top. For example, a bubble at y
		// 300 with height 40 ends at 340, which passes only if the banner starts at 340 or below.
		assertTrue(text.getHeight() > 0 && bubble[1] + text.getHeight() <= bannerTop[1]);
		// The banner's report button opens a confirm dialog, and its positive button is pressed on
		// the next line.
		banner.findViewById(R.id.report_btn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainTestSupport.waitFor(() -> me.reported.contains(stranger));
	}
}
