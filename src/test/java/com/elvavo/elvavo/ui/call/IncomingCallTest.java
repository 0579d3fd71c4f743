package com.elvavo.elvavo.ui.call;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;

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
 * An incoming on-net call through the app's call classes (CallHelper, the call screen,
 * M800CallSessionManager, CallManagerImpl, CallEngineImpl, the engine behind MSMEJNI) against the
 * platform's SBC. The other party is an engine of a second user speaking the SBC's line protocol:
 * the engine stand-in keeps its state per process, so a second app in this JVM cannot have one.
 * The SDK keeps the signed-up account and the calls in process-wide singletons, so each call job
 * is a class of one test.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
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
	public void incomingCallRingsTheCallScreenIsAnsweredAndEndsIntoTheHistory() throws Exception {
		State state = PlatformServer.state();
		State.User me = state.userByPhone("+85291234567");
		try (CallTestSupport.SbcPeer peer = new CallTestSupport.SbcPeer(state.createUser("PHONE_NUMBER", "85293333333", "HK"))) {
			String callId = "in-" + System.nanoTime();
			// another app holds the audio focus: the ring gives up at once, and its vibration with it
			AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
			shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
			peer.send("INVITE", callId, me.username, me.carrier, "audio", "");
			Intent[] started = new Intent[1];
			assertTrue("the call screen rings", waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
			Activity screen = Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]).setup().get();
			assertTrue(screen instanceof CallScreenActivity);
			assertNotNull("the app's engine rings back", peer.expect("RING"));
			assertFalse("the phone does not go on vibrating", shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
			shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

			// answered from the call notification (TwoAppProcessesCallTest answers on the call screen)
			CallTestSupport.tapCallNotificationAction(app, app.getString(R.string.answer));
			assertNotNull("the answer reaches the caller", peer.expect("ANSWER"));
			IM800CallSession call = M800CallSessionManager.getInstance().getCallSession(callId);
			assertTrue("talking", waitFor(() -> call.getState() == IM800CallSession.State.Talking, 10000));

			peer.send("BYE", callId, "Normal");
			assertTrue(waitFor(() -> call.getState() == IM800CallSession.State.Terminated
					|| call.getState() == IM800CallSession.State.Destroyed, 10000));
			// the session turns Terminated just before it writes the call to the history
			assertTrue(waitFor(() -> M800CallSessionManager.getInstance().getDatabase().getCallDataAccess().findLatest() != null, 10000));
			Call logged = M800CallSessionManager.getInstance().getDatabase().getCallDataAccess().findLatest();
			assertTrue(logged.getIsIncoming());
			assertEquals(callId, logged.getSessionId());
		}
	}
}
