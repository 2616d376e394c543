/*
 * Recovers a numeric appId from a hex resource id and returns null when the id fails its check
 * value or cannot be parsed. decodeId splits the id, undoes the XOR on the six-digit payload, and
 * passes it to decrypt, which runs 16 rounds of XOR against a bit-string key from deriveKey,
 * rotating the key and reordering the digits with unshuffle in each round. The key material is the
 * first eight hex digits of the id together with their digest.
 */
package com.wiyun.game.util;

import java.io.IOException;
import java.util.Random;

import com.wiyun.game.crypto.CryptoUtil;

/**
 * Protocol (hex digits):
 * resource id = c + ... + a + r
 * 
 *     c = first 8 digits, used as key; its first 2 digits are the modulus m
 *     a = encrypted appId (6 digits), xored with r
 *     r = appId * 997 % m (last 2 digits)
 */

public class ResourceIdDecoder {
	static Random random = new Random();
	
	static int[][] permutations = new int[][] {
        new int[] {2, 3, 5, 4, 1, 0},
        new int[] {3, 4, 5, 1, 0, 2},
        new int[] {0, 5, 2, 1, 3, 4},
        new int[] {5, 4, 3, 2, 0, 1},
        new int[] {5, 3, 1, 4, 0, 2},
        new int[] {2, 4, 0, 3, 5, 1},
        new int[] {4, 2, 0, 3, 1, 5},
        new int[] {4, 0, 2, 5, 1, 3}};
	
	/**
	 * Moves the j-th character to the position named in row boxID % 8 of the table; expects six
	 * characters, which the two three-digit halves from decrypt always give.
	 */
	private static String unshuffle(String origStr, int boxID) {
		String result = new String();		
		int i = boxID % 8;
		
		char[] temp = origStr.toCharArray();		
		for (int j = 0; j < 6; j++) {			
			temp[permutations[i][j]] = origStr.charAt(j);
		}
		
		for (i = 0; i < 6; i++) {			
			result += temp[i];
		}
		
		return result;
	}
	
	/**
	 * Mode 1 moves the last step characters to the front and mode -1 moves the first step
	 * characters to the end; any other mode, or a step that is a multiple of the length, returns s
	 * unchanged. Example: rotate("abcd", 1, 1) gives "dabc" and rotate("abcd", -1, 1) gives
	 * "bcda".
	 */
	private static String rotate(String s, int mode, int step) {
		String result = s;
		int i = (step) % s.length();
		if (i > 0) {
			switch (mode) {
			case 1:
				result = result.substring(result.length() - i, result.length()) +
						result.substring(0, result.length() - i);
				break;
			case -1:
				i++;
				result = result.substring(i - 1, result.length()) +
						result.substring(0, i - 1);
				break;
			}
		}
		
		return result;
	}
	
	private static String deriveKey(String key, String keyMask) throws IOException {
		// Eight hex digits fit in 32 bits, so k and km are non-negative and print within the ten
		// digits of %010d.
		long k = Math.abs(Long.parseLong(CryptoUtil.hexDigest(key).substring(0, 8), 16));
		long km = Math.abs(Long.parseLong(CryptoUtil.hexDigest(keyMask).substring(0, 8), 16));
		long x = k ^ km;
		String k1 = String.format("%010d", k);
		String k2 = String.format("%010d", km);
		String tempkey = CryptoUtil.hexDigest(k1 + k2);

		// Alternates two mixing steps over the first 16 digest characters; each even step leaves x
		// below 1,000,000,000.
		for (int j = 0; j < 16; j++) {
			if (j % 2 == 0)
				x = Math.abs((((tempkey.charAt(j) ^ x) << 2) ^ km) %
						1000000000l);
			else
				x = x ^ tempkey.charAt(j);
		}
		String r = Long.toBinaryString(x);
		if (r.length() > 56)
			r.substring(0, 56 - 1);

		return r;
	}
	
	private static String decrypt(String codeNumber, String key, String keyMask) throws IOException {
		String code = codeNumber;
		// For the six-digit input this is 3, so each round works on two halves of three hex
		// digits.
		int splitPos = codeNumber.length() / 2;
		int origLen = codeNumber.length();
		String k = deriveKey(key, keyMask);
		k = rotate(k, 1, 16 - 1);
		for (int i = 15; i >= 0; i--) {
			int m1 = (int)Long.parseLong(code.substring(0, splitPos), 16);
			int m2 = (int)Long.parseLong(code.substring(splitPos, origLen), 16);
			// The two key slices are the first and the last splitPos bits of the rotated key.
			int k1 = Integer.valueOf(k.substring(0, splitPos), 2);
			int k2 = Integer.valueOf(k.substring(k.length() - splitPos, k.length()), 2);
			// A three-bit key slice cannot push a three-digit hex value past fff, so each half
			// stays three digits and the joined code stays six characters.
			String r1 = String.format("%03x", m1 ^ k1);
			String r2 = String.format("%03x", m2 ^ k2);
			code = r1 + r2;
			k = rotate(k, -1, 1);
			// The permutation row depends on the round, with i + 1 running from 16 down to 1.
			code = unshuffle(code, i + 1);
		}

		return code;
	}
	
	/**
	 * Decodes a resource id to the corresponding appId
	 * @param resId resource id
	 * @return appId or null when invalid
	 */
	public static String decodeId(String resId) {
		String ret = null;
		
		// At least ten characters are needed so the leading eight-digit key and the trailing eight
		// digits can both be cut out.
		if (resId != null && resId.length() >= 10) {		
			try {
				// The modulus is the first two hex digits; if it is 0 the check throws
				// ArithmeticException and null is returned.
				int m = Integer.parseInt(resId.substring(0, 2), 16);
				String c = resId.substring(0, 8);
				int r = Integer.parseInt(resId.substring(resId.length() - 2), 16);
				// These six digits sit just before the last two and overlap the key part when the
				// id is shorter than 16 characters.
				int a = Integer.parseInt(resId.substring(resId.length() - 8, resId.length() - 2), 16);
				a ^= r;
				String s = String.format("%06x", a);
				a = Integer.parseInt(decrypt(s, c, CryptoUtil.hexDigest(c)), 16);
				// Example: with m 0x10 (16) and appId 5, 5 * 997 = 4985 and 4985 % 16 = 9, so the
				// id must end in 09.
				if (a * 997 % m == r) {
					ret = String.valueOf(a);
				}
			} catch (Exception e) {
				// malformed id, null is returned
			}
		}
		
		return ret;
	}
}
