/*
 * Checks that the admin who owns a group conference can leave it without ending it for the others.
 * The user starts the conference by asking MainActivity for off-net permission, which comes back
 * to MainActivity as a new intent and opens ConferenceOngoingActivity.
 * ConferenceTestSupport.answer then brings in the friend over the SBC. Once the screen shows both
 * joined and the admin controls are wired, the end button's ConferenceHangUpDialog is used to pick
 * "Leave call". The test then checks that the user's session ends, that the platform drops only
 * the user, and that the friend stays in the conference.
 */
package com.elvavo.elvavo.ui.conference;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.call.CallTestSupport;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.conference.IM800ConferenceSession;
import com.m800.sdk.conference.M800ConferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;
import platform.State;

import java.net.Socket;

import static com.elvavo.elvavo.ui.call.CallTestSupport.waitFor;
import static com.elvavo.elvavo.ui.conference.ConferenceTestSupport.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The owner of a group's conference, its admin, picks "Leave call" from the choice the end button
 * offers: the owner's own call ends and the owner leaves, while the friend who answered stays in
 * the conference.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceLeaveCallTest {
	private Application app;

	@Before
	public void signUp() throws Exception {
		PlatformServer.start();
		app = RuntimeEnvironment.getApplication();
		CallTestSupport.signUp(app, "91234568");
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void adminLeavingTheConferenceLeavesItRunningForTheOthers() throws Exception {
		State state = PlatformServer.state();
		State.User friend = state.createUser("PHONE_NUMBER", "85292222223", "HK");
		String roomId = createGroup(friend);

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		// Starts an intent back to MainActivity, which the test delivers as a new intent because
		// Robolectric launches nothing on its own.
		main.get().requestOffnetPermission(roomId);
		main.newIntent(nextStarted(app, MainActivity.class.getName()));
		Intent ongoing = nextStarted(app, ConferenceOngoingActivity.class.getName());
		assertNotNull("the ongoing conference screen", ongoing);
		ConferenceOngoingActivity screen = Robolectric.buildActivity(ConferenceOngoingActivity.class, ongoing).setup().get();

		IM800ConferenceSession session = M800ConferenceManager.getInstance(app).getSession(roomId);
		assertNotNull("the group's conference session", session);
		// The user's own leg must be talking before the friend is brought in.
		assertTrue("talking", waitFor(() -> session.getState() == IM800CallSession.State.Talking, 15000));
		TextView joined = screen.findViewById(R.id.tv_group_count);
		Socket friendApp = answer(friend, roomId);
		// The count text reaches "2 of 2 joined" once the friend's leg counts as joined.
		assertTrue("the friend answered", waitFor(() -> "2 of 2 joined".contentEquals(joined.getText()), 10000));
		// A click listener on the add control is taken as the sign that the admin controls are in
		// place, so that the end button offers the admin's choice.
		assertTrue("admin controls", waitFor(() -> screen.findViewById(R.id.iv_add).hasOnClickListeners(), 10000));

		screen.findViewById(R.id.iv_answering_end_call).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ConferenceHangUpDialog);
		// The dialog's content root is searched for the choice by its label.
		ViewGroup choices = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		// clickText returns true only when a view with exactly that text takes the click.
		assertTrue(clickText(choices, app.getString(R.string.conference_leave_call)));
		String me = state.bareJid(state.userByPhone("+85291234568"));
		// The session may end as either Terminated or Destroyed, so both are accepted.
		assertTrue("the owner's call ends", waitFor(() -> session.getState() == IM800CallSession.State.Terminated
				|| session.getState() == IM800CallSession.State.Destroyed, 10000));
		assertTrue("the owner left on the platform", waitFor(() -> !PlatformServer.xmpp().inConference(roomId, me), 10000));
		// Checked right after the user has left, so the user's leaving is shown not to end the
		// conference for the friend.
		assertTrue("the friend is still in the conference", PlatformServer.xmpp().inConference(roomId, state.bareJid(friend)));
		friendApp.close();
	}
}
