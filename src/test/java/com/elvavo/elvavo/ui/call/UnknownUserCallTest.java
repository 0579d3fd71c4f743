package com.elvavo.elvavo.ui.call;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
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
import platform.State;

import static com.elvavo.elvavo.ui.call.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A call to a user the platform does not know through the app's call classes (CallHelper, the call
 * screen, M800CallSessionManager, CallManagerImpl, CallEngineImpl, the engine behind MSMEJNI)
 * against the platform's SBC. The other party is an engine of a second user speaking the SBC's
 * line protocol: the engine stand-in keeps its state per process, so a second app in this JVM
 * cannot have one. The SDK keeps the signed-up account and the calls in process-wide singletons,
 * so each call job is a class of one test.
 */
@RunWith(RobolectricTestRunner.class)
public class UnknownUserCallTest {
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
	public void callToAnUnknownUserEndsWithTheSbcsReason() throws Exception {
		CallHelper.startOutgoingCallScreen(app, IM800CallControl.CallType.Onnet, false, "nobody@" + PlatformServer.state().config.carrier);
		Intent intent = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		assertTrue(waitFor(() -> {
			Call logged = M800CallSessionManager.getInstance().getDatabase().getCallDataAccess().findLatest();
			return logged != null && logged.getSipCode() == 404;
		}, 10000));
	}
}
