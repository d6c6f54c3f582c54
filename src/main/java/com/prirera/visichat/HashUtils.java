/*
 * md5Hex returns the MD5 digest of the string's default-charset bytes as 32 lower-case hex
 * characters. If MD5 is unavailable, it returns the input unchanged. hexDecode turns each pair of
 * hex digits into one char.
 */
package com.prirera.visichat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {
	public static String md5Hex(String input) {
		byte[] bytes = input.getBytes();
		    
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(bytes);
			byte[] hash = digest.digest();
			char[] hexChars = "0123456789ABCDEF".toCharArray();
			StringBuffer buffer = new StringBuffer(hash.length << 1);
			
			for(int i = 0; i < hash.length; ++i) {
				// Masking with 255 maps the signed byte to 0..255 before it is split into high and
				// low nibble.
				int value = hash[i] & 255;
				buffer.append(hexChars[value >>> 4]).append(hexChars[value & 15]);
			}
			
			return buffer.toString().toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return input;
		}
	}
	
	public static String hexDecode(String code) {
		code = code.toUpperCase();
		String dec= "";
		for (int i = 0; i < code.length()/2; i++) {
			String hex = "0123456789ABCDEF";
			// Each pair gives high*16+low; for example "4a" becomes char 74. Input is upper-cased
			// first, and a trailing unpaired digit is dropped by the length/2 bound.
			char cd = (char) ((hex.indexOf(code.charAt(i*2))<<4)+hex.indexOf(code.charAt(i*2+1)));
			dec+=cd;
		}
		
		return dec;
	}
}
