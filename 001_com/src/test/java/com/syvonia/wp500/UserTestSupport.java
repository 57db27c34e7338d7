package com.syvonia.wp500;

import com.syvonia.wp500.linx_command.LinuxCommad;
import com.syvonia.wp500.query_sort.ConfigQueries;
import com.syvonia.wp500.sql_lite_db.Db_opertions;
import com.syvonia.wp500.sql_lite_db.SQLiteConnector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Web users, SMTP settings and received mail for the user and mail tests. Mail is what the SMTP
 * server started by .ci/run (aiosmtpd on 127.0.0.1:25, STARTTLS) stored in its Maildir.
 */
public final class UserTestSupport {

	public static final Path MAILDIR = Paths.get("/var/lib/wp500-smtp/Maildir/new");

	private UserTestSupport() {
	}

	/** Adds the factory web user "wp500" (DB only) through addUser, after removing a stale one. */
	public static JSONObject addFactoryUser(String password, String email) {
		removeWebUser("wp500");
		return LinuxCommad.getInstance().addUser(new JSONObject().put("username", "wp500").put("password", password)
				.put("first_name", "Factory").put("last_name", "User").put("user_role", "admin").put("email", email),
				"tester");
	}

	/** Removes a web user's row and its login attempts (the Linux account is left alone). */
	public static void removeWebUser(String username) {
		Db_opertions.getInstance().deleteUser(SQLiteConnector.getConnection(), username, new JSONObject());
		try (Connection connection = SQLiteConnector.getConnection();
				PreparedStatement statement = connection
						.prepareStatement("DELETE FROM login_attempts WHERE username = ?")) {
			statement.setString(1, username);
			statement.executeUpdate();
		} catch (Exception e) {
			// the table exists once PasswordAttemptsManger ran
		}
	}

	/** SMTP settings in tls mode pointing at the local server, as the front end sends them. */
	public static JSONObject smtpSettings(String operation, String to) {
		return new JSONObject().put("protocol_type", "smtp").put("operation_type", operation)
				.put("from_email_id", "gateway@wp500.test").put("password", "unused").put("host", "127.0.0.1")
				.put("smtp_type", "tls").put("tls_port", 25).put("tls_auth", "false").put("tls_enable", "true")
				.put("email_cc", "").put("email_bcc", "").put("to_email_id", to);
	}

	/** Replaces the SMTP settings by ones for the local server (an earlier row would refuse the add). */
	public static JSONObject useLocalSmtpServer(String to) {
		ConfigQueries.getInstance().sortQueryUingProtocol(smtpSettings("delete_query", ""), "tester", "admin");
		return ConfigQueries.getInstance().sortQueryUingProtocol(smtpSettings("add_query", to), "tester", "admin");
	}

	/** Waits for a received mail that contains marker and returns its text. */
	public static String awaitMail(String marker) throws IOException, InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			try (Stream<Path> files = Files.list(MAILDIR)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
					if (text.contains(marker)) {
						Files.delete(file);
						return text;
					}
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no mail containing " + marker);
	}
}
