/*
 * Runs a firmware update script in the background and reports its progress to later callers.
 * executeFirmwareUpdate clears the shared in-memory output list and the log file, then checks that
 * the requested file lies inside the firmware directory. It then starts a worker thread that runs
 * the script and feeds every stdout and stderr line into both the list and the log file, and it
 * returns at once. getFirmwareStatus reads the list back, or falls back to the log file when the
 * list is empty, so progress is visible while the script is still running.
 */
package com.syvonia.wp500.firmware;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdate {

	private static Logger logger = Logger.getLogger(FirmwareUpdate.class);
	private static FirmwareUpdate instance = null;
	/**
	 * Shared by every call and by the reader threads, which is why it is a synchronized list; it
	 * is cleared at the start of each update, so it only ever holds the latest run.
	 */
	private static final List<String> commandOutput = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * On-disk copy of the same lines, read by getFirmwareStatus only when commandOutput is empty.
	 */
	private static final String filePath = "/data/FirmwareStatus/firmware-update-log.txt";
	private static final String firmwareDir = "/data/firmware-file";

	/**
	 * Creates the object on the first call and hands back that same object afterwards, so the
	 * instance methods all lock on one monitor.
	 */
	public static FirmwareUpdate getInstance() {
		if (instance == null) {
			instance = new FirmwareUpdate();
		}
		return instance;
	}

	/**
	 * The returned "success" means only that the script was launched; the script's real outcome
	 * reaches callers only through commandOutput and the log file. When json has no "file_name",
	 * nothing starts and an empty object is returned.
	 */
	public JSONObject executeFirmwareUpdate(JSONObject json, String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		try {
			// Clear old commandOutput data before starting the new update
			commandOutput.clear();

			// Clear the existing log file
			clearFirmwareLogFile();

			if (json.has("file_name")) {
				String fileName = json.getString("file_name");
				// A null result means the name escaped or equalled the firmware directory, or
				// could not be parsed as a path; the update is refused before any process starts.
				final Path firmwarePath = resolveFirmwareFile(fileName);
				if (firmwarePath == null) {
					resultObj.put("status", "fail");
					resultObj.put("msg", "Invalid firmware file name.");
					logger.error("Invalid firmware file name : " + fileName);
					FileBasedLogger.error("Audit", "Invalid firmware file name : " + fileName, user);
					return resultObj;
				}
				// This string is built only for the log message; the process is started from the
				// argument array below.
				final String command = "fwupdate.sh " + firmwarePath.toString();
				logger.info("Firmware file path is : " + command);

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Final status of this run; the object already returned to the caller is not touched here
							JSONObject resultObj = new JSONObject();
							// Pass the file path as a single argument so it cannot be split into extra arguments
							Process process = Runtime.getRuntime()
									.exec(new String[] { "fwupdate.sh", firmwarePath.toString() });
							BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
							BufferedReader stdErrorReader = new BufferedReader(
									new InputStreamReader(process.getErrorStream()));

							boolean success = false;
							StringBuilder outputBuilder = new StringBuilder();
							StringBuilder errorBuilder = new StringBuilder();
							String line;

							// Drain the error stream alongside stdout so neither pipe can fill and block the script
							Thread errorThread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										String errLine;
										while ((errLine = stdErrorReader.readLine()) != null) {
											errorBuilder.append(errLine).append("\n");
											commandOutput.add(errLine);
											writeLineToFile(errLine);
											FileBasedLogger.error("Audit", errLine, user);
										}
									} catch (IOException e) {
										logger.error(" Error occurred while reading firmware update errors : " + e.getMessage());
									}
								}
							});
							errorThread.start();

							// stdout is read on this thread until the script closes it, while
							// stderr is read on errorThread at the same time.
							while ((line = reader.readLine()) != null) {
								outputBuilder.append(line).append("\n");
								logger.debug("firmware update status : " + line);
								commandOutput.add(line);
								writeLineToFile(line);
								// Only lines containing "verify" reach the audit log; all other
								// lines still go to the list and the file.
								if (line.contains("verify")) {
									FileBasedLogger.info("Audit", line, user);
								}
								// The flag is never reset, so one marker line anywhere in the
								// output counts, even if more output follows it.
								if (line.contains("SWUpdate was successful")) {
									success = true;
								}
							}

							// Joining before waitFor ensures every stderr line is stored before
							// the final message, so that message is always the last entry a poller
							// sees.
							errorThread.join();

							int exitCode = process.waitFor();
							// Exit 0 with the marker reports completed, exit 0 without it reports
							// the in-progress text, and any non-zero exit reports failure even if
							// the marker appeared.
							if (exitCode == 0) {
								if (success) {
									resultObj.put("status", "success");
									resultObj.put("msg", "Firmware update completed successfully.");
									logger.info("Firmware update completed successfully.");
									FileBasedLogger.info("Audit", "Firmware update completed successfully.", user);
								} else {
									resultObj.put("status", "success");
									resultObj.put("msg", "Firmware updating is in progress. please wait.");
									FileBasedLogger.info("Audit", "Firmware updating is in progress. please wait.",
											user);
								}
							} else {
								resultObj.put("status", "fail");
								resultObj.put("msg", "Firmware update was failed.");
								logger.info("Firmware update failed or success message not found.");
								FileBasedLogger.info("Audit", "Firmware update failed or success message not found.",
										user);
							}

							resultObj.put("result", outputBuilder);
							// Appending the outcome as the last line is how the final result
							// reaches getFirmwareStatus, since this resultObj is never returned.
							commandOutput.add(resultObj.getString("msg"));
							writeLineToFile(resultObj.getString("msg"));

						} catch (IOException | InterruptedException | JSONException e) {
							e.printStackTrace();
							logger.error(" Error occurred while firmware update : " + e.getMessage());
							FileBasedLogger.error("Audit", "Error occurred while firmware update : " + e.getMessage(),
									user);
							commandOutput.add("Error occurred while firmware update : " + e.getMessage());
							writeLineToFile("Error occurred while firmware update : " + e.getMessage());
						}
					}
				}).start(); // Start the thread after initialization

				// Return immediate response while the process runs in the background
				resultObj.put("status", "success");
				resultObj.put("msg", "Firmware updating is in progress. please wait.");
				FileBasedLogger.info("Audit", "Firmware updating is in progress. please wait.", user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			resultObj.put("status", "fail");
			resultObj.put("msg", "Firmware update failed. Please check your network connection and try again.");
			logger.error(" Error occurred while firmware update : " + e.getMessage());
			FileBasedLogger.error("Audit", "Error occurred while firmware update : " + e.getMessage(), user);
		}
		return resultObj;
	}

	/**
	 * Reports "success" whenever nothing went wrong while reading, even when there is no status
	 * yet; "firmware_status" is present only when at least one line was found.
	 */
	public JSONObject getFirmwareStatus(String user) throws JSONException {
		JSONObject resultObj = new JSONObject();
		JSONArray outputArray = new JSONArray();
		try {
			if (commandOutput != null && !commandOutput.isEmpty()) {
				// Use commandOutput if available
				synchronized (commandOutput) {
					outputArray = new JSONArray(commandOutput);
				}
				resultObj.put("firmware_status", outputArray);
				resultObj.put("status", "success");
				resultObj.put("msg", "Successfully read firmware status.");
				logger.info("Successfully read firmware status.");
				FileBasedLogger.info("Audit", "Successfully read firmware status.", user);
			} else {
				// Read from the log file if commandOutput is empty
				File file = new File(filePath);
				// A missing or unreadable file is treated as "no status yet" rather than as an
				// error.
				if (file.exists() && file.canRead()) {
					logger.info("Reading firmware status from log file: " + file.getAbsolutePath());

					try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
						String line;
						while ((line = reader.readLine()) != null) {
							outputArray.put(line);
						}
					} catch (IOException e) {
						logger.error("Error reading log file: " + e.getMessage());
						resultObj.put("status", "fail");
						resultObj.put("msg", "Error reading firmware status from log file.");
						FileBasedLogger.error("Audit", "Error reading firmware status from log file.", user);
						return resultObj;
					}

					if (outputArray.length() > 0) {
						resultObj.put("firmware_status", outputArray);
						resultObj.put("status", "success");
						resultObj.put("msg", "Successfully read firmware status from log file.");
						logger.info("Successfully read firmware status from log file.");
						FileBasedLogger.info("Audit", "Successfully read firmware status from log file.", user);
					} else {
						resultObj.put("status", "success");
						resultObj.put("msg", "No firmware status available in log file.");
						logger.info("No firmware status available in log file.");
						FileBasedLogger.info("Audit", "No firmware status available in log file.", user);
					}
				} else {
					resultObj.put("status", "success");
					resultObj.put("msg", "No firmware status available. Please try again later.");
					logger.info("No firmware status available.");
					FileBasedLogger.info("Audit", "No firmware status available.", user);
				}
			}
		} catch (JSONException e) {
			logger.error("Error processing firmware status: " + e.getMessage());
			resultObj.put("status", "fail");
			resultObj.put("msg", "Error processing firmware status.");
			FileBasedLogger.error("Audit", "Error processing firmware status.", user);
		}

		return resultObj;
	}

	/**
	 * Both reader threads call this on the same instance, so the lock keeps their lines from
	 * interleaving. Each call opens the file, appends one line and closes it, so the file grows
	 * line by line while the script runs.
	 */
	private synchronized void writeLineToFile(String line) {
		try {
			// Create the File object for the log file
			File file = new File(filePath);

			// Ensure the directory exists
			File parentDir = file.getParentFile();
			// The log directory may not exist on the first run, and clearFirmwareLogFile deletes
			// only the file, never the directory.
			if (parentDir != null && !parentDir.exists()) {
				boolean dirsCreated = parentDir.mkdirs();
				if (dirsCreated) {
					logger.info("Directory created at: " + parentDir.getAbsolutePath());
				} else {
					logger.warn("Failed to create directory at: " + parentDir.getAbsolutePath());
				}
			}

			// Ensure the file exists
			if (!file.exists()) {
				boolean fileCreated = file.createNewFile();
				if (fileCreated) {
					logger.info("Log file created at: " + file.getAbsolutePath());
				} else {
					logger.warn("Failed to create log file: " + file.getAbsolutePath());
				}
			}

			// Append the line to the file
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
				writer.write(line);
				writer.newLine();
				logger.info("Added line to log file: " + line);
			}
		} catch (IOException e) {
			logger.error("Error while writing to log file: " + e.getMessage());
		}
	}

	/**
	 * With base /data/firmware-file, "fw.swu" becomes /data/firmware-file/fw.swu and is accepted.
	 * "../etc/x" normalizes to /data/etc/x and is rejected. An absolute name such as "/tmp/a"
	 * replaces the base when resolved and is rejected.
	 */
	private static Path resolveFirmwareFile(String fileName) {
		try {
			Path base = Paths.get(firmwareDir).normalize();
			Path resolved = base.resolve(fileName).normalize();
			// startsWith compares whole path elements, so /data/firmware-filex does not count as
			// inside the base. The equals check rejects "" and ".", which normalize to the
			// directory itself.
			if (resolved.startsWith(base) && !resolved.equals(base)) {
				return resolved;
			}
		} catch (InvalidPathException e) {
			logger.error("Invalid firmware file path : " + e.getMessage());
		}
		return null;
	}

	/**
	 * The file is deleted rather than truncated; the next writeLineToFile recreates it. This runs
	 * before the worker starts, so the new run's lines always begin a fresh file, and the shared
	 * lock keeps it from racing a write already in progress.
	 */
	private synchronized void clearFirmwareLogFile() {
		File logFile = new File(filePath);
		if (logFile.exists()) {
			boolean deleted = logFile.delete();
			if (deleted) {
				logger.info("Firmware log file cleared: " + filePath);
			} else {
				logger.warn("Failed to clear firmware log file: " + filePath);
			}
		} else {
			logger.info("Firmware log file does not exist, no need to clear.");
		}
	}
}
