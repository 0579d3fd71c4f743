/*
 * Stand-in part of the platform's XMPP server: one client connection. It answers the SSO stream
 * header (version "1.0.SSO", sso:result success with the token, or auth-required followed by
 * SASL DIGEST-MD5 with the signup password), binds the full JID without resource binding, and
 * handles presence (echoing the id), messages (routing, server receipts, offline queue), roster,
 * blocking, last activity, ping, offline fetch and file-sharing allocation; management RPC and
 * group IQs go to Management and Groups. The stream is read and written in slim form when the
 * client's stream header is slim.
 */
package platform.xmpp;

import platform.Http;
import platform.State;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One thread per connection runs run(), which reads the opening header, then loops over stanzas
 * until the stream ends, and close() always runs afterwards to unregister the session, record
 * lastSeen and, if this was the user's last available session, tell contacts it went unavailable.
 * Until bind() sets bound, only SASL elements are handled and other IQs get not-authorized; after
 * a SASL success, the client's new stream header reaches onHeader again, which then issues a fresh
 * token and binds. Writes from other sessions' threads share one writer, so sendRaw and the
 * closing tag in close() lock the session object. A RuntimeException in one stanza is logged, and
 * a get or set IQ is answered with an error, without ending the stream.
 */
public final class XmppSession implements Runnable {
	static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final Pattern DIRECTIVE = Pattern.compile("([\\w\\-]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]*))");

	private final XmppServer server;
	private final State state;
	private final Socket socket;
	private Writer out;
	private XmlReader reader;
	Slim slim;

	State.User user;
	String resource;
	String bareJid;
	String fullJid;
	volatile boolean bound;
	volatile boolean available;
	private boolean saslDone;
	private String saslNonce;
	private int saslStage;
	private String headerFrom;

	XmppSession(XmppServer server, Socket socket) {
		this.server = server;
		this.state = server.state;
		this.socket = socket;
	}

	String domain() {
		return state.config.carrier;
	}

