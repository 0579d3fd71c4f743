package com.elvavo.chat;

import android.os.Looper;

import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.ManagedObjectFactory;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800UserIdentity;
import com.m800.sdk.M800ValidationToken;
import com.m800.sdk.common.M800ManagementImpl;

import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;
import platform.State;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signs a user up through the app's own signup path against the platform stand-in and waits until the app is online. */
final class ChatTestSupport {
	private ChatTestSupport() {
	}

	/** Returns the bare JID of the signed-up user once its XMPP session is bound and available. */
	static String signUp(String phone) {
		RuntimeEnvironment.getApplication();
		// the app throttles forced reconnects to one per 10 s of uptime; Robolectric's clock starts near 0
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// the phone was verified on the verification service (the onboarding job): its request is on record
		State.Verification v = new State.Verification();
		v.coreRequestId = "chat-" + State.randomHex(4);
		v.phone = phone;
		v.verified = true;
		PlatformServer.state().verificationsByCoreId.put(v.coreRequestId, v);
		AtomicReference<Boolean> done = new AtomicReference<>();
		M800UserIdentity identity = new M800UserIdentity(phone, "HK", M800UserIdentity.Type.PhoneNumber);
		M800ManagementImpl.getInstance().signup(identity,
				new M800ValidationToken(v.coreRequestId, v.coreRequestId, M800ValidationToken.ValidationSource.M800VerificationSDK),
				IM800Management.M800Language.M800LanguageEnglish, (ok, error, extra) -> done.set(ok));
		waitFor(() -> done.get() != null);
		assertEquals(Boolean.TRUE, done.get());
		State.User user = PlatformServer.state().userByPhone(phone);
		String jid = PlatformServer.state().bareJid(user);
		waitFor(() -> PlatformServer.xmpp().isOnline(jid));
		return jid;
	}

	/** A second user known to the platform, offline. */
	static String peer(String phone) {
		State.User u = PlatformServer.state().createUser("PHONE_NUMBER", phone, "HK");
		u.verified = true;
		return PlatformServer.state().bareJid(u);
	}

	static List<DBChatMessageView> messages(String roomId) {
		return ManagedObjectFactory.ChatMessageView.listChatMessages(roomId, 50, false, null);
	}

	/** Polls with the main looper running, up to 10 s. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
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
