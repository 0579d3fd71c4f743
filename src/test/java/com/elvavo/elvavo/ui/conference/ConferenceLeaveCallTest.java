package com.elvavo.elvavo.ui.conference;

import android.app.Application;
import android.content.Intent;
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

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import static com.elvavo.elvavo.ui.call.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		main.get().requestOffnetPermission(roomId);
		main.newIntent(nextStarted(MainActivity.class.getName()));
		Intent ongoing = nextStarted(ConferenceOngoingActivity.class.getName());
		assertNotNull("the ongoing conference screen", ongoing);
		ConferenceOngoingActivity screen = Robolectric.buildActivity(ConferenceOngoingActivity.class, ongoing).setup().get();

		IM800ConferenceSession session = M800ConferenceManager.getInstance(app).getSession(roomId);
		assertNotNull("the group's conference session", session);
		assertTrue("talking", waitFor(() -> session.getState() == IM800CallSession.State.Talking, 15000));
		TextView joined = screen.findViewById(R.id.tv_group_count);
		Socket friendApp = answer(friend, roomId);
		assertTrue("the friend answered", waitFor(() -> "2 of 2 joined".contentEquals(joined.getText()), 10000));
		assertTrue("admin controls", waitFor(() -> screen.findViewById(R.id.iv_add).hasOnClickListeners(), 10000));

		screen.findViewById(R.id.iv_answering_end_call).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ConferenceHangUpDialog);
		ViewGroup choices = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		assertTrue(clickText(choices, app.getString(R.string.conference_leave_call)));
		String me = state.bareJid(state.userByPhone("+85291234568"));
		assertTrue("the owner's call ends", waitFor(() -> session.getState() == IM800CallSession.State.Terminated
				|| session.getState() == IM800CallSession.State.Destroyed, 10000));
		assertTrue("the owner left on the platform", waitFor(() -> !PlatformServer.xmpp().inConference(roomId, me), 10000));
		assertTrue("the friend is still in the conference", PlatformServer.xmpp().inConference(roomId, state.bareJid(friend)));
		friendApp.close();
	}

	/** Another member's app answers the conference: its engine dials the conference SBC (its call id the user name). */
	private static Socket answer(State.User user, String roomId) throws Exception {
		Socket sbc = new Socket("127.0.0.1", PlatformServer.state().config.conferenceSbcPort);
		sbc.getOutputStream().write(("REGISTER\t" + user.username + "\t" + user.carrier + "\t" + user.password + "\n"
				+ "INVITE\t" + user.username + "\t" + roomId + "\t" + user.carrier + "\taudio\tX-Conf-Id=" + roomId + "\n")
				.getBytes(StandardCharsets.UTF_8));
		return sbc;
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
