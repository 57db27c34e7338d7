/*
 * Tests the password policy kept by the PasswordPolicyDbOperation singleton, where each request is
 * a JSON object chosen by its operation_type and sent with a user and a role.
 * PasswordPolicyChecker judges each password against whatever policy is stored at that moment. The
 * policy is shared state that outlives a test, so every test ends with an admin reset back to the
 * default, whose characters_count is 8.
 */
package com.syvonia.wp500.passwordSetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PasswordPolicyTest {

	private final PasswordPolicyDbOperation policy = PasswordPolicyDbOperation.getInstance();

	/**
	 * Builds a request that holds only the operation type; callers add their own fields to the
	 * object it returns.
	 */
	private static JSONObject request(String operation) {
		return new JSONObject().put("operation_type", operation);
	}

	@AfterEach
	void resetPolicy() {
		// Runs even when a test fails, so a changed policy never leaks into the next test.
		policy.sortQueryUsingPasswordPolicy(request("reset_password"), "tester", "admin");
	}

	@Test
	void engineerUpdatesPolicyThatPasswordsAreCheckedAgainstThenResetsIt() {
		// Every value goes in as a string except the blocked list, which is a JSON array.
		JSONObject update = request("update_password").put("ascii_ch_count", "4").put("mixed_ch_count", "2")
				.put("number_count", "2").put("special_ch_count", "2").put("allowed_special_ch", "#!")
				.put("characters_count", "12").put("password_attempts", "3").put("password_blocked_time", "1")
				.put("password_blocked_list", new JSONArray().put("Secret#!1234")).put("session_timeout", "15");
		assertEquals("success", policy.sortQueryUsingPasswordPolicy(update, "tester", "engineer").getString("status"));

		JSONObject stored = policy.sortQueryUsingPasswordPolicy(request("get_password"), "tester", "operator");
		assertEquals("12", stored.getString("characters_count"));
		assertEquals("3", stored.getString("password_attempts"));
		assertEquals("15", stored.getString("session_timeout"));
		assertEquals(2, policy.sortQueryUsingPasswordPolicy(request("get_password_json"), "tester", "admin")
				.getInt("special_ch_count"));
		assertEquals("#!", policy.sortQueryUsingPasswordPolicy(request("get_password_info"), "tester", "engineer")
				.getString("allowed_special_ch"));

		// The first password has four digits and both allowed specials; Wp500#Init12 has only one
		// special character where the update now asks for two.
		assertEquals("success", PasswordPolicyChecker.passwordPolicyCheck("WpFive#!1234", "tester").getString("status"));
		assertEquals("fail", PasswordPolicyChecker.passwordPolicyCheck("Wp500#Init12", "tester").getString("status"));
		// put changes the same update object, so this resend keeps every other field and only sets
		// the digit and special counts to zero.
		policy.sortQueryUsingPasswordPolicy(update.put("number_count", "0").put("special_ch_count", "0"), "tester", "engineer");
		assertEquals("success", PasswordPolicyChecker.passwordPolicyCheck("WpFiveSixSeven", "tester").getString("status"),
				"a policy asking for no digits or special characters");

		assertEquals("success", policy.sortQueryUsingPasswordPolicy(request("reset_password"), "tester", "admin")
				.getString("status"));
		assertEquals("8", policy.sortQueryUsingPasswordPolicy(request("get_password"), "tester", "admin")
				.getString("characters_count"));
		// The password refused a moment ago passes again once the default policy is back.
		assertEquals("success", PasswordPolicyChecker.passwordPolicyCheck("Wp500#Init12", "tester").getString("status"));
	}

	@Test
	void refusedPasswordsAndRoles() {
		// each rule of the default policy refuses on its own, a blocked password whatever it holds
		for (String weak : new String[] { "wp500#init12", "WP500#INIT12", "Wp5#Initial", "Wp500Init12", "Wp5#In1",
				"Wp500\u00e9#Init12" }) {
			// wp500#init12 has no uppercase letter, WP500#INIT12 no lowercase one, Wp5#Initial a
			// single digit, Wp500Init12 no special character, Wp5#In1 only seven characters, and
			// the last an accented letter.
			assertEquals("Password does not match with password policy. Please check again.",
					PasswordPolicyChecker.passwordPolicyCheck(weak, "tester").getString("msg"), weak);
		}
		// admin@123 is turned away with the blocked-list message, not the policy message.
		assertEquals("This password is already blocked, please enter a valid password.",
				PasswordPolicyChecker.passwordPolicyCheck("admin@123", "tester").getString("msg"));

		// Operators may read the policy, as the first test shows, but may neither update nor reset
		// it; engineers may update it but not delete it; viewers may not even read it.
		for (String operation : new String[] { "update_password", "reset_password" }) {
			assertTrue(policy.sortQueryUsingPasswordPolicy(request(operation), "tester", "operator").getString("msg")
					.contains("Access denied"));
		}
		assertTrue(policy.sortQueryUsingPasswordPolicy(request("delete_password"), "tester", "engineer")
				.getString("msg").contains("Access denied"));
		assertTrue(policy.sortQueryUsingPasswordPolicy(request("get_password"), "tester", "viewer").getString("msg")
				.contains("Access denied"));
		// The refused requests left the default policy unchanged.
		assertEquals("8", policy.sortQueryUsingPasswordPolicy(request("get_password"), "tester", "admin")
				.getString("characters_count"));
	}
}
