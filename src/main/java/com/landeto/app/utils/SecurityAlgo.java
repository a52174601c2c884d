package com.landeto.app.utils;

import android.content.Context;

import com.landeto.app.log.Logger;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5 with the SHA-256 of the given key text as the key. The encrypted bytes are the
 * random 16-byte IV followed by the cipher text.
 */
public class SecurityAlgo {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static SecretKeySpec toKey(String key) throws GeneralSecurityException {
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8)), "AES");
	}

	public static byte[] encryptData(Context context, String data, String key) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data.getBytes(UTF8));
			byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return result;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Null when the bytes were not made by encryptData with the same key.
	 */
	public static String decryptData(Context context, byte[] data, String key) {
		try {
			if (data.length < 16) {
				return null;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, toKey(key), new IvParameterSpec(data, 0, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), UTF8);
		} catch (GeneralSecurityException e) {
			Logger.e(e.getMessage(), e);
			return null;
		}
	}
}
