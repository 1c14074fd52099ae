package com.zallelix.goggbridge.util;

/**
 * Base64 decoding of inline image data.
 */
public class Base64 {

	/** @return the decoded bytes, null when the text is not Base64 */
	public static byte[] decodeFast(String s) {
		// Bad padding or characters throw IllegalArgumentException, which maps to null.
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
