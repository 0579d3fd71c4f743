/*
 * Tests the recommendations tab against the platform server. The signed-up user's phone is put
 * into another user's address book, and the test expects this to make the server recommend that
 * user. The page should list that user, and the row's delete button should remove the user both in
 * the list and in the server's removedRecommendations set, recorded as username@carrier. Clicking
 * the header checkbox should then store the exclude-from-search preference as the string "true"
 * and leave the box enabled and unchecked.
 */
package com.elvavo.elvavo.ui.addfriends;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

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

/** Friend recommendations: the find-friends page lists a user the server recommends, the row's delete button removes it there, the header switch opts out. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationFriendsFragmentTest {

	@Before
	public void startPlatform() throws Exception {
		// Started before each test, because the test writes to the State users directly.
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		// Stopped after each test, pairing with the start above.
		PlatformServer.stop();
	}

	@Test
	public void recommendedUserIsListedAndRemovedAndTheSwitchOptsOut() throws Exception {
		State.User me = MainTestSupport.signUpAndConnect("+85291230161");
		State.User other = MainTestSupport.otherUser("+85291230162");
		other.profile.put("name", "Recommended Friend");
		// The test relies on this address-book entry, in the form State.digits gives, to make the
		// server recommend the other user to me.
		other.addressBook.add(State.digits(me.phone));

		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		main.openMenuItem(MainActivity.ElvavoMenuItem.find_friends);
		shadowOf(Looper.getMainLooper()).idle();
		AddFriendsFragment addFriends = (AddFriendsFragment) main.getContentFragment();
		// Unlike the nearby test, no tab is switched: the recommendation child fragment's view
		// already exists once the page opens.
		ListView list = (ListView) addFriends.getChildFragmentManager()
				.findFragmentByTag(AddFriendsFragment.Tab.RecommendationFriends.name()).getView().findViewById(R.id.friends_list);

		// The row appears only after the server's reply, so the count is polled.
		MainTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Recommended Friend", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

		row.findViewById(R.id.btn_friend_delete).performClick();
		// The list empties only once the removal completes; the server then holds the key
		// username@carrier.
		MainTestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
		assertTrue(me.removedRecommendations.contains(other.username + "@" + other.carrier));

		// the header switch opts me out of being recommended to others
		CheckBox optIn = (CheckBox) addFriends.getHeaderSection().findViewById(R.id.setting_checkBox);
		assertTrue(optIn.isChecked());
		optIn.performClick();
		// The preference is stored as the string "true", not a boolean.
		MainTestSupport.waitFor(() -> "true".equals(me.preferences.get("com.elvavo.privacy.exclude.search.contacts")));
		// The box's checked state is read only after it becomes enabled again.
		MainTestSupport.waitFor(optIn::isEnabled);
		assertFalse(optIn.isChecked());
	}
}
