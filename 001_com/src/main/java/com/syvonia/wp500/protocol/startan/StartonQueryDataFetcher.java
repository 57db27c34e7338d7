/*
 * Timer task that runs the prepared Straton read command and turns each returned variable into a
 * Tag. Each tag goes into Service.variableTagMap under the part of its name after the first dot.
 * The whole map is then published to the OPC UA server's namespace. StartanExecutor sets the query
 * before scheduling.
 */
package com.syvonia.wp500.protocol.startan;

import com.syvonia.wp500.App;
import com.syvonia.wp500.cgi_command.CGI_Command;
import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.services.Service;

import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class StartonQueryDataFetcher extends TimerTask {

	private static Logger logger = Logger.getLogger(StartonQueryDataFetcher.class);
	private CGI_Command cgi = CGI_Command.getInstance();
	/**
	 * A null query fails and is logged on every tick, and an empty one makes each tick do nothing.
	 */
	private String query;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	@Override
	public void run() {
		try {
			if (!query.isEmpty()) {
				JSONObject readMultiplevariableUsingCGICommand = cgi
						.readMultiplevariableUsingCGICommand(new JSONObject().put("commandString", query));
				if (readMultiplevariableUsingCGICommand != null
						&& readMultiplevariableUsingCGICommand.has("status")) {

					if (readMultiplevariableUsingCGICommand.getString("status")
							.equalsIgnoreCase("Success")) {
						if (readMultiplevariableUsingCGICommand.has("result")) {
							final Object resultObject = readMultiplevariableUsingCGICommand.get("result");
							final String resultString = resultObject.toString();

							JSONArray jsonArray = new JSONArray(resultString);

							for (int i = 0; i < jsonArray.length(); i++) {
								// Entries are parsed one at a time, so a bad entry is logged and
								// skipped while the rest are stored.
								try {
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									String name = jsonObject.getString("name");
									String value = jsonObject.getString("value");
									int access = jsonObject.getInt("access");
									int error = jsonObject.getInt("error");
									int extError = jsonObject.getInt("extError");
									Tag tag = new Tag(name, value, access, error, extError);
									// For app.temp the key is temp, for app.a.b it is a, and a
									// name without a dot throws and is caught below. Keys are
									// overwritten, never removed, so a tag absent from a read
									// keeps its last value.
									Service.variableTagMap.put(name.split("\\.")[1], tag);
								} catch (Exception e) {
									e.printStackTrace();
									logger.error("Error while creating JSON object array : " + e);
									FileBasedLogger.error("Application",
											"Error while creating JSON object array : " + e, "system");
								}
							}
							App.simpleServer.getName_space().addStartonDataOnOpcUaServer(Service.variableTagMap);
						}

					}

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error while reading data from query : " + e);
			FileBasedLogger.error("Application", "Error while reading data from query : " + e, "system");
		}

	}

}
