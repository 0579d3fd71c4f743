/*
 * Form-encodes and decodes text with URLEncoder and URLDecoder; for example "a b&c" encodes to
 * "a+b%26c" with UTF-8.
 */
package com.elvavo.utils;

import com.elvavo.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL form encoding; a null charset means UTF-8. Null text stays null.
 */
public final class UrlUtils {

    private static final String TAG = "UrlUtils";
    private static final String DEFAULT_CHARSET = "UTF-8";

    private UrlUtils() {
    }

    public static String encode(String value, String charset) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, charset == null ? DEFAULT_CHARSET : charset);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Cannot encode with " + charset, e);
            // An unsupported charset name returns the input unchanged rather than null.
            return value;
        }
    }

    public static String decode(String value, String charset) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, charset == null ? DEFAULT_CHARSET : charset);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot decode with " + charset, e);
            return value;
        }
    }
}
