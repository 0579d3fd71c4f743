/*
 * Stand-in for the platform's group chat service behind the XMPP server: group create, invite,
 * kick, leave, role and property changes (theme, subject, image, notification), group info and
 * membership queries (with RSM paging), message fan-out by thread, and the group notifications
 * (joined, left, kick, roles, properties) sent to members as messages.
 */
package platform.xmpp;

import platform.State;

import java.util.ArrayList;
import java.util.List;

final class Groups {
	static final String NS = "urn:elvavo:group";
	private final XmppServer server;
	private final State state;
	final Conferences conferences;

	Groups(XmppServer server) {
		this.server = server;
		this.state = server.state;
		this.conferences = new Conferences(server);
	}

	Element groupElement(State.Group g) {
		Element e = new Element("group").attr("id", g.id).attr("version", g.version).attr("createdOn", XmppServer.stamp(g.createdOn));
		if (g.owner != null) {
			e.addChild("owner", null).attr("jid", g.owner);
		}
		synchronized (g) {
			for (State.Member m : g.members.values()) {
				e.add(memberElement(m));
			}
			if (g.subject != null) {
				e.addChild("subject", null).text(g.subject);
			}
			for (State.Property p : g.properties.values()) {
				e.add(propertyElement(p));
			}
		}
		return e;
	}

	private Element memberElement(State.Member m) {
		Element e = new Element("member").attr("jid", m.jid).attr("joinedOn", XmppServer.stamp(m.joinedOn));
		if ("1".equals(m.role)) {
			e.attr("role", "1");
		}
		State.User u = state.userByJid(m.jid);
		if (u != null && u.profile.get("profileName") != null) {
			e.addChild("identity", "urn:elvavo:identity").attr("id", m.jid).attr("type", "GROUP").text(u.profile.get("profileName"));
		}
		return e;
	}

	private static Element propertyElement(State.Property p) {
		Element e = new Element("property").attr("name", p.name).attr("value", p.value).attr("scope", p.scope)
				.attr("setOn", XmppServer.stamp(p.setOn));
		if (p.body != null) {
			e.text(p.body);
		}
		return e;
	}

	/** Sends a notification (child element) about group g to every member, from the actor. */
	private void notifyMembers(State.Group g, String actor, Element notification, List<String> extraRecipients) {
		List<String> to = new ArrayList<>();
		synchronized (g) {
			to.addAll(g.members.keySet());
		}
		if (extraRecipients != null) {
			for (String r : extraRecipients) {
				if (!to.contains(r)) {
					to.add(r);
				}
			}
		}
		for (String member : to) {
			Element m = new Element("message").attr("id", "g" + State.nextId()).attr("type", "groupchat")
					.attr("from", actor).attr("to", member);
			m.addChild("thread", null).text(g.id);
			if ("joined".equals(notification.name) && g.subject != null) {
				// a join carries the group's subject, which the client applies to the group
				m.addChild("subject", null).text(g.subject);
			}
			m.add(notification.copy());
			if (!"joined".equals(notification.name)) {
				// the group's version after the change, which the client orders notifications by
				m.add(new Element("group").attr("id", g.id).attr("version", g.version));
			}
			server.deliver(member, m, true);
		}
	}

	void message(XmppSession s, Element m, String groupId) {
		State.Group g = state.groups.get(groupId);
		if (g == null || !g.members.containsKey(s.bareJid)) {
			if (m.attr("id") != null) {
				s.send(new Element("message").attr("id", m.attr("id")).attr("type", "error").attr("to", s.fullJid)
						.add(XmppSession.errorElement("cancel", "not-allowed")));
			}
			return;
		}
		List<String> members;
		long changed = -1;
		synchronized (g) {
			members = new ArrayList<>(g.members.keySet());
			// theme, image and subject changes travel as group messages and stay with the group
			Element props = m.child("properties", NS);
			if (props != null) {
				for (Element p : props.children("property")) {
					if (p.attr("name") == null) {
						continue;
					}
					State.Property prop = new State.Property();
					prop.name = p.attr("name");
					prop.value = p.attr("value");
					prop.scope = p.attr("scope");
					prop.body = m.childText("body");
					prop.setOn = System.currentTimeMillis();
					g.properties.put(prop.name, prop);
				}
				g.version++;
			}
			if (m.child("subject") != null) {
				g.subject = m.childText("subject");
				g.version++;
			}
			if (props != null || m.child("subject") != null) {
				changed = g.version;
			}
		}
		for (String member : members) {
			// a subject change goes to every member, its author too
			if (member.equals(s.bareJid) && m.child("subject") == null) {
				continue;
			}
			Element copy = m.copy().attr("to", member).attr("type", "groupchat");
			if (member.equals(s.bareJid)) {
				// the author's copy is the group's message, not the one its device already holds
				copy.attr("id", "g" + State.nextId());
			}
			if (copy.child("thread") == null) {
				copy.addChild("thread", null).text(g.id);
			}
			if (changed > 0) {
				// the group's version after the change, which the client applies the change by
				Element version = copy.child("group") != null ? copy.child("group") : copy.addChild("group", null);
				version.attr("id", g.id).attr("version", changed);
			}
			server.deliver(member, copy, true);
		}
	}

