/*
 * Signs a request by joining verb, length, query, body, timestamp and nonce with newlines and
 * computing an HMAC-SHA256 of that text with the given key, returned as uppercase hex. Both key
 * and data are encoded as UTF-8, and the joined text is logged at debug level before signing.
 */
package com.m800.verification.internal.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private AbstractLogger logger;

    public RequestSigner(AbstractLogger logger) {
        this.logger = logger;
    }

    private String hmacSha256(String secret, String value) {
        try {

            // Get an hmac_sha256 key from the raw key bytes
            byte[] keyBytes = secret.getBytes("UTF-8");
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA256");

            // Get an hmac_sha256 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes("UTF-8"));
            return toHex(rawHmac);
        } catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
            // Checked crypto and encoding failures are rethrown unchecked, so sign declares no
            // exceptions.
            throw new RuntimeException("Unable to verify signature", e);
        }
    }

    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns a signed byte into 0 to 255; for example byte -1 gives 255, whose high
            // and low nibbles, 15 and 15, map to "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    public String sign(
            String key,
            String verb,
            String length,
            String query,
            String body,
            String timestamp,
            String nonce) {

        // Query and body fall back to empty text when null or empty, keeping the line count at
        // six; other null fields appear as the text "null".
        String data = verb + '\n' +
                length + '\n' +
                (TextUtils.isEmpty(query) ? "" : query) + '\n' +
                (TextUtils.isEmpty(body) ? "" : body) + '\n' +
                timestamp + '\n' +
                nonce;

        logger.debug("MTMO M800RequestSigner", data);

        return hmacSha256(key, data);
    }

}
