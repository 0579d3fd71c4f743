package com.elvavo.utils;

import com.elvavo.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hex-digest helpers. Each returns null on failure instead of throwing.
 */
public class MD5 {

    private static final String TAG = "MD5";

    /**
     * Create a new MD5 message digest.
     *
     * @return The MD5 message digest, or null on failure.
     */
    public static MessageDigest createMd5Digest() {
        MessageDigest md5Digest = null;

        try {
            // Create an 'MD5' MessageDigest instance
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "Exception while getting digest", e);
        }

        return md5Digest;
    }

    /**
     * Hash a string with MD5. A check is done to make sure that the string is not null.
     *
     * @param data The String input to hash.
     * @return The hashed String output, or null on failure.
     */
    public static String hashString(String data) {

        String hashString = null;

        if (data != null) {
            byte[] dataBytes = null;

            try {
                // Encode the String as bytes in UTF-8 format
                dataBytes = data.getBytes("UTF-8");

            } catch (UnsupportedEncodingException e) {
                // Device doesn't support UTF-8, fall back to the default charset
                Log.e("Device is not supported UTF-8 ?!", e);
                dataBytes = data.getBytes();
            } catch (Exception e) {
                Log.d(TAG, "Exception while getting Byte Data", e);
            }

            if (dataBytes != null) {
                hashString = MD5.hashBytes(dataBytes);
            }
        }

        return hashString;
    }

    /**
     * Hash a byte array, MD5 hashing algorithm.
     *
     * @param data The byte[] input to hash.
     * @return The hashed String output, or null on failure.
     */
    public static String hashBytes(byte[] data) {
        String hashedData = null;

        if (data != null) {
            InputStream inputStream = null;

            try {
                // Create ByteArrayInputStream instance for dataBytes
                inputStream = new ByteArrayInputStream(data);
            } catch(Exception e) {
                Log.d(TAG, "Exception while getting ByteArrayInputStream", e);
            }

            if (inputStream != null) {
                hashedData = MD5.hashStream(inputStream, true);
            }
        }

        return hashedData;
    }

    /**
     * Hash an input stream, MD5 algorithm.
     *
     * @param inputStream      The InputStream to process.
     * @param closeInputStream flag for closing the InputStream when finished.
     * @return The hashed String output, or null on failure.
     */
    public static String hashStream(InputStream inputStream, boolean closeInputStream) {
        String hashedString = null;

        if (inputStream != null) {

            // The buffer size only changes how many reads are made, not the hash.
            byte data[] = new byte[4096];
            int bytesRead = 0;

            // get the message digest
            MessageDigest md5Digest = MD5.createMd5Digest();

            if (md5Digest != null) {
                try {
                    // Read all the bytes from the InputStream, updating the digest as we go.
                    while ((bytesRead = inputStream.read(data)) > 0) {
                        md5Digest.update(data, 0, bytesRead);
                    }

                    // Store the resulting 16-byte MD5 hash value.
                    byte[] messageDigest = md5Digest.digest();
                    // Signum 1 makes the digest unsigned, so the hex has no minus sign. toString
                    // drops leading zeros; a digest starting with byte 0x00 gives at most 30
                    // characters, and the padding restores 32.
                    BigInteger number = new BigInteger(1, messageDigest);
                    hashedString = number.toString(16);

                    // Ensure the hashedString is 32 characters long.
                    hashedString = String.format("%32s", hashedString).replace(' ', '0');

                } catch (Exception e) {
                    Log.d(TAG, "Unable to process stream for MD5", e);
                }
            }

            // When asked, the stream is closed even if hashing failed. With false the caller keeps
            // ownership, and the stream is left where reading stopped.
            if (closeInputStream) {
                try {
                    inputStream.close();

                } catch (IOException e) {
                    Log.d(TAG, "Exception on closing input stream", e);
                }
            }
        }

        return hashedString;
    }
}
