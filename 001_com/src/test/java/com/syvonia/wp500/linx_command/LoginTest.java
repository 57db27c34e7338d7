/*
 * Covers web login for the factory user through LinuxCommad. A first login reports first_login and
 * returns no token; a password change through Db_opertions also changes the Linux shadow hash; a
 * login with a captcha then registers a session token in Service.USER_WISE_TOKEN, and logout
 * removes it. The second test walks through the refusals: a reused captcha, password change rules,
 * lockout after wrong passwords, unknown users, superusers and unknown logout tokens. Both test
 * users are removed after each test, so lockout and password state do not carry over.
 */
package com.syvonia.wp500.linx_command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.UserTestSupport;
import com.syvonia.wp500.security.CaptchaSetting;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.sql_lite_db.Db_opertions;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LoginTest {

	private final LinuxCommad linux = LinuxCommad.getInstance();

	private static JSONObject login(String username, String password) {
		return new JSONObject().put("username", username).put("password", password);
	}

	/**
	 * Returns the hash field of the user's /etc/shadow line, or an empty string when the user has
	 * none. Comparing it before and after a change shows whether the system password changed.
	 */
	private static String shadowHash(String username) throws Exception {
		return Files.readAllLines(Paths.get("/etc/shadow")).stream().filter(l -> l.startsWith(username + ":"))
				.map(l -> l.split(":")[1]).findFirst().orElse("");
	}

	@AfterEach
	void removeUsers() {
		UserTestSupport.removeWebUser("wp500");
		UserTestSupport.removeWebUser("sulogin");
	}

	@Test
	void factoryUserChangesFirstPasswordThenLogsInWithCaptchaAndOut() throws Exception {
		assertEquals("success", UserTestSupport.addFactoryUser("Wp500#Init12", "").getString("status"));

		JSONObject first = linux.doLogin(login("wp500", "Wp500#Init12"));
		assertEquals("success", first.getString("status"));
		assertEquals("true", first.getString("first_login"));
		assertEquals("admin", first.getString("role"));
		// The first login succeeds and reports first_login "true", but returns no session token.
		assertFalse(first.has("token"));

		String before = shadowHash("wp500");
		JSONObject changed = Db_opertions.getInstance().updateOldPassword(new JSONObject().put("username", "wp500")
				.put("old_password", "Wp500#Init12").put("new_password", "Wp500#Next34"), "wp500");
		assertEquals("success", changed.getString("status"), changed.toString());
		assertNotEquals(before, shadowHash("wp500"), "passwd changed the Linux password");

		CaptchaSetting captcha = CaptchaSetting.getInstance();
		// The text is fetched with the token from generateToken. The login must send both the text
		// and the token.
		String captchaToken = captcha.generateToken().getString("captcha_token");
		String text = captcha.getCaptcha(new JSONObject().put("captcha_token", captchaToken)).getString("captcha");
		JSONObject second = linux.doLogin(
				login("wp500", "Wp500#Next34").put("captcha", text).put("captcha_token", captchaToken));
		assertEquals("false", second.getString("first_login"));
		// The session timeout comes back as the string "60".
		assertEquals("60", second.getString("session_timeout"));
		String token = second.getString("token");
		// The issued token is stored against the user name, which is what logout checks.
		assertEquals(token, Service.USER_WISE_TOKEN.get("wp500"));

		JSONObject logout = linux.doLogout(new JSONObject().put("user", "wp500").put("token", token));
		assertEquals("success", logout.getString("status"));
		// Logout removes the user's entry, not just the token value.
		assertFalse(Service.USER_WISE_TOKEN.containsKey("wp500"));
	}

	@Test
	void refusedLogins() throws Exception {
		UserTestSupport.addFactoryUser("Wp500#Init12", "");

		// a captcha is good once only
		CaptchaSetting captcha = CaptchaSetting.getInstance();
		String captchaToken = captcha.generateToken().getString("captcha_token");
		String text = captcha.getCaptcha(new JSONObject().put("captcha_token", captchaToken)).getString("captcha");
		JSONObject withCaptcha = login("wp500", "Wp500#Init12").put("captcha", text).put("captcha_token", captchaToken);
		assertEquals("success", linux.doLogin(withCaptcha).getString("status"));
		// Sending the same captcha and token a second time is refused.
		assertEquals("Invalid captcha.", linux.doLogin(withCaptcha).getString("msg"));
		// getCaptcha without a captcha_token returns this message.
		assertEquals("captcha token missing.", captcha.getCaptcha(new JSONObject()).getString("msg"));

		// the old password must match, the new one differ and pass the policy
		Db_opertions db = Db_opertions.getInstance();
		JSONObject change = new JSONObject().put("username", "wp500").put("old_password", "Wrong#Pass12")
				.put("new_password", "Wp500#Next34");
		assertEquals("Old password does not match with existing password.", db.updateOldPassword(change, "wp500").getString("msg"));
		change.put("old_password", "Wp500#Init12").put("new_password", "Wp500#Init12");
		assertTrue(db.updateOldPassword(change, "wp500").getString("msg").startsWith("New password is same"));
		change.put("new_password", "short1#");
		// A seven-character password is rejected by the policy.
		assertEquals("fail", db.updateOldPassword(change, "wp500").getString("status"));

		// the policy allows 2 attempts: the second wrong password locks, even the right one then waits
		assertTrue(linux.doLogin(login("wp500", "Wrong#Pass12")).getString("msg").startsWith("Invalid user name or password"));
		// The second wrong password triggers the lock.
		linux.doLogin(login("wp500", "Wrong#Pass12"));
		JSONObject locked = linux.doLogin(login("wp500", "Wp500#Init12"));
		assertEquals("fail", locked.getString("status"));
		// The pattern fixes the minutes at 4 and allows any seconds, so the remaining wait must
		// still be in its fifth minute when the right password is tried.
		assertTrue(locked.getString("msg").matches("Your account is currently locked\\. Please wait for "
				+ "4 minute\\(s\\) and \\d+ second\\(s\\) before trying again\\."), locked.getString("msg"));

		// unknown users, superusers and unknown tokens are refused
		assertEquals("User not available : nobody500", linux.doLogin(login("nobody500", "x")).getString("msg"));
		// Adds a user with role superuser. Such a user is refused with Access denied even when the
		// password is correct.
		Db_opertions.getInstance().insertUserData(SQLiteConnector.getConnection(),
				"sulogin", "Su#Login1234", "S", "U", "superuser", "", "tester");
		assertEquals("Access denied", linux.doLogin(login("sulogin", "Su#Login1234")).getString("msg"));
		// A token that does not match the one stored for the user fails the logout.
		assertEquals("fail", linux.doLogout(new JSONObject().put("user", "wp500").put("token", "nope")).getString("status"));
	}
}
