/*
 * Opens a chat room and shows the emoticon panel, whose current tab must be the preinstalled set.
 * The test inserts an emoticon, damages it so the whole thing is removed, inserts it again and
 * sends. The sent stanza is read from the peer's offline queue on the server, and its body must
 * hold the emoticon's text tag. emoticons searches a tab's view tree depth-first for the grid,
 * because the page's layout wraps it.
 */
package com.elvavo.chat;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.ui.TabHostTestShadow;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import platform.PlatformServer;

import java.util.ArrayList;

import static com.elvavo.elvavo.main.MainTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The emoticon panel offers the default emoticons the app ships; one tapped goes into the message sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabHostTestShadow.class, TabHostTestShadow.TabSpecShadow.class, ImageDecoderTestShadow.class})
public class EmoticonMessageTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void defaultEmoticonTappedIsSent() throws Exception {
		MainTestSupport.signUpAndConnect("+85291230017");
		String peer = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230018"));
		MainActivity main = MainTestSupport.openChatRoom(peer);
		// The emoticon button appears only after the chat room's views are in place, so its
		// presence is awaited first.
		waitFor(() -> main.findViewById(R.id.btn_emoticon) != null);

		main.findViewById(R.id.btn_emoticon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One idle after the tap must be enough for the share panel to show.
		assertTrue(main.findViewById(R.id.share_panel_container).isShown());
		TabHost tabs = (TabHost) main.findViewById(R.id.share_panel_container).findViewById(R.id.upper_tabhost);
		// The wait lasts until a tab is current and its grid has laid out at least one child,
		// which the item clicks below need.
		waitFor(() -> tabs.getCurrentTabTag() != null && emoticons(tabs.getCurrentView()) != null
				&& emoticons(tabs.getCurrentView()).getChildCount() > 0);
		assertEquals("emoticon|emoticon_preinstalled", tabs.getCurrentTabTag());
		View page = tabs.getCurrentView();
		GridView grid = emoticons(page);
		// the three default emoticons and the delete key
		assertEquals(4, grid.getAdapter().getCount());
		// Position 0 is the first default emoticon, the one that reaches the peer as [smile].
		grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		// one character deleted inside the emoticon's tag takes the whole damaged emoticon out
		EditText input = (EditText) main.findViewById(R.id.text_editor);
		input.getText().delete(3, 4);
		// An empty input shows that nothing of the damaged tag is left behind.
		assertEquals("", input.getText().toString());
		// The second insertion is the one that is sent.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		main.findViewById(R.id.send_button).performClick();

		waitFor(() -> !PlatformServer.state().offline.getOrDefault(peer, new ArrayList<>()).isEmpty());
		String stanza = PlatformServer.state().offline.get(peer).get(0).stanza;
		// The body holds the emoticon as its bracketed text tag.
		assertTrue(stanza, stanza.contains("<body>[smile]</body>"));
	}

	/** The grid of the emoticon page, or null. */
	private static GridView emoticons(View view) {
		// The search checks the view itself, then each child in order, and returns the first grid
		// it finds.
		if (view instanceof GridView) {
			return (GridView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GridView found = emoticons(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		// Returns null for a leaf that is not a grid and for a group with no grid below it.
		return null;
	}
}
