/*
 * Runs a SASL DIGEST-MD5 exchange. authenticate stores the credentials and sends the mechanism
 * with no initial data. Each server challenge is Base64-decoded, split into directives and
 * answered: a challenge with a nonce gets a computed response, and any other challenge gets an
 * empty response. authenticate must run first because it sets the fields the response is built
 * from.
 */
package org.jivesoftware.smack.sasl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.util.StringUtils;

/**
 * SASL DIGEST-MD5 (RFC 2831) worked out here, without a javax.security.sasl client.
 */
public class ElvavoSASLDigestMD5Mechanism extends SASLMechanism {
    /**
     * Group 1 is the directive name; group 2 is a quoted value that may contain backslash escapes;
     * group 3 is an unquoted value that ends at a comma or whitespace. For example,
     * qop="auth",nc=00000001 puts auth in group 2 and 00000001 in group 3.
     */
    private static final Pattern DIRECTIVE_PATTERN = Pattern.compile("([\\w\\-]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]*))");

    /**
     * Used as the realm when the challenge names none, and in the digest-uri as xmpp/serviceName.
     */
    private String serviceName;

    public ElvavoSASLDigestMD5Mechanism(SASLAuthentication saslAuthentication) {
        super(saslAuthentication);
    }

    @Override
    protected String getName() {
        return "DIGEST-MD5";
    }

    @Override
    public void authenticate(String username, String host, String serviceName, String password) throws IOException, SmackException.NotConnectedException {
        this.authenticationId = username;
        this.password = password;
        this.hostname = host;
        this.serviceName = serviceName;
        getSASLAuthentication().send(new AuthMechanism(getName(), null));
    }

    @Override
    public void challengeReceived(String challenge) throws IOException, SmackException.NotConnectedException {
        // A null or undecodable challenge is parsed as empty text, has no nonce, and so gets an
        // empty response.
        byte[] decoded = challenge != null ? StringUtils.decodeBase64(challenge) : null;
        Map<String, String> directives = parseDirectives(decoded == null ? "" : new String(decoded, "UTF-8"));
        if (directives.containsKey("rspauth") || !directives.containsKey("nonce")) {
            // the server's proof of the response: nothing more to say
            getSASLAuthentication().send(new Response());
            return;
        }
        String realm = directives.containsKey("realm") ? directives.get("realm") : serviceName;
        String nonce = directives.get("nonce");
        // A fresh cnonce is made for every challenge, and the nonce count stays at 00000001
        // because one response is sent per challenge.
        String cnonce = StringUtils.randomString(32);
        String nc = "00000001";
        String qop = "auth";
        String digestUri = "xmpp/" + serviceName;
        try {
            String response = computeResponse(authenticationId, realm, password, nonce, cnonce, nc, qop, digestUri);
            StringBuilder sb = new StringBuilder();
            sb.append("username=\"").append(quote(authenticationId)).append("\"");
            sb.append(",realm=\"").append(quote(realm)).append("\"");
            sb.append(",nonce=\"").append(quote(nonce)).append("\"");
            sb.append(",cnonce=\"").append(cnonce).append("\"");
            sb.append(",nc=").append(nc);
            sb.append(",qop=").append(qop);
            sb.append(",digest-uri=\"").append(quote(digestUri)).append("\"");
            sb.append(",response=").append(response);
            sb.append(",charset=utf-8");
            getSASLAuthentication().send(new Response(StringUtils.encodeBase64(sb.toString().getBytes("UTF-8"))));
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 algorithm reaches the caller as an IOException.
            throw new IOException(e);
        }
    }

    /**
     * HA1 hashes the raw 16-byte MD5 of username:realm:password followed by :nonce:cnonce, not its
     * hex form. digest() resets the MessageDigest, so this one instance is reused for each hash.
     */
    static String computeResponse(String username, String realm, String password, String nonce, String cnonce,
            String nc, String qop, String digestUri) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] secret = md5.digest((username + ":" + realm + ":" + password).getBytes("UTF-8"));
        byte[] tail = (":" + nonce + ":" + cnonce).getBytes("UTF-8");
        // For example, a tail of ":ab:cd" (6 bytes) makes a1 22 bytes long.
        byte[] a1 = new byte[secret.length + tail.length];
        System.arraycopy(secret, 0, a1, 0, secret.length);
        System.arraycopy(tail, 0, a1, secret.length, tail.length);
        String ha1 = StringUtils.encodeHex(md5.digest(a1));
        String ha2 = StringUtils.encodeHex(md5.digest(("AUTHENTICATE:" + digestUri).getBytes("UTF-8")));
        String kd = ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2;
        return StringUtils.encodeHex(md5.digest(kd.getBytes("UTF-8")));
    }

    private static Map<String, String> parseDirectives(String challenge) {
        Map<String, String> directives = new HashMap<String, String>();
        Matcher matcher = DIRECTIVE_PATTERN.matcher(challenge);
        while (matcher.find()) {
            // In a quoted value, each backslash-escaped character is replaced by the character
            // itself; an unquoted value is kept as it is.
            String value = matcher.group(2) != null ? matcher.group(2).replaceAll("\\\\(.)", "$1") : matcher.group(3);
            // When a name appears twice, the first value is kept.
            if (!directives.containsKey(matcher.group(1))) {
                directives.put(matcher.group(1), value);
            }
        }
        return directives;
    }

    private static String quote(String value) {
        // Backslashes are escaped first, so the backslashes added before quotes are not doubled.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
