/*
 * Tests the tag settings operations against their database: single insert, update and delete, and
 * a bulk save. Every result is read back through getAllTags, so the assertions check what was
 * stored and not only the status a call returned. Single-row calls answer "Success" or "Fail",
 * while the bulk save answers in lower case. The rows use three fixed names, and removeRows
 * deletes all three after each test; it ignores the "Fail" that deleteTag returns for a row that
 * is not there.
 */
package com.syvonia.wp500.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Tag rows (tag_name, pv_address) that the tag mapping reads through the OPC UA clients. */
class TagSettingsTest {
	/**
	 * One shared operations object, taken from getInstance, serves both tests.
	 */
	private final TagValueSettingsOperations tags = TagValueSettingsOperations.getInstance();

	private static JSONObject tag(String name, String pvAddress) {
		return new JSONObject().put("tag_name", name).put("pv_address", pvAddress);
	}

	/**
	 * Turns the listing into a name-to-address map; if two rows had the same name, the later one
	 * would replace the earlier.
	 */
	private Map<String, String> stored() {
		Map<String, String> rows = new HashMap<>();
		JSONArray data = tags.getAllTags("tester").getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			rows.put(data.getJSONObject(i).getString("tag_name"), data.getJSONObject(i).getString("pv_address"));
		}
		return rows;
	}

	@AfterEach
	void removeRows() {
		for (String name : new String[] { "c7_temp", "c7_bulk", "c7_press" }) {
			tags.deleteTag(name, "tester");
		}
	}

	@Test
	void tagRowsAreSavedUpdatedListedAndRemoved() {
		assertEquals("Success", tags.insertTag(tag("c7_temp", "2$Starton.temp"), "tester").getString("status"));
		assertEquals("Success", tags.updateTag("c7_temp", "2$Starton.temp2", "tester").getString("status"));
		assertEquals("2$Starton.temp2", stored().get("c7_temp"));
		JSONObject bulk = new JSONObject().put("bulk_data",
				new JSONArray().put(tag("c7_temp", "2$Starton.t3")).put(tag("c7_bulk", "2$1001")));
		// The bulk save replaces the address of the existing c7_temp and adds c7_bulk as a new
		// row.
		assertEquals("success", tags.saveBulkTags(bulk, "tester").getString("status"));
		assertEquals("2$Starton.t3", stored().get("c7_temp"));
		assertEquals("2$1001", stored().get("c7_bulk"));
		assertEquals("Success", tags.deleteTag("c7_bulk", "tester").getString("status"));
		assertFalse(stored().containsKey("c7_bulk"));
	}

	@Test
	void duplicateUnknownAndIncompleteTagsAreRefused() {
		tags.insertTag(tag("c7_temp", "2$Starton.temp"), "tester");
		// A second insert under the same name fails and leaves the first address unchanged.
		assertEquals("Fail", tags.insertTag(tag("c7_temp", "2$Starton.other"), "tester").getString("status"));
		assertEquals("2$Starton.temp", stored().get("c7_temp"));
		// An insert without pv_address, and an update or delete of a name that was never stored,
		// each fail.
		assertEquals("Fail", tags.insertTag(new JSONObject().put("tag_name", "c7_press"), "tester").getString("status"));
		assertEquals("Fail", tags.updateTag("c7_press", "2$x", "tester").getString("status"));
		assertEquals("Fail", tags.deleteTag("c7_press", "tester").getString("status"));
		// A request with no bulk_data field gets a lower-case "fail".
		assertEquals("fail", tags.saveBulkTags(new JSONObject(), "tester").getString("status"));
		JSONObject bulk = new JSONObject().put("bulk_data",
				new JSONArray().put(new JSONObject().put("tag_name", "c7_bulk")).put(tag("c7_press", "2$7")));
		// One entry without pv_address does not fail the batch: the complete entry is saved and
		// the incomplete one is skipped.
		assertEquals("success", tags.saveBulkTags(bulk, "tester").getString("status"));
		assertEquals("2$7", stored().get("c7_press"));
		assertFalse(stored().containsKey("c7_bulk"));
	}
}
