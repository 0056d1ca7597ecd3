/*
 * Returns the MD5 digest of a string's bytes in the platform default charset as lowercase hex,
 * padded to 32 digits.
 */
package com.selrotix.helpers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestHelper {
	
	public static String md5(String text) {
		MessageDigest digester = null;

		try {
			digester = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			ZLog.printStackTrace(e);
		}

		digester.update(text.getBytes());

		byte[] bytes = digester.digest();
		String md5String = new BigInteger(1, bytes).toString(16);

		// BigInteger drops leading zero digits, so a digest whose first byte is 0x00 gives 30
		// digits and gets two zeros in front.
		while (md5String.length() < 32)
			md5String = "0" + md5String;
		
		return md5String;
	}

}