	@Override
	public void run() {
		try {
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			reader = new XmlReader(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
			Element header = reader.readHeader(true);
			if (header == null) {
				return;
			}
			slim = reader.isSlim() ? Slim.get() : null;
			log("<-", header);
			onHeader(header);
			while (true) {
				Element stanza = reader.readStanza();
				if (stanza == null) {
					break;
				}
				log("<-", stanza);
				try {
					if (stanza.name.equals("stream:stream")) {
						onHeader(stanza);
					} else {
						onStanza(stanza);
					}
				} catch (RuntimeException e) {
					Http.log("xmpp", "failed on " + stanza.name + ": " + e);
					e.printStackTrace();
					if (stanza.name.equals("iq") && ("get".equals(stanza.attr("type")) || "set".equals(stanza.attr("type")))) {
						send(error(stanza, "wait", "internal-server-error"));
					}
				}
			}
		} catch (IOException e) {
			Http.log("xmpp", "connection " + (fullJid == null ? socket.getPort() : fullJid) + " ended: " + e.getMessage());
		} finally {
			close();
		}
	}

	void close() {
		boolean wasAvailable = available;
		available = false;
		bound = false;
		server.removed(this);
		if (user != null) {
			user.lastSeen = System.currentTimeMillis();
			if (wasAvailable && !server.isOnline(bareJid)) {
				broadcastPresence(new Element("presence").attr("type", "unavailable"));
			}
		}
		try {
			synchronized (this) {
				if (out != null && !socket.isClosed()) {
					out.write("</" + (slim == null ? "stream:stream" : slim.toElement("stream:stream")) + ">");
					out.flush();
				}
			}
		} catch (IOException ignored) {
			// closing anyway
		}
		try {
			socket.close();
		} catch (IOException ignored) {
			// closed
		}
	}

	void send(Element e) {
		log("->", e);
		sendRaw(e.toXml(slim));
	}

	/** A stream header is written as an open tag. */
	private void sendHeader(Element header) {
		log("->", header);
		sendRaw(header.openTag(slim));
	}

	private synchronized void sendRaw(String xml) {
		try {
			out.write(xml);
			out.flush();
		} catch (IOException e) {
			Http.log("xmpp", "write to " + fullJid + " failed: " + e.getMessage());
		}
	}

	private void log(String dir, Element e) {
		String s = e.name.equals("stream:stream") ? e.openTag(null) : e.toXml(null);
		if (s.length() > 1500) {
			s = s.substring(0, 1500) + "...";
		}
		Http.log("xmpp", (fullJid == null ? String.valueOf(socket.getPort()) : fullJid) + " " + dir + " " + s);
	}

	// ---- stream and authentication ----

	private void onHeader(Element h) {
		String from = h.attr("from");
		if (from != null) {
			headerFrom = from;
		}
		Element reply = new Element("stream:stream", "jabber:client")
				.attr("xmlns:stream", "http://etherx.jabber.org/streams")
				.attr("xmlns:sso", "urn:elvavo:sso")
				.attr("xmlns:elvavo", "urn:elvavo")
				.attr("id", State.randomHex(6))
				.attr("from", domain())
				.attr("xml:lang", "en");
		Element features = new Element("stream:features");
		if (saslDone) {
			// the stream restarted after SASL success: bind the full JID from the header and hand
			// out a fresh SSO token, as the client takes the session as open only on an SSO success
			user.ssoToken = State.randomHex(16);
			reply.attr("version", "1.0.SSO").attr("to", headerFrom).attr("sso:result", "success")
					.attr("sso:token", user.ssoToken).attr("elvavo:time", XmppServer.stamp(System.currentTimeMillis()));
			sendHeader(reply);
			send(features);
			bind();
			return;
		}
		String result;
		String reason = null;
		State.User u = state.userByJid(headerFrom);
		String res = XmppServer.resource(headerFrom);
		String token = h.attr("sso:token");
		State.Device device = u == null || res == null ? null : u.devices.get(res);
		if (u != null && device != null && !device.active) {
			result = "auth-required";
			reason = "device deactivated";
		} else if (u != null && device != null && token != null && token.equals(u.ssoToken)
				&& (h.attr("elvavo:appkey") == null || state.config.applicationKey.equals(h.attr("elvavo:appkey")))) {
			result = "success";
		} else {
			result = "auth-required";
			reason = token == null ? "token required" : "token invalid";
		}
		reply.attr("version", "1.0.SSO").attr("to", headerFrom).attr("sso:result", result)
				.attr("elvavo:time", XmppServer.stamp(System.currentTimeMillis()));
		if ("success".equals(result)) {
			reply.attr("sso:token", u.ssoToken);
		} else {
			reply.attr("sso:errormsg", reason);
			features.addChild("mechanisms", SASL_NS).addChild("mechanism", null).text("DIGEST-MD5");
		}
		sendHeader(reply);
		send(features);
		if ("success".equals(result)) {
			user = u;
			resource = res;
			bind();
		}
	}

	private void bind() {
		if (user == null) {
			Http.log("xmpp", "no user to bind for " + headerFrom);
			return;
		}
		if (resource == null) {
			resource = XmppServer.resource(headerFrom);
		}
		if (resource == null) {
			// a header without "from": the device that signed up last is the one connecting
			State.Device latest = null;
			for (State.Device d : user.devices.values()) {
				if (d.active && (latest == null || d.registeredOn > latest.registeredOn)) {
					latest = d;
				}
			}
			resource = latest != null ? latest.deviceId : State.randomHex(4);
		}
		bareJid = state.bareJid(user);
		fullJid = bareJid + "/" + resource;
		bound = true;
		user.lastSeen = System.currentTimeMillis();
		State.Device d = user.devices.get(resource);
		if (d != null) {
			d.lastLogin = System.currentTimeMillis();
		}
		server.bound(this);
		Http.log("xmpp", "bound " + fullJid + (slim != null ? " (slim)" : ""));
	}

	private void onSasl(Element e) {
		if (e.name.equals("auth")) {
			if (!"DIGEST-MD5".equals(e.attr("mechanism"))) {
				send(saslFailure("invalid-mechanism"));
				return;
			}
			saslNonce = State.randomHex(16);
			saslStage = 1;
			String challenge = "realm=\"" + domain() + "\",nonce=\"" + saslNonce + "\",qop=\"auth\",charset=utf-8,algorithm=md5-sess";
			send(new Element("challenge", SASL_NS).text(b64(challenge)));
		} else if (e.name.equals("response") && saslStage == 1) {
			Map<String, String> d = directives(new String(Base64.getDecoder().decode(e.text().trim()), StandardCharsets.UTF_8));
			State.User u = state.users.get(String.valueOf(d.get("username")));
			String realm = d.getOrDefault("realm", domain());
			String digestUri = d.getOrDefault("digest-uri", "xmpp/" + domain());
			if (u == null || !saslNonce.equals(d.get("nonce"))) {
				send(saslFailure("not-authorized"));
				saslStage = 0;
				return;
			}
			String expected = response(u.username, realm, u.password, saslNonce, d.get("cnonce"), d.get("nc"), "AUTHENTICATE:" + digestUri);
			if (!expected.equals(d.get("response"))) {
				Http.log("xmpp", "DIGEST-MD5 refused for " + u.username);
				send(saslFailure("not-authorized"));
				saslStage = 0;
				return;
			}
			String res = XmppServer.resource(headerFrom);
			State.Device device = res == null ? null : u.devices.get(res);
			if (device != null && !device.active) {
				send(saslFailure("not-authorized"));
				saslStage = 0;
				return;
			}
			user = u;
			resource = res;
			String rspauth = response(u.username, realm, u.password, saslNonce, d.get("cnonce"), d.get("nc"), ":" + digestUri);
			saslStage = 2;
			send(new Element("challenge", SASL_NS).text(b64("rspauth=" + rspauth)));
		} else if (e.name.equals("response") && saslStage == 2) {
			saslStage = 0;
			saslDone = true;
			send(new Element("success", SASL_NS));
		} else if (e.name.equals("abort")) {
			saslStage = 0;
			send(saslFailure("aborted"));
		}
	}

	private static Element saslFailure(String condition) {
		Element f = new Element("failure", SASL_NS);
		f.addChild(condition, null);
		return f;
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> directives(String text) {
		Map<String, String> map = new HashMap<>();
		Matcher m = DIRECTIVE.matcher(text);
		while (m.find()) {
			String v = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3);
			map.putIfAbsent(m.group(1), v);
		}
		return map;
	}

	private static String response(String user, String realm, String password, String nonce, String cnonce, String nc, String a2) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] secret = md5.digest((user + ":" + realm + ":" + password).getBytes(StandardCharsets.UTF_8));
			byte[] tail = (":" + nonce + ":" + cnonce).getBytes(StandardCharsets.UTF_8);
			byte[] a1 = new byte[secret.length + tail.length];
			System.arraycopy(secret, 0, a1, 0, secret.length);
			System.arraycopy(tail, 0, a1, secret.length, tail.length);
			String ha1 = hex(md5.digest(a1));
			String ha2 = hex(md5.digest(a2.getBytes(StandardCharsets.UTF_8)));
			return hex(md5.digest((ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2).getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	// ---- stanzas ----

	private void onStanza(Element e) {
		if (SASL_NS.equals(e.ns()) || e.name.equals("auth") || e.name.equals("response")) {
			if (!bound) {
				onSasl(e);
				return;
			}
		}
		if (!bound) {
			if (e.name.equals("iq")) {
				send(error(e, "auth", "not-authorized"));
			}
			return;
		}
		switch (e.name) {
			case "presence":
				onPresence(e);
				break;
			case "message":
				onMessage(e);
				break;
			case "iq":
				onIq(e);
				break;
			default:
				// whitespace keep-alives and unknown top-level elements are ignored
		}
	}

	// ---- presence ----

	private void onPresence(Element p) {
		String type = p.attr("type");
		String to = p.attr("to");
		if (to != null && !to.equals(domain())) {
			server.groups.presenceTo(this, p);
			if (to.contains("@conf.") || state.groups.containsKey(localPart(to))) {
				return;
			}
			onSubscription(p, type, to);
			return;
		}
		if (type == null || "available".equals(type)) {
			boolean first = !available;
			available = true;
			user.lastSeen = System.currentTimeMillis();
			Element status = p.child("status");
			if (status != null) {
				// the status the user sets travels in presence; the profile keeps the last one
				user.profile.put("com.elvavo.user.profile.status", status.text());
			}
			echo(p);
			broadcastPresence(presenceCopy(p));
			if (first) {
				probeContacts();
			}
			Element feature = p.child("f", "urn:elvavo:feature");
			if (feature != null && feature.child("allocations") != null) {
				// the client asks for the current allocations: they come as a push
				Element push = new Element("iq").attr("type", "set").attr("id", "alloc" + State.nextId()).attr("to", fullJid);
				push.addChild("allocations", "jabber:iq:elvavo:management")
						.cdata(platform.SignupServer.provisionalInformation(state.config, user).toString());
				send(push);
			}
			flushOffline();
		} else if ("unavailable".equals(type)) {
			available = false;
			user.lastSeen = System.currentTimeMillis();
			echo(p);
			if (!server.isOnline(bareJid)) {
				broadcastPresence(new Element("presence").attr("type", "unavailable"));
			}
		} else {
			echo(p);
		}
	}

	private void echo(Element p) {
		if (p.attr("id") != null) {
			Element e = new Element("presence").attr("id", p.attr("id")).attr("from", fullJid).attr("to", fullJid);
			if (p.attr("type") != null) {
				e.attr("type", p.attr("type"));
			}
			Element status = p.child("status");
			if (status != null) {
				e.add(status.copy());
			}
			send(e);
		}
	}

	private Element presenceCopy(Element p) {
		Element e = new Element("presence");
		for (String c : new String[]{"status", "show", "priority"}) {
			Element x = p.child(c);
			if (x != null) {
				e.add(x.copy());
			}
		}
		return e;
	}

	void broadcastPresence(Element presence) {
		for (State.RosterItem item : user.roster.values()) {
			if (!"both".equals(item.subscription) && !"from".equals(item.subscription)) {
				continue;
			}
			State.User contact = state.userByJid(item.jid);
			if (contact == null || contact.blocked.contains(bareJid) || user.blocked.contains(item.jid)) {
				continue;
			}
			Element copy = presence.copy().attr("from", fullJid).attr("to", item.jid);
			server.deliver(item.jid, copy, false);
		}
	}

	private void probeContacts() {
		for (State.RosterItem item : user.roster.values()) {
			if (!"both".equals(item.subscription) && !"to".equals(item.subscription)) {
				continue;
			}
			for (XmppSession s : server.sessionsOf(item.jid)) {
				if (s.available && !user.blocked.contains(item.jid)) {
					send(new Element("presence").attr("from", s.fullJid).attr("to", fullJid));
				}
			}
		}
	}

	private void onSubscription(Element p, String type, String to) {
		State.User target = state.userByJid(to);
		String toBare = XmppServer.bare(to);
		if (target == null) {
			return;
		}
		if ("subscribe".equals(type)) {
			State.RosterItem mine = rosterItem(user, toBare);
			if (!"both".equals(mine.subscription) && !"to".equals(mine.subscription)) {
				mine.ask = "subscribe";
			}
			server.management.pushRoster(user, mine);
			if (target.blocked.contains(bareJid)) {
				return;
			}
			Element fwd = p.copy().attr("from", bareJid).attr("to", toBare);
			fwd.attrs.remove("id");
			Element note = fwd.child("note");
			if (note != null && note.attr("xmlns") == null) {
				// the request's note reaches the contact in its own namespace
				note.attr("xmlns", "urn:elvavo:xmpp:presence:note");
			}
			server.deliver(toBare, fwd, true);
		} else if ("subscribed".equals(type)) {
			State.RosterItem mine = rosterItem(user, toBare);
			mine.subscription = "to".equals(mine.subscription) || "both".equals(mine.subscription) ? "both" : "from";
			State.RosterItem theirs = rosterItem(target, bareJid);
			theirs.ask = null;
			theirs.subscription = "from".equals(theirs.subscription) || "both".equals(theirs.subscription) ? "both" : "to";
			server.management.pushRoster(user, mine);
			server.management.pushRoster(target, theirs);
			server.deliver(toBare, new Element("presence").attr("type", "subscribed").attr("from", bareJid).attr("to", toBare), true);
			if (available) {
				server.deliver(toBare, new Element("presence").attr("from", fullJid).attr("to", toBare), false);
			}
		} else if ("unsubscribe".equals(type) || "unsubscribed".equals(type)) {
			State.RosterItem mine = user.roster.get(toBare);
			if (mine != null) {
				mine.subscription = "unsubscribe".equals(type)
						? ("both".equals(mine.subscription) ? "from" : "none")
						: ("both".equals(mine.subscription) ? "to" : "none");
				mine.ask = null;
				server.management.pushRoster(user, mine);
			}
			State.RosterItem theirs = target.roster.get(bareJid);
			if (theirs != null) {
				theirs.subscription = "unsubscribe".equals(type)
						? ("both".equals(theirs.subscription) ? "to" : "none")
						: ("both".equals(theirs.subscription) ? "from" : "none");
				server.management.pushRoster(target, theirs);
			}
			server.deliver(toBare, new Element("presence").attr("type", type).attr("from", bareJid).attr("to", toBare), true);
		} else {
			Element fwd = p.copy().attr("from", fullJid);
			server.deliver(to, fwd, false);
		}
	}

	State.RosterItem rosterItem(State.User owner, String jid) {
		return owner.roster.computeIfAbsent(jid, k -> {
			State.RosterItem item = new State.RosterItem();
			item.jid = k;
			item.subscription = "none";
			State.User other = state.userByJid(k);
			if (other != null) {
				item.name = other.profile.get("profileName");
				item.phone = other.phone;
			}
			return item;
		});
	}

	// ---- messages ----

	private void onMessage(Element m) {
		String to = m.attr("to");
		String id = m.attr("id");
		m.attr("from", fullJid);
		boolean wantsReceipt = m.child("request", "urn:elvavo:receipts:server") != null;
		String thread = m.childText("thread");
		if (to == null) {
			return;
		}
		if (thread != null && ("groupchat".equals(m.attr("type")) || state.userByJid(to) == null) && state.groups.containsKey(thread.trim())) {
			server.groups.message(this, m, thread.trim());
		} else if (to.contains("@conf.")) {
			server.groups.message(this, m, localPart(to));
		} else if (to.startsWith("+") && to.contains("@sms.")) {
			// the SMS gateway: the text goes out to the phone number
			state.smsSent.computeIfAbsent(localPart(to), k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(m.childText("body"));
		} else {
			State.User target = state.userByJid(to);
			if (target == null) {
				if (wantsReceipt && id != null) {
					send(new Element("message").attr("id", id).attr("type", "error").attr("from", to).attr("to", fullJid)
							.add(errorElement("cancel", "item-not-found")));
				}
				return;
			}
			if (!target.blocked.contains(bareJid)) {
				// chat states alone are not worth keeping for a user who is away
				boolean stateOnly = m.child("body") == null;
				for (Element c : m.children) {
					if (!"http://jabber.org/protocol/chatstates".equals(c.ns()) && !"thread".equals(c.name)) {
						stateOnly = false;
					}
				}
				server.deliver(to, m, !stateOnly);
			}
		}
		if (wantsReceipt && id != null) {
			Element receipt = new Element("message").attr("id", "r" + State.nextId()).attr("from", domain()).attr("to", fullJid);
			receipt.addChild("received", "urn:elvavo:receipts:server").attr("id", id);
			send(receipt);
		}
	}

	static String localPart(String jid) {
		if (jid == null) {
			return null;
		}
		int at = jid.indexOf('@');
		return at < 0 ? XmppServer.bare(jid) : jid.substring(0, at);
	}

	void flushOffline() {
		List<State.Queued> queued = state.takeOffline(bareJid);
		for (State.Queued q : queued) {
			try {
				XmlReader r = new XmlReader(new StringReader(q.stanza));
				Element e = r.readStanza();
				if (e == null) {
					continue;
				}
				if (e.child("delay", "urn:xmpp:delay") == null) {
					e.addChild("delay", "urn:xmpp:delay").attr("from", domain()).attr("stamp", XmppServer.stamp(q.time));
				}
				send(e);
			} catch (IOException ex) {
				Http.log("xmpp", "bad queued stanza: " + ex);
			}
		}
	}

	// ---- IQ ----

	static Element result(Element iq) {
		Element r = new Element("iq").attr("type", "result").attr("id", iq.attr("id"));
		if (iq.attr("to") != null) {
			r.attr("from", iq.attr("to"));
		}
		return r;
	}

	static Element errorElement(String type, String condition) {
		Element err = new Element("error").attr("type", type);
		err.addChild(condition, "urn:ietf:params:xml:ns:xmpp-stanzas");
		return err;
	}

	static Element error(Element iq, String type, String condition) {
		Element r = new Element("iq").attr("type", "error").attr("id", iq.attr("id"));
		if (iq.attr("to") != null) {
			r.attr("from", iq.attr("to"));
		}
		Element payload = iq.first();
		if (payload != null) {
			r.add(payload.copy());
		}
		r.add(errorElement(type, condition));
		return r;
	}

	private void onIq(Element iq) {
		String type = iq.attr("type");
		String to = iq.attr("to");
		Element q = iq.first();
		if ("result".equals(type) || "error".equals(type)) {
			// answers of the client to IQs another client or the server sent it
			if (to != null && state.userByJid(to) != null) {
				iq.attr("from", fullJid);
				server.deliver(to, iq, false);
			}
			return;
		}
		String ns = q == null ? null : q.ns();
		String name = q == null ? "" : q.name;
		if (to != null && state.userByJid(to) != null && !bareJid.equals(XmppServer.bare(to))
				&& !"jabber:iq:last".equals(ns) && !"urn:elvavo:user:profile".equals(ns)) {
			iq.attr("from", fullJid);
			if (!server.deliver(to, iq, false)) {
				send(error(iq, "cancel", "service-unavailable"));
			}
			return;
		}
		if (q == null) {
			send(result(iq));
			return;
		}
		switch (ns == null ? "" : ns) {
			case "urn:xmpp:ping":
				send(result(iq));
				return;
			case "http://jabber.org/protocol/offline":
				flushOffline();
				send(result(iq));
				return;
			case "jabber:iq:roster":
				server.management.roster(this, iq, q);
				return;
			case "urn:elvavo:user:profile":
				server.management.profileIq(this, iq, q);
				return;
			case "urn:xmpp:blocking":
				blocking(iq, q);
				return;
			case "jabber:iq:last":
				lastActivity(iq, to);
				return;
			case "jabber:iq:elvavo:management":
			case "urn:elvavo:rpc":
				server.management.rpc(this, iq, q);
				return;
			case "urn:elvavo:filesharing":
				allocate(iq, q);
				return;
			case "urn:elvavo:group":
			case "jabber:iq:search":
			case "urn:elvavo:conference":
			case "urn:xmpp:elvavo:archive":
				server.groups.iq(this, iq, q);
				return;
			case "urn:xmpp:receipts":
			case "jabber:iq:version":
				send(result(iq));
				return;
			default:
				Http.log("xmpp", "no handler for " + name + " " + ns);
				send(error(iq, "cancel", "feature-not-implemented"));
		}
	}

	private void blocking(Element iq, Element q) {
		if ("blocklist".equals(q.name)) {
			Element r = result(iq);
			Element list = r.addChild("blocklist", "urn:xmpp:blocking");
			synchronized (user.blocked) {
				for (String jid : user.blocked) {
					list.addChild("item", null).attr("jid", jid);
				}
			}
			send(r);
			return;
		}
		boolean block = "block".equals(q.name);
		if (!block && !"unblock".equals(q.name)) {
			send(error(iq, "cancel", "bad-request"));
			return;
		}
		List<Element> items = q.children("item");
		if (items.isEmpty() && !block) {
			user.blocked.clear();
		}
		for (Element item : items) {
			String jid = XmppServer.bare(item.attr("jid"));
			if (jid == null) {
				continue;
			}
			// the app blocks by phone number: the user with that number is blocked, and named by JID
			State.User target = jid.indexOf('@') < 0 ? state.userByPhone(jid) : null;
			if (target != null) {
				jid = state.bareJid(target);
				item.attr("jid", jid);
			}
			if (block) {
				user.blocked.add(jid);
			} else {
				user.blocked.remove(jid);
			}
		}
		send(result(iq));
		// every session of the user learns of the change (XEP-0191), the app records it from the push
		Element push = new Element("iq").attr("type", "set").attr("id", "push" + State.nextId());
		push.add(q.copy());
		for (XmppSession s : server.sessionsOf(bareJid)) {
			s.send(push.copy().attr("to", s.fullJid));
		}
	}

	private void lastActivity(Element iq, String to) {
		State.User contact = state.userByJid(to);
		if (contact == null) {
			send(error(iq, "cancel", "item-not-found"));
			return;
		}
		long seconds;
		if (contact.blocked.contains(bareJid)) {
			seconds = -1;
		} else if (server.isOnline(to)) {
			seconds = 0;
		} else if (contact.lastSeen == 0) {
			seconds = -1;
		} else {
			seconds = Math.max(1, (System.currentTimeMillis() - contact.lastSeen) / 1000);
		}
		Element r = result(iq);
		r.addChild("query", "jabber:iq:last").attr("seconds", seconds);
		send(r);
	}

	private void allocate(Element iq, Element q) {
		if (!"allocate".equals(q.name)) {
			send(error(iq, "cancel", "feature-not-implemented"));
			return;
		}
		String token = State.randomHex(16);
		state.fileTokens.put(token, bareJid);
		Element r = result(iq);
		Element a = r.addChild("allocate", "urn:elvavo:filesharing").attr("type", "mfs");
		a.addChild("url", null).text(state.config.fileBase());
		a.addChild("token", null).text(token);
		send(r);
	}
}
