/*
 * Stand-in for the platform's file server (MFS): multipart uploads under files/, transcoding/
 * and profile/ authorised by the ELVAVO-SSO token of the file-sharing allocate IQ, downloads by
 * file id or profile path, deletes, and the per-user preferences (preferences/<jid>/get|set).
 * It also takes the remote-log uploads (POST /remote_log/index.php/logs/upload/<user>). Files
 * are kept in memory, or under platform.dataDir when that is set.
 */
package platform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public final class FileServer {
	private static final long FILE_LIFETIME = 30L * 24 * 3600 * 1000;

	private final State state;
	private final Config config;
	private HttpServer server;

	public FileServer(State state) {
		this.state = state;
		this.config = state.config;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(config.bindAddress, config.filePort), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Http.executor("files-http"));
		server.start();
		Http.log("files", "listening on " + config.bindAddress + ":" + config.filePort);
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
			String rel = path.startsWith("/") ? path.substring(1) : path;
			if (rel.startsWith("remote_log/index.php/logs/upload/") && "POST".equals(method)) {
				remoteLog(ex, rel.substring("remote_log/index.php/logs/upload/".length()));
			} else if (rel.startsWith("preferences/")) {
				preferences(ex, rel);
			} else if ("POST".equals(method) && (rel.startsWith("files/") || rel.startsWith("transcoding/") || rel.startsWith("profile/"))) {
				upload(ex, rel);
			} else if ("GET".equals(method)) {
				download(ex, rel);
			} else if ("DELETE".equals(method)) {
				delete(ex, rel);
			} else {
				Http.send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException | RuntimeException e) {
			Http.log("files", "failed: " + e);
			e.printStackTrace();
			Http.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The user a request's ELVAVO-SSO token was allocated to, or null. */
	private String authorised(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("ELVAVO-SSO")) {
			return null;
		}
		Map<String, String> p = Http.authParams(header);
		String token = p.get("token");
		return token == null ? null : state.fileTokens.get(token);
	}

	/** files/<jid>/, transcoding/<jid>/, profile/<jid>/[cover/|video/] -> {store, jid} */
	private static String[] split(String rel) {
		String[] parts = rel.split("/");
		if (parts.length < 2) {
			return null;
		}
		String store = parts[0];
		if ("profile".equals(parts[0]) && parts.length >= 3) {
			store = "profile/" + parts[2];
		}
		return new String[]{store, parts[1]};
	}

	private void upload(HttpExchange ex, String rel) throws IOException {
		String owner = authorised(ex);
		String[] sj = split(rel);
		if (owner == null || sj == null || !owner.equals(sj[1])) {
			Http.send(ex, 401, "text/plain", "not authorised".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = Http.readBody(ex);
		Part part = contentType != null && contentType.startsWith("multipart/") ? multipart(body, contentType) : null;
		if (part == null) {
			Http.send(ex, 400, "text/plain", "multipart part \"file\" required".getBytes(StandardCharsets.UTF_8));
			return;
		}
		State.StoredFile f = new State.StoredFile();
		f.id = State.randomHex(12);
		f.owner = owner;
		f.store = sj[0];
		f.path = rel;
		f.name = part.filename;
		f.mime = part.contentType == null ? "application/octet-stream" : part.contentType;
		f.data = part.data;
		f.created = System.currentTimeMillis();
		f.expires = f.created + FILE_LIFETIME;
		state.files.put(f.id, f);
		persist(f);
		ObjectNode res = Http.json.createObjectNode();
		res.put("fileId", f.id);
		res.put("expires", String.valueOf(f.expires));
		String base = config.fileBase();
		if (f.store.startsWith("profile")) {
			// profile pictures stay at the user's path, which the app resolves against the file
			// server; the newest upload is what it serves, and the user's profile names it
			String path = rel + (rel.endsWith("/") ? "" : "/");
			res.put("fileUrl", path);
			res.put("thumbUrl", path + "?thumb=1");
			recordProfile(owner, f.store, path);
		} else {
			res.put("fileUrl", base + "files/" + f.id + "/");
		}
		Http.log("files", owner + " stored " + f.name + " (" + f.data.length + " bytes) as " + f.id + " in " + f.store);
		Http.sendJson(ex, 200, res);
	}

	private void download(HttpExchange ex, String rel) throws IOException {
		if (rel.startsWith("store/")) {
			storeDownload(ex, rel);
			return;
		}
		State.StoredFile f = null;
		String[] parts = rel.split("/");
		if (parts.length >= 2 && "files".equals(parts[0])) {
			f = state.files.get(parts[1]);
		}
		if (f == null) {
			String[] sj = split(rel);
			if (sj != null && sj[0].startsWith("profile")) {
				f = newest(sj[0], sj[1]);
			}
		}
		if (f == null) {
			Http.send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Http.send(ex, 200, f.mime, f.data);
	}

	/**
	 * store/<item>/<jid>: the package of a claimed store item, for the user its download token
	 * was issued to: a zip holding the package's manifest.json and the item's image.
	 */
	private void storeDownload(HttpExchange ex, String rel) throws IOException {
		String[] parts = rel.split("/");
		String owner = authorised(ex);
		if (parts.length < 3 || owner == null || !owner.equals(parts[2])) {
			Http.send(ex, 401, "text/plain", "not authorised".getBytes(StandardCharsets.UTF_8));
			return;
		}
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new java.awt.Color(Math.abs(parts[1].hashCode()) & 0xFFFFFF));
		g.fillOval(0, 0, 96, 96);
		g.dispose();
		javax.imageio.ImageIO.write(img, "png", png);
		// the package's manifest: its type is the item id's prefix (sticker.harbour: sticker), one resource
		ObjectNode manifest = Http.json.createObjectNode();
		manifest.put("productId", parts[1]);
		manifest.put("type", parts[1].split("\\.")[0]);
		manifest.put("icon", "icon.png");
		manifest.putObject("localizedName").put("en", parts[1]);
		manifest.putArray("resources").addObject().put("resource", parts[1] + ".1").put("image", "icon.png");
		java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
			z.putNextEntry(new java.util.zip.ZipEntry("manifest.json"));
			z.write(Http.json.writeValueAsBytes(manifest));
			z.closeEntry();
			z.putNextEntry(new java.util.zip.ZipEntry("icon.png"));
			z.write(png.toByteArray());
			z.closeEntry();
		}
		Http.send(ex, 200, "application/zip", zip.toByteArray());
	}

	private State.StoredFile newest(String store, String owner) {
		State.StoredFile best = null;
		for (State.StoredFile f : state.files.values()) {
			if (f.store.equals(store) && f.owner.equals(owner) && (best == null || f.created > best.created)) {
				best = f;
			}
		}
		return best;
	}

	private void delete(HttpExchange ex, String rel) throws IOException {
		String owner = authorised(ex);
		String[] sj = split(rel);
		State.StoredFile f = null;
		if (sj != null && "files".equals(sj[0])) {
			f = state.files.get(sj[1]);
		} else if (sj != null) {
			f = newest(sj[0], sj[1]);
		}
		if (owner == null || f == null || !owner.equals(f.owner)) {
			Http.send(ex, owner == null ? 401 : 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (sj[0].startsWith("profile")) {
			// a profile path names all of its uploads
			state.files.values().removeIf(x -> x.store.equals(sj[0]) && x.owner.equals(owner));
			recordProfile(owner, sj[0], null);
		} else {
			state.files.remove(f.id);
		}
		Http.send(ex, 200, "text/plain", "deleted".getBytes(StandardCharsets.UTF_8));
	}

	/** The user's profile names the path of a profile store's upload (image, cover, video), or none once deleted. */
	private void recordProfile(String owner, String store, String path) {
		State.User u = state.userByJid(owner);
		if (u == null) {
			return;
		}
		String kind = "profile".equals(store) ? "image" : store.substring("profile/".length());
		String[][] attributes = {{"com.elvavo.user.profile." + kind + ".url", path},
				{"com.elvavo.user.profile.image.thumbnail.url", path == null ? null : path + "?thumb=1"}};
		for (int i = 0; i < ("image".equals(kind) ? 2 : 1); i++) {
			if (path == null) {
				u.profile.remove(attributes[i][0]);
			} else {
				u.profile.put(attributes[i][0], attributes[i][1]);
			}
		}
		if (PlatformServer.xmpp() != null) {
			PlatformServer.xmpp().profileChanged(u);
		}
	}

	private void preferences(HttpExchange ex, String rel) throws IOException {
		String owner = authorised(ex);
		String[] parts = rel.split("/");
		if (owner == null || parts.length < 3 || !owner.equals(parts[1])) {
			Http.send(ex, 401, "text/plain", "not authorised".getBytes(StandardCharsets.UTF_8));
			return;
		}
		State.User u = state.userByJid(owner);
		if ("set".equals(parts[2])) {
			for (Map.Entry<String, String> e : Http.query(ex).entrySet()) {
				if (e.getKey().startsWith("pref.")) {
					u.preferences.put(e.getKey().substring(5), e.getValue());
				}
			}
		}
		ObjectNode res = Http.json.createObjectNode();
		res.put("elvavoMeEnabled", u.preferences.getOrDefault("elvavoMeEnabled", "false"));
		Http.sendJson(ex, 200, res);
	}

	void remoteLog(HttpExchange ex, String user) throws IOException {
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = Http.readBody(ex);
		Part part = contentType != null && contentType.startsWith("multipart/") ? multipart(body, contentType) : null;
		if (part == null) {
			Http.send(ex, 400, "text/plain", "multipart part \"file\" required".getBytes(StandardCharsets.UTF_8));
			return;
		}
		State.StoredFile f = new State.StoredFile();
		f.id = "log-" + State.randomHex(8);
		f.owner = user;
		f.store = "remote_log";
		f.path = "remote_log/" + user + "/" + f.id + ".zip";
		f.name = part.filename;
		f.mime = "application/zip";
		f.data = part.data;
		f.created = System.currentTimeMillis();
		state.files.put(f.id, f);
		persist(f);
		Http.log("files", "remote log from " + user + ": " + f.data.length + " bytes as " + f.id);
		Http.send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
	}

	private void persist(State.StoredFile f) {
		if (config.dataDir.isEmpty()) {
			return;
		}
		try {
			Path p = Paths.get(config.dataDir, f.store, f.owner, f.id + "-" + (f.name == null ? "file" : f.name.replaceAll("[^\\w.\\-]", "_")));
			Files.createDirectories(p.getParent());
			Files.write(p, f.data);
		} catch (IOException e) {
			Http.log("files", "could not write " + f.id + ": " + e);
		}
	}

	static final class Part {
		String filename;
		String contentType;
		byte[] data;
	}

	/** The part named "file" of a multipart/form-data body. */
	static Part multipart(byte[] body, String contentType) {
		int b = contentType.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		String boundary = contentType.substring(b + 9).trim();
		if (boundary.startsWith("\"")) {
			boundary = boundary.substring(1, boundary.indexOf('"', 1));
		}
		int semi = boundary.indexOf(';');
		if (semi >= 0) {
			boundary = boundary.substring(0, semi);
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int headerStart = pos + delim.length;
			if (headerStart + 2 <= body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') {
				return null;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			if (headerEnd < 0) {
				return null;
			}
			String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd + 4);
			if (next < 0) {
				return null;
			}
			if (headers.contains("name=\"file\"")) {
				Part part = new Part();
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
				part.filename = m.find() ? m.group(1) : "file";
				for (String line : headers.split("\r\n")) {
					if (line.toLowerCase().startsWith("content-type:")) {
						part.contentType = line.substring(13).trim();
					}
				}
				part.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
				return part;
			}
			pos = next + 2;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
