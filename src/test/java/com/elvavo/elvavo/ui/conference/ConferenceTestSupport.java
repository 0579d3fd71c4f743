/*
 * Shared steps for the conference tests. createGroup makes a group with one friend, answer dials
 * the SBC as that friend, and nextStarted and clickText find the started screens and the dialog
 * choices. Each helper reads PlatformServer.state(), so a test must start the server before
 * calling any of them.
 */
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
import com.elvavo.type.ElvavoError;

import platform.PlatformServer;
import platform.State;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import static com.elvavo.elvavo.ui.call.CallTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the conference tests share: a group with a friend, another member's app answering, the screens started. */
final class ConferenceTestSupport {
	/**
	 * Only static helpers; no instances.
	 */
	private ConferenceTestSupport() {
	}

	/** The signed-up user creates the group "Climbers" with the friend and the app holds its room; returns the room id. */
	static String createGroup(State.User friend) throws InterruptedException {
		State state = PlatformServer.state();
		// Set by the callback to "complete" or to "error <error>", so a failure shows its error in
		// the assertEquals message.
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
		// Takes the first group key on the platform, so it relies on this group being the only one
		// there.
		String roomId = state.groups.keySet().iterator().next();
		// The room id is returned only once the app's local database also holds the room, so
		// callers can look it up at once.
		assertTrue(waitFor(() -> ElvavoChatRoomFactory.findChatRoom(roomId, new ManagedObjectContext(), null) != null, 10000));
		return roomId;
	}

	/** Another member's app answers the conference: its engine dials the conference SBC (its call id the user name). */
	static Socket answer(State.User user, String roomId) throws Exception {
		// One write sends REGISTER, then an INVITE whose call id is the user name and which
		// carries X-Conf-Id but no region. The open socket is returned, and the caller owns it and
		// closes it to end the leg.
		Socket sbc = new Socket("127.0.0.1", PlatformServer.state().config.conferenceSbcPort);
		sbc.getOutputStream().write(("REGISTER\t" + user.username + "\t" + user.carrier + "\t" + user.password + "\n"
				+ "INVITE\t" + user.username + "\t" + roomId + "\t" + user.carrier + "\taudio\tX-Conf-Id=" + roomId + "\n")
				.getBytes(StandardCharsets.UTF_8));
		return sbc;
	}

	/**
	 * Depth-first search for the first TextView whose text equals the label exactly. It returns
	 * the result of performClick, and false if no view matches.
	 */
	static boolean clickText(View view, String text) {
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

	static Intent nextStarted(Application app, String className) throws InterruptedException {
		// A one-slot array lets the lambda hand back the matching intent.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i;
			// Pops intents until one names className; intents for other classes are discarded. If
			// none is found before waitFor gives up, found[0] stays null and null is returned.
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
