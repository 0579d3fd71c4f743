/*
 * Stand-in for the platform's databases: users with their identities, devices, passwords, SSO
 * tokens, profiles, preferences, rosters and block lists, verification requests and codes,
 * groups, queued (offline) messages, stored files and credit. Everything is kept in memory for
 * the life of the process; one instance serves all the stand-in servers.
 */
package platform;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class State {
	private static final SecureRandom random = new SecureRandom();
	private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 100000L * 10);

	public final Config config;

	public final Map<String, User> users = new ConcurrentHashMap<>();
	/** identity key (type + ":" + identifier) -> username */
	public final Map<String, String> identities = new ConcurrentHashMap<>();
	public final Map<String, Verification> verificationsByCoreId = new ConcurrentHashMap<>();
	public final Map<String, Verification> verificationsByToken = new ConcurrentHashMap<>();
	/** E.164 phone number -> last code sent to it */
	public final Map<String, String> lastCodes = new ConcurrentHashMap<>();
	public final Map<String, QrCode> qrCodes = new ConcurrentHashMap<>();
	public final Map<String, Group> groups = new ConcurrentHashMap<>();
	/** bare JID -> queued stanzas */
	public final Map<String, List<Queued>> offline = new ConcurrentHashMap<>();
	public final Map<String, StoredFile> files = new ConcurrentHashMap<>();
	/** file-server token -> bare JID it was allocated to */
	public final Map<String, String> fileTokens = new ConcurrentHashMap<>();
	/** SBC call id -> phone number of a call that went out to the phone network */
	public final Map<String, String> offnetCalls = new ConcurrentHashMap<>();
	/** phone number -> texts the SMS gateway sent to it */
	public final Map<String, List<String>> smsSent = new ConcurrentHashMap<>();
	/** voucher code -> credit it adds, until it is redeemed */
	public final Map<String, Double> vouchers = new ConcurrentHashMap<>();

	public State(Config config) {
		this.config = config;
		for (String v : config.vouchers.split(",")) {
			String[] kv = v.split("=");
			if (kv.length == 2) {
				vouchers.put(kv[0].trim().toUpperCase(java.util.Locale.ROOT), Double.parseDouble(kv[1].trim()));
			}
		}
	}

	public static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	public static String randomDigits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append((char) ('0' + random.nextInt(10)));
		}
		return sb.toString();
	}

	/** Eight letters and digits, a letter first, so that the app never takes a PIN for a phone number. */
	public static String randomPin() {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder sb = new StringBuilder();
		sb.append(chars.charAt(random.nextInt(24)));
		for (int i = 1; i < 8; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	public static long nextId() {
		return sequence.incrementAndGet();
	}

	public static String digits(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The rate table (USD): country, dialling prefix, off-net call a minute, SMS. */
	public static final String[][] RATES = {{"HK", "852", "0.02", "0.05"}, {"US", "1", "0.01", "0.04"},
			{"GB", "44", "0.03", "0.06"}, {"CN", "86", "0.02", "0.05"}};

	/** The row of the rate table whose prefix begins the number, or null when none does. */
	public static String[] rateOf(String number) {
		String d = digits(number);
		String[] found = null;
		for (String[] row : RATES) {
			if (d.startsWith(row[1]) && (found == null || row[1].length() > found[1].length())) {
				found = row;
			}
		}
		return found;
	}

	public static String identityKey(String type, String identifier) {
		String t = type == null ? "PHONE_NUMBER" : type;
		String id = "PHONE_NUMBER".equals(t) ? digits(identifier) : String.valueOf(identifier).toLowerCase();
		return t + ":" + id;
	}

	public String bareJid(User u) {
		return u.username + "@" + u.carrier;
	}

	public User userByJid(String jid) {
		if (jid == null) {
			return null;
		}
		String bare = jid;
		int slash = bare.indexOf('/');
		if (slash >= 0) {
			bare = bare.substring(0, slash);
		}
		int at = bare.indexOf('@');
		String name = at >= 0 ? bare.substring(0, at) : bare;
		String domain = at >= 0 ? bare.substring(at + 1) : config.carrier;
		User u = users.get(name);
		return u != null && u.carrier.equals(domain) ? u : null;
	}

	/** Finds a user by phone number, whole E.164 digits or the national part. */
	public User userByPhone(String phone) {
		String d = digits(phone);
		if (d.isEmpty()) {
			return null;
		}
		String name = identities.get(identityKey("PHONE_NUMBER", d));
		if (name != null) {
			return users.get(name);
		}
		for (User u : users.values()) {
			String p = digits(u.phone);
			if (!p.isEmpty() && (p.endsWith(d) || d.endsWith(p)) && Math.min(p.length(), d.length()) >= 6) {
				return u;
			}
		}
		return null;
	}

	public synchronized User createUser(String identifierType, String identifier, String countryCode) {
		User u = new User();
		// a phone number's user name is its digits, which the app shows as the number
		u.username = "PHONE_NUMBER".equals(identifierType) || identifierType == null ? digits(identifier) : "";
		while (u.username.isEmpty() || users.containsKey(u.username)) {
			u.username = "u" + nextId();
		}
		u.carrier = config.carrier;
		u.password = randomHex(12);
		u.ssoToken = randomHex(16);
		u.elvavoId = String.valueOf(nextId());
		u.identifierType = identifierType == null ? "PHONE_NUMBER" : identifierType;
		u.identifier = identifier;
		u.countryCode = countryCode;
		u.phone = "PHONE_NUMBER".equals(u.identifierType) ? "+" + digits(identifier) : null;
		u.pin = randomPin();
		u.credit = config.initialCredit;
		u.createdOn = System.currentTimeMillis();
		users.put(u.username, u);
		identities.put(identityKey(u.identifierType, identifier), u.username);
		return u;
	}

	public void queueOffline(String bareJid, String stanza) {
		offline.computeIfAbsent(bareJid, k -> new ArrayList<>());
		List<Queued> list = offline.get(bareJid);
		synchronized (list) {
			list.add(new Queued(stanza, System.currentTimeMillis()));
		}
	}

	public List<Queued> takeOffline(String bareJid) {
		List<Queued> list = offline.get(bareJid);
		if (list == null) {
			return new ArrayList<>();
		}
		synchronized (list) {
			List<Queued> copy = new ArrayList<>(list);
			list.clear();
			return copy;
		}
	}

	public static final class User {
		public String username;
		public String carrier;
		public String password;
		public String ssoToken;
		public String deviceSecret;
		public String elvavoId;
		public String identifierType;
		public String identifier;
		public String countryCode;
		public String phone;
		public String pin;
		public boolean verified;
		public long createdOn;
		public volatile long lastSeen;
		public double credit;
		public final Map<String, String> profile = new ConcurrentHashMap<>();
		public final Map<String, String> preferences = new ConcurrentHashMap<>();
		public final Map<String, Device> devices = new ConcurrentHashMap<>();
		public final Set<String> blocked = java.util.Collections.synchronizedSet(new LinkedHashSet<>());
		/** contact bare JID -> roster item */
		public final Map<String, RosterItem> roster = new ConcurrentHashMap<>();
		public final List<String> additionalIdentities = new ArrayList<>();
		/** phone numbers from the user's address book (digits) */
		public final Set<String> addressBook = java.util.Collections.synchronizedSet(new LinkedHashSet<>());
		public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
		/** social network type -> authorization token */
		public final Map<String, String> socialTokens = new ConcurrentHashMap<>();
		/** invite transaction id -> invited phone number */
		public final Map<String, String> invites = new ConcurrentHashMap<>();
		public volatile long rosterVersion = 1;
		public double latitude = Double.NaN;
		public double longitude = Double.NaN;
		public final Set<String> removedRecommendations = java.util.Collections.synchronizedSet(new LinkedHashSet<>());
		/** bare JIDs of the users this user reported */
		public final Set<String> reported = java.util.Collections.synchronizedSet(new LinkedHashSet<>());
	}

	public static final class Device {
		public String deviceId;
		public String platform;
		public String model;
		public String deviceSecret;
		public long registeredOn;
		public volatile long lastLogin;
		public volatile boolean active = true;
	}

	public static final class RosterItem {
		public String jid;
		public String name;
		public String subscription = "both";
		public String ask;
		public String source = "elvavo";
		public String phone;
		/** the address-book entry (its uid and number as the app sent them) that matched this user */
		public String nativeUid;
		public String nativePhone;
		public final Set<String> groups = new LinkedHashSet<>();
	}

	public static final class Verification {
		public String coreRequestId;
		public String authorizationToken;
		public String clientRequestId;
		public String method;
		public String phone;
		public String countryIso;
		public String deviceId;
		public String invokeRequestId;
		public String code;
		public String accessNumber;
		public String callerNumber;
		public int wrongCodes;
		public volatile boolean verified;
		public String failureReason;
		public long createdOn = System.currentTimeMillis();
	}

	public static final class QrCode {
		public String qrCode;
		public String verificationCode;
		public String phone;
		public String countryCode;
		public String verificationToken;
		public volatile boolean verified;
	}

	public static final class Group {
		public String id;
		public long version = 1;
		public long createdOn;
		public String owner;
		public String subject;
		/** member bare JID -> role ("0" member, "1" admin) */
		public final Map<String, Member> members = new LinkedHashMap<>();
		public final Map<String, Property> properties = new LinkedHashMap<>();

		public synchronized Collection<Member> memberList() {
			return new ArrayList<>(members.values());
		}
	}

	public static final class Member {
		public String jid;
		public String role = "0";
		public long joinedOn;
	}

	public static final class Property {
		public String name;
		public String value;
		public String scope;
		public String body;
		public long setOn;
	}

	public static final class Queued {
		public String stanza;
		public long time;

		public Queued() {
		}

		Queued(String stanza, long time) {
			this.stanza = stanza;
			this.time = time;
		}
	}

	/** What survives a restart when platform.stateFile is set: users, identities, groups, queues. */
	public static final class Snapshot {
		public List<User> users = new ArrayList<>();
		public Map<String, String> identities = new LinkedHashMap<>();
		public List<Group> groups = new ArrayList<>();
		public Map<String, List<Queued>> offline = new LinkedHashMap<>();
	}

	public synchronized String snapshot() throws java.io.IOException {
		Snapshot snap = new Snapshot();
		snap.users.addAll(users.values());
		snap.identities.putAll(identities);
		for (Group g : groups.values()) {
			synchronized (g) {
				snap.groups.add(g);
			}
		}
		for (Map.Entry<String, List<Queued>> e : offline.entrySet()) {
			synchronized (e.getValue()) {
				if (!e.getValue().isEmpty()) {
					snap.offline.put(e.getKey(), new ArrayList<>(e.getValue()));
				}
			}
		}
		return Http.json.writerWithDefaultPrettyPrinter().writeValueAsString(snap);
	}

	public synchronized void restore(String json) throws java.io.IOException {
		Snapshot snap = Http.json.readValue(json, Snapshot.class);
		for (User u : snap.users) {
			users.put(u.username, u);
		}
		identities.putAll(snap.identities);
		for (Group g : snap.groups) {
			groups.put(g.id, g);
		}
		offline.putAll(snap.offline);
	}

	public static final class StoredFile {
		public String id;
		public String owner;
		public String store;
		public String path;
		public String name;
		public String mime;
		public byte[] data;
		public long created;
		public long expires;
	}
}
