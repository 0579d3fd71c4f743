/*
 * Derives one AES key from a seed and uses it to turn text into Base64 ciphertext and back.
 * setSeed must run before encrypt or decrypt, which otherwise log and return null. The key sits in
 * one shared static field, so a new seed changes the result of every later call in the process.
 */
package com.elvavo.utils;

import android.util.Base64;

import com.elvavo.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES keyed on a seed (the device's unique id). The same text always gives the same Base64
 * result, so stored values can be compared in their encrypted form. Failures give null.
 */
public final class ElvavoSimpleCrypto {

    private static final String TAG = "ElvavoSimpleCrypto";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static volatile SecretKeySpec sKey;

    private ElvavoSimpleCrypto() {
    }

    public static void setSeed(String seed) {
        // A null seed leaves any earlier key in place.
        if (seed == null) {
            Log.e(TAG, "Null crypto seed is ignored");
            return;
        }
        try {
            // The key is the first 16 bytes of the seed's SHA-256 digest, giving AES-128; the same
            // seed always yields the same key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(UTF_8));
            sKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (Exception e) {
            Log.e(TAG, "Cannot derive the crypto key", e);
        }
    }

    public static String encrypt(String clearText) {
        if (clearText == null) {
            return null;
        }
        // The volatile field is read once, so the null check and the cipher see the same key even
        // if setSeed runs meanwhile.
        final SecretKeySpec key = sKey;
        if (key == null) {
            Log.e(TAG, "encrypt before the crypto seed is set");
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // NO_WRAP keeps the Base64 on one line; decrypt decodes with the same flag.
            return Base64.encodeToString(cipher.doFinal(clearText.getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encrypt failed", e);
            return null;
        }
    }

    public static String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        final SecretKeySpec key = sKey;
        if (key == null) {
            Log.e(TAG, "decrypt before the crypto seed is set");
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // A wrong key, bad padding or invalid Base64 all land in the catch and give null.
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "decrypt failed", e);
            return null;
        }
    }
}
