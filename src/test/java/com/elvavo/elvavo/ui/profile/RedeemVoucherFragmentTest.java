/*
 * Opens the redeem page from the settings row of the left drawer and checks that the content
 * fragment is a RedeemVoucherFragment whose web view loaded the platform's voucher page. It then
 * sends that page's form directly over HTTP. A wrong code leaves the user's credit unchanged,
 * while VOUCHER5 adds 5 to it and the app's balance follows.
 */
package com.elvavo.elvavo.ui.profile;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.utils.BalanceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Redeeming a voucher: the settings row opens the voucher page, which refuses a wrong code and adds a good one's credit. */
@RunWith(RobolectricTestRunner.class)
public class RedeemVoucherFragmentTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void voucherPageTakesAGoodCodeAndRefusesAWrongOne() throws Exception {
		State.User me = MainTestSupport.signUpAndConnect("+85291230191");
		double credit = me.credit;
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		main.getLeftDrawerFragment().getView().findViewById(R.id.settings_row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.getContentFragment().getView().findViewById(R.id.setting_redeem).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getContentFragment() instanceof RedeemVoucherFragment);
		// The web view is the fragment's first child, and its last loaded URL is the voucher
		// page's address on the platform.
		WebView web = (WebView) ((ViewGroup) main.getContentFragment().getView()).getChildAt(0);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(get(page).contains("Voucher code"));

		// the page's form, filled in as the user does, sent as the page sends it
		assertTrue(get(page + "?phone=%2B85291230191&code=WRONG5").contains("not valid"));
		// A delta of 0 means the credit must be exactly what it was before the wrong code.
		assertEquals(credit, me.credit, 0);
		assertTrue(get(page + "?phone=%2B85291230191&code=VOUCHER5").contains("Voucher redeemed"));
		assertEquals(credit + 5, me.credit, 0);
		// The platform's credit changes in the request itself, but the app's balance only changes
		// after the app learns of it, so this check waits.
		MainTestSupport.waitFor(() -> BalanceUtils.getBalance() == credit + 5);
	}

	/**
	 * Reads the whole response body of a GET as UTF-8 text; try-with-resources closes the stream
	 * even when reading fails.
	 */
	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
