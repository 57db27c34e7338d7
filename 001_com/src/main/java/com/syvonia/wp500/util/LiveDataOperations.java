/*
 * Builds JSON replies for device requests. They cover a snapshot of every tag in
 * Service.variableTagMap, the list of tag names, the current times, and a delayed reboot. Each
 * method catches runtime errors itself and reports them as a "status" of "fail" or "error" in the
 * returned object instead of throwing. rebootSystem returns at once while a background thread
 * waits and then runs the reboot command.
 */
package com.syvonia.wp500.util;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.protocol.startan.Tag;
import com.syvonia.wp500.services.Service;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveDataOperations {

	private static Logger logger = Logger.getLogger(LiveDataOperations.class);

	private static LiveDataOperations instance = null;

	private LiveDataOperations() {

	}

	public static LiveDataOperations getInstance() {
		if (instance == null) {
			instance = new LiveDataOperations();
		}
		return instance;
	}

	/***
	 * This method used to fetch the live data of all variables in the device.
	 * 
	 * @param json request data (not used)
	 * @return json live data of all variables.
	 * @throws JSONException
	 * 
	 */
	public JSONObject getLivedata(JSONObject json) throws JSONException {
		JSONObject resultObj  = new JSONObject();

		try {
			JSONArray finalSendArray = new JSONArray();
			// Each map entry becomes one object with tag_name, value, access, error and extError.
			// If building one entry throws, that entry is printed and skipped, and the rest are
			// still added.
			Service.variableTagMap.forEach(new BiConsumer<String, Tag>() {
				JSONObject eachJSon = new JSONObject();

				@Override
				public void accept(String ver_name, Tag tag) {
					try {
						JSONObject eachJSon = new JSONObject();
						eachJSon.put("tag_name", ver_name);
						eachJSon.put("value", tag.getValue());
						eachJSon.put("access", tag.getAccess());
						eachJSon.put("error", tag.getError());
						eachJSon.put("extError", tag.getExtError());
						finalSendArray.put(eachJSon);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			});
			// The array order follows the map's iteration order, not any sort.
			resultObj.put("result", finalSendArray);
			resultObj.put("status", "success");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" Error occurred while geting live data : " + e);
			FileBasedLogger.error("Application",
					" Error occurred while geting live data : " + e, "system");
			resultObj.put("status", "fail");
		}
		return resultObj;
	}
	
	/***
	 * This method used to fetch the names of all variables in the device.
	 * 
	 * @param json request data (not used)
	 * @return json list of all variable names.
	 * @throws JSONException
	 * 
	 */
	public JSONObject getOnlyVariableList(JSONObject json) throws JSONException {
		JSONObject resultObj  = new JSONObject();

		try {
			
			Set<String> keySet = Service.variableTagMap.keySet();
			// org.json stores the key set as a JSON array of names.
			resultObj.put("result", keySet);
			resultObj.put("status", "success");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" Error occurred while retrieving the variable list : " + e);
			FileBasedLogger.error("Application",
					" Error occurred while retrieving the variable list : " + e, "system");
			resultObj.put("status", "fail");
		}
		return resultObj;
	}
	
	/**
	 * Writes the three time fields into the caller's object and returns that same object. If json
	 * is null, the first put throws, the error is logged, and null is returned.
	 */
	public JSONObject getliveDateTimeLinux(JSONObject json) {
		try {
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
			LocalDateTime now = LocalDateTime.now();
			json.put("system_time", now.format(formatter));
			json.put("IST_Time", Util.getISTTime());
			json.put("UTC_Time", Util.convertISTToUTC());
		} catch (Exception exception) {
			logger.error("Error occurred while retrieving the system time : " + exception);
		}

		return json;
	}
	
	public JSONObject rebootSystem(final String user) throws JSONException { 

		final JSONObject json = new JSONObject();

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					
					// The 10 second wait lets the success reply built below reach the caller
					// before the machine goes down.
					Thread.sleep(10000);
					
					Process process = Runtime.getRuntime().exec("reboot");
					
					// Exit status 0 is logged under Audit with the requesting user. Any other
					// status is logged as a failure.
					int exitStatus = process.waitFor();
					
					if (exitStatus == 0) {
						logger.info("Rebooting the system.");
						FileBasedLogger.info("Audit","Rebooting the system.",user);
					} else {
						logger.error("Failed to reboot the system.");
						FileBasedLogger.error("Audit","Failed to reboot the system.",user);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Error occurred while rebooting the system."+e.getMessage());
					FileBasedLogger.error("Application","Error occurred while rebooting the system."+e.getMessage(),user);
					try {
						json.put("status", "error");
						json.put("msg", "Error occurred while rebooting the system.");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				
			}
		}).start();
		
		try {
			// Success is reported as soon as the thread starts, before the reboot result is known.
			json.put("status", "success");
			json.put("msg", "System is Rebooting. Please wait !!!");
		} catch (JSONException e1) {
			logger.error("Error occurred while rebooting the system."+e1.getMessage());
			FileBasedLogger.error("Application","Error occurred while rebooting the system."+e1.getMessage(),user);
			// If these puts also fail, the JSONException leaves the method as declared.
			json.put("status", "fail");
			json.put("msg", "Failed to reboot the system.");
		}

		return json;

	}

}
