/*
 * Opens the find-friends settings of a connected user, where both switches start checked.
 * Unchecking the PIN switch must store true under both the PIN and the phone search exclusion keys
 * in the user's platform preferences. Tapping the location row rather than its checkbox must
 * uncheck the location switch and store true under the location exclusion key.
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How others can find me: the PIN switch hides both PIN and phone search, a tap on a row flips its switch; both reach the server. */
@RunWith(RobolectricTestRunner.class)
public class SettingFindFriendsFragmentTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void pinSwitchAndLocationRowAreStoredOnTheServer() throws Exception {
		State.User me = MainTestSupport.signUpAndConnect("+85291230141");
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		SettingFindFriendsFragment findMe = new SettingFindFriendsFragment();
		main.showFragment(findMe, true);
		shadowOf(Looper.getMainLooper()).idle();

		CheckBox pin = (CheckBox) findMe.getView().findViewById(R.id.setting_find_friend_pin_checkbox);
		CheckBox location = (CheckBox) findMe.getView().findViewById(R.id.setting_find_friend_location_checkbox);
		// Both switches start checked, so each tap below turns one of them off.
		assertTrue(pin.isChecked());
		assertTrue(location.isChecked());

		pin.performClick();
		// Only the PIN key is waited for; the phone key must also hold true afterwards, even
		// though only the PIN switch was tapped.
		MainTestSupport.waitFor(() -> me.preferences.containsKey("com.elvavo.privacy.exclude.search.direct.pin"));
		assertEquals("true", me.preferences.get("com.elvavo.privacy.exclude.search.direct.pin"));
		assertEquals("true", me.preferences.get("com.elvavo.privacy.exclude.search.direct.phone"));
		assertFalse(pin.isChecked());

		findMe.getView().findViewById(R.id.setting_find_friend_location_layout).performClick();
		// The row tap flips the switch at once, before the server has stored anything.
		assertFalse(location.isChecked());
		MainTestSupport.waitFor(() -> me.preferences.containsKey("com.elvavo.privacy.exclude.search.location"));
		assertEquals("true", me.preferences.get("com.elvavo.privacy.exclude.search.location"));
	}
}
