package com.elvavo.elvavo.ui.contacts;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.m800.sdk.common.M800ManagementImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts section lists the user's friends from the server's roster. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusTestShadow.class)
public class ContactListTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void contactsShowTheRosterFriends() throws Exception {
		State.User alice = MainTestSupport.otherUser("+85291230152");
		alice.profile.put("com.elvavo.user.profile.name", "Alice Friend");
		State.User me = MainTestSupport.signUp("+85291230151");
		State.RosterItem item = new State.RosterItem();
		item.jid = PlatformServer.state().bareJid(alice);
		item.phone = "+85291230152";
		me.roster.put(item.jid, item);
		M800ManagementImpl.getInstance().connect();
		MainTestSupport.waitFor(() -> M800ManagementImpl.getInstance().isConnected() && ApplicationClass.getInstance().getConnection() != null);

		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		main.getLeftDrawerFragment().getView().findViewById(R.id.contacts_row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getContentFragment() instanceof ContactListFragment);
		MainTestSupport.waitFor(() -> shows(main.getWindow().getDecorView(), "Alice Friend"));
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return view.isShown();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
