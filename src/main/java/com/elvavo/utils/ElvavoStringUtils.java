package com.elvavo.utils;

import android.text.TextUtils;

import com.elvavo.Log;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmppDateTime;

import java.text.DateFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * String helpers on top of Smack's StringUtils (JID split, escaping): XML escaping, JID
 * normalizing and the XEP-0082 dates the server sends.
 */
public class ElvavoStringUtils extends StringUtils {

    private static final String XEP_0082_UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public enum StringEncoding {
        ASCII,
        UCS2
    }

    /**
     * A new format on each call, as DateFormat is not thread safe.
     */
    public static DateFormat get_XEP_0082_UTC_FORMAT() {
        DateFormat format = new SimpleDateFormat(XEP_0082_UTC_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * XEP-0082 UTC format; with returnTimeAfterCurrentTime false a parsed time later than now
     * comes back as now.
     */
    public static DateFormat getDateFormat(boolean returnTimeAfterCurrentTime) {
        DateFormat format = new ElvavoDateFormat(XEP_0082_UTC_PATTERN, Locale.US, returnTimeAfterCurrentTime);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Parses an XEP-0082 (or legacy XEP-0091) time; null or unparsable text gives null.
     */
    public static Date parseDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            return XmppDateTime.parseDate(date);
        } catch (ParseException e) {
            Log.w("ElvavoStringUtils", "Cannot parse date " + date, e);
            return null;
        }
    }

    public static String toXmlEscapeString(String text) {
        if (text == null) {
            return null;
        }
        return escapeForXML(text).toString();
    }

    public static String unescapeXml(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        return text.replace(LT_ENCODE, "<")
                .replace(GT_ENCODE, ">")
                .replace(QUOTE_ENCODE, "\"")
                .replace(APOS_ENCODE, "'")
                .replace(AMP_ENCODE, "&");
    }

    /**
     * The bare JID in lower case; null for null or empty input.
     */
    public static String normalizeJid(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        String bareJid = parseBareAddress(jid.trim());
        return TextUtils.isEmpty(bareJid) ? null : bareJid.toLowerCase(Locale.US);
    }

    /**
     * Unicode NFC form of the text; null stays null.
     */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFC);
    }

    /**
     * The stored user as the bare JID used to log in; null or empty stays as it is.
     */
    public static String formatUser(String user) {
        if (TextUtils.isEmpty(user)) {
            return user;
        }
        return parseBareAddress(user.trim());
    }

    /**
     * The local part of a JID, or the text itself when it holds no "@".
     */
    public static String extractPhoneNumber(String jidOrNumber) {
        if (jidOrNumber == null || !jidOrNumber.contains("@")) {
            return jidOrNumber;
        }
        return parseName(jidOrNumber);
    }

    /**
     * ASCII when every character is 7-bit, else UCS2.
     */
    public static StringEncoding detectEncoding(String text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) > 0x7F) {
                    return StringEncoding.UCS2;
                }
            }
        }
        return StringEncoding.ASCII;
    }
}
