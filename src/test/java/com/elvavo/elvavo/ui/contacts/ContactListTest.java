/*
 * Checks the contacts section and a friend's card. openContacts installs a phone-book provider,
 * makes one of its entries a platform user, signs up and opens the contacts from the left drawer.
 * The test fires the refresh listener and checks that the pending job goes to ContactSyncService
 * and is guarded by BIND_JOB_SERVICE. openFriendsCard then opens the friend's UserInfoFragment,
 * whose function buttons and rates are checked. A free call from the card must open a call screen
 * with the friend's name. openContacts and openFriendsCard are package-level, so other tests in
 * the package can reuse them.
 */
package com.elvavo.elvavo.ui.contacts;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavo.account.ContactSyncTaskTest;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.service.ContactSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts section lists the phone-book friend who uses the app and syncs on a swipe; the friend's card offers chat, calls, SMS and paid calls with rates. */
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
	public void phoneBookFriendsCardOffersItsFunctions() throws Exception {
		MainActivity main = openContacts("+85291230151");
		// a swipe asks for a sync, a job that the system runs only for a declared job service
		JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
		// Clearing the jobs first means the pending job found below can only come from the
		// refresh.
		jobs.cancelAll();
		SwipeRefreshLayout swipe = main.getContentFragment().getView().findViewById(R.id.swipeRefreshLayout);
		// Reads SwipeRefreshLayout's private mListener by reflection, so the listener the fragment
		// set can be called directly, as a swipe would call it.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		MainTestSupport.waitFor(() -> !jobs.getAllPendingJobs().isEmpty());
		// Resolves the job's service component through the package manager to read its declared
		// name and permission.
		ServiceInfo sync = RuntimeEnvironment.getApplication().getPackageManager()
				.getServiceInfo(jobs.getAllPendingJobs().get(0).getService(), 0);
		assertEquals(ContactSyncService.class.getName(), sync.name);
		assertEquals(Manifest.permission.BIND_JOB_SERVICE, sync.permission);

		openFriendsCard(main);

		View card = main.getContentFragment().getView().getRootView();
		// The five function groups: free chat, free call, video call, SMS, and paid out-calls.
		for (int group : new int[]{R.id.btn_free_chat, R.id.btn_freecall, R.id.btn_videocall, R.id.btn_elvavoSms, R.id.btn_elvavoOut}) {
			assertEquals(View.VISIBLE, card.findViewById(group).getVisibility());
		}
		card.findViewById(R.id.btn_show_rate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The view tree is fetched again after idling, so the rate texts are read from the current
		// views.
		card = main.getContentFragment().getView().getRootView();
		assertTrue(((TextView) card.findViewById(R.id.call_cost)).getText().toString().contains("2.00"));
		// The call rate must contain "2.00" and the SMS rate "5.00".
		assertTrue(((TextView) card.findViewById(R.id.sms_cost)).getText().toString().contains("5.00"));

		// a free call from the card: the call screen names the friend
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
		org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
		card.findViewById(R.id.iv_freecall).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.content.Intent call = null;
		// Drains all started intents and keeps the last one, which is taken to be the call screen.
		for (android.content.Intent next; (next = MainTestSupport.nextStarted()) != null; ) {
			call = next;
		}
		// The activity class is loaded from the intent's component name, so whichever call screen
		// was started gets built.
		android.app.Activity screen = Robolectric.buildActivity(Class.forName(call.getComponent().getClassName()).asSubclass(android.app.Activity.class), call).setup().get();
		// The call screen's name view must come to show the friend's phone-book name.
		MainTestSupport.waitFor(() -> "Sync Friend".contentEquals(((TextView) screen.findViewById(R.id.tv_name)).getText()));
	}

	/** Signs up with a phone book of two, one of them ("Sync Friend", +85291230072) an app user, and opens the contacts from the menu. */
	static MainActivity openContacts(String myPhone) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// Installs the test phone book as the contacts provider, with the contacts permissions
		// granted first so that it can be read.
		Robolectric.setupContentProvider(ContactSyncTaskTest.PhoneBook.class, ContactsContract.AUTHORITY);
		// The friend is made a platform user before sign-up, so the contact sync can match the
		// friend as an app user.
		MainTestSupport.otherUser("+85291230072");
		MainTestSupport.signUpAndConnect(myPhone);

		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		// Opens the contacts by clicking the drawer's contacts row, then idles so the fragment
		// change is committed.
		main.getLeftDrawerFragment().getView().findViewById(R.id.contacts_row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getContentFragment() instanceof ContactListFragment);
		return main;
	}

	/** Opens the friend's card from the app tab of the contact list. */
	static void openFriendsCard(MainActivity main) throws Exception {
		View list = main.getContentFragment().getView();
		// Waits until a shown view contains the name, since the list fills in only after the
		// contact sync.
		MainTestSupport.waitFor(() -> find(list, "Sync Friend") != null);

		View row = find(list, "Sync Friend");
		// Climbs from the matching text to the row view that is a direct child of the ListView,
		// which performItemClick needs.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView listView = (ListView) row.getParent();
		listView.performItemClick(row, listView.getPositionForView(row), 0);
		// Returns only when the content fragment is the friend's UserInfoFragment.
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof UserInfoFragment);
	}

	private static View find(View view, String text) {
		// The match uses contains, not equality. A hidden match yields null for that branch, and
		// the search goes on with the sibling views.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return view.isShown() ? view : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
