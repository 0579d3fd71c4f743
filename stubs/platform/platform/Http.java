/*
 * Stand-in helper shared by the platform's HTTP services (signup, verification, file server,
 * web APIs): reading requests, answering JSON and the signatures the app puts on its requests.
 */
package platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Http {
	public static final ObjectMapper json = new ObjectMapper();

	private Http() {
	}

	public static void log(String area, String message) {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
		System.out.println(f.format(new Date()) + " [" + area + "] " + message);
		System.out.flush();
	}

	/** Request threads are daemons, so a stopped server never holds the process up. */
	public static java.util.concurrent.ExecutorService executor(String name) {
		return java.util.concurrent.Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		});
	}

	public static byte[] readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static Map<String, String> query(HttpExchange ex) {
		return parseForm(ex.getRequestURI().getRawQuery());
	}

	public static Map<String, String> parseForm(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return map;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq >= 0 ? pair.substring(0, eq) : pair;
			String v = eq >= 0 ? pair.substring(eq + 1) : "";
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}

	public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		if (body == null || body.length == 0) {
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	public static void sendJson(HttpExchange ex, int status, JsonNode node) throws IOException {
		byte[] body = json.writeValueAsBytes(node);
		log("http", ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + new String(body, StandardCharsets.UTF_8));
		send(ex, status, "application/json; charset=utf-8", body);
	}

	/** The management error body the app reads: {"error":{"code":N,"message":"..."}}. */
	public static void sendError(HttpExchange ex, int status, long code, String message) throws IOException {
		ObjectNode root = json.createObjectNode();
		ObjectNode err = root.putObject("error");
		err.put("code", code);
		err.put("message", message);
		sendJson(ex, status, root);
	}

	public static String hmacSha256Hex(String key, String text, boolean upper) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] raw = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : raw) {
				sb.append(String.format(upper ? "%02X" : "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hex of each byte without zero padding, as the management client writes Content-Md5. */
	public static String md5Unpadded(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : md5(data)) {
			sb.append(Integer.toHexString(b & 0xff));
		}
		return sb.toString();
	}

	public static String md5Hex(byte[] data, boolean upper) {
		StringBuilder sb = new StringBuilder();
		for (byte b : md5(data)) {
			sb.append(String.format(upper ? "%02X" : "%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static String httpDate(long time) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(time));
	}

	/** Decodes "Basic base64(user:secret)" into {user, secret}, or null. */
	public static String[] basic(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		try {
			String decoded = new String(java.util.Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1);
			int colon = decoded.indexOf(':');
			return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Reads key="value" pairs of an Authorization header after its scheme. */
	public static Map<String, String> authParams(String header) {
		Map<String, String> map = new LinkedHashMap<>();
		if (header == null) {
			return map;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"").matcher(header);
		while (m.find()) {
			map.put(m.group(1), m.group(2));
		}
		return map;
	}

	public static String text(JsonNode node, String field) {
		JsonNode v = node == null ? null : node.get(field);
		return v == null || v.isNull() ? null : v.asText();
	}
}
