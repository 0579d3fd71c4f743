/*
 * Models the opening stream element of an SSO handshake as a Smack packet. A parser or caller
 * fills its fields through the setters, and toXML writes them back out as attributes. checkResult
 * maps the server's result string onto a small enum.
 */
package com.elvavo.smack;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Opening <stream:stream> element of the SSO handshake.
 */
public class ElvavoSSOStream extends Packet {

	private String version = null;
	private String appKey = null;
	private String token = null;
	private String id = null;

	public void setId(String id) {
		this.id = id;
	}

	private String result = null;
	private String lang = null;

	/**
	 * Constants use underscores where the wire value uses a hyphen; checkResult does that mapping.
	 */
	public enum SSOResult {
		success, auth_required, error, unknown,
	};

	private String verifyCapabilities = null;
	private String verifyExpires = null;
	private String verifyCapsig = null;
	private String verifyNonce = null;
	private String verifySig = null;

	public ElvavoSSOStream() {
		super();
		// Defaults to the same value that ElvavoPacketParser.isSSOPacket looks for.
		this.version = "1.0.SSO";
	}

	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<stream:stream");
		makeAttribute(sb, "id", id);
		makeAttribute(sb, "from", this.getFrom());
		makeAttribute(sb, "to", this.getTo());
		makeAttribute(sb, "elvavo:appkey", this.getAppKey());
		makeAttribute(sb, "version", this.getVersion());
		makeAttribute(sb, "sso:token", this.getToken());
		makeAttribute(sb, "sso:result", this.getResult());
		makeAttribute(sb, "xmlns", "jabber:client");
		makeAttribute(sb, "xmlns:stream", "http://etherx.jabber.org/streams");
		makeAttribute(sb, "xmlns:elvavo", "urn:elvavo");
		makeAttribute(sb, "xmlns:sso", "urn:elvavo:sso");
		makeAttribute(sb, "xml:lang", this.getLang());
		
		makeAttribute(sb, "xmlns:verify", "urn:elvavo:verify");
		makeAttribute(sb, "verify:capabilities", this.getVerifyCapabilities());
		makeAttribute(sb, "verify:expires", this.verifyExpires);
		makeAttribute(sb, "verify:capsig", this.getVerifyCapsig());
		makeAttribute(sb, "verify:nonce", this.getVerifyNonce());
		makeAttribute(sb, "verify:sig", this.getVerifySig());
		sb.append(">");
		return sb.toString();
	}

	/**
	 * The value is XML-escaped before it is written, while the attribute name is written as given.
	 */
	private void makeAttribute(StringBuilder sb, String attrName, String attrValue) {
		if (attrValue != null) {
			String expr = " " + attrName + "=\"" + StringUtils.escapeForXML(attrValue) + "\"";
			sb.append(expr);
		}
	}

	/**
	 * Precondition: result must be set, because a null result throws a NullPointerException. For
	 * example, "auth-required" maps to auth_required, and any other string, such as "denied", maps
	 * to unknown.
	 */
	public SSOResult checkResult() {
		return this.result.equals("success") ? SSOResult.success
				: (this.result.equals("auth-required") ? SSOResult.auth_required
						: (this.result.equals("error") ? SSOResult.error
								: SSOResult.unknown));
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getVerifyCapabilities() {
		return verifyCapabilities;
	}

	public void setVerifyCapabilities(String verifyCapabilities) {
		this.verifyCapabilities = verifyCapabilities;
	}
	
	public void setVerifyExpires(String verifyExpires){
		this.verifyExpires = verifyExpires;
	}

	public String getVerifyCapsig() {
		return verifyCapsig;
	}

	public void setVerifyCapsig(String verifyCapsig) {
		this.verifyCapsig = verifyCapsig;
	}

	public String getVerifyNonce() {
		return verifyNonce;
	}

	public void setVerifyNonce(String verifyNonce) {
		this.verifyNonce = verifyNonce;
	}

	public String getVerifySig() {
		return verifySig;
	}

	public void setVerifySig(String verifySig) {
		this.verifySig = verifySig;
	}
	
	
}
