package com.elvavo.elvavo.ui.conference;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.fragment.chatContacts.InviteMemberFragment;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.call.CallTestSupport;
import com.m800.sdk.M800SDK;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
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

import static com.elvavo.elvavo.ui.call.CallTestSupport.waitFor;
import static com.elvavo.elvavo.ui.conference.ConferenceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A conference started from a group (the chat room's call button asks the main screen for the
 * microphone, then the ongoing conference screen opens): the app joins the group's conference over XMPP (MIMS), dials the
 * conference SBC the join names through the call engine, and the screen shows the call running,
 * held and resumed, until the owner hangs up. It and the participant list count who is in it as a
 * friend answers, a third added by the add button answers and hangs up again, and as the owner makes
 * the friend an admin from the participant list.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCallTest {
	private Application app;
	private State.User third;

	@Before
	public void signUp() throws Exception {
		PlatformServer.start();
		app = RuntimeEnvironment.getApplication();
		third = PlatformServer.state().createUser("PHONE_NUMBER", "85290000005", "HK");
		third.profile.put("com.elvavo.user.profile.name", "Third Friend");
		CallTestSupport.signUp(app, "91234568", third);
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void conferenceStartedFromAGroupReachesTalkingIsHeldAndResumedAndEndsOnHangUp() throws Exception {
		State state = PlatformServer.state();
		State.User friend = state.createUser("PHONE_NUMBER", "85292222223", "HK");
		String roomId = createGroup(friend);

		// the group chat room's call button (ChatRoomPresenterImpl.showMembers) asks the main screen for the microphone
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		main.get().requestOffnetPermission(roomId);

		Intent next = nextStarted(app, MainActivity.class.getName());
		assertNotNull("the conference screen is asked for", next);
		// the main screen is on top and single-top: the request comes to it as a new intent
		main.newIntent(next);
		Intent ongoing = nextStarted(app, ConferenceOngoingActivity.class.getName());
		assertNotNull("the ongoing conference screen", ongoing);
		ConferenceOngoingActivity screen = Robolectric.buildActivity(ConferenceOngoingActivity.class, ongoing).setup().get();

		IM800ConferenceSession session = M800ConferenceManager.getInstance(app).getSession(roomId);
		assertNotNull("the group's conference session", session);
		assertTrue("talking", waitFor(() -> session.getState() == IM800CallSession.State.Talking, 15000));
		TextView status = screen.findViewById(R.id.tv_status_text);
		assertTrue("the screen counts the call's time", waitFor(() -> status.getText().toString().matches("\\d\\d:\\d\\d"), 5000));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_mute).getVisibility());
		assertFalse(screen.isFinishing());
		String me = state.bareJid(state.userByPhone("+85291234568"));
		assertTrue("joined on the platform", PlatformServer.xmpp().inConference(roomId, me));
		TextView joined = screen.findViewById(R.id.tv_group_count);
		assertTrue("the screen counts me", waitFor(() -> "1 of 2 joined".contentEquals(joined.getText()), 10000));
		Socket friendApp = answer(friend, roomId);
		assertTrue("and the friend who answers", waitFor(() -> "2 of 2 joined".contentEquals(joined.getText()), 10000));

		// the owner is the group's admin: the add button picks a friend for the group, who answers and hangs up again
		assertTrue("admin controls", waitFor(() -> screen.findViewById(R.id.iv_add).hasOnClickListeners(), 10000));
		screen.findViewById(R.id.iv_add).performClick();
		main.newIntent(nextStarted(app, MainActivity.class.getName()));
		assertTrue(waitFor(() -> main.get().getContentFragment() instanceof InviteMemberFragment && main.get().getContentFragment().getView() != null, 10000));
		ListView contacts = main.get().getContentFragment().getView().findViewById(R.id.contacts_listview);
		View[] row = new View[1];
		assertTrue("the friend's row", waitFor(() -> (row[0] = MainTestSupport.shownRow(contacts, "Third Friend")) != null, 10000));
		contacts.performItemClick(row[0], contacts.getPositionForView(row[0]), 0);
		main.get().getContentFragment().getView().findViewById(R.id.start_button).performClick();
		assertTrue("in the group", waitFor(() -> "2 of 3 joined".contentEquals(joined.getText()), 10000));
		Socket thirdApp = answer(third, roomId);
		assertTrue("the third answered", waitFor(() -> "3 of 3 joined".contentEquals(joined.getText()), 10000));
		thirdApp.getOutputStream().write(("BYE\t" + third.username + "\tbye\n").getBytes(StandardCharsets.UTF_8));
		assertTrue("the third hung up", waitFor(() -> "2 of 3 joined".contentEquals(joined.getText()), 10000));

		// the screen's hold button (its id btn_speaker) holds the call, its resume button (btn_mute) takes it up again
		assertNotNull("the hold button reads Hold", MainTestSupport.shownText(screen.findViewById(R.id.btn_speaker), "Hold"));
		assertNotNull("the resume button reads Resume", MainTestSupport.shownText(screen.findViewById(R.id.btn_mute), "Resume"));
		screen.findViewById(R.id.btn_speaker).performClick();
		assertTrue("held", waitFor(() -> session.getState() == IM800CallSession.State.Held, 10000));
		screen.findViewById(R.id.btn_mute).performClick();
		assertTrue("resumed", waitFor(() -> session.getState() == IM800CallSession.State.Talking, 10000));

		// the participant list has a row each: the add row, the owner and the friends, the one who left last
		screen.findViewById(R.id.iv_edit).performClick();
		ParticipantsActivity participants = Robolectric.buildActivity(ParticipantsActivity.class, nextStarted(app, ParticipantsActivity.class.getName())).setup().get();
		RecyclerView list = participants.findViewById(R.id.rv_participant);
		assertTrue("every participant's row", waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && list.getChildCount() > 0, 10000));
		TextView count = participants.findViewById(R.id.tv_participants_number);
		assertTrue("two connected", waitFor(() -> "2/3 participants".contentEquals(count.getText()), 10000));
		list.scrollToPosition(3);
		assertTrue("the third last", waitFor(() -> MainTestSupport.shownRow(list, "Third Friend") == list.getChildAt(list.getChildCount() - 1), 10000));

		// the owner makes the friend (a member whose name the app doesn't hold, after the add row and
		// the owner's) an admin from the friend's row, and both screens go on counting the friend
		list.scrollToPosition(0);
		assertTrue("the owner's row", waitFor(() -> MainTestSupport.shownRow(list, app.getString(R.string.YOU)) == list.getChildAt(1), 10000));
		list.getChildAt(2).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ConferenceParticipantOptionDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_admin_right).performClick();
		String friendJid = state.bareJid(friend);
		assertTrue("an admin on the platform", waitFor(() -> "1".equals(state.groups.get(roomId).members.get(friendJid).role), 10000));
		assertTrue("an admin in the app", waitFor(() -> M800SDK.getInstance().getMultiUserChatRoomManager()
				.getParticipant(friendJid, roomId).getRole() == IM800MultiUserChatRoomParticipant.Role.Admin, 10000));
		assertFalse("the friend still counts", waitFor(() -> !"2/3 participants".contentEquals(count.getText())
				|| !"2 of 3 joined".contentEquals(joined.getText()), 3000));

		// the owner hangs up through the choice the end button offers admins
		screen.findViewById(R.id.iv_answering_end_call).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ConferenceHangUpDialog);
		ViewGroup choices = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		assertTrue(clickText(choices, app.getString(R.string.conference_end_call)));
		assertTrue("the call ends", waitFor(() -> session.getState() == IM800CallSession.State.Terminated
				|| session.getState() == IM800CallSession.State.Destroyed, 10000));
		assertTrue("left on the platform", waitFor(() -> !PlatformServer.xmpp().inConference(roomId, me), 10000));
		assertTrue(waitFor(screen::isFinishing, 10000));
		friendApp.close();
		thirdApp.close();
	}
}
