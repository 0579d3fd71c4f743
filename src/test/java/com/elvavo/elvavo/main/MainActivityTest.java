package com.elvavo.elvavo.main;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.ui.chatlist.ChatsListFragment;
import com.elvavo.elvavo.ui.profile.AccountActivity;
import com.elvavo.elvavo.utils.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: it opens on the chats, the slide menu shows the configured rows, the account row and the account start extra open the account. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
		MainTestSupport.signUp("+85291230001");
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void opensOnChatsWithTheMenuAndOpensTheAccountFromRowAndExtra() throws Exception {
		// the debug switch for the browser row, which defaults to the configured menu, turned off
		PrefStore.putBoolean("com.elvavo.elvavo.debug.menu.browser.enable", false);
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		assertTrue(main.getContentFragment() instanceof ChatsListFragment);
		assertTrue(main.getLeftDrawerFragment() instanceof MenuListFragment);

		assertEquals(View.GONE, main.getLeftDrawerFragment().getView().findViewById(R.id.browser_row).getVisibility());
		assertEquals(View.VISIBLE, main.getLeftDrawerFragment().getView().findViewById(R.id.settings_row).getVisibility());

		main.getLeftDrawerFragment().getView().findViewById(R.id.user_account_row).performClick();
		Intent next = MainTestSupport.nextStarted();
		assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());

		// another component asks for the account through the start extra
		Intent account = MainTestSupport.mainIntent();
		account.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_ACCOUNT.ordinal());
		MainTestSupport.startMain(account);
		assertEquals(AccountActivity.class.getName(), MainTestSupport.nextStarted().getComponent().getClassName());
	}
}
