/*
 * Helpers that drive the call tests against the platform server; PlatformServer must be started
 * first, because signUp, lastCode and SbcPeer all read its state. waitFor is the common loop: it
 * runs the Robolectric main looper, then polls a condition against real time. signUp chains SMS
 * verification (fetching the code over HTTP with lastCode), the M800 signup, roster seeding and
 * the connection, waiting on each step. allowCalls, dialOnKeypad and tapCallNotificationAction
 * prepare or drive the UI. platformLog captures printed lines, and SbcPeer is a socket client that
 * speaks the SBC's tab-separated line protocol.
 */
package com.elvavo.elvavo.ui.call;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.service.CallControlService;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800UserIdentity;
import com.m800.sdk.M800ValidationToken;
import com.m800.sdk.common.M800ManagementImpl;
import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationClient;
import com.m800.verification.M800VerificationManager;
import com.m800.verification.M800VerificationManagerCallback;
import com.m800.verification.M800VerificationType;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signs the app up against the platform stand-in the way the verify screen does, and waits for the app. */
public final class CallTestSupport {
	/**
	 * Only static helpers, so there are no instances.
	 */
	private CallTestSupport() {
	}

	/**
	 * Each round idles the main looper so posted callbacks run, then checks the condition, so it
	 * is checked at least once even when millis is 0. On timeout it returns false instead of
	 * failing, and callers wrap it in assertTrue. With millis 10000 it polls about every 10 ms for
	 * roughly 10 s.
	 */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// The real-time sleep lets background network threads make progress between checks.
			Thread.sleep(10);
		}
	}

	/** SMS verification of 852 number, then the signup with its request id, then the XMPP connection with the friends in the roster. */
	public static void signUp(Context context, String number, State.User... friends) throws Exception {
		// A null name leaves the identity's display name unset.
		signUp(context, number, null, friends);
	}

	/** The same sign-up with the profile name the user gives. */
	public static void signUp(Context context, String number, String name, State.User... friends) throws Exception {
		// Permissions and media are set up before the SDK is used.
		allowCalls(context);
		M800VerificationManager verification = M800VerificationClient.getVerificationManager(context);
		AtomicReference<String> requestId = new AtomicReference<>();
		// Only onSuccess records the request id; errors are just printed, so a failed verification
		// shows up as the "phone verified" timeout.
		verification.addCallback(new M800VerificationManagerCallback() {
			@Override
			public void onSuccess(M800VerificationType type, String id) {
				requestId.set(id);
			}

			@Override
			public void onError(M800VerificationType type, int errorCode, String message) {
				System.out.println("VERIFY ERROR " + errorCode + " " + message);
			}
		});
		// The number is passed without its prefix; the full +852 form is built separately for
		// lastCode and the identity.
		M800CountryCode hk = new M800CountryCode();
		hk.setCallCode(852);
		hk.setCountryCode("HK");
		verification.startSmsVerification(hk, number);
		String[] code = new String[1];
		// The code reaches the server asynchronously, so lastCode is polled, and each result is
		// kept in code[0] for verifySmsCode.
		assertTrue("verification code sent", waitFor(() -> (code[0] = lastCode("+852" + number)) != null, 10000));
		verification.verifySmsCode(code[0]);
		assertTrue("phone verified", waitFor(() -> requestId.get() != null, 10000));

		// Index 1 holds the result and index 0 marks that the callback ran; the callback sets 1
		// before 0, so once the wait sees 0 set, 1 already holds the outcome.
		boolean[] signedUp = new boolean[2];
		M800UserIdentity identity = new M800UserIdentity("+852" + number, "HK", M800UserIdentity.Type.PhoneNumber);
		identity.setDisplayName(name);
		M800ManagementImpl.getInstance().signup(identity,
				new M800ValidationToken(requestId.get(), null, M800ValidationToken.ValidationSource.M800VerificationSDK),
				IM800Management.M800Language.M800LanguageEnglish, new IM800Management.M800ManagementCallback() {
					@Override
					public void complete(boolean success, M800Error error, Bundle info) {
						signedUp[1] = success;
						signedUp[0] = true;
					}
				});
		assertTrue("signup answered", waitFor(() -> signedUp[0], 10000));
		assertTrue("signed up", signedUp[1]);
		// Roster items are written straight into the new user's server state, keyed by bare JID,
		// so they are in place when the app connects below.
		for (State.User friend : friends) {
			State.RosterItem item = new State.RosterItem();
			item.jid = PlatformServer.state().bareJid(friend);
			item.phone = friend.phone;
			PlatformServer.state().userByPhone("+852" + number).roster.put(item.jid, item);
		}
		M800ManagementImpl.getInstance().connect();
		assertTrue("connected", waitFor(() -> M800ManagementImpl.getInstance().isConnected(), 10000));
	}

	/** The permissions, overlay and sounds a call needs. */
	/** Dials +852 9222 7777 on the keypad screen and presses call; returns the call screen it starts. */
	static Intent dialOnKeypad(Application app) throws InterruptedException {
		// The keys spell 92227777; the keypad then places the call to that number.
		KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
		int[] keys = {R.id.keypad9, R.id.keypad2, R.id.keypad2, R.id.keypad2, R.id.keypad7, R.id.keypad7, R.id.keypad7, R.id.keypad7};
		for (int key : keys) {
			keypad.findViewById(key).performClick();
		}
		keypad.findViewById(R.id.iv_keypad_call).performClick();
		Intent[] started = new Intent[1];
		// getNextStartedActivity only returns the intent the call button started; callers build
		// the activity from it themselves.
		assertTrue("the call screen opens", waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
		return started[0];
	}

	static void allowCalls(Context context) {
		shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_WIFI_STATE,
				android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
		// Lets the app draw its overlay without a permission prompt.
		org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
		// the ringtone and tones the call plays: a short sound for every file
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Runs the call notification the app last asked CallControlService to show and taps its action of this title; the notification. */
	static Notification tapCallNotificationAction(Context context, String title) throws Exception {
		// Every queued service start is drained and the last action_notification_update intent is
		// kept, because an earlier update may have been superseded. The service is then run with
		// that intent so it posts its foreground notification. The action whose title matches is
		// fired through its PendingIntent; with no match it throws.
		Intent[] update = new Intent[1];
		assertTrue("the call notification is shown", waitFor(() -> {
			for (Intent next; (next = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedService()) != null; ) {
				update[0] = "action_notification_update".equals(next.getAction()) ? next : update[0];
			}
			return update[0] != null;
		}, 10000));
		// startCommand(0, 1) runs onStartCommand with no flags and start id 1.
		Service service = Robolectric.buildService(CallControlService.class, update[0]).create().startCommand(0, 1).get();
		Notification shown = shadowOf(service).getLastForegroundNotification();
		for (Notification.Action action : shown.actions) {
			// action.title is a CharSequence, so contentEquals compares its text instead of
			// testing object equality.
			if (title.contentEquals(action.title)) {
				action.actionIntent.send();
				shadowOf(Looper.getMainLooper()).idle();
				return shown;
			}
		}
		throw new AssertionError("no notification action " + title);
	}

	/** The lines the platform stand-in logs from now on: its SBC logs each call command it routes. */
	static java.util.List<String> platformLog() {
		// Wraps the current System.out: each println(String) is recorded and still printed. The
		// list is copy-on-write because platform threads add lines while the test reads them.
		java.util.List<String> lines = new java.util.concurrent.CopyOnWriteArrayList<>();
		System.setOut(new java.io.PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				lines.add(line);
				super.println(line);
			}
		});
		return lines;
	}

	/** The other party: an engine of a user that talks the SBC's line protocol (stubs/platform sbc). */
	static final class SbcPeer implements AutoCloseable {
		final State.User user;
		private final java.net.Socket socket;
		private final java.io.BufferedReader in;

		SbcPeer(State.User user) throws Exception {
			this.user = user;
			// The 20 ms read timeout keeps readLine short, so expect can keep idling the app
			// between reads.
			socket = new java.net.Socket("127.0.0.1", PlatformServer.state().config.sbcPort);
			socket.setSoTimeout(20);
			in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// Registers with username, carrier and password, and fails the test unless REGISTERED
			// comes back.
			send("REGISTER", user.username, user.carrier, user.password);
			assertTrue("peer registered", expect("REGISTERED") != null);
		}

		void send(String... fields) throws Exception {
			// Sends one newline-terminated line of tab-joined fields; for example, send("BYE", id,
			// "Normal") writes BYE, id and Normal separated by tabs.
			socket.getOutputStream().write((String.join("\t", fields) + "\n").getBytes(StandardCharsets.UTF_8));
		}

		/** Idles the app until the SBC sends this peer a line starting with the command; its fields. */
		String[] expect(String command) throws Exception {
			// Lines that do not match are dropped, and requiring a tab after the command keeps
			// "RING" from matching a longer command. The split with -1 keeps trailing empty
			// fields. It returns null after 10 s, including when the stream has ended.
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				try {
					String line = in.readLine();
					if (line != null && line.startsWith(command + "\t")) {
						return line.split("\t", -1);
					}
				} catch (java.net.SocketTimeoutException e) {
					// nothing yet
				}
			}
			return null;
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}

	/**
	 * Asks for the last code sent to the URL-encoded phone. It returns null for a non-200 reply,
	 * an empty body or any exception, so waitFor simply polls again.
	 */
	private static String lastCode(String phone) {
		try {
			URL url = new URL(PlatformServer.state().config.verificationBase() + "last-code?phone=" + java.net.URLEncoder.encode(phone, "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			if (c.getResponseCode() != 200) {
				return null;
			}
			try (InputStream in = c.getInputStream()) {
				String s = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
				return s.isEmpty() ? null : s;
			}
		} catch (Exception e) {
			return null;
		}
	}
}
