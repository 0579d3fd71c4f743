package com.elvavo.chat;

import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.elvavo.main.ApplicationClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;
import platform.State;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A message sent by one app process reaches another through the platform stand-in: this test is
 * user A; user B is a second app in its own JVM (ChatPeerApp), connected to the same stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoAppProcessesChatTest {
	private Process peer;
	private static Thread peerReader;

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		if (peer != null) {
			peer.destroyForcibly();
		}
		PlatformServer.stop();
	}

	@Test
	public void textSentByOneAppProcessIsShownByTheOther() throws Exception {
		String me = ChatTestSupport.signUp("+85291230011");
		// B's phone was verified on the verification service (the onboarding job): its request is on record
		State.Verification v = new State.Verification();
		v.coreRequestId = "peer-" + State.randomHex(4);
		v.phone = "+85291230012";
		v.verified = true;
		PlatformServer.state().verificationsByCoreId.put(v.coreRequestId, v);
		StringBuffer output = new StringBuffer();
		peer = startPeer(output, ChatPeerApp.class, "-Dpeer.phone=" + v.phone, "-Dpeer.requestId=" + v.coreRequestId, "-Dpeer.from=" + me);
		ChatPeerApp.poll(120, () -> {
			assertTrue(output.toString(), peer.isAlive());
			State.User b = PlatformServer.state().userByPhone(v.phone);
			return b != null && PlatformServer.xmpp().isOnline(PlatformServer.state().bareJid(b));
		});
		String peerJid = PlatformServer.state().bareJid(PlatformServer.state().userByPhone(v.phone));

		// the room CreateRoomFragment.createSingleChat makes, and what its send button ends in
		ManagedObjectContext context = new ManagedObjectContext();
		ElvavoChatRoom room = ElvavoChatRoomFactory.getOneToOneChatRoom(peerJid, ElvavoChatType.NATIVE, context,
				ApplicationClass.getInstance().getConnection());
		context.save();
		room.sendContent(new M800MessageContent.Builder().setText("hello from the other process").build());

		assertTrue(output.toString(), peer.waitFor(60, TimeUnit.SECONDS));
		peerReader.join(5000);
		assertEquals(output.toString(), 0, peer.exitValue());
		assertTrue(output.toString(), output.toString().contains("PEER INCOMING from " + me + ": hello from the other process"));
		assertTrue(output.toString(), output.toString().matches("(?s).*PEER notification: [^\n]*hello from the other process\n.*"));
		// B's app answered the client receipt A's message asks for
		ChatPeerApp.poll(10, () -> {
			List<DBChatMessageView> sent = ChatTestSupport.messages(room.getRoomJid());
			return !sent.isEmpty() && sent.get(0).getChatMessage().getStatus() == IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED;
		});
	}

	/** A peer app's runner under JUnitCore in a new JVM with this JVM's class path and the flags surefire gives it. */
	public static Process startPeer(StringBuffer output, Class<?> runner, String... properties) throws Exception {
		List<String> command = new java.util.ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"),
				"-Drobolectric.usePreinstrumentedJars=false",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"--add-opens", "java.base/java.io=ALL-UNNAMED"));
		command.addAll(Arrays.asList(properties));
		command.addAll(Arrays.asList(JUnitCore.class.getName(), runner.getName()));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		peerReader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					output.append(line).append('\n');
				}
			} catch (java.io.IOException e) {
				output.append(e).append('\n');
			}
		});
		peerReader.setDaemon(true);
		peerReader.start();
		return p;
	}
}
