/*
 * Follows three add-friend links through DeepLinkActivity, in this order: the user's own link, a
 * link with an empty PIN, and another user's link. Each activity is built by Robolectric from a
 * view intent. Its outcome is read from the latest dialog or from the next activity the
 * application was asked to start. The order matters because nextStarted takes started intents one
 * at a time. The own-link case must start nothing, so that AccountActivity is the next intent the
 * PIN-less case finds.
 */
package com.elvavo.elvavo.receive;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.OnboardStartSupport;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.contacts.UnknownUserInfoFragment;
import com.elvavo.elvavo.ui.profile.AccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add-friend link: the PIN in the link is looked up on the server and the found user's card opens; one's own link is refused. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void addFriendLinkOpensTheFriendsCardOwnLinkIsRefusedAndWithoutPinTheAccount() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The user signs up and connects before any link is followed.
		State.User me = MainTestSupport.signUpAndConnect("+85291230011");
		State.User friend = MainTestSupport.otherUser("+85291230012");
		// The name stored in the friend's server profile is the text the opened card must show at
		// the end.
		friend.profile.put("name", "Deep Friend");

		// the signup answer gave the app its user's PIN; following one's own link is the add-self error
		assertEquals(me.pin, ElvavoDatabase.User.getPin());
		// The link is built from the same string resource the app uses for add-friend codes,
		// filled with the user's own PIN.
		DeepLinkActivity own = Robolectric.buildActivity(DeepLinkActivity.class, link(app.getString(R.string.qrcode_add_friend, ElvavoDatabase.User.getPin()))).setup().get();
		String addSelf = app.getString(R.string.ADD_SELF_ERROR);
		MainTestSupport.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && OnboardStartSupport.visibleTexts(d.getWindow().getDecorView()).contains(addSelf);
		});
		// No started activity is how the refusal shows besides the dialog.
		assertNull(MainTestSupport.nextStarted());
		own.finish();

		// a link without a PIN opens the own account instead
		DeepLinkActivity refused = Robolectric.buildActivity(DeepLinkActivity.class, link("https://elvavo.example/addfriend?pin=")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The empty PIN starts AccountActivity, and the link screen finishes itself.
		assertEquals(AccountActivity.class.getName(), MainTestSupport.nextStarted().getComponent().getClassName());
		assertTrue(refused.isFinishing());

		// another user's link opens that user's card
		Robolectric.buildActivity(DeepLinkActivity.class, link(app.getString(R.string.qrcode_add_friend, friend.pin))).setup();
		// waitForMainStarted skips any started intent that is not MainActivity and waits up to 10
		// s.
		Intent open = MainTestSupport.waitForMainStarted();
		// The main screen is asked to open the friend by bare JID, the server's username and
		// carrier joined by "@".
		assertEquals(friend.username + "@" + friend.carrier, open.getStringExtra("key_jid"));
		MainActivity main = MainTestSupport.startMain(open);
		assertTrue(main.getContentFragment() instanceof UnknownUserInfoFragment);
		assertTrue(OnboardStartSupport.visibleTexts(main.getWindow().getDecorView()).contains("Deep Friend"));
	}

	/**
	 * Wraps the URL in an ACTION_VIEW intent, the form in which a tapped link reaches the
	 * activity.
	 */
	private static Intent link(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}
}
