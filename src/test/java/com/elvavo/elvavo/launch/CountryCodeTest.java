/*
 * Checks that choosing a country in the area-code picker replaces the call code and the country
 * name on the signup screen. It also checks that a national number typed starting with the code's
 * digits is not prefixed twice. No network country is set, so the default code is asserted not to
 * be +852 before the pick. The picker is built from the intent the signup screen started, and its
 * result is handed back by hand. The signup then goes through verify options and confirmation to
 * the verification screen.
 */
package com.elvavo.elvavo.launch;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.elvavo.elvavo.OnboardStartSupport;
import com.elvavo.elvavo.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

import static com.elvavo.elvavo.launch.OnboardTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Picking a country code on the signup screen from the country list; a number typed with its digits gets the code once. */
@RunWith(RobolectricTestRunner.class)
public class CountryCodeTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pickedCountryReplacesTheCallCode() throws Exception {
		grantPermissions();
		OnboardStartSupport.launch();
		LaunchElvavoSignupActivity signup = Robolectric.buildActivity(LaunchElvavoSignupActivity.class).setup().get();
		TextView callCode = signup.findViewById(R.id.tv_country_call_code);
		waitFor("the default country", 15000, () -> callCode.getText().length() > 0);
		// Without this check, picking HK would pass even if the pick changed nothing.
		assertNotEquals("+852", callCode.getText().toString());

		signup.findViewById(R.id.tv_country).performClick();
		Intent pick = nextScreen();
		LaunchElvavoSetupAreaCodeActivity picker = Robolectric.buildActivity(LaunchElvavoSetupAreaCodeActivity.class, pick).setup().get();
		// The picker gets its country list as a serializable extra, so the HK index is looked up
		// in that same list to match the adapter position clicked below; if HK appears more than
		// once the last match wins.
		List<CountryAdapter.Country> countries = (List<CountryAdapter.Country>) pick.getSerializableExtra("extra_countrylist");
		int hk = -1;
		for (int i = 0; i < countries.size(); i++) {
			if ("HK".equals(countries.get(i).countryIsoCode)) {
				hk = i;
			}
		}
		assertTrue(hk >= 0);
		RecyclerView list = picker.findViewById(R.id.list);
		// A RecyclerView only has view holders for laid-out positions, so scrolling, idling the
		// looper and laying out in a fixed 480 by 800 frame make
		// findViewHolderForAdapterPosition(hk) return a holder instead of null.
		list.scrollToPosition(hk);
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(hk).itemView.performClick();

		assertTrue(picker.isFinishing());
		// Robolectric does not deliver the picker's result by itself; receiveResult passes the
		// original request intent and the picker's result code and intent into the signup screen's
		// result handling.
		shadowOf(signup).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("+852", callCode.getText().toString());
		assertEquals(countries.get(hk).countryName, ((TextView) signup.findViewById(R.id.tv_country)).getText().toString());

		// the number typed with the picked code's digits: the code is sent once
		grantPermissions(Manifest.permission.READ_PHONE_STATE);
		((EditText) signup.findViewById(R.id.et_username)).setText("Carol");
		((EditText) signup.findViewById(R.id.et_phone_number)).setText("85291234567");
		((EditText) signup.findViewById(R.id.et_companyname)).setText("localhost");
		signup.findViewById(R.id.tv_continue).performClick();
		waitFor("the verify options", 10000, () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.rg_verify_option) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The confirmation shows the number that will be used: 85291234567 typed under +852 must
		// read +85291234567, not +85285291234567.
		assertTrue(dialogTexts().contains(signup.getString(R.string.PHONENUMBER_VERTIFICATION, "+85291234567")));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		startNext(LaunchElvavoVerifyActivity.class);
		waitFor("the code sent to +85291234567", 10000, () -> lastCode("+85291234567") != null);
		// The doubled form must never have been sent a code, which shows the prefix was applied
		// once.
		assertNull(lastCode("+85285291234567"));
	}
}
