/*
 * Builds the opening stream:stream tag for a single sign-on request and carries the attributes of
 * the header the server sends back. Callers fill the fields through setters, and buildXml writes
 * each non-null value as an escaped attribute in a fixed order. toXML returns the same text.
 * getSsoResult turns the raw result string into an SSOResult, while reason and user are only
 * stored and never written.
 */
package org.jivesoftware.smack.packet;

/**
 * A ElvavoSSOPacket which is only used to transfer the SSO packet information.
 * It contains request stream element's attributes and their values; also some response
 * stream element's attributes and their values.
 */
public class ElvavoSSOPacket extends Packet {
    /**
     * unknown covers any result string that matches none of the three known values, including
     * null.
     */
    public enum SSOResult {
        success, auth_required, error, unknown
    }
    /**
     * version starts as "1.0.SSO", so the version attribute is written unless setVersion(null) is
     * called; every other field stays null, and is left out of the tag, until it is set.
     */
    private String version = "1.0.SSO", sdkVersion, appKey, id, token, result,
            lang, capabilities, expires, capsig, nonce, sig, reason,user;

    @Override
    public CharSequence toXML() {
        // The text is an open start tag ending in ">" with no closing element, as a stream header
        // needs.
        return buildXml();
    }

    public String buildXml() {
        StringBuilder sb = new StringBuilder();
        // The five namespace declarations below are always written; each later attribute appears
        // only when its value is non-null.
        sb.append("<" + "stream:stream");
        appendAttribute(sb, "xmlns", "jabber:client");
        appendAttribute(sb, "xmlns:stream", "http://etherx.jabber.org/streams");
        appendAttribute(sb, "xmlns:elvavo", "urn:elvavo");
        appendAttribute(sb, "xmlns:sso", "urn:elvavo:sso");
        appendAttribute(sb, "xmlns:verify", "urn:elvavo:verify");
        appendAttribute(sb, "xml:lang", getLang());
        appendAttribute(sb, "id", id);
        // from and to are read from the Packet base class rather than from fields here.
        appendAttribute(sb, "from", getFrom());
        appendAttribute(sb, "to", getTo());
        appendAttribute(sb, "elvavo:appkey", getAppKey());
        appendAttribute(sb, "version", getVersion());
        appendAttribute(sb, "sdk:version", getSdkVersion());
        appendAttribute(sb, "sso:token", getToken());
        appendAttribute(sb, "sso:result", getResult());
        appendAttribute(sb, "verify:capabilities", getCapabilities());
        appendAttribute(sb, "verify:expires", getExpires());
        appendAttribute(sb, "verify:capsig", getCapsig());
        appendAttribute(sb, "verify:nonce", getNonce());
        appendAttribute(sb, "verify:sig", getSig());
        sb.append(">");
        return sb.toString();
    }

    /**
     * A null value drops the whole attribute rather than writing an empty one. "&" must be
     * replaced first, or the "&" produced for quotes and "<" would be escaped again. Example:
     * a"b&c becomes a&quot;b&amp;c.
     */
    private void appendAttribute(StringBuilder sb, String key, String value) {
        if (value != null) {
            // escape characters that would end the attribute or start markup
            String escaped = value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
            sb.append(" " + key + "=\"" + escaped + "\"");
        }
    }

    /**
     * Matching is exact and case-sensitive: "auth-required" with a hyphen gives auth_required,
     * while "Success" or null gives unknown, so the result is never null.
     */
    public SSOResult getSsoResult() {
        if (result != null) {
            switch (result) {
                case "success":
                    return SSOResult.success;
                case "auth-required":
                    return SSOResult.auth_required;
                case "error":
                    return SSOResult.error;
            }
        }
        return SSOResult.unknown;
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

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * This is the only way to set id, which is written as the id attribute and has no getter.
     */
    public void setSessionId(String id) {
        this.id = id;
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

    /**
     * The verify getters are private and are read only by buildXml.
     */
    private String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    private String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    private String getCapsig() {
        return capsig;
    }

    public void setCapsig(String capsig) {
        this.capsig = capsig;
    }

    private String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    private String getSig() {
        return sig;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }

    /**
     * reason and user are held for callers only; buildXml never writes them.
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }
}
