/*
 * Reads the project name through the ProjectNameSetting singleton and renames it. It checks that
 * an empty name is refused and that the stored name stays as it was.
 */
package com.syvonia.wp500.projectSetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProjectNameSettingTest {

	private static JSONObject call(JSONObject request) {
		return ProjectNameSetting.getInstance().sortQueryDbOperation(request);
	}

	@Test
	void projectNameIsReadAndRenamed() {
		JSONObject get = new JSONObject().put("operation_type", "get_project_name");
		String before = call(get).getString("project_name");
		try {
			JSONObject renamed = call(new JSONObject().put("operation_type", "update_project_name").put("project_name", "Line 7 gateway"));
			assertEquals("success", renamed.getString("status"));
			assertEquals("Line 7 gateway", call(get).getString("project_name"));
			assertEquals("Invalid project name.",
					call(new JSONObject().put("operation_type", "update_project_name").put("project_name", "")).getString("message"));
			assertEquals("Line 7 gateway", call(get).getString("project_name"));
		} finally {
			// Puts back the name read before the test, even when an assertion failed.
			call(new JSONObject().put("operation_type", "update_project_name").put("project_name", before));
		}
	}
}
