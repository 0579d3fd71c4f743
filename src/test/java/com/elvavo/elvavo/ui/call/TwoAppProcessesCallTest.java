/*
 * Runs a real call between this Robolectric app, the caller, and a second app process started as
 * CallPeerApp, the two meeting only through the platform server. The peer's output lines are
 * collected in a shared StringBuffer, and peerSays matches regexes against all of it, so each
 * check sees everything said so far. The order is fixed: platform up, this app signed up, the
 * peer's verification stored before the peer starts and reports online, then call, hold, unhold,
 * DTMF and hang-up, after which the peer must log the call as incoming and exit with 0.
 */
package com.elvavo.elvavo.ui.call;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.elvavo.chat.TwoAppProcessesChatTest;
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

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.elvavo.elvavo.ui.call.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An on-net call from one app process to another through the app's call classes and the engine
 * stand-in in each, signalled by the platform's SBC: this test is the caller A; the callee B is a
 * second app in its own JVM (CallPeerApp), whose call screen rings and answers.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoAppProcessesCallTest {
	/**
	 * Null until the test starts the peer; stopPlatform destroys it forcibly so a failed test
	 * leaves no JVM running.
	 */
	private Process peer;

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		if (peer != null) {
			peer.destroyForcibly();
		}
		PlatformServer.stop();
	}

	@Test
	public void callToAnotherAppProcessRingsIsAnsweredHeldDialledAndHungUpIntoBothHistories() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CallTestSupport.signUp(app, "91230021");
		// B's phone was verified on the verification service (the onboarding job): its request is on record
		State.Verification v = new State.Verification();
		v.coreRequestId = "peer-" + State.randomHex(4);
		v.phone = "+85291230022";
		v.verified = true;
		PlatformServer.state().verificationsByCoreId.put(v.coreRequestId, v);
		StringBuffer output = new StringBuffer();
		peer = TwoAppProcessesChatTest.startPeer(output, CallPeerApp.class, "-Dpeer.phone=" + v.phone, "-Dpeer.requestId=" + v.coreRequestId);
		// Up to 120 s, far longer than later waits, since the peer's JVM must start and sign up
		// first.
		peerSays(output, "PEER online", 120);
		String peerJid = PlatformServer.state().bareJid(PlatformServer.state().userByPhone(v.phone));

		CallHelper.startOutgoingCallScreen(app, IM800CallControl.CallType.Onnet, false, peerJid);
		Intent intent = shadowOf(app).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// The peer reporting Talking shows B answered; this side's session is checked right after.
		peerSays(output, "PEER state Talking", 60);
		// The ringing line carries the call id and the caller's JID; the id also finds this app's
		// own session, since both sides share it.
		Matcher ringing = Pattern.compile("PEER ringing (\\S+) from (\\S+)").matcher(output);
		assertTrue(output.toString(), ringing.find());
		assertEquals("B's call screen rings with A's call", PlatformServer.state().bareJid(PlatformServer.state().userByPhone("+85291230021")), ringing.group(2));
		IM800CallSession call = M800CallSessionManager.getInstance().getCallSession(ringing.group(1));
		assertTrue("talking", waitFor(() -> call.getState() == IM800CallSession.State.Talking, 10000));

		screen.findViewById(R.id.btn_hold).performClick();
		peerSays(output, "PEER state RemoteHeld", 10);
		assertEquals(IM800CallSession.State.Held, call.getState());
		screen.findViewById(R.id.btn_hold).performClick();
		// peerSays compiles with DOTALL, so .* spans lines and this matches only when a Talking
		// line follows a RemoteHeld one.
		peerSays(output, "PEER state RemoteHeld.*PEER state Talking", 10);
		call.sendDtmf("5");
		peerSays(output, "received DTMF 5", 10);

		screen.findViewById(R.id.iv_btn_end_call).performClick();
		// Pattern.quote keeps any regex characters in the call id literal.
		peerSays(output, "PEER history " + Pattern.quote(call.getCallId()) + " incoming true", 30);
		assertTrue(output.toString(), peer.waitFor(30, TimeUnit.SECONDS));
		assertEquals(output.toString(), 0, peer.exitValue());
		assertTrue(waitFor(() -> call.getState() == IM800CallSession.State.Destroyed, 10000));
		Call logged = M800CallSessionManager.getInstance().getDatabase().getCallDataAccess().findLatest();
		assertEquals(call.getCallId(), logged.getSessionId());
		assertFalse(logged.getIsIncoming());
	}

	/** Idles this app until the peer's output matches (failing at once if the peer has ended without it). */
	private void peerSays(StringBuffer output, String regex, int seconds) throws InterruptedException {
		Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
		waitFor(() -> pattern.matcher(output).find() || !peer.isAlive(), seconds * 1000L);
		// waitFor's result is ignored, so the match is checked again here with the whole peer
		// output as the failure message.
		assertTrue(output.toString(), pattern.matcher(output).find());
	}
}
