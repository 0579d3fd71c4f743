package com.elvavo.elvavo.main;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvavo.elvavo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The slide menu's unread badge: hidden at zero, the count up to 99, then "99+"; its web banner gets the banner page. */
@RunWith(RobolectricTestRunner.class)
public class MenuListFragmentTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
		MainTestSupport.signUp("+85291230091");
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void unreadBadgeShowsTheCountCappedAt99AndTheBannerGetsItsPage() throws Exception {
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		TextView badge = (TextView) main.getLeftDrawerFragment().getView().findViewById(R.id.im_counter_text);
		// the count of unread rooms read when the menu resumes: none
		MainTestSupport.waitFor(() -> badge.getVisibility() == View.INVISIBLE);

		unread(main, 99);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("99", badge.getText().toString());

		unread(main, 150);
		assertEquals("99+", badge.getText().toString());

		unread(main, 0);
		assertEquals(View.INVISIBLE, badge.getVisibility());

		WebView banner = main.getLeftDrawerFragment().getView().findViewById(R.id.slide_menu_web_view);
		// Robolectric's WebView never finishes a page (which would show the banner): the page handed to it is read
		MainTestSupport.waitFor(() -> shadowOf(banner).getLastLoadData() != null);
		assertTrue(shadowOf(banner).getLastLoadData().data.contains("Banner: nothing is promoted on this platform (language en, country HK)"));
		assertNotEquals(View.GONE, banner.getVisibility());
	}

	private static void unread(MainActivity main, int count) {
		Intent intent = new Intent("com.elvavo.elvavo.main.broadcast.update.msg.count.notification");
		intent.putExtra("count", count);
		LocalBroadcastManager.getInstance(main).sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
