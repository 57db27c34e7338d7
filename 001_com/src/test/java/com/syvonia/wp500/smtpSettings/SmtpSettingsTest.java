/*
 * Checks the SMTP settings handler through ConfigQueries: saving, reading, updating and deleting
 * the settings row, and sending a test mail that is caught with UserTestSupport.awaitMail. It also
 * covers refusals caused by the current state and by the role. Requests come from
 * UserTestSupport.smtpSettings, with only the operation and the recipient varying. The settings
 * are deleted at the start of each test and again by removeSettings after it.
 */
package com.syvonia.wp500.smtpSettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.UserTestSupport;
import com.syvonia.wp500.query_sort.ConfigQueries;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SmtpSettingsTest {

	private final ConfigQueries queries = ConfigQueries.getInstance();

	private JSONObject send(String operation, String to, String role) {
		return queries.sortQueryUingProtocol(UserTestSupport.smtpSettings(operation, to), "tester", role);
	}

	@AfterEach
	void removeSettings() {
		send("delete_query", "", "admin");
	}

	@Test
	void engineerSavesSmtpSettingsAndTheTestMailArrives() throws Exception {
		// nanoTime makes the recipient unique, so awaitMail matches only this run's mail by its
		// X-RcptTo header.
		String to = "test" + System.nanoTime() + "@wp500.test";
		send("delete_query", "", "admin");
		assertEquals("SMTP setting has been saved successfully.", send("add_query", "first@wp500.test", "engineer").getString("msg"));
		JSONObject stored = send("get_query", "", "operator");
		assertEquals("127.0.0.1", stored.getString("host"));
		assertEquals(25, stored.getInt("tls_port"));
		assertEquals("first@wp500.test", stored.getString("to_email_id"));

		assertEquals("SMTP setting updated successfully.", send("update_query", to, "engineer").getString("msg"));
		assertEquals(to, send("get_query", "", "admin").getString("to_email_id"));

		// sentTestEmail sends with whatever settings are stored. After the delete at the end it
		// must answer the error message instead.
		assertEquals("Email send successfuly.", SmtpDemo.getInstance().sentTestEmail().getString("msg"));
		String mail = UserTestSupport.awaitMail("X-RcptTo: " + to);
		assertTrue(mail.contains("Subject: Test Email"), mail);
		assertTrue(mail.contains("From: gateway@wp500.test"), mail);

		assertEquals("All SMTP settings deleted successfully.", send("delete_query", "", "engineer").getString("msg"));
		assertEquals("No SMTP setting data found.", send("get_query", "", "admin").getString("msg"));
		assertEquals("Error while sending email.", SmtpDemo.getInstance().sentTestEmail().getString("msg"));
	}

	@Test
	void refusedSmtpSettings() {
		send("delete_query", "", "admin");
		// With no row stored, both update and delete must fail.
		assertEquals("SMTP setting not found or not updated.", send("update_query", "a@wp500.test", "admin").getString("msg"));
		assertEquals("fail", send("delete_query", "", "admin").getString("status"));
		send("add_query", "a@wp500.test", "admin");
		// While a row exists, a second add is refused, so only one settings row is kept.
		assertEquals("Error while saving SMTP settings.", send("add_query", "b@wp500.test", "admin").getString("msg"));

		for (String operation : new String[] { "add_query", "update_query", "delete_query" }) {
			assertTrue(send(operation, "c@wp500.test", "operator").getString("msg").startsWith("Access denied"), operation);
		}
		assertTrue(send("get_query", "", "viewer").getString("msg").startsWith("Access denied"));
		// The refused operator requests left the first row unchanged.
		assertEquals("a@wp500.test", send("get_query", "", "admin").getString("to_email_id"));
	}
}
