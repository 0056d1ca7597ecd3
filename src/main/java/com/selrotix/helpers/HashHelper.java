/*
 * Turns a string into its MD5 digest, written as 32 lowercase hex digits.
 */
package com.selrotix.helpers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper {

	public static String md5(final String stringToHash) {
		MessageDigest md5Digester = null;
		try {
			md5Digester = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			ZLog.printStackTrace(e);
		}

		md5Digester.update(stringToHash.getBytes());
		byte[] digest = md5Digester.digest();
		String md5String = new BigInteger(1, digest).toString(16);
		// BigInteger drops leading zeros, so a digest whose first byte is 0x0A prints 31 digits
		// and gets one zero added.
		while (md5String.length() < 32) {
			md5String = "0" + md5String;
		}
		
		return md5String;
	}
}
