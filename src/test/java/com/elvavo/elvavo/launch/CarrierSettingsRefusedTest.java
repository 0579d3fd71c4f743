/*
 * Drives the signup screen against the local platform with a company name the host does not
 * recognize, on a Hong Kong network, and expects the flow to stop at an error dialog. The platform
 * is started before the test and stopped after it, so the test sees fresh server state. After
 * continue, it waits for a showing dialog with text, then checks that no verify options appeared,
 * no screen was started and no code was issued for the number.
 */
package com.elvavo.elvavo.launch;

import android.widget.EditText;

import com.elvavo.elvavo.OnboardStartSupport;
import com.elvavo.elvavo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;

import static com.elvavo.elvavo.launch.OnboardTestSupport.*;
import static org.junit.Assert.*;

/** A company the signup host does not know gets no carrier settings: the error is shown and the signup stops there. */
@RunWith(RobolectricTestRunner.class)
public class CarrierSettingsRefusedTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void unknownCompanyIsRefused() throws Exception {
		grantPermissions();
		inHongKong();
		OnboardStartSupport.launch();
		LaunchElvavoSignupActivity signup = Robolectric.buildActivity(LaunchElvavoSignupActivity.class).setup().get();
		// The call code is filled in asynchronously from the default country, and continue only
		// builds the full number once it is there, so the test waits for it before typing.
		waitFor("the default country", 15000, () -> signup.<android.widget.TextView>findViewById(R.id.tv_country_call_code).getText().length() > 0);
		((EditText) signup.findViewById(R.id.et_username)).setText("Erin");
		((EditText) signup.findViewById(R.id.et_phone_number)).setText("91234571");
		((EditText) signup.findViewById(R.id.et_companyname)).setText("nosuchcompany");
		signup.findViewById(R.id.tv_continue).performClick();

		// The progress dialog is also a showing dialog with text, so excluding the PLEASE_WAIT
		// string is what tells the error apart from the request still in flight.
		waitFor("the carrier error", 10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !dialogTexts().isEmpty() && !dialogTexts().contains(signup.getString(R.string.PLEASE_WAIT)));
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.rg_verify_option));
		assertNull(startedScreen());
		// On the Hong Kong network the code is +852, so the national number 91234571 becomes
		// +85291234571; null means no code was requested for it.
		assertNull(lastCode("+85291234571"));
	}
}
