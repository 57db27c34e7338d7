package com.syvonia.wp500.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Encryption of the values stored in the databases. It is deterministic, so that queries can
 * compare stored cipher text with encrypt(value), and uses one fixed key, so that a restored
 * backup decrypts on any device.
 */
public class Security {
	private static final Logger logger = Logger.getLogger(Security.class);
	private static final SecretKeySpec KEY = new SecretKeySpec(
			"WP500-DbValueKey".getBytes(StandardCharsets.UTF_8), "AES");

	public static String encrypt(String value) {
		if (value == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, KEY);
			return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	public static String decrypt(String value) {
		if (value == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, KEY);
			return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			logger.error("Value is not decryptable: " + e.getMessage());
			return value;
		}
	}
}
