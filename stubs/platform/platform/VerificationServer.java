/*
 * Stand-in for the platform's phone verification service (IVS): core invoke and result, the
 * method's own invoke, code confirm (SMS/IVR), access number and call notifications (MO/MT), and
 * the QR codes of multi-device login. Codes are generated per request; the SMS or call that would
 * carry them is a device this machine lacks, so each one is written to the log and the last one
 * for a phone number is served at GET /last-code?phone=+852... (plain text).
 */
package platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Routes each request by method and path; /last-code and the two QR GETs skip the signature check,
 * and every other request needs an M800IVS Authorization header with the application key, plus a
 * valid HMAC for POSTs. coreInvoke registers a Verification in State under both its request id and
 * its token. Actions under /v1.0/verification/<id>/ find it by id, and anything but a GET must
 * also send that token. invoke draws a code or caller number, confirm and the call notifications
 * set verified, and core result reports it. Codes, caller numbers and access numbers overwrite
 * State.lastCodes for the phone, which /last-code reads. QR generation stores each code under both
 * its QR string and its six-digit code, so verify and status accept either.
 */
public final class VerificationServer {
	private static final String SERVICE_PREFIX = "/v1.0/verification/";

	private final State state;
	private final Config config;
	private HttpServer server;

	public VerificationServer(State state) {
		this.state = state;
		this.config = state.config;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(config.bindAddress, config.verificationPort), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Http.executor("ivs-http"));
		server.start();
		Http.log("ivs", "listening on " + config.bindAddress + ":" + config.verificationPort);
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
			if ("GET".equals(method) && path.equals("/last-code")) {
				lastCode(ex);
				return;
			}
			if ("GET".equals(method) && path.equals("/v1.0/qr-codes/verify")) {
				qrVerify(ex);
				return;
			}
			if ("GET".equals(method) && path.equals("/v1.0/qr-codes/status")) {
				qrStatus(ex);
				return;
			}
			byte[] body = "POST".equals(method) ? Http.readBody(ex) : new byte[0];
			if (!checkSignature(ex, method, path, body)) {
				Http.sendJson(ex, 401, message("invalid signature"));
				return;
			}
			JsonNode req = body.length > 0 ? Http.json.readTree(body) : Http.json.createObjectNode();
			Http.log("ivs", method + " " + path + " " + new String(body, StandardCharsets.UTF_8));
			if ("POST".equals(method) && path.equals("/v1.0/verification-core/invoke")) {
				coreInvoke(ex, req);
			} else if ("POST".equals(method) && path.equals("/v1.0/verification-core/result")) {
				coreResult(ex, req);
			} else if ("POST".equals(method) && path.equals("/v1.0/qr-codes")) {
				qrGenerate(ex, req);
			} else if (path.startsWith(SERVICE_PREFIX)) {
				String rest = path.substring(SERVICE_PREFIX.length());
				int slash = rest.indexOf('/');
				String id = slash < 0 ? rest : rest.substring(0, slash);
				String action = slash < 0 ? "" : rest.substring(slash + 1);
				State.Verification v = state.verificationsByCoreId.get(id);
				if (v == null) {
					Http.sendJson(ex, 404, message("no such verification request"));
					return;
				}
				if (!"GET".equals(method) && !v.authorizationToken.equals(Http.text(req, "authorizationToken"))) {
					Http.sendJson(ex, 403, message("authorization token does not match"));
					return;
				}
				if ("POST".equals(method) && action.equals("invoke")) {
					invoke(ex, v, req);
				} else if ("POST".equals(method) && action.equals("confirm")) {
					confirm(ex, v, req);
				} else if ("GET".equals(method) && action.startsWith("access-number/")) {
					accessNumber(ex, v, action.substring("access-number/".length()));
				} else if ("POST".equals(method) && (action.equals("notify") || action.equals("notify2") || action.equals("notifyOut"))) {
					notifyCall(ex, v, action, req);
				} else {
					Http.sendJson(ex, 404, message("no such resource"));
				}
			} else {
				Http.sendJson(ex, 404, message("no such resource"));
			}
		} catch (IOException | RuntimeException e) {
			Http.log("ivs", "failed: " + e);
			e.printStackTrace();
			Http.sendJson(ex, 500, message(String.valueOf(e)));
		}
	}

	private static ObjectNode message(String text) {
		ObjectNode n = Http.json.createObjectNode();
		n.put("message", text);
		return n;
	}

	/**
	 * Authorization: M800IVS key="appKey", nonce="n", signature="HMAC(appSecret, verb\npath\nmd5\ntype\ndate\nnonce)".
	 * A GET's key alone is checked; a POST's signature too.
	 */
	private boolean checkSignature(HttpExchange ex, String method, String path, byte[] body) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("M800IVS")) {
			return false;
		}
		Map<String, String> params = Http.authParams(header);
		if (!config.applicationKey.equals(params.get("key"))) {
			return false;
		}
		if (!"POST".equals(method)) {
			return true;
		}
		String md5 = body.length == 0 ? "" : Http.md5Hex(body, true);
		String date = ex.getRequestHeaders().getFirst("X-M-Date");
		String nonce = params.get("nonce");
		// The multi-device service signs the path without its leading slash.
		String[] paths = {path, path.startsWith("/") ? path.substring(1) : path};
		for (String p : paths) {
			String data = method + "\n" + p + "\n" + md5 + "\n" + "application/json" + "\n" + date + "\n" + nonce;
			if (Http.hmacSha256Hex(config.applicationSecret, data, true).equals(params.get("signature"))) {
				return true;
			}
		}
		Http.log("ivs", "signature mismatch on " + path);
		return false;
	}

	private void coreInvoke(HttpExchange ex, JsonNode req) throws IOException {
		String phone = Http.text(req, "phoneNumber");
		if (phone == null || State.digits(phone).length() < 6 || !config.applicationKey.equals(Http.text(req, "applicationKey"))) {
			Http.sendJson(ex, 400, message("phone number and application key required"));
			return;
		}
		State.Verification v = new State.Verification();
		v.coreRequestId = "ivs-" + State.nextId();
		v.authorizationToken = State.randomHex(16);
		v.clientRequestId = Http.text(req, "requestId");
		v.method = Http.text(req, "method");
		v.phone = "+" + State.digits(phone);
		v.countryIso = Http.text(req, "countryCode");
		v.deviceId = Http.text(req, "deviceId");
		state.verificationsByCoreId.put(v.coreRequestId, v);
		state.verificationsByToken.put(v.authorizationToken, v);
		ObjectNode res = Http.json.createObjectNode();
		res.put("requestId", v.coreRequestId);
		res.put("serviceUrl", config.verificationBase() + SERVICE_PREFIX.substring(1) + v.coreRequestId);
		res.put("authorizationToken", v.authorizationToken);
		Http.sendJson(ex, 200, res);
	}

	private void invoke(HttpExchange ex, State.Verification v, JsonNode req) throws IOException {
		String flow = Http.text(req, "flowType");
		if (flow != null) {
			v.method = flow;
		}
		v.invokeRequestId = "inv-" + State.nextId();
		v.verified = false;
		if ("SMS".equals(v.method) || "IVR".equals(v.method)) {
			v.code = State.randomDigits(config.codeLength);
			state.lastCodes.put(v.phone, v.code);
			Http.log("ivs", ("SMS".equals(v.method) ? "SMS" : "IVR call") + " to " + v.phone + ": verification code " + v.code);
		} else if ("MobileTerminated".equals(v.method)) {
			v.callerNumber = "+" + State.digits(config.countryCode.equals("HK") ? "852" : "1") + "3" + State.randomDigits(7);
			state.lastCodes.put(v.phone, v.callerNumber);
			Http.log("ivs", "calling " + v.phone + " from " + v.callerNumber);
		}
		ObjectNode res = Http.json.createObjectNode();
		res.put("countryCode", v.countryIso);
		res.put("phoneNumber", v.phone);
		res.put("codeLength", v.code == null ? 0 : v.code.length());
		res.put("requestId", v.invokeRequestId);
		res.put("requestInProcess", true);
		res.put("result", false);
		Http.sendJson(ex, 200, res);
	}

	private void confirm(HttpExchange ex, State.Verification v, JsonNode req) throws IOException {
		String code = Http.text(req, "code");
		boolean ok = v.code != null && v.code.equals(code);
		if (ok) {
			v.verified = true;
			v.failureReason = null;
		} else {
			v.wrongCodes++;
			v.failureReason = "wrong code";
			Http.log("ivs", "wrong code " + code + " for " + v.phone);
		}
		ObjectNode res = Http.json.createObjectNode();
		res.put("requestId", v.invokeRequestId);
		res.put("result", ok);
		Http.sendJson(ex, 200, res);
	}

	private void accessNumber(HttpExchange ex, State.Verification v, String countryIso) throws IOException {
		Map<String, String> q = Http.query(ex);
		if (!config.applicationKey.equals(q.get("applicationKey"))) {
			Http.sendJson(ex, 403, message("unknown application"));
			return;
		}
		v.accessNumber = "852" + "2" + State.randomDigits(7);
		state.lastCodes.put(v.phone, v.accessNumber);
		Http.log("ivs", "access number for " + v.phone + " (" + countryIso + ", roaming " + q.get("roaming") + "): " + v.accessNumber);
		ObjectNode res = Http.json.createObjectNode();
		res.put("accessNumber", v.accessNumber);
		Http.sendJson(ex, 200, res);
	}

	/**
	 * MO: the phone dialled the access number (notifyOut names it as callerIdentity). MT: the
	 * phone saw the call from the caller number the service used (notify and notify2).
	 */
	private void notifyCall(HttpExchange ex, State.Verification v, String action, JsonNode req) throws IOException {
		String caller = State.digits(Http.text(req, "callerIdentity"));
		String expected = State.digits("notifyOut".equals(action) ? v.accessNumber : v.callerNumber);
		boolean match = !expected.isEmpty() && (caller.endsWith(expected) || expected.endsWith(caller)) && caller.length() >= 5;
		if (match) {
			v.verified = true;
			v.failureReason = null;
		} else {
			v.failureReason = "call not matched";
		}
		Http.log("ivs", action + " from " + v.phone + " caller " + caller + " -> " + (match ? "verified" : "not matched"));
		Http.sendJson(ex, 200, message(match ? "OK" : "NOT_MATCHED"));
	}

	private void coreResult(HttpExchange ex, JsonNode req) throws IOException {
		State.Verification v = state.verificationsByCoreId.get(String.valueOf(Http.text(req, "requestId")));
		if (v == null || !v.authorizationToken.equals(Http.text(req, "authorizationToken"))) {
			Http.sendJson(ex, 404, message("no such verification request"));
			return;
		}
		ObjectNode res = Http.json.createObjectNode();
		res.put("result", v.verified);
		res.put("requestId", v.coreRequestId);
		res.put("method", v.method);
		if (!v.verified) {
			res.put("failureReason", v.failureReason == null ? "not verified" : v.failureReason);
		}
		Http.sendJson(ex, 200, res);
	}

	private void lastCode(HttpExchange ex) throws IOException {
		String phone = "+" + State.digits(Http.query(ex).get("phone"));
		String code = state.lastCodes.get(phone);
		if (code == null) {
			for (Map.Entry<String, String> e : state.lastCodes.entrySet()) {
				if (SignupServer.samePhone(e.getKey(), phone)) {
					code = e.getValue();
				}
			}
		}
		Http.send(ex, code == null ? 404 : 200, "text/plain; charset=utf-8",
				(code == null ? "no code for " + phone : code).getBytes(StandardCharsets.UTF_8));
	}

	private void qrGenerate(HttpExchange ex, JsonNode req) throws IOException {
		if (!config.applicationKey.equals(Http.text(req, "applicationKey"))) {
			Http.sendJson(ex, 403, message("unknown application"));
			return;
		}
		State.QrCode qr = new State.QrCode();
		qr.qrCode = "qr-" + State.randomHex(12);
		qr.verificationCode = State.randomDigits(6);
		state.qrCodes.put(qr.qrCode, qr);
		state.qrCodes.put(qr.verificationCode, qr);
		Http.log("ivs", "QR code " + qr.qrCode + " / verification code " + qr.verificationCode);
		ObjectNode res = Http.json.createObjectNode();
		res.put("qrCode", qr.qrCode);
		res.put("verificationCode", qr.verificationCode);
		Http.sendJson(ex, 200, res);
	}

	/** A signed-in device confirms the code shown by the new device, for its own phone number. */
	private void qrVerify(HttpExchange ex) throws IOException {
		Map<String, String> q = Http.query(ex);
		State.QrCode qr = q.get("code") == null ? null : state.qrCodes.get(q.get("code"));
		String phone = q.get("phone-number");
		boolean ok = qr != null && phone != null && state.userByPhone(phone) != null;
		if (ok) {
			qr.phone = "+" + State.digits(state.userByPhone(phone).phone);
			qr.countryCode = q.get("country-code");
			qr.verificationToken = State.randomHex(16);
			qr.verified = true;
		}
		ObjectNode res = Http.json.createObjectNode();
		res.put("success", ok);
		Http.sendJson(ex, 200, res);
	}

	private void qrStatus(HttpExchange ex) throws IOException {
		State.QrCode qr = state.qrCodes.get(String.valueOf(Http.query(ex).get("code")));
		if (qr == null) {
			Http.sendJson(ex, 404, message("no such code"));
			return;
		}
		if (!qr.verified) {
			Http.sendJson(ex, 202, Http.json.createObjectNode());
			return;
		}
		ObjectNode res = Http.json.createObjectNode();
		ObjectNode id = res.putObject("identity");
		id.put("countryCode", qr.countryCode);
		id.put("identifier", qr.phone);
		res.put("verificationToken", qr.verificationToken);
		Http.sendJson(ex, 200, res);
	}
}
