/*
 * Issues and checks text captchas keyed by a token the client supplies. A caller first gets a
 * random token from generateToken. It then passes that token to getCaptcha, which draws six random
 * characters, stores them under the token in the shared map and returns them. Later, verifyCaptcha
 * compares the submitted text with the stored entry and removes the entry on a match. All state
 * lives in the one instance handed out by getInstance.
 */
package com.syvonia.wp500.security;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CaptchaSetting {
	private static Logger logger = Logger.getLogger(CaptchaSetting.class);
	/**
	 * Maps each captcha token to its expected text. A ConcurrentHashMap lets request threads put,
	 * read and remove entries at the same time without external locking.
	 */
	private final Map<String, String> captchaStore;

	{
		captchaStore = new ConcurrentHashMap<>();
	}

	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * Six characters drawn from the 62 in CHARACTERS give 62^6 = 56,800,235,584 possible texts.
	 */
	private static final int CAPTCHA_LENGTH = 6;
	private static CaptchaSetting instance = null;

	/**
	 * Creates the single instance lazily. The method is synchronized so two first callers cannot
	 * each build their own instance with its own captcha map.
	 */
	public static synchronized CaptchaSetting getInstance() {

		if (instance == null)
			instance = new CaptchaSetting();

		return instance;
	}

	public String generateCaptchaText() {

		// SecureRandom picks each index in 0..61, so every character is chosen independently and
		// uniformly.
		Random random = new SecureRandom();
		StringBuilder captchaText = new StringBuilder(CAPTCHA_LENGTH);
		for (int i = 0; i < CAPTCHA_LENGTH; i++)
			captchaText.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));

		return captchaText.toString();
	}

	/**
	 * Returns status fail when the token field is absent and error if anything throws, including a
	 * null json where has fails. Otherwise it returns success with the new text under captcha.
	 */
	public JSONObject getCaptcha(JSONObject json) {

		JSONObject resulObj = new JSONObject();

		try {

			if (!json.has("captcha_token")) {

				resulObj.put("status", "fail");
				resulObj.put("msg", "captcha token missing.");

				return resulObj;

			}

			String captcha_token = json.getString("captcha_token");

			String captchaText = generateCaptchaText();

			// A repeated token overwrites the earlier text, so only the latest captcha for that
			// token can be verified.
			captchaStore.put(captcha_token, captchaText);

			resulObj.put("status", "success");

			resulObj.put("msg", "Captcha generated successfully.");
			resulObj.put("captcha", captchaText);

		} catch (Exception e) {

			logger.error("Error while generating captcha: " + e.getLocalizedMessage());

			resulObj.put("status", "error");
			resulObj.put("msg", "Error while generating captcha. Please try again.");
		}

		return resulObj;
	}

	/**
	 * Returns true only when both fields are present and the submitted text equals the stored one.
	 * Every other outcome, including an exception, yields false.
	 */
	public boolean verifyCaptcha(JSONObject json) {

		try {

			if (!json.has("captcha")) {

				logger.error("Captcha text not provided in the request.");

				return false;

			}

			if (!json.has("captcha_token")) {

				logger.error("Captcha_token not provided in the request.");

				return false;
			}

			String userCaptchaText = json.getString("captcha");
			String captcha_token = json.getString("captcha_token");

			String storedCaptcha = captchaStore.get(captcha_token);

			// The comparison is case-sensitive, so stored aB3xY9 does not match ab3xy9. The entry
			// is removed only on a match, so a passed captcha cannot be verified twice.
			if (storedCaptcha != null && storedCaptcha.equals(userCaptchaText)) {

				captchaStore.remove(captcha_token);
				return true;
			}

			logger.debug("Captcha verification failed for token: " + captcha_token);

			return false;

		} catch (Exception e) {

			// The audit entry records the username field if present, else the empty string that
			// optString returns.
			FileBasedLogger.error("Audit",  "Error while verifying captcha " + e.getLocalizedMessage(), json.optString("username"));
			logger.error("Error while verifying captcha " + e.getLocalizedMessage());
			return false;

		}
	}

	public JSONObject generateToken() {

		JSONObject resultObj = new JSONObject();

		try {

			SecureRandom random = new SecureRandom();
			// A 130-bit non-negative random integer written in base 32 has at most 26 digits (130
			// / 5). Leading zero digits are dropped, so shorter tokens occur. Nothing is stored
			// here; the token enters the map only through getCaptcha.
			String token = new BigInteger(130, random).toString(32);

			resultObj.put("captcha_token", token);
			resultObj.put("status", "success");
			resultObj.put("msg", "Token generated successfully");

		} catch (Exception e) {

			logger.error("Error generating token", e);

			resultObj.put("status", "fail");
			resultObj.put("msg", "Error while generating token. Please try again.");

		}

		return resultObj;
	}

}
