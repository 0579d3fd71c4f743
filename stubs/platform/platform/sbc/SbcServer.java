/*
 * Stand-in for the platform's SBC (the "SBC" and "SBC_PUSH" allocations, and the conference
 * SBC): the signalling server the call engine stand-in (stubs/native/msmeVie.c) connects to. One
 * TCP connection per engine, one tab-separated command a line; calls are routed by user name. A
 * dial reaches the callee's engine (held until that engine registers) and the callee gets the
 * incoming-call notification over XMPP; answer, reject, hang-up, hold/unhold, DTMF and video
 * offer/accept/remove and camera changes travel to the other side. A call carrying an X-Conf-Id header to the
 * conference SBC (the port a MIMS join names) goes to the conference bridge, which answers the
 * calls of those who joined that conference over XMPP (MIMS JoinConference) or were invited to it
 * while it runs, and refuses others; its end is the caller leaving the conference. A call to a
 * "+" number no user has goes to the phone network: refused when the number is too short or has no
 * rate, or when the caller's credit can't pay a minute; the phone answers after ringing, and the
 * call is charged per minute begun at the rate table's rate. No media is carried.
 *
 *   engine -> SBC: REGISTER user carrier password | INVITE id toUser toDomain media headers |
 *                  RING id | ANSWER id | REJECT id code reason | BYE id reason | HOLD id |
 *                  UNHOLD id | DTMF id digits | OFFER id media | ACCEPT id media |
 *                  REJECTMEDIA id media | REMOVE id media | CAMERA id selection
 *   SBC -> engine: REGISTERED user | FAILED reason | INVITE id fromUser fromDomain media headers |
 *                  the call commands of the other side, and ANSWER id back to the answering side.
 */
package platform.sbc;

