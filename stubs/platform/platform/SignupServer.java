/*
 * Stand-in for the platform's provisioning ("signup host") HTTP service: user signup
 * (POST /v2/users) and carrier settings (GET /1.0/carriers/aliases/{alias}/platforms/{p}/config).
 * Requests are checked against the application key, developer key and carrier alias signatures
 * the app computes; users are created or found in State for the verified identity.
 */
package platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public final class SignupServer {
	/** Error codes of this service's error bodies. */
	static final int ERROR_UNAUTHORIZED = 40101;
	static final int ERROR_BAD_REQUEST = 40001;
	static final int ERROR_NOT_VERIFIED = 40301;
	static final int ERROR_NOT_FOUND = 40401;

	private final State state;
	private final Config config;
	private HttpServer server;

	public SignupServer(State state) {
		this.state = state;
		this.config = state.config;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(config.bindAddress, config.signupPort), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Http.executor("signup-http"));
		server.start();
		Http.log("signup", "listening on " + config.bindAddress + ":" + config.signupPort);
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if ("POST".equals(method) && path.equals("/v2/users")) {
				signup(ex);
			} else if ("GET".equals(method) && path.startsWith("/1.0/carriers/aliases/") && path.endsWith("/config")) {
				carrierSettings(ex, path);
			} else {
				Http.sendError(ex, 404, ERROR_NOT_FOUND, "no such resource " + path);
			}
		} catch (RuntimeException e) {
			Http.log("signup", "failed: " + e);
			e.printStackTrace();
			Http.sendError(ex, 500, 50000, String.valueOf(e));
		}
	}

	private void signup(HttpExchange ex) throws IOException {
		byte[] body = Http.readBody(ex);
		String bodyText = new String(body, StandardCharsets.UTF_8);
		Http.log("signup", "POST /v2/users " + bodyText);
		JsonNode req;
		try {
			req = Http.json.readTree(body);
		} catch (IOException e) {
			Http.sendError(ex, 400, ERROR_BAD_REQUEST, "body is not JSON");
			return;
		}
		JsonNode device = req.path("mobileDevice");
		String deviceId = Http.text(device, "uniqueIdentifier");

		// Authorization: Basic base64(applicationKey ":" hmac(developerKey, deviceId\nmd5\ntype\ndate\nnonce))
		String md5 = Http.md5Unpadded(body);
		String headerMd5 = ex.getRequestHeaders().getFirst("Content-Md5");
		String date = ex.getRequestHeaders().getFirst("X-M-Date");
		String nonce = ex.getRequestHeaders().getFirst("X-M-Nonce");
		String[] auth = Http.basic(ex.getRequestHeaders().getFirst("Authorization"));
		String expected = Http.hmacSha256Hex(config.developerKey,
				deviceId + "\n" + md5 + "\n" + "application/json" + "\n" + date + "\n" + nonce, false);
		if (auth == null || !config.applicationKey.equals(auth[0]) || !expected.equals(auth[1]) || !md5.equals(headerMd5)) {
			Http.log("signup", "signature refused (key " + (auth == null ? null : auth[0]) + ", md5 " + headerMd5 + " vs " + md5 + ")");
			Http.sendError(ex, 401, ERROR_UNAUTHORIZED, "invalid signature");
			return;
		}
		if (!config.applicationKey.equals(Http.text(req, "applicationKey"))
				|| (req.hasNonNull("carrierIdentifier") && !config.carrier.equals(req.get("carrierIdentifier").asText()))) {
			Http.sendError(ex, 400, ERROR_BAD_REQUEST, "unknown application or carrier");
			return;
		}

		JsonNode identity = req.path("userIdentity");
		String identifier = Http.text(identity, "identifier");
		String type = identity.hasNonNull("identifierType") ? identity.get("identifierType").asText() : "PHONE_NUMBER";
		String countryCode = Http.text(identity, "countryCode");
		String validationType = Http.text(req, "validationType");
		String validationRequestId = Http.text(req, "validationRequestId");
		String validationCode = Http.text(req, "validationCode");
		boolean nonVerified = req.path("nonVerifiedMode").asBoolean(false);

		if (identifier == null || identifier.isEmpty() || deviceId == null) {
			Http.sendError(ex, 400, ERROR_BAD_REQUEST, "identity and device are required");
			return;
		}

		State.User user;
		boolean verified;
		boolean additionalDevice = false;
		String signupResult = "NONE";
		synchronized (state) {
			String existing = state.identities.get(State.identityKey(type, identifier));
			user = existing == null ? null : state.users.get(existing);
			if (validationType == null || "PASSIVE".equals(validationType)) {
				verified = false;
				if (!nonVerified) {
					Http.sendError(ex, 403, ERROR_NOT_VERIFIED, "an identity needs a validation unless nonVerifiedMode");
					return;
				}
				if (user != null && user.verified) {
					// a verified identity is not handed to an unverified device
					Http.sendError(ex, 403, ERROR_NOT_VERIFIED, "identity is verified; validate it");
					return;
				}
			} else if ("EXT_VERIFICATION_SDK".equals(validationType)) {
				verified = checkExternalToken(user, type, identifier, validationRequestId, validationCode);
				additionalDevice = verified && qrToken(identifier, validationRequestId, validationCode);
				if (!verified) {
					Http.sendError(ex, 403, ERROR_NOT_VERIFIED, "validation token refused");
					return;
				}
			} else {
				State.Verification v = validationRequestId == null ? null : state.verificationsByCoreId.get(validationRequestId);
				if (v == null || !v.verified || !samePhone(v.phone, identifier)) {
					Http.log("signup", "validation " + validationRequestId + " refused for " + identifier);
					Http.sendError(ex, 403, ERROR_NOT_VERIFIED, "phone number not verified");
					return;
				}
				verified = true;
			}
			if (user == null) {
				user = state.createUser(type, "PHONE_NUMBER".equals(type) ? fullPhone(identifier, countryCode, validationRequestId) : identifier, countryCode);
			} else if (!additionalDevice && !user.devices.isEmpty() && !user.devices.containsKey(deviceId)) {
				signupResult = "DEVICE_REPLACED";
				for (State.Device d : user.devices.values()) {
					d.active = false;
					if (PlatformServer.xmpp() != null) {
						PlatformServer.xmpp().disconnect(state.bareJid(user) + "/" + d.deviceId);
					}
				}
			} else if (!user.verified && verified) {
				signupResult = "IDENTITY_PROMOTED";
			}
			user.verified |= verified;
			if (!additionalDevice) {
				// a signup that replaces the devices issues fresh credentials; a device added by QR
				// code shares the account's
				user.password = State.randomHex(12);
				user.ssoToken = State.randomHex(16);
			}
			State.Device d = new State.Device();
			d.deviceId = deviceId;
			d.platform = Http.text(device, "platformIdentifier");
			d.model = Http.text(device, "hardwareIdentifier");
			d.deviceSecret = State.randomHex(16);
			d.registeredOn = System.currentTimeMillis();
			user.devices.put(deviceId, d);
			user.deviceSecret = d.deviceSecret;
			for (JsonNode attr : identity.path("profileAttributes")) {
				if (attr.hasNonNull("name")) {
					user.profile.put(attr.get("name").asText(), attr.path("value").asText(""));
				}
			}
		}

		ObjectNode res = Http.json.createObjectNode();
		res.put("@type", "UserSignupResponseV2");
		res.put("username", user.username);
		res.put("carrierName", user.carrier);
		res.put("password", user.password);
		res.put("ssoToken", user.ssoToken);
		res.put("deviceSecret", user.deviceSecret);
		res.put("elvavoId", user.elvavoId);
		res.put("verified", user.verified);
		if (user.phone != null) {
			res.put("e164PhoneNumber", user.phone);
		}
		res.put("signupResult", signupResult);
		putCapabilities(res, user);
		res.set("userProfile", attributes(user.profile));
		res.set("preferences", attributes(user.preferences));
		res.set("creditInfo", creditInfo(user));
		res.set("provisionalInformation", provisionalInformation(config, user));
		Http.log("signup", "user " + user.username + "@" + user.carrier + " device " + deviceId + " (" + signupResult + ")");
		Http.sendJson(ex, 200, res);
	}

	/** A token from outside the verification service: the user's password or a confirmed QR token. */
	private boolean checkExternalToken(State.User user, String type, String identifier, String requestId, String token) {
		return (user != null && token != null && token.equals(user.password)) || qrToken(identifier, requestId, token);
	}

	private boolean qrToken(String identifier, String requestId, String token) {
		for (State.QrCode qr : state.qrCodes.values()) {
			if (qr.verified && qr.verificationToken != null
					&& (qr.verificationToken.equals(token) || qr.verificationToken.equals(requestId))
					&& samePhone(qr.phone, identifier)) {
				return true;
			}
		}
		return false;
	}

	public static boolean samePhone(String e164, String identifier) {
		String a = State.digits(e164);
		String b = State.digits(identifier);
		return !a.isEmpty() && !b.isEmpty() && (a.equals(b) || (a.endsWith(b) && b.length() >= 6));
	}

	private String fullPhone(String identifier, String countryCode, String validationRequestId) {
		State.Verification v = validationRequestId == null ? null : state.verificationsByCoreId.get(validationRequestId);
		if (v != null && v.phone != null) {
			return v.phone;
		}
		return identifier;
	}

	public static void putCapabilities(ObjectNode res, State.User user) {
		Config config = PlatformServer.state().config;
		long expires = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
		res.put("capabilities", config.capabilities);
		res.put("capsig", Http.hmacSha256Hex(user.deviceSecret == null ? user.password : user.deviceSecret,
				config.capabilities + expires, false));
		res.put("expires", expires);
	}

	public static ArrayNode attributes(Map<String, String> map) {
		ArrayNode arr = Http.json.createArrayNode();
		for (Map.Entry<String, String> e : map.entrySet()) {
			ObjectNode a = arr.addObject();
			a.put("name", e.getKey());
			a.put("value", e.getValue());
		}
		return arr;
	}

	public static ObjectNode creditInfo(State.User user) {
		ObjectNode c = Http.json.createObjectNode();
		c.put("accountStatus", 1);
		c.put("creditStatus", user.credit > 0 ? 1 : 0);
		c.put("currentBalance", user.credit);
		c.put("currencyCode", 840);
		c.put("creditExpirationTimestamp", 0L);
		return c;
	}

	static ObjectNode allocation(String type, String host, int port, String protocol) {
		ObjectNode a = Http.json.createObjectNode();
		a.put("type", type);
		a.put("priority", "MAIN");
		a.put("host", host);
		a.put("port", String.valueOf(port));
		a.put("protocol", protocol);
		return a;
	}

	public static ArrayNode allocations(Config config) {
		ArrayNode arr = Http.json.createArrayNode();
		arr.add(allocation("com.elvavo.resource.im", config.publicHost, config.xmppPort, "xmpp"));
		arr.add(allocation("com.elvavo.resource.fs.processor", config.publicHost, config.filePort, "http"));
		arr.add(allocation("com.elvavo.resource.sbc", config.publicHost, config.sbcPort, "sip"));
		ObjectNode push = allocation("com.elvavo.resource.sbc.push", config.publicHost, config.sbcPushPort, "sip");
		ObjectNode country = push.putArray("attributes").addObject();
		country.put("name", "com.elvavo.resource.country");
		country.put("value", config.countryCode);
		arr.add(push);
		return arr;
	}

	public static ObjectNode provisionalInformation(Config config, State.User user) {
		ObjectNode p = Http.json.createObjectNode();
		p.set("allocations", allocations(config));
		ObjectNode pin = p.putArray("attributes").addObject();
		pin.put("name", "com.elvavo.user.pin");
		pin.put("value", user.pin);
		p.put("countryCode", config.countryCode);
		return p;
	}

	private void carrierSettings(HttpExchange ex, String path) throws IOException {
		// /1.0/carriers/aliases/{alias}/platforms/{platform}/config
		String[] parts = path.split("/");
		if (parts.length != 8) {
			Http.sendError(ex, 404, ERROR_NOT_FOUND, "no such resource");
			return;
		}
		String alias = java.net.URLDecoder.decode(parts[4], StandardCharsets.UTF_8);
		String deviceId = ex.getRequestHeaders().getFirst("DEVICE_UNIQUE_ID");
		String date = ex.getRequestHeaders().getFirst("X-M-Date");
		String nonce = ex.getRequestHeaders().getFirst("X-M-Nonce");
		String[] auth = Http.basic(ex.getRequestHeaders().getFirst("Authorization"));
		String expected = Http.hmacSha256Hex(alias, deviceId + "\n" + date + "\n" + nonce, false);
		if (auth == null || !auth[0].equals(deviceId) || !expected.equals(auth[1])) {
			Http.sendError(ex, 401, ERROR_UNAUTHORIZED, "invalid signature");
			return;
		}
		boolean known = Arrays.stream(config.carrierAliases.split(",")).map(String::trim)
				.anyMatch(a -> a.equalsIgnoreCase(alias));
		if (!known) {
			Http.sendError(ex, 404, ERROR_NOT_FOUND, "unknown carrier alias " + alias);
			return;
		}
		ObjectNode res = Http.json.createObjectNode();
		res.put("carrier_id", config.carrier);
		res.put("developer_key", config.developerKey);
		ObjectNode app = res.putObject("application");
		app.put("identifier", config.applicationIdentifier);
		app.put("key", config.applicationKey);
		app.put("secret", config.applicationSecret);
		Http.sendJson(ex, 200, res);
	}
}
