package com.elvavo.chat;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.elvavo.database.DBChatMessage;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.elvavo.main.ApplicationClass;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800UserIdentity;
import com.m800.sdk.M800ValidationToken;
import com.m800.sdk.common.M800ManagementImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The second app process of TwoAppProcessesChatTest, run there by JUnitCore in a JVM of its own (so
 * its name does not end in Test): user B signs up through the app's signup with the verification
 * the test recorded on the platform stand-in (peer.phone, peer.requestId), goes online, waits for
 * user A's (peer.from) message in their chat and prints it as its chat and its notification show it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatPeerApp {

	@Test
	public void receiveFromTheOtherProcess() {
		String phone = System.getProperty("peer.phone");
		String requestId = System.getProperty("peer.requestId");
		String from = System.getProperty("peer.from");
		RuntimeEnvironment.getApplication();
		// the app throttles forced reconnects to one per 10 s of uptime; Robolectric's clock starts near 0
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		AtomicReference<Boolean> done = new AtomicReference<>();
		M800ManagementImpl.getInstance().signup(new M800UserIdentity(phone, "HK", M800UserIdentity.Type.PhoneNumber),
				new M800ValidationToken(requestId, requestId, M800ValidationToken.ValidationSource.M800VerificationSDK),
				IM800Management.M800Language.M800LanguageEnglish, (ok, error, extra) -> done.set(ok));
		poll(30, () -> done.get() != null);
		assertEquals(Boolean.TRUE, done.get());
		poll(30, () -> M800ManagementImpl.getInstance().isConnected());
		System.out.println("PEER online as " + phone);

		ManagedObjectContext context = new ManagedObjectContext();
		ElvavoChatRoom room = ElvavoChatRoomFactory.getOneToOneChatRoom(from, ElvavoChatType.NATIVE, context,
				ApplicationClass.getInstance().getConnection());
		context.save();
		poll(60, () -> !ChatTestSupport.messages(room.getRoomJid()).isEmpty());
		DBChatMessage in = ChatTestSupport.messages(room.getRoomJid()).get(0).getChatMessage();
		System.out.println("PEER " + in.getDirection() + " from " + in.getSenderId() + ": " + in.getContent());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		poll(30, () -> nm.getActiveNotifications().length > 0);
		for (StatusBarNotification n : nm.getActiveNotifications()) {
			System.out.println("PEER notification: " + n.getNotification().extras.getCharSequence("android.text"));
		}
	}

	/** Polls with the main looper running, up to the given seconds. */
	static void poll(int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
