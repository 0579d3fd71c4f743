/*
 * Defines how an Authorization header value is built from a secret, user, date and nonce.
 */
package com.elvavo.connect.httptask;

public interface AuthorizationHeaderGenerator {
    String generate(String appSecret, String user, String date, String nonce);
}
