/*
 * Drives one outgoing on-net call through its whole life against a scripted SbcPeer playing the
 * callee's engine: each action on the call screen is checked by the line the peer expects, and
 * each line the peer sends by the state the SDK session or the screen reaches. All steps share one
 * session and one screen, so their order matters: video and hold need Talking, the log is read
 * after hang-up, and the second call waits for the first to reach Destroyed. signUp creates the
 * callee and a second friend on the platform before signing up and passes both to sign-up.
 */
package com.elvavo.elvavo.ui.call;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.im.ui.TabHostTestShadow;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.calllog.CallLogFragment;
import com.elvavo.elvavo.ui.calllog.UpdateCallLogService;
import com.elvavo.elvavo.ui.contacts.ContactSelectionActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import platform.PlatformServer;
import platform.State;

import static com.elvavo.elvavo.ui.call.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An outgoing on-net call through the app's call classes (CallHelper, the call screen,
 * M800CallSessionManager, CallManagerImpl, CallEngineImpl, the engine behind MSMEJNI) against the
 * platform's SBC. The other party is an engine of a second user speaking the SBC's line protocol:
 * the engine stand-in keeps its state per process, so a second app in this JVM cannot have one.
 * The SDK keeps the signed-up account and the calls in process-wide singletons, so each call job
 * is a class of one test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabHostTestShadow.class, TabHostTestShadow.TabSpecShadow.class})
public class OnnetCallTest {
	private Application app;
	// Reused as the SbcPeer's user, so the profile name set in signUp is the text the screens must
	// show.
	private State.User callee;

