/*
 * Stand-in for the platform's XMPP server (plain TCP, no TLS offered): accepts the app's
 * connections, keeps the bound sessions by JID and routes stanzas between them, queueing
 * stanzas for users who are offline (delivered later with a delay stamp).
 */
package platform.xmpp;

import platform.Http;
import platform.State;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XmppServer {
	final State state;
	private ServerSocket serverSocket;
	private Thread acceptThread;
	private volatile boolean running;
	/** bare JID -> bound sessions */
	private final Map<String, List<XmppSession>> sessions = new ConcurrentHashMap<>();
	private final List<XmppSession> all = new CopyOnWriteArrayList<>();
	final Management management;
	final Groups groups;

	public XmppServer(State state) {
		this.state = state;
		this.management = new Management(this);
		this.groups = new Groups(this);
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket(state.config.xmppPort, 50, InetAddress.getByName(state.config.bindAddress));
		running = true;
		acceptThread = new Thread(() -> {
			while (running) {
				try {
					Socket s = serverSocket.accept();
					XmppSession session = new XmppSession(this, s);
					all.add(session);
					Thread t = new Thread(session, "xmpp-" + s.getPort());
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					if (running) {
						Http.log("xmpp", "accept failed: " + e);
					}
				}
			}
		}, "xmpp-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
		Http.log("xmpp", "listening on " + state.config.bindAddress + ":" + state.config.xmppPort + " (domain " + state.config.carrier + ")");
	}

	public void stop() {
		running = false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException ignored) {
			// closing anyway
		}
		for (XmppSession s : all) {
			s.close();
		}
	}

	void removed(XmppSession session) {
		all.remove(session);
		if (session.bareJid != null) {
			List<XmppSession> list = sessions.get(session.bareJid);
			if (list != null) {
				list.remove(session);
			}
		}
	}

	void bound(XmppSession session) {
		List<XmppSession> list = sessions.computeIfAbsent(session.bareJid, k -> new CopyOnWriteArrayList<>());
		for (XmppSession old : list) {
			if (session.fullJid.equals(old.fullJid)) {
				Http.log("xmpp", "replacing session " + old.fullJid);
				list.remove(old);
				old.close();
			}
		}
		list.add(session);
	}

	public List<XmppSession> sessionsOf(String jid) {
		String bare = bare(jid);
		List<XmppSession> list = sessions.get(bare);
		List<XmppSession> result = new ArrayList<>();
		if (list == null) {
			return result;
		}
		String resource = resource(jid);
		for (XmppSession s : list) {
			if (s.bound && (resource == null || resource.equals(s.resource))) {
				result.add(s);
			}
		}
		return result;
	}

	/** Ends the sessions of a full JID (a device that lost its account). */
	public void disconnect(String fullJid) {
		for (XmppSession s : sessionsOf(fullJid)) {
			s.close();
		}
	}

	public boolean isOnline(String jid) {
		for (XmppSession s : sessionsOf(bare(jid))) {
			if (s.available) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a stanza to a user (every session of a bare JID, or the one of a full JID). With
	 * queue, a user with no session gets it stored for later. Returns true if delivered now.
	 */
	public boolean deliver(String to, Element stanza, boolean queue) {
		List<XmppSession> targets = sessionsOf(to);
		if (targets.isEmpty() && resource(to) != null) {
			targets = sessionsOf(bare(to));
		}
		for (XmppSession s : targets) {
			s.send(stanza);
		}
		if (targets.isEmpty() && queue && state.userByJid(to) != null) {
			state.queueOffline(bare(to), stanza.toXml(null));
			return false;
		}
		return !targets.isEmpty();
	}

	/**
	 * A server-originated notification: a message from team@carrier tagged "system" whose body is
	 * {"type":..., "body":..., "attributes":[{name,value}]}, to every session of a user (queued
	 * when none), or to all but one session when except is given.
	 */
	/** Contacts holding the user in their roster get the user's new profile. */
	public void profileChanged(State.User u) {
		management.profileChanged(u);
	}

	/** Tells the user's devices their balance, as a balance-info notification. */
	public void notifyBalance(State.User u) {
		Map<String, String> balance = new java.util.LinkedHashMap<>();
		balance.put("balance", String.valueOf(u.credit));
		balance.put("currency", "840");
		balance.put("accountStatus", "1");
		balance.put("creditStatus", u.credit > 0 ? "1" : "0");
		// seconds from 1900, as the app reads it: the Unix epoch, the "no expiry" of creditInfo
		balance.put("expirationDate", "2208988800");
		notifyUser(state.bareJid(u), "c.m.n.b.i", "", balance, null);
	}

	public void notifyUser(String bareJid, String type, String body, Map<String, String> attributes, XmppSession except) {
		try {
			com.fasterxml.jackson.databind.node.ObjectNode n = Http.json.createObjectNode();
			n.put("type", type);
			n.put("body", body);
			com.fasterxml.jackson.databind.node.ArrayNode attrs = n.putArray("attributes");
			if (attributes != null) {
				for (Map.Entry<String, String> a : attributes.entrySet()) {
					attrs.addObject().put("name", a.getKey()).put("value", a.getValue());
				}
			}
			Element m = new Element("message").attr("id", "sys" + State.nextId()).attr("type", "chat")
					.attr("from", "team@" + state.config.carrier).attr("to", bareJid);
			m.addChild("body", null).text(Http.json.writeValueAsString(n));
			m.addChild("tags", "urn:elvavo").text("system");
			if (except == null) {
				deliver(bareJid, m, true);
			} else {
				for (XmppSession s : sessionsOf(bareJid)) {
					if (s != except) {
						s.send(m.copy().attr("to", s.fullJid));
					}
				}
			}
		} catch (com.fasterxml.jackson.core.JsonProcessingException e) {
			Http.log("xmpp", "notification failed: " + e);
		}
	}

	/** Whether the user is in the conference (its session or group id). */
	public boolean inConference(String conference, String bareJid) {
		return groups.conferences.joined(conference, bareJid);
	}

	/** A call to the conference bridge: whether the user may be in the conference; it is then. */
	public boolean enterConference(String conference, String bareJid) {
		return groups.conferences.enter(conference, bareJid);
	}

	/** The user's call to the conference ended. */
	public void leftConference(String conference, String bareJid) {
		groups.conferences.left(conference, bareJid);
	}

	public static String bare(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		return slash >= 0 ? jid.substring(0, slash) : jid;
	}

	public static String resource(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		return slash >= 0 ? jid.substring(slash + 1) : null;
	}

	public static String stamp(long time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time));
	}
}
