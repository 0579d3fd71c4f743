/*
 * Stand-in for the platform's store (the "store" node of the management RPC): categories and
 * items from the catalogue file, item details, checkout, claim, apply, cancel/fail and the user's
 * applyings. Every item is checked out at once; a paid item's claim needs the receipt of its
 * store purchase (the billing stand-in gives none unless test code pays). A claimed item's
 * download is served by the file server at /store/<item> with the applying's download token.
 */
package platform.xmpp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import platform.Http;
import platform.State;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Store {
	private final XmppServer server;
	private final State state;
	private final JsonNode catalogue;
	/** Set in a reply to refuse the request with this text, as a management error (protocol 5.5). */
	static final String REFUSAL = "@refusal";
	/** transaction id -> applying (with its owner in "owner") */
	private final Map<String, ObjectNode> transactions = new ConcurrentHashMap<>();

	Store(XmppServer server) {
		this.server = server;
		this.state = server.state;
		JsonNode c = Http.json.createObjectNode();
		String path = System.getProperty("platform.catalogue", "stubs/platform/catalogue.json");
		try {
			File f = new File(path);
			if (f.isFile()) {
				c = Http.json.readTree(f).path("store");
			}
		} catch (IOException e) {
			Http.log("store", "catalogue unreadable: " + e);
		}
		catalogue = c;
	}

	private JsonNode item(String id) {
		for (JsonNode i : catalogue.path("items")) {
			if (i.path("identifier").asText().equals(id)) {
				return i;
			}
		}
		return null;
	}

	private ObjectNode itemJson(JsonNode i) {
		ObjectNode n = i.deepCopy();
		String id = i.path("identifier").asText();
		n.put("icon", "http://" + state.config.publicHost + ":" + state.config.webPort + "/media/thumb/" + id + ".png");
		n.put("preview", "http://" + state.config.publicHost + ":" + state.config.webPort + "/media/thumb/" + id + "-preview.png");
		return n;
	}

	/** Fills res for a store request; false when the request is not a store request. */
	boolean handle(XmppSession s, String type, JsonNode req, ObjectNode res) {
		switch (type) {
			case "GetCategoriesRequest": {
				ArrayNode list = res.putArray("categories");
				for (JsonNode c : catalogue.path("categories")) {
					ObjectNode n = c.deepCopy();
					n.put("icon", "http://" + state.config.publicHost + ":" + state.config.webPort + "/media/thumb/" + c.path("identifier").asText() + ".png");
					list.add(n);
				}
				return true;
			}
			case "GetItemsRequest": {
				String category = Http.text(req, "category");
				int first = req.path("first").asInt(0);
				int max = req.path("max").asInt(0) <= 0 ? Integer.MAX_VALUE : req.path("max").asInt();
				List<JsonNode> all = new ArrayList<>();
				for (JsonNode i : catalogue.path("items")) {
					if (category == null || contains(i.path("categories"), category)) {
						all.add(i);
					}
				}
				ArrayNode list = res.putArray("items");
				for (int k = first; k < all.size() && list.size() < max; k++) {
					list.add(itemJson(all.get(k)));
				}
				return true;
			}
			case "GetItemDetailsRequest": {
				JsonNode i = item(String.valueOf(Http.text(req, "identifier")));
				if (i != null) {
					res.set("item", itemJson(i));
				}
				return true;
			}
			case "CheckoutRequest": {
				JsonNode i = item(String.valueOf(Http.text(req, "item")));
				if (i == null) {
					// no transaction id: the app reports the checkout failed
					return true;
				}
				ObjectNode applying = Http.json.createObjectNode();
				String tx = "tx-" + State.nextId();
				applying.put("transactionId", tx);
				applying.put("item", i.path("identifier").asText());
				applying.put("consumable", i.path("consumable").asBoolean(false));
				applying.putObject("name").put("en", i.path("name").asText());
				applying.put("icon", itemJson(i).path("icon").asText());
				applying.set("categories", i.path("categories").deepCopy());
				applying.put("purchaseTimestamp", String.valueOf(System.currentTimeMillis()));
				applying.putObject("attributes");
				// a gift belongs to the friend it names; the payer still claims it
				State.User beneficiary = Http.text(req, "beneficiaryName") == null ? null : state.userByJid(Http.text(req, "beneficiaryName"));
				applying.put("owner", beneficiary != null ? state.bareJid(beneficiary) : s.bareJid);
				applying.put("payer", s.bareJid);
				applying.put("state", "CHECKED_OUT");
				transactions.put(tx, applying);
				res.put("transactionId", tx);
				return true;
			}
			case "ClaimRequest":
			case "CancelRequest":
			case "FailRequest":
			case "ApplyRequest": {
				ObjectNode applying = own(s, Http.text(req, "transactionId"));
				if (applying == null) {
					res.put(REFUSAL, "The transaction is not found.");
					return true;
				}
				if ("CancelRequest".equals(type) || "FailRequest".equals(type)) {
					transactions.remove(applying.path("transactionId").asText());
					res.put("@type", "CancelRequest".equals(type) ? "CancelResponse" : "FailResponse");
					return true;
				}
				if (unpaid(applying, req)) {
					res.put(REFUSAL, "Transaction's receipt is illegal.");
					return true;
				}
				claim(applying);
				applying.put("state", "ApplyRequest".equals(type) ? "APPLIED" : "CLAIMED");
				res.set("applying", publicJson(applying));
				return true;
			}
			case "BulkApplyRequest": {
				ArrayNode list = res.putArray("applyings");
				for (JsonNode tx : req.path("transactionIds")) {
					ObjectNode applying = own(s, tx.asText());
					if (applying != null && !unpaid(applying, req)) {
						claim(applying);
						applying.put("state", "APPLIED");
						list.add(publicJson(applying));
					}
				}
				return true;
			}
			case "GetMyApplyingsRequest": {
				ArrayNode list = res.putArray("applyings");
				for (ObjectNode applying : transactions.values()) {
					if (s.bareJid.equals(applying.path("owner").asText()) && !"CHECKED_OUT".equals(applying.path("state").asText())) {
						list.add(publicJson(applying));
					}
				}
				return true;
			}
			default:
				return false;
		}
	}

	/** A paid item not yet claimed, with no purchase receipt in the request. */
	private boolean unpaid(ObjectNode applying, JsonNode req) {
		JsonNode i = item(applying.path("item").asText());
		return "CHECKED_OUT".equals(applying.path("state").asText()) && (i == null || !i.path("freeItem").asBoolean(false))
				&& Http.text(req.path("attributes"), "receipt") == null;
	}

	private ObjectNode own(XmppSession s, String tx) {
		ObjectNode applying = tx == null ? null : transactions.get(tx);
		return applying != null && (s.bareJid.equals(applying.path("owner").asText()) || s.bareJid.equals(applying.path("payer").asText())) ? applying : null;
	}

	/** A claimed item gets its download path and a token the file server accepts for it; a credit item adds its credit. */
	private void claim(ObjectNode applying) {
		ObjectNode attrs = (ObjectNode) applying.path("attributes");
		JsonNode i = item(applying.path("item").asText());
		State.User owner = state.userByJid(applying.path("owner").asText());
		if (!attrs.has("downloadToken") && i != null && owner != null && "Credit".equals(i.path("product").asText())) {
			owner.credit += i.path("attributes").path("credit").asDouble(0);
			server.notifyBalance(owner);
		}
		if (!attrs.has("downloadToken")) {
			String token = State.randomHex(16);
			state.fileTokens.put(token, applying.path("owner").asText());
			attrs.put("download", "/store/" + applying.path("item").asText());
			attrs.put("downloadToken", token);
		}
	}

	private static ObjectNode publicJson(ObjectNode applying) {
		ObjectNode n = applying.deepCopy();
		n.remove("owner");
		n.remove("payer");
		n.remove("state");
		return n;
	}

	private static boolean contains(JsonNode array, String value) {
		for (JsonNode n : array) {
			if (n.asText().equals(value)) {
				return true;
			}
		}
		return false;
	}
}
