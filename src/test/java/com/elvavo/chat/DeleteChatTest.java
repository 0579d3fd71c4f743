/*
 * Three peers each deliver one message to the signed-up user. The test then uses the chat list's
 * selection mode on each chat in turn to pin it, unpin it, open its info and go back, and delete
 * it with confirmation. act does one long press and one action tap, idling the main looper after
 * each. firstRow reads the list's top child, so pinning can be checked by position. The team chat
 * row is checked after each delete, so each delete must remove only the chosen row.
 */
package com.elvavo.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.service.JobIntentServiceTestShadow;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.contacts.UnknownUserInfoFragment;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each chat of the chat list's three is pinned, unpinned, shown and deleted from the list's selection mode. */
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
	public void eachChatIsPinnedUnpinnedShownAndDeleted() throws Exception {
		String me = ChatTestSupport.signUp("+85291230013");
		MainActivity main = MainTestSupport.startMain(IncomingMessageTest.chatsIntent());
		String[] notes = {"first note", "second note", "delete me"};
		for (int i = 0; i < notes.length; i++) {
			// Phones are built by appending the index, e.g. i = 2 gives +85291230022, and each is
			// a separate server user.
			String peer = ChatTestSupport.peer("+8529123002" + i);
			// The ids peer-0 to peer-2 keep the three messages distinct, and each comes from a
			// resource of its peer.
			Element m = new Element("message").attr("id", "peer-" + i).attr("type", "chat").attr("from", peer + "/phone").attr("to", me);
			m.addChild("body", null).text(notes[i]);
			PlatformServer.xmpp().deliver(me, m, true);
		}
		// the three chats and the team's share one phone screen
		waitFor(() -> chatListRow(main, "first note") != null && chatListRow(main, "second note") != null
				&& chatListRow(main, "delete me") != null && chatListRow(main, "Elvavo Team") != null);

		ViewGroup list = (ViewGroup) main.findViewById(R.id.list_chat);
		// Each row's bottom edge must be within the list's height, so all four chats fit without
		// scrolling at w360dp-h760dp.
		for (int i = 0; i < list.getChildCount(); i++) {
			assertTrue(list.getChildAt(i).getBottom() <= list.getHeight());
		}
		for (String note : notes) {
			act(main, note, R.id.menu_item_pin);
			// the pinned chat heads the list
			waitFor(() -> firstRow(main) == chatListRow(main, note) && firstRow(main).findViewById(R.id.iv_pinned).isShown());
			// Unpinning keeps the row and only hides its pin icon.
			act(main, note, R.id.menu_item_unpin);
			waitFor(() -> !chatListRow(main, note).findViewById(R.id.iv_pinned).isShown());
			act(main, note, R.id.menu_item_info);
			// For these peers the info action opens UnknownUserInfoFragment, and going back
			// returns to the list for the next action.
			waitFor(() -> main.getContentFragment() instanceof UnknownUserInfoFragment);
			main.onBackPressed();
			// Delete asks for confirmation first, and the latest dialog's positive button gives
			// it.
			act(main, note, R.id.menu_item_delete);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The deleted row must be gone and the team row still there, so the next pass works on
			// one chat fewer.
			waitFor(() -> chatListRow(main, note) == null && chatListRow(main, "Elvavo Team") != null);
		}
	}

	/**
	 * Child 0 is the topmost laid-out row, which is the pinned chat once the pin has taken effect.
	 */
	private static View firstRow(MainActivity main) {
		return ((ViewGroup) main.findViewById(R.id.list_chat)).getChildAt(0);
	}

	/** Long-presses the chat list's row that shows text and taps the selection mode's action. */
	private static void act(MainActivity main, String text, int action) throws Exception {
		// The row is looked up again at each step instead of being kept as a View, because the
		// list changes between steps.
		waitFor(() -> chatListRow(main, text) != null);
		chatListRow(main, text).performLongClick();
		// Idling lets selection mode show its action views before findViewById looks for the
		// action.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(action).performClick();
		// The second idle runs the work the action posted before the caller starts waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}

}
