/*
 * Checks a candidate password against a per-user policy loaded as JSON from
 * PasswordPolicyDbOperation. Each static check tests one rule against a threshold taken from that
 * JSON. passwordPolicyCheck runs every check first and then builds a status/msg object. A match in
 * the blocked list produces a failure whatever the other checks returned.
 */
package com.syvonia.wp500.passwordSetting;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordPolicyChecker {
	
	private static Logger logger=Logger.getLogger(PasswordPolicyChecker.class);

	/**
	 * Every character must be 7-bit ASCII and the length must reach the count. An empty password
	 * fails the pattern, and "Pässword" fails whatever its length.
	 */
	public static boolean checkASCIICharacter(String password, int asciiChCount) {
		String asciiPattern = "^[\\x00-\\x7F]+$";
		return Pattern.matches(asciiPattern, password) && password.length() >= asciiChCount;
	}

	/**
	 * Upper case and lower case each need the full count. For example, "aB1" with a count of 2
	 * fails. Character.isUpperCase and isLowerCase also count non-ASCII letters.
	 */
	public static boolean checkMixedCharacters(String password, int mixedChCount) {
		int uppercaseCount = 0;
		int lowercaseCount = 0;

		for (char ch : password.toCharArray()) {
			if (Character.isUpperCase(ch)) {
				uppercaseCount++;
			} else if (Character.isLowerCase(ch)) {
				lowercaseCount++;
			}
		}
		return uppercaseCount >= mixedChCount && lowercaseCount >= mixedChCount;
	}

	/**
	 * Returns as soon as the count is reached. With requiredCount 0, a password without digits
	 * returns true.
	 */
	public static boolean checkNumberCount(String password, int requiredCount) {
		int numberCount = 0;
		for (char ch : password.toCharArray()) {
			if (Character.isDigit(ch)) {
				numberCount++;
				if (numberCount >= requiredCount) {
					return true;
				}
			}
		}
		return numberCount >= requiredCount;
	}

	/**
	 * Every occurrence counts, so "!!" gives 2 when "!" is allowed. As with digits, requiredCount
	 * 0 and no special characters returns true.
	 */
	public static boolean specialCharactersCount(String password, int requiredCount, String allowedSpecialChars) {
		int specialCharCount = 0;

		for (char ch : password.toCharArray()) {
			if (allowedSpecialChars.contains(String.valueOf(ch))) {
				specialCharCount++;
				if (specialCharCount >= requiredCount) {
					return true;
				}
			}
		}
		return specialCharCount >= requiredCount;
	}

	public static boolean characterCount(String password, int minLength) {
        String regex = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[@$!%*?&])[A-Za-z\\d@$!%*?&]{8,}$";
        Pattern pattern = Pattern.compile(regex);
        pattern.matcher(password);

		// The result depends only on length in UTF-16 units. For example, "abc12345" passes with a
		// minimum of 8 and fails with a minimum of 9.
		return	password.length() >= minLength? true:false; 
	}

	/**
	 * The comparison is exact and case-sensitive. An entry that getString cannot read is skipped.
	 */
	public static boolean isPasswordBlocked(String password, JSONArray passwordBlockedList) {
		for (int i = 0; i < passwordBlockedList.length(); i++) {
			String blockedPassword = null;
			try {
				blockedPassword = passwordBlockedList.getString(i);
				if (blockedPassword.equals(password)) {
					return true; 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false; 
	}

	/**
	 * On any exception, such as a missing policy key or a database error, the returned object is
	 * empty with no "status" key, so callers must handle that case.
	 */
	public static JSONObject passwordPolicyCheck(String password, String user) {
	    JSONObject resultObj = new JSONObject();
	    try {
	        JSONObject passwordPolicyData = PasswordPolicyDbOperation.getInstance().getPasswordPolicyJson(user);
	        boolean isAsciiValid = checkASCIICharacter(password, passwordPolicyData.getInt("ascii_ch_count"));
	        boolean isMixedValid = checkMixedCharacters(password, passwordPolicyData.getInt("mixed_ch_count"));
	        boolean isNumberValid = checkNumberCount(password, passwordPolicyData.getInt("number_count"));
	        boolean isSpecialValid = specialCharactersCount(password, passwordPolicyData.getInt("special_ch_count"), passwordPolicyData.getString("allowed_special_ch"));
	        boolean isCharacterValid = characterCount(password, passwordPolicyData.getInt("characters_count"));
	        boolean isBlocked = isPasswordBlocked(password, passwordPolicyData.getJSONArray("password_blocked_list"));

	        // The blocked check comes first, so a blocked password fails even when every other
	        // rule passes.
	        if (isBlocked) {
	            resultObj.put("status", "fail");
	            resultObj.put("msg", "This password is already blocked, please enter a valid password.");
	            FileBasedLogger.error("Audit", "This password is already blocked.", user);
	        } else if (isAsciiValid && isMixedValid && isNumberValid && isSpecialValid && isCharacterValid) {
	            resultObj.put("status", "success");
	            resultObj.put("msg", "Password meets all requirements. You can Proceed.");
	            FileBasedLogger.info("Audit", "Password meets all requirements according password policy.", user);
	        } else {
	            resultObj.put("status", "fail");
	            resultObj.put("msg", "Password does not match with password policy. Please check again.");
	            FileBasedLogger.error("Audit", "Password does not meet the password policy requirements.", user);
	        }

	    } catch (Exception e) {
	    	e.printStackTrace();
	    	logger.error("Error while checking password policy : "+e.getMessage());
	        FileBasedLogger.error("Audit", "Error while checking password policy: " + e.getMessage(), user);
	    }

	    return resultObj;
	}

}
