/*
 * Holds shared log texts, intent extra names and template placeholders. It also provides
 * getProductHash, which both the activity and the checker use to derive the stored payment value
 * from a gid.
 */
package com.welberex.keychecker;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * All payment constants defined here.
 * 
 * */
class WelberexPaymentUtils {
	/* For Log */
	static final String TAG = "Welberex payment SDK";
	static final String LibLoadFailedMessage2 = "libsms_keycheker.so not found";
	static final String LibLoadFailedMessage = "Lib not found or could not be mapped.";
	static final String ActivityFailedMessage = "Please, check your manifest file and add activity annotation.";
	
	/* EXTRA_DATA - is messages which passed to payment activity */
	static final String EXTRA_DATA_UID = "uid";
	static final String EXTRA_DATA_PID = "pid";
	static final String EXTRA_DATA_GID = "gid";
	static final String EXTRA_DATA_SMS_NUMBER = "sms_number";
	static final String EXTRA_DATA_SMS_TEMPLET = "templet";
	
	
	/* Constant for replacement on SMS templets */
	static final String REPLACEMENT_KEY_SMS_NUMBER = "#sms_number#";
	static final String REPLACEMENT_KEY_TEMPLET = "templet";
	static final String REPLACEMENT_KEY_TEMPLET2 = "#templet#";
	
	/* Convert number to hash for storing it as key-value pair.*/ 
	static String getProductHash(int id) {
        // For example, gid 3 becomes 33. The text "33" is MD5-hashed, and the 16-byte digest is
        // then folded to 8 bytes.
        int gid = id;
        int _pid = gid*11;
        String str = String.valueOf(_pid);
        byte[] bytes = null;
        try {
            bytes = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 and MD5 are available on every Java platform. If either is missing, the method
            // throws IllegalStateException rather than returning null.
            throw new IllegalStateException("Unsupported Encoding: UTF-8", e);
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No Such Algorithm: MD5", e);
        }
        bytes = md.digest(bytes);

        int l = 8;

        byte[] megres_bytes = new byte[l];
        for (int i = 0; i < l; ++i) {
            // XORs byte i with byte i+8, so all 16 digest bytes affect the result.
            megres_bytes[i] = (byte)(bytes[i] ^ bytes[i + l]);
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : megres_bytes) {
            // Each byte becomes two lowercase hex digits, so the result is always 16 characters
            // long.
            sb.append(String.format("%02x", b));
        }
        String result = sb.toString();
        return result;
    }

}
