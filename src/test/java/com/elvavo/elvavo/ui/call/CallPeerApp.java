package com.elvavo.elvavo.ui.call;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elvavo.elvavo.R;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800UserIdentity;
import com.m800.sdk.M800ValidationToken;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.call.internal.database.model.Call;
import com.m800.sdk.common.M800ManagementImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static com.elvavo.elvavo.ui.call.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The second app process of TwoAppProcessesCallTest, run there by JUnitCore in a JVM of its own (so
 * its name does not end in Test): user B signs up with the verification the test recorded on the
 * platform stand-in (peer.phone, peer.requestId), waits for its call screen to ring, answers it and
 * prints each state its call goes through, then the call its history holds.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPeerApp {

	@Test
	public void answerTheOtherProcess() throws Exception {
		String phone = System.getProperty("peer.phone");
		String requestId = System.getProperty("peer.requestId");
		Application app = RuntimeEnvironment.getApplication();
		CallTestSupport.allowCalls(app);
		// the app throttles forced reconnects to one per 10 s of uptime; Robolectric's clock starts near 0
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		AtomicReference<Boolean> done = new AtomicReference<>();
		M800ManagementImpl.getInstance().signup(new M800UserIdentity(phone, "HK", M800UserIdentity.Type.PhoneNumber),
				new M800ValidationToken(requestId, requestId, M800ValidationToken.ValidationSource.M800VerificationSDK),
				IM800Management.M800Language.M800LanguageEnglish, (ok, error, extra) -> done.set(ok));
		assertTrue("signup answered", waitFor(() -> done.get() != null, 30000));
		assertEquals(Boolean.TRUE, done.get());
		assertTrue("online", waitFor(() -> M800ManagementImpl.getInstance().isConnected(), 30000));
		System.out.println("PEER online as " + phone);

		Intent[] started = new Intent[1];
		assertTrue("the call screen rings", waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 60000));
		Activity screen = Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]).setup().get();
		assertTrue(screen instanceof CallScreenActivity);
		IM800CallSession[] ringing = new IM800CallSession[1];
		assertTrue("the engine rings", waitFor(() -> (ringing[0] = M800CallSessionManager.getInstance().getActiveCall()) != null, 30000));
		IM800CallSession call = ringing[0];
		System.out.println("PEER ringing " + call.getCallId() + " from " + call.getRemoteNumber());
		screen.findViewById(R.id.iv_btn_accept_voice_call).performClick();
		IM800CallSession.State[] seen = new IM800CallSession.State[1];
		assertTrue("the call ends", waitFor(() -> {
			if (call.getState() != seen[0]) {
				seen[0] = call.getState();
				System.out.println("PEER state " + seen[0]);
			}
			return seen[0] == IM800CallSession.State.Destroyed;
		}, 60000));
		Call logged = M800CallSessionManager.getInstance().getDatabase().getCallDataAccess().findLatest();
		System.out.println("PEER history " + logged.getSessionId() + " incoming " + logged.getIsIncoming());
	}
}
