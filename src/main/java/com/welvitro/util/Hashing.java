package com.welvitro.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hex encoding, the cipher for stored passwords, and unique ids.
 */
public class Hashing {
	private static final SecretKeySpec KEY = new SecretKeySpec(
			Arrays.copyOf("welvitro.scm.config.secure".getBytes(StandardCharsets.UTF_8), 16), "AES");

	/**
	 * Encrypts (encrypt true) or decrypts (false) the data with this client's fixed key and
	 * returns the resulting bytes as hex.
	 */
	public static String getSecureHash(byte[] data, boolean encrypt) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, KEY);
		return getHexFromBytes(cipher.doFinal(data), "", 0);
	}

	/** The bytes written as hex, or null when the text is null or not hex. */
	public static byte[] getBytesFromHex(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			bytes[i] = (byte) (high << 4 | low);
		}
		return bytes;
	}

	/** Lower-case hex of the bytes, with separator after every groupSize bytes (none when groupSize is 0). */
	public static String getHexFromBytes(byte[] bytes, String separator, int groupSize) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0 && groupSize > 0 && i % groupSize == 0) {
				sb.append(separator);
			}
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
		}
		return sb.toString();
	}

	/** A new globally unique id. */
	public static String getGuid() {
		return UUID.randomUUID().toString();
	}
}