	@Before
	public void signUp() throws Exception {
		PlatformServer.start();
		app = RuntimeEnvironment.getApplication();
		callee = PlatformServer.state().createUser("PHONE_NUMBER", "85292222222", "HK");
		// This name is what the call screen, chat title, notification and call log are all checked
		// against.
		callee.profile.put("com.elvavo.user.profile.name", "Callee Friend");
		// A friend outside the call, so the add-call picker has more than one row to show.
		State.User friend = PlatformServer.state().createUser("PHONE_NUMBER", "85292222224", "HK");
		friend.profile.put("com.elvavo.user.profile.name", "Second Friend");
		CallTestSupport.signUp(app, "91234567", "Caller Tester", callee, friend);
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void outgoingCallIsAnsweredHeldDialledAndHungUpIntoTheHistoryAndTheNextCallGoesOut() throws Exception {
		State state = PlatformServer.state();
		try (CallTestSupport.SbcPeer peer = new CallTestSupport.SbcPeer(callee)) {
			// Under Robolectric this only records an intent; the next two lines take it and run
			// the activity's lifecycle.
			CallHelper.startOutgoingCallScreen(app, IM800CallControl.CallType.Onnet, false, state.bareJid(peer.user));
			Intent intent = shadowOf(app).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			assertTrue(screen instanceof CallScreenActivity);

			// expect returns the peer's received line split into fields; field 1 is the call id
			// the app chose, reused by every later message.
			String[] invite = peer.expect("INVITE");
			assertNotNull("the callee's engine is rung", invite);
			String callId = invite[1];
			peer.send("RING", callId);
			peer.send("ANSWER", callId);
			IM800CallSession call = M800CallSessionManager.getInstance().getCallSession(callId);
			assertTrue("talking", waitFor(() -> call.getState() == IM800CallSession.State.Talking, 10000));
			TextView name = screen.findViewById(R.id.tv_name);
			assertTrue("the callee's name shows", waitFor(() -> "Callee Friend".contentEquals(name.getText()), 10000));

			View mute = screen.findViewById(R.id.btn_mute);
			View speaker = screen.findViewById(R.id.btn_speaker);
			mute.performClick();
			assertTrue("mute lights the mute button", mute.isActivated() && !speaker.isActivated());
			// Speaker on, then mute off again, which must leave only the speaker button lit.
			speaker.performClick();
			mute.performClick();
			assertTrue("speaker lights the speaker button", speaker.isActivated() && !mute.isActivated());

			View camera = screen.findViewById(R.id.btn_toggle_camera);
			View video = screen.findViewById(R.id.btn_turn_video_on_off);
			assertTrue("the video button shows on an on-net call", video.isShown());
			video.performClick();
			assertNotNull("video is offered to the other side", peer.expect("OFFER"));
			peer.send("ACCEPT", callId, "video");
			assertTrue("the video controls show", waitFor(() -> camera.isShown(), 10000));
			// Field 2 of a CAMERA line is the value checked: 1 when the camera starts or comes
			// back on, 2 after it is turned off.
			assertEquals("my front camera starts", "1", peer.expect("CAMERA")[2]);
			// the other side's camera is on, so turning mine off keeps its video coming
			peer.send("CAMERA", callId, "1");
			// Polling isCameraSelected keeps the toggle below from racing the peer's CAMERA line.
			assertTrue(waitFor(() -> call.getVideoController().isCameraSelected(), 10000));
			camera.performClick();
			assertEquals("my camera is turned off", "2", peer.expect("CAMERA")[2]);
			assertTrue(!camera.isActivated() && camera.isShown() && call.getMedia().contains(IM800CallSession.Media.VIDEO));
			camera.performClick();
			assertEquals("and on again", "1", peer.expect("CAMERA")[2]);
			assertTrue(camera.isActivated());
			video.performClick();
			assertNotNull("video is turned off", peer.expect("REMOVE"));
			// After REMOVE the camera button is gone and VIDEO has left the session's media.
			assertTrue(waitFor(() -> camera.getVisibility() == View.GONE && !call.getMedia().contains(IM800CallSession.Media.VIDEO), 10000));

			// The same btn_hold toggles: the first click sends HOLD and the session goes Held, the
			// second sends UNHOLD and it returns to Talking.
			screen.findViewById(R.id.btn_hold).performClick();
			assertNotNull("hold reaches the other side", peer.expect("HOLD"));
			assertTrue(waitFor(() -> call.getState() == IM800CallSession.State.Held, 10000));
			screen.findViewById(R.id.btn_hold).performClick();
			assertNotNull("unhold reaches the other side", peer.expect("UNHOLD"));
			assertTrue(waitFor(() -> call.getState() == IM800CallSession.State.Talking, 10000));

			// DTMF goes through the session API, not a screen button; the peer gets the digit in
			// field 2.
			call.sendDtmf("5");
			assertEquals("5", peer.expect("DTMF")[2]);

			screen.findViewById(R.id.btn_switch_to_chat).performClick();
			Intent chat = MainTestSupport.waitForMainStarted();
			assertEquals(MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal(), chat.getIntExtra("com.elvavo.elvavo.open_slide_menu", -1));
			// The chat room extra begins with the callee's bare JID, so startsWith accepts
			// whatever follows it.
			assertTrue("the chat with the callee opens", chat.getStringExtra("com.elvavo.elvavo.open_chatroom").startsWith(state.bareJid(callee)));
			TextView room = MainTestSupport.startMain(chat).getSupportActionBar().getCustomView().findViewById(R.id.title_text);
			assertTrue("under the callee's name", waitFor(() -> "Callee Friend".contentEquals(room.getText()), 10000));

			// adding a call picks from the friends not in the call, a row each
			screen.findViewById(R.id.iv_add_call).performClick();
			Activity picker = Robolectric.buildActivity(ContactSelectionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
			RecyclerView friends = picker.findViewById(R.id.rv_contacts_list);
			// Waiting until the child count equals the item count shows every row was laid out,
			// not just counted.
			assertTrue("every row shows", waitFor(() -> friends.getAdapter().getItemCount() > 1 && friends.getChildCount() == friends.getAdapter().getItemCount(), 10000));
			// or a phone number typed on the picker's keypad, dialled as a call to the phone network
			picker.findViewById(R.id.fab).performClick();
			// The fab opened the keypad for a result; Robolectric delivers no results between
			// activities, so the chain is replayed by hand below.
			ShadowActivity.IntentForResult dial = shadowOf(picker).getNextStartedActivityForResult();
			KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class, dial.intent).setup().get();
			for (int key : new int[] {R.id.keypad9, R.id.keypad2, R.id.keypad2, R.id.keypad2, R.id.keypad7, R.id.keypad7, R.id.keypad7, R.id.keypad7}) {
				keypad.findViewById(key).performClick();
			}
			keypad.findViewById(R.id.iv_keypad_call).performClick();
			assertTrue("the keypad returns the number", waitFor(keypad::isFinishing, 10000));
			// The keypad's result goes to the picker, and then the picker's result to the call
			// screen, in that order.
			shadowOf(picker).receiveResult(dial.intent, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
			assertTrue(picker.isFinishing());
			shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			assertEquals("the call goes on", IM800CallSession.State.Talking, call.getState());

			screen.findViewById(R.id.iv_btn_end_call).performClick();
			assertNotNull("the hang-up reaches the other side", peer.expect("BYE"));
			// Either Terminated or Destroyed is accepted, since the poll may first see the session
			// after it has moved past Terminated.
			assertTrue(waitFor(() -> call.getState() == IM800CallSession.State.Terminated
					|| call.getState() == IM800CallSession.State.Destroyed, 10000));
			Call[] logged = new Call[1];
			// The lookup is stored in a one-slot array inside the poll so the record that ended
			// the wait is the one checked.
			assertTrue("the call is in the history", waitFor(() -> (logged[0] = M800CallSessionManager.getInstance().getDatabase().getCallDataAccess().findLatest()) != null, 10000));
			assertFalse(logged[0].getIsIncoming());

			// a destroyed call leaves the engine free: the next call in this process is placed too
			assertTrue(waitFor(() -> call.getState() == IM800CallSession.State.Destroyed, 10000));
			// The same peer answers again, so the second INVITE must carry a new call id.
			CallHelper.startOutgoingCallScreen(app, IM800CallControl.CallType.Onnet, false, state.bareJid(peer.user));
			Intent second = shadowOf(app).getNextStartedActivity();
			Activity secondScreen = Robolectric.buildActivity(Class.forName(second.getComponent().getClassName()).asSubclass(Activity.class), second).setup().get();
			String[] again = peer.expect("INVITE");
			assertNotNull("the second call rings the callee", again);
			assertFalse(callId.equals(again[1]));
			TextView name2 = secondScreen.findViewById(R.id.tv_name);
			assertTrue(waitFor(() -> "Callee Friend".contentEquals(name2.getText()), 10000));
			// Presses the end-call action of the ongoing-call notification and returns that
			// notification, whose title is checked next.
			Notification shown = CallTestSupport.tapCallNotificationAction(app, app.getString(R.string.conference_end_call));
			assertEquals("the notification names the callee", "Callee Friend", shown.extras.getString(Notification.EXTRA_TITLE));
			assertNotNull("the notification's end-call action hangs up", peer.expect("BYE"));

			// the call log names the callee
			MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
			main.openMenuItem(MainActivity.ElvavoMenuItem.calls);
			MainTestSupport.waitFor(() -> main.getContentFragment() instanceof CallLogFragment);
			// the list update the fragment enqueued, run as the system's job scheduler would
			java.lang.reflect.Method update = UpdateCallLogService.class.getDeclaredMethod("onHandleWork", Intent.class);
			update.setAccessible(true);
			update.invoke(Robolectric.buildService(UpdateCallLogService.class).create().get(), new Intent());
			ListView log = main.getContentFragment().getView().findViewById(R.id.call_log_list);
			MainTestSupport.waitFor(() -> log.getAdapter() != null && log.getAdapter().getCount() > 0);
			// populateItems makes the ListView create its rows, so getChildAt(0) is not null.
			shadowOf(log).populateItems();
			assertEquals("Callee Friend", ((TextView) log.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		}
	}
}
