/*
 * Stand-in for the platform's management services behind the XMPP server: the JSON-over-IQ RPC
 * (<elvavo-request xmlns="jabber:iq:elvavo:management"> and <query xmlns="urn:elvavo:rpc">, each
 * answered with a JSON body naming its "@type") for login, profiles, preferences, push tokens,
 * address-book sync, devices, user search, recommendations, reports, rates and credit; and the
 * roster (jabber:iq:roster with the extended items) and profile IQs built from the same State.
 */
package platform.xmpp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import platform.Http;
import platform.SignupServer;
import platform.State;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Management {
	private final XmppServer server;
	private final State state;
	private final Store store;

	Management(XmppServer server) {
		this.server = server;
		this.state = server.state;
		this.store = new Store(server);
	}

	// ---- roster ----

	Element rosterItemElement(State.RosterItem item) {
		Element e = new Element("item").attr("jid", item.jid).attr("name", item.name)
				.attr("subscription", item.subscription == null ? "none" : item.subscription);
		State.User contact = state.userByJid(item.jid);
		if (contact != null) {
			e.attr("verified", contact.verified);
		}
		if ("native".equals(item.source)) {
			e.attr("source", "native");
		}
		Element c = item.nativeUid != null ? e.addChild("nativeContact", null).attr("uid", item.nativeUid) : e.addChild("elvavoContact", null);
		String phone = contact != null && contact.phone != null ? contact.phone : item.phone;
		if (item.nativeUid != null) {
			c.addChild("phoneNumber", null).text(item.nativePhone);
			c.addChild("normalizedPhoneNumber", null).text(phone);
		} else if (phone != null) {
			c.addChild("phoneNumber", null).text(phone);
			c.addChild("normalizedPhoneNumber", null).text(phone);
		}
		for (String g : item.groups) {
			e.addChild("group", null).text(g);
		}
		if (contact != null && !contact.profile.isEmpty()) {
			e.add(profileElement(contact));
		}
		return e;
	}

	Element profileElement(State.User u) {
		Element p = new Element("profile", "urn:elvavo:user:profile");
		for (Map.Entry<String, String> a : u.profile.entrySet()) {
			p.addChild("attribute", null).attr("name", a.getKey()).text(a.getValue());
		}
		return p;
	}

	void roster(XmppSession s, Element iq, Element q) {
		State.User u = s.user;
		if ("get".equals(iq.attr("type"))) {
			Element r = XmppSession.result(iq);
			Element query = r.addChild("query", "jabber:iq:roster").attr("ver", String.valueOf(u.rosterVersion));
			if ("social".equals(q.attr("source"))) {
				// no social network is connected to this platform: an empty social roster
				query.attr("source", "social").attr("socialType", q.attr("socialType")).attr("socialId", q.attr("socialId"));
			} else {
				for (State.RosterItem item : u.roster.values()) {
					if (!"none".equals(item.subscription) || item.ask != null || "native".equals(item.source)) {
						query.add(rosterItemElement(item));
					}
				}
			}
			s.send(r);
			return;
		}
		for (Element itemEl : q.children("item")) {
			String jid = XmppServer.bare(itemEl.attr("jid"));
			if (jid == null) {
				continue;
			}
			if ("remove".equals(itemEl.attr("subscription"))) {
				State.RosterItem removed = u.roster.remove(jid);
				if (removed != null) {
					removed.subscription = "remove";
					pushRoster(u, removed);
				}
				continue;
			}
			State.RosterItem item = s.rosterItem(u, jid);
			if (itemEl.attr("name") != null) {
				item.name = itemEl.attr("name");
			}
			item.groups.clear();
			for (Element g : itemEl.children("group")) {
				item.groups.add(g.text());
			}
			pushRoster(u, item);
		}
		s.send(XmppSession.result(iq));
	}

	/** Sends a roster push of one item to every session of its owner. */
	void pushRoster(State.User owner, State.RosterItem item) {
		owner.rosterVersion++;
		String bare = state.bareJid(owner);
		for (XmppSession s : server.sessionsOf(bare)) {
			Element push = new Element("iq").attr("type", "set").attr("id", "push" + State.nextId()).attr("to", s.fullJid);
			push.addChild("query", "jabber:iq:roster").attr("ver", String.valueOf(owner.rosterVersion)).add(rosterItemElement(item));
			s.send(push);
		}
	}

	void profileIq(XmppSession s, Element iq, Element q) {
		if ("set".equals(iq.attr("type"))) {
			for (Element a : q.children("attribute")) {
				if (a.attr("name") != null) {
					s.user.profile.put(a.attr("name"), a.text());
				}
			}
			s.send(XmppSession.result(iq));
			profileChanged(s.user);
			return;
		}
		State.User target = iq.attr("to") == null ? s.user : state.userByJid(iq.attr("to"));
		if (target == null) {
			s.send(XmppSession.error(iq, "cancel", "item-not-found"));
			return;
		}
		s.send(XmppSession.result(iq).add(profileElement(target)));
	}

	/** Contacts holding the user in their roster get the new details. */
	void profileChanged(State.User u) {
		String jid = state.bareJid(u);
		for (State.User other : state.users.values()) {
			State.RosterItem item = other.roster.get(jid);
			if (item != null) {
				pushRoster(other, item);
			}
		}
	}

	// ---- RPC ----

	void rpc(XmppSession s, Element iq, Element q) {
		JsonNode req;
		try {
			req = Http.json.readTree(q.text().trim());
		} catch (IOException e) {
			s.send(managementError(iq, 400, "BAD_REQUEST"));
			return;
		}
		String type = Http.text(req, "@type");
		ObjectNode res = Http.json.createObjectNode();
		String responseType = type == null ? "Response" : type.replaceAll("Request(V2)?$", "Response$1");
		res.put("@type", responseType);
		if (req.hasNonNull("requestId")) {
			res.put("requestId", req.get("requestId").asText());
		}
		State.User u = s.user;
		// friends an address-book sync made, pushed once the app has the sync's answer
		List<State.RosterItem> matched = new ArrayList<>();
		switch (type == null ? "" : type) {
			case "UserLoginRequest":
				login(s, req, res);
				break;
			case "GetUserProfileRequest":
				res.set("queryResponses", profiles(req));
				break;
			case "UpdateUserProfileRequest":
				for (JsonNode a : req.path("userProfile")) {
					if (a.hasNonNull("name")) {
						if (a.hasNonNull("value")) {
							u.profile.put(a.get("name").asText(), a.get("value").asText());
						} else {
							u.profile.remove(a.get("name").asText());
						}
					}
				}
				profileChanged(u);
				server.notifyUser(s.bareJid, "c.m.n.e.p.u", "", null, s);
				break;
			case "GetUserPreferencesRequest":
				res.set("preferences", Http.json.valueToTree(u.preferences));
				break;
			case "UserPreferencesRequest":
				for (JsonNode a : req.path("attributes")) {
					String name = Http.text(a, "name");
					if (name == null) {
						continue;
					}
					if ("REMOVE".equals(Http.text(a, "action")) || "DELETE".equals(Http.text(a, "action"))) {
						u.preferences.remove(name);
					} else {
						u.preferences.put(name, a.path("value").asText(""));
					}
				}
				server.notifyUser(s.bareJid, "c.m.n.e.pref.u", "", null, s);
				break;
			case "UpdatePushTokenRequest":
				req.path("pushTokens").fields().forEachRemaining(f -> {
					String token = f.getValue().isObject() ? Http.text(f.getValue(), "token") : f.getValue().asText();
					if (token != null) {
						u.pushTokens.put(f.getKey(), token);
					}
				});
				// the answer carries the tokens now held, in the request's form
				ObjectNode held = res.putObject("pushTokens");
				u.pushTokens.forEach((kind, token) -> held.putObject(kind).put("token", token));
				break;
			case "SyncAddressBookRequest":
				res.set("applicationUsers", syncAddressBook(s, req, matched));
				break;
			case "ActiveDeviceListRequest":
				res.set("devices", devices(u));
				break;
			case "DeactivateDeviceRequest":
				deactivate(u, Http.text(req, "target_device_id"));
				break;
			case "DeactivateAllDevices":
				for (State.Device d : new ArrayList<>(u.devices.values())) {
					if (req.path("include_this").asBoolean(false) || !d.deviceId.equals(s.resource)) {
						deactivate(u, d.deviceId);
					}
				}
				break;
			case "FindSingleUserRequest": {
				String value = Http.text(req, "attributeValue");
				State.User found = "PIN".equals(Http.text(req, "attributeType")) ? byPin(value) : state.userByPhone(value);
				if (found != null && !found.blocked.contains(s.bareJid)) {
					res.set("result", details(found));
				}
				break;
			}
			case "FindUsersByLocationRequest": {
				if (req.has("currentLatitude") && req.has("currentLongitude")) {
					u.latitude = req.get("currentLatitude").asDouble();
					u.longitude = req.get("currentLongitude").asDouble();
				}
				double radius = req.path("requiredRadius").asDouble(0);
				ArrayNode list = res.putArray("recommendations");
				for (State.User other : state.users.values()) {
					if (other == u || Double.isNaN(other.latitude) || Double.isNaN(u.latitude) || other.blocked.contains(s.bareJid)) {
						continue;
					}
					double distance = distanceKm(u, other);
					if (radius <= 0 || distance <= radius) {
						ObjectNode d = details(other);
						d.put("distance", distance);
						list.add(d);
					}
				}
				break;
			}
			case "GetRecommendationsRequest": {
				ArrayNode list = res.putArray("recommendations");
				for (State.User other : state.users.values()) {
					String jid = state.bareJid(other);
					if (other == u || u.roster.containsKey(jid) || u.removedRecommendations.contains(jid) || u.blocked.contains(jid)) {
						continue;
					}
					// a user who holds my number without being on my roster
					if (u.phone != null && other.addressBook.contains(State.digits(u.phone))) {
						ObjectNode r = details(other);
						r.put("reason", "NATIVE_NON_RECIPROCAL");
						list.add(r);
					}
				}
				break;
			}
			case "RemoveRecommendationRequest":
				u.removedRecommendations.add(Http.text(req, "targetUsername") + "@" + Http.text(req, "targetCarrierName"));
				break;
			case "ReportUserRequest": {
				Http.log("xmpp", "report from " + s.bareJid + ": " + req);
				// the app reports by phone number: the number comes as the carrier name, with no user name
				String target = Http.text(req, "targetUsername");
				State.User reported = target == null || target.isEmpty() ? state.userByPhone(Http.text(req, "targetCarrierName"))
						: state.userByJid(target + "@" + Http.text(req, "targetCarrierName"));
				if (reported != null) {
					u.reported.add(state.bareJid(reported));
				}
				break;
			}
			case "GetCreditRequest":
				res.set("creditInformation", SignupServer.creditInfo(u));
				break;
			case "GetRatesRequest":
				rates(req, res);
				break;
			case "EarnCreditRequest":
				// credit is earned by what the platform's campaigns decide; none run here
				res.put("retryAfterMinutes", 60);
				res.put("earnedAmount", 0.0);
				res.put("updatedCreditBalance", u.credit);
				res.put("remainingEventsLeft", 0);
				break;
			case "UserAddIdentityRequestV2":
				if (!addIdentity(u, req, res)) {
					s.send(managementError(iq, 403, "IDENTITY_NOT_VERIFIED"));
					return;
				}
				break;
			case "UserRemoveIdentityRequestV2": {
				String id = Http.text(req.path("userIdentity"), "identifier");
				u.additionalIdentities.remove(id);
				state.identities.remove(State.identityKey(Http.text(req.path("userIdentity"), "identifierType"), id));
				break;
			}
			case "InviteMappingRequest": {
				String tx = "inv-" + State.nextId();
				String phone = Http.text(req, "phoneNumber");
				u.invites.put(tx, phone == null ? String.valueOf(req) : phone);
				res.put("transactionId", tx);
				break;
			}
			case "QrCodeValidationRequest": {
				// this signed-in user vouches for the device showing the code
				State.QrCode qr = state.qrCodes.get(String.valueOf(Http.text(req, "validationCode")));
				if (qr == null || u.phone == null) {
					s.send(managementError(iq, 404, "CODE_NOT_FOUND"));
					return;
				}
				qr.phone = u.phone;
				qr.countryCode = Http.text(req, "country") != null ? Http.text(req, "country") : u.countryCode;
				qr.verificationToken = State.randomHex(16);
				qr.verified = true;
				break;
			}
			case "UpdateSocialAuthorizationTokenRequest":
				u.socialTokens.put(String.valueOf(Http.text(req, "networkType")), String.valueOf(Http.text(req, "socialAuthorizationToken")));
				break;
			case "SocialDeactivationRequest":
				u.socialTokens.remove(String.valueOf(Http.text(req, "networkType")));
				break;
			case "UserDeactivationRequest":
				for (State.Device d : u.devices.values()) {
					d.active = false;
				}
				break;
			default:
				if (!handleStore(s, type, req, res)) {
					Http.log("xmpp", "management request " + type + " has no handler");
					s.send(managementError(iq, 501, "NOT_SUPPORTED"));
					return;
				}
				if (res.has(Store.REFUSAL)) {
					Element r = managementError(iq, 403, "FORBIDDEN");
					r.child("error").addChild("text", "urn:ietf:params:xml:ns:xmpp-stanzas").text(res.get(Store.REFUSAL).asText());
					s.send(r);
					return;
				}
		}
		Element r = XmppSession.result(iq);
		Element body = "query".equals(q.name)
				? r.addChild("query", "urn:elvavo:rpc").attr("node", q.attr("node"))
				: r.addChild("elvavo-response", "jabber:iq:elvavo:management");
		try {
			body.cdata(Http.json.writeValueAsString(res));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		s.send(r);
		for (State.RosterItem item : matched) {
			pushRoster(u, item);
		}
	}

	static Element managementError(Element iq, int code, String name) {
		Element r = new Element("iq").attr("type", "error").attr("id", iq.attr("id"));
		if (iq.attr("to") != null) {
			r.attr("from", iq.attr("to"));
		}
		Element err = r.addChild("error", null).attr("type", "cancel").attr("code", code);
		err.addChild("undefined-condition", "urn:ietf:params:xml:ns:xmpp-stanzas");
		err.addChild("management-error", "jabber:iq:elvavo:management").attr("code", code).attr("name", name);
		return r;
	}

	private void login(XmppSession s, JsonNode req, ObjectNode res) {
		State.User u = s.user;
		State.Device d = u.devices.get(s.resource);
		JsonNode info = req.path("deviceInformation");
		if (d != null && info.isObject()) {
			if (info.hasNonNull("hardwareIdentifier")) {
				d.model = info.get("hardwareIdentifier").asText();
			}
			d.lastLogin = System.currentTimeMillis();
		}
		res.set("provisionalInformation", SignupServer.provisionalInformation(state.config, u));
		res.put("ssoToken", u.ssoToken);
		res.set("creditInfo", SignupServer.creditInfo(u));
		ObjectNode caps = Http.json.createObjectNode();
		SignupServer.putCapabilities(caps, u);
		res.put("capabilites", caps.get("capabilities").asText());
		res.put("capabilities", caps.get("capabilities").asText());
		res.set("capsig", caps.get("capsig"));
		res.set("expires", caps.get("expires"));
		res.put("chargingRateEtag", RATES_ETAG);
		res.put("exchangeRateEtag", RATES_ETAG);
		server.notifyBalance(u);
	}

	private ArrayNode profiles(JsonNode req) {
		ArrayNode list = Http.json.createArrayNode();
		for (JsonNode query : req.path("targetProfileQuery")) {
			State.User target = state.userByJid(Http.text(query, "username") + "@" + Http.text(query, "carrierName"));
			if (target == null) {
				continue;
			}
			ObjectNode r = list.addObject();
			r.put("username", target.username);
			r.put("carrierName", target.carrier);
			r.put("verified", target.verified);
			ArrayNode attrs = r.putArray("attributes");
			boolean all = query.path("allAttributes").asBoolean(false);
			List<String> wanted = new ArrayList<>();
			for (JsonNode n : query.path("requestedAttributes")) {
				wanted.add(n.asText());
			}
			for (Map.Entry<String, String> a : target.profile.entrySet()) {
				if (all || wanted.isEmpty() || wanted.contains(a.getKey())) {
					ObjectNode attr = attrs.addObject();
					attr.put("name", a.getKey());
					attr.put("value", a.getValue());
				}
			}
		}
		return list;
	}

	ObjectNode details(State.User u) {
		ObjectNode d = Http.json.createObjectNode();
		d.put("username", u.username);
		d.put("carrierName", u.carrier);
		d.put("verified", u.verified);
		d.set("attributes", SignupServer.attributes(u.profile));
		return d;
	}

	private State.User byPin(String pin) {
		for (State.User u : state.users.values()) {
			if (u.pin != null && u.pin.equalsIgnoreCase(pin)) {
				return u;
			}
		}
		return null;
	}

	private static double distanceKm(State.User a, State.User b) {
		double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1, dLon = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	/** Marks which address-book numbers belong to users and makes those users friends tied to their entry. */
	private ArrayNode syncAddressBook(XmppSession s, JsonNode req, List<State.RosterItem> matched) {
		State.User u = s.user;
		if (req.path("clearPreviousData").asBoolean(false)) {
			u.addressBook.clear();
		}
		ArrayNode users = Http.json.createArrayNode();
		for (JsonNode entry : req.path("updatedEntries")) {
			String uid = Http.text(entry, "uid");
			String name = Http.text(entry, "firstName");
			for (JsonNode phone : entry.path("phoneNumbers")) {
				String number = Http.text(phone, "normalizedNumber");
				if (number == null) {
					number = Http.text(phone, "phoneNumber");
				}
				String digits = State.digits(number);
				if (digits.isEmpty()) {
					continue;
				}
				u.addressBook.add(digits);
				State.User other = state.userByPhone(number);
				if (other == null || other == u) {
					continue;
				}
				ObjectNode e = users.addObject();
				e.put("@type", "MUMSABEntity");
				e.put("phoneNumber", other.phone);
				ObjectNode c = e.putArray("contactsInAddressBook").addObject();
				c.put("uid", uid);
				c.put("phoneNumber", number);
				State.RosterItem item = s.rosterItem(u, state.bareJid(other));
				item.source = "native";
				item.subscription = "both";
				item.nativeUid = uid;
				item.nativePhone = number;
				item.phone = other.phone;
				if (item.name == null) {
					item.name = name;
				}
				matched.add(item);
			}
		}
		return users;
	}

	private ArrayNode devices(State.User u) {
		ArrayNode list = Http.json.createArrayNode();
		for (State.Device d : u.devices.values()) {
			if (!d.active) {
				continue;
			}
			ObjectNode n = list.addObject();
			n.put("id", d.deviceId);
			n.put("applicationIdentifier", state.config.applicationIdentifier);
			n.put("platform", d.platform);
			n.put("device_model", d.model);
			n.put("last_seen_timestamp", Math.max(d.lastLogin, d.registeredOn));
		}
		return list;
	}

	private void deactivate(State.User u, String deviceId) {
		State.Device d = deviceId == null ? null : u.devices.get(deviceId);
		if (d == null) {
			return;
		}
		d.active = false;
		for (XmppSession s : server.sessionsOf(state.bareJid(u) + "/" + deviceId)) {
			s.close();
		}
	}

	private boolean addIdentity(State.User u, JsonNode req, ObjectNode res) {
		JsonNode identity = req.path("userIdentity");
		String identifier = Http.text(identity, "identifier");
		String type = Http.text(identity, "identifierType");
		String vt = Http.text(req, "validationType");
		if (identifier == null) {
			return false;
		}
		if (!"PASSIVE".equals(vt) && vt != null) {
			State.Verification v = state.verificationsByCoreId.get(String.valueOf(Http.text(req, "validationRequestId")));
			if (v == null || !v.verified) {
				return false;
			}
		}
		u.additionalIdentities.add(identifier);
		state.identities.put(State.identityKey(type, identifier), u.username);
		res.set("userIdentity", identity);
		return true;
	}

	static final String RATES_ETAG = "rates-1";

	/** Two charging tables (off-net calls and SMS, from State.RATES) and one exchange table. */
	private void rates(JsonNode req, ObjectNode res) {
		String origin = req.hasNonNull("originCountryCode") ? req.get("originCountryCode").asText() : state.config.countryCode;
		res.put("chargingRateEtag", RATES_ETAG);
		res.put("exchangeRateEtag", RATES_ETAG);
		if (RATES_ETAG.equals(Http.text(req, "chargingRateEtag")) && RATES_ETAG.equals(Http.text(req, "exchangeRateEtag"))) {
			return;
		}
		ArrayNode tables = res.putArray("chargingRates");
		for (String type : new String[] {"OFFNET_CALL", "SMS"}) {
			boolean sms = "SMS".equals(type);
			ObjectNode charging = tables.addObject();
			charging.put("id", sms ? "local-sms" : "local");
			charging.put("carrier", state.config.carrier);
			charging.put("type", type);
			charging.put("currency", 840);
			ArrayNode rates = charging.putArray("rates");
			for (String[] row : State.RATES) {
				ObjectNode r = rates.addObject();
				r.put("destinationCountryCode", row[0]);
				r.put("name", row[0]);
				r.put("originArea", origin);
				r.putArray("destinationPrefixs").add(row[1]);
				r.put("connectionFee", "0");
				r.put("rate", row[sms ? 3 : 2]);
				r.put("rateUnit", sms ? "sms" : "min");
				r.put("blocked", false);
			}
		}
		ObjectNode exchange = res.putArray("exchangeRates").addObject();
		exchange.put("id", "local");
		exchange.put("carrier", state.config.carrier);
		ObjectNode e = exchange.putArray("rates").addObject();
		e.put("fromCurrency", 840);
		e.put("toCurrency", 840);
		e.put("rate", "1");
		e.put("precision", 2);
		e.put("displayFormatInDollar", "$%s");
		e.put("displayFormatInCent", "%sc");
	}

	private boolean handleStore(XmppSession s, String type, JsonNode req, ObjectNode res) {
		return type != null && store.handle(s, type, req, res);
	}
}
