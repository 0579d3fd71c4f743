/*
 * Checks under Robolectric that unticking the hide-last-seen box in SettingPrivacyFragment reaches
 * the server. A user is signed up and connected, the fragment is shown inside MainActivity, and
 * the test waits until that user's server-side preferences hold the last-seen key.
 */
package com.elvavo.elvavo.ui.setting;

import android.os.Looper;
import android.widget.CheckBox;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Privacy settings: hiding the last-seen time is stored on the server. */
@RunWith(RobolectricTestRunner.class)
public class SettingPrivacyFragmentTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void hidingLastSeenIsSentToTheServer() throws Exception {
		State.User me = MainTestSupport.signUpAndConnect("+85291230061");
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		SettingPrivacyFragment privacy = new SettingPrivacyFragment();
		main.showFragment(privacy, true);
		shadowOf(Looper.getMainLooper()).idle();

		CheckBox lastSeen = (CheckBox) privacy.getView().findViewById(R.id.checkBox_last_seen_hidden);
		// For a freshly signed-up user the box starts ticked; one click must untick it.
		assertTrue(lastSeen.isChecked());
		lastSeen.performClick();
		assertFalse(lastSeen.isChecked());

		// The write reaches the server asynchronously, so the test waits instead of asserting at
		// once; only the key's presence is checked, not its value.
		MainTestSupport.waitFor(() -> me.preferences.containsKey("com.elvavo.privacy.lastseen.hidden"));
	}
}
