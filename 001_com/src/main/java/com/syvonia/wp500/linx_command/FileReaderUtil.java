/*
 * Answers JSON requests for a device's web backend with JSON objects that mostly carry "status",
 * "msg" and often "result". It reads application logs under /data/log/ and the system log
 * /var/log/messages. It reads config.ini as Properties and rewrites its key = value lines, then
 * passes the same request to ConfigFileDbOperation for the database. It runs system commands
 * (ifconfig, iptables, timedatectl, systemctl, fw_printenv, awk) and parses what they print, and
 * it lists or deletes files in three fixed directories, removing matching file_integrity rows
 * after a delete. File names from requests go through resolveWithin so they stay inside their base
 * directory, and a LAN change that moves the server connector address ends in rebootSystem, which
 * replies at once and restarts the web service on a background thread.
 */
package com.syvonia.wp500.linx_command;

import com.syvonia.wp500.configFileDbSettings.ConfigFileDbOperation;
import com.syvonia.wp500.fileLogSetting.FileBasedLogger;
import com.syvonia.wp500.protocol.mqtt.MqttExecutor;
import com.syvonia.wp500.sql_lite_db.FileIntegrityAndSnortDBConnector;
import com.syvonia.wp500.ssl_certificate_manager.ServerXmlModifier;
import com.syvonia.wp500.util.PatchVersionSetting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileReaderUtil {
	private static Logger logger = Logger.getLogger(FileReaderUtil.class);

	/**
	 * Read two ways in this class: as a Properties file by the getters and as plain lines by the
	 * writeONFile methods, which rewrite the whole file each time.
	 */
	public static final String CONFIG_PATH = "/etc/wp500cfg/config.ini";
	/**
	 * Each of these three directories is paired in fileManger with one extension: .cod here, .swu
	 * for firmware and .crt for certificates.
	 */
	public static final String T5_STARTON_PATH = "/etc/wp500cfg/t5cod/";
	public static final String FIRMWARE_PATH = "/data/firmware-file/";
	public static final String CRTFILE_PATH = "/usr/bin/crt_files/";

	/**
	 * Created by the first getInstance call and returned by every later call.
	 */
	private static FileReaderUtil instance = null;

	/**
	 * Taken once when the single instance is built; UpdateLanConfiguration calls one of its
	 * writeOnDb methods after the matching config.ini write has succeeded.
	 */
	private ConfigFileDbOperation configFileDbOperation = ConfigFileDbOperation.getInstance();

	private FileReaderUtil() {

	}

	/**
	 * Lazy singleton accessor; the private constructor leaves this as the only way to obtain the
	 * object.
	 */
	public static FileReaderUtil getInstance() {
		if (instance == null) {
			instance = new FileReaderUtil();
		}
		return instance;
	}

	/**
	 * Dispatches on log_type, ignoring case: "application" returns a whole file or only the lines
	 * containing "search"; "system" returns an awk date range of /var/log/messages, filtered by
	 * "search" when present; "load_system_log" returns the last lines of that log. A missing or
	 * unknown log_type gives an empty object with no status. A missing file_name, start or end key
	 * makes getString throw, and the catch turns that into a fail status.
	 */
	public JSONObject getLogFileData(JSONObject json)
			throws JSONException {
		JSONObject resultObj = new JSONObject();
		try {
			logger.info(" Log file data get from Application. ");

			if (json.has("log_type")) {
				String log_type = json.getString("log_type");
				if (log_type.equalsIgnoreCase("application")) {
					if (json.has("search")) {
						// The helpers swallow their own I/O errors and return an empty array, so a
						// missing or rejected file name still yields status "success" with an
						// empty result.
						JSONArray logFileDataFromApplicationLog = getLogFileDataFromApplicationLog(
								json.getString("file_name"), json.getString("search"));
						resultObj.put("result", logFileDataFromApplicationLog);
						resultObj.put("status", "success");
						resultObj.put("msg", "Successfully fetched application log file data.");
					} else {
						JSONArray logFileDataFromApplicationLog = getLogFileDataFromApplicationLog(
								json.getString("file_name"));
						resultObj.put("result", logFileDataFromApplicationLog);
						resultObj.put("status", "success");
						resultObj.put("msg", "Successfully fetched application log file data.");
					}
				} else if (log_type.equalsIgnoreCase("system")) {
					if (json.has("search")) {
						// The month and time strings become awk range bounds, so "Jun 3" with
						// "10:15" gives the bound "Jun 3 10:15:".
						JSONArray logFileDataFromSystemLog = getLogFileDataFromSystem(json.getString("search"),
								json.getString("start_month"), json.getString("start_time"),
								json.getString("end_month"), json.getString("end_time"));
						resultObj.put("result", logFileDataFromSystemLog);
						resultObj.put("status", "success");
						resultObj.put("msg", "Successfully fetched system log file data.");
					} else {
						JSONArray logFileDataFromSystemLog = getLogFileDataFromSystem(json.getString("start_month"),
								json.getString("start_time"), json.getString("end_month"), json.getString("end_time"));
						resultObj.put("result", logFileDataFromSystemLog);
						resultObj.put("status", "success");
						resultObj.put("msg", "Successfully fetched system log file data.");
					}
				} else if(log_type.equalsIgnoreCase("load_system_log")) {
					
					// Returns no more than the last 100 lines of /var/log/messages, in file order.
					JSONArray logFileDataFromSystemLog = getLogFileDataFromSystemLog();
					resultObj.put("result", logFileDataFromSystemLog);
					resultObj.put("status", "success");
					resultObj.put("msg", "Successfully fetched system log file data.");
					
				}
			}

		} catch (Exception e) {
			logger.error("Error occurred while getting log file data : " + e);
			e.printStackTrace();
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to fetched  log file data.");
		}
		return resultObj;
	}

	/**
	 * Reads the log backwards one byte at a time. Each '\n' found at pos leaves the file pointer
	 * at pos + 1, so readLine returns the line after it. Lines are gathered newest first and then
	 * reversed. Trace for "a\nb\nc\n": pos 5 gives null (end of file), pos 3 gives "c", pos 1
	 * gives "b", pos 0 is 'a' and adds nothing. The result is ["b","c"]; the first line of the
	 * file has no newline before it and is never collected.
	 */
	private JSONArray getLogFileDataFromSystemLog() {
		String logFilePath = "/var/log/messages";
		int numLines = 100; // Number of lines read from the end of the file

		JSONArray reversedArray = new JSONArray();
		JSONArray jsonArray = new JSONArray();

		try (RandomAccessFile file = new RandomAccessFile(logFilePath, "r")) {
			long fileLength = file.length();
			int linesRead = 0;

			// Stops at the start of the file or once 100 lines have been taken, whichever comes
			// first; an empty file skips the loop because pos starts at -1.
			for (long pos = fileLength - 1; pos >= 0 && linesRead < numLines; pos--) {
				file.seek(pos);
				// RandomAccessFile works on single bytes, and its readLine turns each byte into
				// one char, so multi-byte characters in the log come back as separate chars.
				char c = (char) file.readByte();
				if (c == '\n') {
					String line = file.readLine();
					if (line != null) { // the file's final '\n' has no line after it
						jsonArray.put(line);
						linesRead++;
					}
				}
			}

			// Reverse the order of the JSONArray
			for (int i = jsonArray.length() - 1; i >= 0; i--) {
				reversedArray.put(jsonArray.get(i));
			}
		} catch (IOException | JSONException e) {
			logger.error("Error while parsing log file : " + e);
			e.printStackTrace();
		}

		return reversedArray;
	}
	
	/**
	 * Returns every line of /data/log/<file_name> that contains search, ignoring case. An empty
	 * search matches every line, because contains("") is true.
	 */
	private JSONArray getLogFileDataFromApplicationLog(String file_name, String search) {

		JSONArray jsonArray = new JSONArray();

		try {
			int linesRead = 0;
			try {

				// resolveWithin throws IOException for a name that would leave /data/log/, such as
				// "../x"; the catch below logs it and the method returns an empty array.
				try (BufferedReader reader = new BufferedReader(new FileReader(resolveWithin("/data/log/", file_name)))) {

					String line;

					while ((line = reader.readLine()) != null) {
						if (line.toLowerCase().contains(search.toLowerCase())) {
							linesRead++;
							jsonArray.put(line);
						}
					}

					// Close the reader
					reader.close();

				} catch (IOException e) {
					logger.error("Error while getting application log data : " + e);
					e.printStackTrace();
				}
			} catch (Exception e) {
				logger.error("Error while getting application log data : " + e);
				e.printStackTrace();
			}
		} catch (Exception e) {
			logger.error("Error while getting application log data : " + e);
			e.printStackTrace();
		}
		return jsonArray;
	}

	/**
	 * Returns every line of the named log with no cap, so the whole file is held in memory as one
	 * JSON array.
	 */
	private JSONArray getLogFileDataFromApplicationLog(String file_name) {

		JSONArray jsonArray = new JSONArray();

		try {
			int linesRead = 0;
			try {

				try (BufferedReader reader = new BufferedReader(new FileReader(resolveWithin("/data/log/", file_name)))) {

					String line;

					while ((line = reader.readLine()) != null) {
						linesRead++;
						jsonArray.put(line);
					}

					// Close the reader
					reader.close();

				} catch (IOException e) {
					logger.error("Error while getting application log data : " + e);
					e.printStackTrace();
				}
			} catch (Exception e) {
				logger.error("Error while getting application log data : " + e);
				e.printStackTrace();
			}
		} catch (Exception e) {
			logger.error("Error while getting application log data : " + e);
			e.printStackTrace();
		}
		return jsonArray;
	}

	/**
	 * Runs a short sh script in which awk prints each block that starts at a line matching the
	 * start bound and ends at the next line matching the end bound, and grep keeps only lines
	 * containing search. The awk bounds are regular expressions, so a '.' in them matches any
	 * character. If start never matches nothing is printed; if end never follows start, output
	 * runs to the end of the file.
	 */
	private JSONArray getLogFileDataFromSystem(String search, String monthDayStart, String startTime,
			String monthDayEnd, String endTime) {

		JSONArray resultArray = new JSONArray();

		try {

			String filepath = "/var/log/messages";

			// User values are passed as positional parameters so neither the shell nor awk parses them as code
			String[] command = { "sh", "-c",
					"awk -v start=\"$1\" -v end=\"$2\" '$0 ~ start, $0 ~ end' \"$3\" | grep -- \"$4\"", "sh",
					monthDayStart + " " + startTime + ":", monthDayEnd + " " + endTime + ":", filepath, search };
			// The extra "sh" in the argument array becomes $0 of the script, so the two bounds,
			// the log path and search arrive as $1 to $4. grep's "--" keeps a search that begins
			// with '-' from being read as an option.
			ProcessBuilder processBuilder = new ProcessBuilder(command);

			// Start the process
			Process process = processBuilder.start();

			// Read the output of the command
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;

			// Standard output is drained before waitFor, which keeps the child from stalling on a
			// full output pipe.
			while ((line = reader.readLine()) != null) {
				resultArray.put(line);
			}

			// Wait for the process to complete
			int exitCode = process.waitFor();
			// The exit code of the pipeline is grep's, and grep exits with 1 when no line matches,
			// so an empty result is also logged here. Any lines already read are still returned.
			if (exitCode != 0) {

				logger.info("Error while reading system log data. Exit code: " + exitCode);
			}
			// Close the reader
			reader.close();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			logger.error("Error while reading system log data : " + e);
		}
		return resultArray;
	}

	/**
	 * Same awk range as the variant above, but awk is started directly with no shell, and every
	 * line in range is returned.
	 */
	private JSONArray getLogFileDataFromSystem(String startDate, String startTime, String endDate, String endTime) {

		JSONArray resultArray = new JSONArray();

		try {

			String filepath = "/var/log/messages";

			// Range boundaries are passed as awk variables so they are never parsed as awk code
			String[] command = { "awk", "-v", "start=" + startDate + " " + startTime + ":", "-v",
					"end=" + endDate + " " + endTime + ":", "$0 ~ start, $0 ~ end", filepath };
			ProcessBuilder processBuilder = new ProcessBuilder(command);

			// Start the process
			Process process = processBuilder.start();

			// Read the output of the command
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;

			while ((line = reader.readLine()) != null) {
				resultArray.put(line);
			}

			// Wait for the process to complete
			int exitCode = process.waitFor();
			if (exitCode != 0) {

				logger.info("Error while reading log data :" + exitCode);
			}
			// Close the reader
			reader.close();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			logger.error("Error while reading log data : " + e);
		}
		return resultArray;
	}

	/**
	 * Lists only files whose names start with "WP500" (case-sensitive), newest first. listFiles
	 * returns null for a missing or unreadable directory, which is reported as success with an
	 * empty array and the "not found" message.
	 */
	public JSONObject getLogFileList(JSONObject json) throws JSONException {
		JSONObject resultObj = new JSONObject();
		try {
			// Create a File object representing the directory
			File folder = new File("/data/log/");

			// Get a list of files starting with "WP500" in the folder
			File[] files = folder.listFiles((dir, name) -> name.startsWith("WP500"));

			// Sort the files by last modified date in descending order
			if (files != null && files.length > 0) {
				// Arrays.sort on objects is stable, so files with equal modification times keep
				// the order listFiles gave them.
				Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
				// Create a JSON array from the sorted file names
				String[] sortedFileNames = Arrays.stream(files).map(File::getName).toArray(String[]::new);
				resultObj.put("result", sortedFileNames);
				resultObj.put("status", "success");
				resultObj.put("msg", "Fetched log files successfully.");
				logger.debug("Log files successfully fetched.");
			} else {
				resultObj.put("result", new JSONArray());
				resultObj.put("status", "success");
				resultObj.put("msg", "Log files not found.");
				logger.debug("Log files not found.");
			}
		} catch (Exception e) {
			logger.error("Error occurred while fetching list of log: " + e);
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to fetch log files.");
		}
		return resultObj;
	}

	/**
	 * Compares the second space-separated field as text, so times must share one zero-padded
	 * format. "09:05:00" sorts before "10:00:00", but "9:05:00" sorts after it. Both bounds are
	 * inclusive. A line with no second field, such as a blank line, is outside the range.
	 */
	private static boolean isWithinDateTimeRange(String logEntry, String startTime, String endTime) {
		// Extract the time field from the space-separated log entry
		String[] fields = logEntry.split(" ");
		if (fields.length < 2) {
			return false;
		}
		// split(" ") makes an empty field for each extra space, so "Jun  3 10:00:00" gives an
		// empty fields[1]. An empty string sorts before any non-empty start time, so such a line
		// is excluded.
		String logTime = fields[1]; // Assuming time is at the second position

		// Compare log time with the specified range
		return logTime.compareTo(startTime) >= 0 && logTime.compareTo(endTime) <= 0;
	}

	/**
	 * Reads wp_500<date>.log from /data/log/ and adds to "result" the lines whose second field
	 * lies in [start_time, end_time]. required_line limits how many lines are examined, not how
	 * many are returned: with 100, only the first 100 lines are tested. A value of 0 or below
	 * never equals the counter, so the whole file is read. The incoming object is changed and
	 * returned; on an I/O error it comes back without "result".
	 */
	public JSONObject application_log_reder(JSONObject obj) {

		int linesRead = 0;
		String line = null;
		JSONArray jsonArray = new JSONArray();

		try {
			int batchSize = obj.getInt("required_line");
			String DateFile = obj.getString("date");
			String logFileName = "wp_500" + DateFile + ".log";
			String StartTime = obj.getString("start_time");
			String EndTime = obj.getString("end_time");

			try {
				BufferedReader reader = new BufferedReader(new FileReader(resolveWithin("/data/log/", logFileName)));

				while ((line = reader.readLine()) != null) {

					if (isWithinDateTimeRange(line, StartTime, EndTime)) {
						jsonArray.put(line);
					}
					linesRead++;
					// The count includes lines outside the range, so the batch covers a fixed
					// stretch from the top of the file.
					if (linesRead == batchSize) {
						break;
					}
				}

				// Close the reader
				reader.close();

				// Put the JSONArray in the result object
				obj.put("result", jsonArray);
				return (obj);

			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
			logger.error("Error while reding application log : " + e);
		}

		return (obj);
	}

	/**
	 * Returns the first 100 lines of /var/log/messages under "result" of the incoming object. This
	 * reads from the start of the file, unlike getLogFileDataFromSystemLog, which reads from the
	 * end.
	 */
	public JSONObject systeam_log_reader(JSONObject obj) {

		String logFilePath = "/var/log/messages";

		int batchSize = 100; // Maximum number of lines read
		int linesRead = 0;
		JSONArray jsonArray = new JSONArray();

		try (BufferedReader reader = new BufferedReader(new FileReader(logFilePath))) {

			String line;

			while ((line = reader.readLine()) != null) {
				linesRead++;
				jsonArray.put(line);

				if (linesRead % batchSize == 0) {
					break;
				}
			}
			// Close the reader
			reader.close();
			// Put the JSONArray in the result object
			obj.put("result", jsonArray);

		} catch (IOException e) {
			logger.error("Error while reading system log file : " + e);
			e.printStackTrace();
		} catch (JSONException e) {
			logger.error("Error while reading system log file : " + e);
			e.printStackTrace();
		}

		return (obj);
	}

	/**
	 * For eth_type N, reads the live address and mask of interface lanN and the lanN_dhcp flag
	 * from config.ini, and reports them as ethN_dhcp, ethN_ipaddr and ethN_subnet. A request
	 * without eth_type gets an empty object, and an exception leaves the object without a status.
	 */
	public JSONObject getDhcpSettingIp(JSONObject json, String user) {

		JSONObject resultObj = new JSONObject();
		try {

			boolean has = json.has("eth_type");
			if (has) {

				int eth_type = json.getInt("eth_type");

				// Null here means ifconfig gave no address or no mask, for example for an
				// interface that has none, and that case is reported as fail.
				JSONObject etDhcpSettingFromDevice = etDhcpSettingFromDevice(String.valueOf(eth_type));

				if (etDhcpSettingFromDevice != null) {
					Properties properties = new Properties();
					try (FileInputStream fileInputStream = new FileInputStream(CONFIG_PATH)) {
						properties.load(fileInputStream);
					}
					// A missing lanN_dhcp key defaults to an empty string instead of failing.
					resultObj.put("eth" + eth_type + "_dhcp", properties.getProperty("lan" + eth_type + "_dhcp", "").trim());
					resultObj.put("eth" + eth_type + "_ipaddr", etDhcpSettingFromDevice.getString("ip"));
					resultObj.put("eth" + eth_type + "_subnet", etDhcpSettingFromDevice.getString("subnet"));
					resultObj.put("status", "success");
					resultObj.put("msg", " Successfully fetched DHCP setting.");
					logger.info("DHCP setting fetched successfully.");
					FileBasedLogger.info("Network", "DHCP setting fetched successfully.", user);
				} else {
					resultObj.put("status", "fail");
					resultObj.put("msg", " Failed to fetched DHCP Setting.");
					FileBasedLogger.info("Network", "Failed to fetched DHCP Setting.", user);
				}

			}
		} catch (Exception e) {
			logger.error("Error occurred while fetching DHCP settings : " + e);
			FileBasedLogger.error("Network", "Error occurred while fetching DHCP settings : " + e, user);
			e.printStackTrace();
		}
		return resultObj;
	}

	/**
	 * Builds the settings view from config.ini: three LAN groups plus NTP, redundancy, common
	 * address, general and snort groups. Each getProperty result is trimmed or split, so any
	 * missing key throws NullPointerException. The catch then adds fail, and the groups already
	 * put stay in the response.
	 */
	public JSONObject getEthernetDetails1(JSONObject json, String user) {
		JSONObject resultObj = new JSONObject();

		try (FileInputStream fileInputStream = new FileInputStream(CONFIG_PATH)) {
			Properties properties = new Properties();
			properties.load(fileInputStream);

			// The connector address is compared with each LAN address; a match sets that group's
			// ip_bind to "1", which tells the client the web service listens on that interface.
			String serverIp = ServerXmlModifier.getInstance().getConnectorAddress().trim();
			JSONObject lan0 = new JSONObject();
			JSONObject lan1 = new JSONObject();
			JSONObject lan2 = new JSONObject();
			JSONObject ntpObj = new JSONObject();
			JSONObject commomObj = new JSONObject();
			JSONObject generalObj = new JSONObject();
			JSONObject snortObj = new JSONObject();

			// Properties treats only '#' and '!' as comment markers, so text after a ';' on a line
			// stays in the value. The LAN, NTP, general and snort values are only trimmed and keep
			// any such text.
			String lan0_dhcp = properties.getProperty("lan0_dhcp");
			String lan0_ipaddr = properties.getProperty("lan0_ipaddr");
			String lan0_subnet = properties.getProperty("lan0_subnet");
			String lan0_gateway = properties.getProperty("lan0_gateway");
			String lan0_dns = properties.getProperty("lan0_dns");

			lan0.put("lan0_dhcp", lan0_dhcp.trim());
			lan0.put("lan0_ipaddr", lan0_ipaddr.trim());
			lan0.put("lan0_subnet", lan0_subnet.trim());
			lan0.put("lan0_gateway", lan0_gateway.trim());
			lan0.put("lan0_dns", lan0_dns.trim());
			if (serverIp.equals(lan0_ipaddr.trim())) {
				lan0.put("lan0_ip_bind", "1");
			} else {
				lan0.put("lan0_ip_bind", "0");
			}
			resultObj.put("lan0", lan0);

			String lan1Dhcp = properties.getProperty("lan1_dhcp");
			String lan1IpAddr = properties.getProperty("lan1_ipaddr");
			String lan1Subnet = properties.getProperty("lan1_subnet");
			String lan1_gateway = properties.getProperty("lan1_gateway");
			String lan1_dns = properties.getProperty("lan1_dns");
			String lan1_enable = properties.getProperty("lan1_enable");

			lan1.put("lan1_dhcp", lan1Dhcp.trim());
			lan1.put("lan1_ipaddr", lan1IpAddr.trim());
			lan1.put("lan1_subnet", lan1Subnet.trim());
			lan1.put("lan1_gateway", lan1_gateway.trim());
			lan1.put("lan1_dns", lan1_dns.trim());
			lan1.put("lan1_enable", lan1_enable.trim());
			if (serverIp.equals(lan1IpAddr.trim())) {
				lan1.put("lan1_ip_bind", "1");
			} else {
				lan1.put("lan1_ip_bind", "0");
			}
			resultObj.put("LAN1_setting", lan1);

			String lan2Dhcp = properties.getProperty("lan2_dhcp");
			String lan2IpAddr = properties.getProperty("lan2_ipaddr");
			String lan2Subnet = properties.getProperty("lan2_subnet");
			String lan2_gateway = properties.getProperty("lan2_gateway");
			String lan2_dns = properties.getProperty("lan2_dns");
			String lan2_enable = properties.getProperty("lan2_enable");

			lan2.put("lan2_dhcp", lan2Dhcp.trim());
			lan2.put("lan2_ipaddr", lan2IpAddr.trim());
			lan2.put("lan2_subnet", lan2Subnet.trim());
			lan2.put("lan2_gateway", lan2_gateway.trim());
			lan2.put("lan2_dns", lan2_dns.trim());
			lan2.put("lan2_enable", lan2_enable.trim());
			if (serverIp.equals(lan2IpAddr.trim())) {
				lan2.put("lan2_ip_bind", "1");
			} else {
				lan2.put("lan2_ip_bind", "0");
			}
			resultObj.put("LAN2_setting", lan2);

			String ntpInterval = properties.getProperty("ntp_interval");
			String ntp_server1 = properties.getProperty("ntp_server1");
			String ntp_server2 = properties.getProperty("ntp_server2");
			String ntp_server3 = properties.getProperty("ntp_server3");

			ntpObj.put("ntp_interval", ntpInterval.trim());
			ntpObj.put("ntp_server1", ntp_server1.trim());
			ntpObj.put("ntp_server2", ntp_server2.trim());
			ntpObj.put("ntp_server3", ntp_server3.trim());
			resultObj.put("ntp_setting", ntpObj);

			String redundancyEnable = properties.getProperty("Redundancy_enable");
			String redundancyRole = properties.getProperty("Redundancy_Role");
			// Redundancy lines are written with a ';' comment tail, so only the part before the
			// first ';' is used. "1           ; integer 1: enable 0:disable" splits to "1
			// ", which trims to "1".
			resultObj.put("Redundancy_enable", redundancyEnable.split(";")[0].split(";")[0].trim());
			resultObj.put("Redundancy_Role", redundancyRole.split(";")[0].split(";")[0].trim());

			String partnerIp = properties.getProperty("partner_ip");
			resultObj.put("partner_ip", partnerIp.split(";")[0].trim());

			String commonIp0 = properties.getProperty("common_ip0");
			String commonSubnet0 = properties.getProperty("common_subnet0");
			String commonIp1 = properties.getProperty("common_ip1");
			String commonSubnet1 = properties.getProperty("common_subnet1");
			String commonIp2 = properties.getProperty("common_ip2");
			String commonSubnet2 = properties.getProperty("common_subnet2");

			commomObj.put("common_ip0", commonIp0.split(";")[0].trim());
			commomObj.put("common_subnet0", commonSubnet0.split(";")[0].trim());
			commomObj.put("common_ip1", commonIp1.split(";")[0].trim());
			commomObj.put("common_subnet1", commonSubnet1.split(";")[0].trim());
			commomObj.put("common_ip2", commonIp2.split(";")[0].trim());
			commomObj.put("common_subnet2", commonSubnet2.split(";")[0].trim());

			resultObj.put("common_setting", commomObj);

			String enable_ftp = properties.getProperty("enable_ftp");
			String enable_ssh = properties.getProperty("enable_ssh");
			String enable_usbtty = properties.getProperty("enable_usbtty");
			String enable_sdcard = properties.getProperty("enable_sdcard");

			generalObj.put("enable_ftp", enable_ftp.trim());
			generalObj.put("enable_ssh", enable_ssh.trim());
			generalObj.put("enable_usbtty", enable_usbtty.trim());
			generalObj.put("enable_sdcard", enable_sdcard.trim());

			resultObj.put("general_setting", generalObj);

			String snort_mode = properties.getProperty("snort_mode");
			snortObj.put("snort_mode", snort_mode.trim());

			resultObj.put("snort_setting", snortObj);

			resultObj.put("status", "success");
			resultObj.put("msg", "Successfully fetched Ethernet settings.");

			logger.info("Ethernet settings fetched successfully.");
			FileBasedLogger.info("Network", "Ethernet settings fetched successfully.", user);

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error occurred while getting ethernet details : " + e);
			FileBasedLogger.error("Network", "Error occurred while getting ethernet details : " + e, user);

			try {
				resultObj.put("status", "fail");
				resultObj.put("msg", "Failed to fetched  Ethernet settings.");
				logger.info(" Failed to fetch ethernet settings.");
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}
		}
		return resultObj;
	}

	@SuppressWarnings("unused")
	private static String getSubnet(String ipAddress) {
		String[] octets = ipAddress.split("\\.");
		if (octets.length == 4) {
			int firstOctet = Integer.parseInt(octets[0]);
			if (firstOctet >= 0 && firstOctet <= 127) {
				return "255.0.0.0";
			} else if (firstOctet >= 128 && firstOctet <= 191) {
				return "255.255.0.0";
			} else if (firstOctet >= 192 && firstOctet <= 223) {
				return "255.255.255.0";
			} else if (firstOctet >= 224 && firstOctet <= 239) {
				return "Class D - Multicast Address";
			} else if (firstOctet >= 240 && firstOctet <= 255) {
				return "Class E - Experimental Address";
			}
		}
		return "Unknown subnet";
	}

	private JSONObject etDhcpSettingFromDevice(String type) {

		try {
			Process process1 = Runtime.getRuntime().exec("ifconfig lan" + type);
			Process process2 = Runtime.getRuntime().exec("ifconfig lan" + type);
			BufferedReader reader1 = new BufferedReader(new InputStreamReader(process1.getInputStream()));
			BufferedReader reader2 = new BufferedReader(new InputStreamReader(process2.getInputStream()));
			String line;
			String ipAddress = null;
			String subnetMask = null;

			Pattern ipPattern = Pattern.compile("inet\\s+(\\d+\\.\\d+\\.\\d+\\.\\d+)");
			Pattern subnetPattern = Pattern.compile("netmask\\s+(\\d+\\.\\d+\\.\\d+\\.\\d+)");

			while ((line = reader1.readLine()) != null) {
				Matcher ipMatcher = ipPattern.matcher(line);
				Matcher subnetMatcher = subnetPattern.matcher(line);

				if (ipMatcher.find()) {
					ipAddress = ipMatcher.group(1);
				} else if (subnetMatcher.find()) {
					subnetMask = subnetMatcher.group(1);
				}
			}
			while ((line = reader2.readLine()) != null) {
				Matcher subnetMatcher = subnetPattern.matcher(line);
				if (subnetMatcher.find()) {
					subnetMask = subnetMatcher.group(1);
				}
			}
			reader1.close();
			reader2.close();

			process1.waitFor();
			process2.waitFor();
			// Both processes are read to the end before waitFor, so the exit codes are not
			// checked; only the parsed values decide the result.
			if (ipAddress != null && subnetMask != null) {
				return new JSONObject().put("ip", ipAddress).put("subnet", subnetMask);
			}
		} catch (IOException | InterruptedException | JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("unused")
	private String getDHCPSettingsFromDevice(String type) {
		try {
			String command = "ifconfig eth" + type + " | grep 'inet addr' | awk '{print $2}' | cut -d: -f2";
			Process process = Runtime.getRuntime().exec(command);

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String ipAddress = reader.readLine().trim();
			reader.close();
			return ipAddress;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Applies one settings group chosen by lan_type. Address and mask checks run only for lan0 to
	 * lan2, and only when not both are empty. A failed check returns before anything is written.
	 * For every known group config.ini is written before the database. An unknown lan_type gives
	 * an empty result object.
	 */
	public JSONObject UpdateLanConfiguration(JSONObject json, String user) {
		JSONObject resultObj = new JSONObject();
		// Set only when the connector address was actually changed; it swaps the normal response
		// for the restart response at the end.
		boolean rebootFlag = false;
		String ipaddr = "";
		String subnet = "";
		try {

			if (json.has("lan_type")) {

				String lan_type = json.getString("lan_type");

				if (lan_type.equalsIgnoreCase("lan0") || lan_type.equalsIgnoreCase("lan1")
						|| lan_type.equalsIgnoreCase("lan2")) {
					// Each key is read on its own, so an address sent without a mask is still
					// validated.
					if (json.has(lan_type + "_ipaddr")) {
						ipaddr = json.getString(lan_type + "_ipaddr");
					}
					if (json.has(lan_type + "_subnet")) {
						subnet = json.getString(lan_type + "_subnet");
					}
					// config.ini is rewritten with one line per key, so a line break inside a
					// gateway or DNS value would split it across lines; such values are refused
					// before anything is written.
					if (hasLineBreak(json, lan_type + "_gateway") || hasLineBreak(json, lan_type + "_dns")) {
						resultObj.put("status", "fail");
						resultObj.put("msg", "Invalid gateway or DNS format for " + lan_type);
						return resultObj;
					}
					// A request that carries neither address nor mask skips validation and the
					// connector update, so enable or DHCP-only changes go straight to the write
					// below.
					if (ipaddr.isEmpty() && subnet.isEmpty()) {
					} else {
						// Each value is checked only when it is present, so a mask alone or an
						// address alone can be updated.
						if (!isValidIpAddress(ipaddr) && !ipaddr.isEmpty()) {
							resultObj.put("status", "fail");
							resultObj.put("msg", "Invalid IP address format for " + lan_type);
							return resultObj;
						}

						if (!isValidSubnetMask(subnet) && !subnet.isEmpty()) {
							resultObj.put("status", "fail");
							resultObj.put("msg", "Invalid subnet mask format for " + lan_type);
							return resultObj;
						}
						// The connector address changes here, before config.ini and the database
						// are written. If a later write throws, the catch reports fail and no
						// restart is scheduled, but the connector change stays in place.
						if (json.has(lan_type + "_ip_bind") && json.getString(lan_type + "_ip_bind").equals("1")) {
							if (!ipaddr.isEmpty()) {
								String currentAddress = ServerXmlModifier.getInstance().getConnectorAddress();
								if (ipaddr.equals(currentAddress)) {
									logger.info("Connector address is already set to " + ipaddr + " for " + lan_type
											+ ". No update needed.");
								} else {
									boolean resultBind = ServerXmlModifier.getInstance().updateConnectorAddress(ipaddr);
									if (resultBind) {
										logger.info(
												"Connector address updated successfully to " + ipaddr + " for "
														+ lan_type);
										rebootFlag = true;
									} else {
										logger.error("Failed to update connector address for " + lan_type);
									}
								}
							}
						}
					}
				}

				// Each branch writes config.ini first and then the database. The file writers
				// throw a RuntimeException on any error, so a failed file write also skips the
				// database write and the catch reports fail.
				if (lan_type.equalsIgnoreCase("lan0")) {
					writeONFile(json, user);
					this.configFileDbOperation.writeOnDbLan0(json, user);
					resultObj.put("msg", "succsfully updated LAN settings.");
					resultObj.put("status", "success");
					logger.info("Successfully updated LAN settings.");
				} else if (lan_type.equalsIgnoreCase("lan1")) {
					writeONFileLan1Setting(json, user);
					this.configFileDbOperation.writeOnDbLan1ORLan2(json, "lan1", user);
					resultObj.put("msg", "succsfully updated LAN settings.");
					resultObj.put("status", "success");
					logger.info("Successfully updated LAN settings for user : " + user);
				} else if (lan_type.equalsIgnoreCase("lan2")) {
					writeONFileLan2Setting(json, user);
					this.configFileDbOperation.writeOnDbLan1ORLan2(json, "lan2", user);
					resultObj.put("msg", "succsfully updated LAN settings.");
					resultObj.put("status", "success");
					logger.info("Successfully updated LAN settings.");
				} else if (lan_type.equalsIgnoreCase("ntp")) {
					writeONFileNtpSetting(json, user);
					this.configFileDbOperation.writeOnDbNtp(json, user);
					resultObj.put("msg", "succsfully updated NTP settings.");
					resultObj.put("status", "success");
					logger.info("Successfully updated NTP settings.");
				} else if (lan_type.equalsIgnoreCase("general")) {
					writeONFileGeneralSetting(json, user);
					this.configFileDbOperation.writeOnDbGeneral(json, user);
					resultObj.put("msg", "Succsfully updated general settings.");
					resultObj.put("status", "success");
					logger.info("Successfully updated genral settings.");
				} else if (lan_type.equalsIgnoreCase("snort")) {
					writeONFileSnortlSetting(json, user);
					this.configFileDbOperation.writeOnDbSnort(json, user);
					resultObj.put("msg", "Succsfully updated snort settings.");
					resultObj.put("status", "success");
					logger.info("Successfully updated snort settings.");
				} else if (lan_type.equalsIgnoreCase("redundancy_setting")) {
					writeONFileRedundancySetting(json, user);
					this.configFileDbOperation.writeOnDbRedundancy(json, user);
					resultObj.put("msg", "Succsfully updated redundancy setting.");
					resultObj.put("status", "success");
					logger.info("Successfully updated redundancy settings.");
				}
			}
			// The restart response replaces the success message and names the new address, which
			// the client has to use after the restart.
			if (rebootFlag) {
				return rebootSystem(ipaddr.trim(), " LAN settings updated Successfully.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error occurred while updating lan configuration : " + e);
			FileBasedLogger.error("Network", "Error occurred while updating lan configuration : " + e, user);
			try {
				resultObj.put("msg", "failed to update LAN settings.");
				resultObj.put("status", "fail");
				logger.info("Error occurred while updating lan configuration.");
			} catch (JSONException e1) {
				e1.printStackTrace();
				logger.error("Error occurred while updating LAN Settings : " + e);
			}
		}
		return resultObj;
	};

	/**
	 * optString gives an empty string for a missing key, so an absent gateway or DNS passes this
	 * check.
	 */
	private static boolean hasLineBreak(JSONObject json, String key) {
		String value = json.optString(key);
		return value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
	}

	/**
	 * Rewrites config.ini in memory and writes it back whole. A line is replaced when it contains
	 * a key, so any line mentioning the key, even a comment, is rewritten, and the else-if order
	 * decides which key claims it. A key that has no line in the file is never added. Output line
	 * endings become the platform separator.
	 */
	private void writeONFile(JSONObject json, String user) {

		try {
			String lan0_dhcp = "";
			String lan0_ipaddr = "";
			String lan0_subnet = "";
			String lan0_gateway = "";
			String lan0_dns = "";
			if (json.has("lan0_dhcp")) {
				lan0_dhcp = json.getString("lan0_dhcp");
			}
			if (json.has("lan0_ipaddr")) {
				lan0_ipaddr = json.getString("lan0_ipaddr");
			}
			if (json.has("lan0_subnet")) {
				lan0_subnet = json.getString("lan0_subnet");
			}
			if (json.has("lan0_gateway")) {
				lan0_gateway = json.getString("lan0_gateway");
			}
			if (json.has("lan0_dns")) {
				lan0_dns = json.getString("lan0_dns");
			}

			File file = new File(CONFIG_PATH);
			BufferedReader reader = new BufferedReader(new FileReader(file));

			String line;
			StringBuilder content = new StringBuilder();

			while ((line = reader.readLine()) != null) {
				if (line.startsWith("lan0_dhcp =") || line.contains("lan0_dhcp")) {
					if (!lan0_dhcp.isEmpty()) {
						line = "lan0_dhcp = " + lan0_dhcp;
					}
				}

				else if (line.startsWith("lan0_ipaddr =") || line.contains("lan0_ipaddr")) {
					if (!lan0_ipaddr.isEmpty() && lan0_dhcp.equals("0")) {
						line = "lan0_ipaddr = " + lan0_ipaddr;
					}
				}

				else if (line.startsWith("lan0_subnet =") || line.contains("lan0_subnet")) {
					if (!lan0_subnet.isEmpty() && lan0_dhcp.equals("0")) {
						line = "lan0_subnet = " + lan0_subnet;
					}
				}

				else if (line.startsWith("lan0_gateway =") || line.contains("lan0_gateway")) {
					if (!lan0_gateway.isEmpty() && lan0_dhcp.equals("0")) {
						line = "lan0_gateway = " + lan0_gateway;
					}
				}

				else if (line.startsWith("lan0_dns =") || line.contains("lan0_dns")) {
					if (!lan0_dns.isEmpty() && lan0_dhcp.equals("0")) {
						line = "lan0_dns = " + lan0_dns;
					}
				}

				content.append(line).append(System.lineSeparator());
			}
			reader.close();
			// FileWriter truncates the file before writing, so the content collected above is the
			// whole new file.
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(content.toString());
			writer.flush();
			writer.close();

			logger.info("lan0 IP address changed successfully");
			FileBasedLogger.info("Network", "lan0 IP address changed successfully", user);

		} catch (Exception e) {
			logger.error("Error while updating lan configuration : " + e);
			FileBasedLogger.error("Network", "Error while updating lan configuration : " + e, user);
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	};

	/**
	 * Same line-rewrite scheme as the lan0 writer, with an extra enable flag. Static values are
	 * written when lan1_dhcp merely contains a '0', so "0" and "10" both qualify.
	 */
	private void writeONFileLan1Setting(JSONObject json, String user) {

		try {
			String lan1_dhcp = "";
			String lan1_ipaddr = "";
			String lan1_subnet = "";
			String lan1_gateway = "";
			String lan1_dns = "";
			String lan1_enable = "";

			if (json.has("lan1_dhcp")) {
				lan1_dhcp = json.getString("lan1_dhcp");
			}
			if (json.has("lan1_ipaddr")) {
				lan1_ipaddr = json.getString("lan1_ipaddr");
			}
			if (json.has("lan1_subnet")) {
				lan1_subnet = json.getString("lan1_subnet");
			}
			if (json.has("lan1_gateway")) {
				lan1_gateway = json.getString("lan1_gateway");
			}
			if (json.has("lan1_dns")) {
				lan1_dns = json.getString("lan1_dns");
			}
			if (json.has("lan1_enable")) {
				lan1_enable = json.getString("lan1_enable");
			}
			File file = new File(CONFIG_PATH);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			StringBuilder content = new StringBuilder();

			while ((line = reader.readLine()) != null) {
				if (line.startsWith("lan1_dhcp =") || line.contains("lan1_dhcp")) {
					if (!lan1_dhcp.isEmpty()) {
						line = "lan1_dhcp = " + lan1_dhcp;
					}
				}

				else if (line.startsWith("lan1_ipaddr=") || line.contains("lan1_ipaddr")) {
					if (!lan1_ipaddr.isEmpty() && lan1_dhcp.contains("0")) {
						line = "lan1_ipaddr = " + lan1_ipaddr;
					}
				}

				else if (line.startsWith("lan1_subnet =") || line.contains("lan1_subnet")) {
					if (!lan1_subnet.isEmpty() && lan1_dhcp.contains("0")) {
						line = "lan1_subnet = " + lan1_subnet;
					}
				}

				else if (line.startsWith("lan1_gateway =") || line.contains("lan1_gateway")) {
					if (!lan1_gateway.isEmpty() && lan1_dhcp.contains("0")) {
						line = "lan1_gateway = " + lan1_gateway;
					}
				}

				else if (line.startsWith("lan1_dns =") || line.contains("lan1_dns")) {
					if (!lan1_dns.isEmpty() && lan1_dhcp.contains("0")) {
						line = "lan1_dns = " + lan1_dns;
					}
				}

				else if (line.startsWith("lan1_enable =") || line.contains("lan1_enable")) {
					// The enable line is replaced whenever a value is sent, whatever the DHCP
					// mode.
					if (!lan1_enable.isEmpty() && !lan1_enable.isEmpty()) {
						line = "lan1_enable = " + lan1_enable;
					}
				}

				content.append(line).append(System.lineSeparator());
			}
			reader.close();
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(content.toString());
			writer.flush();
			writer.close();

			logger.info("LAN1 IP address changed successfully");
			FileBasedLogger.info("Network", "LAN1 IP address changed successfully", user);

		} catch (Exception e) {
			logger.error("Error while updating lan configuration : " + e);
			FileBasedLogger.error("Network", "Error while updating lan configuration : " + e, user);
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	/**
	 * Mirror of the lan1 writer for the lan2 keys, with the same contains("0") rule for static
	 * values and an unconditional enable update.
	 */
	private void writeONFileLan2Setting(JSONObject json, String user) {

		try {
			String lan2_dhcp = "";
			String lan2_ipaddr = "";
			String lan2_subnet = "";
			String lan2_gateway = "";
			String lan2_dns = "";
			String lan2_enable = "";
			if (json.has("lan2_dhcp")) {
				lan2_dhcp = json.getString("lan2_dhcp");
			}
			if (json.has("lan2_ipaddr")) {
				lan2_ipaddr = json.getString("lan2_ipaddr");
			}
			if (json.has("lan2_subnet")) {
				lan2_subnet = json.getString("lan2_subnet");
			}
			if (json.has("lan2_gateway")) {
				lan2_gateway = json.getString("lan2_gateway");
			}
			if (json.has("lan2_dns")) {
				lan2_dns = json.getString("lan2_dns");
			}
			if (json.has("lan2_enable")) {
				lan2_enable = json.getString("lan2_enable");
			}
			File file = new File(CONFIG_PATH);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			StringBuilder content = new StringBuilder();

			while ((line = reader.readLine()) != null) {
				if (line.startsWith("lan2_dhcp =") || line.contains("lan2_dhcp")) {
					if (!lan2_dhcp.isEmpty()) {
						line = "lan2_dhcp = " + lan2_dhcp;
					}
				}

				else if (line.startsWith("lan2_ipaddr =") || line.contains("lan2_ipaddr")) {
					if (!lan2_ipaddr.isEmpty() && lan2_dhcp.contains("0")) {
						line = "lan2_ipaddr = " + lan2_ipaddr;
					}
				}

				else if (line.startsWith("lan2_subnet =") || line.contains("lan2_subnet")) {
					if (!lan2_subnet.isEmpty() && lan2_dhcp.contains("0")) {
						line = "lan2_subnet = " + lan2_subnet;
					}
				}

				else if (line.startsWith("lan2_gateway =") || line.contains("lan2_gateway")) {
					if (!lan2_gateway.isEmpty() && lan2_dhcp.contains("0")) {
						line = "lan2_gateway = " + lan2_gateway;
					}
				}

				else if (line.startsWith("lan2_dns =") || line.contains("lan2_dns")) {
					if (!lan2_dns.isEmpty() && lan2_dhcp.contains("0")) {
						line = "lan2_dns = " + lan2_dns;
					}
				}

				else if (line.startsWith("lan2_enable =") || line.contains("lan2_enable")) {
					if (!lan2_enable.isEmpty() && !lan2_enable.isEmpty()) {
						line = "lan2_enable = " + lan2_enable;
					}
				}

				content.append(line).append(System.lineSeparator());

			}
			reader.close();
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(content.toString());
			writer.flush();
			writer.close();

			logger.info("LAN2 IP address changed successfully");
			FileBasedLogger.info("Network", "LAN2 IP address changed successfully", user);
		} catch (Exception e) {
			logger.error("Error while updating lan configuration : " + e);
			FileBasedLogger.error("Network", "Error while updating lan configuration : " + e, user);
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	/**
	 * Matches only lines that begin with the exact text "key =". Both branches write the same
	 * thing, so a key missing from the request turns its line into "ntp_server2 = " with an empty
	 * value. A line written as "ntp_server1=" without the space is left as it is.
	 */
	private void writeONFileNtpSetting(JSONObject json, String user) {

		try {
			String ntp_server1 = "";
			String ntp_server2 = "";
			String ntp_server3 = "";
			String ntp_interval = "";
			if (json.has("ntp_server1")) {
				ntp_server1 = json.getString("ntp_server1");
			}
			if (json.has("ntp_server2")) {
				ntp_server2 = json.getString("ntp_server2");
			}
			if (json.has("ntp_server3")) {
				ntp_server3 = json.getString("ntp_server3");
			}
			if (json.has("ntp_interval")) {
				ntp_interval = json.getString("ntp_interval");
			}
			File file = new File(CONFIG_PATH);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			StringBuilder content = new StringBuilder();

			while ((line = reader.readLine()) != null) {
				if (line.startsWith("ntp_server1 =")) {
					if (!ntp_server1.isEmpty()) {
						line = "ntp_server1 = " + ntp_server1;
					} else {
						line = "ntp_server1 = " + ntp_server1;
					}
				}

				else if (line.startsWith("ntp_server2 =")) {
					if (!ntp_server2.isEmpty()) {
						line = "ntp_server2 = " + ntp_server2;
					} else {
						line = "ntp_server2 = " + ntp_server2;
					}
				}

				else if (line.startsWith("ntp_server3 =")) {
					if (!ntp_server3.isEmpty()) {
						line = "ntp_server3 = " + ntp_server3;
					} else {
						line = "ntp_server3 = " + ntp_server3;
					}
				}

				else if (line.startsWith("ntp_interval =")) {
					if (!ntp_interval.isEmpty()) {
						line = "ntp_interval = " + ntp_interval;
					} else {
						line = "ntp_interval = " + ntp_interval;
					}
				}

				content.append(line).append(System.lineSeparator());
			}
			reader.close();
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(content.toString());
			writer.flush();
			writer.close();

			logger.info("NTP setting updated successfully");
			FileBasedLogger.info("Network", "NTP setting updated successfully", user);

		} catch (Exception e) {
			logger.error("Error while updating ntp configuration : " + e);
			FileBasedLogger.error("Network", "Error while updating ntp configuration : " + e, user);
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	/**
	 * Same scheme as the NTP writer: each of the four enable lines that starts with "key =" is
	 * rewritten, and a flag left out of the request becomes an empty value.
	 */
	private void writeONFileGeneralSetting(JSONObject json, String user) {

		try {
			String enable_ftp = "";
			String enable_ssh = "";
			String enable_usbtty = "";
			String enable_sdcard = "";

			if (json.has("enable_ftp")) {
				enable_ftp = json.getString("enable_ftp");
			}
			if (json.has("enable_ssh")) {
				enable_ssh = json.getString("enable_ssh");
			}
			if (json.has("enable_usbtty")) {
				enable_usbtty = json.getString("enable_usbtty");
			}
			if (json.has("enable_sdcard")) {
				enable_sdcard = json.getString("enable_sdcard");
			}
			File file = new File(CONFIG_PATH);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			StringBuilder content = new StringBuilder();

			while ((line = reader.readLine()) != null) {
				if (line.startsWith("enable_ftp =")) {
					if (!enable_ftp.isEmpty()) {
						line = "enable_ftp = " + enable_ftp;
					} else {
						line = "enable_ftp = " + enable_ftp;
					}
				}

				else if (line.startsWith("enable_ssh =")) {
					if (!enable_ssh.isEmpty()) {
						line = "enable_ssh = " + enable_ssh;
					} else {
						line = "enable_ssh = " + enable_ssh;
					}
				}

				else if (line.startsWith("enable_usbtty =")) {
					if (!enable_usbtty.isEmpty()) {
						line = "enable_usbtty = " + enable_usbtty;
					} else {
						line = "enable_usbtty = " + enable_usbtty;
					}
				}

				else if (line.startsWith("enable_sdcard =")) {
					if (!enable_sdcard.isEmpty()) {
						line = "enable_sdcard = " + enable_sdcard;
					} else {
						line = "enable_sdcard = " + enable_sdcard;
					}
				}

				content.append(line).append(System.lineSeparator());
			}
			reader.close();
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(content.toString());
			writer.flush();
			writer.close();

			logger.info("General setting updated successfully");
			FileBasedLogger.info("Network", "General setting updated successfully", user);
		} catch (Exception e) {
			logger.error("Error while updating General configuration : " + e);
			FileBasedLogger.error("Network", "Error while updating General configuration : " + e, user);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rewrites the redundancy and common address lines. Only values that are present and non-empty
	 * replace a line, and each new line carries a fixed "; ..." tail. getEthernetDetails1 cuts
	 * that tail off at the ';' when it reads the value back.
	 */
	private void writeONFileRedundancySetting(JSONObject json, String user) {

		try {
			String Redundancy_enable = "";
			String Redundancy_Role = "";
			String partner_ip = "";

			String common_ip0 = "";
			String common_subnet0 = "";
			String common_ip1 = "";
			String common_subnet1 = "";
			String common_ip2 = "";
			String common_subnet2 = "";

			if (json.has("Redundancy_enable")) {
				Redundancy_enable = json.getString("Redundancy_enable");
			}
			if (json.has("Redundancy_Role")) {
				Redundancy_Role = json.getString("Redundancy_Role");
			}
			if (json.has("partner_ip")) {
				partner_ip = json.getString("partner_ip");
			}

			if (json.has("common_ip0")) {
				common_ip0 = json.getString("common_ip0");
			}
			if (json.has("common_subnet0")) {
				common_subnet0 = json.getString("common_subnet0");
			}

			if (json.has("common_ip1")) {
				common_ip1 = json.getString("common_ip1");
			}
			if (json.has("common_subnet1")) {
				common_subnet1 = json.getString("common_subnet1");
			}

			if (json.has("common_ip2")) {
				common_ip2 = json.getString("common_ip2");
			}
			if (json.has("common_subnet2")) {
				common_subnet2 = json.getString("common_subnet2");
			}
			File file = new File(CONFIG_PATH);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			StringBuilder content = new StringBuilder();

			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Redundancy_enable =") || line.contains("Redundancy_enable")) {
					if (!Redundancy_enable.isEmpty()) {
						line = "Redundancy_enable = " + Redundancy_enable + "           ; integer 1: enable 0:disable";
					}
				}

				else if (line.startsWith("Redundancy_Role =") || line.contains("Redundancy_Role")) {
					if (!Redundancy_Role.isEmpty()) {
						line = "Redundancy_Role = " + Redundancy_Role + "             ; integer 1:Primary 0:secondary";
					}
				}

				else if (line.startsWith("partner_ip =") || line.contains("partner_ip")) {
					if (!partner_ip.isEmpty()) {
						line = "partner_ip = " + partner_ip + "           ; partner ip address";
					}
				}

				else if (line.startsWith("common_ip0 =") || line.contains("common_ip0")) {
					if (!common_ip0.isEmpty()) {
						line = "common_ip0 = " + common_ip0 + "           ; lan0 common ip address";
					}
				}

				else if (line.startsWith("common_subnet0 =") || line.contains("common_subnet0")) {
					if (!common_subnet0.isEmpty()) {
						line = "common_subnet0 = " + common_subnet0 + "           ; lan0 common ip subnet";
					}
				}

				else if (line.startsWith("common_ip1 =") || line.contains("common_ip1")) {
					if (!common_ip1.isEmpty()) {
						line = "common_ip1 = " + common_ip1 + "           ; lan1 common ip address";
					}
				}

				else if (line.startsWith("common_subnet1 =") || line.contains("common_subnet1")) {
					if (!common_subnet1.isEmpty()) {
						line = "common_subnet1 = " + common_subnet1 + "           ; lan1 common ip subnet";
					}
				}

				else if (line.startsWith("common_ip2 =") || line.contains("common_ip2")) {
					if (!common_ip2.isEmpty()) {
						line = "common_ip2 = " + common_ip2 + "           ; lan2 common ip address";
					}
				}

				else if (line.startsWith("common_subnet2 =") || line.contains("common_subnet2")) {
					if (!common_subnet2.isEmpty()) {
						line = "common_subnet2 = " + common_subnet2 + "           ; lan2 common ip subnet";
					}
				}
				content.append(line).append(System.lineSeparator());

			}
			reader.close();

			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(content.toString());
			writer.flush();
			writer.close();

			logger.info("Redundancy configuration changed successfully");
			FileBasedLogger.info("Network", "Redundancy configuration changed successfully", user);

		} catch (Exception e) {
			logger.error("Error while updating Redundancy configuration : " + e);
			FileBasedLogger.error("Network", "Error while updating Redundancy configuration : " + e, user);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rewrites the line that starts with "snort_mode ="; a request without snort_mode leaves that
	 * line with an empty value.
	 */
	private void writeONFileSnortlSetting(JSONObject json, String user) {

		try {
			String snort_mode = "";

			if (json.has("snort_mode")) {
				snort_mode = json.getString("snort_mode");
			}
			File file = new File(CONFIG_PATH);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			StringBuilder content = new StringBuilder();

			while ((line = reader.readLine()) != null) {
				if (line.startsWith("snort_mode =")) {
					if (!snort_mode.isEmpty()) {
						line = "snort_mode = " + snort_mode;
					} else {
						line = "snort_mode = " + snort_mode;
					}
				}

				content.append(line).append(System.lineSeparator());
			}
			reader.close();
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(content.toString());
			writer.flush();
			writer.close();

			logger.info("Snort setting updated successfully");
			FileBasedLogger.info("Network", "Snort setting updated successfully", user);

		} catch (Exception e) {
			logger.error("Error while updating Snort configuration : " + e);
			FileBasedLogger.error("Network", "Error while updating Snort configuration : " + e, user);
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	/**
	 * Returns each line printed by "iptables -L -n -v", chain headers and blank lines included, as
	 * {"rule": line} with no field parsing. The exit code is not read, so a command that prints
	 * nothing gives success with an empty rules array.
	 */
	public JSONObject fetchFirewallSettings(JSONObject json) throws JSONException {
		JSONObject firewallSettings = new JSONObject();

		JSONObject resultObj = new JSONObject();
		try {
			// Execute the command to fetch firewall rules
			Process process = Runtime.getRuntime().exec("iptables -L -n -v");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;

			// Create JSONArray to hold firewall rules
			JSONArray rulesArray = new JSONArray();

			// Parse the output and construct JSON objects for each rule
			while ((line = reader.readLine()) != null) {
				// Parse each line and construct JSON object for the rule
				JSONObject rule = parseFirewallRule(line);
				if (rule != null) {
					rulesArray.put(rule);
				}
			}

			// Put the rules array into the firewall settings JSON object
			firewallSettings.put("rules", rulesArray);

			resultObj.put("status", "success");
			resultObj.put("msg", "Successfully fetched firewall settings.");
			resultObj.put("result", firewallSettings);
			logger.info("Firewall settings fetched successfully. ");

			// Close the reader
			reader.close();

		} catch (IOException e) {
			logger.error("Error occurred while fetching firewall settings : " + e);
			e.printStackTrace();
			resultObj.put("status", "fail");
			resultObj.put("msg", "failed to fetched firewall settings.");

		}
		return resultObj;
	}

	/**
	 * Always returns a new object that holds the raw line under "rule".
	 */
	private static JSONObject parseFirewallRule(String ruleString) throws JSONException {
		// Wraps the raw iptables output line in a JSON object
		JSONObject rule = new JSONObject();
		rule.put("rule", ruleString);
		return rule;
	}

	/**
	 * Reports setNtp's boolean as success or fail. An exception, such as a missing ntp_client key,
	 * is only logged, and the object goes back without a status.
	 */
	public JSONObject update_ntp(JSONObject obj, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		try {
			
			boolean setNtp = setNtp(obj);
			if (setNtp) {
				resultObj.put("status", "success");
				resultObj.put("msg", "Ntp settings successfully updated.");
				logger.info("Updated NTP settings.");
			} else {
				resultObj.put("status", "fail");
				resultObj.put("msg", "failed to update Ntp settings.");
				logger.info("Failed To Update NTP settings.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" Error occurred while updating ntp details : " + e);
		}
		return resultObj;
	}

	/**
	 * Scans config.ini by substring in the order ntp_client, ntp_interval, ntp_server. Every
	 * ntp_server1/2/3 line falls into the last branch, so the server listed last in the file is
	 * returned. A value is the text after the first '=' up to the first ';': "ntp_server3 = pool ;
	 * x" gives "pool". A matching line with no '=' throws, which the catch reports as fail.
	 */
	public JSONObject get_ntp(JSONObject obj) throws JSONException {
		JSONObject resultObj = new JSONObject();
		try {

			String filePath = CONFIG_PATH;
			File file = new File(filePath);
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			StringBuilder content = new StringBuilder();

			while ((line = reader.readLine()) != null) {

				if (line.contains("ntp_client")) {
					String ip0 = line.split("=")[1].trim().split(";")[0];
					resultObj.put("ntp_client", ip0.trim());
				}

				else if (line.contains("ntp_interval")) {
					String ip1 = line.split("=")[1].trim().split(";")[0];
					resultObj.put("ntp_interval", ip1.trim());
				}

				else if (line.contains("ntp_server")) {
					String ip2 = line.split("=")[1].trim().split(";")[0];
					resultObj.put("ntp_server", ip2.trim());
				}

				content.append(line).append("\n");

			}
			reader.close();
			}
			resultObj.put("status", "success");
			resultObj.put("msg", "successfully fetched ntp details.");
			logger.info("NTP details fetched successfully.");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" Error occurred while fetching ntp details : " + e);
			resultObj.put("status", "fail");
			resultObj.put("msg", "failed to fetch ntp settings.");
		}
		return resultObj;
	}

	/**
	 * "1" starts systemd-timesyncd and "0" turns NTP off through timedatectl. For any other value
	 * no command is set, so ProcessBuilder.start throws IndexOutOfBoundsException. That exception
	 * passes the catch below and reaches the caller, as does the JSONException from a missing
	 * ntp_client. A nonzero exit code returns false.
	 */
	public boolean setNtp(JSONObject json) throws JSONException {

		ProcessBuilder processBuilder = new ProcessBuilder();

		String ntpValue = json.getString("ntp_client");
		if (ntpValue.equals("1")) {
			processBuilder.command("systemctl", "start", "systemd-timesyncd.service");
		} else if (ntpValue.equals("0")) {
			processBuilder.command("timedatectl", "set-ntp", "FALSE");
		}
		try {
			Process process = processBuilder.start();
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				return false;
			}

		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public JSONObject setManulTime(JSONObject json, String user) throws JSONException {

		JSONObject resultObj = new JSONObject();
		try {
			ProcessBuilder processBuilder = new ProcessBuilder();
			if (json.has("time")) {
				String time = json.getString("time");

				// The time string goes to timedatectl as a single argument with no shell in
				// between, so spaces inside it stay part of the value.
				processBuilder.command("timedatectl", "set-time", time);

				resultObj.put("status", "success");
				resultObj.put("msg", "Time set successfully.");
				logger.info("Set time successfully.");
			} else {
				resultObj.put("status", "success");
				resultObj.put("msg", "Time value not found in JSON format.");
				return resultObj;
			}
			Process process = processBuilder.start();
			int exitCode = process.waitFor();
			// The exit code decides the final status, overwriting the success values put before
			// the command ran.
			if (exitCode == 0) {
				resultObj.put("status", "success");
				resultObj.put("msg", "Time set successfully.");
				logger.info("Set time successfully.");
			} else {
				resultObj.put("status", "fail");
				resultObj.put("msg", "Failed to set time.");
				logger.info("Failed to set time.");
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			logger.error("Error occurred while set time : " + e);
		}

		return resultObj;
	}

	// Method to get MQTT connection status of serverlistMap entries
	public JSONObject getMqttConnectionStatus(JSONObject json) {
		JSONObject resultObj = new JSONObject();
		logger.info("------------------------" + json);
		if (!MqttExecutor.serverlistMap.isEmpty()) {
			logger.info("Logging all entries in serverlistMap:");
			for (Map.Entry<String, MqttClient> entry : MqttExecutor.serverlistMap.entrySet()) {
				String ip_address = entry.getKey();
				boolean connected = entry.getValue().isConnected();
				logger.info("ip_address: " + ip_address + " - Connected: " + connected);
			}
		} else {
			logger.info("serverlistMap is empty.");
		}
		try {
			if (json.has("ip_address")) {
				String ip_address = json.getString("ip_address");
				if (MqttExecutor.serverlistMap.containsKey(ip_address.trim())) {
					boolean connected = MqttExecutor.serverlistMap.get(ip_address.trim()).isConnected();
					logger.info("Connection status for ip_address " + ip_address + ": " + connected);
					if (connected) {
						resultObj.put("status", "success");
						resultObj.put("connection_status", "true");
						resultObj.put("msg", "Successfully fetched connetion status of ip_address.");
					} else {
						resultObj.put("status", "success");
						resultObj.put("connection_status", "false");
						resultObj.put("msg", "Successfully fetched connetion status of ip_address.");
					}
				} else {
					resultObj.put("status", "success");
					resultObj.put("connection_status", "false");
					resultObj.put("msg", "Not Found provided ip_address.");
				}
			}
		} catch (Exception e) {
			resultObj.put("status", "Fail");
			resultObj.put("connection_status", "false");
			resultObj.put("msg", "failed to fetch ip_address status.");
			e.printStackTrace();
			logger.error("Failed to fetch ip_address status.");
		}
		return resultObj;
	}

	/**
	 * Dispatches on operation_type, ignoring case. The three list operations return the directory
	 * listing for their extension. The three delete operations delete the named file inside the
	 * fixed directory and, only on success, remove its file_integrity rows. Straton and crt
	 * deletes put the success text under "message" and firmware deletes under "msg". An unknown
	 * operation, or a missing key, returns null.
	 */
	public JSONObject fileManger(JSONObject json, String user) {

		try {
			String operationType = json.getString("operation_type");
			if (operationType.equalsIgnoreCase("straton_file_list")) {
				JSONObject stratonResult = listFilesFromDevice(T5_STARTON_PATH, ".cod");
				return stratonResult;
			} else if (operationType.equalsIgnoreCase("firmware_file_list")) {
				JSONObject firmwareResult = listFilesFromDevice(FIRMWARE_PATH, ".swu");
				return firmwareResult;
			} else if (operationType.equalsIgnoreCase("ssl_certificate_file_list")) {
				JSONObject firmwareResult = listFilesFromDevice(CRTFILE_PATH, ".crt");
				return firmwareResult;
			} else if (operationType.equalsIgnoreCase("straton_file_delete")) {
				String stratonFileName = json.getString("straton_file_name");
				boolean deletionStatus = deleteFile(T5_STARTON_PATH, stratonFileName);
				JSONObject deletionResult = new JSONObject();
				if (deletionStatus) {
					// If deletion is successful, also delete corresponding entries from the database
					deleteFileEntriesFromDB(T5_STARTON_PATH, stratonFileName);
					deletionResult.put("status", "success");
					deletionResult.put("message", "File '" + stratonFileName + "' deleted successfully.");
					logger.info("Successfully deleted file : " + stratonFileName);
					FileBasedLogger.info("Audit", "Successfully deleted file : " + stratonFileName, user);

					return deletionResult;
				} else {
					deletionResult.put("status", "fail");
					deletionResult.put("error", "Error while deleting file '" + stratonFileName + "'.");
					logger.info("Error occurred while Deleting file.");
					FileBasedLogger.info("Audit", "Error occurred while Deleting file.", user);

					return deletionResult;
				}
			} else if (operationType.equalsIgnoreCase("firmware_file_delete")) {
				String firmwareFileName = json.getString("firmware_file_name");
				boolean deletionStatus = deleteFile(FIRMWARE_PATH, firmwareFileName);
				JSONObject deletionResult = new JSONObject();
				if (deletionStatus) {
					// If deletion is successful, also delete corresponding entries from the database
					deleteFileEntriesFromDB(FIRMWARE_PATH, firmwareFileName);
					deletionResult.put("status", "success");
					deletionResult.put("msg", "File '" + firmwareFileName + "' deleted successfully.");
					logger.info("Successfully deleted file : " + firmwareFileName);
					FileBasedLogger.info("Audit", "Successfully deleted file : " + firmwareFileName, user);

					return deletionResult;
				} else {
					deletionResult.put("status", "fail");
					deletionResult.put("error", "Error while deleting file '" + firmwareFileName + "'.");
					logger.info("Error occurred while Deleting file.");
					FileBasedLogger.info("Audit", "Error occurred while Deleting file.", user);

					return deletionResult;
				}
			} else if (operationType.equalsIgnoreCase("crt_file_delete")) {
				String crtFileName = json.getString("crt_file_name");
				boolean deletionStatus = deleteFile(CRTFILE_PATH, crtFileName);
				JSONObject deletionResult = new JSONObject();
				if (deletionStatus) {
					// If deletion is successful, also delete corresponding entries from the database
					deleteFileEntriesFromDB(CRTFILE_PATH, crtFileName);
					deletionResult.put("status", "success");
					deletionResult.put("message", "File '" + crtFileName + "' deleted successfully.");
					logger.info("Successfully deleted file : " + crtFileName);
					FileBasedLogger.info("Audit", "Successfully deleted file : " + crtFileName, user);

				} else {
					deletionResult.put("status", "fail");
					deletionResult.put("error", "Error while deleting file '" + crtFileName + "'.");
					logger.info("Error occurred while Deleting file.");
					FileBasedLogger.info("Audit", "Error occurred while Deleting file.", user);

				}
				return deletionResult;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			logger.error("Error occurred while processing JSON : " + e.getMessage());
			FileBasedLogger.info("Application", "Error occurred while fileManger.", user);

		}
		return null;
	}

	/**
	 * Returns true only when the name resolves inside filePath to an existing regular file and
	 * File.delete succeeds. Directories, missing files and names outside the directory return
	 * false.
	 */
	public static boolean deleteFile(String filePath, String fileName) {
		try {
			File file = resolveWithin(filePath, fileName);
			if (file.exists() && file.isFile()) {
				return file.delete();
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			FileBasedLogger.info("Application", "Error occurred while Deleting file.", "system");
			return false;
		}
	}

	/**
	 * Normalizing removes "." and ".." segments, and startsWith compares whole path segments, so
	 * "/data/log2/x" is not inside "/data/log". Example with base /data/log: "../etc/x" becomes
	 * /data/etc/x and is refused, while "a/../b.log" becomes /data/log/b.log and is accepted. An
	 * absolute name resolves to itself and is refused unless it lies under the base. An empty name
	 * gives the base directory itself.
	 */
	private static File resolveWithin(String baseDir, String name) throws IOException {
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		Path target;
		try {
			target = base.resolve(name).normalize();
		} catch (InvalidPathException e) {
			// Characters the file system cannot hold in a path raise InvalidPathException, which
			// is wrapped so callers need only handle IOException.
			throw new IOException(e);
		}
		if (!target.startsWith(base)) {
			throw new IOException("Path is outside of directory " + baseDir + ": " + name);
		}
		return target.toFile();
	}

	/**
	 * Removes the rows of the file's full path in the directory, as the integrity check stores it.
	 * The connection is closed in finally whether or not the delete succeeded.
	 */
	private void deleteFileEntriesFromDB(String directory, String fileName) {
		Connection connection = null;
		try {
			connection = FileIntegrityAndSnortDBConnector.getConnection();
			String sql = "DELETE FROM file_integrity WHERE filename = ?";
			try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
				// The stored key is the normalized full path: directory "/usr/bin/crt_files/" and
				// name "a.crt" give "/usr/bin/crt_files/a.crt", with no doubled or trailing slash.
				pstmt.setString(1, resolveWithin(directory, fileName).getPath());
				pstmt.executeUpdate();
			}
		} catch (SQLException | IOException e) {
			e.printStackTrace();
			logger.error("Error deleting file entries from database: " + e.getMessage());
			FileBasedLogger.error("Application", "Error deleting file entries from database.", "system");

		} finally {
			FileIntegrityAndSnortDBConnector.closeConnection(connection);
		}
	}

	/**
	 * Returns the names of the regular files whose names end with the extension, ignoring case, so
	 * "APP.COD" matches ".cod". A missing directory makes listFiles return null, which gives an
	 * empty list with status success. Names stay in the order listFiles returns them.
	 */
	private static JSONObject listFilesFromDevice(String directoryPath, String fileExtension) throws JSONException {
		JSONObject resultObj = new JSONObject();

		try {
			List<String> fileList = new ArrayList<>();
			File directory = new File(directoryPath);

			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile() && file.getName().toLowerCase().endsWith(fileExtension.toLowerCase())) {
						fileList.add(file.getName());
					}
				}
			}

			JSONArray filesArray = new JSONArray(fileList);

			resultObj.put("files", filesArray);
			resultObj.put("status", "success");
			resultObj.put("msg", "Files listed successfully.");
		} catch (JSONException e) {
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to listing files.");
			logger.error("Error occurred while listing files: " + e.getMessage());
			FileBasedLogger.error("Application", "Error occurred while listing files.", "system");
		}

		return resultObj;
	}

	/**
	 * Parses "timedatectl status" for the clock synchronized and NTP service lines. split(":")
	 * cuts at every colon, and parts[1] is the text between the first and second colon, so "System
	 * clock synchronized: yes" gives "yes". A line missing from the output leaves its key absent,
	 * and the exit code is not checked.
	 */
	public JSONObject get_ntp_details(String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		try {
			Process process = Runtime.getRuntime().exec("timedatectl status");

			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.contains("System clock synchronized:")) {
						String[] parts = line.split(":");
						if (parts.length > 1) {
							resultObj.put("system_clock_synchronized", parts[1].trim());
						}
					} else if (line.contains("NTP service:")) {
						String[] parts = line.split(":");
						if (parts.length > 1) {
							resultObj.put("ntp_service", parts[1].trim());
						}
					}
				}
				resultObj.put("status", "success");
				resultObj.put("msg", "Successfully fetched ntp details.");
				logger.info("Fetched ntp details successfully.");
			} catch (JSONException e) {
				resultObj.put("status", "fail");
				resultObj.put("msg", "Failed to fetch ntp details.");
				e.printStackTrace();
				logger.error(" Error occurred while fetching ntp details : " + e.getMessage());
				FileBasedLogger.error("Application", "Error occurred while fetching ntp setting.", "system");
			}
		} catch (IOException e) {
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to fetch ntp details.");
			e.printStackTrace();
			logger.error("Error occurred while fetching ntp details : " + e.getMessage());
			FileBasedLogger.error("Application", "Error occurred while fetching ntp setting.", "system");
		}
		return resultObj;
	}

	/**
	 * Collects firmware, hardware and serial values from fw_printenv, then selected keys from
	 * hwstatus.dat, then the build's patch and backend versions. Errors while reading hwstatus.dat
	 * are only printed, so the response is still success without those keys.
	 */
	public JSONObject getOverviewInfo(String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		String filePath = "/etc/hwstatus/hwstatus.dat";

		try {
			String[] commands = { "fw_printenv FW_REV", "fw_printenv HW_REV", "fw_printenv TAS_SERIAL_NO" };

			for (String command : commands) {
				// Each command runs through bash and only its first output line is read; it is
				// expected to look like "NAME=value", and NAME becomes the response key.
				Process process = new ProcessBuilder("bash", "-c", command).start();
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String output = reader.readLine();
				reader.close();
				
				if (output == null) {
					continue;
				}
				String[] keyValue = output.split("=");
				// Exactly two parts are required, so a value that itself contains '=' is skipped,
				// as is a command that printed nothing.
				if (keyValue.length == 2) {
					String key = keyValue[0].trim();
					String value = keyValue[1].trim();
					resultObj.put(key, value);
				}
			}
			
			 try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
	                String line;
	                while ((line = br.readLine()) != null) {
	                    String[] parts = line.split("=");
	                    if (parts.length == 2) {
	                        String key = parts[0].trim();
	                        String value = parts[1].trim();
	                        // Keys are matched by substring, so any key that contains one of these
	                        // names, with extra text before or after it, is included.
	                        if (key.contains("NTP_SYNC_STATUS") || key.contains("SEC_PATCH_LVL") ||  key.contains("MAC_ID0") || key.contains("MAC_ID1") || key.contains("MAC_ID2")) {
	                            resultObj.put(key, value);
	                        }
	                    }
	                }
	            } catch (IOException | JSONException e) {
	                e.printStackTrace();
	            }
			 resultObj.put("patch_version", PatchVersionSetting.PatchVersion);
			 resultObj.put("backend_version", PatchVersionSetting.backendVersion);

			resultObj.put("status", "success");
			resultObj.put("msg", "Successfully fetched overview information.");

			logger.info("Fetched overview information successfully.");

		} catch (IOException | JSONException e) {
			e.printStackTrace();
			resultObj.put("status", "fail");
			resultObj.put("msg", "Failed to fetch overview information.");

			logger.error("Error occurred while getting overview information : " + e);
			FileBasedLogger.error("Application", "Error occurred while getting overview information.", "system");
		}

		return resultObj;
	}

	public boolean isValidIpAddress(String ipAddress) {
		String ipPattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
				+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
		return Pattern.matches(ipPattern, ipAddress);
	}

	private boolean isValidSubnetMask(String subnetMask) {
		String subnetPattern = "^((128|192|224|240|248|252|254)\\.0\\.0\\.0)|"
				+ "(255\\.(0|128|192|224|240|248|252|254)\\.0\\.0)|"
				+ "(255\\.255\\.(0|128|192|224|240|248|252|254)\\.0)|"
				+ "(255\\.255\\.255\\.(0|128|192|224|240|248|252|254))$";
		return Pattern.matches(subnetPattern, subnetMask);
	}

	/**
	 * Returns the success response at once and starts a background thread that waits 15 seconds
	 * and then runs "systemctl restart apache-tomcat.service". The delay gives the reply time to
	 * reach the client before the web service stops. Errors inside the thread are only logged, so
	 * the caller never learns whether the restart ran.
	 */
	public JSONObject rebootSystem(String bindIpAddress, String customMessage) {
	    JSONObject json = new JSONObject();
	    
	    try {
	        String fullMessage = customMessage + " Note: Restarting service. This process may take a few moments. "
	                          + "Once completed, you can log in with the IP address: " + bindIpAddress;
	        
	        json.put("status", "success");
	        json.put("msg", fullMessage);
	    } catch (JSONException e) {
	        logger.error("Error occurred while creating JSON response: " + e.getMessage());
	        json.put("status", "fail");
	        json.put("msg", "Failed to prepare the restart response.");
	        return json;
	    }

	    // Schedule Tomcat restart with a delay using a separate thread
	    new Thread(new Runnable() {
	        @Override
	        public void run() {
	            try {
	                // Log to indicate Tomcat restart is starting
	                logger.info("Attempting to restart Apache Tomcat...");

	                // Wait for 15 seconds before restarting Tomcat
	                Thread.sleep(15000);

	                // Restart Apache Tomcat using systemctl command
	                Process restartTomcat = Runtime.getRuntime().exec("systemctl restart apache-tomcat.service");
	                int tomcatExitStatus = restartTomcat.waitFor();

	                // Log if Tomcat restart was successful
	                if (tomcatExitStatus == 0) {
	                    logger.info("Apache Tomcat restarted successfully.");
	                } else {
	                    logger.error("Failed to restart Apache Tomcat. Exit status: " + tomcatExitStatus);
	                }

	            } catch (Exception e) {
	                logger.error("Error occurred while restarting Apache Tomcat: " + e.getMessage());
	            }
	        }
	    }).start();

	    return json;
	}
}
