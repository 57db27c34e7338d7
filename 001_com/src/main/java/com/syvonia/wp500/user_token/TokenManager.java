package com.syvonia.wp500.user_token;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Makes the session tokens handed out at login.
 */
public class TokenManager {
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generateToken(String user) {
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
