/*
 * Creates, lists, updates, re-passwords and deletes Linux accounts through LinuxCommad and
 * Db_opertions, checking each step both in the web user table and in /etc/group, /etc/passwd and
 * /etc/shadow. Two fixed usernames are used, and after every test any leftover Linux account is
 * removed with userdel -r and the web user row with the support helper, so a failed test does not
 * make the next addUser report the name as taken. The second test covers a superuser with a
 * generated password and the refused changes: taken names, weak or blocked passwords, a system
 * account and unknown users.
 */
package com.syvonia.wp500.linx_command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.UserTestSupport;
import com.syvonia.wp500.sql_lite_db.Db_opertions;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UsersTest {

	private final LinuxCommad linux = LinuxCommad.getInstance();
	private final Db_opertions db = Db_opertions.getInstance();

	private static JSONObject user(String username, String role, String password) {
		return new JSONObject().put("username", username).put("first_name", "Op").put("last_name", "User")
				.put("user_role", role).put("email", username + "@wp500.test").put("password", password);
	}

	/**
	 * Returns the first line of the file that starts with the prefix, or "" if none does;
	 * split(":")[1] on that "" would throw, since the split gives a single empty element.
	 */
	private static String line(String file, String start) throws Exception {
		return Files.readAllLines(Paths.get(file)).stream().filter(l -> l.startsWith(start)).findFirst().orElse("");
	}

	/**
	 * Scans getAllUsers for the username and returns null when it is absent, which the delete
	 * checks use to show the row is gone.
	 */
	private JSONObject listed(String username) {
		JSONArray users = db.getAllUsers(new JSONObject()).getJSONArray("result");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("username").equals(username)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	@AfterEach
	void removeUsers() throws Exception {
		// userdel -r also removes the home directory; waitFor makes the removal finish before the
		// next test starts.
		for (String username : new String[] { "opuser500", "suuser500" }) {
			if (linux.checkUserExists(username)) {
				new ProcessBuilder("userdel", "-r", username).start().waitFor();
			}
			UserTestSupport.removeWebUser(username);
		}
	}

	@Test
	void adminAddsListsUpdatesSetsPasswordAndDeletesAUser() throws Exception {
		JSONObject added = linux.addUser(user("opuser500", "operator", "Op#User1234"), "tester");
		assertEquals("Account created successfully for user : opuser500", added.getString("msg"));
		// The user must be in the operator group's member list, directly after the colon or after
		// a comma, and either last or followed by another member.
		assertTrue(line("/etc/group", "operator:").matches(".*[:,]opuser500(,.*)?$"), "usermod added the group");
		// Field 1 of a shadow line is the password hash; a value starting with "$" is a
		// crypt-style hash, not a lock marker such as "!".
		String hash = line("/etc/shadow", "opuser500:").split(":")[1];
		assertTrue(hash.startsWith("$"), "adduser set a password");

		assertEquals("operator", listed("opuser500").getString("role"));
		assertTrue(linux.getAllNonSystemUserFromLinux(new JSONObject()).getJSONArray("result").toList()
				.contains("opuser500"));
		assertEquals("success", linux.checkUserExistsForLogin(new JSONObject().put("username", "opuser500"))
				.getString("status"));

		// An update with an empty password changes only the role and the email here.
		JSONObject update = user("opuser500", "viewer", "").put("email", "new@wp500.test");
		assertEquals("success", db.updateUser(update, "tester").getString("status"));
		assertEquals("viewer", listed("opuser500").getString("role"));
		assertEquals("new@wp500.test", listed("opuser500").getString("email"));

		JSONObject password = new JSONObject().put("username", "opuser500").put("password", "Op#Other5678");
		assertEquals("Password changed successfully.", linux.updateUserPasswordOfLinux1(password, "tester").getString("msg"));
		// The new password must produce a different shadow hash and must pass the database login
		// check.
		assertNotEquals(hash, line("/etc/shadow", "opuser500:").split(":")[1]);
		assertTrue(db.validateLogin(SQLiteConnector.getConnection(), "opuser500", "Op#Other5678"));
		// checking a credential changes no password
		String shadow = line("/etc/shadow", "opuser500:");
		JSONObject check = new JSONObject().put("username", "opuser500").put("password", "Op#Wrong5678");
		// The wrong password and the right one give different exact messages, the second with a
		// trailing space; the shadow line must be unchanged afterwards.
		assertEquals("Invalid user.", linux.isValidUser(check, "tester").getString("msg"));
		assertEquals("valid user. ", linux.isValidUser(check.put("password", "Op#Other5678"), "tester").getString("msg"));
		assertEquals(shadow, line("/etc/shadow", "opuser500:"));

		assertEquals("User opuser500 has been deleted successfully.",
				linux.deleteUserFromLinux(new JSONObject().put("username", "opuser500"), "tester").getString("msg"));
		assertFalse(linux.checkUserExists("opuser500"));
		// Deletion must remove both the Linux account and the web user row.
		assertEquals(null, listed("opuser500"));
	}

	@Test
	void superuserAndRefusedUserChanges() throws Exception {
		// a superuser gets a generated password and the sudo group through adduser -G sudo -s /bin/sh
		String msg = linux.addUser(user("suuser500", "superuser", ""), "tester").getString("msg");
		assertTrue(msg.startsWith("Account created successfully for superuser suuser500. Your password is: "), msg);
		// The generated password is the text after ": " up to the next space, and it must work for
		// a login.
		assertTrue(db.validateLogin(SQLiteConnector.getConnection(), "suuser500", msg.split(": ")[1].split(" ")[0]));
		// The fourth passwd field, the primary group id, must be 27, and the shell must be
		// /bin/sh.
		assertTrue(line("/etc/passwd", "suuser500:").matches("suuser500:x:\\d+:27:.*:/bin/sh"));

		JSONObject taken = linux.addUser(user("suuser500", "admin", "Op#User1234"), "tester");
		assertTrue(taken.getString("msg").contains("is already taken"));
		assertEquals("fail", taken.getString("status"));
		assertEquals("Password does not match with password policy. Please check again.",
				linux.addUser(user("opuser500", "operator", "weak"), "tester").getString("msg"));
		assertEquals("This password is already blocked, please enter a valid password.",
				linux.addUser(user("opuser500", "operator", "admin@123"), "tester").getString("msg"));
		// daemon is an existing system account, so adding it fails and no web user row may be
		// created for it.
		assertEquals("fail", linux.addUser(user("daemon", "operator", "Op#User1234"), "tester").getString("status"));
		assertEquals(null, listed("daemon"));

		JSONObject password = new JSONObject().put("username", "nouser500").put("password", "Op#Other5678");
		assertEquals("fail", linux.updateUserPasswordOfLinux1(password, "tester").getString("status"));
		password.put("username", "suuser500").put("password", "weak");
		assertEquals("fail", linux.updateUserPasswordOfLinux1(password, "tester").getString("status"));
		// Each operation on an unknown user fails, and the test pins the exact message text of
		// each one.
		assertEquals("Failed to update user: nouser500", db.updateUser(user("nouser500", "viewer", ""), "tester").getString("msg"));
		assertEquals("fail", linux.checkUserExistsForLogin(new JSONObject().put("username", "nouser500")).getString("status"));
		assertEquals("Invalid user.", linux.isValidUser(new JSONObject().put("username", "nouser500").put("password", "x"), "tester").getString("msg"));
		assertEquals("Failed to delete user : nouser500.",
				linux.deleteUserFromLinux(new JSONObject().put("username", "nouser500"), "tester").getString("msg"));
		// Run as root, the id output begins with uid=0(root).
		assertTrue(linux.getUserDetailsoFlinux().startsWith("uid=0(root)"));
	}
}
