/*
 * Stand-in for the platform's deployment settings: the keys, carrier and addresses the real
 * platform servers are configured with. Every value is read from a system property, with the
 * local build's values as defaults.
 */
package platform;

public final class Config {
	public final String applicationKey = get("platform.applicationKey", "local-application-key");
	public final String applicationSecret = get("platform.applicationSecret", "local-application-secret");
	public final String applicationIdentifier = get("platform.applicationIdentifier", "com.elvavo.elvavo");
	public final String developerKey = get("platform.developerKey", "local-developer-key");
	public final String developerSecret = get("platform.developerSecret", "local-developer-secret");
	public final String carrier = get("platform.carrier", "localhost");
	/** Company names a user may type at signup to fetch this carrier's settings. */
	public final String carrierAliases = get("platform.carrierAliases", "localhost,elvavo");
	public final String bindAddress = get("platform.bind", "127.0.0.1");
	/** The host the allocations and service URLs name. */
	public final String publicHost = get("platform.host", "127.0.0.1");
	public final int signupPort = getInt("platform.signup.port", 18080);
	public final int verificationPort = getInt("platform.verification.port", 18081);
	public final int xmppPort = getInt("platform.xmpp.port", 15222);
	public final int filePort = getInt("platform.file.port", 18082);
	public final int webPort = getInt("platform.web.port", 18083);
	public final int sbcPort = getInt("platform.sbc.port", 15060);
	public final int sbcPushPort = getInt("platform.sbc.push.port", 15061);
	/** The conference SBC a MIMS join (and an invitation) names. */
	public final int conferenceSbcPort = getInt("platform.sbc.conference.port", 15062);
	public final String countryCode = get("platform.country", "HK");
	/** Credit a new user starts with. */
	public final double initialCredit = Double.parseDouble(get("platform.initialCredit", "0"));
	/** Voucher codes the redeem page knows, each with the credit it adds: CODE=credit,... */
	public final String vouchers = get("platform.vouchers", "VOUCHER5=5");
	/** Digits of a verification code; the app's code entry screen takes six. */
	public final int codeLength = getInt("platform.codeLength", 6);
	/** Capability string the signup and login answers carry (the SSO stream header repeats it). */
	public final String capabilities = get("platform.capabilities", "IM,FS,SBC");
	/** A file that keeps users, groups and queued messages across restarts; empty keeps them in memory only. */
	public final String stateFile = get("platform.stateFile", "");
	/** Where files and remote logs are kept; empty keeps them in memory. */
	public final String dataDir = get("platform.dataDir", "");

	static String get(String key, String def) {
		String v = System.getProperty(key);
		return v == null || v.isEmpty() ? def : v;
	}

	static int getInt(String key, int def) {
		try {
			return Integer.parseInt(get(key, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public String signupBase() {
		return "http://" + publicHost + ":" + signupPort;
	}

	public String verificationBase() {
		return "http://" + publicHost + ":" + verificationPort + "/";
	}

	public String fileBase() {
		return "http://" + publicHost + ":" + filePort + "/";
	}
}
