package com.elvavo.elvavo.utils;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.management.messages.dto.UserDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Finding a friend by phone number or PIN: national numbers get the own call code, a PIN finds its user, the own number is refused. */
@RunWith(RobolectricTestRunner.class)
public class SearchFriendHelperTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void findsByNationalNumberAndRefusesTheOwnNumber() throws Exception {
		MainTestSupport.signUpAndConnect("+85291230041");
		State.User friend = MainTestSupport.otherUser("+85291230042");
		Callback callback = new Callback();
		SearchFriendHelper helper = new SearchFriendHelper(RuntimeEnvironment.getApplication());
		helper.setCallback(callback);

		// a national number with a separator is searched as +852...
		helper.findFriend(null, "9123 0042");
		MainTestSupport.waitFor(() -> callback.found.get() != null || callback.errorType.get() != 0);
		assertEquals(0, callback.errorType.get());
		assertEquals(friend.username, callback.found.get().getUsername());

		// a PIN as the platform issues it is searched as a PIN
		callback.found.set(null);
		helper.findFriend(null, friend.pin);
		MainTestSupport.waitFor(() -> callback.found.get() != null || callback.errorType.get() != 0);
		assertEquals(0, callback.errorType.get());
		assertEquals(friend.username, callback.found.get().getUsername());

		// the user's own number is refused before any search, with type 2
		callback.found.set(null);
		helper.findFriend(null, "91230041");
		assertEquals(2, callback.errorType.get());
		assertEquals(R.string.ADD_SELF_ERROR, callback.errorMessage.get());
		assertNull(callback.found.get());
	}

	private static final class Callback implements SearchFriendHelper.ISearchCallback {
		final AtomicReference<UserDetails> found = new AtomicReference<>();
		final AtomicInteger errorType = new AtomicInteger();
		final AtomicInteger errorMessage = new AtomicInteger();

		@Override
		public void onSearching() {
		}

		@Override
		public void onStatus(int error) {
			errorType.set(-error);
		}

		@Override
		public void onError(int type, int title, int message) {
			errorMessage.set(message);
			errorType.set(type);
		}

		@Override
		public void onUserFound(UserDetails userDetails) {
			found.set(userDetails);
		}
	}
}
