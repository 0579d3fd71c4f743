/*
 * Opens the invite-friends fragment in the main activity of a signed-up, connected user and checks
 * that the list is on screen once the progress bar is gone. Each test gets a platform server
 * started before it and stopped after it.
 */
package com.elvavo.elvavo.ui.contacts;

import android.os.Looper;
import android.view.View;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The invite-friends screen opens and lays out, its progress bar centred over the list until the phone book is read. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsFragmentTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void inviteScreenOpens() throws Exception {
		MainTestSupport.signUpAndConnect("+85291230161");
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		InviteFriendsFragment invite = new InviteFriendsFragment();
		main.showFragment(invite, true);
		// Runs the fragment transaction and the view creation queued on the main looper, so
		// getView below returns the built screen.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = invite.getView();
		// The screen is measured and laid out by hand at a fixed 480 by 800 pixels before its
		// children are checked.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		// The bar goes away only when loading ends, so this waits for that before the list is
		// checked.
		MainTestSupport.waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertTrue(screen.findViewById(android.R.id.list).isShown());
	}
}
