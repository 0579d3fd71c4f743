package com.elvavo.elvavo.ui.conference;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoMUC;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.call.CallTestSupport;
import com.elvavo.type.ElvavoError;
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

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import static com.elvavo.elvavo.ui.call.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A conference started from a group (the chat room's call button asks the main screen for the
 * microphone, then the ongoing conference screen opens): the app joins the group's conference over XMPP (MIMS), dials the
 * conference SBC the join names through the call engine, and the screen shows the call running,
 * held and resumed, until the owner hangs up.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCallTest {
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
	public void conferenceStartedFromAGroupReachesTalkingIsHeldAndResumedAndEndsOnHangUp() throws Exception {
		State state = PlatformServer.state();
		State.User friend = state.createUser("PHONE_NUMBER", "85292222223", "HK");
		AtomicReference<String> created = new AtomicReference<>();
		ElvavoMUC.createChatRoom(Collections.singleton(new ElvavoChatMember(state.bareJid(friend))), new HashMap<>(), "Climbers",
				new ElvavoChatRoom.Callback() {
					@Override
					public void complete() {
						created.set("complete");
					}

					@Override
					public void error(ElvavoError error, String message) {
						created.set("error " + error);
					}
				});
		assertTrue(waitFor(() -> created.get() != null, 10000));
		assertEquals("complete", created.get());
		String roomId = state.groups.keySet().iterator().next();
		assertTrue(waitFor(() -> ElvavoChatRoomFactory.findChatRoom(roomId, new ManagedObjectContext(), null) != null, 10000));

		// the group chat room's call button (ChatRoomPresenterImpl.showMembers) asks the main screen for the microphone
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		main.get().requestOffnetPermission(roomId);

		Intent next = nextStarted(MainActivity.class.getName());
		assertNotNull("the conference screen is asked for", next);
		// the main screen is on top and single-top: the request comes to it as a new intent
		main.newIntent(next);
		Intent ongoing = nextStarted(ConferenceOngoingActivity.class.getName());
		assertNotNull("the ongoing conference screen", ongoing);
		ConferenceOngoingActivity screen = Robolectric.buildActivity(ConferenceOngoingActivity.class, ongoing).setup().get();

		IM800ConferenceSession session = M800ConferenceManager.getInstance(app).createSession(roomId);
		assertNotNull("the group's conference session", session);
		assertTrue("talking", waitFor(() -> session.getState() == IM800CallSession.State.Talking, 15000));
		TextView status = screen.findViewById(R.id.tv_status_text);
		assertTrue("the screen counts the call's time", waitFor(() -> status.getText().toString().matches("\\d\\d:\\d\\d"), 5000));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_mute).getVisibility());
		assertFalse(screen.isFinishing());
		String me = state.bareJid(state.userByPhone("+85291234568"));
		assertTrue("joined on the platform", PlatformServer.xmpp().inConference(roomId, me));

		// the screen's hold button (its id btn_speaker) holds the call, its resume button (btn_mute) takes it up again
		assertNotNull("the hold button reads Hold", MainTestSupport.shownText(screen.findViewById(R.id.btn_speaker), "Hold"));
		assertNotNull("the resume button reads Resume", MainTestSupport.shownText(screen.findViewById(R.id.btn_mute), "Resume"));
		screen.findViewById(R.id.btn_speaker).performClick();
		assertTrue("held", waitFor(() -> session.getState() == IM800CallSession.State.Held, 10000));
		screen.findViewById(R.id.btn_mute).performClick();
		assertTrue("resumed", waitFor(() -> session.getState() == IM800CallSession.State.Talking, 10000));

		// the participant list shows a row each: the add row, the owner and the friend
		screen.findViewById(R.id.iv_edit).performClick();
		ParticipantsActivity participants = Robolectric.buildActivity(ParticipantsActivity.class, nextStarted(ParticipantsActivity.class.getName())).setup().get();
		RecyclerView list = participants.findViewById(R.id.rv_participant);
		assertTrue("every participant's row shows", waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3, 10000));

		// the group's owner is its admin (the screen enables the admin controls) and hangs up
		// through the choice the end button offers admins
		assertTrue("admin controls", waitFor(() -> screen.findViewById(R.id.iv_add).hasOnClickListeners(), 10000));
		screen.findViewById(R.id.iv_answering_end_call).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ConferenceHangUpDialog);
		ViewGroup choices = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		assertTrue(clickText(choices, app.getString(R.string.conference_end_call)));
		assertTrue("the call ends", waitFor(() -> session.getState() == IM800CallSession.State.Terminated
				|| session.getState() == IM800CallSession.State.Destroyed, 10000));
		assertTrue("left on the platform", waitFor(() -> !PlatformServer.xmpp().inConference(roomId, me), 10000));
		assertTrue(waitFor(screen::isFinishing, 10000));
	}

	private static boolean clickText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private Intent nextStarted(String className) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i;
			while ((i = shadowOf(app).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && className.equals(i.getComponent().getClassName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		}, 10000);
		return found[0];
	}
}