	void presenceTo(XmppSession s, Element p) {
		// conference rooms take no presence from users (Conferences sends theirs); other presences are routed by the session
	}

	void iq(XmppSession s, Element iq, Element q) {
		String ns = q.ns();
		if ("jabber:iq:search".equals(ns)) {
			membershipPage(s, iq, q);
			return;
		}
		if (Conferences.NS.equals(ns)) {
			conferences.iq(s, iq, q);
			return;
		}
		if (!NS.equals(ns)) {
			s.send(XmppSession.error(iq, "cancel", "feature-not-implemented"));
			return;
		}
		switch (q.name) {
			case "create":
				create(s, iq, q);
				return;
			case "membership": {
				Element r = XmppSession.result(iq);
				Element list = r.addChild("membership", NS);
				for (State.Group g : groupsOf(s.bareJid)) {
					list.add(groupElement(g));
				}
				s.send(r);
				return;
			}
			default:
		}
		State.Group g = state.groups.get(String.valueOf(q.attr("id")));
		if (g == null) {
			s.send(XmppSession.error(iq, "cancel", "item-not-found"));
			return;
		}
		State.Member self;
		synchronized (g) {
			self = g.members.get(s.bareJid);
		}
		if (self == null) {
			s.send(XmppSession.error(iq, "auth", "forbidden"));
			return;
		}
		switch (q.name) {
			case "query": {
				Element r = XmppSession.result(iq);
				r.addChild("query", NS).attr("id", g.id).add(groupElement(g));
				s.send(r);
				return;
			}
			case "invite": {
				Element joined = new Element("joined", NS);
				synchronized (g) {
					for (Element m : q.children("member")) {
						String jid = XmppServer.bare(m.attr("jid"));
						if (jid == null || g.members.containsKey(jid) || state.userByJid(jid) == null) {
							continue;
						}
						State.Member member = new State.Member();
						member.jid = jid;
						member.role = "1".equals(m.attr("role")) ? "1" : "0";
						member.joinedOn = System.currentTimeMillis();
						g.members.put(jid, member);
						joined.add(memberElement(member));
					}
					g.version++;
				}
				s.send(XmppSession.result(iq));
				joined.add(groupElement(g));
				notifyMembers(g, s.bareJid, joined, null);
				return;
			}
			case "kick": {
				if (!"1".equals(self.role)) {
					s.send(XmppSession.error(iq, "auth", "forbidden"));
					return;
				}
				Element kick = new Element("kick", NS).attr("id", g.id);
				List<String> removed = new ArrayList<>();
				synchronized (g) {
					for (Element m : q.children("member")) {
						String jid = XmppServer.bare(m.attr("jid"));
						State.Member member = jid == null ? null : g.members.remove(jid);
						if (member != null) {
							removed.add(jid);
							kick.addChild("member", null).attr("jid", jid);
						}
					}
					g.version++;
				}
				s.send(XmppSession.result(iq));
				notifyMembers(g, s.bareJid, kick, removed);
				return;
			}
			case "leave": {
				synchronized (g) {
					g.members.remove(s.bareJid);
					if (s.bareJid.equals(g.owner)) {
						g.owner = g.members.isEmpty() ? null : g.members.keySet().iterator().next();
						if (g.owner != null) {
							g.members.get(g.owner).role = "1";
						}
					}
					g.version++;
				}
				s.send(XmppSession.result(iq));
				Element left = new Element("left", NS).attr("id", g.id);
				left.addChild("member", null).attr("jid", s.bareJid);
				notifyMembers(g, s.bareJid, left, null);
				if (g.members.isEmpty()) {
					state.groups.remove(g.id);
				}
				return;
			}
			case "changeroles": {
				if (!"1".equals(self.role)) {
					s.send(XmppSession.error(iq, "auth", "forbidden"));
					return;
				}
				Element roles = new Element("roles", NS).attr("id", g.id);
				synchronized (g) {
					for (Element m : q.children("member")) {
						State.Member member = g.members.get(XmppServer.bare(m.attr("jid")));
						if (member != null) {
							member.role = "1".equals(m.attr("role")) ? "1" : "0";
							roles.add(memberElement(member));
						}
					}
					g.version++;
				}
				s.send(XmppSession.result(iq));
				notifyMembers(g, s.bareJid, roles, null);
				return;
			}
			case "properties": {
				Element props = new Element("properties", NS).attr("id", g.id);
				List<State.Property> userScoped = new ArrayList<>();
				synchronized (g) {
					for (Element p : q.children("property")) {
						State.Property prop = new State.Property();
						prop.name = p.attr("name");
						prop.value = p.attr("value");
						prop.scope = p.attr("scope");
						prop.body = p.text().isEmpty() ? null : p.text();
						prop.setOn = System.currentTimeMillis();
						if (prop.name == null) {
							continue;
						}
						if ("user".equals(prop.scope)) {
							// per-member settings (mute, smart notification) stay with that member
							g.properties.put(prop.name + "/" + s.bareJid, prop);
							userScoped.add(prop);
							continue;
						}
						if ("subject".equals(prop.name)) {
							g.subject = prop.value != null ? prop.value : prop.body;
						}
						g.properties.put(prop.name, prop);
						props.add(propertyElement(prop));
					}
					g.version++;
				}
				s.send(XmppSession.result(iq));
				if (!props.children.isEmpty()) {
					notifyMembers(g, s.bareJid, props, null);
				}
				return;
			}
			default:
				s.send(XmppSession.error(iq, "cancel", "feature-not-implemented"));
		}
	}

