package com.m800.verification.internal.service;

import com.google.gson.Gson;
import com.m800.verification.internal.util.AbstractLogger;
import com.m800.verification.internal.util.DeviceIdProvider;
import com.m800.verification.internal.util.RequestSigner;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pieces shared by the signed verification requests: the JSON body, its MD5, the request date and
 * nonce, and the device's hardware identifier.
 */
public class RequestHelper {

    private static final String TAG = "RequestHelper";

    private final AbstractLogger logger;
    private final DeviceIdProvider deviceIdProvider;
    private final Gson gson = new Gson();

    public RequestHelper(AbstractLogger logger, DeviceIdProvider deviceIdProvider) {
        this.logger = logger;
        this.deviceIdProvider = deviceIdProvider;
    }

    public AbstractLogger getLogger() {
        return logger;
    }

    public String toJson(Object body) {
        return gson.toJson(body);
    }

    /**
     * Uppercase hex MD5 of the UTF-8 body; an empty body gives "".
     */
    public String contentMd5(String body) {
        if (body == null || body.isEmpty()) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return RequestSigner.toHex(digest.digest(body.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            logger.errorWithException(TAG, "contentMd5", e);
            return "";
        }
    }

    /**
     * HTTP date (RFC 1123) in GMT, e.g. "Tue, 15 Nov 1994 08:12:31 GMT".
     */
    public String formatDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    /**
     * The request time in milliseconds, so each request's nonce differs.
     */
    public String nonce(long time) {
        return String.valueOf(time);
    }

    public String getHardwareIdentifier() {
        return deviceIdProvider.getDeviceId();
    }
}
