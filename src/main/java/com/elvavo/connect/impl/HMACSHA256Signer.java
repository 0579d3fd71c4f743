/*
 * Produces lowercase hexadecimal HMAC-SHA256 signatures with the JCE Mac API. sign joins its
 * request fields into a newline-separated payload and passes it to hmacSha256Hex. That method
 * encodes the key and text as UTF-8, and toHex renders each byte as two characters.
 */
package com.elvavo.connect.impl;

import com.google.common.base.MoreObjects;
import com.elvavo.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMACSHA256Signer {
    private static final String logTag = HMACSHA256Signer.class.getSimpleName();

    private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String sign(String accessKey, String applicationId, String bodyMd5, String contentType, String date, String nonce) {
        StringBuilder signaturePayloadBuilder = new StringBuilder();
        // Five lines in fixed order, with no trailing newline. A null body MD5 or content type
        // becomes an empty line, while a null date or nonce appends the text "null".
        signaturePayloadBuilder.append(applicationId).append("\n")
                .append(MoreObjects.firstNonNull(bodyMd5, "")).append("\n")
                .append(MoreObjects.firstNonNull(contentType, "")).append("\n")
                .append(date).append("\n")
                .append(nonce);
        String signaturePayload = signaturePayloadBuilder.toString();
        Log.i(logTag,"signaturePayload: " + signaturePayload);
        return hmacSha256Hex(accessKey, signaturePayload);
    }

    public static String hmacSha256Hex(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Any failure to set up the MAC is rethrown unchecked, so callers never see a checked
            // exception.
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
            mac.init(secretKeySpec);
            byte[] rawData = mac.doFinal(text.getBytes("UTF-8"));

            // toHex produces uppercase digits, so the result is lowercased here.
            return toHex(rawData).toLowerCase();
        } catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
            String errorMsg = "Unable to verify signature";
            throw  new RuntimeException(errorMsg, e);
        }
    }

    private static String toHex(byte[] rawData) {
        char[] result = new char[rawData.length * 2];
        int i = 0;
        for (byte b : rawData) {
            // Masking gives 0-255 even for negative bytes. For example, byte -85 becomes 171
            // (0xAB), and 171 >>> 4 = 10 with 171 & 0x0F = 11, giving "AB".
            int number = b & 0xFF;
            result[i * 2] = hexDigits[number >>> 4];
            result[i * 2 + 1] = hexDigits[number & 0x0F];
            i++;
        }
        return new String(result);
    }

}
