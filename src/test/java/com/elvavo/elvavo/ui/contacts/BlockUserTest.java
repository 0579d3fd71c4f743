/*
 * Drives the three ways to report and block a stranger. openChatFrom has the platform deliver a
 * message from a stranger, opens that chat through MainActivity's intent extras, and returns the
 * unknown-sender banner. The banner's report and block are checked on the platform lists
 * me.reported and me.blocked, and block is also checked in the local blocked-user flag. A third
 * stranger's card, opened from the chat title, is then driven through chooseMore to report, block
 * and unblock. Each flow uses a fresh stranger, because each flow changes that stranger's state.
 */
package com.elvavo.elvavo.ui.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.PlatformServer;
import platform.State;
import platform.xmpp.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A chat from a stranger shows the unknown-sender banner: its report and block reach the platform, and the banner goes; so do the report, block and unblock of the stranger's card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabHostTestShadow.class, TabHostTestShadow.TabSpecShadow.class})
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
	public void bannerAndCardReportAndBlockTheStranger() throws Exception {
		// Each user gets a distinct phone number so that their JIDs differ.
		State.User me = MainTestSupport.signUpAndConnect("+85291230041");
		String stranger = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230042"));
		String other = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230043"));

		View reportBanner = openChatFrom(me, stranger);
		reportBanner.findViewById(R.id.report_btn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Reporting is checked on the platform's record of the user's reports.
		MainTestSupport.waitFor(() -> me.reported.contains(stranger));
		// A hidden block button shows that the banner went away after the report.
		assertFalse(reportBanner.findViewById(R.id.block_btn).isShown());

		View blockBanner = openChatFrom(me, other);
		blockBanner.findViewById(R.id.block_btn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A block must reach both the platform's block list and the app's local profile.
		MainTestSupport.waitFor(() -> me.blocked.contains(other) && ManagedObjectFactory.UserProfile.isBlockedUser(other));

		// the chat's title opens the card of a third stranger, who is not in the phone book
		String third = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230044"));
		// The banner's context is the MainActivity that openChatFrom started, which is reused for
		// the card.
		MainActivity main = (MainActivity) openChatFrom(me, third).getContext();
		View title = main.getSupportActionBar().getCustomView().findViewById(R.id.title_item);
		assertTrue(title.isShown());
		title.performClick();
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof UnknownUserInfoFragment
				&& main.getContentFragment().getView() != null);
		View card = main.getContentFragment().getView();
		// The verified-account section stays hidden for a stranger.
		assertEquals(View.GONE, card.findViewById(R.id.verified_account_layout).getVisibility());

		AlertDialog confirm = chooseMore(card, R.string.ss_report, R.string.report_confirmation);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until a new dialog replaces the confirmation; the latest dialog is then the notice
		// whose message must be report_submitted.
		MainTestSupport.waitFor(() -> me.reported.contains(third) && ShadowAlertDialog.getLatestDialog() != confirm);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.report_submitted),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

		// Block asks profile_friend_block and is confirmed with the positive button.
		chooseMore(card, R.string.profile_block, R.string.profile_friend_block).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainTestSupport.waitFor(() -> me.blocked.contains(third) && ManagedObjectFactory.UserProfile.isBlockedUser(third));

		// back in the chat, the title reopens the card, which now offers Unblock; it asks nothing
		main.onBackPressed();
		MainTestSupport.waitFor(() -> !(main.getContentFragment() instanceof UnknownUserInfoFragment));
		main.getSupportActionBar().getCustomView().findViewById(R.id.title_item).performClick();
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof UnknownUserInfoFragment
				&& main.getContentFragment().getView() != null);
		// Unblock is passed 0, so no confirmation is checked and no button is pressed; the tap
		// alone must clear both lists.
		chooseMore(main.getContentFragment().getView(), R.string.profile_unblock, 0);
		MainTestSupport.waitFor(() -> !me.blocked.contains(third) && !ManagedObjectFactory.UserProfile.isBlockedUser(third));
	}

	/** Taps the card's "more" control and the entry with this label; returns the confirmation, which asks this question (0: none asked). */
	private static AlertDialog chooseMore(View card, int label, int question) {
		// The more control is looked up from the root view, as btn_add is in AddContactTest.
		View more = card.getRootView().findViewById(R.id.btn_more);
		assertTrue(more.isShown());
		more.performClick();
		AlertDialog controls = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = controls.getListView();
		boolean offered = false;
		// The loop does not stop at a match, so every entry whose text equals the label is
		// clicked.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (RuntimeEnvironment.getApplication().getString(label).equals(String.valueOf(items.getAdapter().getItem(i)))) {
				shadowOf(controls).clickOnItem(i);
				offered = true;
			}
		}
		assertTrue(offered);
		// The newest dialog after the click. With question 0 the message is not checked, and if no
		// dialog opened this is still the list of controls.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (question != 0) {
			assertEquals(RuntimeEnvironment.getApplication().getString(question), shadowOf(confirm).getMessage().toString());
		}
		return confirm;
	}

	/** The stranger writes first; the chat opens from the notification and shows the banner. */
	private static View openChatFrom(State.User me, String from) throws Exception {
		String myJid = PlatformServer.state().bareJid(me);
		ManagedObjectContext moc = new ManagedObjectContext();
		// The one-to-one room is made locally first, so its room JID is known for the wait and the
		// intent below.
		String roomJid = ElvavoChatRoomFactory.getOneToOneChatRoom(from, ElvavoChatType.NATIVE, moc,
				ApplicationClass.getInstance().getConnection()).getRoomJid();
		moc.save();
		// The id is made from the sender, so each stranger's message is distinct.
		Element message = new Element("message").attr("id", from + "-1").attr("type", "chat")
				.attr("from", from + "/phone").attr("to", myJid);
		message.addChild("body", null).text("hello, who is this?");
		// The platform delivers the message to the user as if it came from the stranger's "phone"
		// resource.
		PlatformServer.xmpp().deliver(myJid, message, true);
		// Waits until the message is stored in the room, so the chat has something to show when it
		// opens.
		MainTestSupport.waitFor(() -> !ManagedObjectFactory.ChatMessageView.listChatMessages(roomJid, 10, false, null).isEmpty());

		Intent intent = MainTestSupport.mainIntent();
		// The extras carry the chats section as an enum ordinal and the room to open.
		intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal());
		intent.putExtra("com.elvavo.elvavo.open_chatroom", roomJid);
		MainActivity main = MainTestSupport.startMain(intent);
		View[] banner = new View[1];
		// The banner may be attached after the activity starts, so the lookup is repeated inside
		// the wait until it is both present and shown.
		MainTestSupport.waitFor(() -> {
			banner[0] = main.findViewById(R.id.unknown_user_dialog);
			return banner[0] != null && banner[0].isShown();
		});
		return banner[0];
	}
}