import platform.Http;
import platform.State;
import platform.xmpp.XmppServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SbcServer {
	private final State state;
	private final XmppServer xmpp;
	private final List<ServerSocket> sockets = new ArrayList<>();
	private volatile boolean running;
	/** user name -> its engine's connection */
	private final Map<String, Connection> engines = new ConcurrentHashMap<>();
	/** call id -> call */
	private final Map<String, Call> calls = new ConcurrentHashMap<>();
	/** user name -> lines waiting for its engine to register */
	private final Map<String, List<String>> waiting = new ConcurrentHashMap<>();
	/** the phone network's side of off-net calls: it answers after ringing, and cuts a call the credit no longer pays */
	private final java.util.concurrent.ScheduledExecutorService network = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "sbc-phone-network");
		t.setDaemon(true);
		return t;
	});
	/** how long a dialled phone rings before it answers */
	private static final long OFFNET_ANSWER_MS = 3000;

	private static final class Call {
		final String id;
		final String caller;
		final String callee;
		final String media;
		final boolean conference;
		boolean delivered;
		boolean answered;
		/** an off-net call: the rate a minute it is charged at, and when the phone answered */
		double rate;
		long answeredAt;

		Call(String id, String caller, String callee, String media, boolean conference) {
			this.id = id;
			this.caller = caller;
			this.callee = callee;
			this.media = media;
			this.conference = conference;
		}

		String other(String user) {
			return user.equals(caller) ? callee : caller;
		}
	}

	private static SbcServer current;

	public SbcServer(State state, XmppServer xmpp) {
		this.state = state;
		this.xmpp = xmpp;
	}

	/** The platform's SBC: a new start replaces the one of an earlier platform start. */
	public static synchronized SbcServer restart(State state, XmppServer xmpp) throws IOException {
		if (current != null) {
			current.stop();
			current = null;
		}
		SbcServer sbc = new SbcServer(state, xmpp);
		sbc.start();
		current = sbc;
		return sbc;
	}

	/** Listens on the SBC port, the SBC_PUSH port and the conference SBC port; all speak the same protocol. */
	public void start() throws IOException {
		running = true;
		for (int port : new int[] {state.config.sbcPort, state.config.sbcPushPort, state.config.conferenceSbcPort}) {
			ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(state.config.bindAddress));
			sockets.add(server);
			Thread t = new Thread(() -> accept(server), "sbc-accept-" + port);
			t.setDaemon(true);
			t.start();
		}
	}

	public void stop() {
		running = false;
		network.shutdownNow();
		for (ServerSocket s : sockets) {
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		sockets.clear();
		for (Connection c : engines.values()) {
			c.close();
		}
		engines.clear();
		calls.clear();
		waiting.clear();
	}

	private void accept(ServerSocket server) {
		while (running) {
			try {
				Socket s = server.accept();
				s.setTcpNoDelay(true);
				Connection c = new Connection(s);
				Thread t = new Thread(c, "sbc-" + s.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running) {
					Http.log("sbc", "accept failed: " + e);
				}
			}
		}
	}

	private final class Connection implements Runnable {
		private final Socket socket;
		private final OutputStream out;
		private String user;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(String... fields) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < fields.length; i++) {
				if (i > 0) {
					b.append('\t');
				}
				b.append(fields[i] == null ? "" : fields[i].replace('\t', ' ').replace('\n', ' '));
			}
			sendLine(b.toString());
		}

		synchronized void sendLine(String line) {
			try {
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		@Override
		public void run() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					handle(this, line.split("\t", -1));
				}
			} catch (IOException e) {
				// the engine went away
			} finally {
				close();
				gone(this);
			}
		}
	}

	private static String field(String[] f, int i) {
		return i < f.length ? f[i] : "";
	}

	private synchronized void handle(Connection from, String[] f) {
		String command = f[0];
		if ("REGISTER".equals(command)) {
			register(from, field(f, 1));
			return;
		}
		if (from.user == null) {
			from.send("FAILED", "not registered");
			return;
		}
		String id = field(f, 1);
		if ("INVITE".equals(command)) {
			invite(from, id, field(f, 2), field(f, 4), field(f, 5));
			return;
		}
		Call call = calls.get(id);
		if (call == null) {
			return;
		}
		Http.log("sbc", from.user + ": " + String.join(" ", f));
		if (call.conference) {
			// the bridge: hold, DTMF and media changes stay with the caller's side
			if ("BYE".equals(command) || "REJECT".equals(command)) {
				calls.remove(id);
				leave(call);
			} else if ("OFFER".equals(command)) {
				from.send("REJECTMEDIA", id, field(f, 2));
			}
			return;
		}
		String other = call.other(from.user);
		switch (command) {
		case "ANSWER":
			call.answered = true;
			from.send("ANSWER", id);
			forward(other, f);
			break;
		case "REJECT":
		case "BYE":
			calls.remove(id);
			charge(call);
			if (!call.delivered && other.equals(call.callee)) {
				dropInvite(call);
			} else {
				forward(other, f);
				if (!call.answered && other.equals(call.callee)) {
					// the caller gave up on a call that rang: the callee missed it
					push(call, "c.m.n.m.c", "Missed call");
				}
			}
			break;
		default:
			forward(other, f);
			break;
		}
	}

	private void register(Connection from, String name) {
		// the engine registers with the SDK user name, user@carrier
		State.User u = state.userByJid(name);
		if (u == null) {
			from.send("FAILED", "unknown user " + name);
			return;
		}
		String user = u.username;
		Connection old = engines.put(user, from);
		if (old != null && old != from) {
			old.close();
		}
		from.user = user;
		Http.log("sbc", "registered " + user);
		from.send("REGISTERED", user);
		List<String> lines = waiting.remove(user);
		if (lines != null) {
			for (String line : lines) {
				if (line.startsWith("INVITE\t")) {
					Call call = calls.get(line.split("\t", 3)[1]);
					if (call == null) {
						continue;
					}
					call.delivered = true;
				}
				from.sendLine(line);
			}
		}
	}

	private void invite(Connection from, String id, String to, String media, String headers) {
		Map<String, String> h = parseHeaders(headers);
		boolean conference = h.containsKey("X-Conf-Id");
		Http.log("sbc", from.user + " invites " + to + " (" + media + (conference ? ", conference " + h.get("X-Conf-Id") : "") + ") call " + id);
		if (calls.containsKey(id)) {
			return;
		}
		if (conference) {
			State.User caller = state.users.get(from.user);
			if (from.socket.getLocalPort() != state.config.conferenceSbcPort) {
				from.send("REJECT", id, "404", "No conference on this SBC");
				return;
			}
			if (xmpp == null || caller == null || !xmpp.enterConference(h.get("X-Conf-Id"), state.bareJid(caller))) {
				from.send("REJECT", id, "403", "Not a participant");
				return;
			}
			calls.put(id, new Call(id, from.user, h.get("X-Conf-Id"), media, true));
			from.send("RING", id);
			from.send("ANSWER", id);
			return;
		}
		State.User callee = state.users.get(to);
		if (callee == null && to.startsWith("+")) {
			// an off-net call: the phone network's gateway takes a number it has a rate for, and
			// the caller's credit must pay its first minute
			String[] rate = State.rateOf(to);
			State.User caller = state.users.get(from.user);
			if (State.digits(to).length() < 8 || rate == null) {
				from.send("REJECT", id, "484", "Address Incomplete");
				return;
			}
			Call call = new Call(id, from.user, to, media, false);
			call.rate = Double.parseDouble(rate[2]);
			if (caller == null || caller.credit < call.rate) {
				from.send("REJECT", id, "402", "Payment Required");
				return;
			}
			state.offnetCalls.put(id, to);
			calls.put(id, call);
			from.send("RING", id);
			network.schedule(() -> offnetAnswer(call), OFFNET_ANSWER_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
			return;
		}
		if (callee == null) {
			from.send("REJECT", id, "404", "Not Found");
			return;
		}
		Call call = new Call(id, from.user, to, media, false);
		calls.put(id, call);
		State.User caller = state.users.get(from.user);
		String line = String.join("\t", "INVITE", id, from.user, caller != null ? caller.carrier : "", media, headers);
		Connection target = engines.get(to);
		if (target != null) {
			call.delivered = true;
			target.sendLine(line);
		} else {
			waiting.computeIfAbsent(to, k -> new ArrayList<>()).add(line);
		}
		push(call, "c.m.n.i.c", "Incoming call");
	}

	/** The dialled phone answers; the call is cut when the caller's credit has paid all it can. */
	private synchronized void offnetAnswer(Call call) {
		State.User caller = state.users.get(call.caller);
		if (calls.get(call.id) != call || call.answered || caller == null) {
			return;
		}
		call.answered = true;
		call.answeredAt = System.currentTimeMillis();
		forward(call.caller, new String[] {"ANSWER", call.id});
		long minutes = (long) Math.floor(caller.credit / call.rate + 1e-9);
		network.schedule(() -> offnetCut(call), minutes * 60000, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private synchronized void offnetCut(Call call) {
		if (calls.remove(call.id) == call) {
			charge(call);
			forward(call.caller, new String[] {"BYE", call.id, "Credit exhausted"});
		}
	}

	/** An answered off-net call costs its rate for every minute begun, up to the caller's credit. */
	private void charge(Call call) {
		State.User caller = state.users.get(call.caller);
		if (call.rate <= 0 || !call.answered || caller == null) {
			return;
		}
		long minutes = Math.max(1, (System.currentTimeMillis() - call.answeredAt + 59999) / 60000);
		double cost = Math.min(caller.credit, minutes * call.rate);
		caller.credit = Math.round((caller.credit - cost) * 10000) / 10000.0;
		Http.log("sbc", "call " + call.id + " to " + call.callee + ": " + minutes + " min, charged " + cost);
		if (xmpp != null) {
			xmpp.notifyBalance(caller);
		}
	}

	/** The call notification as the app's push path reads it: call id, caller JID and media. */
	private void push(Call call, String type, String body) {
		State.User callee = state.users.get(call.callee);
		State.User caller = state.users.get(call.caller);
		if (callee == null || xmpp == null) {
			return;
		}
		String callerJid = caller != null ? state.bareJid(caller) : call.caller;
		Map<String, String> attributes = new LinkedHashMap<>();
		attributes.put("callId", call.id);
		attributes.put("c", call.id);
		attributes.put("caller", callerJid);
		attributes.put("f", callerJid);
		attributes.put("m", call.media);
		attributes.put("ts", String.valueOf(System.currentTimeMillis()));
		xmpp.notifyUser(state.bareJid(callee), type, body, attributes, null);
	}

	private void forward(String user, String[] f) {
		Connection target = engines.get(user);
		if (target != null) {
			target.sendLine(String.join("\t", f));
		}
	}

	private synchronized void gone(Connection c) {
		if (c.user == null || engines.get(c.user) != c) {
			return;
		}
		engines.remove(c.user);
		Http.log("sbc", "unregistered " + c.user);
		for (Call call : new ArrayList<>(calls.values())) {
			if (!c.user.equals(call.caller) && !c.user.equals(call.callee)) {
				continue;
			}
			calls.remove(call.id);
			if (call.conference) {
				leave(call);
				continue;
			}
			charge(call);
			if (call.delivered) {
				forward(call.other(c.user), new String[] {"BYE", call.id, "Connection lost"});
			} else {
				dropInvite(call);
			}
		}
	}

	/** A call to the conference bridge ended: its caller has left the conference. */
	private void leave(Call call) {
		State.User caller = state.users.get(call.caller);
		if (xmpp != null && caller != null) {
			xmpp.leftConference(call.callee, state.bareJid(caller));
		}
	}

	/** The callee's engine never had the call: take it back and tell the callee it was missed. */
	private void dropInvite(Call call) {
		List<String> lines = waiting.get(call.callee);
		if (lines != null) {
			lines.removeIf(l -> l.startsWith("INVITE\t" + call.id + "\t"));
		}
		push(call, "c.m.n.m.c", "Missed call");
	}

	private static Map<String, String> parseHeaders(String headers) {
		Map<String, String> h = new LinkedHashMap<>();
		for (String pair : headers.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				h.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return h;
	}
}
