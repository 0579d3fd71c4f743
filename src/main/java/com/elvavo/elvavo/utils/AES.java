/*
 * Encrypts a string with AES under a key string from the caller and returns the cipher bytes as
 * upper-case hex. Both the message and the key are turned into UTF-8 bytes, so the key's byte
 * length must be a valid AES key size.
 */
package com.elvavo.elvavo.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    private static String KEY = "YOUR_AES_KEY_PLACEHOLDER";

    private static byte[] encryptBytes(String message, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("utf-8"), "AES");
            // A bare "AES" transformation leaves the mode and padding to the provider's defaults.
            Cipher cipher = Cipher.getInstance("AES");
            byte[] plainTextBytes = message.getBytes("utf-8");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            return cipher.doFinal(plainTextBytes);
        } catch (NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException | InvalidKeyException | NoSuchPaddingException e) {
            // Every checked crypto or encoding failure, such as a key of the wrong length, comes
            // out as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }

    }

    /**
     * <p>Description:Encrypt</p>
     *
     * @param message
     * @param key
     * @return upper-case hex string of the encrypted message
     */
    public static String encrypt(String message, String key) {
        return toHex(encryptBytes(message, key));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF maps a negative byte into 0-255, so -1 gives "ff" instead of
            // "ffffffff". The zero pad turns 0x0A into "0A", so each byte always takes two
            // characters.
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase(Locale.US));
        }
        return sb.toString();
    }

}
