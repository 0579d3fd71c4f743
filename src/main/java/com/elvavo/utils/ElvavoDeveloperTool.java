/*
 * Produces an HMAC-SHA256 signature of a scope string keyed with a device secret. Both strings are
 * UTF-8 encoded, and the MAC bytes are returned as a lowercase hex string.
 */
package com.elvavo.utils;

import com.elvavo.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ElvavoDeveloperTool {
	 public static String signHmacSha256(String scope, String deviceSecret) throws NoSuchAlgorithmException, InvalidKeyException {
		 byte[] key = null;
		 Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
	     try {
	     	key = deviceSecret.getBytes("UTF-8");
		 } catch (UnsupportedEncodingException e) {
			 Log.error("ElvavoConnect", e.getMessage());
		 }
	     SecretKeySpec secret_key = new SecretKeySpec(key, "HmacSHA256");
	    
	     // init must run before doFinal, because Mac rejects doFinal on an uninitialised instance.
	     sha256_HMAC.init(secret_key);
	    
	     byte[] data = null;  
	     String deviceSignature = "";  
	     try {  
	     	data = scope.getBytes("UTF-8");
		 } catch (UnsupportedEncodingException e) {
			 Log.error("ElvavoConnect", e.getMessage());
		 }
	     byte[] rawHmac = sha256_HMAC.doFinal(data);
	     for ( byte b : rawHmac) {
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading "1", so
			// every byte yields exactly two digits. For example, 0x0a becomes 0x10a, which is
			// "10a" and then "0a". A 32-byte SHA-256 MAC therefore gives 64 characters.
			deviceSignature += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
	     }
	     Log.debug("scope:"+scope);
	     Log.debug("signature:"+deviceSignature);
	     return deviceSignature;
	 };
	 
}
