package com.elvavo.elvavo.receive;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.profile.AccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add-friend deep link: the PIN in the link is looked up on the server and the main screen is asked to show the found user. */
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
	public void addFriendLinkOpensTheUserWithThatPinAndWithoutPinTheAccount() throws Exception {
		MainTestSupport.signUpAndConnect("+85291230011");
		State.User friend = MainTestSupport.otherUser("+85291230012");
		friend.profile.put("name", "Deep Friend");
		// an all-digit value is searched as a phone number, so a PIN has letters
		friend.pin = "DL7Q2PIN";

		// a link without a PIN opens the own account instead
		Intent noPin = new Intent(Intent.ACTION_VIEW, Uri.parse("https://elvavo.example/addfriend?pin="));
		DeepLinkActivity refused = Robolectric.buildActivity(DeepLinkActivity.class, noPin).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AccountActivity.class.getName(), MainTestSupport.nextStarted().getComponent().getClassName());
		assertTrue(refused.isFinishing());

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://elvavo.example/addfriend?pin=" + friend.pin));
		Robolectric.buildActivity(DeepLinkActivity.class, view).setup();

		AtomicReference<Intent> started = new AtomicReference<>();
		MainTestSupport.waitFor(() -> {
			Intent next = MainTestSupport.nextStarted();
			if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
				started.set(next);
			}
			return started.get() != null;
		});
		Intent open = started.get();
		assertEquals(MainActivity.SwitchContentOptions.OPEN_UNKNOWN_USER_INFO.ordinal(),
				open.getIntExtra("com.elvavo.elvavo.open_slide_menu", -1));
		assertEquals(friend.username + "@" + friend.carrier, open.getStringExtra("key_jid"));
	}
}
