package com.elvavo.elvavo.ui.call;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.elvavo.elvavo.R;
import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallSessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;

import static com.elvavo.elvavo.ui.call.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A paid call to a phone number no user has, dialled on the keypad: the keypad finds no user for
 * the number on the platform, opens the call screen for an off-net call and the engine's dial
 * reaches the SBC as a call to the phone network; the phone answers, the call screen's keypad sends
 * DTMF, and the call is charged to the caller's credit at the rate table's rate.
 */
@RunWith(RobolectricTestRunner.class)
public class KeypadOffnetCallTest {
	private Application app;

	@Before
	public void signUp() throws Exception {
		PlatformServer.start();
		app = RuntimeEnvironment.getApplication();
		CallTestSupport.signUp(app, "91234567");
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void numberDialledOnTheKeypadGoesOutOffnet() throws Exception {
		platform.State.User me = PlatformServer.state().userByPhone("+85291234567");
		me.credit = 1;
		Intent started = CallTestSupport.dialOnKeypad(app);
		assertEquals(IM800CallControl.CallType.Offnet, started.getBundleExtra("extra_call_bundle").getSerializable("extra_call_type"));
		Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();

		String[] callId = new String[1];
		assertTrue("the SBC sees the dial to the phone network", waitFor(() -> {
			for (java.util.Map.Entry<String, String> call : PlatformServer.state().offnetCalls.entrySet()) {
				callId[0] = call.getKey();
				return "+85292227777".equals(call.getValue());
			}
			return false;
		}, 10000));
		IM800CallSession call = M800CallSessionManager.getInstance().getCallSession(callId[0]);
		assertEquals(IM800CallControl.CallType.Offnet, call.getCallType());
		assertTrue("the phone answers", waitFor(() -> call.getState() == IM800CallSession.State.Talking, 10000));

		// the in-call keypad sends each digit tapped to the phone network as DTMF
		java.util.List<String> sbcLog = CallTestSupport.platformLog();
		screen.findViewById(R.id.btn_keypad).performClick();
		View five = screen.findViewById(R.id.keypad5);
		assertTrue("the keypad shows", five.isShown());
		five.performClick();
		assertTrue("the SBC gets the digit", waitFor(() -> sbcLog.stream().anyMatch(line -> line.endsWith("DTMF " + callId[0] + " 5")), 10000));
		screen.findViewById(R.id.iv_btn_end_call).performClick();
		assertTrue(waitFor(() -> call.getState() == IM800CallSession.State.Terminated
				|| call.getState() == IM800CallSession.State.Destroyed, 10000));
		assertTrue("a minute begun is charged", waitFor(() -> Math.abs(me.credit - 0.98) < 1e-9, 10000));

		// the settings dump code leaves the password and the device secret out of the log
		String password = com.elvavo.database.ElvavoDatabase.User.getPassword();
		String secret = com.elvavo.database.ElvavoDatabase.Connection.getDeviceSecret();
		assertTrue("signed up with a password", password != null && !password.isEmpty());
		int level = com.elvavo.Log.getLogLevel();
		boolean enabled = com.elvavo.Log.enabled;
		com.elvavo.Log.setLogLevel(android.util.Log.DEBUG);
		com.elvavo.Log.enabled = true;
		try {
			assertTrue(com.elvavo.elvavo.debug.ElvavoTestMode.runTestCode("+4"));
		} finally {
			com.elvavo.Log.setLogLevel(level);
			com.elvavo.Log.enabled = enabled;
		}
		for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
			assertTrue(item.msg, !item.msg.contains(password) && (secret == null || !item.msg.contains(secret)));
		}
	}
}
