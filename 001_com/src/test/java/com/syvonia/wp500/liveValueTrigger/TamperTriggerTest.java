/*
 * Saves, reads and deletes the tamper trigger settings through LiveValueTriggerOperation under
 * different roles, and checks that TriggerCheckTimer mails an alert when the TamperSwitch tag in
 * Service.variableTagMap equals the compare value. Tag values are set by replacing the map entry,
 * and the timer's run is called directly instead of being scheduled, so the order of checks and
 * mails is fixed by the test. After each test the settings are reset to empty and disabled, the
 * tag is removed and the SMTP settings are deleted, so a later test cannot inherit an enabled
 * trigger or mail server.
 */
package com.syvonia.wp500.liveValueTrigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvonia.wp500.UserTestSupport;
import com.syvonia.wp500.protocol.startan.Tag;
import com.syvonia.wp500.query_sort.ConfigQueries;
import com.syvonia.wp500.services.Service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TamperTriggerTest {

	private final LiveValueTriggerOperation trigger = LiveValueTriggerOperation.getInstance();

	/**
	 * Builds a trigger request that watches TamperSwitch for the value "1" with tampering enabled;
	 * the operation, message and mail switch vary per call.
	 */
	private static JSONObject settings(String operation, String tagMsg, String mail) {
		return new JSONObject().put("operation_type", operation).put("user", "tester").put("tag_name", "TamperSwitch")
				.put("compare_tag_value", "1").put("tag_msg", tagMsg).put("mail", mail).put("tampering", "Enable");
	}

	/**
	 * Replaces the whole tag so the timer reads the new value; only the second constructor
	 * argument changes between calls.
	 */
	private static void tag(int value) {
		Service.variableTagMap.put("TamperSwitch", new Tag("TamperSwitch", value, 1, 0, 0));
	}

	@AfterEach
	void restoreDefaults() {
		// Resets the settings by an update with blank values and both switches on Disable, run as
		// admin.
		trigger.sortQueryUsingTriggerOperation(new JSONObject().put("operation_type", "update_trigger_data")
				.put("user", "tester").put("tag_name", "").put("compare_tag_value", "").put("tag_msg", "")
				.put("mail", "Disable").put("tampering", "Disable"), "admin");
		Service.variableTagMap.remove("TamperSwitch");
		ConfigQueries.getInstance().sortQueryUingProtocol(UserTestSupport.smtpSettings("delete_query", ""), "tester", "admin");
	}

	@Test
	void operatorSavesDeletesAndSavesAgainTamperSettings() {
		JSONObject updated = trigger.sortQueryUsingTriggerOperation(settings("update_trigger_data", "Cabinet opened", "Enable"), "operator");
		assertEquals("success", updated.getString("status"));
		JSONObject stored = trigger.sortQueryUsingTriggerOperation(new JSONObject().put("operation_type", "get_trigger_data")
				.put("user", "tester"), "operator");
		assertEquals("TamperSwitch", stored.getString("tag_name"));
		assertEquals("Cabinet opened", stored.getString("tag_msg"));
		assertEquals("Enable", stored.getString("tampering"));

		assertEquals("success", trigger.sortQueryUsingTriggerOperation(new JSONObject().put("operation_type",
				"delete_trigger_data"), "admin").getString("status"));
		// After the delete, retrieveLiveData finds no stored settings and reports fail; an insert
		// then works again.
		assertEquals("fail", trigger.retrieveLiveData().getString("status"));

		assertEquals("success", trigger.sortQueryUsingTriggerOperation(settings("insert_trigger_data", "Door", "Disable"),
				"admin").getString("status"));
		assertEquals("Door", trigger.retrieveLiveData().getString("tag_msg"));
	}

	@Test
	void tamperAlertIsMailedWhenTheTagReachesTheCompareValue() throws Exception {
		String to = "tamper" + System.nanoTime() + "@wp500.test";
		UserTestSupport.useLocalSmtpServer(to);
		trigger.sortQueryUsingTriggerOperation(settings("update_trigger_data", "Cabinet opened", "Enable"), "admin");
		// The timer is given the stored settings read back, not the request, so it sees what was
		// actually saved.
		TriggerCheckTimer timer = new TriggerCheckTimer();
		timer.setDataObj(trigger.retrieveLiveData());

		tag(1);
		timer.run();
		// Waits for a mail to the recipient made unique with nanoTime, so mails left by other
		// tests cannot match.
		String mail = UserTestSupport.awaitMail("X-RcptTo: " + to);
		assertTrue(mail.matches("(?s).*Subject: Tampering-Alert TAS Serial No: \\S+.*"), mail);
		assertTrue(mail.contains("Cabinet opened"), mail);
	}

	@Test
	void alertRulesAndRefusedSettings() throws Exception {
		String to = "rules" + System.nanoTime() + "@wp500.test";
		UserTestSupport.useLocalSmtpServer(to);
		trigger.sortQueryUsingTriggerOperation(settings("update_trigger_data", "Cabinet opened", "Enable"), "admin");
		TriggerCheckTimer timer = new TriggerCheckTimer();
		timer.setDataObj(trigger.retrieveLiveData());

		// one mail per match: the same value again sends nothing, a change and a new match sends again
		tag(1);
		timer.run();
		UserTestSupport.awaitMail("X-RcptTo: " + to);
		// The runs see 1, 1, 0, 1: the first and the last send a mail, the repeated 1 and the 0
		// send none, so two mails in total.
		timer.run();
		tag(0);
		timer.run();
		tag(1);
		timer.run();
		UserTestSupport.awaitMail("X-RcptTo: " + to);
		// After both awaited mails and the pause, no mail file for this recipient may remain in
		// the maildir.
		Thread.sleep(1500);
		try (Stream<Path> left = Files.list(UserTestSupport.MAILDIR)) {
			assertFalse(left.anyMatch(f -> read(f).contains("X-RcptTo: " + to)), "a second mail for one match");
		}

		// A viewer is denied every operation, reads included.
		for (String operation : new String[] { "insert_trigger_data", "update_trigger_data", "delete_trigger_data",
				"get_trigger_data" }) {
			assertTrue(trigger.sortQueryUsingTriggerOperation(settings(operation, "x", "Enable"), "viewer")
					.getString("msg").contains("Access denied"), operation);
		}
		// Putting null removes the compare_tag_value key in org.json; the reply then has no status
		// and the stored message stays as before.
		assertFalse(trigger.sortQueryUsingTriggerOperation(settings("update_trigger_data", "x", "Enable")
				.put("compare_tag_value", (Object) null), "admin").has("status"));
		assertEquals("Cabinet opened", trigger.retrieveLiveData().getString("tag_msg"));
	}

	/**
	 * A file that cannot be read counts as empty, so the stream check does not throw.
	 */
	private static String read(Path file) {
		try {
			return new String(Files.readAllBytes(file));
		} catch (IOException e) {
			return "";
		}
	}
}
