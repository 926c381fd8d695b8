/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as lowercase hex.
 */
package com.galbeza.nebulabox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Util {

	public static String encrypt(String str) {
		String encrypted = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes(StandardCharsets.UTF_8));

			byte b[] = md.digest();
			for (int i = 0; i < b.length; i++){
				// Setting the high bits makes toHexString always return 8 characters, and
				// substring(6) keeps the last two. For example, byte 0x0a becomes "ffffff0a",
				// which gives "0a".
				int num = b[i] & 0xff | 0xffffff00;
				encrypted += Integer.toHexString(num).substring(6);
			}
		} catch (Exception e) {
			// On failure the method returns whatever hex was built so far, which is the empty
			// string if the digest never ran.
			e.printStackTrace();
		}
		return encrypted;
	}
}
