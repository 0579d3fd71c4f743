/*
 * Checks that a group conference started by a friend rings the app, can be answered, and runs. The
 * test plays the friend by hand: it writes an XMPP stream over one raw socket and SBC lines over
 * another, and then watches the platform server's state. The ring reaches MainActivity as a
 * started intent, and MainActivity then starts ConferenceIncomingActivity. Answering there starts
 * ConferenceOngoingActivity, and the test checks that the session talks and that the call timer
 * counts up. Last, it lowers the user to a plain member and expects setMediaChannels to fail with
 * the no-admin error code. The platform server is started before each test and stopped after it.
 */
package com.elvavo.elvavo.ui.conference;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.call.CallTestSupport;
import com.m800.sdk.M800SDK;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.conference.M800ConferenceError;
import com.m800.sdk.conference.M800ConferenceMediaChannel;
import com.m800.sdk.conference.callback.SetMediaChannelsCallback;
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

import platform.PlatformServer;
import platform.State;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.elvavo.elvavo.ui.call.CallTestSupport.waitFor;
import static com.elvavo.elvavo.ui.conference.ConferenceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another member of a group starts the group's conference (it joins over XMPP and dials the
 * conference SBC): the app is rung with the invitation, shows the incoming conference screen, and
 * answering joins the conference on the SBC the invitation names.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceInvitationTest {
	/**
	 * The Robolectric application, used to build intents, read the started-activity queue and get
	 * the conference manager.
	 */
	private Application app;

	@Before
	public void signUp() throws Exception {
		// The server is started before the sign-up below, so that the sign-up has a platform to
		// reach.
		PlatformServer.start();
		app = RuntimeEnvironment.getApplication();
		CallTestSupport.signUp(app, "91234569");
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void invitationIsAnsweredIntoTheConference() throws Exception {
		State state = PlatformServer.state();
		State.User friend = state.createUser("PHONE_NUMBER", "85292222224", "HK");
		// The returned room id is used in several places: as the conference session id, as the
		// sessionId of the XMPP join, and as X-Conf-Id in the SBC INVITE.
		String roomId = createGroup(friend);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();

		// Try-with-resources closes both sockets when the test ends, which ends the friend's XMPP
		// session and SBC line.
		try (Socket xmpp = new Socket("127.0.0.1", state.config.xmppPort);
				Socket sbc = new Socket("127.0.0.1", state.config.conferenceSbcPort)) {
			// the friend's app: signed in over XMPP, it joins the group's conference ...
			State.Device device = new State.Device();
			// The device id "peer" matches the /peer resource in the stream's from attribute
			// below.
			device.deviceId = "peer";
			friend.devices.put(device.deviceId, device);
			OutputStream out = xmpp.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(xmpp.getInputStream(), StandardCharsets.UTF_8));
			out.write(("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
					+ " xmlns:sso='urn:elvavo:sso' version='1.0.SSO' to='" + state.config.carrier + "' from='" + state.bareJid(friend)
					+ "/peer' sso:token='" + friend.ssoToken + "'>"
					+ "<iq id='join1' type='get' to='conf." + state.config.carrier + "'><elvavo-request xmlns='urn:elvavo:conference'>"
					+ "<![CDATA[{\"@type\":\"JoinConference\",\"sessionId\":\"" + roomId + "\"}]]></elvavo-request></iq>")
					.getBytes(StandardCharsets.UTF_8));
			out.flush();
			// Polls the server's record of who is in the room until the friend's bare JID shows
			// up.
			assertTrue("the friend joined", waitFor(() -> PlatformServer.xmpp().inConference(roomId, state.bareJid(friend)), 10000));
			// ... and its engine dials the conference SBC
			OutputStream line = sbc.getOutputStream();
			line.write(("REGISTER\t" + friend.username + "\t" + friend.carrier + "\t" + friend.password + "\n"
					+ "INVITE\tpeer-conf-1\t" + roomId + "\t" + friend.carrier + "\taudio\tX-Conf-Id=" + roomId + ";X-Conf-Region=127.0.0.1\n")
					.getBytes(StandardCharsets.UTF_8));
			line.flush();

			// nextStarted drains started intents until it finds one for MainActivity; any intents
			// before it are consumed.
			Intent incoming = nextStarted(app, MainActivity.class.getName());
			assertNotNull("the invitation rings the app", incoming);
			// the main screen is on top and single-top: the call screen request comes to it as a new intent
			main.newIntent(incoming);
			// Robolectric does not launch activities from startActivity, so each screen is built
			// by hand from its captured intent.
			Intent screenIntent = nextStarted(app, ConferenceIncomingActivity.class.getName());
			assertNotNull("the incoming conference screen", screenIntent);
			ConferenceIncomingActivity screen = Robolectric.buildActivity(ConferenceIncomingActivity.class, screenIntent).setup().get();
			// The session for the invitation must exist by room id once the incoming screen is up.
			IM800ConferenceSession session = M800ConferenceManager.getInstance(app).getSession(roomId);
			assertNotNull("the invitation's session", session);

			// Answering is expected to start ConferenceOngoingActivity, whose intent is taken from
			// the queue and built.
			screen.findViewById(R.id.rl_btn_answercall).performClick();
			ConferenceOngoingActivity ongoing = Robolectric.buildActivity(ConferenceOngoingActivity.class,
					nextStarted(app, ConferenceOngoingActivity.class.getName())).setup().get();
			// Connecting to the SBC can be slow, so this wait allows 15000 rather than 10000.
			assertTrue("talking", waitFor(() -> session.getState() == IM800CallSession.State.Talking, 15000));
			// The user's own JID must now be among the conference members on the platform.
			assertTrue("in the conference on the platform", PlatformServer.xmpp().inConference(roomId, state.bareJid(state.userByPhone("+85291234569"))));

			// the ongoing screen's time counts up while the conference runs (its clock is the wall clock)
			Thread.sleep(2000);
			// The real sleep moves the wall clock by 2 seconds, and idling the looper lets the
			// timer's posted updates run. For example, 2 seconds elapsed gives "00:02"; the regex
			// accepts 2 to 9 seconds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			String time = ((TextView) ongoing.findViewById(R.id.tv_status_text)).getText().toString();
			assertTrue("the time counts up: " + time, time.matches("00:0[2-9]"));

			// a plain member of the group may not change the group's channels
			ManagedObjectContext context = new ManagedObjectContext();
			com.elvavo.database.ManagedObjectFactory.ChatParticipant.findChatParticipant(M800SDK.getInstance().getUserJID(), roomId, false, context)
					.setRole(com.elvavo.chat.room.ElvavoChatMemberRole.Member);
			context.save();
			// Filled from the callback. Null means no answer yet, 0 marks success, and any other
			// value is the error code.
			AtomicReference<Integer> channelsSet = new AtomicReference<>();
			M800ConferenceManager.getInstance(app).setMediaChannels(roomId, new SetMediaChannelsCallback() {
				@Override
				public void onSuccess(String conferenceId, List<M800ConferenceMediaChannel> medias) {
					channelsSet.set(0);
				}

				@Override
				public void onError(String conferenceId, List<M800ConferenceMediaChannel> medias, M800ConferenceError error) {
					channelsSet.set(error.getErrorCode());
				}
			});
			assertTrue(waitFor(() -> channelsSet.get() != null, 10000));
			// The error code the platform gives for a member without the admin right.
			assertEquals("no admin right to change channel", 3002, channelsSet.get().intValue());
		}
	}
}
