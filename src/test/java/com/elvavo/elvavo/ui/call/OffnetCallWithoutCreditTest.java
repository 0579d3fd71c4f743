/*
 * Signs a user up, dials a paid number on the keypad and builds the call screen from the intent
 * the keypad started, then polls the SDK's call database until the latest logged call carries SIP
 * code 402. Passing means that call is logged as outgoing and the platform's list of off-net calls
 * stayed empty, so the refusal came before any paid call was set up.
 */
package com.elvavo.elvavo.ui.call;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.call.internal.database.model.Call;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;

import static com.elvavo.elvavo.ui.call.CallTestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A paid call dialled on the keypad with no credit: the SBC refuses it as payment required, and the call ends so. */
@RunWith(RobolectricTestRunner.class)
public class OffnetCallWithoutCreditTest {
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
	public void offnetCallWithoutCreditIsRefused() throws Exception {
		// Robolectric only records the started intent, so the next line creates and runs the call
		// screen from it.
		Intent started = CallTestSupport.dialOnKeypad(app);
		Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();

		assertTrue("the call ends as payment required", waitFor(() -> {
			Call logged = M800CallSessionManager.getInstance().getDatabase().getCallDataAccess().findLatest();
			// 402 is the standard SIP code for payment required; the poll gives up after 10000 ms.
			return logged != null && logged.getSipCode() == 402;
		}, 10000));
		assertFalse(M800CallSessionManager.getInstance().getDatabase().getCallDataAccess().findLatest().getIsIncoming());
		assertTrue(PlatformServer.state().offnetCalls.isEmpty());
	}
}
