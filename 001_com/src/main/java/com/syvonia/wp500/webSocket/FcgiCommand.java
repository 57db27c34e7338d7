/*
 * Sends JSON commands over a one-shot WebSocket exchange and turns the replies into status objects
 * for callers. executeFCGIgetListCommand sends the fixed list2 command and copies the returned
 * name array into a result. readMultiplevariableUsingFCGICommand sends a caller-built command,
 * such as one from buildReadCommandFromList. Instead of returning values, it queues the raw reply
 * on WebSocketMessageProcessor, whose thread stores the tags. Both read the endpoint from
 * Service.webSocketUrl and report failures as status Fail with an error text instead of throwing.
 */
package com.syvonia.wp500.webSocket;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.services.Service;

import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcgiCommand {
	private static Logger logger = Logger.getLogger(FcgiCommand.class);

	String listCommand = "{\"cmd\":\"list2\"}";

	/**
	 * Created lazily by getInstance; apart from the constant listCommand the object keeps no state
	 * between calls.
	 */
	private static FcgiCommand instance = null;

	private FcgiCommand() {
	}

	public static FcgiCommand getInstance() {
		if (instance == null) {
			instance = new FcgiCommand();
		}
		return instance;
	}

	public JSONObject executeFCGIgetListCommand() {
		JSONObject resultObj = new JSONObject();

		try {
			String response = WebSocketClient.sendJsonAndGetResponse(Service.webSocketUrl, listCommand);
			if (response != null) {
				JSONObject responseJson = new JSONObject(response);
				// Success needs an error field of 200; a 200 reply without data leaves resultObj
				// empty, with no status key at all.
				if (responseJson.getInt("error") == 200) {
					if (responseJson.has("data")) {
						JSONArray dataList = responseJson.getJSONArray("data");
						JSONArray jsonArrayBuilder = new JSONArray();

						// Each element is read with getString, so a non-string entry throws and
						// the catch below turns it into a Fail result.
						for (int i = 0; i < dataList.length(); i++) {
							String tagName = dataList.getString(i);
							jsonArrayBuilder.put(tagName);
						}

						resultObj.put("status", "Success");
						resultObj.put("result", jsonArrayBuilder);
					}
				} else {
					resultObj.put("status", "Fail");
					resultObj.put("error", responseJson.getString("errorTxt"));
				}
			} else {
				resultObj.put("status", "Fail");
				resultObj.put("error", "No response from WebSocket server");
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error occurred while fetching tag list from WebSocket: " + e);
			FileBasedLogger.error("Application", "Error occurred while fetching tag list from WebSocket: " + e,
					"system");
			try {
				resultObj.put("status", "Fail");
				resultObj.put("error", e.getMessage());
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}
		}

		return resultObj;
	}

	public JSONObject readMultiplevariableUsingFCGICommand(String commandString) {
		JSONObject resultObj = new JSONObject();

		try {
			String response = WebSocketClient.sendJsonAndGetResponse(Service.webSocketUrl, commandString);
			if (response != null) {
				JSONObject responseJson = new JSONObject(response);
				// getInt needs the error field, so a reply lacking it goes to the catch; the ok
				// field is compared only when error is not 200.
				if (responseJson.getInt("error") == 200 || responseJson.get("ok").equals("ok")) {
					if (responseJson.has("data")) {
						// The reply is only queued, and tag values reach Service.variableTagMap
						// later on the processor's thread, so a success status here does not mean
						// the map is already updated.
						WebSocketMessageProcessor.addMessage(response);

						resultObj.put("status", "success");
					} else {
						resultObj.put("status", "Fail");
					}
				} else {
					resultObj.put("status", "Fail");
					resultObj.put("error", responseJson.getString("errorTxt"));
				}
			} else {
				resultObj.put("status", "Fail");
				resultObj.put("error", "No response from WebSocket server");
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error occurred while fetching tag list from WebSocket: " + e);
			FileBasedLogger.error("Application", "Error occurred while fetching tag list from WebSocket: " + e,
					"system");
			try {
				resultObj.put("status", "Fail");
				resultObj.put("error", e.getMessage());
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}
		}

		return resultObj;
	}

	public JSONObject buildReadCommandFromList(List<String> list) {
		JSONObject commandObj = new JSONObject();

		try {
			commandObj.put("cmd", "read2");

			JSONArray dataArray = new JSONArray();

			// Each name gets the app. prefix: for ["speed","temp"] the command becomes
			// {"cmd":"read2","data":[{"name":"app.speed"},{"name":"app.temp"}]}, and an empty list
			// yields an empty data array.
			for (String element : list) {
				JSONObject obj = new JSONObject();
				obj.put("name", "app." + element);
				dataArray.put(obj);
			}

			commandObj.put("data", dataArray);

		} catch (JSONException e) {
			e.printStackTrace();
			logger.error("Error occurred while building read command: " + e);
			FileBasedLogger.error("Application", "Error occurred while building read command: " + e, "system");

		}

		return commandObj;
	}

}
