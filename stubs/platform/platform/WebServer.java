/*
 * Stand-in for the third-party web APIs the app calls: the video search and details API
 * (/youtube/v3/videos, /youtube/v3/search, /feeds/api/videos/<id>), the music charts and search
 * (/<cc>/rss/topsongs/limit=N/json, /<cc>/search), the video portal API
 * (/v2/videos/by_category.json, /v2/searches/video/by_keyword.json), the banner and store promo
 * pages (/banner.php, /vsf.php), the voucher page (/redeem) and the remote-log upload. Answers come from the catalogue file
 * (stubs/platform/catalogue.json, or platform.catalogue) by real filtering and paging; thumbnails
 * and previews are generated.
 */
package platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Loads the catalogue JSON once in start(), from the configured file, else the classpath resource,
 * else an empty object, and serves it read-only through one context whose handle() picks an
 * endpoint by path. List endpoints filter catalogue nodes with matches(), where every query word
 * must be a substring and an empty term matches all. They page the results with page() and point
 * thumbnail and preview links back at base(), which the /media routes answer with generated images
 * and silence. Only redeem changes State, taking the voucher out and adding its credit. Any
 * IOException or runtime error becomes a plain-text 500.
 */
public final class WebServer {
	private final State state;
	private final Config config;
	private final FileServer files;
	private HttpServer server;
	private JsonNode catalogue;

	public WebServer(State state, FileServer files) {
		this.state = state;
		this.config = state.config;
		this.files = files;
	}

