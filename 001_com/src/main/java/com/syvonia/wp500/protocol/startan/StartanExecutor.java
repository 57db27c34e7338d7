/*
 * Reads the list of Straton variable names through a CGI command and builds one t5cgi read command
 * that asks for all of them. It then schedules a StartonQueryDataFetcher to run that command
 * repeatedly at the interval from ConfigUtils. The names are held as keys of the shared tagMap.
 * The timer is kept in startonTimerList so cancelStartonTimers can stop it and remove the Starton
 * nodes from the OPC UA server.
 */
package com.syvonia.wp500.protocol.startan;

import com.syvonia.wp500.App;
import com.syvonia.wp500.cgi_command.CGI_Command;
import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.util.ConfigUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class StartanExecutor implements Runnable {

	private static Logger logger = Logger.getLogger(StartanExecutor.class);
	private CGI_Command cgi = CGI_Command.getInstance();
	/**
	 * Only keys are filled here, each with a null value; the map is cleared on each list read that
	 * has both status and result.
	 */
	public static HashMap<String, Tag> tagMap = new HashMap<>();
	private ArrayList<Timer> startonTimerList = new ArrayList<>();

	@Override
	public void run() {
		try {
			JSONObject cgiListResponse = cgi.executeCGIgetListCommand(new JSONObject());
			// Only the presence of both keys is checked, not the status value; returning here
			// leaves tagMap as the previous run left it.
			if(!cgiListResponse.has("status") || !cgiListResponse.has("result")) {
				return;
			}
			
			tagMap.clear();
			Object object = cgiListResponse.get("result");
			JSONArray jsonArray = new JSONArray(object.toString());
			for (int i = 0; i < jsonArray.length(); i++) {
				String item = jsonArray.getString(i);
				tagMap.put(item, null);
			}
			
			if(tagMap.isEmpty()) {
				return;
			}
			
			Set<String> keySet = StartanExecutor.tagMap.keySet();
			StringBuilder queryStringBuilder = new StringBuilder();

			// For names a and b this yields t5wcmd=read&name=app.a&name=app.b; the order follows
			// the HashMap and is not fixed.
			for (String name : keySet) {
				if (queryStringBuilder.length() > 0) {
					queryStringBuilder.append("&");
				} else {
					queryStringBuilder.append("t5wcmd=read&");
				}
				queryStringBuilder.append("name=app.").append(name);
			}

			String commandString = "QUERY_STRING=\"" + queryStringBuilder.toString() + "\" t5cgi";
			Integer stratonInterval = ConfigUtils.getStratonInterval();

			Timer startonTimer = new Timer();
			StartonQueryDataFetcher query = new StartonQueryDataFetcher();
			query.setQuery(commandString);
			// The interval is in seconds, for example 5 gives 5000 ms, and the first read is at
			// 100 ms. A null interval fails on unboxing, and 0 is rejected by the timer. Both are
			// caught below, after the timer is cancelled.
			try {
				startonTimer.scheduleAtFixedRate(query, 100, stratonInterval * 1000);
			} catch (RuntimeException e) {
				// Cancelling ends the timer thread that was started when the Timer was
				// constructed.
				startonTimer.cancel();
				throw e;
			}
			startonTimerList.add(startonTimer);

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while executing startan : " + e);
			FileBasedLogger.error("Application", "Error while executing startan : " + e, "system");
		}
	}

	public void cancelStartonTimers(String user) {
		try {
			if (!startonTimerList.isEmpty()) {
				startonTimerList.forEach(new Consumer<Timer>() {

					@Override
					public void accept(Timer t) {
						if (t != null) {
							t.cancel();
						}
					}
				});
			}
			startonTimerList.clear();
			// If removing the nodes fails, the timers are already cancelled and the list already
			// cleared.
			App.simpleServer.getName_space().removeNodes("Starton");
		} catch (Exception e) {
			logger.error("Error while cancel timer for starton : " + e);
			FileBasedLogger.error("Application", "Error while cancel timer for starton : " + e, user);
			e.printStackTrace();
		}
	}

}
