/*
 * Stand-in for the platform's conference (MIMS) service behind the XMPP server: the JSON
 * requests in <elvavo-request xmlns="urn:elvavo:conference"> sent to conf.<carrier>
 * (JoinConference, QueryConferenceInfo, CreateGroupChannels, RemoveGroupChannels,
 * SetParticipantChannels, TerminateConference), answered from each conference's state; joins
 * are pointed at the conference SBC, and members learn of changes by a "media" message. A group's
 * conference is the group's own (its id is the session id): only members join it, and the SBC
 * bridges only the calls of those who joined or, while it runs, of the members it invited. Those in
 * a group's conference get a room presence from <group id>@conf.<carrier> for each user in it, and
 * an unavailable one when a user leaves.
 */
package platform.xmpp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import platform.Http;
import platform.State;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Conferences {
	static final String NS = "urn:elvavo:conference";
	private final XmppServer server;
	private final State state;
	private final Map<String, Conference> bySession = new ConcurrentHashMap<>();
	private final Map<String, Conference> byGroup = new ConcurrentHashMap<>();

	static final class Conference {
		String groupId;
		String sessionId;
		int version = 1;
		JsonNode channels = Http.json.createObjectNode().putArray("channel");
		/** member JID -> its channel list */
		final Map<String, JsonNode> members = new LinkedHashMap<>();
		/** the JIDs that joined and have not left */
		final Set<String> joined = new LinkedHashSet<>();
	}

	Conferences(XmppServer server) {
		this.server = server;
		this.state = server.state;
	}

	/** A group created with preset channels (<channels xmlns="urn:elvavo:conference">). */
	void groupCreated(String groupId, Element channels) {
		Conference c = new Conference();
		c.groupId = groupId;
		c.sessionId = groupId;
		ArrayNode list = Http.json.createArrayNode();
		for (Element ch : channels.children("channel")) {
			ObjectNode n = list.addObject();
			n.put("type", ch.attr("type"));
			n.put("direction", ch.attr("direction"));
		}
		c.channels = list;
		byGroup.put(groupId, c);
		bySession.put(c.sessionId, c);
	}

	/** The conference of a group the platform knows, made on its first use. */
	private Conference forGroup(String groupId) {
		Conference c = byGroup.get(groupId);
		if (c == null && state.groups.containsKey(groupId)) {
			c = new Conference();
			c.groupId = groupId;
			c.sessionId = groupId;
			Conference had = byGroup.putIfAbsent(groupId, c);
			if (had != null) {
				return had;
			}
			bySession.put(c.sessionId, c);
		}
		return c;
	}

	private Conference forSession(String sessionId, String caller) {
		Conference c = sessionId == null ? null : bySession.get(sessionId);
		if (c == null && sessionId != null) {
			// a session named by its group (id or room JID)
			c = forGroup(XmppSession.localPart(sessionId));
		}
		if (c == null && sessionId != null) {
			c = new Conference();
			c.sessionId = sessionId;
			bySession.put(sessionId, c);
		}
		return c;
	}

	void iq(XmppSession s, Element iq, Element q) {
		JsonNode req;
		try {
			req = Http.json.readTree(q.text().trim());
		} catch (IOException | RuntimeException e) {
			s.send(XmppSession.error(iq, "modify", "bad-request"));
			return;
		}
		String type = String.valueOf(Http.text(req, "@type"));
		ObjectNode res = Http.json.createObjectNode();
		Conference c;
		Set<String> were = null;
		switch (type) {
			case "JoinConference": {
				c = forSession(Http.text(req, "sessionId"), s.bareJid);
				State.Group group = c.groupId == null ? null : state.groups.get(c.groupId);
				if (group != null && !group.members.containsKey(s.bareJid)) {
					s.send(XmppSession.error(iq, "auth", "forbidden"));
					return;
				}
				boolean first;
				synchronized (c) {
					first = c.joined.isEmpty();
					c.joined.add(s.bareJid);
					c.members.put(s.bareJid, c.channels.deepCopy());
					c.version++;
				}
				if (first) {
					invite(c, s.bareJid);
				}
				// the region names the SBC host the client connects its media to
				res.put("region", state.config.publicHost);
				res.put("sessionId", c.sessionId);
				ObjectNode sbc = res.putArray("sbcConnections").addObject();
				sbc.put("address", state.config.publicHost);
				sbc.put("port", state.config.conferenceSbcPort);
				sbc.put("protocol", "udp");
				break;
			}
			case "QueryConferenceInfo": {
				String gid = XmppSession.localPart(Http.text(req, "jid"));
				c = gid == null ? null : forGroup(gid);
				if (c == null) {
					s.send(XmppSession.error(iq, "cancel", "item-not-found"));
					return;
				}
				info(c, res);
				break;
			}
			case "CreateGroupChannels":
				c = forSession(Http.text(req, "sessionId"), s.bareJid);
				synchronized (c) {
					c.channels = req.path("channels").path("channel").deepCopy();
					c.version++;
				}
				break;
			case "RemoveGroupChannels":
				c = forSession(Http.text(req, "sessionId"), s.bareJid);
				synchronized (c) {
					c.channels = Http.json.createArrayNode();
					c.version++;
				}
				break;
			case "SetParticipantChannels":
				c = forSession(Http.text(req, "sessionId"), s.bareJid);
				synchronized (c) {
					if (req.path("reset").asBoolean(false)) {
						c.members.replaceAll((k, v) -> Http.json.createArrayNode());
					}
					for (JsonNode m : req.path("members").path("member")) {
						String jid = Http.text(m, "jid");
						if (jid != null) {
							c.members.put(XmppServer.bare(jid), m.path("channels").path("channel").deepCopy());
						}
					}
					c.version++;
				}
				break;
			case "TerminateConference": {
				String gid = XmppSession.localPart(Http.text(req, "jid"));
				c = gid == null ? null : byGroup.get(gid);
				if (c == null) {
					c = bySession.get(String.valueOf(gid));
				}
				if (c == null) {
					s.send(XmppSession.error(iq, "cancel", "item-not-found"));
					return;
				}
				synchronized (c) {
					were = new LinkedHashSet<>(c.joined);
					c.members.clear();
					c.joined.clear();
					c.version++;
				}
				closed(c);
				break;
			}
			default:
				s.send(XmppSession.error(iq, "cancel", "feature-not-implemented"));
				return;
		}
		Element r = XmppSession.result(iq);
		try {
			r.addChild("elvavo-response", NS).cdata(Http.json.writeValueAsString(res));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		s.send(r);
		if (c != null && c.groupId != null && !"QueryConferenceInfo".equals(type)) {
			notifyMembers(c);
		}
		if ("JoinConference".equals(type)) {
			cameIn(c, s.bareJid);
		}
		if (were != null) {
			for (String jid : were) {
				roomPresence(c, jid, false, were);
			}
		}
	}

	private Conference named(String conference) {
		Conference c = conference == null ? null : bySession.get(conference);
		return c != null || conference == null ? c : byGroup.get(XmppSession.localPart(conference));
	}

	/**
	 * The SBC bridges a user who joined the conference, or a member of its group while it runs (an
	 * invitee answering); the bridged user is then in the conference.
	 */
	boolean enter(String conference, String jid) {
		Conference c = named(conference);
		if (c == null) {
			return false;
		}
		State.Group g = c.groupId == null ? null : state.groups.get(c.groupId);
		synchronized (c) {
			if (c.joined.contains(jid) || (!c.joined.isEmpty() && g != null && g.members.containsKey(jid))) {
				if (c.joined.add(jid)) {
					cameIn(c, jid);
				}
				return true;
			}
			return false;
		}
	}

	/** Whether the user joined the conference (its session or group id) and has not left it. */
	boolean joined(String conference, String jid) {
		Conference c = named(conference);
		if (c == null) {
			return false;
		}
		synchronized (c) {
			return c.joined.contains(jid);
		}
	}

	/** The user's call to the conference ended: it has left, and a next join rings the others again once all left. */
	void left(String conference, String jid) {
		Conference c = named(conference);
		if (c != null) {
			Set<String> were;
			synchronized (c) {
				were = new LinkedHashSet<>(c.joined);
				c.joined.remove(jid);
			}
			if (were.contains(jid)) {
				roomPresence(c, jid, false, were);
			}
		}
	}

	/** Everyone in the conference gets the room presence of a user who came in, who gets each of theirs. */
	private void cameIn(Conference c, String jid) {
		Set<String> in;
		synchronized (c) {
			in = new LinkedHashSet<>(c.joined);
		}
		roomPresence(c, jid, true, in);
		for (String other : in) {
			if (!other.equals(jid)) {
				roomPresence(c, other, true, Collections.singleton(jid));
			}
		}
	}

	/**
	 * A room presence from <group id>@conf.<carrier> naming a user in its member element: available,
	 * with that user's channels (none when it has none, and the client takes the conference's) and
	 * the conference session, or unavailable, to each of the users.
	 */
	private void roomPresence(Conference c, String jid, boolean available, Collection<String> users) {
		if (c.groupId == null) {
			return;
		}
		Element p = new Element("presence").attr("from", c.groupId + "@conf." + state.config.carrier);
		Element member = p.addChild("member", "jabber:client").attr("jid", jid);
		if (available) {
			JsonNode channels;
			synchronized (c) {
				channels = c.members.get(jid);
			}
			if (channels != null && channels.size() > 0) {
				Element list = member.addChild("channels", NS);
				for (JsonNode ch : channels) {
					list.addChild("channel", NS).attr("type", ch.path("type").asText()).attr("direction", ch.path("direction").asText());
				}
			}
			p.addChild("session", "jabber:client").attr("id", c.sessionId);
		} else {
			p.attr("type", "unavailable");
		}
		for (String user : users) {
			server.deliver(user, p.copy().attr("to", user), false);
		}
	}

	private Map<String, String> payload(Conference c) {
		Map<String, String> attrs = new LinkedHashMap<>();
		attrs.put("thread", c.groupId);
		attrs.put("sessionId", c.sessionId);
		attrs.put("region", state.config.publicHost);
		attrs.put("address", state.config.publicHost);
		attrs.put("port", String.valueOf(state.config.conferenceSbcPort));
		attrs.put("protocol", "udp");
		boolean video = false;
		for (JsonNode ch : c.channels) {
			video |= "video".equals(ch.path("type").asText());
		}
		attrs.put("media", video ? "audio|video" : "audio");
		return attrs;
	}

	/** The first join of a group's conference rings the other members (c.m.n.c.c.i). */
	private void invite(Conference c, String caller) {
		State.Group g = c.groupId == null ? null : state.groups.get(c.groupId);
		if (g == null) {
			return;
		}
		Map<String, String> attrs = payload(c);
		attrs.put("from", caller);
		for (State.Member m : g.memberList()) {
			if (!m.jid.equals(caller)) {
				server.notifyUser(m.jid, "c.m.n.c.c.i", "", attrs, null);
			}
		}
	}

	/** A terminated conference is closed for every member (c.m.n.c.s.c). */
	private void closed(Conference c) {
		State.Group g = c.groupId == null ? null : state.groups.get(c.groupId);
		if (g == null) {
			return;
		}
		for (State.Member m : g.memberList()) {
			server.notifyUser(m.jid, "c.m.n.c.s.c", "", payload(c), null);
		}
	}

	private void info(Conference c, ObjectNode res) {
		synchronized (c) {
			res.put("groupId", c.groupId);
			res.put("version", c.version);
			res.putObject("channels").set("channel", c.channels.deepCopy());
			ArrayNode members = res.putObject("members").putArray("member");
			for (Map.Entry<String, JsonNode> m : c.members.entrySet()) {
				ObjectNode n = members.addObject();
				n.put("jid", m.getKey());
				n.putObject("channels").set("channel", m.getValue().deepCopy());
			}
		}
	}

	/** The conference state as a "media" message to every group member. */
	private void notifyMembers(Conference c) {
		State.Group g = state.groups.get(c.groupId);
		if (g == null) {
			return;
		}
		ObjectNode body = Http.json.createObjectNode();
		info(c, body);
		String json;
		try {
			json = Http.json.writeValueAsString(body);
		} catch (IOException e) {
			return;
		}
		String room = c.groupId + "@conf." + state.config.carrier;
		for (State.Member m : g.memberList()) {
			Element msg = new Element("message").attr("id", "c" + State.nextId()).attr("from", room).attr("to", m.jid);
			msg.addChild("media", NS).addChild("conference", NS).attr("version", c.version).cdata(json);
			server.deliver(m.jid, msg, false);
		}
	}
}
