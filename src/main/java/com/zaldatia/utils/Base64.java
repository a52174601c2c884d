package com.zaldatia.utils;

/**
 * Base64 encoding (no line breaks) over the platform codec.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