	public void start() throws IOException {
		catalogue = loadCatalogue();
		server = HttpServer.create(new InetSocketAddress(config.bindAddress, config.webPort), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Http.executor("web-http"));
		server.start();
		Http.log("web", "listening on " + config.bindAddress + ":" + config.webPort + " (" + catalogue.path("videos").size()
				+ " videos, " + catalogue.path("songs").size() + " songs, " + catalogue.path("portal").size() + " portal videos)");
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private static JsonNode loadCatalogue() throws IOException {
		String path = Config.get("platform.catalogue", "stubs/platform/catalogue.json");
		File f = new File(path);
		if (f.isFile()) {
			return Http.json.readTree(f);
		}
		try (InputStream in = WebServer.class.getResourceAsStream("/catalogue.json")) {
			if (in != null) {
				return Http.json.readTree(in);
			}
		}
		Http.log("web", "no catalogue at " + f.getAbsolutePath() + "; the catalogue is empty");
		return Http.json.createObjectNode();
	}

	private String base() {
		return "http://" + config.publicHost + ":" + config.webPort;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = Http.query(ex);
			if (path.startsWith("/remote_log/index.php/logs/upload/") && "POST".equals(ex.getRequestMethod())) {
				files.remoteLog(ex, path.substring("/remote_log/index.php/logs/upload/".length()));
			} else if (path.equals("/youtube/v3/videos")) {
				videos(ex, q);
			} else if (path.equals("/youtube/v3/search")) {
				videoSearch(ex, q);
			} else if (path.startsWith("/feeds/api/videos/")) {
				videoEntry(ex, path.substring("/feeds/api/videos/".length()));
			} else if (path.matches("/[a-zA-Z]{2}/rss/topsongs/limit=\\d+/json")) {
				topSongs(ex, path);
			} else if (path.matches("/[a-zA-Z]{2}/search")) {
				songSearch(ex, q);
			} else if (path.equals("/v2/videos/by_category.json") || path.equals("/v2/searches/video/by_keyword.json")) {
				portal(ex, q, path.contains("by_keyword"));
			} else if (path.equals("/banner.php") || path.equals("/vsf.php")) {
				page(ex, path, q);
			} else if (path.equals("/redeem")) {
				redeem(ex, q);
			} else if (path.startsWith("/media/thumb/")) {
				Http.send(ex, 200, "image/png", thumbnail(path.substring("/media/thumb/".length())));
			} else if (path.startsWith("/media/preview/")) {
				Http.send(ex, 200, "audio/wav", silence(1));
			} else {
				Http.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException | RuntimeException e) {
			Http.log("web", "failed: " + e);
			Http.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static int intParam(Map<String, String> q, String name, int def) {
		try {
			return Integer.parseInt(q.getOrDefault(name, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String isoDuration(int seconds) {
		StringBuilder sb = new StringBuilder("PT");
		if (seconds >= 3600) {
			sb.append(seconds / 3600).append('H');
		}
		if (seconds % 3600 >= 60) {
			sb.append(seconds % 3600 / 60).append('M');
		}
		sb.append(seconds % 60).append('S');
		return sb.toString();
	}

	private ObjectNode videoItem(JsonNode v, boolean searchForm) {
		ObjectNode item = Http.json.createObjectNode();
		item.put("kind", "youtube#" + (searchForm ? "searchResult" : "video"));
		if (searchForm) {
			ObjectNode id = item.putObject("id");
			id.put("kind", "youtube#video");
			id.put("videoId", v.path("id").asText());
		} else {
			item.put("id", v.path("id").asText());
		}
		ObjectNode snippet = item.putObject("snippet");
		snippet.put("title", v.path("title").asText());
		snippet.putObject("thumbnails").putObject("default").put("url", base() + "/media/thumb/" + v.path("id").asText() + ".png");
		if (!searchForm) {
			item.putObject("contentDetails").put("duration", isoDuration(v.path("seconds").asInt()));
			item.putObject("statistics").put("viewCount", String.valueOf(v.path("views").asLong()));
		}
		return item;
	}

	/** A page of the list from the offset in pageToken, with nextPageToken when more remain. */
	private static List<JsonNode> page(List<JsonNode> all, int offset, int size) {
		return all.subList(Math.min(offset, all.size()), Math.min(offset + Math.max(size, 0), all.size()));
	}

	private static int offset(String token) {
		try {
			return token == null ? 0 : Integer.parseInt(token.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The real Data API requires part, an API key, and either id or chart; here part, key and
	 * chart are ignored, and without id every video of the region is returned, sorted by views.
	 */
	private void videos(HttpExchange ex, Map<String, String> q) throws IOException {
		List<JsonNode> list = new ArrayList<>();
		String ids = q.get("id");
		String region = q.get("regionCode");
		for (JsonNode v : catalogue.path("videos")) {
			if (ids != null) {
				for (String id : ids.split(",")) {
					if (id.trim().equals(v.path("id").asText())) {
						list.add(v);
					}
				}
			} else if (region == null || contains(v.path("regions"), region)) {
				list.add(v);
			}
		}
		if (ids == null) {
			list.sort((a, b) -> Long.compare(b.path("views").asLong(), a.path("views").asLong()));
		}
		sendVideoPage(ex, list, q, false);
	}

	/**
	 * Only titles are searched, each word of q must appear as a substring, and catalogue order is
	 * kept; type, order and regionCode are ignored, while the real search ranks by relevance over
	 * more than titles.
	 */
	private void videoSearch(HttpExchange ex, Map<String, String> q) throws IOException {
		String term = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
		List<JsonNode> list = new ArrayList<>();
		for (JsonNode v : catalogue.path("videos")) {
			if (matches(v.path("title").asText(), term)) {
				list.add(v);
			}
		}
		sendVideoPage(ex, list, q, true);
	}

	private void sendVideoPage(HttpExchange ex, List<JsonNode> list, Map<String, String> q, boolean searchForm) throws IOException {
		// No upper limit is applied here, whereas the real API accepts maxResults only from 0 to
		// 50; the default of 5 is the same.
		int max = intParam(q, "maxResults", 5);
		int offset = offset(q.get("pageToken"));
		ObjectNode res = Http.json.createObjectNode();
		res.put("kind", "youtube#" + (searchForm ? "searchListResponse" : "videoListResponse"));
		ArrayNode items = res.putArray("items");
		for (JsonNode v : page(list, offset, max)) {
			items.add(videoItem(v, searchForm));
		}
		if (offset + max < list.size()) {
			// Tokens here are readable offsets such as p10, and offset() takes the digits of any
			// token, while the real API's page tokens are opaque strings.
			res.put("nextPageToken", "p" + (offset + max));
		}
		res.putObject("pageInfo").put("totalResults", list.size()).put("resultsPerPage", max);
		Http.sendJson(ex, 200, res);
	}

	private void videoEntry(HttpExchange ex, String id) throws IOException {
		String videoId = id.contains("?") ? id.substring(0, id.indexOf('?')) : id;
		for (JsonNode v : catalogue.path("videos")) {
			if (v.path("id").asText().equals(videoId)) {
				ObjectNode res = Http.json.createObjectNode();
				ObjectNode entry = res.putObject("entry");
				entry.putObject("title").put("$t", v.path("title").asText());
				entry.putObject("yt$statistics").put("viewCount", String.valueOf(v.path("views").asLong()));
				ObjectNode group = entry.putObject("media$group");
				ObjectNode content = group.putArray("media$content").addObject();
				content.put("url", base() + "/media/preview/" + videoId + ".wav");
				content.put("duration", v.path("seconds").asInt());
				group.putArray("media$thumbnail").addObject().put("url", base() + "/media/thumb/" + videoId + ".png");
				group.putObject("yt$videoid").put("$t", videoId);
				Http.sendJson(ex, 200, res);
				return;
			}
		}
		Http.send(ex, 404, "text/plain", "Video not found".getBytes(StandardCharsets.UTF_8));
	}

	private void topSongs(HttpExchange ex, String path) throws IOException {
		String country = path.substring(1, 3).toLowerCase(Locale.ROOT);
		int limit = Integer.parseInt(path.replaceAll(".*limit=(\\d+).*", "$1"));
		ObjectNode res = Http.json.createObjectNode();
		ArrayNode entries = res.putObject("feed").putArray("entry");
		for (JsonNode s : catalogue.path("songs")) {
			if (entries.size() >= limit) {
				break;
			}
			if (!contains(s.path("countries"), country)) {
				continue;
			}
			String id = s.path("id").asText();
			ObjectNode e = entries.addObject();
			e.putObject("im:name").put("label", s.path("name").asText());
			e.putObject("im:artist").put("label", s.path("artist").asText());
			ArrayNode images = e.putArray("im:image");
			for (int size : new int[]{55, 60, 170}) {
				images.addObject().put("label", base() + "/media/thumb/" + id + "-" + size + ".png");
			}
			ArrayNode links = e.putArray("link");
			links.addObject().putObject("attributes").put("rel", "alternate").put("type", "text/html")
					.put("href", base() + "/music/" + id);
			ObjectNode preview = links.addObject();
			// The enclosure is typed audio/x-m4a, but the preview URL serves a one-second WAV of
			// silence, where the real previews are m4a clips.
			preview.putObject("attributes").put("rel", "enclosure").put("type", "audio/x-m4a")
					.put("href", base() + "/media/preview/" + id + ".wav");
			preview.putObject("im:duration").put("label", String.valueOf(s.path("seconds").asInt() * 1000));
		}
		Http.sendJson(ex, 200, res);
	}

	private void songSearch(HttpExchange ex, Map<String, String> q) throws IOException {
		String term = q.getOrDefault("term", "").toLowerCase(Locale.ROOT).trim();
		List<JsonNode> list = new ArrayList<>();
		for (JsonNode s : catalogue.path("songs")) {
			if (matches(s.path("name").asText() + " " + s.path("artist").asText(), term)) {
				list.add(s);
			}
		}
		// The iTunes Search API caps limit at 200; this stub applies no cap, and it ignores the
		// two-letter country in the path.
		List<JsonNode> pageList = page(list, intParam(q, "offset", 0), intParam(q, "limit", 50));
		ObjectNode res = Http.json.createObjectNode();
		res.put("resultCount", pageList.size());
		ArrayNode results = res.putArray("results");
		for (JsonNode s : pageList) {
			String id = s.path("id").asText();
			ObjectNode r = results.addObject();
			r.put("wrapperType", "track");
			r.put("trackName", s.path("name").asText());
			r.put("artistName", s.path("artist").asText());
			r.put("artworkUrl100", base() + "/media/thumb/" + id + "-100.png");
			r.put("artworkUrl60", base() + "/media/thumb/" + id + "-60.png");
			r.put("previewUrl", base() + "/media/preview/" + id + ".wav");
			r.put("trackViewUrl", base() + "/music/" + id);
		}
		Http.sendJson(ex, 200, res);
	}

	private void portal(HttpExchange ex, Map<String, String> q, boolean byKeyword) throws IOException {
		String term = q.getOrDefault("keyword", "").toLowerCase(Locale.ROOT).trim();
		List<JsonNode> list = new ArrayList<>();
		for (JsonNode v : catalogue.path("portal")) {
			if (!byKeyword || matches(v.path("title").asText(), term)) {
				list.add(v);
			}
		}
		if ("view-count".equals(q.get("orderby"))) {
			list.sort((a, b) -> Long.compare(b.path("views").asLong(), a.path("views").asLong()));
		}
		int count = intParam(q, "count", 20);
		int pageNumber = Math.max(1, intParam(q, "page", 1));
		ObjectNode res = Http.json.createObjectNode();
		res.put("total", list.size());
		res.put("page", pageNumber);
		res.put("count", count);
		ArrayNode videos = res.putArray("videos");
		for (JsonNode v : page(list, (pageNumber - 1) * count, count)) {
			ObjectNode n = videos.addObject();
			n.put("id", v.path("id").asText());
			n.put("title", v.path("title").asText());
			n.put("thumbnail", base() + "/media/thumb/" + v.path("id").asText() + ".png");
			n.put("duration", v.path("seconds").asInt());
			n.put("view_count", v.path("views").asInt());
		}
		Http.sendJson(ex, 200, res);
	}

	/** The app keeps a banner or promo page only when it carries this string (PromotionView.downloadBannerData). */
	private static final String BANNER_MARKER = "maaiigjifgi8fjg348nr3gr0ijr3ri0eifdsf03fedjfdjf";

	private void page(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		String title = path.equals("/banner.php") ? "Banner" : "Store promotions";
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title><!-- " + BANNER_MARKER + " --></head><body>"
				+ "<p>" + title + ": nothing is promoted on this platform (language "
				+ escape(q.getOrDefault("language", "")) + ", country " + escape(q.getOrDefault("country", "")) + ").</p></body></html>";
		Http.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** The voucher page: a known code, used once, adds its credit to the account of the phone number given. */
	private void redeem(HttpExchange ex, Map<String, String> q) throws IOException {
		String code = q.getOrDefault("code", "").trim().toUpperCase(Locale.ROOT);
		String result = "";
		if (!code.isEmpty()) {
			State.User u = state.userByPhone(q.get("phone"));
			Double credit = u == null ? null : state.vouchers.remove(code);
			if (u == null) {
				result = "<p id=\"result\">No account has this phone number.</p>";
			} else if (credit == null) {
				result = "<p id=\"result\">This voucher code is not valid.</p>";
			} else {
				u.credit += credit;
				if (PlatformServer.xmpp() != null) {
					PlatformServer.xmpp().notifyBalance(u);
				}
				result = "<p id=\"result\">Voucher redeemed: " + credit + " USD added to your balance.</p>";
			}
		}
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Redeem voucher</title></head><body>" + result
				+ "<form method=\"get\" action=\"/redeem\"><p>Phone number <input name=\"phone\" type=\"tel\" value=\""
				+ escape(q.getOrDefault("phone", "")) + "\"></p><p>Voucher code <input name=\"code\"></p>"
				+ "<p><input type=\"submit\" value=\"Redeem\"></p></form></body></html>";
		Http.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static boolean matches(String text, String term) {
		if (term.isEmpty()) {
			return true;
		}
		String t = text.toLowerCase(Locale.ROOT);
		for (String word : term.split("\\s+")) {
			if (!t.contains(word)) {
				return false;
			}
		}
		return true;
	}

	private static boolean contains(JsonNode array, String value) {
		for (JsonNode n : array) {
			if (n.asText().equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/** A square in a colour derived from the name, as a PNG. */
	static byte[] thumbnail(String name) throws IOException {
		// Each thumbnail is a 120 by 120 PNG in a single colour, whatever size the name asks for,
		// while the real default video thumbnails are 120 by 90 images.
		int size = 120;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Math.abs(name.hashCode()) & 0xFFFFFF));
		g.fillRect(0, 0, size, size);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A PCM WAV file of the given seconds of silence. */
	private static byte[] silence(int seconds) {
		int rate = 8000;
		int dataLength = rate * seconds;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeAscii(out, "RIFF");
		writeInt(out, 36 + dataLength);
		writeAscii(out, "WAVEfmt ");
		writeInt(out, 16);
		writeShort(out, 1);
		writeShort(out, 1);
		writeInt(out, rate);
		writeInt(out, rate);
		writeShort(out, 1);
		writeShort(out, 8);
		writeAscii(out, "data");
		writeInt(out, dataLength);
		for (int i = 0; i < dataLength; i++) {
			out.write(128);
		}
		return out.toByteArray();
	}

	private static void writeAscii(ByteArrayOutputStream out, String s) {
		out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
		out.write((v >> 16) & 0xff);
		out.write((v >> 24) & 0xff);
	}

	private static void writeShort(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}
}
