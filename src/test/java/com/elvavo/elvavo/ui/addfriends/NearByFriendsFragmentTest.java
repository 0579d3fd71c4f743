/*
 * Tests the nearby-friends tab end to end against the platform server that runs in the same
 * process. A signed-up user opens find friends and switches to the nearby tab. The test then calls
 * the tab's swipe-refresh listener through reflection and feeds in a simulated GPS fix. The app
 * sends the fix to the server, which records it on the user and returns the other user, whose
 * coordinates lie close by. The test waits for that single row, checks the stored latitude and the
 * row's name, then taps the row and picks the first dialog entry to land on the unknown-user
 * profile.
 */
package com.elvavo.elvavo.ui.addfriends;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.contacts.UnknownUserInfoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** People nearby: a pull on the nearby tab takes the device location, sends it to the server, lists the user found near it and opens that user's profile. */
@RunWith(RobolectricTestRunner.class)
public class NearByFriendsFragmentTest {

	@Before
	public void startPlatform() throws Exception {
		// Started before each test, because the test reads and changes its State users directly.
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		// Stopped after each test, pairing with the start above.
		PlatformServer.stop();
	}

	@Test
	public void pullSendsTheLocationAndListsTheUserNearby() throws Exception {
		// This user's latitude field is read at the end to check which location the app uploaded.
		State.User me = MainTestSupport.signUpAndConnect("+85291230171");
		State.User near = MainTestSupport.otherUser("+85291230172");
		near.profile.put("name", "Nearby Friend");
		// Placed about 0.02 degrees from the fix simulated below (22.30, 114.17), so a nearby
		// search around that fix should find this user.
		near.latitude = 22.28;
		near.longitude = 114.16;
		// Both location permissions and the GPS provider are set up before the app starts, so the
		// refresh below can ask the location manager for a fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLocationEnabled(true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		main.openMenuItem(MainActivity.ElvavoMenuItem.find_friends);
		// Idling runs the posted fragment transaction; until it runs, getContentFragment does not
		// yet return AddFriendsFragment.
		shadowOf(Looper.getMainLooper()).idle();
		AddFriendsFragment addFriends = (AddFriendsFragment) main.getContentFragment();
		((TabHost) addFriends.getView()).setCurrentTabByTag(AddFriendsFragment.Tab.NearByFriends.name());
		// Idling lets the tab change create the nearby child fragment, which is then looked up by
		// the tab's name as its tag.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) addFriends.getChildFragmentManager()
				.findFragmentByTag(AddFriendsFragment.Tab.NearByFriends.name()).getView().findViewById(R.id.friends_list);

		// the pull gesture ends in the layout's refresh listener, which the nearby tab set
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		// mListener is private in SwipeRefreshLayout, so reflection reads it and calls onRefresh
		// directly, the same call a finished pull makes.
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(addFriends.getSwipeRefreshLayout())).onRefresh();
		// Idling runs the refresh handler, so its location request exists before the fix below
		// arrives.
		shadowOf(Looper.getMainLooper()).idle();

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.30);
		here.setLongitude(114.17);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		// The shadowed manager delivers this fix to the listeners registered on it.
		shadowOf(locationManager).simulateLocation(here);

		// The list is polled because the upload and the server's reply complete asynchronously,
		// and the adapter fills only after the reply.
		MainTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(22.30, me.latitude, 1e-6);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Nearby Friend", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

		// a stranger's row offers the profile first
		list.performItemClick(row, 0, list.getAdapter().getItemId(0));
		// Per the comment above, item 0 of the stranger dialog is the profile entry; idling then
		// runs the switch to the profile fragment.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getContentFragment() instanceof UnknownUserInfoFragment);
	}
}