	private void create(XmppSession s, Element iq, Element q) {
		Element groupEl = q.child("group");
		State.Group g = new State.Group();
		do {
			g.id = "g" + State.nextId();
		} while (state.groups.containsKey(g.id));
		g.createdOn = System.currentTimeMillis();
		g.owner = s.bareJid;
		State.Member owner = new State.Member();
		owner.jid = s.bareJid;
		owner.role = "1";
		owner.joinedOn = g.createdOn;
		g.members.put(s.bareJid, owner);
		if (groupEl != null) {
			for (Element m : groupEl.children("member")) {
				String jid = XmppServer.bare(m.attr("jid"));
				if (jid == null || g.members.containsKey(jid) || state.userByJid(jid) == null) {
					continue;
				}
				State.Member member = new State.Member();
				member.jid = jid;
				member.role = "1".equals(m.attr("role")) ? "1" : "0";
				member.joinedOn = g.createdOn;
				g.members.put(jid, member);
			}
			g.subject = groupEl.childText("subject");
			for (Element p : groupEl.children("property")) {
				if (p.attr("name") == null) {
					continue;
				}
				State.Property prop = new State.Property();
				prop.name = p.attr("name");
				prop.value = p.attr("value");
				prop.scope = p.attr("scope");
				prop.setOn = g.createdOn;
				g.properties.put(prop.name, prop);
			}
		}
		state.groups.put(g.id, g);
		Element channels = groupEl == null ? null : groupEl.child("channels", Conferences.NS);
		if (channels != null) {
			conferences.groupCreated(g.id, channels);
		}
		Element r = XmppSession.result(iq);
		r.add(new Element("group").attr("id", g.id).attr("version", g.version).attr("createdOn", XmppServer.stamp(g.createdOn)));
		s.send(r);
		Element joined = new Element("joined", NS);
		for (State.Member m : g.memberList()) {
			joined.add(memberElement(m));
		}
		joined.add(groupElement(g));
		notifyMembers(g, s.bareJid, joined, null);
	}

	private List<State.Group> groupsOf(String bareJid) {
		List<State.Group> list = new ArrayList<>();
		for (State.Group g : state.groups.values()) {
			synchronized (g) {
				if (g.members.containsKey(bareJid)) {
					list.add(g);
				}
			}
		}
		list.sort((a, b) -> compareIds(a.id, b.id));
		return list;
	}

	/** Group ids in creation order: shorter numbers first, then by digits. */
	private static int compareIds(String a, String b) {
		return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
	}

	private void membershipPage(XmppSession s, Element iq, Element q) {
		Element set = q.child("set");
		int max = 10;
		String after = null;
		if (set != null) {
			try {
				max = Integer.parseInt(set.childText("max").trim());
			} catch (RuntimeException e) {
				max = 10;
			}
			after = set.childText("after");
		}
		List<State.Group> all = groupsOf(s.bareJid);
		Element r = XmppSession.result(iq);
		Element list = r.addChild("membership", NS);
		String last = null;
		int count = 0;
		for (State.Group g : all) {
			if (after != null && !after.isEmpty() && compareIds(g.id, after) <= 0) {
				continue;
			}
			if (count++ >= max) {
				break;
			}
			list.add(groupElement(g));
			last = g.id;
		}
		Element rsm = r.addChild("set", "http://jabber.org/protocol/rsm");
		if (last != null) {
			rsm.addChild("last", null).text(last);
		}
		rsm.addChild("count", null).text(String.valueOf(all.size()));
		s.send(r);
	}
}
