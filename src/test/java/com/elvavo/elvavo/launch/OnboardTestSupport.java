package com.elvavo.elvavo.launch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elvavo.elvavo.OnboardStartSupport;
import com.elvavo.elvavo.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Device set-up, waits, started screens and the SMS or call the machine lacks, for the onboarding tests. */
final class OnboardTestSupport {

	private OnboardTestSupport() {
	}

	/** What Android grants at install (the normal permissions the manifest asks for), plus the given ones. */
	static void grantPermissions(String... runtime) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE,
				Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.FOREGROUND_SERVICE,
				Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_SYNC_SETTINGS,
				Manifest.permission.WRITE_SYNC_SETTINGS);
		shadowOf(app).grantPermissions(runtime);
	}

	/** A device on a Hong Kong network. */
	static void inHongKong() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkCountryIso("hk");
	}

	/** Runs the main looper until the condition holds, for at most timeoutMs. */
	static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** The screen the app started last (permission dialogs aside); null if none. The record is then cleared. */
	static Intent nextScreen() {
		Application app = RuntimeEnvironment.getApplication();
		Intent screen = null;
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			if (screen == null && started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
				screen = started;
			}
		}
		return screen;
	}

	/** The class name of the screen the app started last, without taking it off the record. */
	static String startedScreen() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		return started == null || started.getComponent() == null ? null : started.getComponent().getClassName();
	}

	/** Starts the screen the app started last, which must be of the given class. */
	static <T extends Activity> T startNext(Class<T> screen) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = nextScreen();
		assertNotNull("no screen started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The texts on the dialog shown last, or an empty list. */
	static List<String> dialogTexts() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return java.util.Collections.emptyList();
		}
		return OnboardStartSupport.visibleTexts(d.getWindow().getDecorView());
	}

	/**
	 * On the signup screen: name, national number and company, continue, the way (R.id.rb_sms or
	 * R.id.rb_phone) in the verify options, approve; returns the verification screen once the code
	 * has been sent.
	 */
	static LaunchElvavoVerifyActivity requestCode(int way, String name, String national, String company) throws Exception {
		LaunchElvavoSignupActivity signup = Robolectric.buildActivity(LaunchElvavoSignupActivity.class).setup().get();
		TextView callCode = signup.findViewById(R.id.tv_country_call_code);
		waitFor("the default country", 15000, () -> callCode.getText().length() > 0);
		((EditText) signup.findViewById(R.id.et_username)).setText(name);
		((EditText) signup.findViewById(R.id.et_phone_number)).setText(national);
		((EditText) signup.findViewById(R.id.et_companyname)).setText(company);
		signup.findViewById(R.id.tv_continue).performClick();
		waitFor("the verify options", 10000, () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.rg_verify_option) != null);
		Dialog options = ShadowDialog.getLatestDialog();
		options.findViewById(way).performClick();
		options.findViewById(R.id.tv_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		LaunchElvavoVerifyActivity verify = startNext(LaunchElvavoVerifyActivity.class);
		String phone = callCode.getText() + national;
		waitFor("the code sent to " + phone, 10000, () -> lastCode(phone) != null);
		return verify;
	}

	/** Types a code digit by digit into the verification screen and presses validate. */
	static void enterCode(LaunchElvavoVerifyActivity verify, String code) {
		int[] fields = {R.id.et_firstCode, R.id.et_secondCode, R.id.et_thirdCode, R.id.et_fourthCode, R.id.et_fifthCode, R.id.et_sixthCode};
		for (int i = 0; i < fields.length; i++) {
			((EditText) verify.findViewById(fields[i])).setText(code.substring(i, i + 1));
		}
		assertEquals("validate enabled", true, verify.findViewById(R.id.tv_validate).isEnabled());
		verify.findViewById(R.id.tv_validate).performClick();
	}

	/** The code the verification stand-in last sent to a phone number (the SMS or call the machine lacks). */
	static String lastCode(String phone) throws Exception {
		URL url = new URL("http://127.0.0.1:18081/last-code?phone=" + URLEncoder.encode(phone, "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		if (c.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[256];
			int n;
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
			}
			String code = out.toString("UTF-8").trim();
			return code.isEmpty() ? null : code;
		}
	}
}
