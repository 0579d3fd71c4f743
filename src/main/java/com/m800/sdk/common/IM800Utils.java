package com.m800.sdk.common;

import com.elvavo.utils.ElvavoDeveloperTool;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public interface IM800Utils {

    class Security {

        /**
         * Signs the capabilities followed by their version, keyed with the application key.
         */
        public static String hmacSha256(String capabilities, String version, String key)
                throws NoSuchAlgorithmException, InvalidKeyException {
            return ElvavoDeveloperTool.signHmacSha256(capabilities + version, key);
        }
    }
}
