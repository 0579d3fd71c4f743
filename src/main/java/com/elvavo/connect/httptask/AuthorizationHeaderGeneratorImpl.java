/*
 * Builds a Basic Authorization value for the user. Its password part is the HMAC-SHA256 hex digest
 * of user, date and nonce joined by newlines, keyed with the given secret.
 */
package com.elvavo.connect.httptask;

import android.util.Base64;

import com.elvavo.connect.impl.HMACSHA256Signer;

import java.io.UnsupportedEncodingException;

public class AuthorizationHeaderGeneratorImpl implements AuthorizationHeaderGenerator
{
	@Override
    public String generate(String appSecret, String user, String date, String nonce)
	{
        return basicAuth(user, hmacSha256(appSecret, user + "\n" + date + "\n" + nonce));
    }

    private String hmacSha256(String secretKey, String data) {
        return HMACSHA256Signer.hmacSha256Hex(secretKey, data);
    }

    private String basicAuth(String username, String password) {
        try {
            // NO_WRAP keeps the Base64 output on one line, since a line break inside a header
            // value would split the header.
            return "Basic " + Base64.encodeToString((username + ":" + password).getBytes("ISO-8859-1"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // ISO-8859-1 is required to be implemented by the runtime so this shouldn't happen
            throw new AssertionError();
        }
    }
}
