/*
 * Each public call goes through runCgi, which runs the given line through bash, skips the header
 * lines and parses the rest as one JSON object. A reply whose "error" field equals 200 counts as
 * success. Failures go to log4j and to the Application file log under "system".
 */
package com.syvonia.wp500.cgi_command;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the Straton runtime's t5cgi program with a QUERY_STRING and reads its JSON reply. Every
 * result carries "status" ("Success" or "Fail") plus "result" or "error".
 */
public class CGI_Command {
	private static Logger logger = Logger.getLogger(CGI_Command.class);
	private static CGI_Command instance = null;

	private CGI_Command() {
	}

	public static CGI_Command getInstance() {
		if (instance == null) {
			instance = new CGI_Command();
		}
		return instance;
	}

	/** Runs a shell line such as QUERY_STRING="t5wcmd=list" t5cgi and returns the JSON after the headers. */
	private JSONObject runCgi(String commandString) throws Exception {
		Process process = new ProcessBuilder("bash", "-c", commandString).start();
		StringBuilder jsonBuilder = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			// If no empty line arrives, all output is consumed here, the body stays empty and the
			// JSON parse throws, which the callers turn into Fail.
			while ((line = reader.readLine()) != null && !line.isEmpty()) {
			}
			while ((line = reader.readLine()) != null) {
				jsonBuilder.append(line);
			}
		}
		// The wait happens only after the output is fully read. The exit code is ignored, so the
		// JSON reply alone decides the result.
		process.waitFor();
		return new JSONObject(jsonBuilder.toString());
	}

	private JSONObject fail(JSONObject resultObj, String message) {
		logger.error(message);
		FileBasedLogger.error("Application", message, "system");
		resultObj.put("status", "Fail");
		resultObj.put("error", message);
		return resultObj;
	}

	public JSONObject executeCGIgetListCommand(JSONObject json) {
		JSONObject resultObj = new JSONObject();
		try {
			JSONObject response = runCgi("QUERY_STRING=\"t5wcmd=list\" t5cgi");
			// A reply without an integer error field throws JSONException, and the catch reports
			// that as Fail.
			if (response.getInt("error") != 200) {
				return fail(resultObj, "Straton list failed: " + response.optString("errorTxt"));
			}
			resultObj.put("status", "Success");
			resultObj.put("result", response.getJSONArray("data"));
		} catch (Exception e) {
			fail(resultObj, "Error while fetching the Straton variable list: " + e);
		}
		return resultObj;
	}

	public JSONObject readMultiplevariableUsingCGICommand(JSONObject json) {
		JSONObject resultObj = new JSONObject();
		try {
			JSONObject response = runCgi(json.getString("commandString"));
			if (response.getInt("error") != 200) {
				return fail(resultObj, "Straton read failed: " + response.optString("errorTxt"));
			}
			JSONArray data = response.getJSONArray("data");
			resultObj.put("status", "Success");
			resultObj.put("result", data);
		} catch (Exception e) {
			fail(resultObj, "Error while reading Straton variables: " + e);
		}
		return resultObj;
	}

	/**
	 * Returns false on a non-200 reply without logging, and on an exception after logging it.
	 */
	public boolean writeOnVariableUsingCommand(String commandString) {
		try {
			return runCgi(commandString).getInt("error") == 200;
		} catch (Exception e) {
			fail(new JSONObject(), "Error while writing Straton variables: " + e);
			return false;
		}
	}
}
